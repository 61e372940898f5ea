/*
 * Stand-in for the CS2 WiPN string cipher of the vendor's push sample (source not available).
 * Same buffer contract as the original: iPN_StringEnc turns a zero-terminated command into
 * zero-terminated printable text of two characters per byte (the callers size the output as
 * 2 * length + 3), iPN_StringDnc turns such text back. The encoding here is a plain keyed one of
 * this stand-in, only understood by itself; the app sends no WiPN key, so it is never used
 * against the (equally stand-in) NDT servers.
 */
package com.velleno.pushcore;

public class WiPN_StringEncDec {

    public void iPN_StringEnc(byte[] key, byte[] src, byte[] dst, int dstSize) {
        int n = 0;
        for (int i = 0; i < src.length && src[i] != 0 && 2 * i + 2 < dstSize; i++) {
            int c = (src[i] ^ key[i % key.length]) & 0xFF;
            dst[2 * i] = (byte) ('A' + (c >> 4));
            dst[2 * i + 1] = (byte) ('A' + (c & 0x0F));
            n = 2 * i + 2;
        }
        dst[n] = 0;
    }

    public void iPN_StringDnc(byte[] key, byte[] src, byte[] dst, int dstSize) {
        int n = 0;
        for (int i = 0; 2 * i + 1 < src.length && src[2 * i] != 0 && i + 1 < dstSize; i++) {
            int c = ((src[2 * i] - 'A') << 4) | ((src[2 * i + 1] - 'A') & 0x0F);
            dst[i] = (byte) (c ^ key[i % key.length]);
            n = i + 1;
        }
        if (n < dst.length) {
            dst[n] = 0;
        }
    }
}
