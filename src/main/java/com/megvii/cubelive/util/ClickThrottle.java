package com.megvii.cubelive.util;

public class ClickThrottle {

    private static long lastClickTime;
    private static final int MIN_INTERVAL_MS = 500;

    /**
     * Returns true if the current tap is a rapid repeat (within MIN_INTERVAL_MS of the last accepted one).
     * The last-click timestamp is only updated when the tap is accepted.
     */
    public static boolean isRapidClick() {
        long now = System.currentTimeMillis();
        long delta = now - lastClickTime;
        if (delta > 0 && delta < MIN_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Variant that uses a custom interval. Same semantics as {@link #isRapidClick()} but lets the
     * caller control the threshold.
     */
    public static boolean isRapidClickWithin(int intervalMs) {
        long now = System.currentTimeMillis();
        long delta = now - lastClickTime;
        if (delta > 0 && delta < intervalMs) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
