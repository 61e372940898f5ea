/*
 * What a CalendarView tells its host: the day the user picked (month 1 to 12, and whether that
 * day holds records) and the month it now shows.
 */
package com.ixnovia.calendar;

public interface UpdateCalendarInterface {
    void selectDay(int iYear, int iMonth, int iDay, boolean isRecordDay);

    void updateCalendar(int iYear, int iMonth);
}
