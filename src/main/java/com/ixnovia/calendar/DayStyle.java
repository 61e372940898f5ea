/*
 * The weekday shown in one column of the calendar header. Column 0 is the first day of the week
 * (Sunday or Monday) and the others follow it in order; the name is the locale's short weekday
 * name and Saturday and Sunday count as weekend.
 */
package com.ixnovia.calendar;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DayStyle {
    private final int weekDay;

    private DayStyle(int weekDay) {
        this.weekDay = weekDay;
    }

    public static DayStyle getWeekDay(int index, int iFirstDayOfWeek) {
        return new DayStyle((iFirstDayOfWeek - Calendar.SUNDAY + index) % 7 + Calendar.SUNDAY);
    }

    public String getName() {
        return DateFormatSymbols.getInstance().getShortWeekdays()[weekDay];
    }

    public boolean isWeekend() {
        return weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY;
    }
}
