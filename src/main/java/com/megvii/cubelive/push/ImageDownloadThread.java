/*
 * Background worker that drains DownloadTaskManager's queue one push image at a time. For each
 * task it asks DevicesManage to fetch a picture from the device into a local snapshot path. Only
 * one task is active at once: devPushInfo holds it until the downloading flag turns true. The loop
 * sets that flag itself for skipped tasks, and other code must set it through setDownloading when
 * a download answers. setRunning(false) ends the loop at its next check, and setTaskId supplies
 * the id used to cancel a transfer.
 */
package com.megvii.cubelive.push;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.bean.DevPushInfo;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.download.DownloadTaskManager;
import com.megvii.cubelive.util.download.PushTask;

import java.util.List;

public class ImageDownloadThread extends Thread {
    private DevPushInfo devPushInfo = null;
    private PushTask pushTask;
    private volatile boolean running;
    private String taskId;
    private int snapType = 0;
    private String savePath = "";
    /**
     * Counted from the moment a task is taken; an online device gets this long before its transfer
     * is cancelled.
     */
    private final int timeoutMs = 15000;// 超时时长
    private volatile boolean downloading;

    public ImageDownloadThread() {
        running = true;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        try {
            long lastCheckTime = 0;
            // Each pass first settles the active task, if any, then either takes a new task or
            // sleeps 100 ms.
            while (running) {
                // 防止下载超时
                if (devPushInfo != null) {
                    // A false flag means no result yet; a true flag means the task finished or was
                    // skipped, so it is cleared without cancelling.
                    if (!isDownloading()/**未完成或者未回复 才走这个*/ ) {
                        // Example: a task taken at t=0 that is still online and unanswered at
                        // t=9000 keeps polling; at t=15000, or as soon as the device goes offline,
                        // stopDownload is called.
                        if (devPushInfo.isOnline() &&
                                System.currentTimeMillis() - lastCheckTime < timeoutMs) {
                            Thread.sleep(100);
                            continue;
                        }
                        DevicesManage.getInstance().stopDownload(getDid(), taskId);
                    }
                    // The flag must return to false, or the next task would be cleared on the
                    // following pass as if it had finished.
                    setDownloading(false);
                    devPushInfo = null;
                    taskId = "";
                }

                // A task is taken only when none is active, which keeps at most one transfer in
                // flight.
                if (!DownloadTaskManager.getInstance().getTaskQueue().isEmpty() /**不为空则为待下载任务 */ &&
                        devPushInfo == null) {

                    lastCheckTime = System.currentTimeMillis();

                    pushTask =
                            DownloadTaskManager.getInstance().takeTask();
                    devPushInfo = pushTask.getPushInfo();
                    int taskSnapType = pushTask.getSnapType();
                    snapType = taskSnapType;
                    LogUtil.logDebug("vcLog", "ThreadRecvImage snaType:" + taskSnapType);

                    // A task without push info leaves devPushInfo null, so the next pass simply
                    // takes another task.
                    if (devPushInfo != null) {
                        // Each skip sets the flag to true, so the next pass clears the task at
                        // once without calling stopDownload.
                        if (!devPushInfo.isCanSendCmd(taskSnapType)) {
                            // 不能发送命令则跳过
                            LogUtil.logDebug("vcLog", "ThreadRecvImage isCanSendCmd false");
                            setDownloading(true);
                        } else if (devPushInfo.checkIsLoadedImage(taskSnapType)) {
                            // 图片已在本地则不再请求
                            LogUtil.logDebug("vcLog", "ThreadRecvImage isNext isloaded ");
                            setDownloading(true);
                        } else {
                            List<String> paramList =
                                    devPushInfo.getJsonCustom_content().getParamList();
                            // When the parameter list is null or empty, no branch sets the flag,
                            // so the task waits out the timeout and is then cancelled.
                            if (paramList != null && paramList.size() > 0) {
                                // A zero disk serial together with a zero partition skips the
                                // task.
                                if (devPushInfo.getJsonCustom_content().getParam_diskSerial() == 0 &&
                                        devPushInfo.getJsonCustom_content().getParam_partition() ==
                                                0) {
                                    setDownloading(true);
                                    LogUtil.logDebug("vcLog",
                                            "ThreadRecvImage isNext diskSerial:" +
                                                    devPushInfo.getJsonCustom_content().getParam_diskSerial() + "    partition:" +
                                                    devPushInfo.getJsonCustom_content().getParam_partition());
                                } else if (!devPushInfo.getJsonCustom_content().getHasImgByType(
                                        taskSnapType)) {
                                    setDownloading(true);
                                    LogUtil.logDebug("vcLog", "ThreadRecvImage isNext getHasImgByType:false");
                                } else if (devPushInfo.isOnline()) {
                                    String did =
                                            devPushInfo.getJsonCustom_content().getDID();
                                    // 填入filePath
                                    String filePath = devPushInfo.getFilePath(taskSnapType);
                                    // 保存本地的路径
                                    savePath = devPushInfo.getSnapShotPath(taskSnapType);
                                    LogUtil.logDebug("vcLog_test_",
                                            "ThreadRecvImage 222222 startDownload " + did +
                                                    "    thread_taskid:" + taskId);

                                    LogUtil.logDebug("vcLog", "filePath:" + filePath +
                                            "\n savefilePath:" + savePath);
                                    // The flag stays false after this call; the task ends when
                                    // other code calls setDownloading(true), when the device goes
                                    // offline or when the timeout fires.
                                    DevicesManage.getInstance().startDownload(did,
                                            filePath, "picture",
                                            "0", savePath);
                                } else {
                                    setDownloading(true);
                                    LogUtil.logDebug("vcLog_test_",
                                            "ThreadRecvImage 222222 startDownload noOnline:" +
                                                    getDid());
                                }
                            }
                        }
                    }
                } else {
                    Thread.sleep(100);
                }

            }
        } catch (Exception e) {
            // Any exception ends the loop and the thread, and queued tasks are no longer taken.
            LogUtil.reportException(e);
        }
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getDid() {
        return  (devPushInfo != null) ? devPushInfo.getJsonCustom_content().getDID() : "";
    }

    public void refreshLoadedState() {
        if (devPushInfo != null) {
            devPushInfo.checkIsLoadedImage(snapType);
        }
    }
}
