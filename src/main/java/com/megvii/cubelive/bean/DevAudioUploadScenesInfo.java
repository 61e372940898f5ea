/*
 * Bundles a device id and a display name with that device's Audio_Upload_ScenesInfo. The name is
 * stored as given and is never read back from DeviceInfo. isIPC looks the device up in the FList
 * singleton on every call.
 */
package com.megvii.cubelive.bean;

import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.Audio_Upload_ScenesInfo;
import com.megvii.cubelive.util.LogUtil;

public class DevAudioUploadScenesInfo {
    private String devname;
    private String did;
    private Audio_Upload_ScenesInfo info;

    public DevAudioUploadScenesInfo(String did, String devname, Audio_Upload_ScenesInfo info) {
        this.did = did;
        this.devname = devname;
        this.info = info;
    }

    public DeviceInfo getDeviceInfo() {
        return FList.getInstance().getDeviceInfoById(did);
    }

    public String getDevname() {
        return devname;
    }

    public String getDid() {
        return did;
    }

    public Audio_Upload_ScenesInfo getInfo() {
        return info;
    }

    public boolean isIPC() {
        boolean flag = false;
        try {
            DeviceInfo deviceInfo = getDeviceInfo();
            // When no device matches the id, the null lookup result throws here. The catch reports
            // it and the method returns false.
            flag = deviceInfo.isIPC();
        } catch (Exception ex) {
            LogUtil.reportException(ex);
        }
        return flag;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setInfo(Audio_Upload_ScenesInfo info) {
        this.info = info;
    }
}
