/*
 * The device clock as strings: the current system time and the date and time display formats.
 */
package com.megvii.cubelive.model.xmlconfig;

public class TIME {
    public String DateTimeFormat = "";
    public String TimeFormat = "";
    public String SystemTime = "";
}
