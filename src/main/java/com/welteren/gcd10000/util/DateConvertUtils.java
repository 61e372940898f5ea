/*
 * Parses and formats date strings and moves wall-clock times between time zones by adding the
 * difference of the zones' raw offsets, so daylight saving is not applied. beijingTimeZone parses
 * with convertStrByDate, shifts the instant, then formats with convertDate. Failures are reported
 * and yield an empty string, null or the input unchanged.
 */
package com.welteren.gcd10000.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.evsatro.common.tools.data.DataType;
import com.megvii.cubelive.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateConvertUtils {

	/**
	 * 日期转化
	 */
	public static String convertDate(Date date, String format, String... strings) {
		String datetime = "";
		try {
			SimpleDateFormat st = new SimpleDateFormat(format);
			if (strings != null && strings.length > 0) {
				// Only the first extra argument is used, as a time zone ID.
				st.setTimeZone(TimeZone.getTimeZone(strings[0]));
			}
			datetime = st.format(date);
		} catch (Exception e) {
			LogUtil.reportException(e);
		}

		// An empty string is returned when formatting fails.
		return datetime;
	}

	/**
	 * dateStr 日期转化成date
	 */
	public static Date convertStrByDate(String dateStr, String format) {
		Date date = null;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
			date = simpleDateFormat.parse(dateStr);
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		// Null when the pattern or the string cannot be parsed.
		return date;
	}

	/**
	 * 根据时区装换date
	 */
	public static Date convertTimeZone(String deviceTimezone) {
		Date retDate = null;
		if (DataType.isEmpty(deviceTimezone)) {
			retDate = new Date();
			return retDate;
		}

		Calendar calendar = Calendar.getInstance();
		Calendar calendarOld = Calendar.getInstance(TimeZone.getTimeZone(deviceTimezone));
		calendarOld.setTimeZone(TimeZone.getTimeZone(deviceTimezone));

		int timeZOne = calendar.getTimeZone().getRawOffset();
		int timeZTwo = calendarOld.getTimeZone().getRawOffset();

		// With local zone GMT+00:00 and device zone GMT+08:00, eight hours are added, so
		// formatting the result in the local zone shows the device's wall-clock time.
		calendarOld.setTimeInMillis(calendar.getTimeInMillis() - timeZOne + timeZTwo);

		retDate = calendarOld.getTime();
		return retDate;
	}

	/**
	 * 北京时区的格式化date
	 */
	public static String beijingTimeZone(String date, String timeZone) {
		String retData = date;

		if (DataType.isEmpty(date)) {
			return "";
		}

		if (DataType.isEmpty(timeZone)) {
			return date;
		}
		try {
			Calendar calendarOld = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
			// If parsing fails, setTime receives null and throws, and the catch returns the input
			// unchanged.
			calendarOld.setTime(DateConvertUtils.convertStrByDate(date, "yyyy-MM-dd HH:mm:ss"));

			// 获取原时区的和北京时区的时间差
			int timeZOne = calendarOld.getTimeZone().getRawOffset();
			int timeZTwo = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00")).getTimeZone().getRawOffset();

			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
			// "2020-01-01 10:00:00" in GMT+01:00 gains seven hours and becomes "17:00:00".
			calendar.setTimeInMillis(calendarOld.getTimeInMillis() - timeZOne + timeZTwo);
			retData = DateConvertUtils.convertDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");

		} catch (Exception e) {
			LogUtil.reportException(e);
			Log.e("beijingTimeZone", "date convert beijin time exception," + e.getMessage(), e);
		}
		return retData;
	}

	/**
	 * 在indate 的基础上增加distance单位为field
	 */
	public static Date addDate(Date indate, int field, int distance) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(indate);
		// field is a Calendar field constant, and a negative distance subtracts.
		calendar.add(field, distance);
		indate = calendar.getTime();
		return indate;
	}
}
