/*
 * Push subscription state of one device as the push subscription server lists it: the device id
 * and subStatus, 1 when alarm pushes for it are on and 0 when off.
 */
package com.megvii.cubelive.bean;

public class SubDevicesInfo {

    private String did;
    private int subStatus;

    public String getDid() {
        return did;
    }

    public int getSubStatus() {
        return subStatus;
    }
}
