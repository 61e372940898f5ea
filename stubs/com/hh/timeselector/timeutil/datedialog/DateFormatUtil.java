/*
 * Stand-in for TimeSelector's date formatting helper, which the registry does not serve.
 * format/formatDate/formatTime take a 0-based month and give "yyyy-MM-dd HH:mm" (5 values),
 * "yyyy-MM-dd HH" (4), "yyyy-MM-dd" (3) or "HH:mm" (hour, minute); format(long) and
 * formatYear(long) give the year of a time in milliseconds.
 */
package com.hh.timeselector.timeutil.datedialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DateFormatUtil {
    private DateFormatUtil() {
    }

    private static String format(String pattern, int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    public static String format(int year, int month, int day, int hour, int minute) {
        return format("yyyy-MM-dd HH:mm", year, month, day, hour, minute);
    }

    public static String format(int year, int month, int day, int hour) {
        return format("yyyy-MM-dd HH", year, month, day, hour, 0);
    }

    public static String format(int year, int month, int day) {
        return format("yyyy-MM-dd", year, month, day, 0, 0);
    }

    public static String format(int hour, int minute) {
        return format("HH:mm", 1970, 0, 1, hour, minute);
    }

    public static String format(long timeMillis) {
        return formatYear(timeMillis);
    }

    public static String formatYear(long timeMillis) {
        return new SimpleDateFormat("yyyy", Locale.US).format(timeMillis);
    }

    public static String formatDate(int year, int month, int day, int hour, int minute) {
        return format(year, month, day, hour, minute);
    }

    public static String formatDate(int year, int month, int day, int hour) {
        return format(year, month, day, hour);
    }

    public static String formatDate(int year, int month, int day) {
        return format(year, month, day);
    }

    public static String formatDate(int hour, int minute) {
        return format(hour, minute);
    }

    public static String formatTime(int year, int month, int day, int hour, int minute) {
        return format(year, month, day, hour, minute);
    }

    public static String formatTime(int year, int month, int day, int hour) {
        return format(year, month, day, hour);
    }

    public static String formatTime(int year, int month, int day) {
        return format(year, month, day);
    }

    public static String formatTime(int hour, int minute) {
        return format(hour, minute);
    }
}
