/*
 * Reaction switches for four events: disk error, illegal access, broken link and full disk. Each
 * event has beep, notify and mail flags stored as strings that start as "false".
 */
package com.megvii.cubelive.model.xmlconfig;

public class EXCEPTION {
    public String HddError_BeepAlert = "false";
    public String HddError_Notify = "false";
    public String HddError_Mail = "false";
    public String IilegalAccess_BeepAlert = "false";
    public String IilegalAccess_Notify = "false";// 非法访问
    public String IilegalAccess_Mail = "false";
    public String Brokenline_BeepAlert = "false";
    public String Brokenline_Notify = "false";// 断网
    public String Brokenline_Mail = "false";
    public String HddFull_BeepAlert = "false";
    public String HddFull_Notify = "false";// 硬盘满
    public String HddFull_Mail = "false";
}
