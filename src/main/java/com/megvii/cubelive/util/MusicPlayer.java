/*
 * Wraps one shared MediaPlayer in static methods, so the app plays a single audio URL at a time.
 * The player is created when the class loads, play resets and reuses it for each URL, and release
 * frees it so the next play builds a new one. The paused flag is set only by pause and is cleared
 * by resume, stop, reset and release, which lets resume restart only audio that pause halted.
 */
package com.megvii.cubelive.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class MusicPlayer {

    private static MediaPlayer player = null;
    private static boolean paused = false;

    public static boolean isPaused() {
        return paused;
    }

    public static synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public static synchronized void pause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                paused = true;
            }
        }
    }

    /**
     * Resets any earlier source first, because MediaPlayer accepts a data source only when idle.
     * prepare is synchronous, so this call blocks until the URL is ready. A failure is reported
     * and leaves nothing playing.
     */
    public static void play(Context context, String url, MediaPlayer.OnCompletionListener completionListener) {
        if(player == null) {
            player = new MediaPlayer();
            // After an error the player is reset so the next play starts from idle; returning
            // false marks the error as not handled here.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    player.reset();
                    return false;
                }
            });
        } else {
            player.reset();
            paused = false;
        }
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(completionListener);
            player.setDataSource(url);
            player.prepare();
            player.start();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    public static synchronized void release() {
        MediaPlayer current = player;
        if(current != null) {
            paused = false;
            current.stop();
            player.release();
            player = null;
        }

    }

    public static synchronized void reset() {
        if(player != null) {
            player.reset();
            paused = false;
        }
    }

    public static synchronized void resume() {
        if(player != null) {
            // Only a player halted by pause is restarted; a stopped or never-started player is
            // left alone.
            if (paused) {
                player.start();
                paused = false;
            }
        }
    }

    public static synchronized void stop() {
        if(player != null) {
            if(player.isPlaying() || paused) {
                player.stop();
                paused = false;
            }
        }
    }

    static {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    player.reset();
                    return false;
                }
            });
        }
    }

}
