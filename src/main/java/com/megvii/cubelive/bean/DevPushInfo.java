/*
 * Wraps one device push notification and derives display and lookup values from three raw strings:
 * a bracketed content string, a comma-separated title and a custom_content JSON string. The
 * custom_content JSON is parsed once into a cached CustomContentBean, which supplies the device id
 * and picture parameters for path building and the device registry lookup. Most getters swallow
 * parse errors and fall back to empty strings, -1 or "unknown" resources. Content that contains
 * "[People Detect]" switches several fallbacks: event 1, type 100, channel 0. Instances sort by
 * the time parsed from content, and equality uses custom_content only.
 */
package com.megvii.cubelive.bean;

import android.content.Context;
import android.text.TextUtils;

import com.welteren.gcd10000.global.FList;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.push.cache.PushInfoCache;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.DateUtils;
import com.megvii.cubelive.util.ImageLoadUtils;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.StoragePaths;
import com.megvii.cubelive.model.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.util.Date;

public class DevPushInfo implements Comparable<DevPushInfo>{

    private Long id;
    private String content;
    private String title;
    /**
     * Raw ring field from the push payload; it is only stored, printed and passed through
     * accessors here.
     */
    private String ring_raw;
    private int builder_id;
    private String custom_content;
    /**
     * type, did, channel and time are copies taken once by the five-argument constructor; later
     * changes to title, content or custom_content do not refresh them.
     */
    private int type;
    private String did;
    private int channel;
    private long time;

    /**
     * Lazily parsed form of custom_content, filled on first getJsonCustom_content call and never
     * cleared, even by setCustom_content.
     */
    private CustomContentBean customContentBean = null;

    @Override
    public String toString() {
        return "DevPushInfo{" +
                ", id=" + id +
                ", content='" + content + '\'' +
                ", title='" + title + '\'' +
                ", ring_raw='" + ring_raw + '\'' +
                ", builder_id=" + builder_id +
                ", custom_content=" + custom_content +
                '}';
    }

    /**
     * Parses custom_content with a Gson TypeToken on first use and caches the result, so later
     * calls return the same bean. Every DID and parameter lookup in this class goes through here.
     */
    public CustomContentBean getJsonCustom_content() {
        if (customContentBean == null) {
            Type type = new TypeToken<CustomContentBean>() {}.getType();
            customContentBean = JsonUtil.fromJson(custom_content, type);
        }
        return customContentBean;
    }

    /**
     * Any exception, such as null content, is treated as "not people detect", so this never
     * throws.
     */
    public boolean isPeopleDetect(){
        try {

            if(getContent().contains("[People Detect]")){
                return true;
            }

        }catch (Exception ex){

        }
        return false;
    }

    /**
     * Prefers the nickname from the registered device; when no device is found or its nickname is
     * empty, falls back to the second segment of the DID. Errors are reported and yield an empty
     * string.
     */
    public String getDevNickName() {
        String result = "";
        try {
            DeviceInfo deviceInfo = getDeviceInfo();
            if (deviceInfo != null) {
                result = deviceInfo.getNickName();
            }
            if (TextUtils.isEmpty(result)) {
                result = AppHelper.getSecondSegment(getJsonCustom_content().getDID());
            }
        }catch (Exception ex){
            LogUtil.reportException(ex);
        }
        return result;
    }

    /**
     * Expects content shaped as "[time][name]...". The time length plus 3 skips "[", the time, and
     * "][". For example, "[T][Cam1][ch]" gives a remainder "Cam1][ch]" and a name "Cam1". This
     * method throws if a "]" is missing.
     */
    public String getContentDevName(){
        String time = content.substring(1, content.indexOf("]"));
        String af=content.substring(time.length()+3);
        return af.substring(0, af.indexOf("]"));
    }

    /**
     * Builds "<channel label>N", where N is getEventChannel()+1, and appends "·" plus the third
     * bracketed segment when one is found. For example, "[T][Cam1][ch]" gives af1 "[ch]" and the
     * channel name "ch". Parse failures leave only the numbered label.
     */
    public String getContentDevChannelName(){
        String channelName = "";
        try {
            String time = content.substring(1, content.indexOf("]"));
            String af=content.substring(time.length()+3);
            String devName=af.substring(0, af.indexOf("]"));
            String af1=af.substring(devName.length()+1);
            channelName=af1.substring(1, af1.indexOf("]"));
        }catch (Exception ex){

        }
        String result = MyApplication.getInstance().getString(R.string.device_mycollect_channel) + (getEventChannel()+1);
        if(!TextUtils.isEmpty(channelName)){
            result = result+"·"+channelName;
        }

        return result;

    }

