/*
 * Static helpers read a whole file into a byte array and write a byte array to a path, and an
 * instance method renders bytes as uppercase hex with a 0x prefix. Read and write failures go to
 * LogUtil.reportException instead of being thrown, so callers see failure only as a null result or
 * a missing file.
 */
package com.megvii.cubelive.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * Returns the full contents, or null if the file cannot be opened or read. An empty file gives
     * an empty array.
     */
    public static byte[] readFile(File f) {
        byte[] buf = null;

        try {
            FileInputStream is = new FileInputStream(f);
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int len;
                // A read may fill fewer than 1024 bytes, so only the first len bytes of buff are
                // copied each pass.
                while((len = is.read(buff)) != -1) {
                    os.write(buff, 0, len);
                }
                buf = os.toByteArray();
                os.close();
            } finally {
                is.close();
            }
        } catch (FileNotFoundException e) {
            LogUtil.reportException(e);
        } catch (IOException e) {
            LogUtil.reportException(e);
        }

        return buf;
    }

    public static void saveImage(byte[] bytes, String filePath) {
        // Nothing is written unless there are at least 3 bytes and the path is non-empty. An
        // existing file at the path is overwritten.
        if(bytes.length >= 3 && !filePath.equals("")) {
            try {
                FileOutputStream e = new FileOutputStream(new File(filePath));
                try {
                    e.write(bytes, 0, bytes.length);
                } finally {
                    e.close();
                }
                System.out.println("Make Picture success,Please find image in " + filePath);
            } catch (Exception ex) {
                System.out.println("Exception: " + ex);
                LogUtil.reportException(ex);
            }

        }
    }

    /**
     * Null, empty and one-byte arrays, and arrays over 200000 bytes, all give "0x". Each signed
     * byte is lifted into 0..255 and printed as two digits, so {10, -1} becomes "0x0AFF".
     */
    public String toHexString(byte[] b) {
        if (b != null && b.length > 1) {
            if (b.length > 200000) {
                return "0x";
            }
            StringBuffer buffer = new StringBuffer();
            int[] t = new int[b.length];

            int i;
            for(i = 0; i < b.length; ++i) {
                if(b[i] < 0) {
                    t[i] = b[i] + 256;
                } else {
                    t[i] = b[i];
                }
            }

            for(i = 0; i < t.length; ++i) {
                if(t[i] < 16) {
                    buffer.append("0" + Integer.toHexString(t[i]));
                } else {
                    buffer.append(Integer.toHexString(t[i]));
                }
            }
            return "0x" + buffer.toString().toUpperCase();
        }

        return "0x";
    }

}
