/*
 * Bundles a device id and display name with one link-control list entry. The entry has no equality
 * override here, so instances compare by identity. isIPC asks the FList singleton for the device
 * record by id on every call.
 */
package com.megvii.cubelive.bean;

import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.LinkCtrlInfo;
import com.megvii.cubelive.util.LogUtil;

public class DevLinkCtrlGetInfo {
    private String did;
    private String devname;
    private LinkCtrlInfo.LinkControlListBean bean;

    public DevLinkCtrlGetInfo(String did, String devname, LinkCtrlInfo.LinkControlListBean bean) {
        this.did = did;
        this.devname = devname;
        this.bean = bean;
    }

    public LinkCtrlInfo.LinkControlListBean getBean() {
        return bean;
    }

    public String getDevname() {
        return devname;
    }

    public String getDid() {
        return did;
    }


    //判断是不是 IPC
    public boolean isIPC() {
        boolean flag = false;
        try {
            final DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(did);
            // When the id is unknown, the null lookup result throws here. The catch reports it and
            // the method returns false rather than failing.
            flag = deviceInfo.isIPC();
        } catch (Exception ex) {
            LogUtil.reportException(ex);
        }
        return flag;
    }


    public void setBean(LinkCtrlInfo.LinkControlListBean bean) {
        this.bean = bean;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public void setDid(String did) {
        this.did = did;
    }
}
