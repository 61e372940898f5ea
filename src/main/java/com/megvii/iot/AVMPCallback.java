/*
 * Callback interface for player notifications; every method receives the long player handle obj
 * first. Callbacks cover status changes, media format and reset info, recording, end of decode or
 * stream, snapshots, raw stream packets and decoded frames.
 */
package com.megvii.iot;

public interface AVMPCallback {

    void on_status_changed(long obj, String msg, int is_alive);

    void on_video_media(long obj, int video_info, int width, int height, int pix_info, byte[] audio_info);
    void on_audio_media(long obj, int audio_info, int chan_cnt, int samp_rate, int aud_info, byte[] unused);
    void on_video_reset(long obj, int video_info, int width, int height, int pix_info);
    void on_audio_reset(long obj, int audio_info, int chan_cnt, int samp_rate, int aud_info);

    void on_record_status(long obj, String info, int position);

    void on_decode_end(long obj, int status);
    void on_stream_end(long obj);

    void on_snapshot(long obj, byte[] jpeg_addr, int length);

    /**
     * Raw-data callbacks take one buffer with a long pts and a length; the decode callbacks below
     * take an array of byte arrays plus an int format.
     */
    void on_video_data(long obj, byte[] buf, long pts, int length);
    void on_audio_data(long obj, byte[] buf, long pts, int length);

    void on_video_decode(long obj, byte[][] bufs, int length, long pts, int format);
    void on_audio_decode(long obj, byte[][] bufs, int count, long pts, int format);
}
