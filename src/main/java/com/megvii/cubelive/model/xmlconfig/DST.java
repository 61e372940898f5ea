/*
 * Daylight saving settings as strings, where Mode selects between the date pair and the week pair
 * of start and stop values.
 */
package com.megvii.cubelive.model.xmlconfig;

public class DST {
    public String Enable = "";// 使能
    public String Mode = "";// Date/Week
    public String TimeDifference = "";// 时间差
    public String DateModeStart = "";// 起始日期
    public String DateModeStop = "";//停止日期

    public String WeekModeStart = "";// 起始星期
    public String WeekModeStop = "";//停止星期
}
