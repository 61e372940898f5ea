/*
 * Stand-in for the native CS2 DPS push client library (JNI wrapper, no artifact available).
 * Nothing leaves this process. DPS_TokenAcquire hands out one fixed 32-character token per
 * process; DPS_RecvNotify blocks on an in-memory queue for its token until a message is
 * delivered (or the calling thread is interrupted, which returns -12). A test delivers an alarm
 * with deliver(did, message) to every token subscribed to that device through NDT_API, or with
 * deliverToToken(token, message); message is the JSON text the push services parse.
 */
package com.torbemex.ppcs_api;

import com.ndt.ppcs_api.NDT_API;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DPS_API {
    private static final String TOKEN = UUID.randomUUID().toString().replace("-", "");
    private static boolean initialized = false;
    private static final Map<String, LinkedBlockingQueue<byte[]>> queues = new HashMap<>();

    public static synchronized int DPS_Initialize(String server, int port, String initKey, int flags) {
        if (initialized) {
            return -2;
        }
        initialized = true;
        return 0;
    }

    public static synchronized int DPS_DeInitialize() {
        initialized = false;
        return 0;
    }

    public static synchronized int DPS_TokenAcquire(byte[] token, int len) {
        if (!initialized) {
            return -1;
        }
        byte[] t = TOKEN.getBytes();
        if (len < t.length || token.length < t.length) {
            return -9;
        }
        System.arraycopy(t, 0, token, 0, t.length);
        return 0;
    }

    public static int DPS_RecvNotify(String token, byte[] msgBuf, int[] msgSize, int timeoutMs) {
        synchronized (DPS_API.class) {
            if (!initialized) {
                return -1;
            }
        }
        try {
            byte[] msg = queue(token).poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (msg == null) {
                return -3;
            }
            int n = Math.min(msg.length, msgBuf.length);
            System.arraycopy(msg, 0, msgBuf, 0, n);
            msgSize[0] = n;
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -12;
        }
    }

    public static int DPS_GetLastAliveTime(int[] seconds) {
        seconds[0] = 0;
        return 0;
    }

    /** Delivers message to every token subscribed to the device; returns how many got it. */
    public static int deliver(String did, String message) {
        List<String> tokens = NDT_API.subscribers(did);
        for (String token : tokens) {
            deliverToToken(token, message);
        }
        return tokens.size();
    }

    public static void deliverToToken(String token, String message) {
        queue(token).add(message.getBytes());
    }

    private static synchronized LinkedBlockingQueue<byte[]> queue(String token) {
        LinkedBlockingQueue<byte[]> q = queues.get(token);
        if (q == null) {
            q = new LinkedBlockingQueue<>();
            queues.put(token, q);
        }
        return q;
    }
}
