/*
 * Pairs a view mode number with the list of ChannelInfo entries it shows; the list is stored by
 * reference.
 */
package com.megvii.cubelive.bean;

import com.megvii.cubelive.model.ChannelInfo;

import java.util.List;

/**
 * @description 活动的数据信息
 */
public class LiveViewDataInfo {

    private int viewMode;
    private List<ChannelInfo> channelInfoList;

    public LiveViewDataInfo(int viewMode, List<ChannelInfo> channelInfoList) {
        super();
        this.viewMode = viewMode;
        this.channelInfoList = channelInfoList;
    }

    public List<ChannelInfo> getChannelInfoList() {
        return channelInfoList;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setChannelInfoList(List<ChannelInfo> channelInfoList) {
        this.channelInfoList = channelInfoList;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }
}
