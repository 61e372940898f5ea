/*
 * Holds a single capability value, sub history stream support, as a string starting empty.
 */
package com.megvii.cubelive.model.xmlconfig;

/**
 * 通道信息
 */
public class CAP_NVR {
    public String SubHistoryStreamSupport = "";
}
