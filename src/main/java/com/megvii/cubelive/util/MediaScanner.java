/*
 * Asks the system media scanner to index files, and the work starts in the constructors. The
 * single-path constructor opens a MediaScannerConnection with this object as the client. Once
 * connected, onMediaScannerConnected scans the stored path, and onScanCompleted then disconnects.
 * The array constructor skips the connection and calls the static scanFile, logging each completed
 * path.
 */
package com.megvii.cubelive.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mConn;
    private String pendingPath = "";
    private String[] pendingPaths;

    public MediaScanner(Context context, String filePath) {
        this.pendingPath = filePath;
        this.mConn = new MediaScannerConnection(context, this);
        this.mConn.connect();
    }

    public MediaScanner(Context context, String[] filePath) {
        this.pendingPaths = filePath;
        try {
            MediaScannerConnection.scanFile(context, pendingPaths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    LogUtil.logDebug("vcLog", "onScanCompleted :" + path);
                }
            });
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    @Override
    public void onMediaScannerConnected() {
        try {
            // A null or empty path skips the scan, so no completion callback follows.
            if (!TextUtils.isEmpty(pendingPath)) {
                mConn.scanFile(pendingPath, null);
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // mConn is null only in the array mode, which registers a separate listener instead of
        // this callback.
        if (mConn != null) {
            mConn.disconnect();
        }
    }
}
