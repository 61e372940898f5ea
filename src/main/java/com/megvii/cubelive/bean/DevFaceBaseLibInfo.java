/*
 * Bundles a device id and a display name with one FaceBaseLibInfo. The stored name is independent
 * of the device record. isIPC resolves the device through the FList singleton by id, and both the
 * lookup and the flag read happen on each call.
 */
package com.megvii.cubelive.bean;

import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.FaceBaseLibInfo;
import com.megvii.cubelive.util.LogUtil;

public class DevFaceBaseLibInfo {
    private String devname;
    private String did;
    private FaceBaseLibInfo faceBaseLibInfo;

    public DevFaceBaseLibInfo(String did, String devname, FaceBaseLibInfo faceBaseLibInfo) {
        this.did = did;
        this.devname = devname;
        this.faceBaseLibInfo = faceBaseLibInfo;
    }

    public String getDevname() {
        return devname;
    }

    public String getDid() {
        return did;
    }

    public FaceBaseLibInfo getFaceBaseLibInfo() {
        return faceBaseLibInfo;
    }

    //判断是不是 IPC
    public boolean isIPC() {
        boolean flag = false;
        try {
            // The lookup is not cached, so a device added to or removed from FList later is seen
            // on the next call.
            final DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(did);
            // A null lookup result throws here. The catch reports it and the method returns false.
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

    public void setFaceBaseLibInfo(FaceBaseLibInfo faceBaseLibInfo) {
        this.faceBaseLibInfo = faceBaseLibInfo;
    }
}
