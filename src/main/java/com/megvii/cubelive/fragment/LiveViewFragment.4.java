/*
 * Shows live video from several device channels in a grid of 1, 4, 9 or 16 cells, keeping one
 * MonitorInfo per cell in monitorList and attaching a Monitor view from MonitorView to each cell.
 * The apply*Layout methods rebuild the grid from the current monitorList, trimmed to the size of
 * allMonitors. The restore*Layout methods instead append newMonitorInfos. Both kinds pad the list
 * with empty placeholder cells up to a whole number of pages and set splitCount and layoutMode.
 * Hiding the fragment snapshots the cells into FList and SharedPreferences and stops the offline
 * poller; showing it rebuilds from FList's live-view list, restarts the 20-second reconnect loop
 * and reapplies orientation and channel labels. Recording results arrive through a native
 * AVMediaPlayer callback and are handled on the UI thread.
 */
package com.megvii.cubelive.fragment;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.bean.LiveViewDataInfo;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.DownloadStopper;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LiveViewCache;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.MediaScanner;
import com.megvii.cubelive.util.PreferenceListStore;
import com.megvii.cubelive.util.RecordFileWriter;
import com.megvii.cubelive.util.StoragePaths;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.iot.AVMPCallback;
import com.megvii.iot.AVMediaPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Live-view screen that receives device frames through IAVListener and handles its own clicks. Its
 * state is spread across the fields below, which the lifecycle methods, layout builders and
 * recording callback all read and write.
 */
