/*
 * Device capability values stored as strings; cloud_upgrade starts as "false" while _4G starts
 * empty.
 */
package com.megvii.cubelive.model.xmlconfig;

/**
 * 设备能力
 */
public class DEVICECAP {
    public String _4G = "";
    public String cloud_upgrade = "false";
}
