/*
 * Holds a share-user record as string fields plus an int id, filled only through setters since
 * there is no explicit constructor, and derives two values from them: a millisecond time parsed
 * from create_time, and a permission list built from attr2.
 */
package com.megvii.cubelive.bean;

import android.text.TextUtils;

import com.megvii.cubelive.util.DateUtils;
import com.megvii.cubelive.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareUserListInfo {

    private String create_time,dtype,attr1,attr2,attr3,account,did,sn,pwd,username,alias,idx_user_concat,update_time,status_time;
    private int id;

    public String getAccount() {
        return account;
    }

    public String getAlias() {
        return alias;
    }

    public String getAttr1() {
        return attr1;
    }

    public String getAttr2() {
        return attr2;
    }

    public String getAttr3() {
        return attr3;
    }

    /**
     * Parses create_time with the yyyy-MM-dd HH:mm:ss pattern and returns Date.getTime(). Any
     * exception thrown while parsing or reading the Date is reported through LogUtil and 0L is
     * returned instead, so callers cannot tell an unparsable time from a real zero.
     */
    public long getCreateTimeLong() {
        long timeLong = 0L;
        try {
            String createTime = getCreate_time();
            Date createTimeDate = DateUtils.parseDate(createTime, "yyyy-MM-dd HH:mm:ss");
            timeLong = createTimeDate.getTime();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return timeLong;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getDid() {
        return did;
    }

    public String getDtype() {
        return dtype;
    }

    public int getId() {
        return id;
    }

    public String getIdx_user_concat() {
        return idx_user_concat;
    }

    /**
     * Always starts with 1, 2 and 3, then appends each comma-separated entry of attr2 that is not
     * one of those three, keeping the order and any repeats from attr2. A null or empty attr2 adds
     * nothing. For example, attr2 "2,5,5,7" gives [1, 2, 3, 5, 5, 7].
     */
    public List<String> getPermissionList() {
        List<String> list = new ArrayList<>();
        list.add("1");
        list.add("2");
        list.add("3");
        if (!TextUtils.isEmpty(getAttr2())) {
            // Entries are not trimmed, so " 2" does not equal "2" and is added. An empty piece
            // between two commas is added as an empty string, while trailing empty pieces are
            // dropped by split.
            String[] auths = getAttr2().split(",");
            for (String ayth: auths) {
                if (!"1".equals(ayth) && !"2".equals(ayth) && !"3".equals(ayth)) {
                    list.add(ayth);
                }
            }
        }
        return list;
    }

    public String getPwd() {
        return pwd;
    }

    public String getSn() {
        return sn;
    }

    public String getStatus_time() {
        return status_time;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public String getUsername() {
        return username;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    public void setAttr2(String attr2) {
        this.attr2 = attr2;
    }

    public void setAttr3(String attr3) {
        this.attr3 = attr3;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setDtype(String dtype) {
        this.dtype = dtype;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdx_user_concat(String idx_user_concat) {
        this.idx_user_concat = idx_user_concat;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setStatus_time(String status_time) {
        this.status_time = status_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
