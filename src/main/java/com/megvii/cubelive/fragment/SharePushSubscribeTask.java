/*
 * Posted on the Handler that confirmShare creates, and moves one shared device's push subscription
 * onto DevicesManage's cached thread pool. It carries the fragment, handler and share info for
 * SharePushSubscribeRunnable to read.
 */
package com.megvii.cubelive.fragment;

import android.os.Handler;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.bean.ShareToMyDevInfo;

class SharePushSubscribeTask implements Runnable {
    final ShareToMyDevFragment fragment;
    final Handler handler;
    final ShareToMyDevInfo  info;
    SharePushSubscribeTask(ShareToMyDevFragment fragment, Handler handler, ShareToMyDevInfo info){
        this.fragment = fragment;
        this.handler = handler;
        this.info = info;
    }
    @Override
    public void run() {
        DevicesManage.getInstance().cachedThreadPool.execute( new SharePushSubscribeRunnable(this));
    }
}
