/*
 * Screen that lists saved alarm voice clips and records new ones with a press-and-hold button. A
 * touch-down checks permissions, then startRecord starts an AudioCapturer on a pool thread,
 * and a one-second Timer posts ticks to uiHandler to count seconds. Releasing the button, pausing,
 * or reaching ten seconds runs the stop path, finishRecord and stopRecord.
 * onRecordFinished then deletes the files (cancelled or under one second) or adds an
 * AlarmVoiceInfo, re-sorts the list, persists it as JSON in UserPreferences and refreshes the
 * adapter. Tapping a row plays its .pcm file, while rename and swipe-delete keep both audio files
 * in step with the stored list.
 */
package com.megvii.cubelive.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.AlarmVoiceAdapter;
import com.megvii.cubelive.bean.AlarmVoiceInfo;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.AudioCapturer;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.DateUtils;
import com.megvii.cubelive.util.DownloadStopper;
import com.megvii.cubelive.util.InputMethodUtils;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.PcmPlayer;
import com.megvii.cubelive.util.StoragePaths;
import com.megvii.cubelive.util.ThreadPoolManager;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.view.TitleBarViews;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.functions.Consumer;

/**
 * initContent replaces voiceInfos with the stored list, and initViews builds the adapter from
 * voiceInfos, so the list must be loaded before initViews runs or the adapter starts from the
 * empty default.
 */
public class AlarmVoiceActivity extends BaseActivity {


    /**
     * Log TAG
     */
    private static final String TAG = "AlarmVoiceActivity";
    /**
     * Upward finger travel in pixels above the record button's top edge beyond which ACTION_MOVE
     * switches to the cancel state; for example y = -60 cancels, while y = -30 or any positive y
     * keeps recording.
     */
    protected static final float CANCEL_SLIDE_DISTANCE = 50;
    private FrameLayout emptyLayout;
    private FrameLayout recordingLayout;
    private TextView timeText;
    private ImageView recImage;
    private TextView tipText;
    private TextView recButtonText;
    private SwipeRecyclerView voiceList;
    private FrameLayout recordButtonLayout;
    /**
     * Clip list handed to the adapter; it is written back to preferences after every add, rename
     * and delete.
     */
    private List<AlarmVoiceInfo> voiceInfos = new ArrayList<>();
    private AlarmVoiceAdapter adapter;
    private String tempValue = "";
    /**
     * Whole seconds of the current recording, bumped by one on each timer tick in uiHandler; a
     * value still under 1 at stop causes the clip to be discarded.
     */
    private int recordSeconds = 0;
    /**
     * A cancelled java.util.Timer cannot be rescheduled, so startTimer creates a
     * fresh one for each recording.
     */
    private Timer timer;
    private long startTime;
    /**
     * True from permission grant until the first stop path runs; each stop path clears it, so
     * release, onPause and the ten-second limit stop capture only once between them.
     */
    private boolean recordRequested = false;
    /**
     * When true as onRecordFinished runs, the new file is deleted instead of saved; the callback
     * clears it and each new recording resets it.
     */
    private boolean discardNextSave = false;
    private String fileName;
    /**
     * Mirrors the overlay's cancel display; finishRecord turns a release while it is true into
     * a discard.
     */
    private boolean cancelState = false;
    private AudioCapturer recorder;
    private String recordFilePath = "";
    /**
     * One player for the whole screen; each new playback first calls stopPlayback, so only one
     * clip plays at a time.
     */
    private PcmPlayer audioPlayer = new PcmPlayer();
    /**
     * Supplies the delete item shown when a row is swiped, sized from R.dimen.dp_80; its click
     * goes through the OnItemMenuClickListener in initViews to showDeleteConfirm.
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu sideMenu, SwipeMenu preseetMenu, int viewType) {
            int width = getResources().getDimensionPixelSize(R.dimen.dp_80);

            SwipeMenuItem deleteItem = new SwipeMenuItem(AlarmVoiceActivity.this).setBackgroundColor(getResources().getColor(R.color.color_FE475C))
                    .setText(getString(R.string.common_delete))
                    .setTextColor(Color.WHITE)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            preseetMenu.addMenuItem(deleteItem);// 添加一个按钮到右侧菜单。
        }
    };
    /**
     * Set only by a touch-down that passes the throttle and size checks, and cleared at the start
     * of every touch event including moves, so a permission result that arrives after the gesture
     * has moved on does not start recording.
     */
    private boolean touchActive = false;

