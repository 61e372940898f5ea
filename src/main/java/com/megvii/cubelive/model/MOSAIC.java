/*
 * Describes mosaic masking: an enable flag and a list of rectangular regions. Every value,
 * including the flag and coordinates, is kept as a string.
 */
package com.megvii.cubelive.model;

import java.util.ArrayList;
import java.util.List;

public class MOSAIC {
    public String Enable = "false";
    public List<Mosaic_Region> list = new ArrayList<>();

    /**
     * One region is marked by an ID and its top-left and bottom-right corner coordinates, each
     * defaulting to "".
     */
    public static class Mosaic_Region {
        public String ID = "";
        public String TopLeftX = "";
        public String TopLeftY = "";
        public String BottomRightX = "";
        public String BottomRightY = "";
    }
}
