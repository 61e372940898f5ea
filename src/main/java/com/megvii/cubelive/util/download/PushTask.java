/*
 * One queued snapshot download of DownloadTaskManager: the push message and which of its images
 * (snap type) to fetch.
 */
package com.megvii.cubelive.util.download;

import com.megvii.cubelive.bean.DevPushInfo;

public class PushTask {
    private final DevPushInfo pushInfo;
    private final int snapType;

    public PushTask(DevPushInfo pushInfo, int snapType) {
        this.pushInfo = pushInfo;
        this.snapType = snapType;
    }

    public DevPushInfo getPushInfo() {
        return pushInfo;
    }

    public int getSnapType() {
        return snapType;
    }
}
