/*
 * NTP time sync settings as strings: enable flag, server name, time zone and sync interval.
 */
package com.megvii.cubelive.model.xmlconfig;

public class TIME_NTP {
    public String Enable = "";
    public String ServerName = "";
    public String TimeZone = "";
    public String TimeSyncInterval = "";
}
