/*
 * Builds and creates the app's storage folders: a base tree under the parent of the external cache
 * folder for cache, log and per-user data, and a data tree under the external storage root for
 * pictures. Every getter assembles a path string, passes it to ensureDir so the folder exists when
 * storage is mounted, and returns the string. getInstance creates one shared instance lazily, and
 * its constructor creates the Cache and Log folders up front.
 */
package com.megvii.cubelive.util;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.megvii.cubelive.MyApplication;

import java.io.File;

public class StoragePaths {
    public static StoragePaths instance;
    public final String rootFolder = "/cubelive";
    /**
     * Evaluated when an instance is built, so the application object and its external cache folder
     * must already be available; cubelive appears twice under the cache folder's parent.
     */
    private final String baseDir = MyApplication.getInstance().getContext().getExternalCacheDir().getParent() + rootFolder + "/cubelive";

    /**
     * Rooted at public external storage rather than under baseDir; getPictureDir is the only
     * getter that builds on it.
     */
    private final String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cubelive/data";
    private final String snapshotDir = "/Snapshot";
    private final String thumbDir = "/Thumb";
    private final String pictureDir = "/Picture";
    private final String alarmSnapshotDir = "/AlarmSnapshot";
    private final String audioDir = "/Audio";
    private final String faceLibDir = "/FaceLib";
    private final String tempCacheDir = "/tempCach";

    public StoragePaths() {
        ensureDirs();
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static StoragePaths getInstance() {
        if (instance == null) {
            instance = new StoragePaths();
        }
        return instance;
    }

    /**
     * 用户存放信息的目录
     */
    private String getUserDir() {
        // Reads the saved user id from default shared preferences on every call, so changing the
        // saved id moves every per-user folder with it.
        return baseDir + "/User/" + PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).getString("user_id", "");
    }

    public void ensureDirs() {
        getCacheDir();
        getLogDir();
    }

    public String getAudioG711uDir() {
        String downloadDir = getUserDir() + "/" + audioDir + "/g711u";
        ensureDir(downloadDir);
        return downloadDir;
    }

    public String getAudioPcmDir() {
        String downloadDir = getUserDir() + "/" + audioDir + "/pcm";
        ensureDir(downloadDir);
        return downloadDir;
    }

    /**
     * 缓存路径
     */
    public String getCacheDir() {
        String downloadDir = baseDir + "/Cache";
        ensureDir(downloadDir);
        return downloadDir;
    }

    public String getUserFaceLibDir() {
        String downloadDir = getUserDir() + "/" + faceLibDir;
        ensureDir(downloadDir);
        return downloadDir;
    }

    /**
     * 存放log的路径
     */
    public String getLogDir() {
        String downloadDir = baseDir + "/Log";
        ensureDir(downloadDir);
        return downloadDir;
    }

    public String getPictureDir() {
        String downloadDir = dataDir + pictureDir;
        ensureDir(downloadDir);
        return downloadDir;
    }

    public String getTempVideoPath() {
        return getTempCacheDir() + "/tmp.mp4";
    }

    public String getTempCacheDir() {
        String tempVideoDir = getCacheDir() + tempCacheDir;
        ensureDir(tempVideoDir);
        ImageFileUtils.ensureDirectory(tempVideoDir);
        return tempVideoDir;
    }

    /**
     * Does nothing unless external storage is mounted, and a failed mkdirs is not reported, so
     * callers always get the path back even when the folder was not created.
     */
    private void ensureDir(String downloadDir) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File downloadFolder = new File(downloadDir);
            if (!downloadFolder.exists() && !downloadFolder.mkdirs()) {
                if (downloadDir.equals(dataDir + snapshotDir)) {
                    // 目录创建失败时，删除占用上级路径的文件后重新创建目录
                    if (!downloadFolder.getParentFile().exists()) {
                        File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/cubelive");
                        if (rootFolder.exists() && rootFolder.delete()) {
                            downloadFolder.mkdirs();
                        }
                    } else if (!downloadFolder.getParentFile().isDirectory())
                        if (downloadFolder.getParentFile().delete())
                            downloadFolder.mkdirs();

                }
            }
        }
    }

    private String getUserSubDir(String column, String finalPath) {
        String userThumbAlarmSnapshotDir = getUserDir() + "/" + column + "/" + finalPath;
        ensureDir(userThumbAlarmSnapshotDir);
        return userThumbAlarmSnapshotDir;
    }

    /**
     * Example: column c, finalPath f and channel 2 give userDir/c/f/Thumb/AlarmSnapshot/2;
     * getUserSubDir creates userDir/c/f first, then the full path is created.
     */
    public String getAlarmThumbPath(String column, String finalPath, int channel) {
        String alarmSnapshotDir = getUserSubDir(column, finalPath) + thumbDir + this.alarmSnapshotDir + "/" + channel;
        ensureDir(alarmSnapshotDir);
        ImageFileUtils.ensureDirectory(alarmSnapshotDir);
        return alarmSnapshotDir;
    }
}
