/*
 * Shows decoded video frames. displayFrame takes one frame of RGB565 pixels (two bytes a pixel,
 * low byte first, row by row), may be called from the decoder's thread, and draws it scaled to
 * fit the view with its aspect ratio kept; anything shorter than a whole frame is skipped.
 * clearScreen drops the frame so only the background shows.
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SingleMonitor extends View {
    private final Object lock = new Object();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dest = new RectF();
    private Bitmap frame;
    private int[] pixels;

    public SingleMonitor(Context context) {
        super(context);
    }

    public SingleMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void displayFrame(byte[] data, int width, int height) {
        if (data == null || width <= 0 || height <= 0 || data.length < width * height * 2) {
            return;
        }
        synchronized (lock) {
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pixels = new int[width * height];
            }
            for (int i = 0; i < pixels.length; i++) {
                int p = (data[2 * i] & 0xFF) | (data[2 * i + 1] & 0xFF) << 8;
                int r = p >> 11 & 0x1F;
                int g = p >> 5 & 0x3F;
                int b = p & 0x1F;
                pixels[i] = 0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
            }
            frame.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        postInvalidate();
    }

    public void clearScreen() {
        synchronized (lock) {
            frame = null;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (lock) {
            if (frame == null) {
                return;
            }
            float scale = Math.min((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
            float w = frame.getWidth() * scale;
            float h = frame.getHeight() * scale;
            dest.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            canvas.drawBitmap(frame, null, dest, paint);
        }
    }
}
