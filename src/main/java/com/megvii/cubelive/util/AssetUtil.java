/*
 * Reads a whole asset file as UTF-8 text, returning null if the asset cannot be opened or is
 * empty; failures are reported, not thrown.
 */
package com.megvii.cubelive.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Describe ：Asset 工具类
 */

public class AssetUtil {

    public static String readAssetText(Context context, String filePath) {
        String text = null;
        try {
            InputStream inputStream = context.getAssets().open(filePath);
            text = readStream(inputStream);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return text;
    }

    // 读取text文本
    private static String readStream(InputStream in) {
        String text = null;
        try {
            Scanner s = new java.util.Scanner(in,"UTF-8");
            // \\A matches only at the start of input, so the next token is the entire stream; an
            // empty stream has no token and yields null.
            s = s.useDelimiter("\\A");
            text = s.hasNext() ? s.next() : null;
            in.close();
        } catch (IOException e) {
            LogUtil.reportException(e);
        }
        return text;
    }

}
