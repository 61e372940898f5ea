/*
 * Runs on a worker thread and asks PushManager to subscribe the task's device under "CubeLive",
 * passing along the fragment's context and the task's Handler.
 */
package com.megvii.cubelive.fragment;

import android.content.Context;

import com.velleno.pushcore.PushManager;

/**
 * Each instance is created by PushSubscribeTask and reads the fragment, Handler and DID from it
 * when it runs.
 */
class PushSubscribeRunnable implements Runnable {
  final PushSubscribeTask task;

  PushSubscribeRunnable(PushSubscribeTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    PushManager instance = PushManager.getInstance();
    // The context is read when this runs, not when it was queued, so it is null if the fragment
    // has detached by then.
    Context context = task.fragment.getContext();
    instance.subOrUnSub(context, task.handler, "CubeLive", task.did, false, "");
  }
}
