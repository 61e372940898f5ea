/*
 * Reads Wi-Fi state through WifiManager and ConnectivityManager: the SSID of the current
 * connection, found either through the configured-network list or through the connection info, and
 * whether any active network exists.
 */
package com.megvii.cubelive.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiUtils {

    public static final String WIFI_SSID_PREFIX = "ZWAP_";

    public static String getConfiguredSsid(Context context) {
        String ssid = "";

        // Matches the current connection's network id against the configured networks and returns
        // that entry's SSID with all double quotes removed. It returns an empty string when there
        // is no manager, no list or no match.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (null != wm) {
            // 基本信息
            int netid = wm.getConnectionInfo().getNetworkId();

            // 配置信息
            List<WifiConfiguration> wifiConfigurarions = wm.getConfiguredNetworks();
            if (wifiConfigurarions != null) {
                for (WifiConfiguration wifiConfiguration : wifiConfigurarions) {
                    if (wifiConfiguration.networkId == netid) {
                        ssid = wifiConfiguration.SSID;
                        if (ssid.contains("\"")) {
                            ssid = ssid.replace("\"", "");
                        }
                        break;
                    }
                }
            }
        }

        if (ssid.contains("\"")) {
            ssid = ssid.replace("\"", "");
        }
        return ssid;
    }

    /**
     * 返回已连接wifi的ssid
     */
    public static final String getConnectionSsid(Context context) {
        // Returns null when there is no WifiManager or no connection info.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (null == wifiManager) {
            return null;
        }

        String ssid = null;
        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
        if (wifiinfo != null) {
            ssid = wifiinfo.getSSID();
        }

        // Drops the first and last characters of any string longer than 2, to strip surrounding
        // quotes, so "Home" in quotes becomes Home. Strings of length 2 or less are returned
        // unchanged.
        if (ssid != null && ssid.length() > 2) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * check the network connection is valid ?
     */
    public static boolean isNetworkAvailable(Context context) {
        // Uses the active network of any transport, so mobile data also counts as available; with
        // no active network it returns false.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        if (null != networkInfo) {
            return networkInfo.isAvailable();
        }

        return false;
    }
}
