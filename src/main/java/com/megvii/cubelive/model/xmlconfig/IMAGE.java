/*
 * Camera image settings grouped into scene mode, lens distortion correction, defog, corridor,
 * gamma, basic, color, exposure and white balance. Every value is kept as a string starting empty,
 * so numeric settings such as brightness or gains must be parsed by callers, and an unset value is
 * "" rather than null.
 */
package com.megvii.cubelive.model.xmlconfig;

public class IMAGE {
    /********************************ID********************************/
    public String ID = "";
    /********************************摄像机场景模式********************************/
    public String Scene_Support = "";
    public String Scene_Mode = "";
    /********************************防畸变校正********************************/
    public String Scene_LDC = "";
    public String Scene_Fog = "";//去雾强度
    public String Scene_FogValue = "";//场景内去雾算法使能
    /********************************走廊模式********************************/
    public String Scene_Corridor = "";//走廊模式
    public String Scene_Gamma = "";//晕光校正
    /********************************基本设置********************************/
    public String Basic_powerLineFrequencyMode =
            "";//光源频率
    public String Basic_NoiseReduce = "";//2D降噪
    public String Basic_BLC = "";//背光补偿
    public String Basic_WDR = "";//宽动态
    public String Basic_FlipMode = "";//翻转镜像模式
    /********************************颜色设置********************************/
    public String Color_Mode = "";//颜色模式
    public String Color_Brightness = "";//亮度
    public String Color_Contrast = "";//对比度
    public String Color_Saturation = "";//饱和度
    public String Color_Hue = "";//色调
    public String Color_Sharpness = "";//清晰度
    /********************************曝光********************************/
    public String Exposure_IrisType = "";//光圈
    public String Exposure_shutter = "";//快门
    public String Exposure_Gain = "";//增益
    public String Exposure_Shuttermode = "";//快门模式
    /********************************白平衡********************************/
    public String WhiteBlance_Mode = "";//白平衡模式
    /**
     * The red and blue gains are independent strings; nothing in this class ties them to
     * WhiteBlance_Mode.
     */
    public String WhiteBlance_GainRed = "";//红色增益值
    public String WhiteBlance_GainBlue = "";//蓝色增益值
}
