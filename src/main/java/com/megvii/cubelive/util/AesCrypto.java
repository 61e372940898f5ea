/*
 * Encrypts and decrypts bytes and UTF-8 text with AES in ECB mode with PKCS5 padding; the string
 * variants carry the ciphertext as uppercase hex. The caller's key is wrapped as KEY_PREFIX + key
 * + KEY_SUFFIX, and buildKey fits that text to 32 characters to form the AES key. encryptToHex
 * runs text to UTF-8 bytes, then encrypt, then bytesToHex. decryptFromHex runs hexToBytes, then
 * decrypt, then UTF-8 decoding. Failures are printed and returned as null rather than thrown.
 */
package com.megvii.cubelive.util;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static final String KEY_PREFIX = "cys_";

    public static final String KEY_SUFFIX = "2020";

    /**
     * Pads the text with '0' characters up to 32, or cuts it to 32, then uses its UTF-8 bytes as
     * the key. For example, key "abc" becomes "cys_abc2020" (11 characters) plus 21 zeros. With
     * ASCII text that gives 32 bytes, an AES-256 key. Multi-byte characters give more than 32
     * bytes, and Cipher.init inside the callers' try blocks then fails.
     */
    private static SecretKeySpec buildKey(String rawKey) {
        String source = rawKey == null ? "" : rawKey;
        StringBuffer buffer = new StringBuffer(32);
        buffer.append(source);
        while (buffer.length() < 32) {
            buffer.append("0");
        }
        // Only the first 32 characters count. Because 8 of them come from the prefix and suffix,
        // two caller keys that share their first 24 characters produce the same AES key.
        if (buffer.length() > 32) {
            buffer.setLength(32);
        }
        byte[] keyBytes = null;
        try {
            keyBytes = buffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static byte[] encrypt(byte[] content, String key) {
        try {
            // String concatenation turns a null key into the text "null", so buildKey's null
            // branch is not reached from here.
            String fullKey = KEY_PREFIX + key + KEY_SUFFIX;
            SecretKeySpec keySpec = buildKey(fullKey);
            System.out.println(keySpec);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decrypt(byte[] content, String key) {
        try {
            String fullKey = KEY_PREFIX + key + KEY_SUFFIX;
            SecretKeySpec keySpec = buildKey(fullKey);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encryptToHex(String clearText, String key) {
        byte[] data = null;
        try {
            data = clearText.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] encrypted = encrypt(data, key);
        return bytesToHex(encrypted);
    }

    /**
     * Returns an empty array for null or for fewer than two characters. An odd trailing character
     * is ignored, and a non-hex pair makes parseInt throw NumberFormatException.
     */
    private static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() < 2) {
            return new byte[0];
        }
        String normalized = hex.toLowerCase();
        int byteCount = normalized.length() / 2;
        byte[] result = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            String pair = normalized.substring(i * 2, i * 2 + 2);
            int val = Integer.parseInt(pair, 16);
            // The cast maps 128..255 to negative bytes. For example, "ff" gives 255 and then the
            // byte -1.
            result[i] = (byte) (val & 255);
        }
        return result;
    }

    public static String decryptFromHex(String hexCipher, String key) {
        byte[] cipherBytes = null;
        try {
            // If parsing throws, the error is printed and cipherBytes stays null when it is passed
            // to decrypt.
            cipherBytes = hexToBytes(hexCipher);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] decrypted = decrypt(cipherBytes, key);
        // decrypt returns null on any failure, including a wrong key that leaves bad padding, so
        // no text is built.
        if (decrypted == null) {
            return null;
        }
        String text = null;
        try {
            text = new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Produces two uppercase hex digits per byte, so the result is twice the input length. For
     * example, byte -1 & 255 = 255 becomes "FF", and byte 10 becomes "a", which is padded to "0A".
     */
    public static String bytesToHex(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length * 2);
        for (int i = 0; i < bArray.length; i++) {
            int v = bArray[i] & 255;
            String hex = Integer.toHexString(v);
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase();
    }
}
