/*
 * Timed snapshot settings for FTP and SD targets, each an enable flag and an interval kept as
 * strings.
 */
package com.megvii.cubelive.model.xmlconfig;

public class CAPTURE {
    public String TimedCaptureFTP_Enable = "";// 定时抓拍FTP使能
    public String TimedCaptureFTP_TimeInterval = "";// 定时抓拍FTP时间间隔
    public String TimedCaptureSD_Enable = "";// 定时抓拍SD使能
    public String TimedCaptureSD_TimeInterval = "";// 定时抓拍SD时间间隔
}
