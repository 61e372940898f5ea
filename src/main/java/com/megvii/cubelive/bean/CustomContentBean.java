/*
 * Wraps a pushed alarm payload. The payload is decoded from Base64 unless it already contains one
 * of the plain markers MT=, TM= or DID=. Header getters slice MT and DID out of the decoded text.
 * The param section is split once into a cached list, and each typed getter reads one fixed
 * position of that list. Every parse step catches its exceptions, reports them and returns a
 * default: 0, an empty string, -1, or the "unknown" resource.
 */
package com.megvii.cubelive.bean;

import android.content.Context;
import android.text.TextUtils;

import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.Base64Utils;
import com.megvii.cubelive.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * payload的封装类
 */
public class CustomContentBean {
    /**
     * The raw text as received, either plain or Base64. Equality and hashing depend only on this
     * field.
     */
    private String payload;
    /**
     * Lazy cache filled by getParamList. It is rebuilt only while it is null or empty, and
     * setPayload clears it so the next read parses the new payload.
     */
    List<String> paramList;

    @Override
    public String toString() {
        return "CustomContentBean{" +
                "payload='" + payload + '\'' +
                '}';
    }

    public String getDID() {
        String result = "";
        try {
            String temp = getPayloadDec();//"MT=0#DID=xxx,TM=xxx,param="

            // For "MT=0#DID=abc,TM=5,param=..." the start is 5+4=9 and the end is the first comma
            // at 12, giving "abc". If no comma follows, substring throws and "" is returned.
            int start = temp.indexOf("DID=") + 4;
            int end = temp.indexOf(",");
            result = temp.substring(start, end);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }

        return result;
    }

    /**
     * 未知类型总是返回 true
     */
    public boolean getHasImgByType(int alarmType) {
        //1是只有现场图   2是只有库图  3是现场图库图都有

        int paramHasImagType = 0;

        // Type 0 needs image flag 1 or 3, type 1 needs 2 or 3, and type 2 needs a library picture
        // count above 0. A flag of 3 therefore satisfies both 0 and 1.
        switch (alarmType) {
            case 0://现场图
                paramHasImagType = getParam_HasImag();
                if (paramHasImagType == 1 || paramHasImagType == 3) {
                    return true;
                }
                break;
            case 1://库图
                paramHasImagType = getParam_HasImag();
                if (paramHasImagType == 2 || paramHasImagType == 3) {
                    return true;
                }
                break;
            case 2://大库
                if (getParam_libPicSize() > 0) {
                    return true;
                }
                break;
            default:
                return true;
        }

        return false;
    }


