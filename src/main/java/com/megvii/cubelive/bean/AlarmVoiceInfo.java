/*
 * Holds one recorded alarm voice clip: its name, creation time in milliseconds, length in seconds
 * and file path. Two display getters format the time and the length through DateUtils, and every
 * field can be replaced through its setter.
 */
package com.megvii.cubelive.bean;

import com.megvii.cubelive.util.DateUtils;

public class AlarmVoiceInfo {
    private long creatTime;
    private int duration;
    private String name;
    private String filePath;

    public AlarmVoiceInfo(String name, long creatTime, int duration, String filePath){
        this.name=name;
        this.creatTime=creatTime;
        this.duration=duration;
        this.filePath=filePath;
    }
    public long getCreatTime() {
        return creatTime;
    }

    public String getShowCreatTime(){
        // Formats the millisecond timestamp with the year.month.day hour:minute:second pattern for
        // display.
        return DateUtils.formatMillis(creatTime, "yyyy.MM.dd HH:mm:ss");
    }
    public int getDuration() {
        return duration;
    }

    public String getShowDuration(){
        // Duration is held in seconds, so it is multiplied by 1000 to give the milliseconds that
        // formatMillis expects; 75 becomes 75000 ms. The product is computed in int arithmetic.
        return DateUtils.formatMillis(duration*1000, "mm:ss");
    }

    public String getFilePath() {
        return filePath;
    }

    public String getName() {
        return name;
    }

    public void setCreatTime(long creatTime) {
        this.creatTime = creatTime;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setName(String name) {
        this.name = name;
    }
}
