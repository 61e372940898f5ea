/*
 * Token helper of the device side's cloud login: decodeToken turns the Base64 token header back
 * into text by XOR with the key bytes, repeating the key as needed.
 */
package com.welteren.gcd10000.core.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class CryptoUtil {

    public static String decodeToken(String token, String key) {
        byte[] data = Base64.decode(token, Base64.NO_WRAP);
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length && k.length > 0; i++) {
            data[i] ^= k[i % k.length];
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
