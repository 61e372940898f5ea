/*
 * Stand-in for Tencent Bugly (crash reporting and upgrade), which is not used on this host:
 * init keeps the application context for Beta, putUserData goes to CrashReport's user data.
 */
package com.tencent.bugly;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

public class Bugly {
    public static Context applicationContext;

    public static void init(Context context, String appId, boolean isDebug) {
        applicationContext = context.getApplicationContext();
    }

    public static void putUserData(Context context, String key, String value) {
        CrashReport.putUserData(context, key, value);
    }
}
