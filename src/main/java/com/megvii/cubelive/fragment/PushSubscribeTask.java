/*
 * Runs on the Handler's thread and forwards the push subscription for one device to the
 * DevicesManage cached thread pool as a PushSubscribeRunnable.
 */
package com.megvii.cubelive.fragment;

import android.os.Handler;

import com.welteren.gcd10000.core.global.DevicesManage;

/**
 * Holds the fragment, Handler and DID that PushSubscribeRunnable reads later; all three are set
 * once in the constructor.
 */
class PushSubscribeTask implements Runnable {
  final CollectFragment fragment;
  final Handler handler;
  final String did;

  PushSubscribeTask(CollectFragment collectFragment, Handler handler, String did) {
    this.fragment = collectFragment;
    this.handler = handler;
    this.did = did;
  }

  @Override
  public void run() {
    // The network call is moved off the Handler's thread onto the shared pool.
    DevicesManage.getInstance().cachedThreadPool.execute(new PushSubscribeRunnable(this));
  }
}
