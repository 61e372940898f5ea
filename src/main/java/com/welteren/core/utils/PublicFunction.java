/*
 * Small helpers for device packets and web views.
 */
package com.welteren.core.utils;

import android.content.Context;
import android.webkit.CookieManager;

public class PublicFunction {

    /**
     * Reads bytes start to end of buf, both included, as a little-endian number; e.g. bytes
     * 0x10 0x00 give 16.
     */
    public static int getLong(byte[] buf, int start, int end) {
        int value = 0;
        for (int i = end; i >= start; i--) {
            value = (value << 8) | (buf[i] & 0xFF);
        }
        return value;
    }

    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
