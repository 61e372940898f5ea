/*
 * Holds codec identifiers in two forms: MIME strings in the style used by Android media codecs,
 * and numeric type codes. getMimeById turns a numeric code into one of those MIME strings,
 * defaulting to the H264 string.
 */
package com.megvii.iot;

public class MyMediaFormat {

    public static final String AV_CODEC_ID_H264 = "video/avc";
    public static final String AV_CODEC_ID_H263 = "video/3gpp";
    public static final String AV_CODEC_ID_MPEG4 = "video/mp4v-es";
    public static final String AV_CODEC_ID_VP8 = "video/x-vnd.on2.vp8";
    public static final String AV_CODEC_ID_VP9 = "video/x-vnd.on2.vp9";
    public static final String AV_CODEC_ID_HEVC = "video/hevc";

    public static final String AV_CODEC_ID_AAC = "audio/mp4a-latm";
    public static final String AV_CODEC_ID_PCM_ALAW = "audio/g711-alaw"; // => g711a
    public static final String AV_CODEC_ID_PCM_MULAW = "audio/g711-mlaw"; // => g711u
    public static final String AV_CODEC_ID_ADPCM_G722 = "audio/adpcm_g722";
    public static final String AV_CODEC_ID_ADPCM_G726 = "audio/adpcm_g726";

    //////////////////////////////////////////////////

    public static final int AUDIO_G711U = 0x89; // ulaw
    public static final int AUDIO_G711A = 0x8A; // alaw
    public static final int AUDIO_ADPCM = 0x8B; // mapped to G726
    public static final int AUDIO_PCM = 0x8C;
    public static final int AUDIO_SPEEX = 0x8D;
    public static final int AUDIO_MP3 = 0x8E;
    public static final int AUDIO_G726 = 0x8F;
    public static final int AUDIO_AAC = 0x90;
    /**
     * The video codes sit outside the 0x89 to 0x90 range used by the audio codes, so the two never
     * collide.
     */
    public static final int VIDEO_H264 = 0x4E;
    public static final int VIDEO_H265 = 0x50;

    public static final int FRAMETYPE_I = 1; // 关键帧
    public static final int FRAMETYPE_P = 2;

    public static String getMimeById(int type) {
        // The result starts as the H264 MIME, so any code without a case, such as AUDIO_PCM
        // (0x8C), returns video/avc.
        String mime = AV_CODEC_ID_H264;
        switch (type) {
        case VIDEO_H264:
            mime = AV_CODEC_ID_H264;
            break;
        // For example, getMimeById(0x50) returns video/hevc.
        case VIDEO_H265:
            mime = AV_CODEC_ID_HEVC;
            break;
        case AUDIO_G711A:
            mime = AV_CODEC_ID_PCM_ALAW;
            break;
        case AUDIO_G711U:
            mime = AV_CODEC_ID_PCM_MULAW;
            break;
        // ADPCM is mapped to the G726 string, so getMimeById(0x8B) returns audio/adpcm_g726.
        case AUDIO_ADPCM:
            mime = AV_CODEC_ID_ADPCM_G726;
            break;
        case AUDIO_AAC:
            mime = AV_CODEC_ID_AAC;
            break;
        }
        return mime;
    }
}
