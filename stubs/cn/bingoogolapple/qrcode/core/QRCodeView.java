/*
 * Stand-in for BGAQRCode-Android's QRCodeView, which the registry does not serve.
 * A FrameLayout with a camera preview and a scan box. startCamera() opens the back camera (a
 * device without one reports onScanQRCodeOpenCameraError), startSpotAndShowRect() starts spotting
 * and shows the box, stopCamera() stops and releases the camera, onDestroy() also drops the
 * delegate. While spotting, each preview frame (NV21) goes to processData; the first text found
 * stops spotting and reaches the delegate.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final int DARK_LUMINANCE = 60;

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    protected Camera mCamera;
    protected Delegate mDelegate;
    protected boolean mSpotAble;
    private final SurfaceView mPreview;
    private final View mScanBox;
    private boolean mSurfaceReady;
    private Boolean mIsDark;

    public QRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPreview = new SurfaceView(context);
        mPreview.getHolder().addCallback(this);
        addView(mPreview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The scan box is a plain 200 dp view with a 2 dp white outline, unlike the library's
        // ScanBoxView, which draws its own corners and moving scan line styled from attributes.
        int side = (int) (200 * getResources().getDisplayMetrics().density);
        GradientDrawable box = new GradientDrawable();
        box.setColor(Color.TRANSPARENT);
        box.setStroke((int) (2 * getResources().getDisplayMetrics().density), Color.WHITE);
        mScanBox = new View(context);
        mScanBox.setBackground(box);
        mScanBox.setVisibility(GONE);
        addView(mScanBox, new LayoutParams(side, side, Gravity.CENTER));
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /** Decodes one luminance frame; returns the text found, or null. */
    protected abstract String processData(byte[] data, int width, int height);

    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            openCameraError();
            return;
        }
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = id;
                break;
            }
        }
        try {
            mCamera = Camera.open(cameraId);
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(this);
            if (mSurfaceReady) {
                mCamera.setPreviewDisplay(mPreview.getHolder());
                mCamera.startPreview();
            }
        } catch (Exception e) {
            releaseCamera();
            openCameraError();
        }
    }

    /** Starts spotting and shows the scan box. */
    public void startSpotAndShowRect() {
        mSpotAble = true;
        mScanBox.setVisibility(VISIBLE);
    }

    public void stopCamera() {
        mSpotAble = false;
        mScanBox.setVisibility(GONE);
        releaseCamera();
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!mSpotAble || mDelegate == null || data == null || camera == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (size == null || data.length < size.width * size.height) {
            return;
        }
        reportBrightness(data, size.width * size.height);
        // Decoding runs right here in the preview callback, unlike the library, which hands frames
        // to a background ProcessDataTask.
        String result = processData(data, size.width, size.height);
        if (result != null && mSpotAble && mDelegate != null) {
            mSpotAble = false;
            mDelegate.onScanQRCodeSuccess(result);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                releaseCamera();
                openCameraError();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    private void reportBrightness(byte[] data, int pixels) {
        long sum = 0;
        int samples = 0;
        for (int i = 0; i < pixels; i += 16) {
            sum += data[i] & 0xFF;
            samples++;
        }
        boolean dark = samples > 0 && sum / samples < DARK_LUMINANCE;
        if (mIsDark == null || mIsDark != dark) {
            mIsDark = dark;
            mDelegate.onCameraAmbientBrightnessChanged(dark);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void openCameraError() {
        if (mDelegate != null) {
            mDelegate.onScanQRCodeOpenCameraError();
        }
    }
}
