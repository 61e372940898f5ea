/*
 * Stand-in for the WeChat OpenSDK's WXAPIFactory: WeChat is not installed on this host, so the
 * API it creates registers nothing and sends nothing.
 */
package thirdparty.wechat.sdk.open.api;

import android.content.Context;

import a.i.b.a.d.a_2;

public final class WechatApiFactory {
    private WechatApiFactory() {
    }

    public static WXAPI createApi(Context context, String appId, boolean checkSignature) {
        return new WXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean a(a_2 req) {
                return false;
            }
        };
    }
}
