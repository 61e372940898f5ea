/*
 * Runs a QR scanner that accepts only device IDs of one fixed format and returns them to the
 * caller with result code 200. A scanned ID comes back in extra "content", and an ID typed in
 * DeviceAddActivity comes back in extra "DID". On API 23+ the camera permission is requested at
 * creation. A denial shows a dialog that can open the app's settings page, and coming back from
 * that page checks the permission again. The scanner view is driven from the lifecycle: k and m in
 * onStart, after a grant and after a rejected scan, n in onStop, and g in onDestroy.
 */
package com.megvii.cubelive.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.scan.decoding.CaptureActivityHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanActivity extends Activity implements QRCodeView.Delegate, View.OnClickListener{
    private CaptureActivityHandler scanner;
    protected ImageView backButton;
    private String scanResult = null;
    private Activity activity;
    private RelativeLayout bottomLayout;
    ZXingView zxingView;
    /**
     * Holds 0, the same value as Activity.RESULT_CANCELED; the back key returns it as the result
     * code, and onActivityResult also uses it as a request code.
     */
    private static final int RESULT_CANCELED = 0;
    /**
     * Rebuilt on every requestCameraPermission call, so it holds only the permissions that are
     * still missing at that moment.
     */
    private List<String> permissionsToRequest = new ArrayList<>();
    private static final int REQUEST_CAMERA_PERMISSION = 1005;
    private static final int REQUEST_APP_SETTINGS = 1006;
    private static final long SCAN_DELAY_MS = 200;
    private String[] requiredPermissions = {Manifest.permission.CAMERA};

    /**
     * Set when the settings page is launched and cleared in onActivityResult, so a second launch
     * can't happen while one is still open.
     */
    private boolean settingsOpened = false;
    /**
     * Keeps the denial dialog from stacking within one request cycle; requestCameraPermission
     * resets it so a later denial can show the dialog again.
     */
    private boolean permissionDialogShown = false;
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.seekTo(0);
        }
    };
    /**
     * Whole-string match: 3–7 capitals, six digits and five capitals joined by hyphens, e.g.
     * "ABCD-123456-QWERT" passes while "AB-123456-QWERT" fails (only two letters).
     */
    public static final String DEVICE_ID_PATTERN = "^[A-Z]{3,7}-\\d{6}-[A-Z]{5}$";

    /**
     * Lays a view of status-bar height over the top of the decor view, coloured R.color.translate,
     * so content drawn under the translucent status bar gets a backdrop; requestWindowFeature only
     * works before content is set.
     */
    private void addStatusBarPadding() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= 19) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup content = (ViewGroup) this.getWindow().getDecorView();
            View fakeStatusBar = new View(this.getWindow().getContext());
            int statusBarHeight = BaseActivity.getStatusBarHeight(this.getWindow().getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            lp.gravity = Gravity.TOP;
            fakeStatusBar.setLayoutParams(lp);
            fakeStatusBar.setBackgroundColor(getResources().getColor(R.color.translate));
            content.addView(fakeStatusBar);
        }
    }

    /**
     * Cancel closes the scanner; the positive button hands off to the settings page; the flag is
     * set after show() so further denials in the same cycle are ignored.
     */
    private void showPermissionDialog() {
        if (permissionDialogShown) {
            return;
        }

        new AlertDialog.Builder(ScanActivity.this)
                .setTitle("权限申请")
                .setMessage("P6SLite需要相机权限才可以正常使用二维码扫描")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openAppSettings();
                    }
                }).show();
        permissionDialogShown = true;
    }

    /**
     * The "package:" data URI opens this app's own details page; its return is routed to
     * onActivityResult under REQUEST_APP_SETTINGS.
     */
    private void openAppSettings() {
        if (settingsOpened) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_APP_SETTINGS);
        settingsOpened = true;
    }

    /**
     * If the camera is already granted, nothing is requested and onRequestPermissionsResult is not
     * called, so the scanner then relies on onStart alone.
     */
    private void requestCameraPermission() {
        permissionDialogShown = false;
        permissionsToRequest.clear();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(requiredPermissions[0]);
        }
        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * On Lollipop+ the layout extends under a fully transparent status bar; on KitKat only the
     * translucent flag is available.
     */
    protected void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Runtime permissions exist only from API 23; below that the install-time grant is enough.
     */
    public void requestPermissionsIfNeeded() {
        if (Build.VERSION.SDK_INT < 23) return;
        requestCameraPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_CANCELED:
                break;
            // Back from settings: the flag is cleared and the permission checked again; if it is
            // still missing, onRequestPermissionsResult shows the dialog again.
            case REQUEST_APP_SETTINGS:
                settingsOpened = false;
                requestCameraPermission();
                break;
            // 100 is the request code onClick uses for DeviceAddActivity; its "DID" is passed on
            // with result 200. When data is null (the user backed out), the scanner stays open.
            case 100:
                if (data != null) {
                    String id = (String) data.getExtras().get("DID");
                    Intent intent = new Intent();
                    intent.putExtra("DID", id);
                    setResult(200, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the bottom layout is registered with this listener.
        if (view.getId() == R.id.rl_bottom) {
            Intent intent = new Intent(this, DeviceAddActivity.class);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {

        // Must run before setContentView, because window features can't be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);

        this.setContentView(R.layout.activity_scan);

        // The permission result arrives asynchronously, after zxingView has been bound below, so
        // the callback can use it.
        requestPermissionsIfNeeded();
        setTransparentStatusBar();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom);


        backButton = (ImageView) findViewById(R.id.iv_left_back);
        backButton.setImageResource(R.drawable.top_back_left_selector);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Kept for getUriFromIntent, which queries through this reference.
        activity = this;
        zxingView = (ZXingView) findViewById(R.id.zxingview);
        zxingView.setDelegate(this);
        bottomLayout.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // g is called before super.onDestroy while the view is still attached.
        zxingView.onDestroy();
        super.onDestroy();
    }
    // 监听返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Result 0 tells the caller nothing was scanned.
                setResult(RESULT_CANCELED);
                finish();
                return true;

            // Camera and focus keys are consumed here so the system does not act on them while
            // scanning.
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                return true;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released synchronously and then dropped, so a later pause won't release it twice.
        if (scanner != null) {
            scanner.quitSynchronously();
            scanner = null;
        }

    }
	
	@Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // lastScanResult holds the last rejected value; the identical code seen again just
        // restarts scanning via k and m without another toast. It starts as "", so the first scan
        // is always checked.
        if ((lastScanResult.equals(result.contains(",") ? result.split(",")[0] : result))) {
            zxingView.startCamera();
            zxingView.startSpotAndShowRect();
            return;
        } else {
            Intent resultIntent = new Intent();
            // Only the text before the first comma is kept, e.g. "ABCD-123456-QWERT,extra" becomes
            // "ABCD-123456-QWERT".
            if (result.contains(",")) {
                result = result.split(",")[0];
            }
            // A rejected value is remembered, so the toast appears once per distinct bad code
            // rather than on every frame.
            if (!result.matches(DEVICE_ID_PATTERN)) {
                lastScanResult = result;
                ToastUtil.showToast(this, getString(R.string.device_add_by_qrcode_format_tip));
                zxingView.startCamera();
                zxingView.startSpotAndShowRect();
                return;
            }
            // The caller receives the ID in extra "content" with result code 200, the same code
            // used for manual entry.
            resultIntent.putExtra("content", result);
            this.setResult(200, resultIntent);
            finish();
        }
    }

    private String lastScanResult = "";

    @Override
    public void onScanQRCodeOpenCameraError() {

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // Any denied entry shows the dialog and stops; each granted entry calls k and m.
                // An empty array (an interrupted request) does nothing.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog();
                        return;
                    } else {
                        zxingView.startCamera();
                        zxingView.startSpotAndShowRect();
                        continue;
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Forces portrait on every resume; the orientation is checked first so that an activity
        // already in portrait is not asked again.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with n in onStop, so scanning runs only while the activity is visible.
        zxingView.startCamera();
        zxingView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        zxingView.stopCamera();
        super.onStop();
    }

    public Uri getUriFromIntent(Intent intent) {
        Uri uri = intent.getData();
        String type = intent.getType();

        if (uri.getScheme().equals("file") && type != null && (type.contains("image/"))) {
            String path = uri.getEncodedPath();
            if (path != null) {
                path = Uri.decode(path);
                ContentResolver cr = activity.getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(").append(MediaStore.Images.ImageColumns.DATA)
                        .append("=").append("?").append(")");
                Cursor cur = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID},
                        buff.toString(), new String[]{path}, null);
                int index = 0;
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    index = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                }
                cur.close();
                if (index != 0) {
                    Uri uri_temp = Uri
                            .parse("content://media/external/images/media/"
                                    + index);
                    if (uri_temp != null) {
                        uri = uri_temp;
                    }
                }
            }
        }

        return uri;
    }

    /**
     * Compiles the pattern on each call and requires the whole string to match, just as
     * String.matches does.
     */
    private static boolean matchesPattern(String patternStr, String targetStr) {
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(targetStr);
        return matcher.matches();
    }

}
