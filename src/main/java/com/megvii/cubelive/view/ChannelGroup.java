/*
 * The channels of one device that are opened together: the device id, its channel count, the
 * channel numbers and whether the device opens them all at once with a mask. Two groups are equal
 * when they name the same device, so a list of groups finds the one for a device through contains
 * and indexOf.
 */
package com.megvii.cubelive.view;

import java.util.ArrayList;
import java.util.List;

public class ChannelGroup {
    public String did;
    public int size;
    public List<Integer> channels = new ArrayList<Integer>();
    public boolean isMask;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChannelGroup)) {
            return false;
        }
        String other = ((ChannelGroup) o).did;
        return did == null ? other == null : did.equals(other);
    }

    @Override
    public int hashCode() {
        return did == null ? 0 : did.hashCode();
    }
}
