/*
 * Date and time helpers built on SimpleDateFormat and Calendar, using the default locale and time
 * zone unless a zone is given. Each call makes its own formatter or calendar, so nothing is shared
 * between calls. Formatting failures give "", and parse failures give "" or null.
 */
package com.megvii.cubelive.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

  /**
   * 将时间戳转换为指定格式的时间字符串
   *
   * @param timeInMillis 需要格式化的时间戳
   * @param pattern 自定义的格式
   * @return
   */
  public static String formatMillis(long timeInMillis, String pattern) {
    String formatString = "";
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(pattern);
      // format accepts the boxed Long as milliseconds since the epoch; an invalid pattern throws
      // and leaves "".
      formatString =sdf.format(timeInMillis);
    } catch (Exception e) {
    }
    return formatString;
  }



  /**
   * Calendar fields follow the default time zone, so the same Date can give different hours on
   * devices set to different zones.
   */
  public static int getHourOfDay(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    return cal.get(Calendar.HOUR_OF_DAY);
  }

  public static long getTimeInMillis(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    return cal.getTimeInMillis();
  }

  public static int getMinute(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    return cal.get(Calendar.MINUTE);
  }

  public static int getMonth(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    // Calendar.MONTH counts from 0, so March gives 3.
    return cal.get(Calendar.MONTH) + 1;
  }

  public static int getSecond(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    return cal.get(Calendar.SECOND);
  }

  public static int getYear(Date date) {
    // A null date makes formatDate return "", and parseInt then throws NumberFormatException.
    return Integer.parseInt(formatDate(date, "yyyy"));
  }

  /**
   * 将时间字符串解析为时间类
   * @param strDate  要进行解析的原始时间字符串
   * @param pattern  原始时间字符串的格式
   * @return
   */
  public static Date parseDate(String strDate, String pattern) {

    SimpleDateFormat format = new SimpleDateFormat(pattern);
    Date date = null;
    try {
      // parse reads from the start of the text and may ignore trailing characters; a failure is
      // reported and gives null.
      date = format.parse(strDate);
    } catch (ParseException e) {
      LogUtil.reportException(e);
    }
    return date;
  }

  /**
   * 将原始的字符串格式按照fromstr传入的格式，转换为目标格式tostr
   *
   * @param src
   * @param fromStr
   * @param tostr
   * @return
   */
  public static String reformatDate(String src, String fromStr, String tostr) {
    String dstTime = "";
    SimpleDateFormat format = new SimpleDateFormat(fromStr);
    try {
      Date srcDate = format.parse(src);
      // A parse failure leaves "", so an empty result can mean bad input as well as an empty
      // pattern.
      dstTime = formatDate(srcDate, tostr);
    } catch (ParseException e) {
      LogUtil.reportException(e);
    }
    return dstTime;
  }

  /**
   * 根据传入的目标格式， 将Date转换为相应的字符串
   *
   * @param date    需要转换的时间
   * @param pattern 目标格式
   * @return
   */
  public static String formatDate(Date date, String pattern) {
    String strTime = "";
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(pattern);
      strTime = sdf.format(date);
    } catch (Exception e) {

    }
    return strTime;
  }

  /**
   * 按照传入的格式和时区，将时间格式化为字符串
   *
   * @param date     要进行格式化的时间
   * @param timeZone 原始GMT时间字符串
   * @param pattern  格式
   * @return
   */
  public static String formatDateInTimeZone(Date date, String timeZone, String pattern) {
    String formatedTime = "";
    try {
      SimpleDateFormat formatter = new SimpleDateFormat(pattern);
      // Example: "+08:00" becomes "GMT+08:00". An id TimeZone cannot read falls back to GMT, so a
      // bad offset formats as GMT rather than failing.
      formatter.setTimeZone(TimeZone.getTimeZone(toGmtZone(timeZone)));
      formatedTime = formatter.format(date);
    } catch (Exception e) {
    }
    return formatedTime;
  }

  /**
   * 将时区偏移转换为"GMT"时区字符串
   * @param timeZone
   * @return
   */
  private static String toGmtZone(String timeZone) {
    String strTimeZone = "GMT";
    try {
      // A null zone gives "GMTnull", which getTimeZone treats as unknown.
      strTimeZone = "GMT" + timeZone;
    } catch (Exception e) {
    }
    return strTimeZone;
  }

  public static int getDayOfMonth(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    return cal.get(Calendar.DAY_OF_MONTH);
  }

}
