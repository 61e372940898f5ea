/*
 * Capability flags for the channel named by ChannelID: night modes, light filling, five quality
 * levels from Highest to Lowest, and fast playback, all starting false.
 */
package com.megvii.cubelive.model.xmlconfig;

public class CAP_ALARM {
    public String ChannelID = "";
    public boolean ColorNight = false;
    public boolean IntelligentNight = false;
    public boolean LightFilling = false;
    public boolean Highest = false;
    public boolean High = false;
    public boolean Middle = false;
    public boolean Low = false;
    public boolean Lowest = false;
    public boolean fastPlayback = false;
}
