/*
 * Video tile of one device channel. Registered as the IAVListener of its channel, it keeps the last
 * I420 frame (m_yuvDatas, m_width, m_height), resets the no-data counter and draws the frame on its
 * surface, scaled to fit. updateMoreVFrame draws a given bitmap instead. With support_zoom set, a
 * double tap toggles a 2x zoom and two fingers move the zoomed picture; setZoomOut returns to the
 * whole picture.
 */
package com.welteren.gcd10000.core.device.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.megvii.cubelive.view.TapGestureDetector;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;

public class Monitor extends SurfaceView implements SurfaceHolder.Callback, IAVListener {

    /**
     * Scale applied by a double tap. Any scale above 1 counts as zoomed in, which is how both
     * gesture callbacks tell the two states apart.
     */
    private static final float ZOOM = 2.0f;

    /** Last frame received, I420; null until the first one. */
    public byte[] m_yuvDatas;
    public int m_width;
    public int m_height;
    /** Stream rate of the last frame in KB/s. */
    public int codeRate;
    /** Ticks without a frame; the screens count it up, each frame sets it back to 0. */
    public int NotDataTime;
    public boolean isPTZCap;
    public boolean support_zoom;

    /**
     * This listener only gets events while support_zoom is set, because onTouchEvent passes
     * touches to the detector only in that case.
     */
    public TapGestureDetector.SimpleGestureListener gestureListener = new TapGestureDetector.SimpleGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap toggles the zoom. When zoomed, it goes back to the whole picture.
            // Otherwise it zooms in around the tapped point.
            if (scale > 1.0f) {
                setZoomOut();
            } else {
                scale = ZOOM;
                // Centers are kept as fractions (0 to 1) of the view size. For example, a tap at x
                // = 300 in a 600-pixel-wide view gives 0.5. Math.max(1, ...) avoids dividing by
                // zero before layout.
                centerX = e.getX() / Math.max(1, getWidth());
                centerY = e.getY() / Math.max(1, getHeight());
                draw();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scale > 1.0f) {
                // The finger distance becomes a fraction of the view and is divided by scale, so
                // at 2x a 100-pixel drag in a 600-pixel view moves the center by about 0.083.
                // clamp keeps the center inside 0 to 1.
                centerX = clamp(centerX + distanceX / Math.max(1, getWidth()) / scale);
                centerY = clamp(centerY + distanceY / Math.max(1, getHeight()) / scale);
                draw();
            }
            return true;
        }
    };

    private final TapGestureDetector detector;
    private String did;
    private int mchannel;
    private Bitmap frame;
    /**
     * scale, centerX and centerY together choose the part of the frame that draw shows. 1.0 with
     * center 0.5 shows the whole frame.
     */
    private float scale = 1.0f;
    private float centerX = 0.5f;
    private float centerY = 0.5f;

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        detector = new TapGestureDetector(context, gestureListener);
    }

    public String getDID() {
        return did;
    }

    public void setDID(String did) {
        this.did = did;
    }

    public int getMchannel() {
        return mchannel;
    }

    public void setMchannel(int mchannel) {
        this.mchannel = mchannel;
    }

    /**
     * Converts an I420 frame (Y plane, then quarter-size U and V planes) to a bitmap; null when
     * the data is missing or too short.
     */
    public static Bitmap convertBitmap(byte[] yuv, int width, int height) {
        // An I420 frame needs width * height * 3 / 2 bytes. For example, 640x480 needs 460800
        // bytes; anything shorter gives null.
        if (yuv == null || width <= 0 || height <= 0 || yuv.length < width * height * 3 / 2) {
            return null;
        }
        int[] pixels = new int[width * height];
        int uBase = width * height;
        // The V plane starts after the Y plane and the quarter-size U plane. For 640x480 it starts
        // at 307200 + 76800 = 384000.
        int vBase = uBase + (width / 2) * (height / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (yuv[y * width + x] & 0xFF) - 16;
                // Each 2x2 block of luma pixels shares one U and one V sample, so x and y are
                // halved to find the chroma index.
                int uv = (y / 2) * (width / 2) + x / 2;
                int d = (yuv[uBase + uv] & 0xFF) - 128;
                int e = (yuv[vBase + uv] & 0xFF) - 128;
                // Integer YUV-to-RGB conversion with coefficients scaled by 256. The + 128 rounds
                // before the shift, and clamp255 caps overflow from extreme chroma.
                int r = clamp255((298 * c + 409 * e + 128) >> 8);
                int g = clamp255((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp255((298 * c + 516 * d + 128) >> 8);
                // The alpha byte is set to 0xFF so every pixel is opaque in ARGB_8888.
                pixels[y * width + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp255(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    public void setZoomOut() {
        scale = 1.0f;
        centerX = 0.5f;
        centerY = 0.5f;
        draw();
    }

    /** Forgets the picture and blanks the surface. */
    public void clearDraw() {
        frame = null;
        draw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (support_zoom) {
            return detector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void updateMoreYUVFrame(String did, int channel, byte[] yuvDatas, int width, int height, int codeRate,
            String isAudioAbandon) {
        m_yuvDatas = yuvDatas;
        m_width = width;
        m_height = height;
        this.codeRate = codeRate;
        NotDataTime = 0;
        // When the frame is too short, convertBitmap returns null. updateMoreVFrame then clears
        // the picture and the surface is drawn black.
        updateMoreVFrame(did, channel, convertBitmap(yuvDatas, width, height));
    }

    @Override
    public void updateMoreVFrame(String did, int channel, Bitmap bitmap) {
        frame = bitmap;
        draw();
    }

    @Override
    public void updateAVInfo(String did, int channel, int resultCode, int cmd, String parameter) {
    }

    @Override
    public void updateMoreDataAVInfo(String did, int channel, byte[] avData, int avDataLength, int frameLength,
            int frameType, int timeStamp, int frameRate, int videoType) {
    }

    @Override
    public void updateMoreDataAVInfoDate(String did, int channel, int timeStamp, byte timezone) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        draw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        draw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * draw is synchronized because frame callbacks, gestures and surface callbacks can call it
     * from different threads.
     */
    private synchronized void draw() {
        SurfaceHolder holder = getHolder();
        // Frames that arrive before the surface exists are not drawn. surfaceCreated and
        // surfaceChanged redraw the last kept frame.
        if (holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            // frame is read once into a local, so a frame replaced mid-draw cannot change the
            // bitmap being measured.
            Bitmap bitmap = frame;
            if (bitmap != null) {
                int w = canvas.getWidth();
                int h = canvas.getHeight();
                // The source rectangle is 1/scale of the frame. For example, a 1280x720 frame at
                // scale 2 gives 640x360; with center 0.5 its left is 640 - 320 = 320. The min/max
                // keeps the rectangle inside the bitmap.
                int srcW = (int) (bitmap.getWidth() / scale);
                int srcH = (int) (bitmap.getHeight() / scale);
                int left = Math.max(0, Math.min(bitmap.getWidth() - srcW, (int) (centerX * bitmap.getWidth()) - srcW / 2));
                int top = Math.max(0, Math.min(bitmap.getHeight() - srcH, (int) (centerY * bitmap.getHeight()) - srcH / 2));
                // The source part is stretched over the whole canvas, so the frame's aspect ratio
                // is not kept.
                canvas.drawBitmap(bitmap, new Rect(left, top, left + srcW, top + srcH), new Rect(0, 0, w, h), null);
            }
        } finally {
            // Posting in finally releases the locked canvas even if drawing throws; otherwise
            // later lockCanvas calls would fail.
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
