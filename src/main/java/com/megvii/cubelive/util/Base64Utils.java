/*
 * Thin wrappers over commons-codec Base64 for byte arrays.
 */
package com.megvii.cubelive.util;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64Utils
 */
public class Base64Utils {

    /**
     * 从字节流解码
     *
     * @param input 输入的字节流
     * @return 解码结果
     */
    public static byte[] decode(byte[] input) {
        return Base64.decodeBase64(input);
    }

    /**
     * 将字节流编码为BASE64编码的字符串
     *
     * @param input 输入的字节流
     * @return 编码后的BASE64字符串
     */
    public static String encode(byte[] input) {
        // Base64 output is ASCII, so building the String with the default charset keeps every
        // character.
        return new String(Base64.encodeBase64(input));
    }


}
