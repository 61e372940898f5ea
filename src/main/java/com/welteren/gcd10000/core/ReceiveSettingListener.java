/*
 * Turns cmd902 replies into the app-wide GET_SET_CONFIG_BY_HTTP broadcast, with the device id as
 * "deviceId", the raw HTTP reply as "http" and the request tag as "tag". MyApplication hands the
 * one instance to DevicesOperate.setCallBack; SettingListenerByProcotol sends the same way.
 */
package com.welteren.gcd10000.core;

import android.content.Context;
import android.content.Intent;

import com.welteren.gcd10000.core.P2PInterface.IReceiveSettingListener;

public class ReceiveSettingListener implements IReceiveSettingListener {

    private static ReceiveSettingListener instance;

    Context context;

    ReceiveSettingListener() {
    }

    /**
     * The one instance, sending through the application of the context given last.
     */
    public static synchronized ReceiveSettingListener getInstance(Context context) {
        if (instance == null) {
            instance = new ReceiveSettingListener();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    @Override
    public void getSetConfigByHttp(String did, String result, String tag) {
        Intent intent = new Intent("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        intent.setPackage(context.getPackageName());
        intent.putExtra("deviceId", did);
        intent.putExtra("http", result);
        intent.putExtra("tag", tag);
        context.sendBroadcast(intent);
    }
}
