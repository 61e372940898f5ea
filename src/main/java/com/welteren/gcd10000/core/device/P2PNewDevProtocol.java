/*
 * Receives the media of devices reached through Protocol_APIs (which forwards the native video
 * client's callbacks to onMediaFrame, onAudioFrame and onTalkAudio) and passes video pictures to the listeners of the device through DevicesManage.
 * Also sends the request for a key frame when a recording starts.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.global.DevicesManage;

public class P2PNewDevProtocol extends P2PNewDev {

    private static P2PNewDevProtocol instance;

    public static synchronized P2PNewDevProtocol getInstance() {
        if (instance == null) {
            instance = new P2PNewDevProtocol();
        }
        return instance;
    }

    /**
     * Live or history media: type 1 video (an I420 picture of width x height), type 2 audio.
     */
    public void onMediaFrame(byte[] data, int size, int type, int width, int height, int process, int timeStamp, int seccode,
            int msgType) {
        DevicesManage.getInstance().onProtocolFrame(seccode, data, size, type, width, height, timeStamp);
    }

    /**
     * Audio of type 0x08; device audio is not played, so it is dropped.
     */
    public void onAudioFrame(byte[] data, int size, int seccode) {
    }

    /**
     * Talk-back audio coming back from the device; dropped like other audio.
     */
    public void onTalkAudio(byte[] data, int size, int seccode) {
    }

    public void remoteForceIFrame(String did, int channel) {
        DevicesManage.getInstance().forceIFrame(did, channel);
    }
}
