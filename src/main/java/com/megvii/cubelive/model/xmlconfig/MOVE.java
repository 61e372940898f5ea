/*
 * Holds motion-detection settings in public fields: an enable flag, a sensitivity string, action
 * flags, seven timeBlock strings and an optional region list.
 */
package com.megvii.cubelive.model.xmlconfig;

import java.util.List;

public class MOVE {
    public boolean enable = false;
    public String senstive = "";
    public boolean mail = false;
    public boolean ftp = false;
    public boolean snapshot = false;
    public boolean record = false;
    public boolean allday = false;
    public boolean isRegion = false;
    public String push = "";
    public String timeBlock_0 = "";
    public String timeBlock_1 = "";
    public String timeBlock_2 = "";
    public String timeBlock_3 = "";
    public String timeBlock_4 = "";
    public String timeBlock_5 = "";
    public String timeBlock_6 = "";
    /**
     * Null by default, not empty; check it before iterating.
     */
    public List<Region> regionList = null;

    public static class Region{
        public String ID;
        public String TopLeftX;
        public String TopLeftY;
        public String BottomRightX;
        public String BottomRightY;
    }
    @Override
    public String toString() {
        // Joins the values with no separators, and leaves out isRegion, push and regionList.
        return enable + senstive + mail + ftp + snapshot + record + allday + timeBlock_0 + timeBlock_1 + timeBlock_2
                + timeBlock_3 + timeBlock_4 + timeBlock_5 + timeBlock_6;
    }
}
