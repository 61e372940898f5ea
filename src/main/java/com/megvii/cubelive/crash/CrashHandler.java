/*
 * Replaces the process-wide crash handling. On any uncaught exception it reports the throwable
 * through LogUtil, waits two seconds, then kills its own process. getInstance builds the single
 * instance lazily and captures the default handler installed at that moment. The captured handler
 * runs only if handleException returns false, which the shown code never does.
 */
package com.megvii.cubelive.crash;

import android.content.Context;

import com.megvii.cubelive.util.LogUtil;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance; // 单例模式：类的唯一实例

    private Thread.UncaughtExceptionHandler defaultHandler; // 系统默认的UncaughtException处理类

    // 获取CrashHandler单例
    public static CrashHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CrashHandler(context);
        }
        return instance;
    }

    // 保证只有一个CrashHandler实例：单例模式
    private CrashHandler(Context context) {
        initDefaultHandler(context);
    }

    // 获取系统默认的UncaughtException处理器
    private void initDefaultHandler(Context context) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * 当crash发生的时候会调用此函数
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        boolean handle = handleException(ex);
        if (!handle && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex); // 如果用户没有处理则让系统默认的异常处理器来处理
        } else {
            try {
                // An interrupt only cuts the wait short; the kill below still runs.
                Thread.sleep(2000); // Sleep一会后结束进程
            } catch (InterruptedException e) {

            }

            android.os.Process.killProcess(android.os.Process.myPid());

            System.exit(10);
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            // A null throwable also counts as handled, so the process is still killed.
            return true;
        }

        LogUtil.reportException(ex);
        return true;
    }
}
