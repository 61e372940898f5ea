/*
 * Static helpers that coerce any Object to boolean, char, number, String or Date. All numeric
 * getters go through getDouble0 and then narrow the double. getDouble0 maps booleans, chars, boxed
 * numbers and Date/Calendar to a double, and everything else to 0, including null and numeric
 * strings. The is* checks and isEmpty decide which branch each getter takes, so their order
 * matters.
 */
package com.evsatro.common.tools.data;

import com.evsatro.common.tools.date.DateFormatString;
import com.evsatro.common.tools.date.DateTools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DataType {
	private DataType() {
	}

	/**
	 * Empty strings and empty collections give false. Text is true only for Y, TRUE or 1 in any
	 * case, so "yes" or "2" give false. Numbers are true only when positive, so -1 gives false.
	 */
	public static boolean getBoolean(Object object) {
		if (isEmpty(object)) {
			return false;
		} else if (isBoolean(object)) {
			return (Boolean) object;
		} else if (isChar(object) || isString(object)) {
			String _value = object.toString().toUpperCase();
			return _value.equals("Y") || _value.equals("TRUE") || _value.equals("1");
		} else if (isNumeric(object)) {
			return getDouble0(object) > 0.0;
		} else {
			return false;
		}
	}

	// 字节类型
	public static byte getByte(Object object) {
		// Double-to-byte narrows through int and keeps the low 8 bits, so 300.0 becomes 44.
		return (byte) getDouble0(object).doubleValue();
	}

	public static char getChar(Object object) {
		if (isBoolean(object)) {
			return getBoolean(object) ? 'Y' : 'N';
		} else if (isChar(object)) {
			return (Character) object;
		} else if (isNumeric(object)) {
			return (char) getByte(object);
		} else {
			// Reached by null, strings and dates. Null becomes "" and so ' ', and a Date yields
			// the first digit of its yyyyMMddHHmmss form.
			String s = getString(object);
			return isEmpty(s) ? ' ' : s.charAt(0);
		}
	}

	public static Date getDateTime(Object object, DateFormatString format) {
		Date datetime;
		if (object instanceof Date) {
			datetime = (Date) object;
		} else if (object instanceof Calendar) {
			datetime = ((Calendar) object).getTime();
		} else if (isNumeric(object)) {
			// Numbers count as epoch milliseconds, and since isNumeric includes Character, 'A'
			// becomes 65 ms.
			datetime = new Date(getLong(object));
		} else if (isString(object)) {
			String v = getString(object).trim();
			try {
				if (isEmpty(format)) {
					// Without a format, only strings whose digits and separators fit one of two
					// patterns are parsed; anything else becomes now.
					if (DateTools.matchFormat(DateFormatString.yyyy_MM_dd_HH_mm_ss, v))
						datetime = new SimpleDateFormat(DateFormatString.yyyy_MM_dd_HH_mm_ss.toString()).parse(v);
					else if (DateTools.matchFormat(DateFormatString.yyyy_MM_dd_HH_mm_ss_H, v))
						datetime = new SimpleDateFormat(DateFormatString.yyyy_MM_dd_HH_mm_ss_H.toString()).parse(v);
					else
						datetime = new Date();
				} else
					datetime = new SimpleDateFormat(format.toString()).parse(v);
			} catch (Exception e) {
				// Any parse failure, including a mismatch with an explicit format, gives the
				// current time instead of null.
				datetime = new Date();
			}
		} else {
			datetime = new Date();
		}
		return datetime;
	}

	public static double getDouble(Object object) {
		return getDouble0(object);
	}

	private static Double getDouble0(Object object) {
		double v = 0.0d;
		if (object != null) {
			if (isBoolean(object)) {
				v += ((Boolean) object ? 1 : 0);
			} else if (isChar(object)) {
				v += (Character) object;
			} else if (isNumeric(object)) {
				// Parses toString() because the boxed type varies. Character never gets here
				// because it is checked first.
				v = Double.parseDouble(object.toString());
			} else if (isDateTime(object)) {
				if (object instanceof Date)
					v += ((Date) object).getTime();
				else
					v += ((Calendar) object).getTimeInMillis();
			}
		}
		return v;
	}

	public static float getFloat(Object object) {
		return getDouble0(object).floatValue();
	}

	public static int getInteger(Object object) {
		// Double.intValue truncates toward zero and saturates, so 3.9 gives 3, -3.9 gives -3 and
		// NaN gives 0.
		return getDouble0(object).intValue();
	}

	public static long getLong(Object object) {
		return getDouble0(object).longValue();
	}

	public static short getShort(Object object) {
		// Narrows through int, so 70000.0 gives 4464.
		return getDouble0(object).shortValue();
	}

	public static String getString(Object object) {
		// isEmpty runs first, so whitespace-only text, empty Lists and empty Maps all become "".
		if (isEmpty(object))
			return "";
		else if (isString(object))
			return object.toString();
		else if (isBoolean(object))
			return getBoolean(object) ? "true" : "false";
		else if (isDateTime(object))
			return new SimpleDateFormat("yyyyMMddHHmmss").format(getDateTime(object));
		else
			return String.valueOf(object);
	}

	public static boolean isBoolean(Object object) {
		return object instanceof Boolean;
	}

	// 判断是否为字节类型
	public static boolean isByte(Object object) {
		return object instanceof Byte;
	}

	public static boolean isChar(Object object) {
		return object instanceof Character;
	}

	public static boolean isDateTime(Object object) {
		return object instanceof Date || object instanceof Calendar;
	}

	public static boolean isDouble(Object object) {
		return object instanceof Double;
	}

	/**
	 * Only String-like values, Character, List and Map can count as empty. A Set or an array
	 * always counts as non-empty. A ' ' character is empty after trim.
	 */
	public static boolean isEmpty(Object object) {
		if (object == null)
			return true;
		else if (isString(object) || isChar(object))
			return ("" + object).trim().length() == 0;
		else if (object instanceof List<?>)
			return ((List<?>) object).size() == 0;
		else if (object instanceof Map<?, ?>)
			return ((Map<?, ?>) object).size() == 0;
		return false;
	}

	// 判断是否为float类型
	public static boolean isFloat(Object object) {
		return object instanceof Float;
	}

	// 判断是否为int类型
	public static boolean isInteger(Object object) {
		return object instanceof Integer;
	}

	public static boolean isLong(Object object) {
		return object instanceof Long;
	}

	public static boolean isNumeric(Object object) {
		// Covers the boxed primitives plus Character but not String. Other Number types such as
		// BigDecimal are not numeric here, so they convert to 0.
		return isInteger(object) || isShort(object) || isLong(object) || isFloat(object) || isDouble(object)
				|| isByte(object) || isChar(object);
	}

	public static boolean isShort(Object object) {
		return object instanceof Short;
	}

	public static boolean isString(Object object) {
		// StringBuffer and StringBuilder count as text and are read through toString().
		return object instanceof String || object instanceof StringBuffer || object instanceof StringBuilder;
	}

	public static Date getDateTime(Object object) {
		return getDateTime(object, null);
	}
}
