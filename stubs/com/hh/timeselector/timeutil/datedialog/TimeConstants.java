/*
 * Stand-in for TimeSelector's time constants, which the registry does not serve: the span added
 * to the current time to get the last year a date wheel offers (ten years).
 */
package com.hh.timeselector.timeutil.datedialog;

public final class TimeConstants {
    public static final long TIME_OFFSET = 10L * 365 * 24 * 3600 * 1000;
    public static final long END_TIME_OFFSET = TIME_OFFSET;

    private TimeConstants() {
    }
}
