/*
 * Static JNI bindings to the avmp_jni library. create returns a long handle, and every other
 * instance-style call takes it as obj. Playback starts from a URL through PlayWithUrl, or from
 * user data through PlayUserStream with USInputMediaFormat and USInputData. Rendering goes to a
 * Surface, and Snapshot and StartRecord/StopRecord cover capture. The int constants are option
 * codes and result codes exchanged with these calls.
 */
package com.megvii.iot;

import android.view.Surface;

public class AVMediaPlayer {
    static {
        // Loading happens in the static initializer, so the library is present before any native
        // method of this class can run.
        System.loadLibrary("avmp_jni");
    }

    public static native long create();
    public static native int release(long obj, int level);
    public static native int addref(long obj);
    public static native int SetMsgCB(long obj, Object aWin);
    public static native void Stop(long obj);
    public static native int SetSpeed(long obj, int value);
    public static native int SetPause(long obj, int value);
        /**
         * GetPos and SetPos both use a long position, so a value read back can be passed straight
         * to SetPos.
         */
        public static native long GetPos(long obj);
    public static native int SetPos(long obj, long value);
    public static native void SetVideoSurface(long obj, Surface aSurface);
    public static native void SetVideoRect(long obj, Object aClip, Object aSrc);
    /**
     * SetLogOpt is static and takes no player handle, so its options apply outside any single
     * player.
     */
    public static native void SetLogOpt(int aOpt, String aPath);
    public static native int Log(String aBuf, String aTag, int aLevel, String aArgs);

    public static final int Log_Path = 0;
    public static final int Log_FileSize = 1;
    public static final int Log_FileCount = 2;
    public static final int Log_LevelFlags = 3;
    public static final int GET_BuildDate = 4;
    public static final int Log_Silence = 5;
    public static final int Log_Droppable = 6;
    public static final int Log_BaseName = 7;
    public static final int Log_AppendPID = 4;

    // Log_LevelFlags
    public static final int Log_Level_Info = 1 << 0;
    public static final int Log_Level_Error = 1 << 1;
    public static final int Log_Level_Warning = 1 << 2;
    public static final int Log_Level_Debug = 1 << 4;
    public static final int Log_Level_Verbose = 1 << 3;

    public static native int USInputMediaFormat(long obj, Object adata);
    public static native int USInputData(long obj, int aType, byte[] adata, long pts, int length);
    public static native int Snapshot(long obj, int aWidth, int aHeight);
        public static native int SerializeAs(long obj, Object info);
    public static native int StartRecord(long obj, String path, Object param);
    public static native int StopRecord(long obj);

    /**
     * Returns an int status, and param carries extra settings as an Object.
     */
    public static native int PlayWithUrl(long obj, String url, int mediaType, Object param);

    public static final int SET_MSGCB = 1;
    public static final int SET_VideoSurface = 2;
    public static final int SET_SrcRect = 3;

    /**
     * Codes 101 to 110 come in video/audio pairs, with the video code odd and the audio code the
     * next even number.
     */
    public static final int VIDEO_EnableDecode = 101;
    public static final int AUDIO_EnableDecode = 102;
    public static final int VIDEO_EnableDisplay = 103;
    public static final int AUDIO_EnableDisplay = 104;
    public static final int VIDEO_StreamCB = 105;
    public static final int AUDIO_StreamCB = 106;
    public static final int VIDEO_DecodeCB = 107;
    public static final int AUDIO_DecodeCB = 108;
    public static final int VIDEO_TryHWDec = 109;
    public static final int AUDIO_TryHWDec = 110;
    /**
     * Result codes come in pairs where the error value is the negative of the success value, for
     * example 1000 and -1000.
     */
    public static final int ResultCode_VideoChanged = 1000;
    public static final int ResultCode_VideoChanged_Err = -1000;
    public static final int ResultCode_AudioChanged = 1001;
    public static final int ResultCode_AudioChanged_Err = -1001;
        public static native int PlayUserStream(long obj, int stream_type, Object param);
    /**
     * OptCtrl takes a numeric eNum with an int value and an opaque Object, so one entry point
     * serves many settings.
     */
    public static native int OptCtrl(long obj, int eNum, int value, Object opaque);
}
