/*
 * Java side of the stand-in avmp_jni library (stubs/jni/avmp_jni.c), which replaces the native
 * media player behind AVMediaPlayer. It does not decode or display; it keeps player handles and
 * their AVMPCallback, answers OptCtrl(GET_BuildDate) and records what the app feeds in:
 * StartRecord opens the file, USInputMediaFormat gives the picture size, USInputData appends frames
 * ("AVMP", then records of type, width, height, time stamp, length and data, little-endian; the
 * stand-in FilePlayer plays this format), and StopRecord or Stop closes the file and reports
 * on_record_status(handle, "closed", 0).
 */
package com.megvii.iot;

import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class StandInMediaPlayer {

    private static final String BUILD_DATE = "stand-in";

    private static final Map<Long, Player> players = new HashMap<>();
    private static long nextHandle = 1;

    private static class Player {
        AVMPCallback callback;
        OutputStream record;
        int width;
        int height;
    }

    static synchronized long create() {
        long handle = nextHandle++;
        players.put(handle, new Player());
        return handle;
    }

    static synchronized int release(long obj) {
        Player p = players.remove(obj);
        if (p != null && p.record != null) {
            close(obj, p);
        }
        return 0;
    }

    static synchronized int setMsgCB(long obj, Object callback) {
        Player p = players.get(obj);
        if (p == null) {
            return -1;
        }
        p.callback = callback instanceof AVMPCallback ? (AVMPCallback) callback : null;
        return 0;
    }

    static synchronized int startRecord(long obj, String path) {
        Player p = players.get(obj);
        if (p == null || path == null) {
            return -1;
        }
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            p.record = new BufferedOutputStream(new FileOutputStream(file));
            p.record.write(new byte[]{'A', 'V', 'M', 'P'});
            return 0;
        } catch (IOException e) {
            p.record = null;
            return -1;
        }
    }

    static synchronized int stopRecord(long obj) {
        Player p = players.get(obj);
        if (p == null || p.record == null) {
            return -1;
        }
        close(obj, p);
        return 0;
    }

    static synchronized int inputMediaFormat(long obj, Object format) {
        Player p = players.get(obj);
        if (p == null || !(format instanceof MediaFormat)) {
            return -1;
        }
        MediaFormat f = (MediaFormat) format;
        String mime = f.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("video/") && f.containsKey(MediaFormat.KEY_WIDTH)) {
            p.width = f.getInteger(MediaFormat.KEY_WIDTH);
            p.height = f.getInteger(MediaFormat.KEY_HEIGHT);
        }
        return 0;
    }

    static synchronized int inputData(long obj, int type, byte[] data, long pts) {
        Player p = players.get(obj);
        if (p == null || p.record == null || data == null) {
            return -1;
        }
        byte[] head = new byte[24];
        putInt(head, 0, type);
        putInt(head, 4, p.width);
        putInt(head, 8, p.height);
        putInt(head, 12, (int) pts);
        putInt(head, 16, (int) (pts >>> 32));
        putInt(head, 20, data.length);
        try {
            p.record.write(head);
            p.record.write(data);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Answers GET_BuildDate (4) by appending the build text to the StringBuilder given. */
    static int optCtrl(long obj, int eNum, int value, Object opaque) {
        if (eNum == AVMediaPlayer.GET_BuildDate && opaque instanceof StringBuilder) {
            ((StringBuilder) opaque).append(BUILD_DATE);
        }
        return 0;
    }

    private static void close(long obj, Player p) {
        int status = 0;
        try {
            p.record.close();
        } catch (IOException e) {
            status = -1;
        }
        p.record = null;
        if (p.callback != null) {
            p.callback.on_record_status(obj, "closed", status);
        }
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
