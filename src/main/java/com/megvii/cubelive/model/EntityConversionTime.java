/*
 * Holds a broken-down date and time (year, month, day, hour, minute, second, week) together with
 * the month's day count and a fest value, all as plain ints with getters and setters.
 */
package com.megvii.cubelive.model;

import java.io.Serializable;

/**
 * There is no constructor, so every field stays 0 until set. Values are stored exactly as given,
 * with no range checks or normalisation between fields, e.g. dayOfMonth is never checked against
 * monthAllDay.
 */
public class EntityConversionTime implements Serializable {

    private int year;
    private int month;
    private int dayOfMonth;
    private int monthAllDay;//当前月的天数
    private int fest;
    private int hourOfDay;
    private int minute;
    private int second;
    private int week;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getMonthAllDay() {
        return monthAllDay;
    }

    public void setMonthAllDay(int monthAllDay) {
        this.monthAllDay = monthAllDay;
    }

    public int getFest() {
        return fest;
    }

    public void setFest(int fest) {
        this.fest = fest;
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public void setHourOfDay(int hourOfDay) {
        this.hourOfDay = hourOfDay;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

}
