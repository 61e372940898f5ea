/*
 * Date patterns used by DateTools and DataType; toString gives the SimpleDateFormat pattern. The
 * _H form is the same date and time written with Chinese unit characters.
 */
package com.evsatro.common.tools.date;

public enum DateFormatString {
	yyyy_MM_dd_HH_mm_ss("yyyy-MM-dd HH:mm:ss"),
	yyyy_MM_dd_HH_mm_ss_H("yyyy年MM月dd日 HH时mm分ss秒");

	private final String pattern;

	DateFormatString(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public String toString() {
		return pattern;
	}
}
