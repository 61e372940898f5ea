/*
 * Describes a door link: a name, a control channel choice and a list of related channels. Each
 * related channel is a ChannelInfoBean identified by device id and channel number. Its equals and
 * hashCode make list and set lookups match on those two values alone.
 */
package com.megvii.cubelive.bean;

import java.util.List;

public class LimitDoorInfo {

    private DevLinkCtrlChooseInfo ctrlChannel;
    private List<ChannelInfoBean> relChannelInfoList;
    private String name;
    public LimitDoorInfo(String name, List<ChannelInfoBean> relChannelInfoList, DevLinkCtrlChooseInfo ctrlChannel) {
        super();
        this.name = name;
        this.relChannelInfoList = relChannelInfoList;
        this.ctrlChannel = ctrlChannel;
    }

    public DevLinkCtrlChooseInfo getCtrlChannel() {
        return ctrlChannel;
    }

    public String getName() {
        return name;
    }

    public List<ChannelInfoBean> getRelChannelInfoList() {
        return relChannelInfoList;
    }

    public void setCtrlChannel(DevLinkCtrlChooseInfo ctrlChannel) {
        this.ctrlChannel = ctrlChannel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRelChannelInfoList(List<ChannelInfoBean> relChannelInfoList) {
        this.relChannelInfoList = relChannelInfoList;
    }

    public static class ChannelInfoBean {

        private String did;
        private int channel;
        private String nickName;

        public ChannelInfoBean(String did, int channel, String nickName) {
            super();
            this.did = did;
            this.channel = channel;
            this.nickName = nickName;
        }

        /**
         * nickName is ignored, so the same device and channel under a different nickname count as
         * equal. Null DIDs compare equal to each other.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || ChannelInfoBean.class != obj.getClass())
                return false;
            ChannelInfoBean value = (ChannelInfoBean) obj;
            boolean result = true;
            result = result && channel == value.channel;
            result = result && ((did == null && value.did == null) || (did != null && did.equals(value.did)));
            return result;
        }

        public int getChannel() {
            return channel;
        }

        public String getDid() {
            return did;
        }

        public String getNickName() {
            return nickName;
        }

        /**
         * Matches equals by mixing only did and channel. For example, a null did with channel 2
         * hashes to 31*0+2 = 2.
         */
        @Override
        public int hashCode() {
            int result = did != null ? did.hashCode() : 0;
            result = 31 * result + channel;
            return result;
        }

        public void setChannel(int channel) {
            this.channel = channel;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

    }
}
