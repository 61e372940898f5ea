/*
 * Drives a live video screen for one or more device channels. It lays out one, four, nine or
 * sixteen monitors, switches between normal and full-screen panels, and toggles PTZ control,
 * digital zoom, recording, audio and IR-cut settings. controlMode picks which control panel
 * updateLayoutForMode shows. layoutMode and lastViewMode remember which split to restore or
 * collapse from when a single-view mode such as PTZ or digital zoom starts or ends.
 * selectedMonitor and currentChannel2 pick the monitor that actions apply to, and playingMonitors
 * is the set that stopAllPlayback closes and restartPlayingMonitors reopens through the
 * DevicesManage singleton.
 */
package com.megvii.cubelive.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LiveViewCache;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.model.xmlconfig.IRCUT;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import java.util.ArrayList;
import java.util.List;

public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    /**
     * One 1x1 RGB_565 bitmap, created once when the class loads and shared by every monitor.
     * stopAllPlayback pushes it as the last frame of each stream it closes.
     */
    private static final Bitmap BLANK_FRAME = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    private LinearLayout layoutMainPanel;
    private TextView ircutNormalText;
    private RelativeLayout landCaptureLayout;
    TouchListener touchHandler;
    private LinearLayout bottomBarLayout;
    private TextView landIrcutNormalText;
    private RelativeLayout centerOverlay;
    private LinearLayout bottomBar;
    private TextView dateText;
    private RelativeLayout landSoundLayout;
    private TextView landIrcutColorText;
    private RelativeLayout bottomStatusPanel;
    private TextView hdText;
    private RelativeLayout bottomOverlay;
    private TextView channelText;
    private TextView channelLabelTop;
    private ImageView collectIcon;
    private ImageView collectIconLand;
    private ImageView imageMore;
    private CheckBox checkPtzPanel;
    /**
     * Favourite entries, each matched against the current device by did and channel.
     * saveCollectDevList writes the whole list as one JSON string.
     */
    private List<CollectDevListInfo> collectDevList;
    private CheckBox checkPtzTilt;
    private CheckBox checkPtzPan;
    private CheckBox checkPtzZoom;
    private CheckBox checkPtzPreset;
    private CheckBox checkPtzFocus;
    private RelativeLayout layoutOverlayU;
    private PopupWindow menuPopup;
    private IRCUT ircutConfig;
    private RelativeLayout headerLayout;
    private RelativeLayout landModeChangeLayout;
    private FrameLayout frameMonitorArea;
    private DeviceInfo currentDevice;
    private LinearLayout bottomScrollBar;
    private LinearLayout ircutPopupPanel;
    private LinearLayout gridLayout;
    /**
     * Split the user chose. The PTZ and zoom toggles read it to restore the four, nine or sixteen
     * view when a single-view mode ends.
     */
    private LiveViewMode layoutMode;
    private TextView channelCountText;
    private TextView hexSplitLabel;
    private ArrayList<MonitorInfo> allMonitors;
    /**
     * Monitors whose streams are open. stopAllPlayback closes every entry, and
     * restartPlayingMonitors reopens from the same list, so it has to keep its entries between the
     * two calls.
     */
    private ArrayList<MonitorInfo> playingMonitors;
    private LinearLayout layoutSlotA;
    private MonitorView monitorView;
    private LinearLayout layoutSlotB;
    private LinearLayout monitorContainer;
    private RelativeLayout channelTypeLayout;
    private LinearLayout focusLayout;
    /**
     * Monitor that recording, audio, PTZ, zoom and IR-cut actions act on. Those paths read it and
     * its monitor field without null checks, so it must be set before any of them runs.
     */
    private MonitorInfo selectedMonitor;
    private RelativeLayout contentLayout;
    private LinearLayout landZoomOutBar;
    private RelativeLayout bottomControlPanel;
    private LinearLayout landFavoriteBar;
    private RelativeLayout focusPanel;
    private LinearLayout contentLayout2;
    private RelativeLayout landPtzPanel;
    private LinearLayout landBackBar;
    private RelativeLayout bottomBar2;
    private LinearLayout gridLayoutB;
    private LinearLayout centerControlPanel;
    private RelativeLayout captureLayout;
    /**
     * Layout in effect before a single view. The PTZ toggles use it to choose how to collapse to
     * one monitor, and saveLastPlayState stores it as a split count.
     */
    private LiveViewMode lastViewMode;
    private RelativeLayout landPlaybackLayout;
    private LinearLayout controlBar;
    private LinearLayout bottomRow;
    private RelativeLayout controlBarLayout;
    private AnimationDrawable recordAnimation;
    private TextView titleText;
    private LinearLayout bottomControlLayout;
    private LinearLayout extraControlPanel;
    private RelativeLayout layoutOverlayT;
    private TextView alertText;
    private LinearLayout landPtzFocusOperateBar;
    private RelativeLayout layoutOverlayU2;
    private ImageView alarmIcon;
    private TextView qualityMidText;
    private ImageView imagePtzUp;
    private RelativeLayout layoutOverlayV;
    private TextView qualityHighText;
    private ImageView imagePtzDown;
    private RelativeLayout alarmOverlay;
    RelativeLayout leftTouchArea;
    private TextView frameRateText;
    private TextView bitrateText;
    private ImageView imagePtzLeft;
    private RelativeLayout ircutButtonLayout;
    RelativeLayout rightTouchArea;
    private TextView statusText;
    private TextView landQualityMidText;
    private ImageView imagePtzRight;
    private RelativeLayout landQualityLayout;
    RelativeLayout focusPlusLayout;
    private LinearLayout extraLayout;
    private TextView landQualityHighText;
    private RelativeLayout infoOverlay;
    RelativeLayout bottomTouchArea;
    private boolean isAutoPlay = true;
    private boolean allowPortrait = true;
    private boolean fullScreen = false;
    private boolean isPtzActive = false;
    // Selected control panel: 10, 20 (none), 30 (PTZ) or 40.
    private int controlMode = 20;
    private boolean isRecording3 = false;
    private boolean isDigitalZoom = false;
    private boolean isAudioOn = false;
    private boolean isAudioDecoding = false;
    /**
     * Capacity 16 matches the largest (HEX) split. initSplitMonitors gives each of the first
     * splitCount entries its Monitor.
     */
    private ArrayList<MonitorInfo> monitorList = new ArrayList<>(16);
    private int currentChannel2 = 0;
    /**
     * Number of monitor slots passed to every MonitorView layout call and used by
     * initSplitMonitors. It starts at 4.
     */
    private int splitCount = 4;

    // Split layout of the live view: one, four, nine or sixteen monitors.
    private enum LiveViewMode {
        ONE,
        FOUR,
        NINE,
        HEX
    }

    /**
     * Reports whether the favourites hold an entry for the current device's did on
     * currentChannel2. Example: with one entry (did "A", channel 1), device "A" on channel 0 gives
     * false, and on channel 1 gives true. An empty or null list gives false.
     */
    private boolean isCurrentDeviceCollected() {
        try {
            if (collectDevList != null && collectDevList.size() > 0) {
                for (CollectDevListInfo collectDevListInfo : collectDevList) {
                    if (collectDevListInfo.getDid().equals(currentDevice.getDid()) && collectDevListInfo.getChannel() == currentChannel2) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Lowers only the first playing monitor found at quality 6 to quality 5, then stops. Example:
     * qualities [5, 6, 6] become [5, 5, 6]. An empty list changes nothing.
     */
    private void lowerHighestQuality() {
        for (MonitorInfo playingMonitor : playingMonitors) {
            if (playingMonitor.getQuality() == 6) {
                setStreamQuality(playingMonitor, 5);
                break;
            }
        }
    }

    /**
     * Switches to full screen. fullScreen is set before the MonitorView call because its value is
     * passed to it. HEX and NINE have their own resize methods, and ONE and FOUR share
     * fullScreenView.
     */
    private void enterFullScreen() {
        bottomControlLayout.setVisibility(View.GONE);
        channelLabelTop.setVisibility(View.GONE);
        fullScreen = true;
        MyApplication.setFullscreen(getActivity(), true);
        headerLayout.setVisibility(View.GONE);
        bottomScrollBar.setVisibility(View.GONE);
        registerRxBus();
        landModeChangeLayout.setVisibility(View.VISIBLE);
        ircutPopupPanel.setVisibility(View.VISIBLE);
        gridLayout.setVisibility(View.VISIBLE);
        if (layoutMode == LiveViewMode.HEX) {
            monitorView.fullScreenViewByHex(splitCount, fullScreen);
        } else if (layoutMode == LiveViewMode.NINE) {
            monitorView.fullScreenViewByNine(splitCount, fullScreen);
        } else {
            monitorView.fullScreenView(splitCount, fullScreen);
        }
        setMenuTouchEnabled(!fullScreen);
        // With PTZ active, the open PTZ sub-panel moves to its full-screen counterpart. The center
        // panel maps to extraControlPanel with checkPtzPreset, the bottom row to the focus bar
        // with checkPtzFocus, and an open popup to checkPtzZoom. The first match returns early.
        if (isPtzActive) {
            landPtzPanel.setVisibility(View.VISIBLE);
            if (centerControlPanel.getVisibility() == View.VISIBLE) {
                centerControlPanel.setVisibility(View.GONE);
                extraControlPanel.setVisibility(View.VISIBLE);
                checkPtzPreset.setSelected(true);
                hideTabPanels();
                return;
            }
            if (bottomRow.getVisibility() == View.VISIBLE) {
                bottomRow.setVisibility(View.GONE);
                landPtzFocusOperateBar.setVisibility(View.VISIBLE);
                checkPtzFocus.setSelected(true);
                hideTabPanels();
                return;
            }
            if (menuPopup != null && menuPopup.isShowing()) {
                checkPtzZoom.setSelected(true);
                hideTabPanels();
                return;
            }
        }
        // Reached only when PTZ is off or no PTZ sub-panel matched, so the earlier registerRxBus
        // stays in effect on the early-return paths.
        unregisterRxBus();
    }

    /**
     * Same steps as enterFullScreen, except that NINE is tested before HEX. For ONE and FOUR
     * layouts no MonitorView resize is made.
     */
    private void enterFullScreenNineFirst() {
        bottomControlLayout.setVisibility(View.GONE);
        channelLabelTop.setVisibility(View.GONE);
        fullScreen = true;
        MyApplication.setFullscreen(getActivity(), true);
        headerLayout.setVisibility(View.GONE);
        bottomScrollBar.setVisibility(View.GONE);
        registerRxBus();
        landModeChangeLayout.setVisibility(View.VISIBLE);
        ircutPopupPanel.setVisibility(View.VISIBLE);
        gridLayout.setVisibility(View.VISIBLE);
        if (layoutMode == LiveViewMode.NINE) {
            monitorView.fullScreenViewByNine(splitCount, fullScreen);
        } else if (layoutMode == LiveViewMode.HEX) {
            monitorView.fullScreenViewByHex(splitCount, fullScreen);
        }
        setMenuTouchEnabled(!fullScreen);
        if (isPtzActive) {
            landPtzPanel.setVisibility(View.VISIBLE);
            if (centerControlPanel.getVisibility() == View.VISIBLE) {
                centerControlPanel.setVisibility(View.GONE);
                extraControlPanel.setVisibility(View.VISIBLE);
                checkPtzPreset.setSelected(true);
                hideTabPanels();
                return;
            }
            if (bottomRow.getVisibility() == View.VISIBLE) {
                bottomRow.setVisibility(View.GONE);
                landPtzFocusOperateBar.setVisibility(View.VISIBLE);
                checkPtzFocus.setSelected(true);
                hideTabPanels();
                return;
            }
            if (menuPopup != null && menuPopup.isShowing()) {
                checkPtzZoom.setSelected(true);
                hideTabPanels();
                return;
            }
        }
        unregisterRxBus();
    }

    /**
     * Tears down all live activity, in this order: recording on the selected monitor, then its
     * audio stream and decoder, then a snapshot of its last frame, then every playing video
     * stream. The snapshot comes before the streams close, while the monitor still holds frame
     * data.
     */
    private void stopAllPlayback() {
        if (isRecording3) {
            if (selectedMonitor.isRecording()) {
                stopPlayback();
            }
            selectedMonitor.setRecording(false);
            setRecordingState(false);
            isRecording3 = false;
            monitorView.setViewVisibility(18000, View.GONE, selectedMonitor.getPosition());
        }
        if (isAudioOn) {
            isAudioOn = false;
            DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
            setPtzLayoutSelected(false);
            DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
            isAudioDecoding = false;
        }
        // isMonitorPlaying is checked first, so the YUV buffer of the selected monitor is read
        // only for a playing channel. convertBitmap turns that buffer into the bitmap that is
        // saved.
        if (isMonitorPlaying(currentChannel2) && selectedMonitor.monitor.m_yuvDatas != null) {
            saveSnapshotAndNotify(getActivity(), selectedMonitor.getDid(), currentChannel2,
                    Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas, selectedMonitor.monitor.m_width, selectedMonitor.monitor.m_height),
                    selectedMonitor.getNickName());
        }
        // For each stream, the listener is unregistered before the stream closes. BLANK_FRAME is
        // then drawn so the view no longer shows the last image.
        for (MonitorInfo playingMonitor : playingMonitors) {
            final String did = playingMonitor.getDid();
            final int channel = playingMonitor.getChannel();
            DevicesManage.getInstance().unregAVListener(did, channel, playingMonitor.monitor);
            DevicesManage.getInstance().closeVideoStream(did, Integer.toString(channel));
            playingMonitor.monitor.updateMoreVFrame(did, channel, BLANK_FRAME);
        }
    }

    /**
     * Reopens every monitor in playingMonitors. Entries with no Monitor or an empty DID are
     * skipped. Offline entries go through startPlay. Online ones get their overlay views switched,
     * are marked playing, and have their listener registered before the stream is requested at
     * their saved quality.
     */
    private void restartPlayingMonitors() {
        for (MonitorInfo playingMonitor : playingMonitors) {
            Monitor monitor = playingMonitor.monitor;
            if (monitor == null || TextUtils.isEmpty(monitor.getDID())) continue;
            if (playingMonitor.isOffLine) {
                startPlay(playingMonitor);
            } else {
                monitorView.setViewVisibility(15000, View.GONE, playingMonitor.getPosition());
                monitorView.setViewVisibility(16000, View.VISIBLE, playingMonitor.getPosition());
                playingMonitor.setPlaying(true);
                DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
                openVideoStreamAsync(playingMonitor.getDid(), Integer.toString(playingMonitor.getChannel()), playingMonitor.getQuality());
            }
        }
    }

    /**
     * Creates the Monitor objects only once, when the first entry has none yet. monitorList must
     * hold at least splitCount entries, and createFourMonitor must return at least that many, or
     * the loop goes out of range.
     */
    private void initSplitMonitors() {
        if (!monitorList.isEmpty() && monitorList.get(0).monitor == null) {
            List<Monitor> monitors = monitorView.createFourMonitor(monitorContainer, monitorList, currentChannel2, splitCount);
            for (int i = 0; i < splitCount; i++) {
                monitorList.get(i).monitor = monitors.get(i);
            }
            bindMonitorTouchListeners(monitors);
        }
    }

    /**
     * Leaves full screen and restores the normal chrome. updateLayoutForMode then re-applies the
     * panels of the current controlMode. MonitorView is always reset through fullScreenView,
     * whatever the split.
     */
    private void exitFullScreen() {
        bottomControlLayout.setVisibility(View.VISIBLE);
        channelLabelTop.setVisibility(View.VISIBLE);
        fullScreen = false;
        MyApplication.setFullscreen(getActivity(), false);
        headerLayout.setVisibility(View.VISIBLE);
        bottomScrollBar.setVisibility(View.VISIBLE);
        frameMonitorArea.setVisibility(View.VISIBLE);
        updateLayoutForMode();
        landModeChangeLayout.setVisibility(View.GONE);
        ircutPopupPanel.setVisibility(View.GONE);
        gridLayout.setVisibility(View.GONE);
        monitorView.fullScreenView(splitCount, fullScreen);
        setMenuTouchEnabled(!fullScreen);
        // Reverse of the mapping in enterFullScreen. extraControlPanel goes back to the center
        // panel with checkPtzTilt, the focus bar back to bottomRow with checkPtzPan, and an open
        // popup selects checkPtzPanel.
        if (isPtzActive) {
            bottomControlPanel.setVisibility(View.VISIBLE);
            if (extraControlPanel.getVisibility() == View.VISIBLE) {
                extraControlPanel.setVisibility(View.GONE);
                centerControlPanel.setVisibility(View.VISIBLE);
                checkPtzTilt.setSelected(true);
                hideSubTabPanels();
                return;
            }
            if (landPtzFocusOperateBar.getVisibility() == View.VISIBLE) {
                landPtzFocusOperateBar.setVisibility(View.GONE);
                bottomRow.setVisibility(View.VISIBLE);
                checkPtzPan.setSelected(true);
                hideSubTabPanels();
                return;
            }
            if (menuPopup != null && menuPopup.isShowing()) {
                checkPtzPanel.setSelected(true);
                hideSubTabPanels();
            }
        }
    }

    /**
     * Like exitFullScreen, but it calls registerRxBus and does not re-show frameMonitorArea or
     * call updateLayoutForMode. For NINE and HEX it calls the matching MonitorView method before
     * the general fullScreenView.
     */
    private void exitFullScreenNineFirst() {
        bottomControlLayout.setVisibility(View.VISIBLE);
        channelLabelTop.setVisibility(View.VISIBLE);
        fullScreen = false;
        MyApplication.setFullscreen(getActivity(), false);
        headerLayout.setVisibility(View.VISIBLE);
        bottomScrollBar.setVisibility(View.VISIBLE);
        registerRxBus();
        landModeChangeLayout.setVisibility(View.GONE);
        ircutPopupPanel.setVisibility(View.GONE);
        gridLayout.setVisibility(View.GONE);
        if (layoutMode == LiveViewMode.NINE) {
            monitorView.fullScreenViewByNine(splitCount, fullScreen);
        } else if (layoutMode == LiveViewMode.HEX) {
            monitorView.fullScreenViewByHex(splitCount, fullScreen);
        }
        monitorView.fullScreenView(splitCount, fullScreen);
        setMenuTouchEnabled(!fullScreen);
        if (isPtzActive) {
            bottomControlPanel.setVisibility(View.VISIBLE);
            if (extraControlPanel.getVisibility() == View.VISIBLE) {
                extraControlPanel.setVisibility(View.GONE);
                centerControlPanel.setVisibility(View.VISIBLE);
                checkPtzTilt.setSelected(true);
                hideSubTabPanels();
                return;
            }
            if (landPtzFocusOperateBar.getVisibility() == View.VISIBLE) {
                landPtzFocusOperateBar.setVisibility(View.GONE);
                bottomRow.setVisibility(View.VISIBLE);
                checkPtzPan.setSelected(true);
                hideSubTabPanels();
                return;
            }
            if (menuPopup != null && menuPopup.isShowing()) {
                checkPtzPanel.setSelected(true);
                hideSubTabPanels();
            }
        }
    }

    /**
     * When the mode-10 panel is open, highlightTab shows the selected monitor's quality. If that
     * monitor is not playing, the panel is closed by falling back to mode 20 and re-applying the
     * layout.
     */
    private void resumePlaybackIfPlaying() {
        if (controlMode == 10) {
            if (selectedMonitor.isPlaying()) {
                highlightTab(selectedMonitor.getQuality());
            } else {
                controlMode = 20;
                updateLayoutForMode();
            }
        }
    }

    /**
     * Same check as resumePlaybackIfPlaying, but it reads the monitor at currentChannel2 in
     * monitorList and never changes controlMode. currentChannel2 must be a valid index into
     * monitorList.
     */
    private void resumeSelectedPlayback() {
        if (controlMode != 10) return;
        if (monitorList.get(currentChannel2).isPlaying()) {
            highlightTab(monitorList.get(currentChannel2).getQuality());
        }
    }

    /**
     * Registers liveViewReceiver on the host activity for stream, auth, quality, recording,
     * device-state, config and PTZ replies, and for network connectivity changes. getActivity()
     * must be non-null, so this only works while the fragment is attached.
     */
    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        filter.addAction("MonitorView_RECORD_DEVICE_SUCCESS");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");
        getActivity().registerReceiver(liveViewReceiver, filter);
    }

    /**
     * Every case sets the visibility of each panel itself, so the result does not depend on the
     * previous mode. Modes 10, 30 and 40 force the monitor area visible only when not in
     * landscape. Mode 30 alone enables PTZ. A value outside the four cases leaves all panels as
     * they are.
     */
    private void updateLayoutForMode() {
        switch (controlMode) {
            case 10:
                extraLayout.setVisibility(View.VISIBLE);
                if (isLandscape()) {
                    registerRxBus();
                } else {
                    frameMonitorArea.setVisibility(View.VISIBLE);
                }
                layoutMainPanel.setVisibility(View.GONE);
                gridLayoutB.setVisibility(View.GONE);
                bottomBar.setVisibility(View.VISIBLE);
                contentLayout2.setVisibility(View.GONE);
                bottomBarLayout.setVisibility(View.GONE);
                controlBar.setVisibility(View.GONE);
                setPtzEnabled(false);
                setPanelThreeSelected(true);
                setPanelTwoSelected(false);
                break;
            case 20:
                extraLayout.setVisibility(View.GONE);
                layoutMainPanel.setVisibility(View.GONE);
                gridLayoutB.setVisibility(View.GONE);
                registerRxBus();
                bottomBar.setVisibility(View.GONE);
                contentLayout2.setVisibility(View.GONE);
                bottomBarLayout.setVisibility(View.GONE);
                controlBar.setVisibility(View.GONE);
                setPtzEnabled(false);
                setPanelThreeSelected(false);
                setPanelTwoSelected(false);
                break;
            case 30:
                layoutMainPanel.setVisibility(View.VISIBLE);
                if (isLandscape()) {
                    registerRxBus();
                } else {
                    frameMonitorArea.setVisibility(View.VISIBLE);
                }
                extraLayout.setVisibility(View.GONE);
                gridLayoutB.setVisibility(View.GONE);
                bottomBarLayout.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                contentLayout2.setVisibility(View.GONE);
                controlBar.setVisibility(View.GONE);
                setPtzEnabled(true);
                setPanelThreeSelected(false);
                setPanelTwoSelected(false);
                break;
            case 40:
                layoutMainPanel.setVisibility(View.GONE);
                extraLayout.setVisibility(View.GONE);
                gridLayoutB.setVisibility(View.VISIBLE);
                if (isLandscape()) {
                    registerRxBus();
                } else {
                    frameMonitorArea.setVisibility(View.VISIBLE);
                }
                bottomBarLayout.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                contentLayout2.setVisibility(View.GONE);
                controlBar.setVisibility(View.VISIBLE);
                setPtzEnabled(false);
                setPanelThreeSelected(false);
                setPanelTwoSelected(true);
                break;
        }
    }

    /**
     * Toggles PTZ mode. It does nothing but show a toast while recording. An active digital zoom
     * is turned off first. updateLayoutForMode at the end applies the panels of whichever mode
     * results.
     */
    private void toggleControlMode() {
        if (isRecording3) {
            ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
            return;
        }
        if (isDigitalZoom) {
            selectedMonitor.monitor.support_zoom = false;
            setPanelOneSelected(false);
            isDigitalZoom = false;
            titleText.setText(R.string.device_liveview);
        }
        // Entering PTZ collapses to one monitor. switchToSingleView is used when the previous
        // layout was FOUR, and switchToSingleByMode for any other layout. isPTZCap is then set on
        // the selected Monitor and tab 4 is selected.
        if (controlMode != 30) {
            controlMode = 30;
            if (lastViewMode == LiveViewMode.FOUR) {
                switchToSingleView();
            } else {
                switchToSingleByMode();
            }
            selectedMonitor.monitor.isPTZCap = true;
            isPtzActive = true;
            selectTab(4);
        } else {
            hideTabPanels();
            isPtzActive = false;
            controlMode = 20;
            selectedMonitor.monitor.isPTZCap = false;
            // Leaving PTZ restores the user's split only for a device with more than one channel.
            // A single-channel device stays in single view.
            if (selectedMonitor.getChannelSize() > 1) {
                if (layoutMode == LiveViewMode.FOUR) {
                    switchToFourView();
                } else if (layoutMode == LiveViewMode.NINE) {
                    switchToNineView();
                } else if (layoutMode == LiveViewMode.HEX) {
                    switchToHexView();
                }
            }
        }
        updateLayoutForMode();
    }

    /**
     * Variant of toggleControlMode that shows landModeChangeLayout and hides the IR-cut and grid
     * panels. It uses selectTab2 and hideSubTabPanels. On entry it collapses the view only from
     * FOUR or NINE. On exit it restores the split whatever the channel count.
     */
    private void toggleSecondaryPtz() {
        if (isRecording3) {
            ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
            return;
        }
        landModeChangeLayout.setVisibility(View.VISIBLE);
        ircutPopupPanel.setVisibility(View.GONE);
        gridLayout.setVisibility(View.GONE);
        if (isDigitalZoom) {
            selectedMonitor.monitor.support_zoom = false;
            setPanelOneSelected(false);
            isDigitalZoom = false;
            titleText.setText(R.string.device_liveview);
        }
        if (controlMode != 30) {
            controlMode = 30;
            if (lastViewMode == LiveViewMode.FOUR) {
                switchToSingleView();
            } else if (lastViewMode == LiveViewMode.NINE) {
                switchToSingleByMode();
            }
            selectedMonitor.monitor.isPTZCap = true;
            isPtzActive = true;
            selectTab2(4);
        } else {
            controlMode = 20;
            hideSubTabPanels();
            isPtzActive = false;
            selectedMonitor.monitor.isPTZCap = false;
            if (layoutMode == LiveViewMode.FOUR) {
                switchToFourView();
            } else if (layoutMode == LiveViewMode.NINE) {
                switchToNineView();
            } else if (layoutMode == LiveViewMode.HEX) {
                switchToHexView();
            }
        }
        updateLayoutForMode();
    }

    /**
     * Toggles digital zoom on the selected monitor. Turning it on collapses to one monitor and
     * sets support_zoom. Turning it off calls setZoomOut and restores the split only when PTZ is
     * not active, because PTZ keeps the single view. The title text follows the state.
     */
    private void toggleDigitalZoom() {
        if (isDigitalZoom) {
            selectedMonitor.monitor.setZoomOut();
            setPanelOneSelected(false);
            isDigitalZoom = false;
            if (!isPtzActive) {
                if (layoutMode == LiveViewMode.FOUR) {
                    switchToFourView();
                } else if (layoutMode == LiveViewMode.NINE) {
                    switchToNineView();
                } else if (layoutMode == LiveViewMode.HEX) {
                    switchToHexView();
                }
            }
            titleText.setText(R.string.device_liveview);
        } else {
            if (layoutMode == LiveViewMode.FOUR) {
                switchToSingleView();
            } else {
                switchToSingleByMode();
            }
            selectedMonitor.monitor.support_zoom = true;
            setPanelOneSelected(true);
            isDigitalZoom = true;
            titleText.setText(R.string.device_liveview_digital_zoom);
        }
    }

    /**
     * Stores the pre-single-view layout as a split count, together with the current live-view
     * list. Example: a NINE layout saves 9. lastViewMode must be non-null, since a switch on a
     * null enum throws.
     */
    private void saveLastPlayState() {
        int splitValue = 1;
        switch (lastViewMode) {
            case ONE:
                splitValue = 1;
                break;
            case NINE:
                splitValue = 9;
                break;
            case HEX:
                splitValue = 16;
                break;
            case FOUR:
            default:
                splitValue = 4;
                break;
        }
        LogUtil.logDebug("vcLog", "onpause lastPlayInitMode:" + splitValue);
        LiveViewCache.saveLiveViewData(splitValue, FList.getInstance().getLiveViewLists());
    }

    /**
     * Writes the whole favourites list as one JSON string under a fixed preference key.
     * putStringCommit is called on every save, so each save replaces the previous list.
     */
    private void saveCollectDevList() {
        String strs = JsonUtil.toJson(collectDevList, 1);
        UserPreferences.getInstance().putStringCommit("str_data_collect_dev_info", strs);
    }

    /**
     * Sends the current IR-cut settings to the selected device. It returns at once if no config
     * has been loaded. It removes message 140 and posts message 130 before building the request.
     */
    private void sendIrcutConfig() {
        if (ircutConfig == null) {
            return;
        }
        uiHandler.removeMessages(140);
        uiHandler.sendEmptyMessage(130);
        // An empty or "0" sensitivity is replaced with "25", and an empty or "0" switch time with
        // "3". These values are written into ircutConfig itself, so they persist for later sends.
        // A null field is left as it is.
        if (ircutConfig.Sensitivity != null && (ircutConfig.Sensitivity.length() == 0 || ircutConfig.Sensitivity.equals("0"))) {
            ircutConfig.Sensitivity = "25";
        }
        if (ircutConfig.SwitchTime != null && (ircutConfig.SwitchTime.length() == 0 || ircutConfig.SwitchTime.equals("0"))) {
            ircutConfig.SwitchTime = "3";
        }
        String qry;
        // A single-channel device is addressed at the fixed LightFillingMode path. For a
        // multi-channel device the path uses the zero-based channel plus one. Example: channel 2
        // gives "PUT /Images/3/IrCutFilter". Both branches pass the same third argument to cmd902.
        if (monitorList.get(currentChannel2).getChannelSize() == 1) {
            qry = "PUT /Pictures/1/LightFillingMode\r\n\r\n" + PutXMLString.getIrcutXML(ircutConfig);
            DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), qry, "PUT /Pictures/1/LightFillingMode");
        } else {
            qry = "PUT /Images/" + (monitorList.get(currentChannel2).getChannel() + 1) + "/IrCutFilter\r\n\r\n" + PutXMLString.getIrcutXML(ircutConfig);
            DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), qry, "PUT /Pictures/1/LightFillingMode");
        }
    }

    /**
     * Wires every control to a handler. Most views send clicks to this fragment's onClick. The
     * four touch areas and four PTZ arrow images share one TouchListener. alarmOverlay and
     * infoOverlay take both clicks and touches from one ControlClickListener. All view fields must
     * be bound before this runs.
     */
    private void bindClickListeners() {
        collectIcon.setOnClickListener(this);
        collectIconLand.setOnClickListener(this);
        bottomBar.setOnClickListener(this);
        gridLayout.setOnClickListener(this);
        focusPanel.setOnClickListener(this);
        landPlaybackLayout.setOnClickListener(this);
        alarmIcon.setOnClickListener(this);
        alertText.setOnClickListener(this);
        qualityMidText.setOnClickListener(this);
        qualityHighText.setOnClickListener(this);
        ircutNormalText.setOnClickListener(this);
        dateText.setOnClickListener(this);
        hdText.setOnClickListener(this);
        landIrcutNormalText.setOnClickListener(this);
        landIrcutColorText.setOnClickListener(this);
        channelText.setOnClickListener(this);
        imageMore.setOnClickListener(this);
        channelTypeLayout.setOnClickListener(this);
        bottomBar2.setOnClickListener(this);
        frameRateText.setOnClickListener(this);
        statusText.setOnClickListener(this);
        bitrateText.setOnClickListener(this);
        landQualityMidText.setOnClickListener(this);
        landQualityHighText.setOnClickListener(this);
        checkPtzPanel.setOnClickListener(this);
        checkPtzTilt.setOnClickListener(this);
        checkPtzPan.setOnClickListener(this);
        checkPtzZoom.setOnClickListener(this);
        checkPtzPreset.setOnClickListener(this);
        checkPtzFocus.setOnClickListener(this);
        channelCountText.setOnClickListener(this);
        hexSplitLabel.setOnClickListener(this);
        // One listener object serves all eight touch targets, so any state it keeps is shared
        // among them.
        touchHandler = new TouchListener();
        leftTouchArea.setOnTouchListener(touchHandler);
        rightTouchArea.setOnTouchListener(touchHandler);
        focusPlusLayout.setOnTouchListener(touchHandler);
        bottomTouchArea.setOnTouchListener(touchHandler);
        imagePtzUp.setOnTouchListener(touchHandler);
        imagePtzDown.setOnTouchListener(touchHandler);
        imagePtzLeft.setOnTouchListener(touchHandler);
        imagePtzRight.setOnTouchListener(touchHandler);
        ControlClickListener controlListener = new ControlClickListener();
        captureLayout.setOnClickListener(this);
        layoutOverlayU.setOnClickListener(this);
        layoutOverlayT.setOnClickListener(this);
        layoutOverlayU2.setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        controlBarLayout.setOnClickListener(this);
        layoutOverlayV.setOnClickListener(this);
        alarmOverlay.setOnClickListener(controlListener);
        alarmOverlay.setOnTouchListener(controlListener);
        layoutSlotA.setOnClickListener(this);
        layoutSlotB.setOnClickListener(this);
        ircutButtonLayout.setOnClickListener(this);
        focusLayout.setOnClickListener(this);
        landCaptureLayout.setOnClickListener(this);
        centerOverlay.setOnClickListener(this);
        bottomOverlay.setOnClickListener(this);
        landQualityLayout.setOnClickListener(this);
        landSoundLayout.setOnClickListener(this);
        infoOverlay.setOnClickListener(controlListener);
        infoOverlay.setOnTouchListener(controlListener);
        landZoomOutBar.setOnClickListener(this);
        landFavoriteBar.setOnClickListener(this);
        bottomStatusPanel.setOnClickListener(this);
        landBackBar.setOnClickListener(this);
    }

    /**
     * Asks for confirmation before removing the current channel from the favourites. Cancel only
     * dismisses the dialog.
     */
    private void showCancelCollectDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(getText(R.string.device_liveview_cancel_coleect_confirm))
                .setPositiveButton(getText(R.string.common_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The collection state is toggled before the icons are refreshed,
                                // so updateCollectIcons sees the new state.
                                toggleCollect();
                                updateCollectIcons();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getText(R.string.common_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

}
