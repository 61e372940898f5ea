/*
 * Tracks what one monitoring slot shows: device DID, channel, slot position, play and record
 * state, and quality, plus the Monitor object attached to it. Equality uses only DID and channel,
 * so a search finds the slot showing a given stream whatever its position. clear() empties the
 * slot and also resets the attached Monitor, so monitor must be assigned before clear runs. Device
 * details are not stored; each call looks them up through FList by DID.
 */
package com.megvii.cubelive.model;

import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.global.FList;

import java.io.Serializable;

public class MonitorInfo implements Serializable {

    public Monitor monitor;
    private String did = "";
    private int channel = 0;
    private String name = "";
    private int position;
    private boolean playing = false;
    private boolean recording = false;
    /**
     * Default quality of 5, which clear() restores.
     */
    private int quality = 5;
    public boolean isOffLine = false;
    private DeviceInfo deviceInfo;

    public MonitorInfo(String did, int channel, String name, int position) {
        this.did = did;
        this.channel = channel;
        this.name = name;
        this.position = position;
    }

    /**
     * Matches on DID and channel only; name, position and the playing or recording state are
     * ignored. This object's did must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (!(obj instanceof MonitorInfo)) return false;

        MonitorInfo mi = (MonitorInfo) obj;
        if(this.did.equals(mi.getDid()) && this.channel == mi.getChannel()) {
            return true;
        } else  {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return 31 * (did == null ? 0 : did.hashCode()) + channel;
    }

    /**
     * Sets channel to -1 and DID to "" on both this object and its monitor, keeping the two in
     * step. It also zeroes NotDataTime and drops m_yuvDatas. Position, nickName and channelSize
     * are left as they were. monitor must be non-null or this throws NullPointerException.
     */
    public void clear() {
        did = "";
        channel = -1;
        name = "";
        playing = false;
        recording = false;
        quality = 5;
        monitor.setMchannel(-1);
        monitor.setDID("");
        setDeviceInfo(null);
        isOffLine = false;
        monitor.NotDataTime = 0;
        monitor.m_yuvDatas = null;
    }

    public MonitorInfo(String did, int channel, String name, int position,String nickName,int channelSize) {
        this.did = did;
        this.channel = channel;
        this.name = name;
        this.position = position;
        this.nickName = nickName;
        this.channelSize = channelSize;
    }

    /**
     * Same as the six-argument constructor but also sets playing, which otherwise starts false.
     */
    public MonitorInfo(String did, int channel, String name, int position,String nickName,int channelSize,boolean playing) {
        this.did = did;
        this.channel = channel;
        this.name = name;
        this.position = position;
        this.nickName = nickName;
        this.channelSize = channelSize;
        this.playing = playing;
    }

    private int channelSize;

    public int getChannelSize() {
        return channelSize;
    }

    public void setChannelSize(int channelSize) {
        this.channelSize = channelSize;
    }

    private String nickName = "";

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Resolves the device through FList's getDeviceInfoById with the current did on each call, so
     * the result follows any later setDid.
     */
    public DeviceInfo getDeviceInfo() {
        return FList.getInstance().getDeviceInfoById(did);
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