    /**
     * Returns early until initViews has created the adapter. The record button is dimmed to half
     * alpha once 20 clips exist, matching the limit RecordTouchListener enforces on touch-down.
     */
    private void refreshList() {
        if (adapter == null) {
            return;
        }
        if (voiceInfos != null && voiceInfos.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            if (voiceInfos.size() >= 20) {
                recordButtonLayout.setAlpha(0.5f);
            }else{
                recordButtonLayout.setAlpha(1f);
            }
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        adapter.setNewData(voiceInfos);
        adapter.notifyDataSetChanged();
    }

    /**
     * Every touch-down anywhere on the screen first tries to commit a pending rename, so tapping
     * outside the edit field ends editing; the event is then dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            finishRename(ev.getX(), ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Leaving the screen mid-recording counts as a cancel: forcing the cancel state before
     * finishRecord makes the clip be discarded, and stopPlayback then stops any playback.
     */
    @Override
    public void onPause() {
        super.onPause();
        showCancelState(true);
        finishRecord();
        stopPlayback();
    }

    /**
     * Shared stop path for finger release and onPause. A release in the cancel zone, or a
     * recording under one second, sets discardNextSave so onRecordFinished deletes the file. For
     * example, releasing at recordSeconds 0 outside the cancel zone shows the too-short toast and
     * discards; the same release in the cancel zone discards with no toast.
     */
    private void finishRecord() {
        if (cancelState) {
            discardNextSave = true;
        }

        if (recordRequested) {
            // The loading indicator stays up until onRecordFinished dismisses it, or
            // stopRecord does when the recorder is not running.
            showLoading(() -> {

            });
            if (recordSeconds < 1) {
                if (!discardNextSave) {
                    ToastUtil.showToast(this, getString(R.string.alarm_audio_tips2));
                }

                discardNextSave = true;
            }
            stopRecord();
            cancelTimer();
            recordRequested = false;
        }
    }

    /**
     * Reads the stored list from the scoped preference key that saveVoiceInfos writes; an absent
     * or empty value, or a null parse result, yields an empty mutable list, never null.
     */
    private List<AlarmVoiceInfo> loadVoiceInfos() {
        List<AlarmVoiceInfo> voiList = new ArrayList<>();
        UserPreferences prefs = UserPreferences.getInstance();
        String infosStr = prefs.getScopedString("str_data_rec_info");
        if (!TextUtils.isEmpty(infosStr)) {
            voiList = JsonUtil.fromJson(infosStr, new TypeToken<List<AlarmVoiceInfo>>() {
            }.getType());
            if (voiList == null) {
                voiList = new ArrayList<>();
            }
        }

        return voiList;
    }

    /**
     * Starts a new recording: shows the overlay, stops playback, builds the file name from a
     * localized prefix plus a yyyyMMddHHmmss stamp, and launches capture on a pool thread.
     * fileName has no extension; deletion and rename later append .g711u and .pcm to the same
     * base.
     */
    private void startRecord() {
        recordingLayout.setVisibility(View.VISIBLE);
        stopPlayback();
        // Shows the count already reset to zero, as 0:00, before the first tick.
        updateTimeText();
        // startTime also becomes the clip's creation time, which the list is sorted by.
        startTime = System.currentTimeMillis();
        fileName = getString(R.string.intellect_audio_audio) + DateUtils.formatMillis(startTime, "yyyyMMddHHmmss");
        recordFilePath = StoragePaths.getInstance().getAudioG711uDir() + "/" + fileName;
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                recorder = new AudioCapturer();
                recorder.setOnAudioFrameCapturedListener(new AudioCapturer.AudioFrameListener() {
                    @Override
                    public void onRecordStart() {
                        // Capture that starts after the stop path has already run is stopped at
                        // once, and onRecordFinished then discards it.
                        if (!recordRequested) {
                            recorder.stopRecording();
                            return;
                        }
                        // A 100 ms vibration marks the moment capture actually starts.
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(100);
                        // Clears any leftover timer before startTimer starts a new
                        // one, so only one ticks per recording.
                        cancelTimer();
                        startTimer();
                    }

                    @Override
                    public void onAudioFrame(short[] shorts) {

                    }

                    @Override
                    public void onRecordFinished() {
                        dismissLoadingDialog();
                        // Discard path, taken for cancels and for too-short releases flagged in
                        // finishRecord; the flag is cleared so the next recording starts fresh.
                        if (discardNextSave) {
                            discardNextSave = false;
                            String voicePath = StoragePaths.getInstance().getAudioG711uDir() + "/" + fileName;
                            deleteFiles(voicePath);
                            return;
                        }

                        // A recordSeconds of 0 means no tick arrived before capture ended.
                        if (recordSeconds < 1) {
                            //少于一秒不保存
                            String voicePath = StoragePaths.getInstance().getAudioG711uDir() + "/" + fileName;
                            deleteFiles(voicePath);
                            return;
                        }

                        // Duration is the whole seconds counted by the timer, and the directory is
                        // stored as the file path that play, rename and delete build on.
                        AlarmVoiceInfo voiceInfo = new AlarmVoiceInfo(fileName, startTime, recordSeconds, StoragePaths.getInstance().getAudioG711uDir());
                        voiceInfos.add(voiceInfo);
                        //按创建时间倒序排列
                        Collections.sort(voiceInfos, new Comparator<AlarmVoiceInfo>() {
                            @Override
                            public int compare(AlarmVoiceInfo amb1, AlarmVoiceInfo amb2) {
                                return AppHelper.compareLongs(amb2.getCreatTime(), amb1.getCreatTime());
                            }
                        });
                        // Sorting happens before saving, so the stored JSON keeps the order the
                        // list shows.
                        saveVoiceInfos();

                        // Views are touched only on the UI thread. If capture ended without any
                        // stop path running, recordRequested is still true, and the overlay and
                        // timer are cleaned up here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshList();
                                if (recordRequested) {
                                    stopRecord();
                                    cancelTimer();
                                    recordRequested = false;
                                }


                            }
                        });


                    }

                    @Override
                    public void onMaxSizeReached() {

                    }
                });
                recorder.startRecording(recordFilePath);
            }
        });

    }

    /**
     * Posts message 1 to uiHandler after one second and every second after that. uiHandler uses the
     * no-argument Handler constructor while the activity is built, so ticks are handled on that
     * thread's looper and can update views.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                uiHandler.sendMessage(msg);

            }
        }, 1000, 1000);
    }

    /**
     * 停止播放
     */
    private void stopPlayback() {
        // Stops playback and clears the adapter's playing marker and pending auto-clear; it runs
        // before every new playback and every new recording.
        if (audioPlayer != null) {
            audioPlayer.stop();
            startPlaybackProgress(-1, 0);
        }
    }

    /**
     * If the recorder is not running, no onRecordFinished will come to dismiss the loading dialog,
     * so it is dismissed here instead.
     */
    private void stopRecord() {
        // 还原控件状态
        recordingLayout.setVisibility(View.GONE);
        if (recorder != null && recorder.isRecording()) {
            //停止后，会在 onRecordFinished()回调刷新列表
            recorder.stopRecording();
        } else {
            dismissLoadingDialog();
        }

    }


    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }

    }

    /**
     * Serializes the whole list each time and writes it asynchronously under the same key
     * loadVoiceInfos reads.
     */
    private void saveVoiceInfos() {
        UserPreferences prefs = UserPreferences.getInstance();
        String infosStr = JsonUtil.toJson(voiceInfos, 1);
        prefs.putStringAsync("str_data_rec_info", infosStr);
    }

    private void updateTimeText() {
        // For example recordSeconds 7 becomes 7000 ms and is formatted with the m:ss pattern as
        // 0:07.
        String current = DateUtils.formatMillis(recordSeconds * 1000, "m:ss");
        timeText.setText(current);
    }

    /**
     * Message 0 shows a timeout toast; message 1 is a timer tick. On the tick that brings
     * recordSeconds to 10, the stop path runs without setting discardNextSave, so a ten-second
     * clip is saved; clearing recordRequested keeps later ticks from repeating the stop.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(AlarmVoiceActivity.this, getString(R.string.channel_request_timeout));
                    break;
                case 1:
                    ++recordSeconds;
                    updateTimeText();
                    if (recordSeconds >= 10 && recordRequested) {
                        stopRecord();
                        cancelTimer();
                        recordRequested = false;
                    }
                    break;
            }
        }
    };

    @Override
    public void initViews() {


        TitleBarViews.getTopTitle(this).setText(R.string.intellect_audio);
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);

        emptyLayout = findViewById(R.id.fl_empty);
        recordingLayout = findViewById(R.id.fl_recording);
        timeText = findViewById(R.id.tv_rec_time);
        recImage = findViewById(R.id.img_rec);
        tipText = findViewById(R.id.tv_rec_tip);
        recordButtonLayout = findViewById(R.id.fl_btn_rec);
        recButtonText = findViewById(R.id.tv_btn_rec);

        // The button handles raw touch events rather than clicks so it can support press-and-hold
        // with slide-up cancel.
        recordButtonLayout.setOnTouchListener(new RecordTouchListener());

        voiceList = findViewById(R.id.rv_rec_voice_list);
        voiceList.setLayoutManager(new LinearLayoutManager(this));
        voiceList.setSwipeMenuCreator(swipeMenuCreator);
        voiceList.setOnItemMenuClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
                showDeleteConfirm(menuBridge, adapterPosition);
            }
        });


        // Built over the list loaded in initContent.
        adapter = new AlarmVoiceAdapter(voiceInfos);
        adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {

                switch (view.getId()) {
                    case R.id.img_alram_edit:
                        // Only marks the row for editing; the rename is committed by finishRename
                        // on the next touch-down outside the edit view.
                        adapter.setEditingPosition(position);
                        break;
                    case R.id.tv_alarm_voc_upload:
                        Intent intent = new Intent(AlarmVoiceActivity.this, AlarmVoiceUploadActivity.class);
                        // The chosen clip is handed to the upload screen as JSON in an extra.
                        intent.putExtra("str_data_alarm_voc_choose_info", JsonUtil.toJson(voiceInfos.get(position), 1));
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                playVoice(position);
            }
        });

        voiceList.setAdapter(adapter);


        refreshList();
    }

    /**
     * Callers delete the clip's files first; this step only updates the list, storage and views.
     */
    private void removeVoiceInfo(int position) {
        voiceInfos.remove(position);
        saveVoiceInfos();
        refreshList();
    }

    /**
     * Tapping the row that is playing stops it. Any other row stops the current clip, marks itself
     * as playing, and plays the .pcm stored beside the .g711u. For example a 5-second clip at
     * position 2 is marked and an auto-clear is posted for 5000 ms.
     */
    private void playVoice(int position) {
        if (audioPlayer == null) {
            return;
        }

        AlarmVoiceInfo voiceInfo = voiceInfos.get(position);
        //是否重复点击了播放
        if (adapter != null && adapter.getPlayingPosition() == position) {
            //重复点击即停止
            stopPlayback();
            return;
        }

        stopPlayback();
        startPlaybackProgress(position, voiceInfo.getDuration());

        String filePath = voiceInfo.getFilePath() + "/" + voiceInfo.getName() + ".pcm";
        audioPlayer.setPath(filePath);
        audioPlayer.play();
    }

    /**
     * Touch-down requests permissions and starts recording, moves switch the cancel state by
     * finger height, and release runs the stop path. Every event returns true so the button keeps
     * receiving the whole gesture.
     */
    private class RecordTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touchActive = false;
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:

                    // A rapid repeat, as judged by ClickThrottle over 1000 ms, is consumed without
                    // starting a recording.
                    if (ClickThrottle.isRapidClickWithin(1000)) {
                        return true;
                    }

                    // At 20 clips no more recordings start; refreshList dims the button to show
                    // this.
                    if (voiceInfos != null && voiceInfos.size() >= 20) {
                        return true;
                    }
                    touchActive = true;
                    LogUtil.logDebug("vcLog", "****** MotionEvent.ACTION_DOWN **********");

                    RxPermissions rxPermissions = new RxPermissions(AlarmVoiceActivity.this);
                    rxPermissions.requestEachCombined(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) {
                            if (permission.granted) {
                                LogUtil.logDebug(TAG, permission.name + " is granted.");
                                // A grant that arrives after the gesture has moved or lifted is
                                // ignored.
                                if (!touchActive) {
                                    return;
                                }
                                // 初始化
                                recordRequested = true;
                                touchActive = false;


                                // Per-recording state is reset before startRecord, which
                                // displays recordSeconds and starts capture.
                                discardNextSave = false;
                                showCancelState(false);
                                recordSeconds = 0;

                                startRecord();

                            } else if (permission.shouldShowRequestPermissionRationale) {
                                // Denied permission without ask never
                                // show.一般是点了拒绝一次
                                LogUtil.logDebug(TAG, permission.name + " is denied. More info should be provided.");
                            } else {
                                LogUtil.logDebug(TAG, permission.name + " is denied.");
                            }
                        }

                    });

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Negative y means the finger is above the button's top edge; only more than
                    // 50 pixels above counts as cancel.
                    if (event.getY() < 0 && Math.abs(event.getY()) > CANCEL_SLIDE_DISTANCE) {
                        showCancelState(true);
                        LogUtil.logDebug("vcLog", "****** MotionEvent.ACTION_MOVE ********** STATE_WANT_TO_CANCEL");

                    } else {
                        showCancelState(false);
                        LogUtil.logDebug("vcLog", "****** MotionEvent.ACTION_MOVE ********** STATE_RECORDING");

                    }
                    break;
                case MotionEvent.ACTION_UP:

                    LogUtil.logDebug("vcLog", "****** MotionEvent.ACTION_UP **********");

                    // Whether the clip is saved depends on the last cancel state set by
                    // ACTION_MOVE and on the elapsed seconds.
                    finishRecord();
                    break;

            }
            return true;
        }
    }

    /**
     * The flag and the overlay's icon and hint change together, so the hint always matches what a
     * release will do.
     */
    private void showCancelState(boolean isCancel) {
        cancelState = isCancel;
        if (isCancel) {
            recImage.setImageResource(R.drawable.image_record_cancel);
            tipText.setText(R.string.intellect_audio_cancel_rec);
        } else {
            recImage.setImageResource(R.drawable.image_record_ing);
            tipText.setText(R.string.intellect_audio_up_slide_cancel);
        }
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_alarm_voice);
        // Loads the stored clips here so the list exists before initViews builds the adapter.
        voiceInfos = loadVoiceInfos();
    }

    @Override
    public void initData() {

    }

    /**
     * 重命名
     *
     * @param x 点击点坐标
     * @param y 点击点坐标
     */
    private void finishRename(float x, float y) {
        if (adapter == null) {
            return;
        }

        // -1 means no row is being edited.
        int editingPosition = adapter.getEditingPosition();
        if (editingPosition == -1) {
            return;
        }
        // 如果点击区域在编辑区域内则不处理
        if (isTouchInside(adapter.getEditView(), x, y)) {
            return;
        }

        // An empty name, or one longer than 20 characters, returns before editing is cleared, so
        // the row stays in edit mode. A valid change renames both files: a clip named clip becomes
        // door.g711u and door.pcm in the same directory, and the list is then saved. A name that is
        // taken, or a rename that fails, also keeps the row in edit mode and changes nothing.
        if (voiceInfos != null) {
            String oldName = voiceInfos.get(editingPosition).getName();
            String newName = adapter.getEditingName();
            // 名称不同时才保存
            if (!oldName.equals(newName)) {
                if (TextUtils.isEmpty(newName)) {
                    return;
                }
                if (newName.length() > 20) {
                    ToastUtil.showToast(this, getString(R.string.intellect_audio_name_limit));
                    return;
                }
                String oldPath = voiceInfos.get(editingPosition).getFilePath() + "/" + oldName;
                String newPath = voiceInfos.get(editingPosition).getFilePath() + "/" + newName;

                if (new File(newPath + ".g711u").exists()
                        || !DownloadStopper.renameFile(oldPath + ".g711u", newPath + ".g711u")
                        || !DownloadStopper.renameFile(oldPath + ".pcm", newPath + ".pcm")) {
                    ToastUtil.showToast(this, getString(R.string.device_liveview_modify_fail));
                    return;
                }
                voiceInfos.get(editingPosition).setName(newName);

                saveVoiceInfos();
            }
        }

        // Reached only when the name is unchanged or the rename succeeded.
        adapter.setEditingPosition(-1);
        // 关闭软键盘
        InputMethodUtils.toggleSoftInput(this);

    }

    /**
     * Stops playback only when the given path is the clip currently loaded, so deleting another
     * clip leaves playback running.
     */
    private void stopPlaybackOf(String filePath) {
        if (audioPlayer == null) {
            return;
        }

        if (!TextUtils.isEmpty(filePath) && filePath.equals(audioPlayer.getPath())) {
            stopPlayback();
        }
    }

    /**
     * Compares the event's raw coordinates with the view's on-screen bounds, with edges counting
     * as inside; for example a 200x50 view at (100, 400) contains (300, 450). A null view counts
     * as outside.
     */
    private boolean isTouchInside(View v, float x, float y) {
        if (v == null) {
            return false;
        }
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        int left = l[0];
        int top = l[1];
        int right = left + v.getMeasuredWidth();
        int bottom = top + v.getMeasuredHeight();
        return (y >= top && y <= bottom) && (x >= left && x <= right);
    }

    private void showDeleteConfirm(final SwipeMenuBridge menuBridge, final int position) {
        new AlertDialog.Builder(this)
                .setTitle(getText(R.string.my_file_management_delect_tip))
                .setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list entry and both files are removed only when menuBridge.getDirection()
                        // returns -1; the dialog is dismissed either way.
                        menuBridge.closeMenu();
                        int menuPosition = menuBridge.getDirection();
                        // 左侧还是右侧菜单：
                        if (menuPosition == -1) {
                            AlarmVoiceInfo info = voiceInfos.get(position);
                            String filePath = info.getFilePath() + "/" + info.getName();
                            deleteFiles(filePath);
                            removeVoiceInfo(position);
                        }
                        // 如果是删除：position是请求的position。
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .create()
                // 创建对话框
                .show();// 显示对话框
    }

    /**
     * Takes an extension-less base path, stops playback if its .pcm is the loaded clip, then
     * deletes the .g711u and .pcm if present. Exceptions are reported through LogUtil and not
     * rethrown, so callers carry on and update the list.
     */
    private void deleteFiles(String filePath) {
        try {
            File voice = new File(filePath + ".g711u");
            String pcmPath = filePath + ".pcm";
            stopPlaybackOf(pcmPath);

            File pcm = new File(pcmPath);
            if (voice.exists()) {
                voice.delete();
            }
            if (pcm.exists()) {
                pcm.delete();
            }
        } catch (Exception ex) {
            LogUtil.reportException(ex);
        }
    }

    //--------------------------------------- 播放时进度条 ------------------------------------------

    private Runnable stopPlaybackTask = new Runnable() {
        // Posted by startPlaybackProgress to clear the playing marker when the clip's duration has
        // passed.
        public void run() {
            startPlaybackProgress(-1, 0);
        }
    };

    /**
     * A negative position clears the marker; otherwise the row is marked and a clear is scheduled
     * after duration seconds, for example 3000 ms for a 3-second clip. Any pending clear is
     * removed first, so at most one is ever queued. Only the marker changes here, not the player.
     */
    private void startPlaybackProgress(int position, int duration) {
        if (adapter != null) {
            if (position < 0) {
                uiHandler.removeCallbacks(stopPlaybackTask);
                adapter.setPlayingPosition(-1);
            } else {
                uiHandler.removeCallbacks(stopPlaybackTask);
                adapter.setPlayingPosition(position);
                uiHandler.postDelayed(stopPlaybackTask, duration * 1000);
            }
        }
    }

}
