/*
 * Describes one channel of a device by its DID, channel number, name and nickname, with the
 * device's channel count and flags for checked, playing, collected (with a favoName) and half.
 * Overloaded constructors each fill a different subset of fields. Fields a constructor skips keep
 * their defaults: isPlay, isCollect and isHalf false, favoName "", nickName null and channelSize
 * 0. Two instances count as the same channel when DID, channel number and name all match.
 */
package com.megvii.cubelive.model;

import java.io.Serializable;

public class ChannelInfo implements Serializable {

    private String did;
    private int channel;
    private boolean isCheck;
    private String name;
    private String nickName;
    private boolean isPlay = false;
    private int channelSize;

    public ChannelInfo(String did, int channel, boolean isCheck, String name) {
        this.did = did;
        this.channel = channel;
        this.isCheck = isCheck;
        this.name = name;
    }

    public ChannelInfo(String did, int channel, boolean isCheck, String name, String nickName, int channelSize) {
        this.did = did;
        this.channel = channel;
        this.isCheck = isCheck;
        this.name = name;
        this.nickName = nickName;
        this.channelSize = channelSize;
    }

    public ChannelInfo(String did, int channel, boolean isCheck, String name, String nickName, int channelSize, boolean isPlay) {
        this.did = did;
        this.channel = channel;
        this.isCheck = isCheck;
        this.name = name;
        this.nickName = nickName;
        this.channelSize = channelSize;
        this.isPlay = isPlay;
    }

    /**
     * Only this constructor sets isHalf; nickName and channelSize stay at their defaults.
     */
    public ChannelInfo(String did, int channel, boolean isCheck, String name, boolean isHalf) {
        this.did = did;
        this.channel = channel;
        this.isCheck = isCheck;
        this.name = name;
        this.isHalf = isHalf;
    }


    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }

    public boolean isPlay() {
        return isPlay;
    }

    public boolean isCheck() {
        return isCheck;
    }

    /**
     * Writes the same field as setIsCheck, so the two setters are interchangeable.
     */
    public void setCheck(boolean check) {
        isCheck = check;
    }

    public int getChannelSize() {
        return channelSize;
    }

    public void setChannelSize(int channelSize) {
        this.channelSize = channelSize;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * isCollect and favoName are public, so callers read and write them directly as well as
     * through the two constructors that take them.
     */
    public boolean isCollect = false;
    public String favoName = "";

    public ChannelInfo(String did, int channel, boolean isCheck, String name, boolean isCollect, String favoName) {
        this.did = did;
        this.channel = channel;
        this.isCheck = isCheck;
        this.name = name;
        this.isCollect = isCollect;
        this.favoName = favoName;
    }

    public ChannelInfo(String did, int channel, boolean isCheck, String name, String nickName, int channelSize, boolean isCollect, String favoName) {
        this.did = did;
        this.channel = channel;
        this.isCheck = isCheck;
        this.name = name;
        this.nickName = nickName;
        this.channelSize = channelSize;
        this.isCollect = isCollect;
        this.favoName = favoName;
    }

    public boolean isHalf = false;

    /**
     * Equal when did, channel and name match, e.g. ("D1", 2, "cam") equals another ("D1", 2,
     * "cam") even if nickName, isPlay or isCollect differ. Any other type falls through to
     * Object.equals, which compares identity. did and name must be non-null on this instance, or
     * calling equals on them throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ChannelInfo) {
            ChannelInfo mi = (ChannelInfo) obj;
            if (this.did.equals(mi.did) && this.channel == mi.channel && this.name.equals(mi.name))
                return true;
            else
                return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int result = did != null ? did.hashCode() : 0;
        result = 31 * result + channel;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

}
