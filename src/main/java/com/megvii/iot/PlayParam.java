/*
 * Plain holder of three public parameter strings: stream, video, audio.
 */
package com.megvii.iot;

public class PlayParam {
    public String stream_param;
    public String video_param;
    public String audio_param;
}
