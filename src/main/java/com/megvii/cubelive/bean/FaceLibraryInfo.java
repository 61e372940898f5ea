/*
 * Holds one face-library entry: name, sex, birthday, image path and a timestamp, plus UI flags for
 * selection and upload error. It also keeps a log of up to 10 PutInLibLogInfo records in a
 * BoundedQueue.
 */
package com.megvii.cubelive.bean;

import android.content.Context;
import android.text.TextUtils;

import com.megvii.cubelive.R;
import com.megvii.cubelive.util.BoundedQueue;
import com.megvii.cubelive.util.DateUtils;
import com.megvii.cubelive.util.LogUtil;

import java.util.Calendar;

/**
 * 人脸库 的 实体类
 */

public class FaceLibraryInfo {

    private String name;
    private String sex;
    private String imagePath;
    private String birthday;
    private long time;
    private boolean isChoose = false;
    private boolean isPutErr = false;
    /**
     * The capacity of 10 is repeated in getLimitQueue, so both must change together.
     */
    private BoundedQueue<PutInLibLogInfo> limitQueue = new BoundedQueue<>(10);

    /**
     * Exceptions from the queue are reported and dropped, so a failed add leaves the queue
     * unchanged and the caller is not told.
     */
    public void addLimitQueue(PutInLibLogInfo param) {
        try {
            limitQueue.add(param);
        }catch (Exception ex){
            LogUtil.reportException(ex);
        }
    }

    public String getBirthday() {
        return birthday;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * Recreates the queue if it is null, so callers always get a non-null queue of capacity 10.
     */
    public BoundedQueue<PutInLibLogInfo> getLimitQueue() {
        if (limitQueue == null) {
            limitQueue = new BoundedQueue<>(10);
        }
        return limitQueue;
    }

    public String getName() {
        return name;
    }

    /**
     * An empty birthday yields a fixed default date. If parsing fails, the error is reported and
     * the Calendar keeps the current time.
     */
    public Calendar getSelectDate() {
        Calendar result = Calendar.getInstance();
        try {
            if (TextUtils.isEmpty(birthday)) {
                result.setTime(DateUtils.parseDate("1980-01-01", "yyyy-MM-dd"));
            } else {
                result.setTime(DateUtils.parseDate(birthday, "yyyy-MM-dd"));
            }
        } catch (Exception ex) {
            LogUtil.reportException(ex);
        }
        return result;
    }

    public String getSex() {
        return sex;
    }

    /**
     * Only the exact strings "male" and "female" map to labels; null and any other value give an
     * empty string.
     */
    public String getShowSex(Context context) {
        if ("male".equals(sex)) {
            return context.getString(R.string.intellect_face_male);
        } else if ("female".equals(sex)) {
            return context.getString(R.string.intellect_face_female);
        }

        return "";
    }

    public long getTime() {
        return time;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public boolean isPutErr() {
        return isPutErr;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }

    /**
     * Setting the image also stamps time with the current clock, so a later setTime call overrides
     * it.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        this.time = System.currentTimeMillis();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPutErr(boolean err) {
        isPutErr = err;
    }
    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
