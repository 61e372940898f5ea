/*
 * Holds the on-screen name and time overlays, each with an enable flag and X/Y position.
 */
package com.megvii.cubelive.model.xmlconfig;

public class OSD {
    public DisplayName displayName;     //  显示名称
    public DisplayTime displayTime;

    public static class DisplayTime {
        public String enable;
        public int posX;    //    X 坐标
        public int posY;
    }

    public static class DisplayName {
        public int posX;    //    X 坐标
        public int posY;
        public String enable;
        public String name;
    }

    @Override
    public String toString() {
        // Joins the values with ":". Both displayName and displayTime must be set first, since
        // they default to null.
        return displayName.enable + ":" + displayName.name + ":"  + displayName.posX + ":" + displayName.posY + ":" + displayTime.enable + ":" + displayTime.posX + ":" + displayTime.posY;
    }
}
