/*
 * Day and night switching settings as strings: mode, day start and end time, sensitivity, switch
 * time, reverse flag and color light time.
 */
package com.megvii.cubelive.model.xmlconfig;

public class IRCUT {
    public String Mode = "";// 日夜模式
    public String DayStartTime = "";//开始时间
    public String DayEndTime = "";//结束时间
    public String Sensitivity = "";//灵敏度
    public String SwitchTime = "";//自动模式切换时间
    public String IrCutReverse = "";//IRCUT反转开关
    public String ColorLastTime = "";//白光时间
}
