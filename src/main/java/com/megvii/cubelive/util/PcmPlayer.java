/*
 * Plays a raw 16-bit mono PCM file at 8000 Hz through an AudioTrack. setPath chooses the file,
 * play loads the whole file into memory and writes it to a new track, and stop sets a flag that
 * halts loading and stops and releases any current track. play is synchronized so two playbacks on
 * one instance never overlap; stop is not, so another thread can call it while play is still
 * running.
 */
package com.megvii.cubelive.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class PcmPlayer {
    /**
     * Set by stop and cleared at the start of play. play checks it between bytes and again before
     * creating the track.
     */
    private volatile boolean stopRequested = false;
    private final Object trackLock = new Object();
    private File file;
    private String path;

    private AudioTrack audioTrack;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public void stop() {
        try {
            synchronized (trackLock) {
                this.stopRequested = true;
                LogUtil.logDebug("vcLog", "****** PlayRecord 444 **********");
                if (this.audioTrack != null) {
                    this.audioTrack.stop();
                    this.audioTrack.release();
                    this.audioTrack = null;
                    LogUtil.logDebug("vcLog", "****** PlayRecord 555 **********");
                }
            }
        } catch (Exception ex) {

        }
    }

    public synchronized void play() {


        LogUtil.logDebug("vcLog", "****** PlayRecord 111 **********");
        if (TextUtils.isEmpty(this.path)) {
            return;
        }
        this.file = new File(this.path);

        if (this.file == null) {
            return;
        }
        this.stopRequested = false;
        // The buffer is sized from the file length before reading. A file that does not exist has
        // length 0 and then fails when opened below.
        int len = (int) this.file.length();
        byte[] temp = new byte[len];
        Log.i("dev_", "music length" + len);
        int i = 0;
        try {
            InputStream is = new FileInputStream(this.file);
            BufferedInputStream bis = new BufferedInputStream(is);
            DataInputStream dis = new DataInputStream(bis);

            while (!this.stopRequested && dis.available() > 0) {
                temp[i] = dis.readByte();
                i++;
            }

            dis.close();

            synchronized (trackLock) {
                if (!this.stopRequested) {
                    if (audioTrack != null) {
                        audioTrack.release();
                        audioTrack = null;
                    }
                    // At 8000 samples per second and 2 bytes per sample, a 16000-byte file holds 8000
                    // samples, which is one second of audio. The buffer size passed here is twice the
                    // file length.
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * len, 1);
                    audioTrack.play();
                    audioTrack.write(temp, 0, temp.length);
                    audioTrack.stop();

                    LogUtil.logDebug("vcLog", "****** PlayRecord 222 **********");
                }
            }

            LogUtil.logDebug("vcLog", "****** PlayRecord 333 **********");
        } catch (Throwable e) {
            LogUtil.logError("vcLog", "播放失败");
        }
    }
}
