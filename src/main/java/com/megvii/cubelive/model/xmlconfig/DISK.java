/*
 * One disk's status held as strings: id, type name, total and available capacity, storage type and
 * attribute, picture and record capacity percentages, and format status.
 */
package com.megvii.cubelive.model.xmlconfig;

public class DISK {
    public String DiskID = "";
    public String DiskTypeName = "";
    public String TotalCapacity = "";
    public String AvailableCapacity = "";
    public String DiskStorageType = "";
    public String DiskStorageAttribute = "";
    public String PictureCapacityPercent = "";
    public String RecordCapacityPercent = "";
    public String DiskFormatStatus = "";
}
