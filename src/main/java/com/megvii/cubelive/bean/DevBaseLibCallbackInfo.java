/*
 * Pairs a DevFaceBaseLibInfo with an int position so the two travel together as one value.
 */
package com.megvii.cubelive.bean;

public class DevBaseLibCallbackInfo {
    private DevFaceBaseLibInfo devFaceBaseLibInfo;
    /**
     * The position is stored as given; nothing checks it against any range or list.
     */
    private int pos;

    public DevBaseLibCallbackInfo(DevFaceBaseLibInfo devFaceBaseLibInfo, int pos) {
        this.devFaceBaseLibInfo = devFaceBaseLibInfo;
        this.pos = pos;
    }

    public DevFaceBaseLibInfo getDevFaceBaseLibInfo() {
        return devFaceBaseLibInfo;
    }

    public int getPos() {
        return pos;
    }

    public void setDevFaceBaseLibInfo(DevFaceBaseLibInfo devFaceBaseLibInfo) {
        this.devFaceBaseLibInfo = devFaceBaseLibInfo;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }
}
