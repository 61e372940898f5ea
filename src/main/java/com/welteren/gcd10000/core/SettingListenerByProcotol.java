/*
 * Listener for cmd902 replies of devices reached by address ("p6s---<ip>:<port>"); MyApplication
 * registers it through DevicesManage.setCallBackByProtocol. Replies go out as the same
 * GET_SET_CONFIG_BY_HTTP broadcast as those of P2P devices.
 */
package com.welteren.gcd10000.core;

import android.content.Context;

public class SettingListenerByProcotol extends ReceiveSettingListener {

    private static SettingListenerByProcotol instance;

    private SettingListenerByProcotol() {
    }

    /**
     * The one instance, sending through the application of the context given last.
     */
    public static synchronized SettingListenerByProcotol getInstance(Context context) {
        if (instance == null) {
            instance = new SettingListenerByProcotol();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }
}
