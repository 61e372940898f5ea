/*
 * Holds one device's identity, login, online status, capability flags and sharing attributes, and
 * derives values from them. Some getters fill missing data on demand: the channel count comes from
 * DeviceListStore and the device type from the locally stored device with the same DID. getVersion
 * prefers firmware data from an attached DeviceInfoV2, and isVersion318Later parses a date out of
 * that result. The sharing checks build on each other, from isSupporShare to isOwner or isGuest to
 * isSupporPermission. They read share_attr1Info, attr3 and attr2, so those must be set before any
 * permission check runs. Equality is decided by DID alone.
 */
package com.megvii.cubelive.model;

import android.content.Context;
import android.text.TextUtils;

import com.welteren.gcd10000.core.global.CmdBean.DeviceInfoV2;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.LocalDeviceInfoBean;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.DateUtils;
import com.megvii.cubelive.util.DeviceListStore;
import com.megvii.cubelive.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceInfo implements Serializable {
    /**
     * A new random UUID is generated for every instance, so two objects for the same device get
     * different values; equals compares DID, not this field.
     */
    public String UUID = java.util.UUID.randomUUID().toString();

    public long getDBID() {
        return DBID;
    }

    public void setDBID(long DBID) {
        this.DBID = DBID;
    }

    public long DBID;

    /**
     * In-use flags indexed directly by channel number; only channels 0 to 35 fit, and any other
     * index throws ArrayIndexOutOfBoundsException here and in setChannelUsed.
     */
    private boolean channels[] = new boolean[36];

    public boolean isChannelUsed(int channel) {
        return channels[channel];
    }

    public void setChannelUsed(int channel, boolean isUsed) {
        channels[channel] = isUsed;
    }

    private String nickName;

    private String devType = "";

    private String userName;

    private String passWord;

    private int status;

    public int EventNotification;

    private int channelIndex = 0; // 通道态

    public boolean bIsValid = true;

    public boolean validPwd = false;

    private int channelSize;

    private boolean openMask = false;
    private String sharAccount;
    private int shareID;
    private String shareNumber;
    private String share_attr1Info = "";
    private String shareSN;
    private String shareDevType;
    private String attr2;
    private String attr3;
    private String attr5;

    /**
     * password is stored in passWord. A DID beginning with "p6s---" sets
     * protocolType to 1 and keeps the remainder in didByProtocol, e.g. "p6s---X1" gives "X1". Any
     * other DID leaves protocolType 0 and didByProtocol "". did must be non-null because
     * startsWith is called on it.
     */
    public DeviceInfo(long DBID, String nickName, String did, String userName, String password, int status, int eventnotification, int channelIndex, String share_attr1Info) {
        super();
        this.DBID = DBID;
        this.nickName = nickName;
        this.DID = did;
        this.userName = userName;
        this.passWord = password;
        this.status = status;
        this.EventNotification = eventnotification;
        this.channelIndex = channelIndex;
        this.share_attr1Info = share_attr1Info;
        if (did.startsWith("p6s---")) {
            protocolType = 1;
            didByProtocol = did.substring(6);
        }
    }

    /**
     * Two devices are equal when their DID strings match. obj is cast without a type check, so it
     * must be a non-null DeviceInfo.
     */
    @Override
    public boolean equals(Object obj) {
        DeviceInfo info = (DeviceInfo) obj;
        if (DID.equals(info.getDid())) {
            return true;
        }
        if (getDid().equals(info.getDid())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return DID == null ? 0 : DID.hashCode();
    }

    private boolean tooManyClient = false;

    public boolean isTooManyClient() {
        return tooManyClient;
    }

    public void setTooManyClient(boolean value) {
        tooManyClient = value;
    }

    public String audio_format = "";

    public String getAlgorithmVersion() {
        return algorithmVersion;
    }

    public void setAlgorithmVersion(String algorithmVersion) {
        this.algorithmVersion = algorithmVersion;
    }

    private String algorithmVersion;

    public void setHasAVchannelList(List<Integer> hasAVchannelList) {
        this.hasAVchannelList = hasAVchannelList;
    }

    private List<Integer> hasAVchannelList;

    private String host;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getShare_attr1Info() {
        return share_attr1Info;
    }

    public void setShare_attr1Info(String share_attr1Info) {
        this.share_attr1Info = share_attr1Info;
    }

    public String getDid() {
        return DID;
    }

    public void setDid(String did) {
        this.DID = did;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getEventNotification() {
        return EventNotification;
    }

    public void setEventNotification(int EventNotification) {
        this.EventNotification = EventNotification;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public void setChannelIndex(int index) {
        this.channelIndex = index;
    }

    /**
     * A size of 0 means unknown, so the count is fetched from DeviceListStore by DID and cached.
     * If the store also reports 0, the lookup runs again on the next call.
     */
    public int getChannelSize() {
        if (channelSize == 0) {
            int i = DeviceListStore.getChannelCount(DID);
            channelSize = i;
        }
        return channelSize;
    }

    public void setChannelSize(int channelSize) {
        this.channelSize = channelSize;
    }

    public void setVersion(String version) {
        this.version = version;
    }


    /**
     * A null list means no per-channel data, so every channel counts as having video. Otherwise
     * only listed channels do. contains boxes the int, so the match is by value.
     */
    public boolean getHasVideoByChannel(int channel) {
        try {
            if (hasAVchannelList == null) return true;
            if (hasAVchannelList.contains(channel))
                return true;
            else
                return false;
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return false;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
               "DBID=" + DBID +
               ", UUID='" + UUID + '\'' +
               ", channels=" + Arrays.toString(channels) +
               ", nickName='" + nickName + '\'' +
               ", devType='" + devType + '\'' +
               ", userName='" + userName + '\'' +
               ", passWord='" + passWord + '\'' +
               ", status=" + status +
               ", EventNotification=" + EventNotification +
               ", channelIndex=" + channelIndex +
               ", bIsValid=" + bIsValid +
               ", validPwd=" + validPwd +
               ", channelSize=" + channelSize +
               '}';
    }

    /**
     * When this carries both a firmware version and a release date, getVersion reports them
     * instead of the version field.
     */
    private DeviceInfoV2 deviceInfoV2;

    public int getMaxFaceNum() {
        // Any value of zero or below is treated as unset and gives the default 50000.
        return maxFaceNum <= 0 ? 50000 : maxFaceNum;
    }

    public void setMaxFaceNum(int maxFaceNum) {
        this.maxFaceNum = maxFaceNum;
    }

    private int maxFaceNum;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Starts as "" so getVersion can call contains on it before any setVersion.
     */
    private String version = "";
    public String model = "";

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    //关注时间
    private String createTime;

    /**
     * Parses createTime with the pattern "yyyy-MM-dd HH:mm:ss" into epoch milliseconds. Returns 0
     * when the text is empty, and also when parsing fails, after reporting the exception through
     * LogUtil.
     */
    public long getCreateTimeLong() {
        try {
            long creatTime = 0;
            if (!TextUtils.isEmpty(getCreateTime())) {
                creatTime = DateUtils.parseDate(getCreateTime(), "yyyy-MM-dd HH:mm:ss").getTime();
            }
            return creatTime;
        } catch (Exception e) {
            LogUtil.reportException(e);
            return 0;
        }
    }

    /**
     * When devType is empty it is copied from the local device with the same DID. If no local
     * device is found it stays "" and the lookup repeats on every call.
     */
    public String getDevType() {
        if (TextUtils.isEmpty(devType)) {
            LocalDeviceInfoBean localDevice = DeviceListStore.findLocalDevice(DID);
            if (localDevice != null) {
                devType = localDevice.getDevType();
            }
        }
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    /**
     * Returns "firmwareVersion releasedDate" from DeviceInfoV2 when both are non-empty. Otherwise
     * it returns the raw version with every "T" replaced by "build", e.g. "1.0T20200318" becomes
     * "1.0build20200318". Otherwise, or after an exception, it returns the raw version.
     */
    public String getVersion() {
        try {
            if (getDeviceInfoV2() != null && getDeviceInfoV2().getDeviceInfo() != null && !TextUtils.isEmpty(getDeviceInfoV2().getDeviceInfo().getFirmwareVersion())
                && !TextUtils.isEmpty(getDeviceInfoV2().getDeviceInfo().getFirmwareReleasedDate())) {
                return getDeviceInfoV2().getDeviceInfo().getFirmwareVersion() + " " + getDeviceInfoV2().getDeviceInfo().getFirmwareReleasedDate();
            } else if (version.contains("T")){
                return version.replace("T","build");
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return version;
    }

    /**
     * Checks whether the date carried in getVersion() is 20200318 or later. It first reads eight
     * digits starting at the first "20", e.g. "V1 20200401" yields 20200401 and true. Failing
     * that, it parses all text after the first "d", "T" or "-", tested in that order, as an int.
     * Any parse error is reported and the result is false.
     */
    public boolean isVersion318Later() {
        try {
            String version = getVersion();
            if (!TextUtils.isEmpty(version)) {
                if (version.contains("20")) {
                    int timeIndex = version.indexOf("20");
                    //一般时间格式  20200318
                    if (version.length() > timeIndex + 7 && Integer.parseInt(version.substring(timeIndex, timeIndex + 8)) >= 20200318) {
                        return true;
                    }
                }
                if (version.contains("d")) {
                    if (Integer.parseInt(version.substring(version.indexOf("d") + 1)) >= 20200318) {
                        return true;
                    }
                } else if (version.contains("T")) {
                    if (Integer.parseInt(version.substring(version.indexOf("T") + 1)) >= 20200318) {
                        return true;
                    }
                } else if (version.contains("-")) {
                    if (Integer.parseInt(version.substring(version.indexOf("-") + 1)) >= 20200318) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }

        return false;
    }

    public int protocolType = 0;
    public String DID = "";
    public String didByProtocol = "";
    public boolean isAPDevice = false;

    /**
     * Owner means sharing is supported and attr3 is exactly "0"; isGuest covers any other
     * non-empty attr3.
     */
    public boolean isOwner() {
        return isSupporShare() && "0".equals(getAttr3());
    }

    public boolean isGuest() {
        return isSupporShare() && !("0".equals(getAttr3()));
    }

    public boolean isOpenMask() {
        return openMask;
    }

    public void setOpenMask(boolean openMask) {
        this.openMask = openMask;
    }

    public void setAttr2(String attr2) {
        this.attr2 = attr2;
    }

    public void setAttr3(String attr3) {
        this.attr3 = attr3;
    }

    public void setAttr5(String attr5) {
        this.attr5 = attr5;
    }

    public String getAttr2() {
        return attr2;
    }

    /**
     * Both share_attr1Info and attr3 must be non-empty. When this is false, isOwner and isGuest
     * are both false.
     */
    public boolean isSupporShare() {
        return !TextUtils.isEmpty(getShare_attr1Info()) && !TextUtils.isEmpty(getAttr3());
    }


    public String getAttr3() {
        return attr3;
    }

    public String getAttr5() {
        return attr5;
    }

    public String getShareDevType() {
        return shareDevType;
    }

    public void setShareDevType(String shareDevType) {
        this.shareDevType = shareDevType;
    }

    /**
     * For a guest, the permission must match one of attr2's comma-separated entries exactly. A
     * miss shows the no-permission toast through the application context every time.
     * getPermissionList gives the same test without the toast.
     */
    public boolean isSupporPermission(String permission) {
        if (!isSupporShare()) {//判断这个设备是否支持分享，如果不支持直接返回true，不影响使用
            return true;
        }
        if (isOwner()) {//如果是主人，那么自然也拥有所有权限
            return true;
        } else {//是游客，就判断attr2
            Context context = MyApplication.getInstance();
            if (getPermissionList().contains(permission)) {
                return true;
            }
            ToastUtil.showToast(context, context.getString(R.string.my_device_share_no_permission_tip));//权限不足 提示
            return false;
        }
    }

    /**
     * Splits attr2 on commas without trimming, so "a,b" gives [a, b] while "a, b" gives [a, " b"].
     * A null or empty attr2 gives an empty list, and each call builds a new list.
     */
    public List<String> getPermissionList() {
        List<String> permissionList = new ArrayList<>();
        if (!TextUtils.isEmpty(getAttr2())) {
            String[] split = getAttr2().split(",");
            for (String per : split) {
                permissionList.add(per);
            }
        }
        return permissionList;
    }


    public int getShareID() {
        return shareID;
    }

    public void setShareID(int shareID) {
        this.shareID = shareID;
    }

    public String getShareSN() {
        return shareSN;
    }

    public void setShareSN(String shareSN) {
        this.shareSN = shareSN;
    }

    public void setShareNumber(String shareNumber) {
        this.shareNumber = shareNumber;
    }

    /**
     * shareNumber is kept as text; this returns it parsed as an int, or 0 when it is null or not a
     * number.
     */
    public int getShareNumber() {
        int i = 0;
        try {
            i = Integer.parseInt(shareNumber);
        } catch (Exception e) {

        }
        return i;
    }

    public String getSharAccount() {
        return sharAccount;
    }

    public void setSharAccount(String account) {
        sharAccount = account;
    }

    public DeviceInfoV2 getDeviceInfoV2() {
        return deviceInfoV2;
    }

    public void setDeviceInfoV2(DeviceInfoV2 deviceInfoV2) {
        this.deviceInfoV2 = deviceInfoV2;
    }

    public boolean isPtz() {
        return ptz;
    }

    public void setPtz(boolean ptz) {
        this.ptz = ptz;
    }

    public boolean isSd() {
        return sd;
    }

    public void setSd(boolean sd) {
        this.sd = sd;
    }

    public boolean isAudio() {
        return audio;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    private boolean ptz = false;
    private boolean sd = false;
    private boolean audio = false;

    public boolean isTwoWayAudio() {
        return twoWayAudio;
    }

    public void setTwoWayAudio(boolean twoWayAudio) {
        this.twoWayAudio = twoWayAudio;
    }

    public boolean isColorNight() {
        return colorNight;
    }


    public boolean isIntelligentNight() {
        return intelligentNight;
    }

    public void setIntelligentNight(boolean intelligentNight) {
        this.intelligentNight = intelligentNight;
    }

    public void setColorNight(boolean colorNight) {
        this.colorNight = colorNight;
    }

    private boolean twoWayAudio = false;
    private boolean colorNight = false;
    private boolean intelligentNight = false;
    public boolean isDoubleIrcut = false;
    public boolean isFastPlayback = false;
    public boolean isHistoryStreamSupport = false;

    /**
     * True only when getDevType() is exactly "IPC". That call may trigger the local-device lookup.
     */
    public boolean isIPC(){
        try {
            return "IPC".equals(getDevType());
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return false;
    }

    /**
     * Only status 1 counts as online; every other value is offline.
     */
    public boolean isOnline() {
        return getStatus() == 1;
    }

    public boolean isGetCap = false;
    public boolean isGetSub = false;

    public String imagePath = null;
}
