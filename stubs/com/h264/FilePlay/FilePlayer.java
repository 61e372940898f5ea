/*
 * Stand-in for the native H.264 file player. It plays the recordings the stand-in media player
 * (avmp_jni) writes: "AVMP" followed by records of type (1 video, 0 audio), width, height,
 * time stamp in microseconds (8 bytes), length and data, all little-endian; video data is I420.
 * Frames go to the FilePlaybackInterface at their recorded pace (times the speed); any other file
 * ends at once with a duration of 0.
 */
package com.h264.FilePlay;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilePlayer {

    private final Map<Integer, Playback> playbacks = new HashMap<>();
    private int nextHandle = 1;
    private FilePlaybackInterface callback;

    public void SetFilePlaybackInterface(FilePlaybackInterface callback) {
        this.callback = callback;
    }

    /** @return a handle, or 0 when the file cannot be read */
    public synchronized int AVOpenFileDecoder(byte[] path) {
        File file = new File(new String(path));
        if (!file.isFile()) {
            return 0;
        }
        Playback p = new Playback(nextHandle++, read(file));
        playbacks.put(p.handle, p);
        return p.handle;
    }

    public synchronized int AVStartFilePlay(int handle) {
        Playback p = playbacks.get(handle);
        if (p == null) {
            return -1;
        }
        if (!p.isAlive()) {
            p.start();
        }
        return 0;
    }

    public synchronized int AVStopFilePlay(int handle) {
        Playback p = playbacks.get(handle);
        if (p != null) {
            p.running = false;
        }
        return 0;
    }

    public synchronized int AVCloseFileDecoder(int handle) {
        Playback p = playbacks.remove(handle);
        if (p != null) {
            p.running = false;
        }
        return 0;
    }

    public synchronized int AVFileSeekPos(int handle, int percent) {
        Playback p = playbacks.get(handle);
        if (p != null && !p.frames.isEmpty()) {
            p.index = Math.max(0, Math.min(p.frames.size() - 1, p.frames.size() * percent / 100));
        }
        return 0;
    }

    public synchronized int AVFileSetSpeed(int handle, int speed) {
        Playback p = playbacks.get(handle);
        if (p != null) {
            p.speed = speed;
        }
        return 0;
    }

    public synchronized int AVFilePause(int handle, int flag) {
        Playback p = playbacks.get(handle);
        if (p != null) {
            p.paused = flag != 0;
        }
        return 0;
    }

    public int AVFileSetMute(int handle, int flag) {
        return 0;
    }

    /** Writes the frame last shown as a JPEG file (grey levels of the picture). */
    public int AVFileCapture(int handle, String path) {
        Playback p;
        synchronized (this) {
            p = playbacks.get(handle);
        }
        if (p == null || p.frames.isEmpty()) {
            return -1;
        }
        Frame f = p.frames.get(Math.min(p.index, p.frames.size() - 1));
        int[] pixels = new int[f.width * f.height];
        for (int i = 0; i < pixels.length; i++) {
            int y = f.data[i] & 0xFF;
            pixels[i] = 0xFF000000 | y << 16 | y << 8 | y;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, f.width, f.height, Bitmap.Config.ARGB_8888);
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    private static List<Frame> read(File file) {
        List<Frame> frames = new ArrayList<>();
        byte[] all;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            all = out.toByteArray();
        } catch (IOException e) {
            return frames;
        }
        if (all.length < 4 || all[0] != 'A' || all[1] != 'V' || all[2] != 'M' || all[3] != 'P') {
            return frames;
        }
        int pos = 4;
        while (pos + 24 <= all.length) {
            int type = le32(all, pos);
            int width = le32(all, pos + 4);
            int height = le32(all, pos + 8);
            long pts = (le32(all, pos + 12) & 0xFFFFFFFFL) | (long) le32(all, pos + 16) << 32;
            int len = le32(all, pos + 20);
            pos += 24;
            if (len < 0 || pos + len > all.length) {
                break;
            }
            if (type == 1 && width > 0 && height > 0 && len >= width * height * 3 / 2) {
                byte[] data = new byte[len];
                System.arraycopy(all, pos, data, 0, len);
                frames.add(new Frame(width, height, pts, data));
            }
            pos += len;
        }
        return frames;
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static class Frame {
        final int width;
        final int height;
        final long pts;
        final byte[] data;

        Frame(int width, int height, long pts, byte[] data) {
            this.width = width;
            this.height = height;
            this.pts = pts;
            this.data = data;
        }
    }

    private class Playback extends Thread {
        final int handle;
        final List<Frame> frames;
        volatile boolean running = true;
        volatile boolean paused;
        volatile int speed = 1;
        volatile int index;

        Playback(int handle, List<Frame> frames) {
            super("stand-in file player " + handle);
            setDaemon(true);
            this.handle = handle;
            this.frames = frames;
        }

        private int seconds(Frame f) {
            return (int) ((f.pts - frames.get(0).pts) / 1000000);
        }

        @Override
        public void run() {
            FilePlaybackInterface cb = callback;
            if (frames.isEmpty()) {
                if (cb != null) {
                    cb.FilePlaybackCallback(handle, new byte[0], 0, 0, 1, 0);
                    cb.FilePlaybackCallback(handle, new byte[0], 0, 0, 3, 0);
                }
                return;
            }
            Frame first = frames.get(0);
            if (cb != null) {
                cb.FilePlaybackCallback(handle, first.data, first.width, first.height, 1,
                        seconds(frames.get(frames.size() - 1)));
            }
            while (running && index < frames.size()) {
                if (paused) {
                    sleepMs(50);
                    continue;
                }
                Frame f = frames.get(index);
                cb = callback;
                if (cb != null) {
                    cb.FilePlaybackCallback(handle, f.data, f.width, f.height, 2, seconds(f));
                }
                index++;
                if (index < frames.size()) {
                    long gap = (frames.get(index).pts - f.pts) / 1000 / Math.max(1, speed);
                    sleepMs(Math.max(0, Math.min(gap, 1000)));
                }
            }
            cb = callback;
            if (running && cb != null) {
                Frame last = frames.get(frames.size() - 1);
                cb.FilePlaybackCallback(handle, last.data, last.width, last.height, 3, seconds(last));
            }
        }

        private void sleepMs(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }
}
