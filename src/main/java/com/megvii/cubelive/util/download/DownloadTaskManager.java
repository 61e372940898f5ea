/*
 * App-wide queue of push snapshot downloads. downloadImage queues a task and starts the single
 * ImageDownloadThread on first use; the thread takes tasks one at a time. The device event
 * receiver reports on the running transfer: setTaskId names it, setStopped(true) marks it answered
 * so the thread moves on, setStopped(false) marks it still running.
 */
package com.megvii.cubelive.util.download;

import com.megvii.cubelive.bean.DevPushInfo;
import com.megvii.cubelive.push.ImageDownloadThread;

import java.util.concurrent.LinkedBlockingQueue;

public class DownloadTaskManager {
    private static DownloadTaskManager instance;
    private final LinkedBlockingQueue<PushTask> taskQueue = new LinkedBlockingQueue<>();
    private ImageDownloadThread thread;

    private DownloadTaskManager() {
    }

    public static synchronized DownloadTaskManager getInstance() {
        if (instance == null) {
            instance = new DownloadTaskManager();
        }
        return instance;
    }

    public synchronized void downloadImage(DevPushInfo pushInfo, int snapType) {
        taskQueue.add(new PushTask(pushInfo, snapType));
        if (thread == null || !thread.isAlive()) {
            thread = new ImageDownloadThread();
            thread.start();
        }
    }

    public LinkedBlockingQueue<PushTask> getTaskQueue() {
        return taskQueue;
    }

    public PushTask takeTask() {
        return taskQueue.poll();
    }

    public ImageDownloadThread getThread() {
        return thread;
    }

    /** The thread whose transfer is pending, i.e. the download thread. */
    public ImageDownloadThread getPendingThread() {
        return thread;
    }

    public String getTaskId() {
        return thread == null ? null : thread.getTaskId();
    }

    public void setTaskId(String taskId) {
        if (thread != null) {
            thread.setTaskId(taskId);
        }
    }

    public void setStopped(boolean stopped) {
        if (thread != null) {
            thread.setDownloading(stopped);
        }
    }
}