    public int getMT() {
        try {
            String temp = getPayloadDec();//"MT=0#DID=xxx,TM=xxx,param="
            int index = temp.indexOf("#");
            // Skips the three characters "MT=" and assumes the text starts with them, so
            // "MT=12#..." yields 12. When "#" is absent, substring throws and -1 is returned.
            String tempMT = temp.substring(3, index);
            return Integer.parseInt(tempMT);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return -1;
    }

    public String getParam() {
        String param = "";
        try {
            String temp = getPayloadDec();//"MT=0#DID=xxx,TM=xxx,param="

            // If "param=" is absent, empty text is returned.
            int start = temp.indexOf("param=");
            if (start < 0) {
                return param;
            }
            start += 6;
            // The end index drops the final character of the decoded text, so "param=1,2,3x"
            // yields "1,2,3".
            int end = temp.length() - 1;
            param = temp.substring(start, end);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return param;
    }

    public float getParam_score() {
        float score = 0.0f;
        try {
            String str_score = getParamList().get(6);
            score = Float.parseFloat(str_score);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return score;
    }

    /**
     * 只显示整数部分
     */
    public String getParam_score_str() {
        String str_score = "";
        try {
            // Cuts at the first dot, so "87.5" becomes "87". A value with no dot is returned
            // whole.
            str_score = getParamList().get(6).split("\\.")[0];
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return str_score;
    }

    public int getParam_partition() {
        int partition = 0;
        try {
            String str_partition = getParamList().get(1);
            partition = Integer.parseInt(str_partition);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return partition;
    }

    public int getParam_offset() {
        int offset = 0;
        try {
            String str_offset = getParamList().get(3);
            offset = Integer.parseInt(str_offset);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return offset;
    }

    public int getParam_diskSerial() {
        int diskSerial = 0;
        try {
            String str_diskSerial = getParamList().get(0);
            diskSerial = Integer.parseInt(str_diskSerial);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return diskSerial;
    }

    public int getParam_fileNumber() {
        int fileNumber = 0;
        try {
            String str_fileNumber = getParamList().get(2);
            fileNumber = Integer.parseInt(str_fileNumber);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return fileNumber;
    }

    public int getParam_faceNumber() {
        int faceNumber = 0;
        try {
            String str_faceNumber = getParamList().get(4);
            faceNumber = Integer.parseInt(str_faceNumber);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return faceNumber;
    }

    public int getParam_HasImag() {
        int HasImag = 0;
        try {
            String str_offset = getParamList().get(5);
            HasImag = Integer.parseInt(str_offset);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return HasImag;
    }

    public int getParam_libIndex() {
        int libIndex = 0;
        try {
            String str_libIndex = getParamList().get(7);
            libIndex = Integer.parseInt(str_libIndex);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return libIndex;
    }

    public int getParam_faceIndex() {
        int faceIndex = 0;
        try {
            String str_faceIndex = getParamList().get(8);
            faceIndex = Integer.parseInt(str_faceIndex);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return faceIndex;
    }

    public int getParam_libPicSize() {
        int libPicSize = 0;
        try {
            String str_libPicSize = getParamList().get(9);
            libPicSize = Integer.parseInt(str_libPicSize);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return libPicSize;
    }


    public String getParam_libPicAge() {
        Context ctx = MyApplication.getInstance();
        // The "unknown" text stays when index 10 is missing, fails to parse or holds an unlisted
        // code. The field is parsed as decimal, so "129" matches 0x81.
        String libPicAge = ctx.getString(R.string.intellect_face_unkonw);
        try {
            String str_libPicAge = getParamList().get(10);
            int age = Integer.parseInt(str_libPicAge);
            switch (age) {
                case 0x81:
                    libPicAge = ctx.getString(R.string.intellect_face_children);//儿童
                    break;
                case 0x82:
                    libPicAge = ctx.getString(R.string.intellect_face_juvenile);//青少年
                    break;
                case 0x83:
                    libPicAge = ctx.getString(R.string.intellect_face_youth);//青壮年
                    break;
                case 0x84:
                    libPicAge = ctx.getString(R.string.intellect_face_middle);//中年
                    break;
                case 0x85:
                    libPicAge = ctx.getString(R.string.intellect_face_old);//老年
                    break;
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return libPicAge;
    }

    public String getParam_libPicSex() {
        Context ctx = MyApplication.getInstance();
        // Only 1 and 2 are mapped; any other number, or a missing index 11, keeps the "unknown"
        // text.
        String libPicSex = ctx.getString(R.string.intellect_face_unkonw);
        try {
            String str_libPicSex = getParamList().get(11);
            int sex = Integer.parseInt(str_libPicSex);
            switch (sex) {
                case 1:
                    libPicSex = ctx.getString(R.string.intellect_face_male);//男
                    break;
                case 2:
                    libPicSex = ctx.getString(R.string.intellect_face_female);//女
                    break;
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return libPicSex;
    }

    /**
     * The getters use these positions: 0 disk serial, 1 partition, 2 file number, 3 offset, 4 face
     * number, 5 image flag, 6 score, 7 library index, 8 face index, 9 library picture count, 10
     * age code and 11 sex code. A missing position throws inside each getter and yields its
     * default.
     */
    public List<String> getParamList() {
        if (paramList == null || paramList.size() == 0) {
            paramList = new ArrayList<>();
            String str_param = getParam();
            if (!TextUtils.isEmpty(str_param)) {
                String[] paramArry = str_param.split(",");
                for (String param : paramArry) {
                    // A comma token that contains "$" is split further, and each part takes its
                    // own position. So "a,b$c,d" becomes [a, b, c, d], which shifts every later
                    // index by one per "$".
                    if (param.contains("$"))//00000000$00000200
                    {
                        String[] temp = param.split("\\$");
                        for (String para : temp) {
                            paramList.add(para);
                        }
                    } else {
                        paramList.add(param);
                    }
                }
            }
        }
        return paramList;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * 获得解码后的报警信息
     */
    public String getPayloadDec() {
        String temp = payload;
        // A null payload throws here. The getters that call this method catch that exception and
        // return their defaults.
        if (temp.contains("MT=")
                || temp.contains("TM=")
                || temp.contains("DID=")) {
            //原始数据
        } else {
            // Both the byte conversion and the new String use the platform default charset.
            byte[] strings = temp.getBytes();
            byte[] val = Base64Utils.decode(strings);
            String test2 = new String(val);
            temp = test2;
        }
        return temp;
    }

    public void setPayload(String payload) {
        this.payload = payload;
        this.paramList = null;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj || CustomContentBean.class != obj.getClass()) {
            return false;
        } else {
            CustomContentBean objC = (CustomContentBean) obj;
            return null != payload ? payload.equals(objC.payload) : null == objC.payload;
        }
    }

    @Override
    public int hashCode() {
        return payload != null ? payload.hashCode() : 0;
    }

}
