/*
 * Wraps android.util.Log behind a static enabled switch that starts off, so the log methods print
 * only after setEnabled(true). reportException also goes through that switch, but it always posts
 * the throwable to Bugly's CrashReport. The class also maps connection state codes to Chinese
 * status text and splits long messages into 2048-character chunks.
 */
package com.megvii.cubelive.util;

import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

public final class LogUtil {
    private static boolean enabled = false;

    public static boolean isEnabled() {
        return LogUtil.enabled;
    }

    public static void setEnabled(final boolean enabled) {
        LogUtil.enabled = enabled;
    }

    public static void logVerbose(final String tag, final String message) {
        if (LogUtil.enabled) {
            // Appending "" turns a null message into the text "null".
            Log.v(tag, message + "");
        }
    }

    public static void logDebug(final String tag, final String message) {
        if (LogUtil.enabled) {
            Log.d(tag, message + "");
        }
    }

    public static void logInfo(final String tag, final String message) {
        if (LogUtil.enabled) {
            Log.i(tag, message + "");
        }
    }

    public static void logInfoFor(Class cls, final String message) {
        if (LogUtil.enabled) {
            Log.i(cls.getSimpleName(), message + "");
        }
    }

    public static void logWarning(final String tag, final String message) {
        if (LogUtil.enabled) {
            Log.w(tag, message + "");
        }
    }

    public static void logWarningFor(Class cls, final String message) {
        if (LogUtil.enabled) {
            Log.w(cls.getSimpleName(), message + "");
        }
    }

    public static void logError(final String tag, final String message) {
        if (LogUtil.enabled) {
            Log.e(tag, message + "");
        }
    }

    public static void reportException(Throwable e) {
        logError("vcLog_err_", e.toString());
        // Runs whether or not logging is enabled.
        CrashReport.postCatchedException(e);
    }

    public static String getConnectStateText(int state) {
        switch (state) {
            case 1:
                return "正在连接...";
            case 2:
                return "连接上!";
            case 3:
                return "断开连接!";
            case 4:
                return "未知设备!";
            case 5:
                return "密码错误!";
            case 6:
                return "连接超时";
            case 7:
                return "不支持!";
            case 8:
                return "连接失败!";
        }
        // Any code outside 1..8 yields an empty string.
        return "";
    }


    /**
     * Ignores the enabled switch. The condition holds only for more than 2048 characters. For
     * example, 5000 characters log two 2048-character chunks under tag, then the last 904
     * characters under tag "hehehe" with the original tag prefixed. Exactly 2048 goes out in one
     * call.
     */
    public static void logLong(String tag, String msg) {


        if (msg.length() >= 2048 && msg.length() != 2048) {
            while (msg.length() > 2048) {
                String magno = msg.substring(0, 2048);
                msg = msg.substring(2048);

                Log.e(tag, magno);
            }
            Log.e("hehehe", tag + "--------" + msg);
        } else {
            Log.e(tag, msg);
        }
    }
}
