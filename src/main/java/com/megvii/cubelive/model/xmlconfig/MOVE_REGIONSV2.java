/*
 * Holds twelve region strings, RegionX_0 to RegionX_11, and each defaults to an empty string.
 */
package com.megvii.cubelive.model.xmlconfig;

public class MOVE_REGIONSV2 {
    public String RegionX_0 = "";
    public String RegionX_1 = "";
    public String RegionX_2 = "";
    public String RegionX_3 = "";
    public String RegionX_4 = "";
    public String RegionX_5 = "";
    public String RegionX_6 = "";
    public String RegionX_7 = "";
    public String RegionX_8 = "";
    public String RegionX_9 = "";
    public String RegionX_10 = "";
    public String RegionX_11 = "";
}
