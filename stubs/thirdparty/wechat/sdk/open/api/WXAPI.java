/*
 * Stand-in for the WeChat OpenSDK's IWXAPI (no WeChat on this host): registerApp and
 * a(req) (sendReq) answer false.
 */
package thirdparty.wechat.sdk.open.api;

import a.i.b.a.d.a_2;

public interface WXAPI {
    boolean registerApp(String appId);

    /** sendReq. */
    boolean a(a_2 req);
}
