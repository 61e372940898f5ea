/*
 * Plays back one locally recorded video file through the DevicesManage SDK, rendering frames into
 * a Monitor view that replaces the still thumbnail once the user presses play. The SDK reports
 * playback timestamps to this activity through updateMoreDataAVInfoDate. Each timestamp is made
 * relative to the first one and handed to progressHandler, which moves the visible seek bar.
 * Dragging a seek bar sets the seeking flag so incoming timestamps are ignored, then seeks and
 * shows a wait dialog that the next timestamp dismisses. The same file can be shared, exported to
 * the camera folder or deleted, and orientation changes swap between separate portrait and
 * landscape control sets.
 */
package com.megvii.cubelive.activity;

import com.nostra13.universalimageloader.core.ImageLoader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.view.TapGestureDetector;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.cubelive.util.ThreadPoolManager;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.fragment.PlayBackFragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ProtocolPlayActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, IAVListener{

    private ImageView ivLeftBack;
    private TextView tvTopDate, tvTopTime;
    private Monitor monitor;
    private ImageView videoImage;
    private LinearLayout shareLayout;
    private RelativeLayout delLayout;
    private LinearLayout exportLayout;

    private String videoUrl;
    private String imageUrl;

    /**
     * Action broadcast after the video and its thumbnail are deleted, so other screens listening
     * for it can refresh their file lists.
     */
    public static final String DEL_VIDEO_SUCCESS_ACTION="MP4PlayActivity_DEL_VIDEO_SUCCESS";

    //是否横屏显示
    private boolean landscape = false;
    //上方的date部分
    private RelativeLayout videoHeader;
    //底部播放时间部分
    private LinearLayout bottomBar;
    private RelativeLayout landModeChangeLayout;

    private String deviceName = "";
    private boolean audioOn = false;

    private ImageButton playButton;

    private ViewGroup rootView;
    private View statusBarView;
    private SeekBar seekBar;
    private TextView currTimeText;
    private TextView countTimeText;
    private ImageButton screenShotButton;
    private ImageButton audioButton;

    private LinearLayout seekBarLayout;

    //横屏播放界面控制
    private LinearLayout landSeekBarLayout;
    private LinearLayout landShareLayout;
    private LinearLayout landExportLayout;
    private LinearLayout landDelLayout;

    private ImageView landBackImage;
    private TextView landTvTopDate;
    private SeekBar landSeekBar;
    private TextView landCurrTimeText;
    private TextView landCountTimeText;


    private String deviceId;

    /**
     * Timestamp of the first playback callback, used as the zero point for the seek bars; 0 means
     * it has not been captured yet.
     */
    private int firstSecond = 0;
    private Dialog dialog;

    /**
     * MSG_UPDATE_PROGRESS is used by both handlers: progressHandler treats it as a redraw,
     * timeoutHandler treats it as the start of a five second wait.
     */
    private static final int MSG_UPDATE_PROGRESS = 100;
    private static final int MSG_REQUEST_TIMEOUT = 120;

    /**
     * Playback position relative to firstSecond, written by the timestamp callback and read by
     * progressHandler.
     */
    private int currentSecond;
    /**
     * True while a seek bar is being dragged; the timestamp callback returns at once while it is
     * set.
     */
    private boolean seeking = false;

    /**
     * When the SDK signals the end of local playback, this puts the screen back in its idle state
     * so that the next play press starts a fresh playback.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.LOCAL_PLAYBACK_FINISH":
                    videoImage.setVisibility(View.VISIBLE);
                    monitor.setVisibility(View.INVISIBLE);
                    playButton.setBackground(getResources().getDrawable(R.drawable.play_narmal_small));
                    // Clearing the frame buffer makes the screenshot and audio buttons do nothing
                    // until a new playback produces a frame.
                    monitor.m_yuvDatas = null;
                    currTimeText.setText(formatTime(0));
                    seekBar.setProgress(0);
                    landCurrTimeText.setText(formatTime(0));
                    landSeekBar.setProgress(0);
                    currentSecond=0;
                    AppHelper.dismissDialog(dialog);
                    break;


            }
        }
    };


    @Override
    public void onClick(View v) {
        // Returns early when ClickThrottle.isRapidClick() reports true, so a double tap cannot,
        // for example, open two dialogs or toggle play twice.
        if (ClickThrottle.isRapidClick()){
            return;
        }
        switch (v.getId()) {
            case R.id.ll_del_photo:
            case R.id.land_ll_del_photo:
                //删除文件
                new AlertDialog.Builder(this)
                        .setMessage(R.string.my_file_management_delect_tip)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both paths are read from the intent; deletion, the broadcast and
                                // finishing run only when both are present, otherwise the dialog
                                // just closes.
                                if (videoUrl != null && imageUrl != null) {
                                    deleteLocalFile(imageUrl);
                                    deleteLocalFile(videoUrl);
                                    broadcastDeleteSuccess();//删除文件成功则发送消息
                                    finish();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            case R.id.ll_share_photo:
            case R.id.land_ll_share_photo:
                File file = new File(videoUrl);
                Uri uri;
                if (Build.VERSION.SDK_INT >= 24) {
                    // The authority built here has to match the one declared for the FileProvider,
                    // or getUriForFile throws.
                    uri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileProvider", file);
                } else {
                    uri = Uri.fromFile(new File(videoUrl));
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("audio/*");
                intent = Intent.createChooser(intent, getString(R.string.my_file_management_share));
                this.startActivity(intent);
                break;
            case R.id.ll_export_photo:
            case R.id.land_ll_export_photo:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.export_files)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The progress dialog is created on first use only and reused
                                // after that; it cannot be cancelled by the user.
                                if (ProtocolPlayActivity.this.dialog==null){
                                    ProtocolPlayActivity.this.dialog=new Dialog(ProtocolPlayActivity.this, R.style.CommonDialogStyle);
                                    ProtocolPlayActivity.this.dialog.setContentView(R.layout.dialog_layout);
                                    ProtocolPlayActivity.this.dialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                                    ProtocolPlayActivity.this.dialog.setCancelable(false);
                                }
                                ProtocolPlayActivity.this.dialog.show();
                                // Starts the five second timeout watch on the progress dialog
                                // before the copy begins.
                                timeoutHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                                exportFile();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            case R.id.iv_left_back:
            case R.id.land_iv_left_back:
                finish();
                break;
            case R.id.playBtn:
                // Branches on the value returned by isLocalPlaying: 0 starts playback, 1 pauses
                // it, and any other value resumes from pause.
                int state = DevicesManage.getInstance().isLocalPlaying(deviceId);
                switch (state) {
                    case 0: {
                        videoImage.setVisibility(View.GONE);
                        monitor.setVisibility(View.VISIBLE);
                        monitor.setDID(deviceId);
                        monitor.setMchannel(0);
                        // Channel 0 delivers video frames to the Monitor view.
                        DevicesManage.getInstance().regAVListenerPlayBack(deviceId, 0, monitor);
                        // Channel 10000 routes the SDK's data callbacks, including
                        // updateMoreDataAVInfoDate, to this activity, which drives the seek bars.
                        DevicesManage.getInstance().regAVListenerPlayBack(deviceId, 10000, this);
                        DevicesManage.getInstance().startLocalPalyBack(deviceId, videoUrl);
                        playButton.setBackground(getResources().getDrawable(R.drawable.local_playback_controlbar_pause));

                        //播放默认开启音频
                        DevicesManage.getInstance().setLocalPlayAudio(deviceId, true);
                        break;
                    }
                    // While playing, a press pauses playback and swaps the icon back to play.
                    case 1: {
                        DevicesManage.getInstance().setLocalPause(deviceId, true);
                        playButton.setBackground(getResources().getDrawable(R.drawable.play_narmal_small));
                        break;

                    }
                    // Any other value returned by isLocalPlaying is handled as paused: playback
                    // resumes and the pause icon is shown again.
                    default: {

                        DevicesManage.getInstance().setLocalPause(deviceId, false);
                        playButton.setBackgroundResource(R.drawable.local_playback_controlbar_pause);
                        playButton.setBackground(getResources().getDrawable(R.drawable.local_playback_controlbar_pause));
                    }
                    break;
                }
                break;
            case R.id.screenShotBtn: {
                // The screenshot is built from the last YUV frame the Monitor received; with no
                // frame yet, nothing happens.
                if (monitor.m_yuvDatas == null) {
                    return;
                }
                Bitmap bm = Monitor.convertBitmap(monitor.m_yuvDatas, monitor.m_width, monitor.m_height);
                saveSnapshot(this, deviceId, 0, bm);
            }
            break;
            case R.id.audioBtn:
                // Audio can only be toggled once a frame exists, that is, after playback has
                // actually started.
                if (monitor.m_yuvDatas == null) {
                    return;
                }
                if (audioOn) {
                    audioOn = false;
                    DevicesManage.getInstance().setLocalPlayAudio(deviceId, false);
                    audioButton.setSelected(false);
                } else {
                    audioOn = true;
                    DevicesManage.getInstance().setLocalPlayAudio(deviceId, true);
                    audioButton.setSelected(true);
                }
                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This is called only if the activity handles orientation changes itself; the layout is
        // then rearranged in place rather than recreated.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterLandscape();
        } else {
            exitLandscape();
        }

    }


    /**
     * Watches the shared progress dialog: a MSG_UPDATE_PROGRESS message schedules a check five
     * seconds later, and if the dialog is still showing then, it is closed with a timeout toast.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog.isShowing()) {
                                timeoutHandler.sendEmptyMessage(MSG_REQUEST_TIMEOUT);
                            }

                        }
                    }, 5000);

                    break;
                // Only acts if the dialog is still visible, so a dialog already closed by the
                // export or by a timestamp callback produces no toast.
                case MSG_REQUEST_TIMEOUT:
                    if (dialog.isShowing()) {
                        Toast.makeText(ProtocolPlayActivity.this, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
                        AppHelper.dismissDialog(dialog);
                    }
                    break;
            }

        }
    };

    /**
     * Copies the video into MediaManager.cameraDir on a worker thread, then on the main thread asks
     * the media scanner to index the copy, closes the progress dialog and shows whether the copy
     * succeeded.
     */
    private void exportFile() {
        // The name kept is everything after "videos" plus one separator, seven characters in all;
        // for example ".../videos/abc.mp4" gives "abc.mp4" appended to cameraDir.
        final String export = MediaManager.cameraDir + videoUrl.substring(videoUrl.indexOf("videos") + 7);
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final boolean copied = copyFile(videoUrl, export);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanMediaFile(ProtocolPlayActivity.this, export);

                        AppHelper.dismissDialog(dialog);
                        ToastUtil.showToast(ProtocolPlayActivity.this, getString(copied ? R.string.export_files_success : R.string.export_files_fail));
                    }
                });
            }
        });
    }

    /**
     * Sent through the application context, so receivers registered there get it even though this
     * activity finishes straight after.
     */
    private void broadcastDeleteSuccess() {
        Intent intent = new Intent();
        intent.setAction(DEL_VIDEO_SUCCESS_ACTION);
        MyApplication.app.sendBroadcast(intent);
    }

    /**
     * setupWindow must run before setContentView, because requestWindowFeature is only allowed
     * before content is set. findViews must run before initView, which uses the views it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_protocol_play);
        findViews();
        initView();
    }

    /**
     * Unregisters the finish receiver, detaches the Monitor from channel 0 and stops local
     * playback for this device.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playbackReceiver != null)
            unregisterReceiver(playbackReceiver);
        DevicesManage.getInstance().unregAVListenerPlayBack(deviceId, 0, monitor);
        DevicesManage.getInstance().stopLocalPalyBack(deviceId);
    }

    /**
     * Fires both for user drags and for programmatic setProgress calls, so both time labels follow
     * either bar.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currTimeText.setText(formatTime(progress));
        landCurrTimeText.setText(formatTime(progress));
        Log.e("test_seekPosition", "onProgressChanged " + seekBar.getProgress() + "  " + progress);
    }

    /**
     * Tells the SDK a seek is in progress and blocks timestamp updates so the bar does not jump
     * under the finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
        DevicesManage.getInstance().setlocalPlaySeek(deviceId, true);
        Log.e("test_seekPosition", "onStartTrackingTouch " + seekBar.getProgress());
    }

    /**
     * Seek bar positions are relative, so firstSecond is added back to get the SDK's absolute
     * time; for example, first timestamp 1000 and bar at 30 seeks to 1030.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        DevicesManage.getInstance().setlocalPlaySeek(deviceId, false);
        // The seek is sent only while playing (state 1); when paused or stopped the bar just moves
        // without seeking.
        if (DevicesManage.getInstance().isLocalPlaying(deviceId)==1){
            DevicesManage.getInstance().localPlaySeekToTime(deviceId, seekBar.getProgress()+firstSecond);
            // Drops any pending redraw so a stale position cannot overwrite the bar just set.
            progressHandler.removeMessages(MSG_UPDATE_PROGRESS);

            // Shows the wait dialog; the next timestamp callback after the seek dismisses it.
            dialog.show();

        }

        Log.e("test_seekPosition", "onStopTrackingTouch " + (seekBar.getProgress()+firstSecond) +" "+seekBar.getProgress());
        seeking=false;
    }

    /**
     * Applies currentSecond to the seek bar and time label of the visible orientation only; the
     * hidden bar keeps its old value until an update arrives while it is shown.
     */
    private Handler progressHandler=new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    if (landscape){
                        landCurrTimeText.setText(formatTime(currentSecond));
                        landSeekBar.setProgress(currentSecond);
                    }else {
                        currTimeText.setText(formatTime(currentSecond));
                        seekBar.setProgress(currentSecond);
                    }
                    break;

            }
        }
    };

    @Override
    public void updateAVInfo(String in_did, int in_iCh, int in_nVideoWidth, int in_nVideoHeight, String in_szVideoBitRate) {

    }

    @Override
    public void updateMoreDataAVInfo(String in_ydid, int in_Ich, byte[] data, int datalen, int nVideoWidth, int nVideoHeight, int videoStride, int frameType, int in_iMsec) {

    }


    /**
     * Receives playback timestamps from the SDK. Each one dismisses the seek or export wait
     * dialog, is turned into a relative position and is handed to progressHandler to redraw.
     */
    @Override
    public void updateMoreDataAVInfoDate(String in_ydid, int in_Ich, int in_iMsec, byte in_byDataType) {
        if (seeking)return;
        AppHelper.dismissDialog(dialog);
        // The first timestamp becomes the zero point. For example, with a first value of 1000 and
        // a later value of 1030, currentSecond becomes 30.
        if (firstSecond==0){
            firstSecond = in_iMsec;
            Log.e("test_seekbar", "firstSec = "+firstSecond + "");
        }
        currentSecond=in_iMsec-firstSecond;
        progressHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        Log.e("test_seekbar", "m_curTimes = "+currentSecond + " in_iMsec = "+in_iMsec);


    }

    @Override
    public void updateMoreYUVFrame(String in_ydid, int in_Ich, byte[] data, int datalen, int width, int height, String timestamp) {

    }

    @Override
    public void updateMoreVFrame(String in_ydid, int in_Ich, Bitmap bmap) {

    }


    /**
     * Wires listeners and reads the file's details from the intent and from the video path. It
     * also sizes the video area for the current orientation and creates the shared dialog. Views
     * not found by findViews, such as the seek bars, are looked up here.
     */
    private void initView() {
        ivLeftBack.setImageResource(R.drawable.top_back_left_selector);
        ivLeftBack.setOnClickListener(this);

        playButton.setOnClickListener(this);
        screenShotButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        // The seek bars and time labels are looked up here rather than in findViews, so they are
        // null until initView has run.
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        currTimeText = (TextView) findViewById(R.id.curr_time);
        countTimeText = (TextView) findViewById(R.id.count_time);
        landShareLayout.setOnClickListener(this);
        landExportLayout.setOnClickListener(this);
        landDelLayout.setOnClickListener(this);

        landBackImage.setImageResource(R.drawable.top_back_left_selector);
        landBackImage.setOnClickListener(this);
        landSeekBar = (SeekBar) findViewById(R.id.land_seekBar);
        landCurrTimeText = (TextView) findViewById(R.id.land_curr_time);
        landCountTimeText = (TextView) findViewById(R.id.land_count_time);

        // Both paths are required extras; the parsing below uses videoUrl directly.
        videoUrl = getIntent().getStringExtra("VIDEO_URL");
        imageUrl = getIntent().getStringExtra("IMAGE_URL");

        // Parsing relies on the first underscore in the whole path being the one after the device
        // id, so no folder in the path may contain one.
        int start = videoUrl.indexOf("_");
        // The ten characters after that underscore become the date with underscores turned into
        // slashes; for example, a segment "aaaa_bb_cc" becomes "aaaa/bb/cc".
        String date = videoUrl.substring(start + 1, start + 11).replace("_", "/");
        // Skips the separator after the date and takes five characters as the time; for example,
        // "hh_mm" becomes "hh:mm".
        String time = videoUrl.substring(start + 12, start + 17).replace("_", ":");

        tvTopDate.setText(date);
        tvTopTime.setText(time);
        landTvTopDate.setText(date + " " + time);

        // Takes the text between "_deviceName" (11 characters) and the last dot; for example,
        // "..._deviceNameCam1.mp4" gives "Cam1". The result is passed on when screenshots are
        // saved.
        deviceName = videoUrl.substring(videoUrl.indexOf("_deviceName") + 11, videoUrl.lastIndexOf("."));
        // The device id is the file name up to its first underscore, and it keys every
        // DevicesManage call in this activity.
        deviceId = videoUrl.substring(videoUrl.lastIndexOf("/") + 1, videoUrl.indexOf("_"));


        // Shows the stored thumbnail until playback starts and replaces it with the Monitor.
        ImageLoader.getInstance().displayImage("file://" + imageUrl, videoImage);

        registerPlaybackReceiver();
        shareLayout.setOnClickListener(this);
        delLayout.setOnClickListener(this);
        exportLayout.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        landSeekBar.setOnSeekBarChangeListener(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The SDK's total duration sets the range of both seek bars, in the same units as the
        // timestamps and formatTime.
        int max = DevicesManage.getInstance().getLocalPlayTotolTime(deviceId, videoUrl);
        seekBar.setMax(max);
        countTimeText.setText(formatTime(max));
        currTimeText.setText(formatTime(0));

        landSeekBar.setMax(max);
        landCountTimeText.setText(formatTime(max));
        landCurrTimeText.setText(formatTime(0));
        gestureDetector = new TapGestureDetector(this, gestureListener);

        // In landscape a single tap goes to the gesture detector to toggle the overlay controls.
        // Zoom is switched off on every touch before the event reaches the Monitor.
        monitor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (landscape) {
                    gestureDetector.onTouchEvent(event);
                }
                monitor.support_zoom = false;
                return monitor.onTouchEvent(event);
            }
        });
        //计算高度
        final DisplayMetrics dm = new DisplayMetrics();
        // In portrait the short side is the width, in landscape the height, so screenDimension
        // holds the screen's short side either way.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        RelativeLayout.LayoutParams monitorPar = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        monitorPar.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Portrait gives the video a 4:3 box; for example, a width of 1080 gives a height of 810.
        if (PlayBackFragment.isPortrait(this)) {
            screenDimension = dm.widthPixels;
            monitorPar.height = screenDimension * 3 / 4;
        } else {
            screenDimension = dm.heightPixels;
            monitorPar.height = ViewGroup.LayoutParams.MATCH_PARENT;
            enterLandscape();

        }

        monitorPar.addRule(RelativeLayout.CENTER_IN_PARENT);
        monitor.setLayoutParams(monitorPar);
        videoImage.setLayoutParams(monitorPar);
        // Stored for setPortraitLayout, which reapplies the same 4:3 height when returning from
        // landscape.
        landHeight = screenDimension * 3 / 4;

        // The same non-cancellable dialog serves as the seek wait indicator and the export
        // progress indicator.
        if (this.dialog==null){
            this.dialog=new Dialog(ProtocolPlayActivity.this, R.style.CommonDialogStyle);
            this.dialog.setContentView(R.layout.dialog_layout);
            this.dialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            this.dialog.setCancelable(false);
        }
    }





    /**
     * Looks up the views from activity_protocol_play; it has to run after setContentView and
     * before initView.
     */
    private void findViews() {
        ivLeftBack = (ImageView) findViewById(R.id.iv_left_back);
        tvTopDate = (TextView) findViewById(R.id.tv_top_date);
        tvTopTime = (TextView) findViewById(R.id.tv_top_time);
        monitor = (Monitor) findViewById(R.id.single_monitor);
        videoImage = (ImageView) findViewById(R.id.id_video_image);
        shareLayout = (LinearLayout) findViewById(R.id.ll_share_photo);
        delLayout = (RelativeLayout) findViewById(R.id.ll_del_photo);
        exportLayout = (LinearLayout) findViewById(R.id.ll_export_photo);
        videoHeader = (RelativeLayout) findViewById(R.id.video_header);
        bottomBar = (LinearLayout) findViewById(R.id.fl_bottom);
        landModeChangeLayout = (RelativeLayout) findViewById(R.id.land_fl_mode_change);
        playButton = (ImageButton) findViewById(R.id.playBtn);

        screenShotButton = (ImageButton) findViewById(R.id.screenShotBtn);  //抓拍照片
        audioButton = (ImageButton) findViewById(R.id.audioBtn);  //音频

        //控制进度条
        seekBarLayout = (LinearLayout) findViewById(R.id.ll_seekbar);  //seek设置时间

        landSeekBarLayout = (LinearLayout) findViewById(R.id.land_ll_seekbar);  //seek设置时间
        landShareLayout = (LinearLayout) findViewById(R.id.land_ll_share_photo);
        landExportLayout = (LinearLayout) findViewById(R.id.land_ll_export_photo);
        landDelLayout = (LinearLayout) findViewById(R.id.land_ll_del_photo);
        landBackImage = (ImageView) findViewById(R.id.land_iv_left_back);
        landTvTopDate = (TextView) findViewById(R.id.land_tv_top_date);
    }

    /**
     * Removes the coloured status bar strip added by setupWindow, goes fullscreen and switches to
     * the landscape overlay and seek bar. It also sets landscape, which progressHandler and
     * toggleControls check.
     */
    private void enterLandscape() {
        rootView.removeView(statusBarView);

        MyApplication.setFullscreen(this, true);

        setLandscapeLayout();

        videoHeader.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);

        seekBarLayout.setVisibility(View.GONE);
        landModeChangeLayout.setVisibility(View.VISIBLE);

        //控制seek
        landSeekBarLayout.setVisibility(View.VISIBLE);
        landscape = true;

    }

    /**
     * Reverses enterLandscape: it puts the status bar strip back, leaves fullscreen and restores
     * the 4:3 portrait box and the portrait controls.
     */
    private void exitLandscape() {
        rootView.addView(statusBarView);

        MyApplication.setFullscreen(this, false);

        setPortraitLayout();

        videoHeader.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);

        landModeChangeLayout.setVisibility(View.GONE);
        //控制seek
        landSeekBarLayout.setVisibility(View.GONE);

        seekBarLayout.setVisibility(View.VISIBLE);
        landscape = false;

    }


    /**
     * Listens for the SDK's local playback finish action; the receiver is unregistered in
     * onDestroy.
     */
    private void registerPlaybackReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.LOCAL_PLAYBACK_FINISH");
        registerReceiver(playbackReceiver, intentFilter);
    }


    /**
     * Removes the title bar and, from KitKat, makes the status bar translucent. It covers that
     * area with a strip in the activity background colour, sized to the status bar height.
     */
    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // The decor view and the strip are kept in fields because enterLandscape and
            // exitLandscape remove and re-add the strip.
            rootView = (ViewGroup) getWindow().getDecorView();
            statusBarView = new View(getWindow().getContext());
            int statusBarHeight = BaseActivity.getStatusBarHeight(getWindow().getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            params.gravity = Gravity.TOP;
            statusBarView.setLayoutParams(params);
            statusBarView.setBackgroundColor(getResources().getColor(R.color.activity_bg));
            rootView.addView(statusBarView);
        }
    }

    /**
     * The screen's short side in pixels, captured once in initView.
     */
    private int screenDimension;

    /**
     * Portrait video height, three quarters of screenDimension.
     */
    private int landHeight;

    /**
     * In landscape the video fills its parent in both directions.
     */
    private void setLandscapeLayout() {

        RelativeLayout.LayoutParams monitorPar = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        monitorPar.addRule(RelativeLayout.CENTER_IN_PARENT);
        monitor.setLayoutParams(monitorPar);
        videoImage.setLayoutParams(monitorPar);
    }

    /**
     * Uses the 4:3 height computed in initView, so the portrait box keeps the same size after any
     * number of rotations.
     */
    private void setPortraitLayout() {
        RelativeLayout.LayoutParams monitorPar = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        monitorPar.height = landHeight;
        monitorPar.addRule(RelativeLayout.CENTER_IN_PARENT);
        monitor.setLayoutParams(monitorPar);
        videoImage.setLayoutParams(monitorPar);
    }

    /**
     * Formats a count as hh:mm:ss; for example, 3725 gives 3725 / 3600 = 1 hour, 3725 / 60 % 60 =
     * 2 minutes, 3725 % 60 = 5 seconds, so "01:02:05".
     */
    private static String formatTime(int time) {
        int mSec = time % 60;
        int mMin = time / 60 % 60;
        return String.format("%02d:%02d:%02d", time / 3600, mMin, mSec);
    }


    /**
     * The boolean returned by File.delete is not checked; the delete flow goes on to broadcast and
     * finish either way.
     */
    private void deleteLocalFile(String url) {

        File file = new File(url);
        file.delete();
    }

    //复制单个文件
    public boolean copyFile(String oldPath, String newPath) {
        // Streams the file through a 5 KB buffer; if the source does not exist nothing is written.
        // Any exception is logged and reported, not rethrown. Returns true only for a whole copy.
        try {
            int byteread = 0; // 读取的字节数
            InputStream inStream = null;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                inStream = new FileInputStream(oldPath); //读入原文件
                BufferedInputStream bis = new BufferedInputStream(inStream);

                FileOutputStream out = new FileOutputStream(newPath);
                BufferedOutputStream fos = new BufferedOutputStream(out);
                byte[] buffer = new byte[5 * 1024];
                while ((byteread = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteread);
                }
                fos.flush();
                bis.close();
                fos.close();
                inStream.close();
                out.close();
                return true;
            }  //if end
        } catch (Exception e) {
            Log.e("copyFile", "复制单个文件操作出错");
            LogUtil.reportException(e);
        }
        return false;
    }//copyFile end

    /**
     * Asks the media scanner to index the exported copy so it shows up in gallery apps; it does
     * nothing if the file is absent.
     */
    private static void scanMediaFile(Context ctx, String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filePath));
        scanIntent.setData(uri);
        ctx.sendBroadcast(scanIntent);
    }
    /**
     * Shows a no-storage toast when external storage is not mounted. Otherwise the bitmap is saved
     * through MediaManager under the device id, channel and parsed device name, and a toast
     * reports success or failure.
     */
    private void saveSnapshot(
            Context context, String currentDid, int channel, Bitmap bm) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            ToastUtil.showToast(this, this.getText(R.string.device_liveview_no_sdcard).toString());
            return;
        }
        if (MediaManager.saveScreenshot(context, currentDid, channel, bm, deviceName)) {
            ToastUtil.showToast(this, this.getText(R.string.tips_snapshot_ok).toString());
        } else {
            ToastUtil.showToast(this, this.getText(R.string.tips_snapshot_failed).toString());
        }
    }

    private TapGestureDetector gestureDetector;
    /**
     * onSingleTapUp is the only gesture that does anything here; the detector is fed touches only
     * in landscape.
     */
    private TapGestureDetector.SimpleGestureListener gestureListener = new TapGestureDetector.SimpleGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            toggleControls();
            return super.onSingleTapUp(e);
        }
    };

    /**
     * Shows or hides the landscape overlay and its seek bar together, using the overlay's
     * visibility as the current state; in portrait it does nothing.
     */
    public void toggleControls() {
        if (this.landscape) {
            if (landModeChangeLayout.getVisibility() == View.VISIBLE) {
                landModeChangeLayout.setVisibility(View.GONE);
                landSeekBarLayout.setVisibility(View.GONE);
            } else {
                landModeChangeLayout.setVisibility(View.VISIBLE);
                landSeekBarLayout.setVisibility(View.VISIBLE);
            }
        }

    }

}