    /**
     * Returns the text between index 1 and the first "]", which is the raw time stamp. It is also
     * used as part of the snapshot file name.
     */
    public String getContentTimeFile() {
        return content.substring(1, content.indexOf("]"));
    }

    /**
     * Reparses the formatted string from getContentTime. compareTo and the five-argument
     * constructor depend on this value.
     */
    public long getContentTimeLong() {
        String result = getContentTime();
        Date date = DateUtils.parseDate(result, "yyyy-MM-dd HH:mm:ss");
        return date.getTime();
    }

    /**
     * Returns an empty string on any parse error.
     */
    public String getContentTime() {
        String result="";
        try {
            // content begins with "[yyyyMMdd'T'HHmmss" followed by a "+" or "-" zone offset and "]"
            String zone="+";
            int endTimeIndex=content.indexOf("]");
            String time= content.substring(1, endTimeIndex);
            int timeZoneIndex=0;
            // Only the time text is checked for "+". The index itself is then taken from the whole
            // content, which assumes the first sign character sits inside the time segment.
            if(time.contains("+")){
                timeZoneIndex=content.indexOf("+");
            }else {
                timeZoneIndex=content.indexOf("-");
                zone="-";
            }
            if(isPeopleDetect()){
                // A gap of more than 4 between the sign and "]" means a full offset such as
                // "+0800" (gap 5), which the Z pattern parses directly. A shorter gap means a
                // short offset handled by the else branch.
                if((endTimeIndex-timeZoneIndex)>4){
                    Date date = DateUtils.parseDate(time, "yyyyMMdd'T'HHmmssZ");
                    result = DateUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss");
                }else{
                    // People-detect offsets are read as minutes and turned into whole hours, so
                    // "+480" becomes 480/60 = 8 and the zone "+8". Integer division drops any
                    // leftover minutes.
                    String time1=content.substring(timeZoneIndex+1, endTimeIndex);
                    int diff=Integer.parseInt(time1);
                    zone=zone+diff/60;
                    Date date = DateUtils.parseDate(time, "yyyyMMdd'T'HHmmss");
                    result = DateUtils.formatDateInTimeZone(date,zone, "yyyy-MM-dd HH:mm:ss");
                }
            }else {
                if((endTimeIndex-timeZoneIndex)>4){
                    Date date = DateUtils.parseDate(time, "yyyyMMdd'T'HHmmssZ");
                    result = DateUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss");
                }else{
                    // Here the offset text, sign included, is passed to the formatter as the zone
                    // unchanged.
                    zone=content.substring(timeZoneIndex, endTimeIndex);
                    Date date = DateUtils.parseDate(time, "yyyyMMdd'T'HHmmss");
                    result = DateUtils.formatDateInTimeZone(date,zone, "yyyy-MM-dd HH:mm:ss");
                }
            }
        }catch (Exception ex){

        }
        return result;
    }

    /**
     * Looks up the device in the FList registry by the DID from custom_content. The result may be
     * null when the device is not registered.
     */
    public DeviceInfo getDeviceInfo() {
        return FList.getInstance().getDeviceInfoById(getJsonCustom_content().getDID());
    }

    public boolean isOnline() {
        boolean result = false;
        try {
            DeviceInfo deviceInfo = getDeviceInfo();
            if (deviceInfo != null) {
                result = deviceInfo.isOnline();
            }
        }catch (Exception ex){
            LogUtil.reportException(ex);
        }
        return result;
    }

