/*
 * Converts between epoch milliseconds and text in three fixed patterns. It also breaks a date-time
 * string into an EntityConversionTime holding year, month, day, time, weekday, days in the month
 * and quarter. Each call builds its own SimpleDateFormat with an English locale, so no formatter
 * is shared between threads.
 */
package com.megvii.cubelive.util;

import com.megvii.cubelive.model.EntityConversionTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    private static final String COMPACT_PATTERN = "yyyyMMdd HH:mm:ss";
    private static final String FILE_NAME_PATTERN = "yyyyMMdd_HHmmss";
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Parses time in form of "yyyyMMdd HH:mm:ss"
     *
     * @param timeText time in text
     * @return timestamp
     */
    public static long parseCompactTime(String timeText) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtil.COMPACT_PATTERN, Locale.ENGLISH);
        try {
            calendar.setTime(dateFormat.parse(timeText));
        } catch (ParseException e) {
            LogUtil.reportException(e);
        }

        // On unparseable text the calendar still holds the value from Calendar.getInstance(), so
        // the result is the current time, not 0.
        return calendar.getTimeInMillis();
    }

    /**
     * 时间戳转成时间 yyyy-MM-dd HH:mm:ss
     */
    public static String formatDateTime(long time){
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtil.DATE_TIME_PATTERN, Locale.ENGLISH);
        return dateFormat.format(time);
    }

    public static EntityConversionTime getDateInfo(String timestapTemp){

        Calendar distallTime = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtil.DATE_TIME_PATTERN, Locale.ENGLISH);
        try {
            // A parse failure leaves the calendar at the current time, so every field below then
            // describes now.
            distallTime.setTime(dateFormat.parse(timestapTemp));
        } catch (ParseException e) {
            LogUtil.reportException(e);
        }

        EntityConversionTime timeInfo = new EntityConversionTime();
        timeInfo.setYear(distallTime.get(Calendar.YEAR));
        // Calendar months start at 0, so adding 1 stores January as 1.
        timeInfo.setMonth(distallTime.get(Calendar.MONTH)+1);
        timeInfo.setDayOfMonth(distallTime.get(Calendar.DAY_OF_MONTH));
        timeInfo.setHourOfDay(distallTime.get(Calendar.HOUR_OF_DAY));
        timeInfo.setMinute(distallTime.get(Calendar.MINUTE));
        timeInfo.setSecond(distallTime.get(Calendar.SECOND));
        int week = distallTime.get(Calendar.DAY_OF_WEEK);
        // Renumbers the weekday so Monday is 1 and Sunday is 7, unlike Calendar, where Sunday
        // comes first.
        switch (week)
        {
            case Calendar.SUNDAY:
                timeInfo.setWeek(7);
                break;
            case Calendar.MONDAY:
                timeInfo.setWeek(1);
                break;
            case Calendar.TUESDAY:
                timeInfo.setWeek(2);
                break;
            case Calendar.WEDNESDAY:
                timeInfo.setWeek(3);
                break;
            case Calendar.THURSDAY:
                timeInfo.setWeek(4);
                break;
            case Calendar.FRIDAY:
                timeInfo.setWeek(5);
                break;
            case Calendar.SATURDAY:
                timeInfo.setWeek(6);
                break;
            default:
                timeInfo.setWeek(1);
                break;
        }
        switch (timeInfo.getMonth())
        {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                timeInfo.setMonthAllDay(31);
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                timeInfo.setMonthAllDay(30);
                break;
            case 2:
                if (isLeapYear(timeInfo))
                {
                    timeInfo.setMonthAllDay(29);
                }
                else
                {
                    timeInfo.setMonthAllDay(28);
                }
        }
        // Stores the quarter: months 1–3 give 1, months 4–6 give 2, and so on, so month 5 yields
        // 2.
        if (timeInfo.getMonth() <= 3)
        {
            timeInfo.setFest(1);
        }
        else if (timeInfo.getMonth() <= 6)
        {
            timeInfo.setFest(2);
        }
        else if (timeInfo.getMonth() <= 9)
        {
            timeInfo.setFest(3);
        }
        else if (timeInfo.getMonth() <= 12)
        {
            timeInfo.setFest(4);
        }
        return timeInfo;
    }

    /**
     * Parses the DATE_TIME_PATTERN text that formatDateTime writes, falling back to the current
     * time the same way parseCompactTime does.
     */
    public static long parseDateTime(String timeText) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtil.DATE_TIME_PATTERN, Locale.ENGLISH);
        try {
            calendar.setTime(dateFormat.parse(timeText));
        } catch (ParseException e) {
            LogUtil.reportException(e);
        }
        return calendar.getTimeInMillis();
    }

    public static String formatFileName(String fileName) {
        if(fileName == null){
            return "";
        }
        // Needs exactly six underscore-separated parts. The first three stay joined by
        // underscores, then comes a space and the last three joined by colons, so "a_b_c_d_e_f"
        // becomes "a_b_c d:e:f". Names from currentFileTimestamp split into only two parts and so
        // give an empty string.
        String[] times = fileName.split("_");
        if(times != null && times.length == 6){
            return times[0] + "_" + times[1] + "_" + times[2] + " " + times[3] + ":" + times[4] + ":" + times[5] ;
        }
        return "";
    }

    /**
     * Formats timestamp to a text in format of "yyyyMMdd HH:mm:ss"
     *
     * @param time timestamp
     * @return Time text
     */
    public static String formatCompactTime(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtil.COMPACT_PATTERN, Locale.ENGLISH);
        return dateFormat.format(time);
    }

    public static String currentFileTimestamp() {
        return new SimpleDateFormat(FILE_NAME_PATTERN, Locale.ENGLISH).format(new Date());
    }

    public static boolean isLeapYear(EntityConversionTime timeInfo)
    {
        int year = timeInfo.getYear();
        // A year is a leap year if it divides by 4 but not by 100, or if it divides by 400: 1900
        // is not, 2000 is.
        if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
        {
            return true;
        }
        return false;
    }



}
