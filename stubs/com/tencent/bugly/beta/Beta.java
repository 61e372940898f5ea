/*
 * Stand-in for Tencent Bugly's upgrade module (Beta): there is no upgrade server, so
 * checkUpgrade() always answers "no new version", as a toast of strToastYourAreTheLatestVersion
 * when that text is set.
 */
package com.tencent.bugly.beta;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tencent.bugly.Bugly;

import java.io.File;

public class Beta {
    public static boolean autoCheckUpgrade = true;
    public static long upgradeCheckPeriod;
    public static int largeIconId;
    public static int smallIconId;
    public static int defaultBannerId;
    public static File storageDir;
    public static String strToastYourAreTheLatestVersion;
    public static String strToastCheckUpgradeError;
    public static String strToastCheckingUpgrade;

    public static void checkUpgrade() {
        final Context context = Bugly.applicationContext;
        final String message = strToastYourAreTheLatestVersion;
        if (context == null || message == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
