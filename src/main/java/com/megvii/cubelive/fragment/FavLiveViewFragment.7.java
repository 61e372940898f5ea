/*
 * Shows live video from the user's collected (favourite) device channels in a grid of 1, 4, 9 or
 * 16 panes, records the selected channel, and follows the device's physical orientation. The
 * collected list is turned into channel entries in FList, and the refresh methods then work out
 * which slots on the current page are visible, stopping streams that left the page and starting
 * new ones. selectedMonitor, taken from monitorSlots at currentIndex, is shared by the recording,
 * title and navigation code, so it must be set before they run. While recording, frames from the
 * DevicesManage callback are fed into AVMediaPlayer under mPlayerId, and isBusy makes the player
 * setup run once per recording.
 */
package com.megvii.cubelive.fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.RecordFileUtil;
import com.megvii.cubelive.util.StoragePaths;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.iot.AVMediaPlayer;
import com.megvii.iot.MyMediaFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 收藏设备预览界面
 */

public class FavLiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    /**
     * Grid layouts. The refresh methods page through monitorSlots in steps of 4, 9 and 16 for
     * FOUR, NINE and HEX; ONE shows a single pane.
     */
    private enum SplitMode {
        ONE, FOUR, NINE, HEX
    }

    /**
     * Static so it outlives this fragment; backToLiveView sets it to true just before handing over
     * to the live view screen.
     */
    public static boolean sReturnFromLive = false;

    private LinearLayout bottomBar;

    private SharedPreferences prefs;

    private TextView channelTitle;
    private TextView channelSubtitle;// 通道标题

    /**
     * Filled by loadCollectDevices. currentIndex is used both here and in monitorSlots, so the two
     * lists are expected to stay in the same order.
     */
    private List<CollectDevListInfo> collectDevices;

    private LinearLayout.LayoutParams layoutParams;

    /**
     * restoreLiveViews uses this to rebuild the grid when FList holds no live views, and
     * showSingleFromSplitWithAdd uses it to pick the nine-pane or sixteen-pane single view.
     */
    private SplitMode lastSplitMode;

    private OrientationEventListener orientationListener;

    private ArrayList<MonitorInfo> monitorList;

    private MonitorView monitorView;

    /**
     * Monitors that are streaming now; every refresh compares this list against visibleMonitors to
     * decide what to stop and start.
     */
    private ArrayList<MonitorInfo> playingMonitors; //正在播放列表

    /**
     * Rebuilt on each refresh from the non-empty slots of the current page only.
     */
    private ArrayList<MonitorInfo> visibleMonitors; //可见列表

    /**
     * Always taken from monitorSlots.get(currentIndex). Recording, hasVideo and backToLiveView
     * dereference it without a null check.
     */
    private MonitorInfo selectedMonitor;//当前播放流信息

    /**
     * Scratch lists that each refresh clears before filling, so they hold no state between
     * refreshes.
     */
    private ArrayList<MonitorInfo> monitorsToStart; //待播放列表

    private ArrayList<MonitorInfo> monitorsToStop; //待停止列表

    private RelativeLayout topBar;

    private SplitMode splitMode;

    private LinearLayout bottomBarLeft;
    private LinearLayout bottomBar2;
    private LinearLayout bottomPanel2;

    private RelativeLayout audioPanel;

    private TextView titleText;

    private LinearLayout bottomBar3;

    private TextView hintText;

    private SlidingMenu slidingMenu;

    private TextView hintText2;
    private TextView nameText;
    private TextView statusText;

    /**
     * Built when recording starts; used for the thumbnail and passed to the player log in
     * onVideoInit.
     */
    private String recordFileName;

    private boolean isLandscapeMode = false;  // 当前是否横屏

    /**
     * When true, the orientation listener only updates isLandscapeMode for the next matching tilt
     * and does not request a new orientation; every handled change sets it back to false.
     */
    public boolean isActive = false;
    /**
     * allowPortrait and allowLandscape gate the isActive path. A tilt toward the other orientation
     * is ignored while the matching flag is false, and each handled tilt sets the opposite flag
     * back to true.
     */
    private boolean allowPortrait = true;
    private boolean allowLandscape = true;

    private boolean isPtzActive = false;            //云台操作

    private int currentPage = 0;
    private int displayIndex = 0;

    /**
     * -1 means no player; stopRecording skips AVMediaPlayer.Stop for -1, and the value is reset to
     * -1 each time recording starts.
     */
    private long mPlayerId = -1L;
    /**
     * Guards onVideoInit so the player setup runs only once per recording; cleared both on start
     * and in stopRecording.
     */
    private boolean isBusy = false;
    /**
     * 20 is the state that toggleRecording restores, calling updateLayoutForMode only when the
     * value differed.
     */
    private int operationState = 20;

    private boolean isRecording = false;

    private boolean isZoomed = false;           // 缩放

    /**
     * One entry per grid slot; an empty slot has a did equal to "" and is skipped by the refresh
     * methods. The capacity 16 matches the largest grid, but the list starts empty.
     */
    private ArrayList<MonitorInfo> monitorSlots = new ArrayList<>(16);

    /**
     * Index of the selected slot in monitorSlots; also used as an index into collectDevices.
     */
    private int currentIndex = 0;

    /**
     * Passed as the page size to every MonitorView "WithAdd" call below.
     */
    private int pageSize = 4;

    // 开始或停止当前通道录像
    private void toggleRecording() {
        // Does nothing when the selected monitor has no device info; selectedMonitor itself must
        // not be null.
        DeviceInfo deviceInfo = selectedMonitor.getDeviceInfo();
        if (deviceInfo == null) {
            return;
        }
        // A channel that is not in use yet only shows the loading toast, so no recording starts.
        if (!deviceInfo.isChannelUsed(selectedMonitor.getChannel())) {
            ToastUtil2.showToast(activity, getString(R.string.device_liveview_loading));
            return;
        }
        // Zoom, the non-default operation state and PTZ are switched off first so recording starts
        // from the plain view; for PTZ, the toolbar that matches the current orientation is
        // hidden.
        if (isZoomed) {
            selectedMonitor.monitor.support_zoom = false;
            setZoomEnabled(false);
            isZoomed = false;
            titleText.setText(R.string.device_liveview);
        }
        if (operationState != 20) {
            operationState = 20;
            updateLayoutForMode();
        }
        if (isPtzActive) {
            selectedMonitor.monitor.isPTZCap = false;
            if (isLandscape()) {
                hideSecondToolbar();
            } else {
                hideFirstToolbar();
            }
            isPtzActive = false;
        }
        // Acts as a toggle: while recording, the frame callback and player are stopped and the
        // recording is finalised, otherwise a new recording starts.
        if (isRecording) {
            stopRecording();
            finishRecording(false);
        } else {
            setRecordingUi(true);
            isRecording = true;
            // Visibility 0 is View.VISIBLE; the view with id 18000 in the selected pane is shown
            // for the whole recording.
            monitorView.setViewVisibility(18000, 0, selectedMonitor.getPosition());
            selectedMonitor.setRecording(true);
            recordFileName = RecordFileUtil.buildRecordFileName(selectedMonitor.getDid(), selectedMonitor.getChannel(),
                    selectedMonitor.getNickName());
            // Clearing isBusy lets the first onVideoInit of this recording run the player setup.
            isBusy = false;
            mPlayerId = -1L;
            // The callbacks pass raw frames to AVMediaPlayer under mPlayerId; the second argument
            // of USInputData is 0 for audio data and 1 for video data.
            DevicesManage.getInstance().startRecordByCallback(selectedMonitor.getDid(), selectedMonitor.getChannel(), new OnRecordingListener() {
                @Override
                public void onAudioCallback(int codecId, int audioChannel, int sampleRate, int rawBits, String frameInfo,
                        byte[] data, int dataSize, long timestamp) {
                    LogUtil.d("vcLog_ffmpeg_",
                            " \n======== onAudioCallback start ======== \ndid:" + FavLiveViewFragment.this.selectedMonitor.getDid()
                            + "\nchannel:" + FavLiveViewFragment.this.selectedMonitor.getChannel() + "\ncode_id:" + codecId
                            + "\naudiochanel:" + audioChannel + "\nsample_rate:" + sampleRate + "\nraw_bits:" + rawBits
                            + "\nframeInfo:" + frameInfo
                            + "\nbuffData.size:" + data.length + "\ndataSize:" + dataSize + "\nmicrosecond:" + timestamp
                            + "\n======== onAudioCallback end ========");
                    // A channel count of 0 is treated as mono, so 0 becomes 1 and 2 stays 2; the
                    // format is sent again before every audio frame.
                    int channelCount = audioChannel == 0 ? 1 : audioChannel;
                    MediaFormat format = MediaFormat.createAudioFormat(MyMediaFormat.getMimeById(codecId), sampleRate, channelCount);
                    AVMediaPlayer.USInputMediaFormat(FavLiveViewFragment.this.mPlayerId, format);
                    AVMediaPlayer.USInputData(FavLiveViewFragment.this.mPlayerId, 0, data, timestamp, 0);
                }

                @Override
                public void onAudioInit(int codecId, int audioChannel, int sampleRate, int rawBits) {
                    LogUtil.d("vcLog_ffmpeg_",
                            " \n======== onAudioInit start ======== \ndid:" + FavLiveViewFragment.this.selectedMonitor.getDid()
                            + "\nchannel:" + FavLiveViewFragment.this.selectedMonitor.getChannel() + "\ncode_id:" + codecId
                            + "\naudiochanel:" + audioChannel + "\nsample_rate:" + sampleRate + "\nraw_bits:" + rawBits
                            + "\n======== onAudioInit end ========");
                    // Same mono fallback as for frames, so the player gets a valid audio format
                    // before any audio data arrives.
                    int channelCount = audioChannel == 0 ? 1 : audioChannel;
                    MediaFormat format = MediaFormat.createAudioFormat(MyMediaFormat.getMimeById(codecId), sampleRate, channelCount);
                    AVMediaPlayer.USInputMediaFormat(FavLiveViewFragment.this.mPlayerId, format);
                }

                @Override
                public void onVideoCallback(int codecId, int frameType, long timestamp, int width, int height, byte[] data,
                        int dataSize, int frameNo, String frameInfo) {
                    LogUtil.d("vcLog_ffmpeg_",
                            " \n======== onVideoCallback start ======== \ndid:" + FavLiveViewFragment.this.selectedMonitor.getDid()
                            + "\nchannel:" + FavLiveViewFragment.this.selectedMonitor.getChannel() + "\ncode_id:" + codecId
                            + "\nwidth:" + width + "\nheight:" + height + "\nbuffData.size:" + data.length
                            + "\ndataSize:" + dataSize + "\nframeNo:" + frameNo + "\nframeinfo:" + frameInfo
                            + "\n======== onVideoCallback end ========");
                    // Only frameType 1 counts as a keyframe; the video format is re-sent only
                    // before keyframes, so a change of width or height takes effect at a keyframe.
                    int keyFrame;
                    if (frameType == 1) {
                        keyFrame = 1;
                    } else {
                        keyFrame = 0;
                    }
                    MediaFormat format = MediaFormat.createVideoFormat(MyMediaFormat.getMimeById(codecId), width, height);
                    // 关键帧前重新设置视频格式
                    if (keyFrame == 1) {
                        AVMediaPlayer.USInputMediaFormat(FavLiveViewFragment.this.mPlayerId, format);
                    }
                    AVMediaPlayer.USInputData(FavLiveViewFragment.this.mPlayerId, 1, data, timestamp, keyFrame);
                }

                @Override
                public void onVideoInit(int codecId, int width, int height) {
                    LogUtil.d("vcLog_ffmpeg_",
                            " \n======== onVideoInit start ======== \ndid:" + FavLiveViewFragment.this.selectedMonitor.getDid()
                            + "\nchannel:" + FavLiveViewFragment.this.selectedMonitor.getChannel() + "\ncode_id:" + codecId
                            + "\nwidth:" + width + "\nheight:" + height + "\nrecordFileName:" + FavLiveViewFragment.this.recordFileName
                            + "\n======== onVideoInit end ========");
                    // onVideoInit can be called more than once; only the first call after start
                    // runs the setup below, because it sets isBusy to true.
                    if (FavLiveViewFragment.this.isBusy) {
                        return;
                    }
                    FavLiveViewFragment.this.isBusy = true;
                    // Setup order: notify the UI, log the file name, start the user stream, apply
                    // options 101 and 102, start writing into the record directory, then give the
                    // initial video format.
                    FavLiveViewFragment.this.onRecordStarted();
                    AVMediaPlayer.Log(null, "fav onVideoInit", 1, FavLiveViewFragment.this.recordFileName);
                    AVMediaPlayer.PlayUserStream(FavLiveViewFragment.this.mPlayerId, 1, null);
                    AVMediaPlayer.OptCtrl(FavLiveViewFragment.this.mPlayerId, 101, 0, null);
                    AVMediaPlayer.OptCtrl(FavLiveViewFragment.this.mPlayerId, 102, 0, null);
                    AVMediaPlayer.StartRecord(FavLiveViewFragment.this.mPlayerId, StoragePaths.getInstance().getRecordDir(), null);
                    MediaFormat format = MediaFormat.createVideoFormat(MyMediaFormat.getMimeById(codecId), width, height);
                    AVMediaPlayer.USInputMediaFormat(FavLiveViewFragment.this.mPlayerId, format);
                }
            });
            // 请求设备立即发送关键帧
            if (selectedMonitor.getDid().startsWith("p6s---")) {
                P2PNewDevProtocol.getInstance().remoteForceIFrame(selectedMonitor.getDid(), selectedMonitor.getChannel());
            } else {
                String cmd = String.format("PUT /System/%d/RemoteForceIFrame", Integer.valueOf(selectedMonitor.getChannel() + 1));
                DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), cmd, "RemoteForceIFrame" + selectedMonitor.getChannel());
            }
            // The thumbnail comes from the monitor's current YUV buffer and size; no thumbnail is
            // saved when convertBitmap returns null.
            Monitor monitor = selectedMonitor.monitor;
            Bitmap bitmap = Monitor.convertBitmap(monitor.m_yuvDatas, monitor.m_width, monitor.m_height);
            if (bitmap != null) {
                saveRecordThumbnail(bitmap, recordFileName);
            }
        }
    }

    private final void initOrientationListener() {
        orientationListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Portrait band is 0–30 or 330 and above, landscape band is 230–310. Angles in
                // between, and -1 (OrientationEventListener.ORIENTATION_UNKNOWN), match neither
                // band and are ignored.
                if (orientation >= 0 && orientation <= 30 || orientation >= 330) {
                    // 竖屏
                    FavLiveViewFragment fragment = FavLiveViewFragment.this;
                    // With isActive set, tilting to portrait while in landscape is ignored if
                    // allowPortrait is false; otherwise only the flags change. Without isActive, a
                    // real change from landscape requests orientation 1
                    // (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).
                    if (fragment.isActive) {
                        if (fragment.isLandscapeMode && !FavLiveViewFragment.this.allowPortrait) {
                            return;
                        }
                        FavLiveViewFragment.this.allowLandscape = true;
                        FavLiveViewFragment fragment1 = FavLiveViewFragment.this;
                        fragment1.isActive = false;
                        fragment1.isLandscapeMode = false;
                    } else if (fragment.isLandscapeMode) {
                        ((MainActivity) FavLiveViewFragment.this.getActivity()).setRequestedOrientation(1);
                        FavLiveViewFragment.this.isLandscapeMode = false;
                        FavLiveViewFragment.this.isActive = false;
                    }
                } else if (orientation >= 230 && orientation <= 310) {
                    // 横屏
                    FavLiveViewFragment fragment = FavLiveViewFragment.this;
                    // Mirror of the portrait branch: the isActive path is gated by allowLandscape,
                    // and the normal path requests 0 (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    // only when the screen is not already landscape.
                    if (fragment.isActive) {
                        if (!fragment.isLandscapeMode && !FavLiveViewFragment.this.allowLandscape) {
                            return;
                        }
                        FavLiveViewFragment.this.allowPortrait = true;
                        FavLiveViewFragment fragment1 = FavLiveViewFragment.this;
                        fragment1.isActive = false;
                        fragment1.isLandscapeMode = true;
                    } else if (!fragment.isLandscapeMode) {
                        ((MainActivity) FavLiveViewFragment.this.getActivity()).setRequestedOrientation(0);
                        FavLiveViewFragment.this.isLandscapeMode = true;
                        FavLiveViewFragment.this.isActive = false;
                    }
                }
            }
        };
        // Without enable() the listener receives no orientation callbacks.
        orientationListener.enable();
    }

    /**
     * The callback stream is stopped first so no more frames reach the player; the player is then
     * stopped only if an id other than -1 is set.
     */
    private void stopRecording() {
        DevicesManage.getInstance().stopRecordByCallback();
        isBusy = false;
        long playerId = this.mPlayerId;
        if (playerId != -1L) {
            AVMediaPlayer.Stop(playerId);
        }
    }

    // 返回设备预览界面，并记住当前通道
    private void backToLiveView() {
        // A running recording is finalised before leaving; isRecording is true here, so
        // finishRecording receives false, the same value toggleRecording passes.
        if (isRecording) {
            stopRecording();
            finishRecording(!isRecording);
        }
        sReturnFromLive = true;
        // Saves the selected did and channel under these keys so the live view can reselect them;
        // commit() writes synchronously before the screen switch.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("live2backDid", selectedMonitor.getDid());
        editor.putInt("live2backChannel", selectedMonitor.getChannel());
        editor.commit();
        UserPreferences.getInstance().putBoolean("boo_data_req_isfrom_fav", true);
        // Switches screens through the fragment tagged "MENU"; if no such fragment is found, only
        // the saved state changes.
        MenuFragment fragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");
        if (fragment != null) {
            fragment.showLiveView();
        }
    }

    /**
     * Removes the entry at currentIndex, so currentIndex must be below the list size; the list is
     * then saved and reloaded.
     */
    private void removeCurrentCollect() {
        List<CollectDevListInfo> list = collectDevices;
        if (list != null && list.size() > 0) {
            collectDevices.remove(currentIndex);
            saveCollectDevices();
            reloadCollectList();
        }
    }

    /**
     * Rebuilds FList's live-view entries from the collected list, then shows them from page 0.
     * Each collected did must be known to FList, because its device info is used without a null
     * check.
     */
    private void loadCollectChannels() {
        showProgress(true, false);
        collectDevices = loadCollectDevices();
        FList instance = FList.getInstance();
        instance.clearLiveViews();
        String channelLabel = getString(R.string.device_mycollect_channel);
        for (CollectDevListInfo info : collectDevices) {
            DeviceInfo deviceInfoById = instance.getDeviceInfoById(info.getDid());
            // Channels are shown 1-based: a collected channel 2 becomes "<label> 3 <nickname>".
            String title = String.format("%s %d %s", channelLabel, Integer.valueOf(info.getChannel() + 1),
                    deviceInfoById.getNickName());
            instance.addLiveViewData(new ChannelInfo(info.getDid(), info.getChannel(), false, title,
                    deviceInfoById.getNickName(), deviceInfoById.getChannelSize(), true));
        }
        currentPage = 0;
        applyChannelList(instance.getLiveViewLists());
    }

    /**
     * Runs only when currentIndex is a valid index into collectDevices. Normal entries use a
     * prefix plus the 1-based channel and the NVR name; IPC entries replace that with "IPC：" and
     * the name. Both title views get the same text.
     */
    private void updateChannelTitle() {
        List<CollectDevListInfo> list = collectDevices;
        if (list != null) {
            int size = list.size();
            int index = this.currentIndex;
            if (size > index) {
                CollectDevListInfo info = collectDevices.get(index);
                String channel = String.valueOf(info.getChannel() + 1);
                String nvrName = info.getNvrName();
                String title = "\u901a\u9053\uff1a" + channel + " " + nvrName;
                if (info.isIPC()) {
                    title = "IPC\uff1a" + nvrName;
                }
                channelTitle.setText(title);
                channelSubtitle.setText(title);
            }
        }
    }

    /**
     * applySplitMode runs only on an actual change of mode. The rest runs only when currentIndex
     * is a valid slot (size ≥ index + 1), and the add button in the grid opens the channel
     * chooser.
     */
    private void showFourSplitWithAdd() {
        SplitMode mode = this.splitMode;
        SplitMode target = SplitMode.FOUR;
        if (mode != target) {
            this.splitMode = target;
            applySplitMode(target);
        }
        ArrayList<MonitorInfo> slots = this.monitorSlots;
        if (slots != null) {
            int size = slots.size();
            int index = this.currentIndex;
            if (size >= index + 1) {
                selectedMonitor = this.monitorSlots.get(index);
                selectChannel(this.currentIndex);
                monitorView.viewMoreWithAdd(this.currentIndex, pageSize, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FavLiveViewFragment.this.openChannelChooser();
                    }
                });
                updatePageIndicator(4, true);
                updateChannelTitle();
            }
        }
    }

    // 切换到四分屏，只播放当前页的通道
    private void refreshFourSplit() {
        // Clamps the selection first: with no monitors it switches to 0, and past the end it
        // switches to the last index.
        SplitMode mode = this.splitMode;
        SplitMode target = SplitMode.FOUR;
        if (mode != target) {
            this.splitMode = target;
            applySplitMode(target);
        }
        if (this.monitorList.size() == 0) {
            onChannelSwitched(0);
        } else if (currentIndex >= this.monitorList.size()) {
            onChannelSwitched(this.monitorList.size() - 1);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        // Works out the page holding the selection. For example, currentIndex 6 gives page 1 and
        // slots 4–7, and with only 6 slots the end is capped so just 4 and 5 are visited.
        int page = currentIndex / 4;
        int size = monitorSlots.size();
        int end = (page + 1) * 4;
        if (size <= end) {
            end = monitorSlots.size();
        }
        int index = page * 4;
        visibleMonitors.clear();
        for (; index < end; index++) {
            if (!monitorSlots.get(index).getDid().equals("")) {
                visibleMonitors.add(monitorSlots.get(index));
            }
        }
        monitorsToStart.clear();
        monitorsToStop.clear();
        // Streams that left the page are stopped and removed before the layout is rebuilt; only
        // after that are new ones started.
        for (MonitorInfo info : playingMonitors) {
            if (!visibleMonitors.contains(info)) {
                monitorsToStop.add(info);
            }
        }
        if (!monitorsToStop.isEmpty()) {
            stopMonitors(monitorsToStop);
            playingMonitors.removeAll(monitorsToStop);
        }
        for (MonitorInfo info : visibleMonitors) {
            if (!playingMonitors.contains(info)) {
                monitorsToStart.add(info);
            }
        }
        layoutFourSplit();
        // Panes still playing after the layout: 8 (View.GONE) hides view 15000 and 0 shows view
        // 16000. Registering the AV listener again lets frames reach the rebuilt monitor.
        for (MonitorInfo info : playingMonitors) {
            Monitor monitor = info.monitor;
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                this.monitorView.setViewVisibility(15000, 8, info.getPosition());
                this.monitorView.setViewVisibility(16000, 0, info.getPosition());
                info.setPlaying(true);
                DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
            }
        }
        // Panes still marked offline are restarted through restoreMonitor.
        for (MonitorInfo info : playingMonitors) {
            if (info.isOffLine) {
                restoreMonitor(info);
            }
        }
        // Newly visible monitors are started and added to playingMonitors, so the next refresh
        // does not start them again.
        if (!monitorsToStart.isEmpty()) {
            playMonitors(monitorsToStart);
            playingMonitors.addAll(monitorsToStart);
        }
        updatePageIndicator(4, true);
        updateChannelTitle();
    }

    /**
     * Same flow as the four-pane "WithAdd" view, but it uses setCurrentIndex and the sixteen-pane
     * indicator, and has no slot-range guard.
     */
    private void showHexSplitWithAdd() {
        SplitMode mode = this.splitMode;
        SplitMode target = SplitMode.HEX;
        if (mode != target) {
            this.splitMode = target;
            applySplitMode(target);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        setCurrentIndex(currentIndex);
        monitorView.viewMoreByHexWithAdd(currentIndex, pageSize, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavLiveViewFragment.this.openChannelChooser();
            }
        });
        updatePageIndicator(16, true);
        updateChannelTitle();
    }

    // 切换到十六分屏，只播放当前页的通道
    private void refreshHexSplit() {
        // Sixteen-pane version of refreshFourSplit. For example, currentIndex 20 gives page 1 and
        // slots 16–31, capped at the slot count; the stop, layout, re-register, restore and start
        // order is the same.
        SplitMode mode = this.splitMode;
        SplitMode target = SplitMode.HEX;
        if (mode != target) {
            this.splitMode = target;
            applySplitMode(target);
        }
        if (this.monitorList.size() == 0) {
            onChannelSwitched(0);
        } else if (currentIndex >= this.monitorList.size()) {
            onChannelSwitched(this.monitorList.size() - 1);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        int page = currentIndex / 16;
        int size = monitorSlots.size();
        int end = (page + 1) * 16;
        if (size <= end) {
            end = monitorSlots.size();
        }
        int index = page * 16;
        visibleMonitors.clear();
        for (; index < end; index++) {
            if (!monitorSlots.get(index).getDid().equals("")) {
                visibleMonitors.add(monitorSlots.get(index));
            }
        }
        monitorsToStart.clear();
        monitorsToStop.clear();
        for (MonitorInfo info : playingMonitors) {
            if (!visibleMonitors.contains(info)) {
                monitorsToStop.add(info);
            }
        }
        if (!monitorsToStop.isEmpty()) {
            stopMonitors(monitorsToStop);
            playingMonitors.removeAll(monitorsToStop);
        }
        for (MonitorInfo info : visibleMonitors) {
            if (!playingMonitors.contains(info)) {
                monitorsToStart.add(info);
            }
        }
        layoutHexSplit();
        for (MonitorInfo info : playingMonitors) {
            Monitor monitor = info.monitor;
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                this.monitorView.setViewVisibility(15000, 8, info.getPosition());
                this.monitorView.setViewVisibility(16000, 0, info.getPosition());
                info.setPlaying(true);
                DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
            }
        }
        for (MonitorInfo info : playingMonitors) {
            if (info.isOffLine) {
                restoreMonitor(info);
            }
        }
        if (!monitorsToStart.isEmpty()) {
            playMonitors(monitorsToStart);
            playingMonitors.addAll(monitorsToStart);
        }
        updatePageIndicator(16, true);
        updateChannelTitle();
    }

    /**
     * Nine-pane "WithAdd" view: the mode changes only if needed, the index is set through
     * setCurrentIndex, and the indicator shows 9.
     */
    private void showNineSplitWithAdd() {
        SplitMode mode = this.splitMode;
        SplitMode target = SplitMode.NINE;
        if (mode != target) {
            this.splitMode = target;
            applySplitMode(target);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        setCurrentIndex(currentIndex);
        monitorView.viewMoreByNineWithAdd(currentIndex, pageSize, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavLiveViewFragment.this.openChannelChooser();
            }
        });
        updatePageIndicator(9, true);
        updateChannelTitle();
    }

    /**
     * Returns false only when device info exists and reports no video for the channel. Missing
     * device info, or any exception (which is logged), gives true.
     */
    private boolean hasVideo() {
        try {
            DeviceInfo deviceInfo = selectedMonitor.getDeviceInfo();
            if (deviceInfo != null && !deviceInfo.getHasVideoByChannel(selectedMonitor.getChannel())) {
                return false;
            }
        } catch (Exception e) {
            LogUtil.printException(e);
        }
        return true;
    }

    // 切换到九分屏，只播放当前页的通道
    private void refreshNineSplit() {
        // Nine-pane version of refreshFourSplit. For example, currentIndex 10 gives page 1 and
        // slots 9–17, capped at the slot count.
        SplitMode mode = this.splitMode;
        SplitMode target = SplitMode.NINE;
        if (mode != target) {
            this.splitMode = target;
            applySplitMode(target);
        }
        if (this.monitorList.size() == 0) {
            onChannelSwitched(0);
        } else if (currentIndex >= this.monitorList.size()) {
            onChannelSwitched(this.monitorList.size() - 1);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        int page = currentIndex / 9;
        int size = monitorSlots.size();
        int end = (page + 1) * 9;
        if (size <= end) {
            end = monitorSlots.size();
        }
        int index = page * 9;
        visibleMonitors.clear();
        for (; index < end; index++) {
            if (!monitorSlots.get(index).getDid().equals("")) {
                visibleMonitors.add(monitorSlots.get(index));
            }
        }
        monitorsToStart.clear();
        monitorsToStop.clear();
        for (MonitorInfo info : playingMonitors) {
            if (!visibleMonitors.contains(info)) {
                monitorsToStop.add(info);
            }
        }
        if (!monitorsToStop.isEmpty()) {
            stopMonitors(monitorsToStop);
            playingMonitors.removeAll(monitorsToStop);
        }
        for (MonitorInfo info : visibleMonitors) {
            if (!playingMonitors.contains(info)) {
                monitorsToStart.add(info);
            }
        }
        layoutNineSplit();
        for (MonitorInfo info : playingMonitors) {
            Monitor monitor = info.monitor;
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                this.monitorView.setViewVisibility(15000, 8, info.getPosition());
                this.monitorView.setViewVisibility(16000, 0, info.getPosition());
                info.setPlaying(true);
                DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
            }
        }
        for (MonitorInfo info : playingMonitors) {
            if (info.isOffLine) {
                restoreMonitor(info);
            }
        }
        if (!monitorsToStart.isEmpty()) {
            playMonitors(monitorsToStart);
            playingMonitors.addAll(monitorsToStart);
        }
        updatePageIndicator(9, true);
        updateChannelTitle();
    }

    /**
     * When FList holds live views, isDeviceMenegment chooses refreshChannelList over
     * applyChannelList, and the flag is then cleared so later calls apply the list. With no views,
     * an empty grid is rebuilt from lastSplitMode.
     */
    private void restoreLiveViews() {
        if (FList.getInstance().getLiveViewsSize() > 0) {
            if (FList.isDeviceMenegment()) {
                refreshChannelList(FList.getInstance().getLiveViewLists());
            } else {
                applyChannelList(FList.getInstance().getLiveViewLists());
            }
            FList.setDeviceMenegment(false);
        } else {
            SplitMode mode = this.lastSplitMode;
            if (mode == SplitMode.FOUR) {
                initFourSplitView();
            } else {
                createSplitMonitors(mode);
            }
        }
    }

    /**
     * Single-pane view; unlike the split single view it calls selectChannel and shows the
     * indicator for one pane.
     */
    private void showSingleWithAdd() {
        SplitMode mode = this.splitMode;
        SplitMode target = SplitMode.ONE;
        if (mode != target) {
            this.splitMode = target;
            applySplitMode(target);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        selectChannel(currentIndex);
        monitorView.viewSingleWithAdd(currentIndex, pageSize, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavLiveViewFragment.this.openChannelChooser();
            }
        });
        updatePageIndicator(1, true);
        updateChannelTitle();
    }

    // 从收藏列表跳转过来时直接单画面播放指定通道
    private boolean handleCollectJump() {
        // -1 is the default for no pending jump. Writing -2 afterwards consumes the jump, so it
        // happens once; any negative value is ignored. Returns true only when a jump was handled.
        int jumpIndex = UserPreferences.getInstance().getInt("str_data_collect_dev_jump_info", -1);
        if (jumpIndex >= 0) {
            UserPreferences.getInstance().putInt("str_data_collect_dev_jump_info", -2);
            onChannelSwitched(jumpIndex);
            showSingleWithAdd();
            // Restarts the chosen channel's stream in the single pane right after the view switch.
            restoreMonitor(selectedMonitor);
            return true;
        }
        return false;
    }

    /**
     * Picks the single view that matches lastSplitMode. For ONE, FOUR or no last mode, no
     * MonitorView call is made, but the indicator and title are still updated.
     */
    private void showSingleFromSplitWithAdd() {
        SplitMode mode = this.splitMode;
        SplitMode target = SplitMode.ONE;
        if (mode != target) {
            this.splitMode = target;
            applySplitMode(target);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        setCurrentIndex(currentIndex);
        SplitMode lastMode = this.lastSplitMode;
        if (lastMode == SplitMode.NINE) {
            monitorView.viewSingleByNineWithAdd(currentIndex, pageSize, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FavLiveViewFragment.this.openChannelChooser();
                }
            });
        } else if (lastMode == SplitMode.HEX) {
            monitorView.viewSingleByHexWithAdd(currentIndex, pageSize, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FavLiveViewFragment.this.openChannelChooser();
                }
            });
        }
        updatePageIndicator(1, true);
        updateChannelTitle();
    }

}
