/*
 * Holds one log entry as five strings and a long timestamp. The constructor sets all six fields
 * and setters can change them later; getTime is the only derived value and formats the stored
 * timestamp anew on each call.
 */
package com.megvii.cubelive.bean;

import com.megvii.cubelive.util.DateUtils;

public class PutInLibLogInfo {

    private String imagePath, libname, devname, inputTips, facename;
    private long timestamp;

    /**
     * The timestamp comes fifth and facename last, which is not the field order, so callers must
     * pass the arguments in exactly this order.
     */
    public PutInLibLogInfo(String imagePath, String libname, String devname, String inputTips, long timestamp, String facename) {
        this.imagePath = imagePath;
        this.libname = libname;
        this.devname = devname;
        this.inputTips = inputTips;
        this.timestamp = timestamp;
        this.facename = facename;
    }

    public String getDevname() {
        return devname;
    }

    public String getFacename() {
        return facename;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getInputTips() {
        return inputTips;
    }

    public String getLibname() {
        return libname;
    }

    /**
     * Reads through getTimestamp and formats with DateUtils.formatMillis in the fixed yyyy-MM-dd
     * HH:mm:ss layout, so a later setTimestamp changes what the next call returns.
     */
    public String getTime() {
        return DateUtils.formatMillis(getTimestamp(), "yyyy-MM-dd HH:mm:ss");
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public void setFacename(String facename) {
        this.facename = facename;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setInputTips(String inputTips) {
        this.inputTips = inputTips;
    }

    public void setLibname(String libname) {
        this.libname = libname;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