    /**
     * Treats the snapshot as fully downloaded only when its last 256 bytes contain the picture
     * request path from getFilePath. Otherwise it deletes the file, records the path in
     * PushInfoCache and resumes image loading. Files shorter than 256 bytes always take this
     * re-download branch.
     */
    public boolean checkIsLoadedImage(int fileType) {
        boolean result = false;
        try {
            String filePath = getSnapShotPath(fileType);
            File file = new File(filePath);
            if (!file.exists()) {
                return result;
            }
            FileInputStream fis = new FileInputStream(file);
            try {
                int length = 256;
                long fileAllSize = fis.available();
                if (fileAllSize >= length) {
                    // For example, a 1000-byte file skips 744 bytes, so the next read gets bytes 744
                    // to 999.
                    fis.skip(fileAllSize - length);
                    byte[] last256 = new byte[length];
                    fis.read(last256);
                    result = new String(last256).contains(getFilePath(fileType));
                    LogUtil.logDebug("vcLog_push", "last:" + new String(last256) + "\nneed:" + getFilePath(fileType) + "\nisLoad:" + result + "\nfilePath:" +
                            filePath);
                }
            } finally {
                fis.close();
            }
            if(result)
                return result;
            file.delete();
            PushInfoCache.getInstance().addKey(filePath);
            ImageLoadUtils.resumeLoading(MyApplication.getInstance());
        }catch (Exception ex){
            LogUtil.reportException(ex);
        }
        return result;
    }

    /**
     * Builds the thumb directory for DID, channel and fileType, then adds "/" + time stamp + id +
     * ".JPG". For example, time "T", id 5 and channel 0 give ".../T5.JPG".
     */
    public String getSnapShotPath(int fileType) {
        String timeFile = getContentTimeFile();
        String channel = String.valueOf(getEventChannel());
        return StoragePaths.getInstance().getAlarmThumbPath(getJsonCustom_content().getDID(), channel, fileType) + "/" + timeFile + getId() + ".JPG";
    }

    /**
     * fileType 2 builds a path from the library index, face index and picture size. Any other type
     * builds one from the disk serial, partition, file number, offset and face number. Errors are
     * reported and yield an empty string.
     */
    public String getFilePath(int fileType) {
        String result = "";
        try {
            if (fileType == 2) {
                result = String.format("/picturePosition&fileType=2&libIndex=%s&faceIndex=%s&libPicSize=%s", getJsonCustom_content().getParam_libIndex
                        (), getJsonCustom_content().getParam_faceIndex(), getJsonCustom_content().getParam_libPicSize());
            } else {
                result = String.format("/picturePosition&fileType=%s&diskSerial=%s&partition=%s&fileNumber=%s&offset=%s&faceNumber=%s", fileType,
                        getJsonCustom_content().getParam_diskSerial(), getJsonCustom_content().getParam_partition(), getJsonCustom_content()
                                .getParam_fileNumber(), getJsonCustom_content().getParam_offset(), getJsonCustom_content().getParam_faceNumber());
            }
        } catch (Exception ex) {
            LogUtil.reportException(ex);
        }
        return result;
    }

    /**
     * Sex and age are read only when the parameter list has at least 11 entries; otherwise a fixed
     * literal fills both slots. The size check throws if getJsonCustom_content returns null.
     */
    public String getShowEventSexAge() {
        String result = "";
        Context context = MyApplication.getInstance();
        if (getJsonCustom_content().getParamList().size() >= 11) {
            result = String.format(context.getString(R.string.msg_snapshot_info), getJsonCustom_content().getParam_libPicSex(),
                    getJsonCustom_content().getParam_libPicAge());
        } else {
            result = String.format(context.getString(R.string.msg_snapshot_info),"未知", "未知");
        }

        return result;
    }

    /**
     * Entry 10 of the parameter list is the name when the list has 11 or more entries. A
     * people-detect push that still shows the unknown-face text gets the person-alarm text
     * instead.
     */
    public String getShowEventName() {
        String result = "";
        Context context = MyApplication.getInstance();
        result = context.getString(R.string.intellect_face_unkonw);
        try{
            if (getJsonCustom_content().getParamList().size() >= 11) {
                result = getJsonCustom_content().getParamList().get(10);
            }
        }catch (Exception ex){

        }

        if(context.getString(R.string.intellect_face_unkonw).equals(result) && isPeopleDetect()){
            result = context.getString(R.string.intellect_alarm_msg_type_man_in_warn);
        }

        return result;
    }

