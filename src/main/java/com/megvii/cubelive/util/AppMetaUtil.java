/*
 * Reads values from this app's manifest meta-data and reports whole seconds since
 * MyApplication.tokenTime.
 */
package com.megvii.cubelive.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.megvii.cubelive.MyApplication;

public class AppMetaUtil {

    /**
     * Returns 0 when the key is absent or holds a non-int value. A missing package is reported and
     * also gives 0.
     */
    public static int getMetaInt(Context context, String key) {
        int ret = 0;

        try {
            ret = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.reportException(e);
        }

        return ret;
    }

    public static String getMetaString(Context context, String key) {
        String ret = null;

        try {
            ret = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.reportException(e);
        }

        return ret;
    }

    public static int getElapsedSeconds() {
        // Elapsed wall-clock milliseconds are divided by 1000 and truncated, so 2999 ms gives 2.
        // The value is negative if the system clock was set back before startTime.
        int seconds = (int) ((System.currentTimeMillis() - MyApplication.tokenTime) / 1000);
        int timeOffset = MyApplication.timeOffset;
        return seconds;
    }

}
