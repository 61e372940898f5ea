/*
 * Saves bitmaps as JPEG files, and lists and deletes recorded videos, in fixed folders under the
 * external storage root. Each bitmap save follows one path: ensureDirectory creates the folder, a
 * file name is built from DateUtil.currentFileTimestamp and device details, the bitmap is
 * compressed at quality 100 into a FileOutputStream, and the outcome comes back as a boolean. Only
 * the two general screenshot saves also register the file with MediaStore. listVideoFiles reads
 * .mp4 and .ts names from videoDir, parses did, channel and time out of each name, and sorts the
 * results newest first.
 */
package com.megvii.cubelive.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.VideoFileModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaManager {

    public static final String VIDEO_EXT = ".mp4";
    public static final String TS_EXT = ".ts";
    public static final String JPG_EXT = ".jpg";
    private static final String PRV_EXT = ".prv";

    private static final String TAG = "MediaManager";

    /**
     * Resolved once when the class loads. All the directory constants below are built from it.
     */
    private static final String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String screenshotDir = externalRoot + "/cubelive/screenshot/";        //截图存储目录
    public static final String snapshotDir = externalRoot + "/cubelive/snapshot/";          //视频抓拍目录
    public static final String videoDir = externalRoot + "/cubelive/videos/";               //录像存储目录
    public static final String screenshotByDeviceDir = externalRoot + "/cubelive/screenshotByDevice/"; //截图存储目录（设备专用）
    public static final String cameraDir = externalRoot + "/DCIM/Camera/";


    /**
     * The label starts as AppHelper.getSecondSegment(did) and is replaced by the nickname when
     * FList knows the device. The channel is 1-based in the name, so channel 0 appears as 通道1, and
     * that label is written twice.
     */
    public static boolean saveScreenshot(Context context, String did, int channel, Bitmap bmp, String userName) {
        if (bmp == null) {
            return false;
        }
        String screenshotPath = ensureDirectory(screenshotDir);

        String deviceNick = AppHelper.getSecondSegment(did);
        DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(did);
        if (deviceInfo != null) {
            deviceNick = deviceInfo.getNickName();
        }
        String imagePath = screenshotPath + "/" + DateUtil.currentFileTimestamp() + "_" + deviceNick + "_通道" + (channel + 1) + "_通道" + (channel + 1) + ".jpg";
        FileOutputStream fos = null;
        File imageFile = null;
        boolean saved = false;
        try {
            try {
                // FileOutputStream creates or truncates the file, so a path that already exists is
                // overwritten.
                fos = new FileOutputStream(imagePath);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                saved = true;
                imageFile = new File(imagePath);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                saved = false;
            }
        } finally {
            // After a successful close this second close has no effect. It does the real closing
            // when compress or flush threw before the close in the try block.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtil.reportException(e);
                }
            }
        }
        // imageFile is set only together with saved, so it is non-null here. The MediaStore row
        // with path and MIME type lets gallery apps find the image.
        if (saved) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            context.getContentResolver().insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
        }
        return saved;
    }

    private static String ensureDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    //保存截图，并输出保存路径日志
    public static boolean saveScreenshotWithLog(Context context, String did, int channel, Bitmap bmp, String userName) {
        // Works the same as saveScreenshot and additionally logs the target path. That log only
        // prints when LogUtil is enabled.
        if (bmp == null) {
            return false;
        }
        String screenshotPath = ensureDirectory(screenshotDir);

        String deviceNick = AppHelper.getSecondSegment(did);
        DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(did);
        if (deviceInfo != null) {
            deviceNick = deviceInfo.getNickName();
        }
        String imagePath = screenshotPath + "/" + DateUtil.currentFileTimestamp() + "_" + deviceNick + "_通道" + (channel + 1) + "_通道" + (channel + 1) + ".jpg";
        LogUtil.logInfo(TAG, "screenShot image path->" + imagePath);
        FileOutputStream fos = null;
        File imageFile = null;
        boolean saved = false;
        try {
            try {
                fos = new FileOutputStream(imagePath);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                saved = true;
                imageFile = new File(imagePath);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                saved = false;
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtil.reportException(e);
                }
            }
        }

        if (saved) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            context.getContentResolver().insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
        }
        return saved;
    }

    //保存截图文件(设备专用)
    public static boolean saveScreenshotByDevice(Context context, String did, int channel, Bitmap bmp, String userName) {
        if (bmp == null) {
            return false;
        }
        String screenshotPath = ensureDirectory(screenshotByDeviceDir);
        // Uses the same name pattern as buildSnapshotPath, did_snapshot plus the timestamp. Unlike
        // the general screenshot saves, it adds no MediaStore entry.
        String imagePath = screenshotPath + "/" + did + "_snapshot" + DateUtil.currentFileTimestamp() + ".jpg";
        FileOutputStream fos = null;
        boolean saved = false;
        try {
            try {
                fos = new FileOutputStream(imagePath);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                saved = true;
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                saved = false;
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtil.reportException(e);
                }
            }
        }
        return saved;
    }

    /**
     * Returns an empty list when videoDir is missing or unreadable, because list() then returns
     * null.
     */
    public static List<VideoFileModel> listVideoFiles() {
        List<VideoFileModel> ret = new ArrayList<>();

        FilenameFilter videoFilter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                // Matching is by suffix and case-sensitive, so ".MP4" names are skipped.
                return filename.endsWith(VIDEO_EXT) || filename.endsWith(TS_EXT);
            }
        };

        File dir = new File(videoDir);
        String[] files = dir.list(videoFilter);
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                VideoFileModel model = new VideoFileModel();
                model.setFileName(files[i]);
                model.setLastModified(new File(videoDir + files[i]).lastModified());
                LogUtil.logInfo(TAG, "Cur file path->" + files[i] + ", " + new File(videoDir + files[i]).lastModified());
                model.setSize(getFileSizeText(new File(videoDir + files[i])));

                // Parsing expects at least one "_" and one "." in the name; without them substring
                // throws out of this method. For example, "dev1_123456_C2.mp4" gives did "dev1",
                // with the channel cut from after the last "_" up to the first "." as "C2".
                model.setDid(files[i].substring(0, files[i].indexOf("_")));
                model.setChannel(files[i].substring(files[i].lastIndexOf("_") + 1, files[i].indexOf(".")));
                // Time is the text between the first "_" and the character before the last
                // uppercase "C". In the example that is indices 5..11, "123456". With no "C",
                // timeEnd is -2 and the time is left empty.
                int timeEnd = files[i].lastIndexOf("C") - 1;
                model.setFileTime(timeEnd > files[i].indexOf("_") ? DateUtil.formatFileName(files[i].substring(files[i].indexOf("_") + 1, timeEnd)) : "");
                ret.add(model);
            }

            Collections.sort(ret, new ModifiedTimeComparator());
        }

        return ret;
    }


    /**
     * The result of delete is not checked, so a missing file passes silently.
     */
    public static void deleteVideo(String fileName) {
        File file = new File(videoDir + fileName);
        file.delete();
    }

    //获取文件大小
    private static String getFileSizeText(File file) {
        // The size comes from available() on a freshly opened stream, divided by 1024 with integer
        // division. For example, 5000 bytes give "<size label>:4K". Any failure gives plain "0K"
        // without the label.
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            return String.format("%s:%dK", MyApplication.app.getResources().getString(R.string.size), is.available() / 1024);
        } catch (Exception e) {
            LogUtil.reportException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
        }
        return "0K";
    }

    /**
     * The image takes the video's file name without its extension. For example, "/a/b/clip.mp4"
     * gives snapshotDir/clip.jpg, so saving again for the same video overwrites it. The name must
     * contain a ".", or substring throws.
     */
    public static boolean saveSnapshotByVideo(Context context, Bitmap bmp, String videoPath) {
        if (bmp == null) {
            return false;
        }

        if (TextUtils.isEmpty(videoPath)) {
            return false;
        }
        String videoFileName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
        videoFileName = videoFileName.substring(0, videoFileName.lastIndexOf("."));
        String screenshotPath = ensureDirectory(snapshotDir);
        ImageFileUtils.ensureDirectory(screenshotPath);
        String imagePath = screenshotPath + "/" + videoFileName + ".jpg";
        LogUtil.logDebug(TAG, "saveSnapshotByVideo image path->" + imagePath);
        FileOutputStream fos = null;
        boolean saved = false;
        try {
            try {
                fos = new FileOutputStream(imagePath);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                saved = true;
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                saved = false;
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtil.reportException(e);
                }
            }
        }

        return saved;
    }

    /**
     * Sorts in descending order by lastModified, so newer files come first. For example, 100 vs
     * 200 returns 1 and places the older one after.
     */
    public static class ModifiedTimeComparator implements Comparator<VideoFileModel> {
        @Override
        public int compare(VideoFileModel lhs, VideoFileModel rhs) {
            if (lhs.getLastModified() < rhs.getLastModified()) {
                return 1;
            }
            if (lhs.getLastModified() == rhs.getLastModified()) {
                return 0;
            }
            return -1;
        }
    }

    //生成视频文件路径
    public static String buildVideoPath(String did, int chn, String userName) {
        // Uses the same name pattern as the screenshots but with the .mp4 extension. If building
        // the name throws, the result is an empty string.
        String videoPath = ensureDirectory(videoDir);
        String videoFilePath = "";
        try {
            String deviceNick = AppHelper.getSecondSegment(did);
            DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(did);
            if (deviceInfo != null) {
                deviceNick = deviceInfo.getNickName();
            }
            String fileTimestamp = DateUtil.currentFileTimestamp();
            videoFilePath = videoPath + "/" + fileTimestamp + "_" + deviceNick + "_通道" + (chn + 1) + "_通道" + (chn + 1) + ".mp4";

        } catch (Exception e) {
        }

        return videoFilePath;
    }

    //创建截图路径
    public static String buildSnapshotPath(String id, String s) {
        // Produces the same path pattern that saveScreenshotByDevice writes to.
        String snapshotPath = ensureDirectory(screenshotByDeviceDir);
        return snapshotPath + "/" + id + "_snapshot" + DateUtil.currentFileTimestamp() + ".jpg";
    }
}
