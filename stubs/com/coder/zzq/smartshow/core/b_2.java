/*
 * Stand-in for the SmartShow library's entry point (SmartShow.init), which the registry does not
 * serve. a(Application) keeps the application the dialogs of com.coder.zzq.smartshow.dialog run in.
 */
package com.coder.zzq.smartshow.core;

import android.app.Application;

public final class b_2 {
    private static Application application;

    private b_2() {
    }

    /** Init: remembers the application. */
    public static void a(Application app) {
        application = app;
    }
}
