/*
 * Stores a friend's name and last time as plain strings; neither value is parsed or checked here.
 */
package com.megvii.cubelive.bean;

/**
 * @description 我的好友实体类
 */
public class MyFriendInfo {

    private String name;
    private String lasttime;

    public MyFriendInfo(String name, String lasttime) {
        super();
        this.name = name;
        this.lasttime = lasttime;
    }

    public String getLasttime() {
        return lasttime;
    }

    public String getName() {
        return name;
    }

    public void setLasttime(String lasttime) {
        this.lasttime = lasttime;
    }

    public void setName(String name) {
        this.name = name;
    }
}
