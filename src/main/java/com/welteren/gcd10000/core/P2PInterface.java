/*
 * Callback interfaces of the device core. IAVListener receives the frames and stream info of one
 * device channel (registered through DevicesManage.regAVListener), IReceiveSettingListener the
 * replies to cmd902 requests, and OnRecordingListener the audio and video frames of a channel
 * being recorded (DevicesManage.startRecordByCallback).
 */
package com.welteren.gcd10000.core;

import android.graphics.Bitmap;

public interface P2PInterface {

    interface IAVListener {

        void updateAVInfo(String did, int channel, int resultCode, int cmd, String parameter);

        void updateMoreDataAVInfo(String did, int channel, byte[] avData, int avDataLength, int frameLength,
                int frameType, int timeStamp, int frameRate, int videoType);

        /**
         * timeStamp is in seconds: below 1000 it counts from the start of the stream, otherwise it
         * is absolute.
         */
        void updateMoreDataAVInfoDate(String did, int channel, int timeStamp, byte timezone);

        /**
         * yuvDatas is one I420 frame of width x height; codeRate is the stream rate in KB/s.
         */
        void updateMoreYUVFrame(String did, int channel, byte[] yuvDatas, int width, int height, int codeRate,
                String isAudioAbandon);

        void updateMoreVFrame(String did, int channel, Bitmap bitmap);
    }

    interface IReceiveSettingListener {

        /**
         * @param did    device the reply came from
         * @param result raw HTTP reply text
         * @param tag    the tag given with the request
         */
        void getSetConfigByHttp(String did, String result, String tag);
    }

    interface OnRecordingListener {

        void onAudioInit(int codec_id, int audiochanel, int simple_rate, int raw_bits);

        void onAudioCallback(int codec_id, int audiochanel, int simple_rate, int raw_bits, String frameinfo,
                byte[] buffData, int dataSize, long microsecond);

        void onVideoInit(int codec_id, int width, int height);

        void onVideoCallback(int codec_id, int frame_type, long microsecond, int width, int height, byte[] buffData,
                int dataSize, int frameNo, String frameinfo);
    }
}
