/*
 * Stand-in for the SmartShow library's entry point (SmartShow.init), which the registry does not
 * serve. init(Application) keeps the application the dialogs of com.coder.zzq.smartshow.dialog run in.
 */
package com.coder.zzq.smartshow.core;

import android.app.Application;

public final class SmartShow {
    private static Application application;

    private SmartShow() {
    }

    /** Remembers the application. */
    public static void init(Application app) {
        application = app;
    }
}
