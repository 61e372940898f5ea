/*
 * Audio codecs for talk-back. G711U_AudioEncode turns 16-bit little-endian PCM into G.711 mu-law,
 * one output byte for each input sample; G711U_AudioDecode turns mu-law back into PCM.
 */
package com.welteren.core;

public class AdpcmCodec {

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    /**
     * @param out   receives len / 2 mu-law bytes
     * @param state encoder state; mu-law keeps none, so it is left as it is
     * @param pcm   16-bit little-endian samples
     * @param len   number of pcm bytes to encode
     */
    public static void G711U_AudioEncode(byte[] out, int[] state, byte[] pcm, int len) {
        for (int i = 0; i + 1 < len; i += 2) {
            int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            out[i / 2] = linearToUlaw(sample);
        }
    }

    /** Decodes len mu-law bytes of in, from off, into 2 * len bytes of 16-bit little-endian pcm. */
    public static void G711U_AudioDecode(byte[] pcm, byte[] in, int off, int len) {
        for (int i = 0; i < len; i++) {
            int u = ~in[off + i] & 0xFF;
            int sample = ((((u & 0x0F) << 3) + BIAS) << ((u & 0x70) >> 4)) - BIAS;
            sample = (u & 0x80) != 0 ? -sample : sample;
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
    }

    private static byte linearToUlaw(int sample) {
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
