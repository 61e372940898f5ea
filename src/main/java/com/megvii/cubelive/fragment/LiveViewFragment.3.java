/*
 * Runs a live-video screen that shows device channels in a single view or a 4, 9 or 16 split grid,
 * and routes taps, gestures, button clicks, picker results and rotation to that grid. Each grid
 * slot is a MonitorInfo in monitorList; currentChannel2 is the index of the focused slot and
 * selectedMonitor is the monitor that most actions work on. lastViewMode holds the split now on
 * screen, and layoutMode holds the grid that a double tap returns to. controlMode, isRecording3
 * and the favorite fields are state shared across handlers: they gate which controls respond and
 * which panels are shown. Channels picked in another screen come back through onActivityResult and
 * are bound into the slots, with a confirmation dialog first on one network type.
 */
package com.megvii.cubelive.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.util.RecordFileWriter;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.model.xmlconfig.IRCUT;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the click listener for its panels and an IAVListener. Almost every control first
 * checks isMonitorPlaying(currentChannel2), so actions on an empty or stopped slot do nothing.
 */
public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    private RelativeLayout bottomPanel;
    private LinearLayout contentLayout2;
    private RelativeLayout bottomBar2;
    private LinearLayout gridLayoutB;

    private RelativeLayout contentLayout;
    private RelativeLayout bottomBarLayout;
    private TextView frameRateText;
    private TextView titleText;
    private TextView channelLabelBottom;

    private LinearLayout gridLayout;
    private RelativeLayout landModeChangeLayout;
    private ImageView channelTypeIcon;
    private ImageView landQualityIcon;
    private LinearLayout ircutPopupPanel;
    private ImageView landQualityIcon2;
    private LinearLayout channelTypeLayout;

    private CheckBox checkPtzZoom;
    private CheckBox checkPtzPreset;
    private CheckBox checkPtzFocus;
    private CheckBox checkPtzPanel;
    private CheckBox checkPtzPan;
    private CheckBox checkPtzTilt;
    private LinearLayout extraLayout;
    private ImageView fullscreenButton;
    private TextView channelLabelTop;
    private LinearLayout bottomControlLayout;
    private LinearLayout bottomRow;
    private LinearLayout centerControlPanel;
    /**
     * Toggled by the rl_orientation button; the first press sets it and also clears isAutoPlay.
     */
    private boolean isPaused = false;
    /**
     * Public flag cleared by the back buttons and set by the rl_orientation button.
     */
    public boolean isActive = false;
    private boolean isAutoPlay = true;
    private boolean allowPortrait = true;
    /**
     * When true, onConfigurationChanged skips every layout change and does not send its handler
     * message.
     */
    private boolean isHidden = false;
    /**
     * Time of the last accepted record click, in milliseconds; the record button uses it to ignore
     * presses less than 3000 ms apart.
     */
    private long lastTouchTime = 0L;
    private boolean isPtzActive = false;
    private NetworkStateHelper networkHelper;

    /**
     * Split layouts of the live grid: one, four, nine or sixteen slots, matching the split
     * buttons.
     */
    private enum SplitMode {
        ONE,
        FOUR,
        NINE,
        HEX
    }

    /**
     * Not a URL in this code: the ircut buttons store the previous ircutConfig.Mode here before
     * writing the new mode.
     */
    private String currentUrl = "";
    private int currentChannel = -1;
    /**
     * Light-filling config whose Mode string the ircut buttons overwrite before calling
     * sendIrcutConfig().
     */
    private IRCUT ircutConfig;

    /**
     * First part of the key used to delete a favorite line; the key is cachedToken + "&" +
     * favoriteName, so "abc" and "Home" give "abc&Home".
     */
    private String cachedToken = "";
    /**
     * True while the grid shows a saved favorite group; setSpeedPanel(true/false) turns it on and
     * off in the handlers below.
     */
    private boolean isFavorite = false;
    /**
     * The record button only goes on to startRecord() while this is true.
     */
    private boolean isRecording = false;
    private DeviceInfo currentDevice;
    /**
     * Control state compared with the values 20, 30 and 40 in this code; 20 is the value it is
     * reset to when PTZ or special modes are left.
     */
    private int controlMode = 20;
    private MonitorInfo selectedMonitor;

    /**
     * While true, zoom, quality, ircut and split-type changes show a recording toast and stop.
     */
    private boolean isRecording3 = false;
    private boolean isDigitalZoom = false;
    private boolean isAudioDecoding = false;

    /**
     * One entry per grid slot, indexed by currentChannel2, preallocated for 16 entries; entries
     * are cleared and reused rather than removed.
     */
    private ArrayList<MonitorInfo> monitorList = new ArrayList<>(16);
    private ArrayList<MonitorInfo> playingMonitors;
    private ArrayList<MonitorInfo> pendingMonitors;

    /**
     * The split on screen now; SplitMode.ONE means a single slot is enlarged.
     */
    private SplitMode lastViewMode;
    /**
     * The grid layout to go back to from single view; used by double tap, PTZ exit, rotation and
     * the 12000 result.
     */
    private SplitMode layoutMode;
    /**
     * Index of the focused slot in monitorList; the channel labels show it plus one, so slot 0
     * reads as channel 1.
     */
    private int currentChannel2 = 0;
    /**
     * Name of the favorite group now shown, set from the first ChannelInfo of a 12000 result.
     */
    private String favoriteName = "";

    /**
     * Gestures on the video area: single tap focuses a slot, double tap switches between single
     * and grid view, fling is handed to handleSwipe.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public void onLongPress(MotionEvent event) {
            super.onLongPress(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Runs on every tap, before the empty-slot check, so the bus is unregistered even when
            // the tap is then ignored.
            unregisterRxBus();
            // An empty slot has no device id; the tap is consumed and nothing else changes.
            if (TextUtils.isEmpty(selectedMonitor.getDid())) {
                return true;
            }
            // In control mode 40, tapping another slot than currentChannel resets the tabs and
            // returns to mode 20 before the focus moves.
            if (controlMode == 40) {
                if (selectedMonitor.getPosition() != currentChannel) {
                    setQualityTabColors(0);
                    controlMode = 20;
                    updateLayoutForMode();
                }
            }
            // Four-split uses selectChannel; every other split, single included, uses
            // selectChannelByGrid.
            if (lastViewMode == SplitMode.FOUR) {
                selectChannel(currentChannel2);
            } else {
                selectChannelByGrid(currentChannel2);
            }

            channelLabelTop.setText("通道：" + (currentChannel2 + 1));
            channelLabelBottom.setText("通道：" + (currentChannel2 + 1));
            resumePlaybackIfPlaying();
            if (monitorList != null) {
                selectedMonitor.isPlaying();
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            unregisterRxBus();
            if (TextUtils.isEmpty(selectedMonitor.getDid())) {
                return true;
            }

            // With digital zoom on, the double tap goes to the monitor's own gesture listener, so
            // the split does not change.
            if (isDigitalZoom) {
                selectedMonitor.monitor.gestureListener.onDoubleTap(event);
                return true;
            }

            // A monitor in PTZ mode takes the double tap without switching views.
            if (selectedMonitor.monitor.isPTZCap) {
                return true;
            }

            // From single view this opens the grid held in layoutMode, otherwise it returns to
            // single view. For example, with layoutMode NINE and lastViewMode ONE the nine grid
            // opens; with lastViewMode NINE the focused slot fills the screen. A layoutMode of ONE
            // matches no branch.
            if (layoutMode == SplitMode.FOUR) {
                if (lastViewMode == SplitMode.ONE) {
                    switchToFourView();
                } else {
                    switchToSingleView();
                }
            } else if (layoutMode == SplitMode.NINE) {
                if (lastViewMode == SplitMode.ONE) {
                    switchToNineView();
                } else {
                    switchToSingleByMode();
                }
            } else if (layoutMode == SplitMode.HEX) {
                if (lastViewMode == SplitMode.ONE) {
                    switchToHexView();
                } else {
                    switchToSingleByMode();
                }
            }
            resumePlaybackIfPlaying();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Fling handling is left to handleSwipe, which returns whether the event was consumed.
            return handleSwipe(e1, e2);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null Intent, as when the picker is left without choosing, leaves the grid unchanged.
        if (data != null) {
            switch (requestCode) {
                // Result for one picked channel, which is bound into the focused slot.
                case 11000:
                    final ChannelInfo channelInfo = (ChannelInfo) data.getExtras().get("singleInfo");
                    final String did = channelInfo.getDid();
                    final int channel = channelInfo.getChannel();
                    if (monitorList.size() > 0) {
                        // A slot that already plays the same device id and channel is closed and
                        // cleared first, so the channel never plays in two slots; only the first
                        // match is cleared.
                        for (int n = 0, size = monitorList.size(); n < size; n++) {
                            MonitorInfo info = monitorList.get(n);
                            String oldDid = info.getDid();
                            int oldChannel = info.getChannel();
                            if (oldDid != null && oldDid.equals(did) && oldChannel == channel) {
                                closeMonitor(info, true);
                                info.clear();
                                monitorList.set(n, info);
                                break;
                            }
                        }
                    }

                    // Binding any real channel by hand takes the grid out of favorite mode.
                    if (did != null && did.length() > 0 && isFavorite) {
                        setSpeedPanel(false);
                    }

                    // ask for confirmation before connecting on this network type
                    if (2 == networkHelper.getNetworkType() && !((MainActivity) activity).isLoaded) {
                        new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.common_connect_network_title))
                                .setMessage(getString(R.string.common_connect_network_msg))
                                .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The slot index is read when the button is pressed, so it
                                        // uses currentChannel2 as it is then.
                                        bindMonitor(currentChannel2, did, channel, channelInfo.getName(), channelInfo.getNickName(), channelInfo.getChannelSize());
                                        ((MainActivity) activity).isLoaded = true;
                                    }
                                })
                                .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        bindMonitor(currentChannel2, did, channel, channelInfo.getName(), channelInfo.getNickName(), channelInfo.getChannelSize());
                    }
                    break;
                // Result for a list of channels, which replaces the whole grid.
                case 12000:

                    // Slots already playing are reset first, by resetToFourSplit for a four layout
                    // and by resetSplitMode with layoutMode for the others.
                    if (!playingMonitors.isEmpty()) {
                        if (layoutMode == SplitMode.FOUR) {
                            resetToFourSplit(false, false);
                        } else {
                            resetSplitMode(false, layoutMode, false);
                        }
                    }
                    final List<ChannelInfo> channelInfos = (List<ChannelInfo>) data.getSerializableExtra("channelInfos");
                    // A non-empty favoName on the first entry turns favorite mode on and records
                    // the group name; an empty one turns it off. An empty list changes neither.
                    if (channelInfos.size() > 0) {
                        String favoName = channelInfos.get(0).favoName;
                        if (favoName.length() > 0) {
                            favoriteName = favoName;
                            setSpeedPanel(true);
                        } else {
                            setSpeedPanel(false);
                        }
                    }

                    // Same one-time network confirmation as the single-channel result; cancel
                    // leaves the grid as reset above.
                    if (2 == networkHelper.getNetworkType() && !((MainActivity) activity).isLoaded) {
                        new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.common_connect_network_title))
                                .setMessage(getString(R.string.common_connect_network_msg))
                                .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        resetLiveViews(channelInfos);
                                        ((MainActivity) activity).isLoaded = true;
                                    }
                                })
                                .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        resetLiveViews(channelInfos);
                    }
                    break;
            }

        }
    }

    @Override
    public void onClick(View v) {
        // The first switch handles the favorite and PTZ tab buttons before the rapid-click
        // throttle; the PTZ tab cases return and so never reach it.
        int id = v.getId();
        // Any click on an id for which isNotModeButton is false leaves favorite mode before the
        // click is handled.
        if (isFavorite && !isNotModeButton(id)) {
            setSpeedPanel(false);
        }
        switch (id) {
            case R.id.land_ll_favo:
            case R.id.ll_port_favo:
                // In favorite mode the button offers to delete this favorite's lines from the
                // favorites file, refresh the list and leave favorite mode; otherwise it opens the
                // dialog to save a new one.
                if (isFavorite) {
                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.device_mycollect_cancel_collect))
                            .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String data = cachedToken + "&" + favoriteName;
                                    RecordFileWriter.removeLinesWithPrefix(activity, RecordFileWriter.favoriteFile, data);
                                    refreshFavoriteList();
                                    setSpeedPanel(false);
                                }
                            })
                            .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    showFavoriteDialog("");
                }
                break;
            // Each PTZ tab button checks one checkbox: if that checkbox is selected, tab 4 is
            // chosen instead of the button's own tab index.
            case R.id.ptz_focus:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (checkPtzPan.isSelected()) {
                    selectTab(4);
                } else {
                    selectTab(3);
                }
                return;
            case R.id.ptz_zoom:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (checkPtzTilt.isSelected()) {
                    selectTab(4);
                } else {
                    selectTab(2);
                }
                return;
            case R.id.ptz_auto:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (checkPtzPanel.isSelected()) {
                    selectTab(4);
                } else {
                    selectTab(1);
                }
                return;
            // Landscape PTZ buttons follow the same rule through selectTab2.
            case R.id.land_ptz_focal_length:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (checkPtzPreset.isSelected()) {
                    selectTab2(4);
                } else {
                    selectTab2(2);
                }
                return;
            case R.id.land_ptz_focus:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (checkPtzFocus.isSelected()) {
                    selectTab2(4);
                } else {
                    selectTab2(3);
                }
                return;
            case R.id.land_ptz_auto:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (checkPtzZoom.isSelected()) {
                    selectTab2(4);
                } else {
                    selectTab2(1);
                }
                return;
        }
        // Every control in the second switch is subject to ClickThrottle, so rapid repeat clicks
        // are dropped.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (id) {
            case R.id.iv_left_back:
            case R.id.land_iv_back:
                isActive = false;
                // Back is passed on as a back key press with a null event, so the activity's own
                // onKeyDown handles leaving.
                getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
                break;

            // Each split button switches only when that split is not already on screen.
            case R.id.land_btn_split_1:
                if (lastViewMode != SplitMode.ONE) {
                    switchSplitMode(SplitMode.ONE);
                }
                break;

            case R.id.land_btn_split_16:
                if (lastViewMode != SplitMode.HEX) {
                    switchSplitMode(SplitMode.HEX);
                }
                break;

            case R.id.land_btn_split_4:
                if (lastViewMode != SplitMode.FOUR) {
                    switchSplitMode(SplitMode.FOUR);
                }
                break;

            case R.id.land_btn_split_9:
                if (lastViewMode != SplitMode.NINE) {
                    switchSplitMode(SplitMode.NINE);
                }
                break;

            // Digital zoom needs a playing slot and is refused during recording.
            case R.id.land_ll_zoom_out:
            case R.id.ll_zoom_out:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (isRecording3) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
                    return;
                }
                toggleDigitalZoom();
                break;
            case R.id.rl:
                // A tap on the video area is ignored while the center panel or bottom row is
                // visible (0 is View.VISIBLE).
                if (centerControlPanel.getVisibility() == 0 || bottomRow.getVisibility() == 0) {
                    return;
                }
                registerRxBus();
                // In control mode 30 a tap leaves PTZ: panels are hidden, flags cleared and mode
                // set back to 20. A multi-channel device also goes back to its layoutMode grid; a
                // single-channel one keeps single view.
                if (controlMode == 30) {

                    hideTabPanels();
                    this.isPtzActive = false;
                    this.controlMode = 20;
                    selectedMonitor.monitor.isPTZCap = false;
                    if (selectedMonitor.getChannelSize() > 1) {
                        if (layoutMode == SplitMode.FOUR) {
                            switchToFourView();
                        } else if (layoutMode == SplitMode.NINE) {
                            switchToNineView();
                        } else if (layoutMode == SplitMode.HEX) {
                            switchToHexView();
                        }
                    }

                    updateLayoutForMode();
                }

                break;

            case R.id.rl_ptz:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                // PTZ needs the device to grant permission "4"; without it the click does nothing.
                if (!currentDevice.isSupporPermission("4")) {
                    return;
                }
                toggleControlMode();
                break;

            case R.id.land_rl_quality:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (isRecording3) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
                    return;
                }
                // The landscape quality button first shows the mode-change layout, hides the ircut
                // popup and grid, then falls into the portrait case.
                landModeChangeLayout.setVisibility(View.VISIBLE);
                ircutPopupPanel.setVisibility(View.GONE);
                gridLayout.setVisibility(View.GONE);
                // fall through
            case R.id.rl_quality:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                toggleZoom(monitorList.get(currentChannel2));
                break;

            case R.id.land_rl_ircut:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (isRecording3) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
                    return;
                }
                landModeChangeLayout.setVisibility(View.VISIBLE);
                ircutPopupPanel.setVisibility(View.GONE);
                gridLayout.setVisibility(View.GONE);
                // fall through
            case R.id.rl_ircut:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                String did = monitorList.get(currentChannel2).getDid();
                // Devices whose id starts with the prefix "p6s---" do not support this and only
                // get a toast.
                if (did.startsWith("p6s---")) {
                    ToastUtil2.showToast(activity, getString(R.string.mirror_toast_unsupport));
                    return;
                }

                DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(did);
                // A single-channel device without double ircut is refused; a device missing from
                // FList gives null here and is still passed to toggleLightFilling.
                if (null != deviceInfo && deviceInfo.getChannelSize() == 1 && !deviceInfo.isDoubleIrcut) {
                    ToastUtil2.showToast(activity, getString(R.string.mirror_toast_unsupport));
                    return;
                }
                toggleLightFilling(monitorList.get(currentChannel2), deviceInfo);
                break;

            case R.id.img_collect:
            case R.id.img_collect_land://收藏
                // A device already collected gets the cancel dialog; otherwise collect is toggled
                // and both collect icons are refreshed.
                if (isCurrentDeviceCollected()) {
                    showCancelCollectDialog();
                    return;
                }

                toggleCollect();
                updateCollectIcons();

                break;

            case R.id.rl_capture:
            case R.id.land_rl_capture:
                // A snapshot needs video support, a playing slot and a decoded frame; with no YUV
                // frame yet, nothing is saved and no toast is shown.
                registerRxBus();

                if (!hasVideo()) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_no_support));
                    return;
                }
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (selectedMonitor.monitor.m_yuvDatas != null) {
                    // The last YUV frame is turned into a bitmap with the monitor's width and
                    // height, then saved under its device id, slot index and nickname.
                    saveSnapshotWithToast(activity, selectedMonitor.getDid(), currentChannel2,
                            Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas, selectedMonitor.monitor.m_width, selectedMonitor.monitor.m_height),
                            selectedMonitor.getNickName());
                }
                break;

            case R.id.rl_record:
            case R.id.land_rl_record:
                registerRxBus();
                if (!hasVideo()) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_no_support));
                    return;
                }
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (!isRecording) {
                    return;
                }
                // Clicks within 3000 ms of the last accepted one are dropped. With lastTouchTime
                // 10000, a click at 11500 gives 1500 and is ignored; one at 13200 gives 3200,
                // records, and stores 13200. The first click compares with 0, so it always passes.
                long currentTime = System.currentTimeMillis();
                long timeDiff = currentTime - lastTouchTime;
                if (timeDiff > 0 && timeDiff < 3000) {
                    return;
                }
                lastTouchTime = currentTime;
                startRecord();
                break;

            case R.id.rl_sound://点击声音
            case R.id.land_rl_sound:
                // Audio needs video support, an audio-capable device and a playing slot; the
                // current decoding state is passed so toggleAudio can flip it.
                registerRxBus();
                if (!hasVideo()) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_no_support));
                    return;
                }
                if(!currentDevice.isAudio()) {
                    ToastUtil2.showToast(getActivity(), getResources().getString(R.string.str63));
                    return;
                }
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                toggleAudio(isAudioDecoding);
                break;

            // The back-panel buttons have no body of their own and fall through into the playback
            // case.
            case R.id.ll_port_back:
            case R.id.land_ll_back:

            case R.id.rl_playback:
            case R.id.land_rl_playback:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                // IPC devices are refused with a toast; other devices return to live through
                // returnToLive().
                if (currentDevice.isIPC()) {
                    ToastUtil2.showToast(getContext(), getString(R.string.mirror_toast_unsupport));
                    return;
                }
                returnToLive();
                break;

            case R.id.rl_channelType:
                if (isRecording3) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
                    return;
                }
                registerRxBus();
                // Each press moves to the next split, ONE to FOUR to NINE to HEX and back to ONE,
                // and sets both split icons to match.
                if (lastViewMode == SplitMode.ONE) {
                    switchSplitMode(SplitMode.FOUR);
                    channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_4));
                    fullscreenButton.setBackground(getResources().getDrawable(R.drawable.liveview_split_4));
                } else if (lastViewMode == SplitMode.FOUR) {
                    switchSplitMode(SplitMode.NINE);
                    channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_9));
                    fullscreenButton.setBackground(getResources().getDrawable(R.drawable.liveview_split_9));
                } else if (lastViewMode == SplitMode.NINE) {
                    switchSplitMode(SplitMode.HEX);
                    channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_16));
                    fullscreenButton.setBackground(getResources().getDrawable(R.drawable.liveview_split_16));
                } else if (lastViewMode == SplitMode.HEX) {
                    switchSplitMode(SplitMode.ONE);
                    channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
                    fullscreenButton.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
                }
                break;

            case R.id.rl_orientation:
                ((MainActivity) getActivity()).bindBackButtons();
                isActive = true;
                if (!isPaused) {
                    isPaused = true;
                    isAutoPlay = false;
                } else {
                    isPaused = false;
                    allowPortrait = false;
                }
                break;

            // Landscape PTZ uses the same playing and permission "4" checks, then toggles the
            // second PTZ panel.
            case R.id.land_rl_ptz:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (!currentDevice.isSupporPermission("4")) {
                    return;
                }
                toggleSecondaryPtz();
                break;

            case R.id.land_rl_channelType:
                if (isRecording3) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
                    return;
                }
                // Forces control mode 20 before showing the split-type chooser, so any other
                // mode's layout is dropped first.
                controlMode = 20;
                updateLayoutForMode();
                landModeChangeLayout.setVisibility(View.VISIBLE);
                ircutPopupPanel.setVisibility(View.GONE);
                gridLayout.setVisibility(View.GONE);
                channelTypeLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.tv_quality_mid:
            case R.id.land_tv_quality_mid:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                // Quality buttons do nothing when the monitor already has that value (1, 6 or 5).
                // Otherwise they change quality, set both quality icons, hide extraLayout and post
                // handler message 130.
                if (selectedMonitor.getQuality() == 1) {
                    return;
                }
                changeQuality(1);
                landQualityIcon.setBackgroundResource(R.drawable.quality_distinct);
                landQualityIcon2.setBackgroundResource(R.drawable.quality_distinct);
                extraLayout.setVisibility(View.GONE);
                registerRxBus();
                handler.sendEmptyMessage(130);
                break;

            case R.id.tv_quality_high:
            case R.id.land_tv_quality_high:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (selectedMonitor.getQuality() == 6) {
                    return;
                }
                // Only the highest setting also highlights tab 6 and calls lowerHighestQuality()
                // before changeQuality(6).
                highlightTab(6);
                lowerHighestQuality();
                changeQuality(6);
                landQualityIcon.setBackgroundResource(R.drawable.quality_hd);
                landQualityIcon2.setBackgroundResource(R.drawable.quality_hd);
                extraLayout.setVisibility(View.GONE);
                registerRxBus();
                handler.sendEmptyMessage(130);
                break;

            case R.id.tv_quality_low:
            case R.id.land_tv_quality_low:
                if (!isMonitorPlaying(currentChannel2)) {
                    return;
                }
                if (selectedMonitor.getQuality() == 5) {
                    return;
                }
                changeQuality(5);
                landQualityIcon.setBackgroundResource(R.drawable.quality_smooth);
                landQualityIcon2.setBackgroundResource(R.drawable.quality_smooth);
                extraLayout.setVisibility(View.GONE);
                registerRxBus();
                handler.sendEmptyMessage(130);
                break;

            case R.id.tv_ircut_normal:
            case R.id.land_tv_ircut_normal:
                // Keeps the previous mode in currentUrl, then writes the new mode string,
                // highlights its tab (0, 1 or 2) and sends the config.
                ircutConfig.Mode = (currentUrl = ircutConfig.Mode);
                ircutConfig.Mode = "PowerSaving";
                setQualityTabColors(0);
                sendIrcutConfig();

                break;

            case R.id.tv_ircut_color:
            case R.id.land_tv_ircut_color:
                ircutConfig.Mode = (currentUrl = ircutConfig.Mode);
                ircutConfig.Mode = "Warning";
                setQualityTabColors(1);
                sendIrcutConfig();
                break;

            case R.id.tv_ircut_intelli:
            case R.id.land_tv_ircut_intelli:

                ircutConfig.Mode = (currentUrl = ircutConfig.Mode);
                ircutConfig.Mode = "AlwayLight";
                setQualityTabColors(2);
                sendIrcutConfig();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A hidden fragment ignores rotation and does not send message 14000.
        if (isHidden) return;
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE and 1 is ORIENTATION_PORTRAIT. A
        // four layout uses the plain full-screen methods, and every other layoutMode uses the
        // NineFirst ones.
        if (newConfig.orientation == 2) {
            if (layoutMode == SplitMode.FOUR) {
                enterFullScreen();
            } else {
                enterFullScreenNineFirst();
            }
        } else if (newConfig.orientation == 1) {
            if (layoutMode == SplitMode.FOUR) {
                exitFullScreen();
            } else {
                exitFullScreenNineFirst();
            }
        }
        // Sent after any orientation value, including one that matched neither branch above.
        handler.sendEmptyMessage(14000);
    }

}
