/*
 * Runs on the pool thread and calls PushManager.subOrUnSub with the fragment's context, the task's
 * handler and the shared device's did.
 */
package com.megvii.cubelive.fragment;

import com.velleno.pushcore.PushManager;

class SharePushSubscribeRunnable implements Runnable{

    final SharePushSubscribeTask task;
    SharePushSubscribeRunnable(SharePushSubscribeTask task){
        this.task = task;
    }

    @Override
    public void run() {
        PushManager.getInstance().subOrUnSub(task.fragment.getContext(),task.handler,"CubeLive",task.info.getDid(),false,"");
    }
}
