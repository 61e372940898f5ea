/*
 * Describes one recorded video file in a list: the owning device id and name, file name, time,
 * channel, size as text, modification time and a selection flag. Equality is decided by the device
 * id alone.
 */
package com.megvii.cubelive.model;

import java.io.Serializable;

/**
 * 录像文件列表对象
 * <p>
 */

public class VideoFileModel implements Serializable {
    private String did;
    /**
     * deviceName starts as an empty string, unlike the other strings, which start null until set.
     */
    private String deviceName = "";
    private String fileName;
    private String fileTime;
    private String channel;
    private String size;
    private long lastModified;
    private boolean selected;

    /**
     * Two models are equal whenever their did values match, so different files from the same
     * device compare equal. did must be non-null on the receiver or this throws
     * NullPointerException. Non-VideoFileModel objects fall back to identity comparison.
     */
    @Override
    public boolean equals(Object o) {

        if (o instanceof VideoFileModel) {
            VideoFileModel model = (VideoFileModel) o;
            return did.equals(model.did);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return did == null ? 0 : did.hashCode();
    }

    public String getChannel() {
        return channel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDid() {
        return did;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileTime() {
        return fileTime;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileTime(String fileTime) {
        this.fileTime = fileTime;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
