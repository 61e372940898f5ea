/*
 * LAN device search ("shake"). shaking() asks the P2P library for the devices on the local network
 * once a second until the search time is over or stopShaking is called. Each device found for the
 * first time goes to the handler as message 18 with the JSON answer {"DID","ip","chum"} as obj;
 * message 17 tells the search has ended.
 */
package com.welteren.gcd10000.core.shake;

import android.os.Handler;

import com.p2p.pppp_api.PPCS_APIs;

import java.util.HashSet;
import java.util.Set;

public class ShakeManager {

    public static final int MSG_SEARCH_END = 17;
    public static final int MSG_DEVICE_FOUND = 18;

    private static ShakeManager instance;

    private Handler handler;
    private long searchTime = 10000;
    private volatile boolean shaking;
    private Thread thread;

    public static synchronized ShakeManager getInstance() {
        if (instance == null) {
            instance = new ShakeManager();
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSearchTime(long searchTime) {
        this.searchTime = searchTime;
    }

    public boolean isShaking() {
        return shaking;
    }

    public synchronized void shaking() {
        if (shaking) {
            return;
        }
        shaking = true;
        final Handler target = handler;
        final long end = System.currentTimeMillis() + searchTime;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> seen = new HashSet<>();
                while (isCurrent() && System.currentTimeMillis() < end) {
                    for (String answer : PPCS_APIs.PPCS_LanSearch(1000)) {
                        if (seen.add(answer) && isCurrent() && target != null) {
                            target.obtainMessage(MSG_DEVICE_FOUND, answer).sendToTarget();
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                synchronized (ShakeManager.this) {
                    if (thread != null && thread != Thread.currentThread()) {
                        return;
                    }
                    shaking = false;
                    thread = null;
                }
                if (target != null) {
                    target.sendEmptyMessage(MSG_SEARCH_END);
                }
            }
        }, "lan search");
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized boolean isCurrent() {
        return shaking && thread == Thread.currentThread();
    }

    public synchronized void stopShaking() {
        shaking = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
