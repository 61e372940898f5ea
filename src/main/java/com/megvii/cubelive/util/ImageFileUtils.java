/*
 * Helpers for image files on external storage: they turn a Uri into a filesystem path, read file
 * sizes, create directories, write a bitmap as JPEG, and shrink an image file below a size limit.
 * compressBitmapToFile first decodes a downsampled bitmap through decodeSampledBitmap. It then
 * re-encodes that bitmap as JPEG at falling quality, with getQualityStep choosing how far to drop
 * each round, and writes the final bytes to the destination path. The methods share no state.
 */
package com.megvii.cubelive.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageFileUtils {
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        String filePath = null;
        String scheme = uri.getScheme();

        // A Uri without a scheme is treated like a file Uri; schemes other than file and content
        // fall through and yield null.
        if (scheme == null) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            // A content Uri is resolved by querying its DATA column; the path stays null when the
            // cursor is null, has no rows, or lacks that column.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

                    if (index > -1) {
                        filePath = cursor.getString(index);
                    }
                }

                cursor.close();
            }
        }

        return filePath;
    }

    public static long getFileSize(String filePath) {
        // Returns 0 for a null or empty path and for a file that does not exist, so 0 does not
        // tell a missing file from an empty one.
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            return new File(filePath).length();
        }

        return 0;
    }

    public static String ensureDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        File file = new File(path);
        if (!file.exists()) {
            // The path is returned whether or not mkdirs succeeds.
            file.mkdirs();
        }

        return path;
    }

    public static String saveBitmapToSdCard(Bitmap bitmap, String camera) {
        // The file name comes from the camera argument, so saving twice for the same camera
        // overwrites the earlier image; for camera "2" the file is myPic/img-2.jpg under external
        // storage.
        String imageName = "img-" +camera + ".jpg";
        File file;
        // 获取可存储路径
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "myPic" + File.separator;
        File newFile = new File(path);
        // mkdirs returns false when the directory already exists, so a logged false does not by
        // itself mean the directory is missing.
        boolean bool = newFile.mkdirs();
        LogUtil.logInfo("vcLog", "saveBitmapToSDCard: newFile = " + bool);
        path = path + imageName;
        LogUtil.logInfo("vcLog", "saveBitmapToSDCard: path =" + path);

        // 将要保存图片的文件
        try {

            file = new File(path);
            FileOutputStream fileOutputStream = new FileOutputStream(path);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.close();
            return path;
        } catch (Exception e) {
            // Any exception while opening or writing the file is reported, and the method returns
            // null instead of the path.
            LogUtil.reportException(e);
        }
        return null;
    }


    private static Bitmap decodeSampledBitmap(String path,
                                              int reqWidth, int reqHeight) {
        // 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        // The smaller of the two ratios is used so the decoded image stays at least as large as
        // the request in one dimension. A 3000x4000 source with a 360x480 request gives ratios of
        // 8 and 8, so 8. A source smaller than the request gives 0, which is clamped to 1 below.
        int inSampleSizeW = width / reqWidth;
        int inSampleSizeH = height / reqHeight;
        inSampleSize = inSampleSizeW < inSampleSizeH ? inSampleSizeW : inSampleSizeH;
        if (inSampleSize < 1) {
            inSampleSize = 1;
        }
        LogUtil.logInfo("vcLog", "图片分辨率压缩比例：" + inSampleSize);
        // 使用获取到的inSampleSize值再次解析图片
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static boolean compressBitmapToFile(String srcFilePath, int maxSizeKB, String desFilePath) {
        LogUtil.logInfo("vcLog", "图片处理开始..");
        // Decoding is requested at 360x480; a null bitmap here or a failed write below returns
        // false.
        Bitmap compressBitmap = decodeSampledBitmap(srcFilePath,360, 480);
        if (compressBitmap == null) {
            LogUtil.logInfo("vcLog", "bitmap 为空");
            return false;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //将压缩的文件保存到指定的路径
        int options = 100;
        //压缩图片
        compressBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        LogUtil.logInfo("vcLog", "图片分辨率压缩后：" + (baos.toByteArray().length / 1024) + "KB");

        //循环判断如果压缩后的大小是否大于指定大小,大于则继续压缩
        while (baos.toByteArray().length > maxSizeKB * 1024 && options > 0) {

            int qualityStep = getQualityStep(baos.toByteArray().length / 1024);
            // reset discards the previous encoding so the size check sees only the newest pass.
            baos.reset();
            options = Math.max(0, options - qualityStep);
            //压缩图片
            compressBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            LogUtil.logInfo("vcLog", "图片压缩后：" + (baos.toByteArray().length / 1024) + "KB");
        }
        LogUtil.logInfo("vcLog", "图片处理完成!" + (baos.toByteArray().length / 1024) + "KB");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(desFilePath));
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();

        } catch (Exception e) {
            LogUtil.reportException(e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            compressBitmap.recycle();
            return false;
        }

        if (compressBitmap != null) {
            // The bitmap is recycled only after the loop has finished encoding from it.
            compressBitmap.recycle();
        }
        return true;
    }

    /**
     * Larger current sizes take bigger quality drops so big images reach the limit in fewer
     * passes: a drop of 60 above 1000 KB, 40 above 750 KB, 20 above 500 KB, and otherwise 5.
     */
    private static int getQualityStep(int sizeKB) {
        if (sizeKB > 1000) {
            return 60;
        }
        if (sizeKB > 750) {
            return 40;
        }
        if (sizeKB > 500) {
            return 20;
        }

        return 5;

    }
}