public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {
    
    /**
     * Grid layouts with 1, 4, 9 and 16 cells. When the mode is saved on hide, FOUR is written as
     * 4, NINE as 9, and every other value, including ONE, as 16.
     */
    private enum SplitMode {
        ONE,
        FOUR,
        NINE,
        HEX;
    }
    
    /**
     * Cell the user has selected. The show path returns early while this is null, and
     * initMediaPlayer opens audio on it.
     */
    private MonitorInfo selectedMonitor;
    /**
     * One entry per grid cell, in cell order. Cells without a channel are placeholders built as
     * MonitorInfo("", -1, "", index). The initial capacity of 16 matches the largest grid.
     */
    private ArrayList<MonitorInfo> monitorList = new ArrayList<>(16);
    /**
     * Real channels; applyFourLayout, applyNineLayout and applyHexLayout cut monitorList back to
     * this size before padding. The restore layouts also copy the created Monitor views into these
     * entries.
     */
    private ArrayList<MonitorInfo> allMonitors;
    /**
     * Channels with open streams. The offline checker reconnects from this list and onDestroy
     * closes their streams. It is set to null on destroy.
     */
    private ArrayList<MonitorInfo> playingMonitors;
    private ArrayList<MonitorInfo> cachedMonitors;
    private ArrayList<MonitorInfo> pendingMonitors;
    private ArrayList<MonitorInfo> allMonitors2; // 第二组列表
    /**
     * Source entries that the restore*Layout methods append to monitorList before padding.
     */
    private ArrayList<MonitorInfo> newMonitorInfos = new ArrayList<>(16);

    private DeviceInfo currentDevice;
    private List<CollectDevListInfo> collectDevList;
    private String pendingDeviceId;
    private Timer refreshTimer;

    // 布局容器
    private LinearLayout layoutMainPanel;
    private RelativeLayout controlBarLayout;
    private RelativeLayout bottomControlLayout;
    private LinearLayout bottomRow;
    private LinearLayout bottomBar;
    private LinearLayout bottomBarLayout;
    private LinearLayout gridLayoutB;
    private LinearLayout splitButtonRow;

    private ImageView channelTypeIcon;
    private ImageView collectIcon2;
    private LinearLayout monitorContainer;
    private RelativeLayout contentLayout;
    private RelativeLayout landPlaybackLayout;

    private TextView titleText;
    private TextView channelLabelTop;
    private TextView channelLabelBottom;

    private MonitorView monitorView;
    /**
     * Always a whole multiple of the active grid size. For example, 5 channels in FOUR mode give
     * (5/4 + 1) * 4 = 8 cells.
     */
    private int splitCount = 4;                 // 当前分屏数量
    /**
     * Set by every layout builder. The hide path reads it to choose both the reset call and the
     * saved mode number.
     */
    private SplitMode layoutMode;               // 当前使用的布局模式
    /**
     * Changed only by the restore*Layout methods, which also call updateSplitMode when it changes.
     * The show path uses it to return to the same split after a pushed channel is located.
     */
    private SplitMode lastViewMode;             // 上一次的分屏模式

    // 滑动菜单
    private SlidingMenu slidingMenu;

    // 监听器
    private OrientationEventListener orientationListener;
    
    private boolean isPaused = false;
    private boolean allowPortrait = true;
    private boolean isHidden = false;         // 当前的Fragment是否隐藏
    /**
     * Captured on hide from lastViewMode == ONE, so that showing again can restore single view for
     * a pushed channel.
     */
    private boolean wasSingleView = false;    // 隐藏前是否为单画面模式
    private long lastTouchTime = 0;
    /**
     * Set to currentChannel2 when the fragment is hidden.
     */
    private int lastPlayPosition = 0;         // 上一次播放位置
    private List<Integer> loadingPositions = new ArrayList<>();
    /**
     * Cell whose audio stream initMediaPlayer closes before opening the selected cell's audio. It
     * is then moved to currentChannel2. It must be a valid monitorList index at that point.
     */
    private int lastPosition = -1;            // 上一个选中的通道索引
    /**
     * Index into monitorList. The channel labels show it plus one, so 0 displays as channel 1.
     */
    private int currentChannel2 = 0;          // 当前选中的通道索引
    private Boolean isLightFillingOn = false;

    private int currentPage = 0;
    private String cachedToken = "";

    // 收藏列表缓存
    private List<String> favoriteChannels = new ArrayList<>();
    private String favoriteName = "";      // 当前选中的收藏名
    /**
     * One-shot flag. When onResume finds it true it clears it and skips refreshOnResume once.
     */
    private boolean isLoaded = false;

    /**
     * Drives offlineChecker. The loop is posted when the fragment is shown and removed on hide and
     * on destroy.
     */
    final Handler pollHandler = new Handler();
    // 每20秒检查一次离线通道
    Runnable offlineChecker = new Runnable() {
        @Override
        public void run() {
            // Reads playingMonitors directly, so the loop must be stopped before onDestroy sets
            // that list to null.
            for (MonitorInfo info : LiveViewFragment.this.playingMonitors) {
                if (info.isOffLine) {
                    LiveViewFragment.this.reconnectMonitor(info);
                }
            }
            // Re-posts itself after each pass. The loop therefore repeats until removeCallbacks is
            // called with this runnable.
            LiveViewFragment.this.pollHandler.postDelayed(this, 20000L);
        }
    };
    private boolean isRecording3 = false;
    private boolean isAudioOn = false;
    private boolean optionEnabled = false;
    /**
     * Holds -1 until initMediaPlayer creates a native player. Recording callbacks pass their own
     * handle to releasePlayer.
     */
    private long playerHandle = -1L;
    
    /**
     * 重写销毁生命周期函数
     */
    @Override
    public void onDestroy() {
        // Stops the reconnect loop first, because the lists it walks are set to null further down.
        pollHandler.removeCallbacks(offlineChecker);
        // 取消广播注册（停止接收其他事件广播）
        if (avReceiver != null) {
            getActivity().unregisterReceiver(avReceiver);
        }
        // An active recording is stopped before the streams it depends on are closed.
        if (isRecording3) {
            stopPlayback();
        }

        // 注销监听并关闭所有视频流
        if (playingMonitors != null && playingMonitors.size() > 0) {
            // For each open channel, the listener is unregistered before the stream is closed, so
            // no frames are delivered to a listener whose stream is being torn down.
            for (MonitorInfo media : playingMonitors) {
                DevicesManage.getInstance().unregAVListener(media.getDid(), media.getChannel(), media.monitor);
                DevicesManage.getInstance().closeVideoStream(media.getDid(), Integer.toString(media.getChannel()));
            }
        }
        // 取消定时器
        if (refreshTimer != null) {
            // Cancelling a Timer ends its thread; clearing the reference keeps a second destroy
            // pass from cancelling it again.
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // 帮助进行垃圾回收
        monitorList = null;
        allMonitors = null;
        playingMonitors = null;
        cachedMonitors = null;
        pendingMonitors = null;
        allMonitors2 = null;
        // 清除handler的所有callback和messages
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void updateMoreYUVFrame(String devId, int channelId, byte[] yuvDatas, int width, int height, int codeRate, String isAudioAbandon) {
        LogUtil.logDebug("vcLog_ffmpeg_",
                "==== updateMoreYUVFrame ====" + "\ndid:" + devId + "\nchannel:" + channelId + "\nyuvDatas:" + yuvDatas.length + "\nwidth:" + width + "\nheight:" + height + "\ncodeRate:" + codeRate + "\nkey:" + isAudioAbandon);
    }
    
    /**
     * Fragment 显示或者隐藏都会被调用
     */
    @Override
    public void onHiddenChanged(boolean isHidden2) {
        super.onHiddenChanged(isHidden2);
        LogUtil.logDebug("vcLog", "live onHiddenChanged isHidden:" + isHidden2);
        // Hidden branch: stop polling and orientation tracking, snapshot every cell into FList,
        // persist the snapshot, then reset the layout and drop pending work.
        if (isHidden2) {
            pollHandler.removeCallbacks(offlineChecker);
            orientationListener.disable();
            // Clears FList first so the snapshot replaces the previous one instead of adding to
            // it.
            FList.getInstance().clearLiveViews();
            // Skipped when nothing is playing. In that case nothing is saved and the earlier
            // preference values stay as they were.
            if (playingMonitors.size() > 0) {
                // 遍历监控列表，记录各通道的播放信息
                for (MonitorInfo info : monitorList) {
                    if (info.isPlaying()) {
                        FList.getInstance().addLiveViewData(new ChannelInfo(info.getDid(), info.getChannel(), false, info.getName(), info.getNickName(), info.getChannelSize(), true));
                    } else {
                        if (!TextUtils.isEmpty(info.getDid())) {
                            FList.getInstance().addLiveViewData(new ChannelInfo(info.getDid(), info.getChannel(), false, info.getName(), info.getNickName(), info.getChannelSize(), false));
                        }
                    }
                }   
                // 记录当前选中的通道
                lastPlayPosition = currentChannel2;
                // 如果播放信息大于0的话，则将信息保存。
                if (FList.getInstance().getLiveViewsSize() > 0) {
                    // Serializes the snapshot under "lastPlayInformation" together with the grid
                    // size. commit writes synchronously, so the data is on disk before the
                    // fragment goes away.
                    String playInfos = PreferenceListStore.serializeChannels(FList.getInstance().getLiveViewLists());
                    if (playInfos != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("lastPlayInformation", playInfos);
                        editor.putInt("lastPlayInitMode", layoutMode == SplitMode.FOUR ? 4 : layoutMode == SplitMode.NINE ? 9 : 16);
                        editor.commit();
                    }
                }
            }
            // Read here, while lastViewMode still holds the mode that was on screen.
            wasSingleView = lastViewMode == SplitMode.ONE;
            // 调整全屏时的布局
            if (SplitMode.FOUR == layoutMode) {
                resetToFourSplit(true, false);
            } else {
                resetSplitMode(true, layoutMode, false);
            }
            // A flags value of 0 under the FLAG_KEEP_SCREEN_ON mask clears that flag, so the
            // screen may turn off while this view is hidden.
            activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Records whether the screen is currently landscape. The show branch sets it back to
            // false.
            isLightFillingOn = isLandscape();
            if (!loadingPositions.isEmpty()) {
                loadingPositions.clear();
            }
            // Drops any pending messages so that queued UI work does not run against a hidden
            // view.
            this.handler.removeCallbacksAndMessages(null);
        } else {
            // 定时检查离线通道
            pollHandler.postDelayed(offlineChecker, 20000L);

            // With no saved live views there is nothing to display. A back key press is simulated
            // and the rest of the show setup is skipped.
            if (FList.getInstance().getLiveViewLists() == null || FList.getInstance().getLiveViewLists().size() == 0) {
                getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, (KeyEvent) null);
                return;
            }

            AppHelper.keepScreenOn(activity);

            // 获取 liveViewLists 列表中获取第一个 ChannelInfo 对象的设备 ID，然后调用 getDeviceInfoById 方法获取设备信息，并将其赋值给 currentDevice 变量。
            currentDevice = FList.getInstance().getDeviceInfoById(((ChannelInfo) FList.getInstance().getLiveViewLists().get(0)).getDid());
            // 监听手机当前屏幕方向
            orientationListener.enable();

            ((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.GONE);
            // "favo_name" is a one-shot preference. "NONE" hides the speed panel, and any other
            // non-empty value shows it and becomes favoriteName. The key is removed in both cases.
            // An empty value matches neither branch and is left in place.
            String cameraName = prefs.getString("favo_name", (String) null);
            if (cameraName != null && cameraName.equals("NONE")) {
                setSpeedPanel(false);
                prefs.edit().remove("favo_name").commit();
            } else if (cameraName != null && cameraName.length() > 0) {
                setSpeedPanel(true);
                favoriteName = cameraName;
                prefs.edit().remove("favo_name").commit();
            }
            // 检查是否处于直播页面
            if (((MainActivity) activity).currentPage == 2) {
                loadLiveViews();
            }

            isLightFillingOn = false;
            // The collected device list is re-read from user preferences on every show, so edits
            // made elsewhere take effect.
            collectDevList = loadCollectDevList();
            updateCollectIcons();

            // When jumpToCollectedDevice does not take over, the layout leaves full screen in a
            // way that matches the current mode, and message 14000 is queued.
            if (!jumpToCollectedDevice()) {
                if (layoutMode == SplitMode.FOUR) {
                    exitFullScreen();
                } else {
                    exitFullScreenNineFirst();
                }
                handler.sendEmptyMessage(14000);
            }
            // 定位到回放页指定的通道
            if (PlayBackFragment.hasPushRequest) {
                PlayBackFragment.hasPushRequest = false;
                if (!TextUtils.isEmpty(PlayBackFragment.pushDeviceId)) {
                    for (MonitorInfo media2 : playingMonitors) {
                        if (PlayBackFragment.pushDeviceId.equals(media2.getDid()) && PlayBackFragment.pushChannel == media2.getChannel()) {
                            currentChannel2 = media2.getPosition();
                            selectedMonitor = monitorList.get(currentChannel2);
                            if (wasSingleView) {
                                switchToSplitMode(SplitMode.ONE);
                                channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
                                collectIcon2.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
                            } else if (lastViewMode == SplitMode.FOUR) {
                                switchToFourView();
                            } else if (lastViewMode == SplitMode.NINE) {
                                switchToNineView();
                            } else {
                                switchToHexView();
                            }
                            break;
                        }
                    }
                    // pushDeviceId is cleared only when it was non-empty.
                    PlayBackFragment.pushDeviceId = null;
                }
            }
            // Without a selected cell or a device, the title, status request and orientation setup
            // are all skipped.
            if (selectedMonitor == null) {
                return;
            }
            if (currentDevice == null) {
                return;
            }

            titleText.setText(currentDevice.getNickName());
            // Runs only after the null checks above, because requestDeviceStatus reads
            // currentDevice without a check.
            requestDeviceStatus();
            updateDeviceControls();
            
            // Landscape enters full screen and locks orientation value 0 (landscape); otherwise
            // full screen is left and orientation 1 (portrait) is locked.
            if (isLandscape()) {
                enterFullScreen();
                ((MainActivity) getActivity()).setRequestedOrientation(0);
            } else {
                exitFullScreen();
                ((MainActivity) getActivity()).setRequestedOrientation(1);
            }
            // Shows the 1-based channel number in both labels. For example, currentChannel2 = 2 is
            // shown as channel 3.
            channelLabelTop.setText("通道：" + (currentChannel2 + 1));
            channelLabelBottom.setText("通道：" + (currentChannel2 + 1));
            handleEventChannel();
        }
        // onPause reads this to decide whether playback must be stopped.
        this.isHidden = isHidden2;
    }
    
    // Fragment 被暂停且可见时停止所有视频播放
    @Override
    public void onPause() {  
        LogUtil.logDebug("vcLog", "live onPause() isHidden:" + isHidden);
        // Playback is stopped only while the fragment is visible.
        if (!isHidden) {
            stopAllPlayback();
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {  
        super.onResume();
        // Only acts when MainActivity's current page is 2. A set isLoaded suppresses exactly one
        // refresh.
        if (((MainActivity) activity).currentPage == 2) {
            if (isLoaded) {
                isLoaded = false;
                return;
            }
            refreshOnResume();
        }
    }

    private void restoreViewFromCache() {
        try {
            LiveViewDataInfo cachedLiveViewData = LiveViewCache.getLiveViewData();
            if (cachedLiveViewData != null) {
                LogUtil.logDebug("vcLog", "onresum lastPlayInitMode:" + cachedLiveViewData.getViewMode());
                // Maps the cached grid size to a layout. Values other than 4, 9, 16 and 1 leave
                // the layout unchanged.
                switch (cachedLiveViewData.getViewMode()) {
                    case 4:
                        switchToFourView();
                        break;
                    case 9:
                        switchToNineView();
                        break;
                    case 16:
                        switchToHexView();
                        break;
                    case 1:
                        switchToSingleView();
                        break;
                }
            }
        } catch (Exception e2) {
        }
    }
    
    /**
     * 从文件中读取收藏的通道列表
     */
    private void loadFavoriteChannels() {
        // Each line of the favorites file is split on '&'. A line is used only if it has more than
        // two fields and its first field equals cachedToken. The second field is added once. For
        // example, with cachedToken "abc", the line "abc&3&x" adds "3", while "abc&3" is skipped.
        favoriteChannels.clear();
        String content = RecordFileWriter.readAll(getActivity(), RecordFileWriter.favoriteFile);
        String[] lines = content.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.split("&").length > 2) {
                if (cachedToken.equals(line.split("&")[0])) {
                    String channel = line.split("&")[1];
                    if (!favoriteChannels.contains(channel)) {
                        favoriteChannels.add(channel);
                    }
                }
            }
        }
    }
    
    /**
     * Never returns null. An empty stored string or a null parse result both produce an empty
     * list.
     */
    private List<CollectDevListInfo> loadCollectDevList() {
        List<CollectDevListInfo> dataList = new ArrayList<>();// 初始化数据列表
        String jsonArray = UserPreferences.getInstance().getScopedString("str_data_collect_dev_info");
        if (!TextUtils.isEmpty(jsonArray)) {
            List<CollectDevListInfo> userList = (List<CollectDevListInfo>) JsonUtil.fromJson(jsonArray, new TypeToken<List<CollectDevListInfo>>() {
            }.getType());
            if (userList == null) {
                userList = new ArrayList<>();
            }
            dataList = userList;
        }
        return dataList;
    }

    /**
     * Reads the system dimen "navigation_bar_height" from the android package. If the identifier
     * cannot be found, getDimensionPixelSize throws Resources.NotFoundException.
     */
    private int getNavigationBarHeight() {
        Resources resources = activity.getResources();
        return resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
    }
    
    // 请求设备状态
    private void requestDeviceStatus() {
        // 获取图像质量信息
        DevicesManage.getInstance().getDeviceImageQuality(currentDevice.getDid(), "0");
        // 发送 CMD902 命令获取设备状态
        DevicesManage.getInstance().cmd902(currentDevice.getDid(),
                "GET /ISAPI/ContentMgmt/InputProxy/channels/status\r\n\r\n",
                "GET /ISAPI/ContentMgmt/InputProxy/channels/status\r\n\r\n");
    }

    /**
     * Rebuilds the 4-cell grid from the current monitorList. Trailing entries beyond
     * allMonitors.size() are removed first, so earlier placeholders are dropped before the list is
     * padded again.
     */
    private void applyFourLayout() {
        monitorContainer.removeAllViews();
        monitorView = new MonitorView(activity);
        int allMonitorSize = allMonitors.size();
        while (allMonitorSize < monitorList.size() && monitorList.size() != allMonitorSize) {
            monitorList.remove(allMonitorSize);
        }
        int monitorSize = monitorList.size();
        int currentPosition = 0;
        int i = 0;
        if (monitorSize == 0) {
            splitCount = 4;
            while (i < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // Rounds up to whole pages of four. For example, 6 cells give (1 + 1) * 4 = 8, and
            // placeholders fill positions 6 and 7. An empty list becomes one page of four
            // placeholders.
            splitCount = (monitorSize / 4 + (monitorSize % 4 == 0 ? 0 : 1)) * 4;
            int position = monitorSize;
            while (position < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", position));
                position++;
            }
        }
        List<Monitor> newMonitors = monitorView.createFourMonitor(monitorContainer, monitorList, currentChannel2, splitCount);
        // Monitor views are attached only when MonitorView returns one per cell. Otherwise the
        // cells keep their previous monitor references.
        if (newMonitors.size() == monitorList.size()) {
            while (currentPosition < splitCount) {
                monitorList.get(currentPosition).monitor = newMonitors.get(currentPosition);
                currentPosition++;
            }
        }
        bindMonitorTouchListeners(newMonitors);
        // Unlike restoreFourLayout, this leaves lastViewMode and updateSplitMode untouched.
        layoutMode = SplitMode.FOUR;
    }

    private SharedPreferences prefs;
    /**
     * Creates the native player and registers its callback. Only on_record_status acts; every
     * other callback is ignored.
     */
    private void initMediaPlayer() {
        playerHandle = AVMediaPlayer.create();
        AVMediaPlayer.SetMsgCB(playerHandle, new AVMPCallback() {
            @Override
            public void on_video_data(long j, byte[] bArr, long j2, int i) {
            }

            @Override
            public void on_stream_end(long j) {
            }

            @Override
            public void on_audio_data(long j, byte[] bArr, long j2, int i) {
            }

            @Override
            public void on_audio_media(long j, int i, int i2, int i3, int i4, byte[] bArr) {
            }

            @Override
            public void on_audio_reset(long j, int i, int i2, int i3, int i4) {
            }

            @Override
            public void on_audio_decode(long j, byte[][] bArr, int i, long j2, int i2) {
            }

            @Override
            public void on_video_media(long j, int i, int i2, int i3, int i4, byte[] bArr) {
            }

            @Override
            public void on_video_reset(long j, int i, int i2, int i3, int i4) {
            }

            @Override
            public void on_video_decode(long j, byte[][] bArr, int i, long j2, int i2) {
            }

            @Override
            public void on_decode_end(long j, int i) {
            }

            @Override
            public void on_status_changed(long j, String str, int i) {
            }

            @Override
            public void on_snapshot(long j, byte[] bArr, int i) {
            }

            @Override
            public void on_record_status(final long j, final String status, final int i) {
                // Toasts and recording state changes are run on the UI thread.
                LiveViewFragment.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (status) {
                            // An "opened" result below zero means the recording did not start. -4
                            // shows the rec_time_not_enough message and any other negative value
                            // shows rec_fail. The recording is then stopped and the player
                            // released. A non-negative "opened" result does nothing.
                            case "opened":
                                // 录像开启失败
                                if (i < 0) {
                                    if (i == -4) {
                                        ToastUtil2.showToast(LiveViewFragment.this.getContext(),
                                                LiveViewFragment.this.getString(R.string.device_liveview_rec_time_not_enough));
                                    } else {
                                        ToastUtil2.showToast(LiveViewFragment.this.getContext(),
                                                LiveViewFragment.this.getString(R.string.device_liveview_rec_fail));
                                    }
                                    LiveViewFragment.this.stopRecording(false);
                                    LiveViewFragment.this.releasePlayer(j);
                                }
                                break;
                            // A non-negative "closed" result shows the done message: 1000 and 1001
                            // select the video-change and audio-change variants. The temp video is
                            // then moved under pendingDeviceId and a media scan is started.
                            // Negative results toast an error. In every case the record is stopped
                            // through the device manager and locally, and the player is released.
                            case "closed":
                                if (i >= 0) {
                                    String message = LiveViewFragment.this.getString(R.string.device_liveview_rec_done);
                                    if (i == 1000) {
                                        message = LiveViewFragment.this.getString(R.string.device_liveview_rec_done_by_video_change);
                                    } else if (i == 1001) {
                                        message = LiveViewFragment.this.getString(R.string.device_liveview_rec_done_by_audio_change);
                                    }
                                    ToastUtil2.showToast(LiveViewFragment.this.activity, message);
                                    DownloadStopper.moveRecordFile(StoragePaths.getInstance().getTempVideoPath(),
                                            LiveViewFragment.this.pendingDeviceId);
                                    new MediaScanner(LiveViewFragment.this.getContext(),
                                            LiveViewFragment.this.pendingDeviceId);
                                } else if (i == -4) {
                                    ToastUtil2.showToast(LiveViewFragment.this.getContext(),
                                            LiveViewFragment.this.getString(R.string.device_liveview_rec_time_not_enough));
                                } else {
                                    ToastUtil2.showToast(LiveViewFragment.this.getContext(),
                                            LiveViewFragment.this.getString(R.string.device_liveview_rec_fail));
                                }
                                DevicesManage.getInstance().stopRecordByCallback();
                                LiveViewFragment.this.stopRecording(false);
                                LiveViewFragment.this.releasePlayer(j);
                                break;
                            default:
                                break;
                        }
                        LogUtil.logDebug("vcLog_ffmpeg_",
                                " \n======== on_record_status ======== \nstatus_name:" + status + "\nresult:" + i);
                    }
                });
            }

        });

        // Moves audio from the cell at lastPosition to the selected cell. lastPosition must index
        // monitorList and selectedMonitor must be set at this point.
        DevicesManage.getInstance().closeAudioStream(monitorList.get(this.lastPosition).getDid(),
                Integer.toString(monitorList.get(this.lastPosition).getChannel()));
        isAudioOn = true;
        DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
        this.lastPosition = currentChannel2;
    }
    
    /**
     * Builds the 4-cell grid from newMonitorInfos. Nothing here clears monitorList, so the new
     * entries are appended after whatever it already holds.
     */
    private void restoreFourLayout() {
        monitorContainer.removeAllViews();
        monitorView = new MonitorView(activity);
        int newMonitorInfosSize = newMonitorInfos.size();
        int i = 0;
        if (newMonitorInfosSize == 0) {
            splitCount = 4;
            while (i < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // For example, 6 entries give splitCount 8, and positions 6 and 7 get placeholders.
            splitCount = (newMonitorInfosSize / 4 + (newMonitorInfosSize % 4 == 0 ? 0 : 1)) * 4;
            monitorList.addAll(newMonitorInfos);
            for (int position = newMonitorInfosSize; position < splitCount; position++) {
                monitorList.add(new MonitorInfo("", -1, "", position));
            }
        }
        List<Monitor> newMonitors = monitorView.createFourMonitor(monitorContainer, monitorList, currentChannel2, splitCount);
        // The same Monitor object is given to both monitorList and allMonitors for each index that
        // allMonitors has, so both lists refer to the same view.
        if (newMonitors.size() == monitorList.size()) {
            int allMonitorsSize = allMonitors.size();
            for (int index = 0; index < splitCount; index++) {
                monitorList.get(index).monitor = newMonitors.get(index);
                if (index < allMonitorsSize) {
                    allMonitors.get(index).monitor = newMonitors.get(index);
                }
            }
        }
        bindMonitorTouchListeners(newMonitors);
        layoutMode = SplitMode.FOUR;
        // updateSplitMode runs only when the mode actually changes.
        if (lastViewMode != layoutMode) {
            lastViewMode = layoutMode;
            updateSplitMode(layoutMode);
        }
    }
    
    /**
     * Same as restoreFourLayout, but with pages of 16 cells built by createHexMonitor.
     */
    private void restoreHexLayout() {
        monitorContainer.removeAllViews();
        monitorView = new MonitorView(activity);
        int newMonitorInfosSize = newMonitorInfos.size();
        int i = 0;
        if (newMonitorInfosSize == 0) {
            splitCount = 16;
            while (i < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // For example, 17 entries give (1 + 1) * 16 = 32 cells. Positions 17 through 31 become
            // placeholders in the loop below.
            splitCount = (newMonitorInfosSize / 16 + (newMonitorInfosSize % 16 == 0 ? 0 : 1)) * 16;
            monitorList.addAll(newMonitorInfos);
            for (int position = 0; position < splitCount; position++) {
                if (newMonitorInfosSize <= position) {
                    monitorList.add(new MonitorInfo("", -1, "", position));
                }
            }
        }
        List<Monitor> newMonitors = monitorView.createHexMonitor(monitorContainer, monitorList, currentChannel2, splitCount);
        if (newMonitors.size() == monitorList.size()) {
            for (int index = 0; index < splitCount; index++) {
                monitorList.get(index).monitor = newMonitors.get(index);
            }
            int allMonitorsSize = allMonitors.size();
            // newMonitors is indexed by allMonitors positions, so allMonitors must not hold more
            // entries than cells were created.
            for (int index = 0; index < allMonitorsSize; index++) {
                allMonitors.get(index).monitor = newMonitors.get(index);
            }
        }
        bindMonitorTouchListeners(newMonitors);
        layoutMode = SplitMode.HEX;
        if (lastViewMode != layoutMode) {
            lastViewMode = layoutMode;
            updateSplitMode(layoutMode);
        }
    }
    
    /**
     * Same as applyFourLayout, but with pages of 16. For example, 10 cells are padded to 16.
     */
    private void applyHexLayout() {
        monitorContainer.removeAllViews();
        monitorView = new MonitorView(activity);
        int allMonitorSize = allMonitors.size();
        while (allMonitorSize < monitorList.size() && monitorList.size() != allMonitorSize) {
            monitorList.remove(allMonitorSize);
        }
        int monitorSize = monitorList.size();
        int currentPosition = 0;
        int i = 0;
        if (monitorSize == 0) {
            splitCount = 16;
            while (i < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            splitCount = (monitorSize / 16 + (monitorSize % 16 == 0 ? 0 : 1)) * 16;
            int position = monitorSize;
            while (position < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", position));
                position++;
            }
        }
        List<Monitor> newMonitors = monitorView.createHexMonitor(monitorContainer, monitorList, currentChannel2, splitCount);
        if (newMonitors.size() == monitorList.size()) {
            while (currentPosition < splitCount) {
                monitorList.get(currentPosition).monitor = newMonitors.get(currentPosition);
                currentPosition++;
            }
        }
        bindMonitorTouchListeners(newMonitors);
        layoutMode = SplitMode.HEX;
    }

    /**
     * Same as restoreFourLayout, but with pages of 9 built by createNineMonitor.
     */
    private void restoreNineLayout() {
        monitorContainer.removeAllViews();
        monitorView = new MonitorView(activity);
        int newMonitorInfosSize = newMonitorInfos.size();
        int i = 0;
        if (newMonitorInfosSize == 0) {
            splitCount = 9;
            while (i < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // For example, 10 entries give (1 + 1) * 9 = 18 cells, and positions 10 through 17
            // become placeholders.
            splitCount = (newMonitorInfosSize / 9 + (newMonitorInfosSize % 9 == 0 ? 0 : 1)) * 9;
            monitorList.addAll(newMonitorInfos);
            for (int position = 0; position < splitCount; position++) {
                if (newMonitorInfosSize <= position) {
                    monitorList.add(new MonitorInfo("", -1, "", position));
                }
            }
        }
        List<Monitor> newMonitors = monitorView.createNineMonitor(monitorContainer, monitorList, currentChannel2, splitCount);
        if (newMonitors.size() == monitorList.size()) {
            for (int index = 0; index < splitCount; index++) {
                monitorList.get(index).monitor = newMonitors.get(index);
            }
            int allMonitorsSize = allMonitors.size();
            // Also requires allMonitors to be no longer than the list of created cells.
            for (int index = 0; index < allMonitorsSize; index++) {
                allMonitors.get(index).monitor = newMonitors.get(index);
            }
        }
        bindMonitorTouchListeners(newMonitors);
        layoutMode = SplitMode.NINE;
        if (lastViewMode != layoutMode) {
            lastViewMode = layoutMode;
            updateSplitMode(layoutMode);
        }
    }
    
    /**
     * Same as applyFourLayout, but with pages of 9. Exactly 9 cells need no padding, and 10 are
     * padded to 18.
     */
    private void applyNineLayout() {
        monitorContainer.removeAllViews();
        monitorView = new MonitorView(activity);
        int allMonitorSize = allMonitors.size();
        while (allMonitorSize < monitorList.size() && monitorList.size() != allMonitorSize) {
            monitorList.remove(allMonitorSize);
        }
        int monitorSize = monitorList.size();
        int currentPosition = 0;
        int i = 0;
        if (monitorSize == 0) {
            splitCount = 9;
            while (i < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            splitCount = (monitorSize / 9 + (monitorSize % 9 == 0 ? 0 : 1)) * 9;
            int position = monitorSize;
            while (position < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", position));
                position++;
            }
        }
        List<Monitor> newMonitors = monitorView.createNineMonitor(monitorContainer, monitorList, currentChannel2, splitCount);
        if (newMonitors.size() == monitorList.size()) {
            while (currentPosition < splitCount) {
                monitorList.get(currentPosition).monitor = newMonitors.get(currentPosition);
                currentPosition++;
            }
        }
        bindMonitorTouchListeners(newMonitors);
        // lastViewMode is not updated here, unlike in restoreNineLayout.
        layoutMode = SplitMode.NINE;
    } 
}
