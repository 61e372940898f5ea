/*
 * Sets CrashHandler as the default handler for uncaught exceptions, but only when the
 * uncaught_log_switch boolean resource is true. The handler is fetched lazily and then cached.
 */
package com.megvii.cubelive.crash;

import android.content.Context;

import com.megvii.cubelive.R;

public class CrashHandlerInstaller {
    private Context context;
    private Thread.UncaughtExceptionHandler handler;

    public CrashHandlerInstaller(Context context) {
        this.context = context;
    }

    private Thread.UncaughtExceptionHandler getHandler() {
        if (handler == null) {
            handler = CrashHandler.getInstance(context);
        }

        return handler;
    }

    public void install() {
        // The flag is read from resources on every install call, so changing it needs no code
        // change.
        boolean uncaughtSwitcher = context.getResources().getBoolean(R.bool.uncaught_log_switch);
        if (uncaughtSwitcher) {
            Thread.setDefaultUncaughtExceptionHandler(getHandler());
        }
    }
}
