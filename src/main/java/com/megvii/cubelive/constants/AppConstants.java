/*
 * Gathers app-wide literal values, many of them named after their own value, together with one
 * routine, setDebugMode, which maps an action code to the application's debug flag through
 * MyApplication and LogUtil. Several constants share a value under different names, such as
 * actionCodeOn and actionCodeOnAlt or the many zero and one ints, so changing one name's value
 * does not change its twins.
 */
package com.megvii.cubelive.constants;

import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.util.LogUtil;

public class AppConstants {

    public static final String stringValueThree = "3";

    /**
     * 1001 matches actionCodeOnAlt below, which setDebugMode tests. Because case labels must be
     * distinct constant values, a single switch cannot list both names.
     */
    public static final int actionCodeOn = 1001;

    public static final String stringValueFour = "4";

    public static final int actionCodeOff = 1002;

    public static final String stringValueFive = "5";

    public static final String userIdKey = "user_id";

    public static final String stringValueSix = "6";

    public static final String genderMale = "male";

    public static final String stringValueSeven = "7";

    public static final String genderFemale = "female";

    public static final String stringValueEight = "8";

    /**
     * 15000 ms is 15 seconds; longTimeoutMillis below is 50000 ms, or 50 seconds.
     */
    public static final int defaultTimeoutMillis = 15000;

    public static final String stringValueNine = "9";

    public static final int constantNine = 9;

    public static final String stringValueTen = "10";

    public static final int constantSixteen = 16;

    public static final String inputTypeTimeoutKey = "input_type_timeout";

    public static final int constantThirty = 30;

    public static final int constantSixtyFour = 64;

    public static final int constantSeventyNine = 79;

    public static final int constantTwenty = 20;

    public static final int longTimeoutMillis = 50000;

    public static final int constantThirtyTwo = 32;

    public static final int constant360 = 360;

    public static final int actionCodeOnAlt = 1001;

    // 设置debug模式
    public static void setDebugMode(int actionCode) {
        // Only 1001 turns the debug flag on. The value 1002 and every other code, including 0 or
        // negative values, take the off branch, so MyApplication.setDebug receives true for that
        // single code alone.
        switch (actionCode) {
            case AppConstants.actionCodeOnAlt: //1001
                MyApplication.setDebug(true);
                LogUtil.setEnabled(false);
                break;

            // The 1002 label has no code of its own and shares the default branch.
            // actionCodeOffAlt is declared further down, which Java allows for a static final
            // constant used as a case label.
            case AppConstants.actionCodeOffAlt: //1002
            default:
                MyApplication.setDebug(false);
                LogUtil.setEnabled(false);
                break;
        }
    }

    public static final int constant480 = 480;

    public static final int actionCodeOffAlt = 1002;

    public static final String responseStatusKey = "ResponseStatus";

    public static final String okValue = "ok";

    public static final String zeroString = "0";


    /**
     * This is the four-letter text null, which differs from a Java null reference; a comparison
     * against it matches only that literal string.
     */
    public static  final String nullString = "null";

    /**
     * The owner and guest markers are three-letter uppercase texts, compared as exact strings.
     */
    public static final String ownerType = "OWN";
    public static final String guestType = "GUE";

    public static final String zeroStringAlt = "0";

    /**
     * 10000 ms is 10 seconds, and thirtyMinutesMillis below is 30 × 60 × 1000 = 1800000 ms.
     */
    public static final long tenSecondsMillis = 10000L;

    public static final int intZero = 0;

    public static final long thirtyMinutesMillis = 1800000L;

    public static final int intZeroAlt = 0;

    public static final int intOne = 1;

    public static final String appName = "CubeLive";

    public static final int intTwo = 2;

    public static final String versionFull = "v02.00.02.02";

    public static final int intThree = 3;

    public static final String buildDate = "20210112";

    public static final int intFour = 4;

    public static final String versionShort = "V2.0.2";

    public static final int intFive = 5;

    // 普通日志的前缀
    public static final String logTag = "vcLog";

    public static final int intSix = 6;

    // 命令日志的前缀
    public static final String commandLogPrefix = "vcLog_command_";

    public static final int intNine = 9;

    public static final String httpLogTag = "vcLog_http";

    public static final int intTen = 10;

    public static final String pushLogTag = "vcLog_push";

    public static final int intEleven = 11;

    // 测试日志的前缀
    public static final String testLogPrefix = "vcLog_test_";

    public static final int intTwelve = 12;

    // ffmpeg 日志的前缀
    public static final String ffmpegLogPrefix = "vcLog_ffmpeg_";

    public static final int buildNumber = 20200318;

    public static final String playbackLogPrefix = "vcLog_playback_";

    /**
     * Both file extensions include the leading dot, so they can be appended to a base name without
     * adding a dot.
     */
    public static final String g711uExtension = ".g711u";

    public static final String errorLogPrefix = "vcLog_err_";

    public static final String pcmExtension = ".pcm";

    public static final String dbLogPrefix = "vcLog_db_";

    public static final int intTenAlt = 10;

    public static final String appVerKey = "AppVer";

    public static final int intOneAlt = 1;

    public static final String mediaSdkVerKey = "MediaSDKVer";


    public static final int intZeroAltTwo = 0;

    public static final String zwSdkVerKey = "ZWSDKVer";

    public static final int intOneAltTwo = 1;

    public static final String zwPushTokenKey = "zw_push_token";

    public static final int intTwoAlt = 2;

    public static final String accountIdKey = "acc_id";

    public static final int intThreeAlt = 3;

    public static final String isDebugKey = "isdebug";

    public static final int intFourAlt = 4;

    public static final String cubeLiveType = "CUBELIVE";

    public static final String ipcType = "IPC";

    public static final String stringTwo = "2";

    public static final String nvrType = "NVR";

    public static final String accountKey = "account";

    public static final int intZeroAltThree = 0;

    public static final String passwordKey = "password";

    public static final int intOneAltThree = 1;

    public static final String encodeKey = "bool_encode";

    public static final int intTwoAltTwo = 2;

    public static final String deviceIdKey = "deviceId";

    public static final String tagKey = "tag";


    public static final String stringValueOne = "1";

    public static final String httpScheme = "http";

    public static final String stringValueTwo = "2";
}
