/*
 * File steps around downloads and recordings: stop cancels the transfer a download thread is
 * waiting on, moveRecordFile moves a finished recording from its temporary file to its final path,
 * renameFile renames a file and returns false only when an existing file could not be renamed,
 * and scanFile hands a new file to the media scanner. Failures are reported, not thrown.
 */
package com.megvii.cubelive.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import com.megvii.cubelive.push.ImageDownloadThread;
import com.welteren.gcd10000.core.global.DevicesManage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadStopper {

    /**
     * Cancels the device transfer of the thread's current task; a thread without one is left
     * alone.
     */
    public static void stop(ImageDownloadThread thread) {
        if (thread != null && !TextUtils.isEmpty(thread.getTaskId())) {
            DevicesManage.getInstance().stopDownload(thread.getDid(), thread.getTaskId());
        }
    }

    /**
     * Moves the file, copying it and deleting the source when a plain rename is not possible
     * (for example across storage volumes). The target's folder is created first.
     */
    public static void moveRecordFile(String srcPath, String destPath) {
        File src = new File(srcPath);
        File dest = new File(destPath);
        if (!src.exists()) {
            return;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (src.renameTo(dest)) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.close();
            out = null;
            src.delete();
        } catch (Exception e) {
            LogUtil.reportException(e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
        }
    }

    /**
     * A missing source file is skipped.
     */
    public static boolean renameFile(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        if (oldFile.exists() && !oldFile.renameTo(new File(newPath))) {
            LogUtil.logError("DownloadStopper", "rename failed: " + oldPath);
            return false;
        }
        return true;
    }

    public static void scanFile(String path, Context context, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mimeType}, null);
    }
}
