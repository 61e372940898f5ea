/*
 * Wraps android.util.Log behind one static threshold: a call logs only when level is at or below
 * that method's priority, from v at 1 to e at 5.
 */
package com.velleno.utils;

import android.util.Log;

public class PushLog {
    /**
     * Starts at 6, which is above every method's threshold, so nothing is logged until selLevel
     * lowers it; at level 4, for example, only w and e log.
     */
    private static int level = 6;

    public static final int VERBOSE = 1;
    public static final int DEBUG = 2;
    public static final int INFO = 3;
    public static final int WARN = 4;
    public static final int ERROR = 5;
    public static final int Nothing = 6;

    public static void v(String tag,String logContent){
        if(level <= 1){
            Log.v(tag,logContent);
        }
    }

    public static void d(String tag,String logContent){
        if(level <= 2){
            Log.d(tag,logContent);
        }
    }

    public static void i(String tag,String logContent){
        if(level <= 3){
            Log.i(tag,logContent);
        }
    }

    public static void w(String tag,String logContent){
        if(level <= 4){
            Log.w(tag,logContent);
        }
    }

    public static void e(String tag,String logContent){
        if(level <= 5){
            Log.e(tag,logContent);
        }
    }

    public static void selLevel(int _level){
        level = _level;
    }
}
