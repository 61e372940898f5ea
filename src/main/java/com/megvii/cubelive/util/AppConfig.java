/*
 * Process-wide start flag. SplashActivity sets it to 1 with init; it stays 0 in a process that
 * was recreated without passing the splash screen, and BaseActivity then restarts the app.
 */
package com.megvii.cubelive.util;

public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    private int globalFlag;

    public static AppConfig getInstance() {
        return instance;
    }

    public void init(int globalFlag) {
        this.globalFlag = globalFlag;
    }

    public int getGlobalFlag() {
        return globalFlag;
    }
}
