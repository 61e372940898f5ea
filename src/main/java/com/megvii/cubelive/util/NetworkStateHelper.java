/*
 * Reports whether the device is on Wi-Fi, mobile data or neither, using ConnectivityManager's
 * per-type NetworkInfo for the mobile and Wi-Fi transports and the Context given at construction.
 */
package com.megvii.cubelive.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络辅助类<br>
 * 
 * 网络有两种状态:<br>
 * 1.网络未连接: {@linkplain #TYPE_NONE}<br>
 * 2.网络已连接: {@linkplain #TYPE_MOBILE}(3/4G)—{@linkplain #TYPE_WIFI}(WIFI)
 */
public class NetworkStateHelper {

    public static final int TYPE_NONE = 0;

    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_WIFI = 1;

    private Context context;

    /**
     * Keeps the given Context as is for the later system service lookups.
     */
    public NetworkStateHelper(Context c) {
        this.context = c;
    }

    /**
     * 获取网络状态
     */
    public int getNetworkType() {
        // Returns TYPE_WIFI when Wi-Fi is connected, else TYPE_MOBILE when mobile is connected,
        // else TYPE_NONE. A transport whose NetworkInfo is null counts as absent, so a device with
        // no mobile radio still reports Wi-Fi.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo infoMobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo infoWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (infoMobile != null && infoWifi == null && infoMobile.isConnected()) {
            return TYPE_MOBILE;
        } else if (infoMobile == null && infoWifi != null && infoWifi.isConnected()) {
            return TYPE_WIFI;
        } else if (infoMobile != null && infoWifi != null) {
            // wifi和mobile信息都存在时，优先返回wifi
            if (infoWifi.isConnected()) {
                return TYPE_WIFI;
            } else if (infoMobile.isConnected()) {
                return TYPE_MOBILE;
            } else {
                // 都没连接
                return TYPE_NONE;
            }
        } else {
            return TYPE_NONE;
        }
    }

    public boolean isNetworkConnected() {
        // Looks only at the mobile transport: a device on Wi-Fi alone returns false, and a null
        // mobile NetworkInfo also gives false.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null) {
            return info.isConnected();
        }
        return false;
    }
}
