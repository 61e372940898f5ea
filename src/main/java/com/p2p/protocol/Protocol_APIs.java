/*
 * Singleton that loads two native client libraries and receives their media callbacks. Live and
 * history data go to P2PNewDevProtocol, and talk audio goes there too. When a caller has set the
 * public recording fields, packets from the chosen stream are also appended to a raw file. Once
 * stopping is requested, that file is closed and Mp4V2Converter turns it into an mp4, with
 * Mp4ProgressThread polling progress in the background. Both data callbacks share the same
 * recording fields, as do saveRecordOver and the watcher thread through destroySet. The remaining
 * static natives are the device session, stream, PTZ and talk calls.
 */
package com.p2p.protocol;

import android.util.Log;

import com.welteren.core.Mp4V2Converter;
import com.megvii.cubelive.util.LogUtil;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.entity.NetcfcVO;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.ConstantsCore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Protocol_APIs {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Protocol_APIs instance = null;

    static {
        // Both libraries load when the class initializes, before any native method here can be
        // called.
        System.loadLibrary("videonetclient-lib");
        System.loadLibrary("Protocol_APIs");
    }

    public static Protocol_APIs getInstance() {
        if (instance == null) {
            instance = new Protocol_APIs();
        }
        return instance;
    }

    /**
     * The most recent conversion watcher. saveRecordOver interrupts it if it is still alive before
     * starting another conversion.
     */
    private Mp4ProgressThread mp4thread;

    public boolean isRecording = false; // 是否开始录像标志
    public boolean isRecordPrepare = false; // 是否已准备好录像
    public boolean isStopRecording = false; // 是否停止录像
    /**
     * Only callbacks whose seccode equals this value are saved. After a recording ends it is set
     * back to -1.
     */
    public int recordhStream = -1;
    /**
     * Path of the raw record file. The text before its last dot, with .mp4 appended, is used as
     * the conversion target.
     */
    public String recordFileName;

    /**
     * Open only between recorePrepare and saveRecordOver, which closes it and sets it back to
     * null.
     */
    private BufferedOutputStream bufferedOutputStream = null;
    /**
     * Index from the last successful createFile, or -1 before any conversion has started.
     */
    private int lastConvertIndex = -1;
    /**
     * Conversion indexes not yet destroyed. Both saveRecordOver and the watcher thread check
     * membership before calling destroy, and remove the index afterwards.
     */
    private Set<Integer> destroySet = new HashSet<Integer>();

    /**
     * Device events arrive here and are ignored.
     */
    public void receiveDeviceEvent(int handle, int aNum) {
    }

    /**
     * 播放数据回调函数
     *
     * @param dataBuf 数据数组
     * @param dataSize 数组长度
     * @param frameNo 数据编号
     * @param nTypes 数据类型
     * @param nWidth 宽度
     * @param nHeight 高度
     * @param nProcess
     * @param nTimestamp 时间戳
     * @param seccode
     * @param nMsgType 消息类型
     */
    public void decodeData(byte[] dataBuf, int dataSize, int frameNo, int nTypes, int nWidth, int nHeight,
            int nProcess, int nTimestamp, int seccode, int nMsgType) {
        // Packets with a non-positive size are only logged: nothing is forwarded or recorded.
        if (dataSize > 0) {
            // Types 1 and 2 go to P2PNewDevProtocol's onMediaFrame with size and timing details.
            // Type 0x08 goes to its onAudioFrame. Any other type skips forwarding but
            // can still be recorded below.
            switch (nTypes) {
            case 1:
            case 2:
                P2PNewDevProtocol.getInstance().onMediaFrame(dataBuf, dataSize, nTypes, nWidth, nHeight, nProcess,
                        nTimestamp, seccode, nMsgType);
                break;
            case 0x08:
                P2PNewDevProtocol.getInstance().onAudioFrame(dataBuf, dataSize, seccode);
                break;
            default:
                break;
            }
            // 保存实时流录像文件
            if (isRecording && recordhStream == seccode) {
                if (!isRecordPrepare && recordFileName != null) {
                    // The flag is set before recorePrepare, so later packets never try to open the
                    // file a second time.
                    isRecordPrepare = true;
                    recorePrepare();
                }

                if (isRecordPrepare) {
                    saveRecord(dataBuf);
                }

                // All fields are reset, so the next recording needs a fresh recordFileName and
                // recordhStream from the caller.
                if (isStopRecording) {
                    saveRecordOver();
                    isRecording = false;
                    isRecordPrepare = false;
                    isStopRecording = false;
                    recordFileName = null;
                    recordhStream = -1;
                }
            }
        } else {
            Log.e("decodeData", "  dataSize=" + dataSize);

        }
    }


    /**
     * 历史记录播放
     *
     * @param dataBuf
     * @param dataSize
     * @param frameNo
     * @param nTypes
     * @param nWidth
     * @param nHeight
     * @param nProcess
     * @param nTimestamp
     * @param seccode
     * @param nMsgType
     */
    public void historyDecodeData(byte[] dataBuf, int dataSize, int frameNo, int nTypes, int nWidth, int nHeight,
            int nProcess, int nTimestamp, int seccode, int nMsgType) {
        // Same forwarding and recording path as decodeData, using the same fields. A recording
        // therefore takes packets from whichever callback delivers the chosen seccode.
        if (dataSize > 0) {
            switch (nTypes) {
                case 1:
                case 2:
                    P2PNewDevProtocol.getInstance().onMediaFrame(dataBuf, dataSize, nTypes, nWidth, nHeight, nProcess,
                            nTimestamp, seccode, nMsgType);
                    break;
                case 0x08:
                    P2PNewDevProtocol.getInstance().onAudioFrame(dataBuf, dataSize, seccode);
                    break;
                default:
                    break;
            }
            // 保存录像文件
            if (isRecording && recordhStream == seccode) {
                if (!isRecordPrepare && recordFileName != null) {
                    isRecordPrepare = true;
                    recorePrepare();
                }

                if (isRecordPrepare) {
                    saveRecord(dataBuf);
                }

                if (isStopRecording) {
                    saveRecordOver();
                    isRecording = false;
                    isRecordPrepare = false;
                    isStopRecording = false;
                    recordFileName = null;
                    recordhStream = -1;
                }
            }
        } else {
            Log.e("historyDecodeData", " 收到错误数据,这个数据表示发生了事件 ");

        }
    }


    //流媒体录像准备录像
    public void recorePrepare() {

        try {
            // Append mode extends any existing file at recordFileName rather than replacing it.
            // The LOCAL_FILE_HEAD bytes go in first, ahead of all packets.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(recordFileName, true));
            bufferedOutputStream.write(ConstantsCore.LOCAL_FILE_HEAD);
            bufferedOutputStream.flush();

            Log.e("test_recore", "recorePrepare" );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //流媒体录像把录像写入文件
    public void saveRecord(byte[] nDataBuf) {


        // Writing stops once recordFileName has been cleared or when no file could be opened.
        if (recordFileName == null || bufferedOutputStream == null) {
            return;
        }

        try {
            // The whole array is written; the callback's dataSize is not passed to this method.
            bufferedOutputStream.write(nDataBuf);
            // Flushing after each packet pushes it to the file at once instead of waiting for the
            // buffer to fill.
            bufferedOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    //流媒体录像完成录像
    public void saveRecordOver() {

        // Does nothing if no file was opened.
        if (null != bufferedOutputStream) {
            try {
                bufferedOutputStream.close();
                bufferedOutputStream = null;

                Log.e("test_recore", "saveRecordOver ");

                String srcPath = recordFileName;
                // For example, /x/rec_1.h264 becomes /x/rec_1.mp4, keeping everything up to the
                // last dot.
                String desPath = recordFileName.substring(0, recordFileName.lastIndexOf(".")) + ".mp4";


                //防治录像文件大小为0
                File src = new File(srcPath);
                // An empty raw file is left as it is and not converted.
                if (src.length() == 0) {
                    return;
                }

                // Before a new conversion, the previous watcher is interrupted and the previous
                // index is destroyed if it is still listed, so lastConvertIndex tracks one
                // conversion at a time.
                if (lastConvertIndex >= 0) {
                    if (mp4thread != null && mp4thread.isAlive()) {
                        LogUtil.logError("core_", "mp4 thread interrupt");
                        mp4thread.interrupt();
                    }
                    synchronized (destroySet) {
                        if (destroySet.contains(lastConvertIndex)) {
                            LogUtil.logError("core_", "mp4 destroy");
                            Mp4V2Converter.destroy(lastConvertIndex);
                            destroySet.remove(lastConvertIndex);
                        }
                    }
                }

                // A zero first element is taken as success, and the second element as the index
                // handed to the watcher. On any other result no thread starts and the raw file
                // stays.
                int[] result = Mp4V2Converter.createFile(0, srcPath, desPath, 0, 0);
                if (result != null && result[0] == 0) {
                    lastConvertIndex = result[1];
                    synchronized (destroySet) {
                        destroySet.add(lastConvertIndex);
                    }
                    mp4thread = new Mp4ProgressThread(srcPath, desPath, lastConvertIndex);
                    mp4thread.start();
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * 音频对讲音频数据回调
     *
     * @param dataBuf 数据数组
     * @param dataSize 数组长度
     * @param seccode
     */
    public void talkDecodeData(byte[] dataBuf, int dataSize, int seccode) {
        // Talk audio with a non-positive size is dropped. Other packets go to P2PNewDevProtocol's
        // onTalkAudio and are never recorded.
        if (dataSize > 0) {
            P2PNewDevProtocol.getInstance().onTalkAudio(dataBuf, dataSize, seccode);
        }
    }

    /**
     * Java passes array references, so native code can fill int arrays such as handleArray,
     * lpHandle, result or reserve alongside the int it returns.
     */
    public static native int transmitUserLoginInfo(String userId, int userIdType, String deviceId, String psk, int[] handleArray);

    public static native int videoNetClientUserLogout(int handle);

    public static native int videoNetClientSubscribeEvent(int handle);

    public static native int videoNetClientUnSubscribeEvent(int handle);

    public static native int videoNetClientDeviceIsOnline(byte[] strDID, int nWaitDeviceConnectTime, int nReTryCount);

    public static native int videoNetClientDataExistCheck(int handle, byte[] data, int[] result);

    public static native int videoNetClientRealStreamConnect(int handle, int nConnectCmd, int nLiveTime, int nConnectTime, int[] reserve);


    public static native int videoNetClientRealStreamDisconnect(int handle);


    /**
     * The only non-static native here, so it runs on an instance, such as the one from
     * getInstance.
     */
    public native int initCallBack();

    public static native NetcfcVO videoNetClientGetNetcfg(int handle);

    public static native int videoNetClientGetNetcardInfo(int handle, int[] lpHandle);

    /**
     * 获取设备信息
     *
     * @param handle 服务端句柄
     * @return 设备信息
     */
    public static native DeviceInfoVO videoNetClientGetDeviceInfo(int handle);


    /**
     * 云台操作
     *
     * @param handle
     * @param command
     * @param param
     * @param stepDistance
     * @param stepSpeed
     */
    public static native int videoNetClientPTZControl(int handle, int command, int param, int stepDistance, int stepSpeed);

    /**
     * 强制请求I帧
     *
     * @param handle 服务端句柄
     * @param nLocation
     */
    public static native int videoNetClientForceIFrame(int handle, int nLocation);

    public static native int videoNetClientHistoryStreamPosition(int handle, int uYear, int uMonth, int uDay, int uHour, int uMin, int uSec, int isEvent);

    public static native int videoNetClientStop();

    public static native int videoNetClientStart();

    public static native int videoNetClientHistoryStreamQueryConnect(int handle, int uYear, int uMonth, int uDay, byte[] strDID, byte[] strCmd, int[] lpHandle);


    public static native int videoNetClientHistoryStreamCB(int handle);

    public static native int videoNetClientHistoryStreamMultiTypeCreate(int[] lpHandle, int uYear, int uMonth, int uDay, int uStartTime_Year, int uStartTime_Month, int uStartTime_Day, int uStartTime_Hour, int uStartTime_Minute, int uStartTime_Second, int uEndTime_Year, int uEndTime_Month, int uEndTime_Day, int uEndTime_Hour, int uEndTime_Minute, int uEndTime_Second);


    public static native int videoNetClientHistoryStreamDestroy(int handle);


    public static native int videoNetClientHistoryStreamQueryDisconnect(int handle);

    /**
     * 码流控制
     *
     * @param handle 服务端句柄
     * @param nCmd
     */
    public static native int videoNetClientStreamMediaControl(int handle, int nCmd);

    public static native int videoNetClientStreamMediaCB(int handle);

    public static native ArrayList<RecordListVO> videoNetClientHistoryStreamMultiTypeQueryNext(int handle);

    public static native int videoNetClientVoiceStreamConnect(int[] lpHandle, int nConnectTime);

    public static native int videoNetClientVoiceStreamDisconnect(int handle);

    public static native int videoNetClientVoiceStreamSend(int handle, byte[] data, int nLen);

    public static native int videoNetClientVoiceStreamCB(int handle);

    public static native byte[] P2PtoP6SHead(int media, int nFrameType, int nRatio, int nBit, int nVideoType, int nWidth, int nHeight, int nReserve);

    public static native RealMediaHeader getLocalPlayHead(byte[] dataHead);


    /**
     * mp4v2 视频转码完成后清理转码资源
     */
    class Mp4ProgressThread extends Thread {

        String srcPath = "";
        String desPath = "";
        int index = -1;

        /**
         * Captures the raw path, the mp4 path and the converter index that run polls and later
         * cleans up.
         */
        public Mp4ProgressThread(String srcPath, String desPath, int index) {
            this.srcPath = srcPath;
            this.desPath = desPath;
            this.index = index;
        }

        /**
         * Counts polls that saw progress below 100. Past 1000 polls, roughly 1000 × 200 ms = 200
         * seconds of sleeping, the conversion is abandoned.
         */
        int whilecount = 0;

        @Override
        public void run() {
            while (true) {
                // Progress of 100 or more ends the loop and moves on to cleanup.
                double pro = Mp4V2Converter.getProgress(index);
                LogUtil.logError("core_", "map4 progress:" + pro);
                if (pro >= 100) {
                    break;
                }
                whilecount++;
                if (whilecount > 1000) {
                    // 超时: 放弃转换并删除未完成的 mp4 文件
                    synchronized (destroySet) {
                        if (destroySet.contains(index)) {
                            Mp4V2Converter.destroy(index);
                            destroySet.remove(index);
                        }
                    }
                    File file = new File(desPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    // Leaves the loop without deleting the raw recording.
                    return;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }

            // The raw file is deleted only when the mp4 output exists.
            File desfile = new File(desPath);
            if (desfile.exists()) {
                File srcfile = new File(srcPath);
                if (srcfile.exists()) {
                    srcfile.delete();
                }
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Skipped when saveRecordOver has already destroyed and removed this index.
            synchronized (destroySet) {
                if (destroySet.contains(index)) {
                    LogUtil.logError("core_", "mp4 destroy");
                    Mp4V2Converter.destroy(index);
                    destroySet.remove(index);
                }
            }
        }
    }
}
