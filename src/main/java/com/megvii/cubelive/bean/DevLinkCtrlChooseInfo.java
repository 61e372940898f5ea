/*
 * Links a device id and display name to one pass-link channel entry. Equality and hashing use only
 * the id and the entry and ignore the name, so two objects that differ only in name are treated as
 * the same choice in sets and lists.
 */
package com.megvii.cubelive.bean;

import com.megvii.cubelive.model.xmlconfig.LinkCtrlInfo;

public class DevLinkCtrlChooseInfo {
    private String did;
    private String devname;
    private LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean bean;

    public DevLinkCtrlChooseInfo(String did, String devname, LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean bean) {
        this.did = did;
        this.devname = devname;
        this.bean = bean;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Unlike the getClass check elsewhere, instanceof lets subclass instances compare equal to
        // this class.
        if (!(o instanceof DevLinkCtrlChooseInfo)) return false;
        DevLinkCtrlChooseInfo dto = (DevLinkCtrlChooseInfo) o;
        // Entry equality depends on PassLinkChannelBean.equals. Without an override there, only
        // the same entry object matches.
        return (did!=null? did.equals(dto.did):dto.did==null)
                &&(bean!=null? bean.equals(dto.bean):dto.bean==null);
    }

    public LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean getBean() {
        return bean;
    }

    public String getDevname() {
        return devname;
    }

    public String getDid() {
        return did;
    }

    @Override
    public int hashCode() {
        int result = did!=null? did.hashCode():0;
        // Combines the same two fields that equals uses: the id hash times 31 plus the entry hash,
        // with 0 for each null.
        result = 31*result+(bean!=null? bean.hashCode():0);
        return result;
    }


    public void setBean(LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean bean) {
        this.bean = bean;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public void setDid(String did) {
        this.did = did;
    }
}
