/*
 * Runs the favourites live-view screen, a grid of video windows kept in monitorSlots and paged
 * four at a time, with one selected window that also carries audio, PTZ, quality, zoom and
 * recording state. initViews builds the views and lists, consumes a pending favourite name from
 * preferences, and leaves the screen when the favourites list is empty; otherwise it takes the
 * first favourite's device as current. startPagePlayback and playMonitors register each window's
 * Monitor as AV listener before opening streams, and merge channels of one device so masked
 * devices get one combined request. stopMonitor undoes this for a slot and resets the selection
 * flags, and onConnectStateChanged replays restoreMonitor for slots waiting in pendingPositions
 * once their device reports state 1.
 */
package com.megvii.cubelive.fragment;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.view.ChannelGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class FavLiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    private MonitorView monitorView;
    private boolean isActive = false;
    private DeviceInfo currentDevice;

    /**
     * Only NINE and HEX are handled by createSplitMonitors; ONE and FOUR are not acted on in this
     * class.
     */
    private enum SplitMode {ONE, FOUR, NINE, HEX}

    /**
     * A 1x1 frame that stopMonitor pushes into a stopped window to blank its last image; it is
     * static, so every instance shares the same bitmap.
     */
    private static final Bitmap blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    private boolean isFullScreen = false;
    private TextView ircutNormalText;
    private TextView ircutColorText;
    private TextView ircutIntelliText;
    private TextView landIrcutNormalText;
    private TextView landIrcutColorText;
    private TextView landIrcutIntelliText;
    private boolean isPtzActive = false;
    /**
     * Slot indices into monitorSlots that wait for their device to come back online;
     * onConnectStateChanged drains them, and uiHandler message 160 is dropped once the list is
     * empty.
     */
    private List<Integer> pendingPositions = new ArrayList<>();
    private boolean isSwitchingChannel = false;
    /**
     * Slot index whose audio stream was last opened by startPagePlayback; -1 until that has
     * happened once.
     */
    private int audioChannelIndex = -1;
    private String currentDid = "";
    private boolean isEditMode = false;
    private String favoriteName = "";
    private boolean isFromFavorites = false;
    /**
     * 20 is the resting state; toggleQualityMode flips it to 10 and asks the device for its image
     * quality, and stopMonitor and registerRxBus put it back to 20.
     */
    private int operationState = 20;
    private boolean isRecording = false;
    private boolean isZoomed = false;
    private boolean audioActive = false;
    private boolean isAudioDecoding = false;
    /**
     * Indexed by grid position: page p owns slots 4p to 4p+3, and the code reads them with
     * get(index) without bounds checks, so the list must cover every slot of the pages in use.
     */
    private ArrayList<MonitorInfo> monitorSlots = new ArrayList<>(16);
    private ArrayList<MonitorInfo> monitorList;
    private ArrayList<MonitorInfo> monitorListFour;
    private ArrayList<MonitorInfo> monitorListFive;
    private ArrayList<MonitorInfo> visibleMonitors;
    private ArrayList<MonitorInfo> playingMonitors;
    /**
     * Selected slot; its page is currentIndex / 4, so slot 6 is on page 1.
     */
    private int currentIndex = 0;
    /**
     * Number of slots in use; changePage treats pageSize / 4 as the page count, so 16 gives 4
     * pages.
     */
    private int pageSize = 4;
    private MonitorInfo selectedMonitor;
    private LinearLayout bottomBarLayout;
    private RelativeLayout audioPanelRight;
    private LinearLayout bottomBarRight;
    private RelativeLayout landPtzLayout;
    private RelativeLayout landQualityLayout;
    private LinearLayout landZoomOutLayout;
    private RelativeLayout audioPanel2;
    private RelativeLayout audioPanel;
    private NetworkStateHelper channelPopup;
    private SlidingMenu slidingMenu;
    private GestureDetector gestureDetector;
    private String cachedUserName;
    private String cachedPassword;
    private String cachedDeviceUid;
    /**
     * Three quarters of the screen's short side, computed once in initViews.
     */
    private int containerHeight;
    private SharedPreferences prefs;
    private List<CollectDevListInfo> collectDevices;
    public boolean dataReady = false;
    private boolean allowPortrait = true;
    private boolean allowLandscape = true;
    private boolean hidden = false;
    private RelativeLayout landPtzButton;
    private RelativeLayout ptzButton;
    private CheckBox checkBoxOne;
    private CheckBox checkBoxTwo;
    private CheckBox checkBoxThree;
    private CheckBox bottomBar3;
    private CheckBox bottomBar;
    private CheckBox bottomBarZoom;
    private FrameLayout frameMonitorContainer;
    private LinearLayout monitorContainer;
    private LinearLayout favoriteIconLeft;
    private LinearLayout favoriteIconRight;
    /**
     * Created only once by startPagePlayback and reused after, so a second call never stacks a
     * second timer.
     */
    private Timer refreshTimer;
    private LinearLayout zoomOutLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout firstPanel;
    private RelativeLayout landPtzPanel;
    private LinearLayout layoutRootFourteen;
    private TextView titleText;
    private LinearLayout toolbarLayout;
    private LinearLayout cruisePanel;
    private LinearLayout landPtzFocusOperateLayout;
    private ImageView backButton;
    private TextView statusText;
    private TextView subtitleText;

    @Override
    protected void initViews() {
        // Orientation listener and status receiver are set up before any view work so later
        // callbacks see them registered.
        initOrientationListener();
        registerStatusReceiver();
        backButton.setImageResource(R.drawable.top_back_left_selector);
        // setMenuTouchEnabled below calls slidingMenu, so this assignment must come before it.
        slidingMenu = ((MainActivity) activity).restartIfNeeded();
        gestureDetector = new GestureDetector(getActivity(), gestureListener);
        // These lists are created here, while monitorSlots is created at its declaration; the
        // lists start empty on every initViews.
        monitorList = new ArrayList<>(16);// 创建用来装监视器的list
        playingMonitors = new ArrayList<>(16);// 创建用来装监视器的list
        visibleMonitors = new ArrayList<>(16);// 创建用来装监视器的list
        monitorListFour = new ArrayList<>(16);// 创建用来装监视器的list
        monitorListFive = new ArrayList<>(16);// 创建用来装监视器的list
        collectDevices = loadCollectDevices();
        setupFourSplitViewWithAdd();
        bindClickListeners();
        // Edge swipes open the sliding menu only outside full screen.
        setMenuTouchEnabled(!isFullScreen);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        channelPopup = new NetworkStateHelper(activity);
        // Preferences may already be set; they are only created when still null.
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        currentDid = AccountStore.getAccount();
        // Caches the three liveview resource strings (ld, sd, hd) in fields for later use.
        cachedUserName = getText(R.string.device_liveview_ld).toString();
        cachedPassword = getText(R.string.device_liveview_sd).toString();
        cachedDeviceUid = getText(R.string.device_liveview_hd).toString();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Uses the short side in either orientation: a 1080 x 1920 portrait screen gives 1080 * 3
        // / 4 = 810, and the same screen in landscape gives 810 from heightPixels.
        if (PlayBackFragment.isPortrait(activity))
            containerHeight = metrics.widthPixels * 3 / 4;
        else
            containerHeight = metrics.heightPixels * 3 / 4;

        // Queued rather than run inline, so the handler for 14000 runs after initViews returns.
        uiHandler.sendEmptyMessage(14000);
        // A stored name other than empty or "NONE" switches on favourite mode; the key is removed
        // with commit so the name is consumed once only.
        String name = prefs.getString("favo_name", "");
        if (name.length() > 0 && !name.equals("NONE")) {
            setFavoriteSelected(true);
            favoriteName = name;
            prefs.edit().remove("favo_name").commit();
        }
        // 如果收藏夹为空,不跳转到收藏播放界面
        if (FList.getInstance().getLiveViewLists() == null || FList.getInstance().getLiveViewLists().size() == 0) {
            getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
            return;
        }
        // The first favourite entry is cast to ChannelInfo and its did looks up the DeviceInfo
        // used as the current device.
        currentDevice = FList.getInstance()
                .getDeviceInfoById(((ChannelInfo) FList.getInstance().getLiveViewLists().get(0)).getDid());
        titleText.setText(getContext().getString(R.string.device_list_my_collect));
        updateDeviceControls();
        isFromFavorites = true;

        // Runs the same path as becoming visible, so the first display and later un-hiding share
        // one code path.
        onHiddenChanged(false);
    }

    @Override
    public void onConnectStateChanged(String did, int state) {
        if (hidden) return;
        LogUtil.logDebug("vcLog", "favLive updateDevConnectState did:" + did + " status:" + state);
        // 更新设备在线状态
        if (1 != state) {
            return;
        }
        if (pendingPositions.isEmpty()) {
            return;
        }
        // Matches are gathered in buf and removed after the loop, because removing from
        // pendingPositions inside the for-each would throw ConcurrentModificationException.
        List<Integer> buf = new ArrayList<>();
        for (Integer p : pendingPositions) {
            MonitorInfo monitorInfo = monitorSlots.get(p);
            if (monitorInfo.getDid().equals(did)) {
                restoreMonitor(monitorInfo);
                buf.add(p);
            }
        }
        pendingPositions.removeAll(buf);
        if (pendingPositions.isEmpty()) {
            uiHandler.removeMessages(160);
        }
    }

    /**
     * Reopens a window that had been bound before: a monitor without a DID is skipped, since there
     * is nothing to reconnect. It reverses the visibility set by stopMonitor (15000 and 19000
     * hidden, 16000 shown) and clears isOffLine so isMonitorPlaying is true again.
     */
    private void restoreMonitor(MonitorInfo monitorInfo) {
        Monitor monitor = monitorInfo.monitor;
        if (monitor == null || TextUtils.isEmpty(monitor.getDID())) {
            return;
        }
        monitor.setDID(monitorInfo.getDid());
        monitor.setMchannel(monitorInfo.getChannel());
        monitorView.setViewVisibility(15000, View.GONE, monitorInfo.getPosition());
        monitorView.setViewVisibility(16000, View.VISIBLE, monitorInfo.getPosition());
        monitorView.setViewVisibility(19000, View.GONE, monitorInfo.getPosition());
        monitorInfo.setPlaying(true);
        // The Monitor is registered as AV listener before the stream is opened, so frames arriving
        // right after the open reach it.
        DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
        openVideoStreamAsync(monitorInfo.getDid(), Integer.toString(monitorInfo.getChannel()), monitorInfo.getQuality());
        // The contains check keeps a restored slot from being listed twice in playingMonitors.
        if (!playingMonitors.contains(monitorInfo)) {
            playingMonitors.add(monitorInfo);
        }
        monitorInfo.isOffLine = false;
    }

    /**
     * Plays the page holding currentIndex: with currentIndex 6 the page is 1, slots 4 to 7 are
     * scanned, and slot 6 becomes selectedMonitor. Only windows with a bound Monitor and a
     * non-empty DID are shown and registered; after the streams are opened the refresh timer is
     * started once and audio is opened for the selected slot.
     */
    private void startPagePlayback(boolean refresh) {
        int position = currentIndex;
        int page = position / 4;
        selectedMonitor = monitorSlots.get(position);
        List<MonitorInfo> buffers = new ArrayList<>(4);
        int end = (page + 1) * 4;
        for (int i = page * 4; i < end; i++) {
            MonitorInfo monitorInfo = monitorSlots.get(i);
            Monitor monitor = monitorInfo.monitor;
            String did = monitor != null ? monitor.getDID() : null;
            if (monitor != null && !TextUtils.isEmpty(did)) {
                monitorView.setViewVisibility(15000, View.GONE, monitorInfo.getPosition());
                monitorView.setViewVisibility(16000, View.VISIBLE, monitorInfo.getPosition());
                DevicesManage.getInstance().regAVListener(did, monitor.getMchannel(), monitor);
                buffers.add(monitorInfo);
            }
        }
        if (!buffers.isEmpty()) {
            // Windows of one device are merged into one ChannelGroup; the merge relies on
            // ChannelGroup equality through contains and indexOf.
            List<ChannelGroup> groups = new ArrayList<>(1);
            int ii = 0;
            for (MonitorInfo monitorInfo : buffers) {
                ChannelGroup group = new ChannelGroup();
                String did = monitorInfo.getDid();
                DeviceInfo deviceInfo = monitorInfo.getDeviceInfo();
                int mchannel = monitorInfo.monitor.getMchannel();
                group.did = did;
                group.size = deviceInfo.getChannelSize();
                group.channels.add(mchannel);
                group.isMask = deviceInfo.isOpenMask();
                // only channels of the current page are grouped
                if (ii++ / 4 != page) {
                    continue;
                }
                if (groups.contains(group)) {
                    ChannelGroup cg = groups.get(groups.indexOf(group));
                    cg.channels.add(mchannel);
                } else {
                    groups.add(group);
                }
            }
            for (ChannelGroup group : groups) {
                // A masked device gets one request carrying all its channels via buildChannelMask,
                // or "0" when it has a single channel; other devices get one request per channel,
                // all at quality 5.
                if (group.isMask) {
                    String channels = "0";
                    int deviceSize = group.size;
                    if (deviceSize > 1) {
                        channels = buildChannelMask(group.channels, deviceSize);
                    }
                    openVideoStreamAsync(group.did, channels, 5);
                } else {
                    for (Integer mchannel : group.channels) {
                        openVideoStreamAsync(group.did, Integer.toString(mchannel), 5);
                    }
                }
            }
            for (MonitorInfo monitorInfo : buffers) {
                monitorInfo.setPlaying(true);
                playingMonitors.add(monitorInfo);
            }
        }
        updatePageIndicator(4, false);
        if (refresh) {
            refreshViews();
        }
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            // First quality refresh after 1 s, then every 1.5 s.
            refreshTimer.schedule(new QualityRefreshTask(), 1000L, 1500L);
        }
        audioActive = true;
        DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
        // Remembers which slot owns the open audio stream.
        audioChannelIndex = currentIndex;
    }

    /**
     * Builds the window views for the nine or sixteen split only once: it does nothing when
     * monitorSlots is empty or its first slot already has a Monitor. The first pageSize slots then
     * get the created monitors in order before bindMonitors wires them.
     */
    private void createSplitMonitors(SplitMode mode) {
        if (!this.monitorSlots.isEmpty()) {
            ArrayList<MonitorInfo> slots = this.monitorSlots;
            int i = 0;
            if (slots.get(0).monitor == null) {
                List<Monitor> list = null;
                if (mode == SplitMode.NINE) {
                    list = monitorView.createNineMonitor(monitorContainer, this.monitorSlots, currentIndex, pageSize);
                } else if (mode == SplitMode.HEX) {
                    list = monitorView.createHexMonitor(monitorContainer, this.monitorSlots, currentIndex, pageSize);
                }
                for (; i < pageSize; i++) {
                    this.monitorSlots.get(i).monitor = list.get(i);
                }
                bindMonitors(list);
            }
        }
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Does nothing but show a toast while recording. Otherwise it toggles operationState between
     * 20 and 10; entering 10 first cancels PTZ on the selected window, hides the toolbar for the
     * current orientation, then asks the device for its image quality. The layout is refreshed in
     * both directions.
     */
    private void toggleQualityMode(MonitorInfo monitor) {
        // 如果正在录像, 弹出提示
        if (isRecording) {
            ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
            return;
        }
        // 设置设备操作状态修改
        if (operationState != 10) {
            operationState = 10;
            if (isPtzActive) {
                selectedMonitor.monitor.isPTZCap = false;
                isPtzActive = false;
                if (isLandscape()) {
                    hideSecondToolbar();
                } else {
                    hideFirstToolbar();
                }
            }

            String did = monitor.getDid();
            int channel = monitor.getChannel();
            DevicesManage.getInstance().getDeviceImageQuality(did, Integer.toString(channel));
        } else {
            operationState = 20;
        }
        updateLayoutForMode();
    }

    /**
     * A slot counts as playing only when it is marked playing and not offline, so stopMonitor
     * makes it false even if the playing flag stays set.
     */
    private boolean isMonitorPlaying(int position) {
        MonitorInfo monitorInfo = monitorSlots.get(position);
        return monitorInfo != null && monitorInfo.isPlaying() && !monitorInfo.isOffLine;
    }

    /**
     * ORIENTATION_UNDEFINED and ORIENTATION_SQUARE return false, the same as portrait.
     */
    public boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the selected Monitor's isPTZCap, isPtzActive and both the portrait and landscape PTZ
     * buttons in step; selectedMonitor and its Monitor must be set before calling.
     */
    private void setPtzSelected(boolean selected) {
        if (selected) {
            selectedMonitor.monitor.isPTZCap = true;
            isPtzActive = true;
            ptzButton.setSelected(true);
            landPtzButton.setSelected(true);
        } else {
            selectedMonitor.monitor.isPTZCap = false;
            isPtzActive = false;
            ptzButton.setSelected(false);
            landPtzButton.setSelected(false);
        }
    }

    /**
     * Portrait and landscape controls are always switched together so both orientations show the
     * same state.
     */
    private void setPanelSelected(boolean selected) {
        if (selected) {
            audioPanelRight.setSelected(true);
            landPtzLayout.setSelected(true);
        } else {
            audioPanelRight.setSelected(false);
            landPtzLayout.setSelected(false);
        }
    }

    private void setSettingsSelected(boolean selected) {
        if (selected) {
            landZoomOutLayout.setSelected(true);
            zoomOutLayout.setSelected(true);
        } else {
            landZoomOutLayout.setSelected(false);
            zoomOutLayout.setSelected(false);
        }
    }

    /**
     * Landscape tab switch: tabs 1 to 3 select one of three buttons and show the matching
     * sub-panel (tab 1 also opens the preset dialog), tab 4 clears all buttons and calls
     * onToggleStub(true). Any other value only makes landPtzPanel visible.
     */
    private void selectQualityTab(int position) {
        if (landPtzPanel.getVisibility() != View.VISIBLE) {
            landPtzPanel.setVisibility(View.VISIBLE);
        }
        if (1 == position) {
            bottomBar3.setSelected(true);
            bottomBar.setSelected(false);
            bottomBarZoom.setSelected(false);
            showPtzPresetDialog();
            cruisePanel.setVisibility(View.GONE);
            landPtzFocusOperateLayout.setVisibility(View.GONE);
            onToggleStub(false);
        } else if (2 == position) {
            bottomBar3.setSelected(false);
            bottomBar.setSelected(true);
            bottomBarZoom.setSelected(false);
            cruisePanel.setVisibility(View.VISIBLE);
            landPtzFocusOperateLayout.setVisibility(View.GONE);
            onToggleStub(false);
        } else if (3 == position) {
            bottomBar3.setSelected(false);
            bottomBar.setSelected(false);
            bottomBarZoom.setSelected(true);
            cruisePanel.setVisibility(View.GONE);
            landPtzFocusOperateLayout.setVisibility(View.VISIBLE);
            onToggleStub(false);
        } else if (4 == position) {
            bottomBar3.setSelected(false);
            bottomBar.setSelected(false);
            bottomBarZoom.setSelected(false);
            cruisePanel.setVisibility(View.GONE);
            landPtzFocusOperateLayout.setVisibility(View.GONE);
            onToggleStub(true);
        }
    }

    /**
     * Portrait counterpart of selectQualityTab for firstPanel, with the same numbering: 1 opens
     * the preset dialog, 2 and 3 show one sub-panel each, 4 clears all three check boxes.
     */
    private void selectPresetTab(int position) {
        if (firstPanel.getVisibility() != View.VISIBLE) {
            firstPanel.setVisibility(View.VISIBLE);
        }
        if (position == 1) {
            checkBoxOne.setSelected(true);
            checkBoxTwo.setSelected(false);
            checkBoxThree.setSelected(false);
            showPtzPresetDialog();
            layoutRootFourteen.setVisibility(View.GONE);
            bottomBarRight.setVisibility(View.GONE);
            onToggleStub(false);
        } else if (position == 2) {
            checkBoxOne.setSelected(false);
            checkBoxTwo.setSelected(true);
            checkBoxThree.setSelected(false);
            layoutRootFourteen.setVisibility(View.VISIBLE);
            bottomBarRight.setVisibility(View.GONE);
            onToggleStub(false);
        } else if (position == 3) {
            checkBoxOne.setSelected(false);
            checkBoxTwo.setSelected(false);
            checkBoxThree.setSelected(true);
            layoutRootFourteen.setVisibility(View.GONE);
            bottomBarRight.setVisibility(View.VISIBLE);
            onToggleStub(false);
        } else if (position == 4) {
            checkBoxOne.setSelected(false);
            checkBoxTwo.setSelected(false);
            checkBoxThree.setSelected(false);
            layoutRootFourteen.setVisibility(View.GONE);
            bottomBarRight.setVisibility(View.GONE);
            onToggleStub(true);
        }
    }

    /**
     * isEditMode always follows the two favourite icons; initViews turns it on when a favourite
     * name was pending.
     */
    private void setFavoriteSelected(boolean selected) {
        if (selected) {
            isEditMode = true;
            favoriteIconLeft.setSelected(true);
            favoriteIconRight.setSelected(true);
        } else {
            isEditMode = false;
            favoriteIconLeft.setSelected(false);
            favoriteIconRight.setSelected(false);
        }
    }

    private void setMuteSelected(boolean selected) {
        if (selected) {
            audioPanel.setSelected(true);
            landQualityLayout.setSelected(true);
        } else {
            audioPanel.setSelected(false);
            landQualityLayout.setSelected(false);
        }
    }

    /**
     * TOUCHMODE_MARGIN lets the menu open only by a swipe from the screen edge, TOUCHMODE_NONE
     * blocks touch opening completely.
     */
    private void setMenuTouchEnabled(boolean enabled) {
        if (enabled) {
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        } else {
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }
    }

    /**
     * Same grouping and opening as startPagePlayback, but for any given list of windows: listeners
     * are registered first, then streams opened per device group at quality 5, then each window is
     * marked playing and view 16000 shown. It neither adds to playingMonitors nor opens audio.
     */
    private void playMonitors(final List<MonitorInfo> monitorList) {
        for (MonitorInfo monitorInfo : monitorList) {
            Monitor monitor = monitorInfo.monitor;
            final String did = monitor.getDID();
            if (monitor == null || TextUtils.isEmpty(did)) {
                continue;
            }
            DevicesManage.getInstance().regAVListener(did, monitor.getMchannel(), monitor);
        }
        List<ChannelGroup> groups = new ArrayList<>(1);
        for (MonitorInfo monitorInfo : monitorList) {
            ChannelGroup group = new ChannelGroup();
            String did = monitorInfo.getDid();
            DeviceInfo deviceInfo = monitorInfo.getDeviceInfo();
            int mchannel = monitorInfo.monitor.getMchannel();
            group.did = did;
            group.size = deviceInfo.getChannelSize();
            group.channels.add(mchannel);
            group.isMask = deviceInfo.isOpenMask();
            if (groups.contains(group)) {
                ChannelGroup cg = groups.get(groups.indexOf(group));
                cg.channels.add(mchannel);
            } else {
                groups.add(group);
            }
        }
        for (ChannelGroup group : groups) {
            if (group.isMask) {
                String channels = "0";
                int deviceSize = group.size;
                if (deviceSize > 1) {
                    channels = buildChannelMask(group.channels, deviceSize);
                }
                openVideoStreamAsync(group.did, channels, 5);
            } else {
                for (Integer mchannel : group.channels) {
                    openVideoStreamAsync(group.did, Integer.toString(mchannel), 5);
                }
            }
        }
        for (MonitorInfo monitorInfo : monitorList) {
            int position = monitorInfo.getPosition();
            monitorInfo.setPlaying(true);
            monitorView.setViewVisibility(15000, View.GONE, position);
            monitorView.setViewVisibility(16000, View.VISIBLE, position);
        }
    }

    /**
     * movement 0 goes one page back and 1 one page forward; other values do nothing. Example:
     * pageSize 8 gives 2 pages, and from currentIndex 5 (page 1) a forward move finds page 2 >= 2,
     * clears isSwitchingChannel and returns.
     */
    private void changePage(int movement) {
        int position = currentIndex;
        int currentPage = position / 4;
        int totalPages = pageSize / 4;
        switch (movement) {
            case 0: {
                if (--currentPage < 0) {
                    isSwitchingChannel = false;
                    return;
                }
                // Moving by 4 keeps the same place within the page, so slot 5 becomes slot 1.
                currentIndex -= 4;
                showFourWindows();
                refreshPageMonitors(4);
            }
            break;
            case 1: {
                if (++currentPage >= totalPages) {
                    isSwitchingChannel = false;
                    return;
                }
                currentIndex += 4;
                showFourWindows();
                refreshPageMonitors(4);
            }
            break;
        }
    }

    /**
     * Stores the quality on the selected window and sends it at once, then again 1 s later unless
     * the fragment is hidden by then. The delayed run reads selectedMonitor when it fires, so a
     * selection change within that second sends the quality to the newly selected window.
     */
    private void setQuality(int quality) {
        final String qualityString = Integer.toString(quality);
        selectedMonitor.setQuality(quality);
        monitorView.setViewVisibility(16000, View.VISIBLE, selectedMonitor.getPosition());
        setQualityAndCloseAudio(selectedMonitor.getDid(), selectedMonitor.getChannel(), qualityString);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hidden) return;
                setQualityAndCloseAudio(selectedMonitor.getDid(), selectedMonitor.getChannel(), qualityString);
            }
        }, 1000);
    }

    private void switchPlayState(boolean recording) {
        if (recording) {
            showRecordingActive();
        } else {
            showRecordingIdle();
        }
    }

    /**
     * Positions 0 to 2 highlight one of the three text pairs in both orientations; -1 is the
     * colour int for opaque white. Other positions leave the colours unchanged.
     */
    private void updateTabColors2(int position) {
        int normalColor = -1;
        int selectedColor = ContextCompat.getColor(this.getActivity(), R.color.colorPrimary);
        switch (position) {
            case 0:
                ircutNormalText.setTextColor(selectedColor);
                ircutColorText.setTextColor(normalColor);
                ircutIntelliText.setTextColor(normalColor);
                landIrcutNormalText.setTextColor(selectedColor);
                landIrcutColorText.setTextColor(normalColor);
                landIrcutIntelliText.setTextColor(normalColor);
                break;
            case 1:
                ircutNormalText.setTextColor(normalColor);
                ircutColorText.setTextColor(selectedColor);
                ircutIntelliText.setTextColor(normalColor);
                landIrcutNormalText.setTextColor(normalColor);
                landIrcutColorText.setTextColor(selectedColor);
                landIrcutIntelliText.setTextColor(normalColor);
                break;
            case 2:
                ircutNormalText.setTextColor(normalColor);
                ircutColorText.setTextColor(normalColor);
                ircutIntelliText.setTextColor(selectedColor);
                landIrcutNormalText.setTextColor(normalColor);
                landIrcutColorText.setTextColor(normalColor);
                landIrcutIntelliText.setTextColor(selectedColor);
                break;
        }
    }

    /**
     * Stops one window; a null slot or one without a device id is ignored. When it is the selected
     * slot, recording, quality mode, zoom and PTZ are reset first, and a snapshot is saved from
     * the last YUV frame before that frame is cleared further down.
     */
    private void stopMonitor(MonitorInfo monitorInfo) {

        if (monitorInfo == null) return;
        if (TextUtils.isEmpty(monitorInfo.getDid())) return;

        if (currentIndex == monitorInfo.getPosition()) {
            if (isRecording) {
                if (monitorInfo.isRecording()) {
                    stopRecording();
                }
                monitorInfo.setRecording(false);
                switchPlayState(false);
                isRecording = false;
                monitorView.setViewVisibility(18000, View.GONE, monitorInfo.getPosition());
            }
            if (operationState != 20) {
                operationState = 20;
                updateLayoutForMode();
            }
            if (isZoomed) {
                monitorInfo.monitor.support_zoom = false;
                setSettingsSelected(false);
                isZoomed = false;
                titleText.setText(R.string.device_liveview);
            }
            if (isPtzActive) {
                monitorInfo.monitor.isPTZCap = false;
                if (isLandscape()) {
                    hideSecondToolbar();
                } else {
                    hideFirstToolbar();
                }
                isPtzActive = false;
            }
            // Must run before m_yuvDatas is set to null below, or there would be no frame left to
            // convert.
            if (isMonitorPlaying(currentIndex) && selectedMonitor.monitor.m_yuvDatas != null) {
                FavLiveViewFragment.saveDeviceSnapshot(getActivity(), selectedMonitor.getDid(),
                        currentIndex, Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas,
                                selectedMonitor.monitor.m_width, selectedMonitor.monitor.m_height),
                        selectedMonitor.getNickName());
            }
        }
        String did = monitorInfo.getDid();
        int channel = monitorInfo.getChannel();
        String smallIndex = Integer.toString(channel);
        // Audio is closed only when the stopped window is the selected one, since only that slot's
        // audio is opened.
        if (audioActive && currentIndex == monitorInfo.getPosition()) {
            audioActive = false;
            setTalkSelected(false);
            DevicesManage.getInstance().closeAudioStream(did, smallIndex);
            DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
            isAudioDecoding = false;
        }
        // The listener is removed before the stream is closed, so no frame reaches a window being
        // blanked.
        DevicesManage.getInstance().unregAVListener(did, channel, monitorInfo.monitor);
        DevicesManage.getInstance().closeVideoStream(did, smallIndex);
        monitorInfo.isOffLine = true;
        Monitor monitor = monitorInfo.monitor;
        // Clears the stored frame data and draws the 1x1 blank bitmap over the last image, then
        // shows view 19000 in place of 15000 and 16000.
        monitor.NotDataTime = 0;
        monitor.m_yuvDatas = null;
        monitor.updateMoreVFrame(did, channel, blankBitmap);
        monitorView.setViewVisibility(15000, View.GONE, monitorInfo.getPosition());
        monitorView.setViewVisibility(16000, View.GONE, monitorInfo.getPosition());
        monitorView.setViewVisibility(19000, View.VISIBLE, monitorInfo.getPosition());
        // Marks the channel as no longer used in the shared FList registry.
        FList.getInstance().setChannelIsUsed(did, channel, false);
    }

    /**
     * Sends a PTZ command of the given type to the selected slot. A null slot shows a "select
     * channel" toast, a slot without a device id is ignored silently. Speed comes from the
     * "ptz_speed" preference (default 5) and is passed as text along with a fixed "500".
     */
    private void sendPtzCommand(String type) {

        MonitorInfo monitorInfo = monitorSlots.get(currentIndex);
        if (monitorInfo == null) {
            ToastUtil2.showToast(activity, getString(R.string.ple_select_channel));
            return;
        }
        String did = monitorInfo.getDid();
        if (TextUtils.isEmpty(did)) {
            return;
        }
        DevicesManage.getInstance().ptzNormal(did, Integer.toString(monitorInfo.getChannel()), type, prefs.getInt("ptz_speed", 5) + "", "500", null);
    }

    /**
     * Turns PTZ off on the selected window, hides frameMonitorContainer, puts operationState back
     * to 20 and clears the portrait tab selection through selectPresetTab(4); selectedMonitor and
     * its Monitor must be set.
     */
    public void registerRxBus(){
        selectedMonitor.monitor.isPTZCap = false;
        isPtzActive = false;
        frameMonitorContainer.setVisibility(View.GONE);
        operationState = 20;
        selectPresetTab(4);
    }


}
