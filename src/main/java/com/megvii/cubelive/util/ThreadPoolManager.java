/*
 * A process-wide singleton that offers one shared pool of 100 worker threads for background
 * Runnables, plus a handler for posting work to the main looper. execute() and cancel() ignore
 * null. cancel() can only pull a task that is still waiting in the queue, not one already running.
 */
package com.megvii.cubelive.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    private static ThreadPoolManager INSTANCE = new ThreadPoolManager();

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private long keepAliveTime = 1;
    private TimeUnit timeUnit = TimeUnit.HOURS;

    private int corePoolSize = 100;

    private int maxPoolSize = corePoolSize;

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so the pool never grows past
     * 100 threads. Extra tasks wait in the queue, and because core threads are not allowed to time
     * out, the one-hour keep-alive reclaims none of them.
     */
    private ThreadPoolExecutor threadPool = new ThreadPoolExecutor(maxPoolSize, maxPoolSize, keepAliveTime, timeUnit, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    private ThreadPoolManager() {
    }

    public void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void cancel(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        threadPool.remove(runnable);
    }

    public void execute(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        threadPool.execute(runnable);
        LogUtil.logDebug("vcLog", "****** _ThreadPoolManager count ****** " + threadPool.getActiveCount() + "/" + threadPool.getMaximumPoolSize());
    }

}
