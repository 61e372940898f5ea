/*
 * Converts between Date and String with DateFormatString patterns, building a new SimpleDateFormat
 * on every call. It also checks the digit layout of a string before any parse.
 */
package com.evsatro.common.tools.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTools {
	private DateTools() {
	}

	public static String dateToString(Date date, DateFormatString format) {
		return new SimpleDateFormat(format.toString()).format(date);
	}

	// Every letter of the format (after lower-casing) stands for one digit.
	public static boolean matchFormat(DateFormatString format, String date) {
		// Replaces d, y, m, h and s with \d, so "yyyy-MM-dd" becomes ^\d\d\d\d-\d\d-\d\d$. Only
		// the digit count and the separators are checked, not the value ranges.
		return date.matches("^" + format.toString().toLowerCase().replaceAll("[d]", "\\\\d").replaceAll("[y]", "\\\\d")
				.replaceAll("[m]", "\\\\d").replaceAll("[h]", "\\\\d").replaceAll("[s]", "\\\\d") + "$");
	}

	public static Date stringToDate(String date, DateFormatString format) {
		try {
			return new SimpleDateFormat(format.toString()).parse(date);
		} catch (ParseException e) {
			// Rethrows the checked ParseException unchecked, carrying the input and the cause
			// text.
			throw new UnsupportedOperationException("Parse string '" + date + "' failed. ERROR:" + e.toString());
		}
	}
}
