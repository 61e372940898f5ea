/*
 * Stand-in device network behind PPCS_APIs: an in-memory registry of stand-in cameras, keyed by
 * DID (e.g. "ZWYZ-000123-ABCDE" or "p6s---<ip>:<port>"), and the sessions the app opens to them.
 * Tests add cameras with add(...), change them (online, password, settings, records, files) and
 * may call awaitDelivered() before idling the main looper.
 *
 * Wire format shared with DevicesManage: every packet starts with a 16-byte little-endian header
 * (system code 0xFF0001A3 at 0, command code at 4, payload length at 12), followed by the payload.
 */
package com.p2p.pppp_api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInDeviceHost {

    public static final int SYS_CODE = 0xFF0001A3;
    public static final int HEADER_SIZE = 16;

    private static final StandInDeviceHost INSTANCE = new StandInDeviceHost();

    private final Map<String, StandInCamera> cameras = new LinkedHashMap<>();
    private final Map<Integer, Session> sessions = new LinkedHashMap<>();
    private int nextHandle = 1;
    private boolean initialized;

    public static StandInDeviceHost get() {
        return INSTANCE;
    }

    /** Adds (or replaces) an online camera with one channel. */
    public synchronized StandInCamera add(String did, String user, String password) {
        StandInCamera old = cameras.remove(did);
        if (old != null) {
            old.setOnline(false);
        }
        StandInCamera camera = new StandInCamera(this, did, user, password);
        cameras.put(did, camera);
        return camera;
    }

    public synchronized StandInCamera camera(String did) {
        return cameras.get(did);
    }

    public synchronized void remove(String did) {
        StandInCamera camera = cameras.remove(did);
        if (camera != null) {
            camera.setOnline(false);
        }
    }

    /** Removes every camera and closes every session. */
    public void clear() {
        List<StandInCamera> all;
        synchronized (this) {
            all = new ArrayList<>(cameras.values());
            cameras.clear();
        }
        for (StandInCamera camera : all) {
            camera.setOnline(false);
        }
    }

    /**
     * Waits until the app has read everything the cameras sent so far, at most timeoutMs.
     */
    public boolean awaitDelivered(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            boolean empty = true;
            synchronized (this) {
                for (Session s : sessions.values()) {
                    if (!s.isDrained()) {
                        empty = false;
                    }
                }
            }
            if (empty) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    synchronized int initialize() {
        if (initialized) {
            return PPCS_APIs.ERROR_PPCS_ALREADY_INITIALIZED;
        }
        initialized = true;
        return PPCS_APIs.ERROR_PPCS_SUCCESSFUL;
    }

    int deinitialize() {
        List<Session> all;
        synchronized (this) {
            initialized = false;
            all = new ArrayList<>(sessions.values());
        }
        for (Session s : all) {
            s.camera.closeSession(s);
        }
        return PPCS_APIs.ERROR_PPCS_SUCCESSFUL;
    }

    synchronized int connect(String did) {
        if (!initialized) {
            return PPCS_APIs.ERROR_PPCS_NOT_INITIALIZED;
        }
        if (did == null || did.length() == 0) {
            return PPCS_APIs.ERROR_PPCS_INVALID_ID;
        }
        StandInCamera camera = cameras.get(did);
        if (camera == null || !camera.isOnline()) {
            return PPCS_APIs.ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
        if (camera.sessionCount() >= camera.getMaxSessions()) {
            return PPCS_APIs.ERROR_PPCS_MAX_SESSION;
        }
        Session session = new Session(nextHandle++, camera);
        sessions.put(session.handle, session);
        camera.openSession(session);
        return session.handle;
    }

    int close(int handle) {
        Session session;
        synchronized (this) {
            session = sessions.get(handle);
        }
        if (session == null) {
            return PPCS_APIs.ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        session.camera.closeSession(session);
        return PPCS_APIs.ERROR_PPCS_SUCCESSFUL;
    }

    synchronized void forget(Session session) {
        sessions.remove(session.handle);
    }

    /**
     * Takes no channel in this stub, so writes and reads on every PPCS channel share one inbound
     * buffer and one outbound queue per session, whereas the PPCS SDK keeps each channel of a
     * session as a separate stream.
     */
    int write(int handle, byte[] data, int size) {
        Session session;
        synchronized (this) {
            session = sessions.get(handle);
        }
        if (session == null) {
            return PPCS_APIs.ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (session.closed) {
            return PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        session.received(data, size);
        return size;
    }

    int read(int handle, byte[] buf, int[] size, int timeoutMs) {
        Session session;
        synchronized (this) {
            session = sessions.get(handle);
        }
        if (session == null) {
            return PPCS_APIs.ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        return session.read(buf, size, timeoutMs);
    }

    synchronized String[] lanSearch() {
        List<String> answers = new ArrayList<>();
        for (StandInCamera camera : cameras.values()) {
            String packet = camera.lanAnswer();
            if (packet != null) {
                answers.add(packet);
            }
        }
        return answers.toArray(new String[0]);
    }

    static byte[] packet(int cmdCode, byte[] payload) {
        byte[] p = new byte[HEADER_SIZE + payload.length];
        putInt(p, 0, SYS_CODE);
        p[4] = (byte) cmdCode;
        p[5] = (byte) (cmdCode >> 8);
        putInt(p, 12, payload.length);
        System.arraycopy(payload, 0, p, HEADER_SIZE, payload.length);
        return p;
    }

    static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    static int getInt(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /**
     * One open session: the bytes the app wrote wait in inbound until a whole packet is there;
     * what the camera sends waits in outbound until the app reads it.
     */
    static class Session {
        final int handle;
        final StandInCamera camera;
        volatile boolean closed;
        private final LinkedBlockingQueue<byte[]> outbound = new LinkedBlockingQueue<>();
        private byte[] current;
        private int currentPos;
        private byte[] inbound = new byte[0];
        private long lastRead;

        Session(int handle, StandInCamera camera) {
            this.handle = handle;
            this.camera = camera;
        }

        void send(int cmdCode, byte[] payload) {
            if (!closed) {
                outbound.add(packet(cmdCode, payload));
            }
        }

        void close() {
            closed = true;
            outbound.add(new byte[0]);
        }

        /** Drained once all is read and the reader has had 100 ms to hand the last packet on. */
        synchronized boolean isDrained() {
            return closed || (outbound.isEmpty() && (current == null || currentPos == current.length)
                    && System.currentTimeMillis() - lastRead >= 100);
        }

        void received(byte[] data, int size) {
            List<byte[]> packets = new ArrayList<>();
            synchronized (this) {
                byte[] all = new byte[inbound.length + size];
                System.arraycopy(inbound, 0, all, 0, inbound.length);
                System.arraycopy(data, 0, all, inbound.length, size);
                int pos = 0;
                while (all.length - pos >= HEADER_SIZE) {
                    int len = getInt(all, pos + 12);
                    if (all.length - pos - HEADER_SIZE < len) {
                        break;
                    }
                    byte[] packet = new byte[HEADER_SIZE + len];
                    System.arraycopy(all, pos, packet, 0, packet.length);
                    packets.add(packet);
                    pos += packet.length;
                }
                inbound = new byte[all.length - pos];
                System.arraycopy(all, pos, inbound, 0, inbound.length);
            }
            for (byte[] packet : packets) {
                int cmd = (packet[4] & 0xFF) | (packet[5] & 0xFF) << 8;
                byte[] payload = new byte[packet.length - HEADER_SIZE];
                System.arraycopy(packet, HEADER_SIZE, payload, 0, payload.length);
                camera.handle(this, cmd, payload);
            }
        }

        int read(byte[] buf, int[] size, int timeoutMs) {
            int want = size[0];
            int got = 0;
            long end = System.currentTimeMillis() + timeoutMs;
            try {
                while (got < want) {
                    synchronized (this) {
                        if (current != null && currentPos < current.length) {
                            int n = Math.min(want - got, current.length - currentPos);
                            System.arraycopy(current, currentPos, buf, got, n);
                            currentPos += n;
                            got += n;
                            lastRead = System.currentTimeMillis();
                            continue;
                        }
                    }
                    if (closed && outbound.isEmpty()) {
                        size[0] = got;
                        return PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE;
                    }
                    long wait = end - System.currentTimeMillis();
                    byte[] next = wait > 0 ? outbound.poll(wait, TimeUnit.MILLISECONDS) : outbound.poll();
                    if (next == null) {
                        size[0] = got;
                        return PPCS_APIs.ERROR_PPCS_TIME_OUT;
                    }
                    synchronized (this) {
                        current = next;
                        currentPos = 0;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                size[0] = got;
                return PPCS_APIs.ERROR_PPCS_TIME_OUT;
            }
            size[0] = got;
            return PPCS_APIs.ERROR_PPCS_SUCCESSFUL;
        }
    }
}
