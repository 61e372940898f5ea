/*
 * Identifies one channel of one device by the pair of device id and channel number. Equality and
 * hashCode use only that pair, so instances can serve as set members or map keys. The remaining
 * getters look the device up in the FList singleton by id on every call. They fall back to a
 * default value and report the exception if the lookup or a read fails.
 */
package com.megvii.cubelive.bean;

import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.DeviceListStore;
import com.megvii.cubelive.util.LogUtil;

public class CollectDevListInfo {
    private String did;
    private int channel;

    public CollectDevListInfo(String did, int channel) {
        this.did = did;
        this.channel = channel;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj || CollectDevListInfo.class != obj.getClass()) {
            return false;
        } else {
            CollectDevListInfo objC = (CollectDevListInfo) obj;
            if (this.channel != objC.channel) {
                return false;
            } else {
                // The ids match when both are null or when they are equal strings; the channels
                // were already compared on the line above.
                return null != did ? did.equals(objC.did) : null == objC.did;
            }
        }
    }

    public int getChannel() {
        return channel;
    }

    public String getCameraName() {
        // Always returns an empty string; no lookup is made.
        return "";
    }

    public int getChannelSize() {
        // 8 is kept when an exception interrupts both lookups.
        int size = 8;
        try {
            final DeviceInfo deviceInfo = getDeviceInfo();
            if (deviceInfo != null) {
                size = deviceInfo.getChannelSize();
            } else {
                // Used only when FList has no entry for this id.
                size = DeviceListStore.getChannelCount(this.did);
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return size;
    }

    public DeviceInfo getDeviceInfo() {
        return FList.getInstance().getDeviceInfoById(did);
    }

    public String getDid() {
        return did;
    }

    public String getNvrName() {
        String nvrName = "";
        try {
            DeviceInfo deviceInfo = getDeviceInfo();
            if (deviceInfo != null) {
                nvrName = deviceInfo.getNickName();
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return nvrName;
    }

    @Override
    public int hashCode() {
        int temp = null != did ? did.hashCode() : 0;
        // Uses the same two fields as equals. For did "A" (hash 65) and channel 2, the result is
        // 31*65+2 = 2017.
        return 31 * temp + this.channel;
    }

    public boolean isIPC() {
        boolean isIpc = false;
        try {
            DeviceInfo deviceInfo = getDeviceInfo();
            if (deviceInfo != null) {
                isIpc = deviceInfo.isIPC();
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return isIpc;
    }

    /**
     * Changing the channel or id changes hashCode. Remove the instance from any hash-based
     * collection before calling either setter.
     */
    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setDid(String did) {
        this.did = did;
    }
}
