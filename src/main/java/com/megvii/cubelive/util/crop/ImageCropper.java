/*
 * Crop request for the face library screens: of(source, destination) with the crop screen, the
 * aspect ratio and the largest result size, started for result REQUEST_CROP (69). The crop screen
 * calls crop to cut the largest centred area of the ratio out of the source picture and scale it
 * to fit the largest size, and saveOutput to write it as JPEG to the destination and build the
 * result intent, from which getOutput reads the destination.
 */
package com.megvii.cubelive.util.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageCropper {
    public static final int REQUEST_CROP = 69;
    public static final String EXTRA_INPUT_URI = "com.megvii.cubelive.crop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.megvii.cubelive.crop.OutputUri";
    private static final String EXTRA_ASPECT_X = "com.megvii.cubelive.crop.AspectRatioX";
    private static final String EXTRA_ASPECT_Y = "com.megvii.cubelive.crop.AspectRatioY";
    private static final String EXTRA_MAX_WIDTH = "com.megvii.cubelive.crop.MaxSizeX";
    private static final String EXTRA_MAX_HEIGHT = "com.megvii.cubelive.crop.MaxSizeY";

    private final Intent cropIntent = new Intent();
    private Class<? extends Activity> cropActivity;

    private ImageCropper(Uri source, Uri destination) {
        cropIntent.putExtra(EXTRA_INPUT_URI, source);
        cropIntent.putExtra(EXTRA_OUTPUT_URI, destination);
    }

    public static ImageCropper of(Uri source, Uri destination) {
        return new ImageCropper(source, destination);
    }

    public ImageCropper withCropActivity(Class<? extends Activity> activityClass) {
        cropActivity = activityClass;
        return this;
    }

    public ImageCropper withAspectRatio(float x, float y) {
        cropIntent.putExtra(EXTRA_ASPECT_X, x);
        cropIntent.putExtra(EXTRA_ASPECT_Y, y);
        return this;
    }

    public ImageCropper withMaxResultSize(int width, int height) {
        cropIntent.putExtra(EXTRA_MAX_WIDTH, width);
        cropIntent.putExtra(EXTRA_MAX_HEIGHT, height);
        return this;
    }

    public void start(Activity activity) {
        cropIntent.setClass(activity, cropActivity);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    /**
     * Crops the request's source as described above; returns the cropped bitmap, or null when the
     * source cannot be decoded. Without a ratio the whole picture is kept, without a largest size
     * it is not scaled.
     */
    public static Bitmap crop(Context context, Intent request) throws IOException {
        Uri source = request.getParcelableExtra(EXTRA_INPUT_URI);
        InputStream in = context.getContentResolver().openInputStream(source);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratioX = request.getFloatExtra(EXTRA_ASPECT_X, 0);
        float ratioY = request.getFloatExtra(EXTRA_ASPECT_Y, 0);
        if (ratioX > 0 && ratioY > 0) {
            // e.g. 1000x1000 at 3:4 keeps a centred 750x1000 area
            if (width * ratioY > height * ratioX) {
                width = Math.round(height * ratioX / ratioY);
            } else {
                height = Math.round(width * ratioY / ratioX);
            }
        }
        int maxWidth = request.getIntExtra(EXTRA_MAX_WIDTH, 0);
        int maxHeight = request.getIntExtra(EXTRA_MAX_HEIGHT, 0);
        float scale = 1f;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
        if (scale < 1f) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        }
        return cropped;
    }

    /**
     * Writes the cropped bitmap as JPEG to the request's destination and returns the result intent
     * that getOutput reads.
     */
    public static Intent saveOutput(Context context, Intent request, Bitmap cropped) throws IOException {
        Uri destination = request.getParcelableExtra(EXTRA_OUTPUT_URI);
        OutputStream out = context.getContentResolver().openOutputStream(destination);
        try {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return new Intent().putExtra(EXTRA_OUTPUT_URI, destination);
    }
}
