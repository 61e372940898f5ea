/*
 * Pairs an image path and its time text with the file's last-modified timestamp.
 */
package com.megvii.cubelive.model;

public class ComparatorImageBean {
    public String imagePath;
    public String imageTimes;
    /**
     * Stored as a long, as a file last-modified value would be.
     */
    public long lastModified;

    public ComparatorImageBean(String imagePath, String imageTimes, long lastModified) {
        this.imagePath = imagePath;
        this.imageTimes = imageTimes;
        this.lastModified = lastModified;
    }
}