    /**
     * Only event 1 can send commands. Types 12 and 16 allow state 0 or 1, type 14 allows any
     * state, and types 20 to 23 allow only state 1. All other combinations return false.
     */
    public boolean isCanSendCmd(int state) {
        boolean is = false;
        if (getEvent() == 1) {
            switch (getEventType()) {
                case 12:
                case 16:
                    is = state == 0 || state == 1;
                    break;
                case 14:
                    is = true;
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                    is = state == 1;
                    break;
                default:
                    break;
            }
        }

        return is;
    }

    public String getShowEventType() {
        String result = "";
        result = AppHelper.getAlarmTypeName(getEventType());
        return result;
    }

    /**
     * title is "event,type,channel"; for "1,12,3" this returns 12. A missing or non-numeric field
     * gives -1, or 100 for people-detect content.
     */
    public int getEventType() {
        int eventType = -1;
        try {
            eventType = Integer.parseInt(title.split(",")[1]);
        } catch (Exception ex) {
        }
        int result = eventType;
        if (eventType == -1) {
            if (isPeopleDetect()) {
                result = 100;
            }
        }
        return result;
    }

    /**
     * Reads field 0 of title. An unparseable value gives -1, or 1 when the content is people
     * detect.
     */
    public int getEvent() {
        int event = -1;
        try {
            event = Integer.parseInt(title.split(",")[0]);
        } catch (Exception ex) {
        }
        if (event == -1) {
            if (isPeopleDetect()) {
                event = 1;
            }
        }
        return event;
    }

    /**
     * Reads field 2 of title. An unparseable value gives -1, or 0 when the content is people
     * detect. Display code adds 1 to this value.
     */
    public int getEventChannel() {
        int channel = -1;
        try {
            channel = Integer.parseInt(title.split(",")[2]);
        } catch (Exception ex) {
        }
        if (channel == -1) {
            if (isPeopleDetect()) {
                channel = 0;
            }
        }
        return channel;
    }

    /**
     * Passes (other, this) to compareLongs, which reverses the order of the usual (this, other)
     * comparison of content times.
     */
    @Override
    public int compareTo(DevPushInfo other) {
        long thisLong = this.getContentTimeLong();
        long otherLong = other.getContentTimeLong();
        return AppHelper.compareLongs(otherLong, thisLong);
    }

    /**
     * Two pushes are equal when their custom_content strings match, nulls included; all other
     * fields are ignored. hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || DevPushInfo.class != obj.getClass())
            return false;
        DevPushInfo value=(DevPushInfo)obj;
        boolean result=true;
        result = result && ((custom_content == null && value.custom_content == null) || (custom_content != null && custom_content.equals(value
                .custom_content)));
        return result;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = (custom_content != null ? custom_content.hashCode() : 0);
        return result;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRing_raw() {
        return this.ring_raw;
    }

    public void setRing_raw(String ring_raw) {
        this.ring_raw = ring_raw;
    }

    public int getBuilder_id() {
        return this.builder_id;
    }

    public void setBuilder_id(int builder_id) {
        this.builder_id = builder_id;
    }

    public DevPushInfo(Long id, String content, String title, String ring_raw,
                       int builder_id, String custom_content, int type, String did,
                       int channel, long time) {
        this.id = id;
        this.content = content;
        this.title = title;
        this.ring_raw = ring_raw;
        this.builder_id = builder_id;
        this.custom_content = custom_content;
        this.type = type;
        this.did = did;
        this.channel = channel;
        this.time = time;
    }

    public DevPushInfo() {
    }

    /**
     * Derives type, did, channel and time from the fields above, so they must be assigned before
     * the derived calls run.
     */
    public DevPushInfo(String content, String title, String ring_raw, int builder_id, String custom_content) {
        super();
        this.content = content;
        this.title = title;
        this.ring_raw = ring_raw;
        this.builder_id = builder_id;
        this.custom_content = custom_content;
        this.type = getEventType();
        this.did = getJsonCustom_content().getDID();
        this.channel = getEventChannel();
        this.time = getContentTimeLong();
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCustom_content() {
        return this.custom_content;
    }

    public void setCustom_content(String custom_content) {
        this.custom_content = custom_content;
    }

    public String getDid() {
        return this.did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public int getChannel() {
        return this.channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
