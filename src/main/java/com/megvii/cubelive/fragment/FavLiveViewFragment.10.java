/*
 * Drives a live view of a saved favorite group of camera channels. ChannelInfo records become
 * MonitorInfo entries in cachedMonitors, the windows in the grid sit in monitorSlots, and
 * currentIndex with selectedMonitor mark the active slot. setSplitMode switches between one, four,
 * nine and sixteen windows; selectChannel and turnPage move the selection and carry an open audio
 * stream along. toggleAudio and closeMonitorStreams call the DevicesManage singleton, saveCapture
 * writes to external storage, and showFavoriteDialog appends the current slots to the favorites
 * record file under a new name.
 */
package com.megvii.cubelive.fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.cubelive.util.RecordFileWriter;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.view.ChannelGroup;
import com.megvii.cubelive.view.FavoriteDialog;
import com.megvii.cubelive.view.PageIndicatorsView;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks and IAVListener callbacks. Its view fields are bound once in createView, and most
 * controls come as a portrait field and a land-prefixed landscape field.
 */
public class FavLiveViewFragment extends BaseFragment
        implements View.OnClickListener, IAVListener {

    private LinearLayout ptzControlBar;
    private TextView ircutNormalText;
    private RelativeLayout landCaptureLayout;
    private LinearLayout landPtzControlBar;
    private TextView landIrcutNormalText;
    private RelativeLayout landRecordLayout;
    private LinearLayout landQualityChangeLayout;
    private TextView ircutColorText;
    private RelativeLayout landSoundLayout;
    private TextView landIrcutColorText;
    private RelativeLayout landIrcutLayout;
    private TextView ircutIntelliText;
    private RelativeLayout landPtzLayout;
    private TextView landIrcutIntelliText;
    private ImageView speakIcon;
    private TextView topText;
    private ImageView landSpeakIcon;
    private TextView landTopText;
    private ImageView collectIcon;
    private ImageView landCollectIcon;
    private ImageView recordIcon;
    private ImageView landRecordIcon;
    private ImageView landAllStopIcon;
    private ImageView qualityIcon;
    private ImageView landQualityIcon;
    private CheckBox ptzAutoCheck;
    private CheckBox ptzZoomCheck;
    private CheckBox ptzFocusCheck;
    private CheckBox landPtzAutoCheck;
    private ImageView channelTypeIcon;
    private CheckBox landPtzFocalLengthCheck;
    private ImageView landChannelTypeIcon;
    private CheckBox landPtzFocusCheck;
    private RelativeLayout orientationLayout;
    private ImageView ptzIcon;
    private ImageView ircutIcon;
    private RelativeLayout headerLayout;
    private ImageView landPtzIcon;
    private RelativeLayout landModeChangeLayout;
    private ImageView landIrcutIcon;
    private FrameLayout modeChangeLayout;
    private LinearLayout bottomScrollLayout;
    private LinearLayout landBottomScrollLayout;
    private LinearLayout landBackButton;
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Current grid layout, read by setSplitMode as the mode on entry and by selectChannel to pick
     * the grid selection call. It starts as null, so a first setSplitMode(ONE) takes the
     * showSingleFromGrid branch.
     */
    private SplitMode splitMode;
    private LinearLayout deleteCameraLayout;
    private TextView landSplitNineButton;
    private ImageView deleteCameraIcon;
    private TextView landSplitHexButton;
    private PageIndicatorsView pageIndicator;
    private MonitorView monitorView;
    private LinearLayout monitorContainer;
    /**
     * Monitor of the active slot; audio, the record indicator and the favorite actions all read
     * it, so it must be non-null before toggleAudio runs or a grid is entered while recording.
     */
    private MonitorInfo selectedMonitor;
    private LinearLayout zoomOutLayout;
    private LinearLayout favoriteLayout;
    private RelativeLayout channelTypeLayout;
    private LinearLayout backLayout;
    private RelativeLayout ptzLayout;
    private LinearLayout landZoomOutLayout;
    private RelativeLayout ircutLayout;
    private RelativeLayout ptzPanel;
    private LinearLayout landFavoriteLayout;
    private RelativeLayout playbackLayout;
    private LinearLayout landModeChangeBar;
    private RelativeLayout landPtzPanel;
    private LinearLayout landBackLayout;
    private RelativeLayout landChannelTypeLayout;
    private LinearLayout ircutChangeLayout;
    private LinearLayout ptzOperateLayout;
    private RelativeLayout captureLayout;
    private RelativeLayout landPlaybackLayout;
    private LinearLayout landIrcutChangeLayout;
    private LinearLayout ptzFocusOperateLayout;
    private RelativeLayout qualityLayout;
    private TextView titleText;
    private LinearLayout kbLayout;
    private LinearLayout landPtzOperateLayout;
    private RelativeLayout contentLayout;
    RelativeLayout plusButton;
    private TextView kbText;
    private TextView lowQualityText;
    private LinearLayout landPtzFocusOperateLayout;
    private RelativeLayout recordLayout;
    RelativeLayout reduceButton;
    private ImageView backButton;
    private TextView midQualityText;
    private ImageView landPlusButton;
    private RelativeLayout soundLayout;
    RelativeLayout plusFocusButton;
    private TextView highQualityText;
    private ImageView landReduceButton;
    private RelativeLayout speakLayout;
    RelativeLayout reduceFocusButton;
    private TextView landSplitOneButton;
    private TextView landLowQualityText;
    private ImageView landPlusFocusButton;
    private RelativeLayout ircutButtonLayout;
    private TextView landSplitFourButton;
    private TextView landMidQualityText;
    private ImageView landReduceFocusButton;
    private RelativeLayout landQualityLayout;
    private LinearLayout qualityChangeLayout;
    private TextView landHighQualityText;
    private RelativeLayout landSpeakLayout;
    private boolean dataReady = false;
    /**
     * selectChannel moves the audio stream only while this is true and clears it at its end;
     * turnPage also clears it when the page cannot move.
     */
    private boolean isSwitchingChannel = false;
    /**
     * Index in monitorSlots of the slot whose audio stream is open; it stays -1 until toggleAudio
     * first opens a stream.
     */
    private int audioChannelIndex = -1;
    /**
     * Prefix of every favorites record line that showFavoriteDialog writes.
     */
    private String currentDid = "";
    /**
     * Names a new favorite may not reuse; showFavoriteDialog rejects a match with a toast.
     */
    private List<String> deviceNameList = new ArrayList<>();
    private String favoriteName = "";
    private boolean isRecording = false;
    /**
     * While true, setSplitMode refuses FOUR, NINE and HEX with a toast and leaves the layout
     * unchanged.
     */
    private boolean isZoomed = false;
    /**
     * Set when toggleAudio opens a stream and never cleared in this code; muting only clears
     * isAudioDecoding, so selectChannel still moves the open stream after a mute.
     */
    private boolean audioActive = false;
    private boolean isAudioDecoding = false;
    /**
     * Monitors currently placed in the grid, indexed the same way as currentIndex and
     * audioChannelIndex; 16 is only the initial capacity.
     */
    private ArrayList<MonitorInfo> monitorSlots = new ArrayList<>(16);
    /**
     * Holds every MonitorInfo built by buildMonitorList, which only appends to it.
     */
    private ArrayList<MonitorInfo> cachedMonitors = new ArrayList<>(16);
    /**
     * Absolute index of the selected slot across pages; turnPage steps it by ONE_PAGE_SIZE, so
     * currentIndex / 9 is the nine-window page number.
     */
    private int currentIndex = 0;
    /**
     * Total slot count that turnPage divides by ONE_PAGE_SIZE to get the page count; integer
     * division drops a partial last page, e.g. 18 / 9 allows pages 0 and 1.
     */
    private int pageSize = 4;
    /**
     * Windows per page in the nine-window view; turnPage moves currentIndex by exactly this
     * amount.
     */
    private final int ONE_PAGE_SIZE = 9;

    /**
     * Grid layouts from a single window up to sixteen; HEX is the one paired with the split_16
     * button.
     */
    private enum SplitMode {

        ONE,
        FOUR,
        NINE,
        HEX
    }

    private void setSplitMode(SplitMode mode) {
        // Kept so every branch compares against the mode in effect on entry.
        SplitMode prevMode = splitMode;

        if (mode == SplitMode.ONE) {
            // E.g. FOUR to ONE calls showSingleView, while NINE, HEX or a null first mode goes
            // through showSingleFromGrid.
            if (prevMode == SplitMode.FOUR) {
                showSingleView();
            } else {
                showSingleFromGrid();
            }
        } else if (mode == SplitMode.FOUR) {
            // Grid layouts cannot be chosen while zoomed; this early return also skips the
            // landscape step at the end.
            if (isZoomed) {
                ToastUtil2.showToast(activity, getString(R.string.device_liveview_zooming));
                return;
            }
            // Coming from another mode, the four-window page is rebuilt before it is shown.
            if (prevMode != SplitMode.FOUR) {
                updateFourPage();
                showFourWindows();
                // While recording, view 18000 is shown again at the selected slot's position on
                // the rebuilt page.
                if (isRecording) {
                    monitorView.setViewVisibility(18000, View.VISIBLE, selectedMonitor.getPosition());
                }
            } else {
                showFourWindows();
            }
        } else if (mode == SplitMode.NINE) {
            if (isZoomed) {
                ToastUtil2.showToast(activity, getString(R.string.device_liveview_zooming));
                return;
            }
            if (prevMode != SplitMode.NINE) {
                updateNinePage();
                showNineView();
                if (isRecording) {
                    monitorView.setViewVisibility(18000, View.VISIBLE, selectedMonitor.getPosition());
                }
            } else {
                // Choosing NINE while already in NINE goes through applySplitMode before showing,
                // unlike FOUR and HEX, which only show again.
                applySplitMode(SplitMode.NINE);
                showNineView();
            }
        } else if (mode == SplitMode.HEX) {
            if (isZoomed) {
                ToastUtil2.showToast(activity, getString(R.string.device_liveview_zooming));
                return;
            }
            if (prevMode != SplitMode.HEX) {
                updateHexPage();
                showHexView();
                if (isRecording) {
                    monitorView.setViewVisibility(18000, View.VISIBLE, selectedMonitor.getPosition());
                }
            } else {
                showHexView();
            }
        }

        // In landscape, FOUR uses enterFullScreen and every other mode uses
        // enterFullScreenSwapped; this reads splitMode after the branches above, not the requested
        // mode.
        if (isLandscape()) {
            if (splitMode == SplitMode.FOUR) {
                enterFullScreen();
            } else {
                enterFullScreenSwapped();
            }
        }
    }

    /**
     * Marks the given slot as selected in the nine or sixteen grid (ONE and FOUR make no call
     * here), moves audio if asked, then refreshes the device controls.
     */
    private void selectChannel(int index) {
        if (splitMode == SplitMode.NINE) {
            monitorView.isSelectedChannelByNine(index);
        } else if (splitMode == SplitMode.HEX) {
            monitorView.isSelectedChannelByHex(index);
        }

        // Move the open audio stream from the previously heard channel to the selected one
        if (audioActive && isSwitchingChannel) {
            // Returns if audioChannelIndex is past the end of monitorSlots; this also skips
            // updateDeviceControls and leaves isSwitchingChannel set.
            if (monitorSlots == null || monitorSlots.size() < audioChannelIndex + 1) {
                return;
            }

            // Closes the old stream before opening the new one so only one channel streams audio;
            // audioChannelIndex then records currentIndex, not the index argument.
            DevicesManage.getInstance().closeAudioStream(monitorSlots.get(audioChannelIndex).getDid(), Integer.toString(monitorSlots.get(audioChannelIndex).getChannel()));
            DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
            audioChannelIndex = currentIndex;
        }

        // Runs in every mode, including ONE and FOUR, where no selection call is made above.
        updateDeviceControls();

        isSwitchingChannel = false;
    }

    /**
     * Hides the host's bottom tab bar, calls AppHelper.keepScreenOn, inflates the layout and binds
     * every control field; no stream or listener is started here.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        ((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.GONE);
        AppHelper.keepScreenOn(activity);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_fav_live_view, container, false);
        monitorContainer = (LinearLayout) v.findViewById(R.id.ll_monitor_content);
        channelTypeLayout = (RelativeLayout) v.findViewById(R.id.rl_channelType);
        landChannelTypeLayout = (RelativeLayout) v.findViewById(R.id.land_rl_channelType);
        ptzLayout = (RelativeLayout) v.findViewById(R.id.rl_ptz);
        playbackLayout = (RelativeLayout) v.findViewById(R.id.rl_playback);
        landPlaybackLayout = (RelativeLayout) v.findViewById(R.id.land_rl_playback);
        ircutLayout = (RelativeLayout) v.findViewById(R.id.rl_ircut);
        ptzIcon = (ImageView) v.findViewById(R.id.iv_ptz);
        landPtzIcon = (ImageView) v.findViewById(R.id.land_iv_ptz);
        ircutIcon = (ImageView) v.findViewById(R.id.iv_ircut);
        landIrcutIcon = (ImageView) v.findViewById(R.id.land_iv_ircut);
        channelTypeIcon = (ImageView) v.findViewById(R.id.iv_channelType);
        landChannelTypeIcon = (ImageView) v.findViewById(R.id.land_iv_channelType);
        pageIndicator = (PageIndicatorsView) v.findViewById(R.id.liveview_pageindicator);
        qualityChangeLayout = (LinearLayout) v.findViewById(R.id.ll_quality_change);
        ircutChangeLayout = (LinearLayout) v.findViewById(R.id.ll_ircut_change);
        ptzControlBar = (LinearLayout) v.findViewById(R.id.ptz_control_bar);
        landPtzControlBar = (LinearLayout) v.findViewById(R.id.land_ptz_control_bar);
        headerLayout = (RelativeLayout) v.findViewById(R.id.layout_header);
        modeChangeLayout = (FrameLayout) v.findViewById(R.id.fl_mode_change);
        bottomScrollLayout = (LinearLayout) v.findViewById(R.id.hscroll_bottom);
        backButton = (ImageView) v.findViewById(R.id.iv_left_back);
        titleText = (TextView) v.findViewById(R.id.tv_top_title);
        kbText = (TextView) v.findViewById(R.id.tv_kb);
        recordIcon = (ImageView) v.findViewById(R.id.iv_record);
        lowQualityText = (TextView) v.findViewById(R.id.tv_quality_low);
        midQualityText = (TextView) v.findViewById(R.id.tv_quality_mid);
        highQualityText = (TextView) v.findViewById(R.id.tv_quality_high);
        topText = (TextView) v.findViewById(R.id.tv_top);
        landTopText = (TextView) v.findViewById(R.id.land_tv_top);
        collectIcon = (ImageView) v.findViewById(R.id.img_collect);
        landCollectIcon = (ImageView) v.findViewById(R.id.img_collect_land);
        ircutNormalText = (TextView) v.findViewById(R.id.tv_ircut_normal);
        ircutColorText = (TextView) v.findViewById(R.id.tv_ircut_color);
        ircutIntelliText = (TextView) v.findViewById(R.id.tv_ircut_intelli);
        landIrcutNormalText = (TextView) v.findViewById(R.id.land_tv_ircut_normal);
        landIrcutColorText = (TextView) v.findViewById(R.id.land_tv_ircut_color);
        landIrcutIntelliText = (TextView) v.findViewById(R.id.land_tv_ircut_intelli);
        landModeChangeLayout = (RelativeLayout) v.findViewById(R.id.land_fl_mode_change);
        landBottomScrollLayout = (LinearLayout) v.findViewById(R.id.land_hscroll_bottom);
        landBackButton = (LinearLayout) v.findViewById(R.id.land_iv_back);
        landSplitOneButton = (TextView) v.findViewById(R.id.land_btn_split_1);
        landSplitFourButton = (TextView) v.findViewById(R.id.land_btn_split_4);
        landQualityChangeLayout = (LinearLayout) v.findViewById(R.id.land_ll_quality_change);
        landIrcutChangeLayout = (LinearLayout) v.findViewById(R.id.land_ll_ircut_change);
        kbLayout = (LinearLayout) v.findViewById(R.id.ll_kb);
        landModeChangeBar = (LinearLayout) v.findViewById(R.id.land_ll_mode_change);
        qualityIcon = (ImageView) v.findViewById(R.id.iv_qualitys);
        landQualityIcon = (ImageView) v.findViewById(R.id.land_iv_qualitys);
        landRecordIcon = (ImageView) v.findViewById(R.id.land_iv_record);
        landAllStopIcon = (ImageView) v.findViewById(R.id.land_iv_all_stop);
        landLowQualityText = (TextView) v.findViewById(R.id.land_tv_quality_low);
        landMidQualityText = (TextView) v.findViewById(R.id.land_tv_quality_mid);
        landHighQualityText = (TextView) v.findViewById(R.id.land_tv_quality_high);
        ptzAutoCheck = (CheckBox) v.findViewById(R.id.ptz_auto);
        ptzZoomCheck = (CheckBox) v.findViewById(R.id.ptz_zoom);
        ptzFocusCheck = (CheckBox) v.findViewById(R.id.ptz_focus);
        landPtzAutoCheck = (CheckBox) v.findViewById(R.id.land_ptz_auto);
        landPtzFocalLengthCheck = (CheckBox) v.findViewById(R.id.land_ptz_focal_length);
        landPtzFocusCheck = (CheckBox) v.findViewById(R.id.land_ptz_focus);
        landSplitNineButton = (TextView) v.findViewById(R.id.land_btn_split_9);
        landSplitHexButton = (TextView) v.findViewById(R.id.land_btn_split_16);
        ptzPanel = (RelativeLayout) v.findViewById(R.id.showPtz);
        ptzOperateLayout = (LinearLayout) v.findViewById(R.id.id_layout_ptz_operate);
        ptzFocusOperateLayout = (LinearLayout) v.findViewById(R.id.id_layout_ptz_operate_focus);
        plusButton = (RelativeLayout) v.findViewById(R.id.iv_plus);
        reduceButton = (RelativeLayout) v.findViewById(R.id.iv_reduce);
        plusFocusButton = (RelativeLayout) v.findViewById(R.id.iv_plus_foucus);
        reduceFocusButton = (RelativeLayout) v.findViewById(R.id.iv_reduce_focus);
        landPtzPanel = (RelativeLayout) v.findViewById(R.id.land_showPtz);
        landPtzOperateLayout = (LinearLayout) v.findViewById(R.id.id_land_layout_ptz_operate);
        landPtzFocusOperateLayout = (LinearLayout) v.findViewById(R.id.id_land_layout_ptz_operate_focus);
        landPlusButton = (ImageView) v.findViewById(R.id.land_iv_plus);
        landReduceButton = (ImageView) v.findViewById(R.id.land_iv_reduce);
        landPlusFocusButton = (ImageView) v.findViewById(R.id.land_iv_plus_foucus);
        landReduceFocusButton = (ImageView) v.findViewById(R.id.land_iv_reduce_focus);
        deleteCameraLayout = (LinearLayout) v.findViewById(R.id.ll_delete_camera);
        deleteCameraIcon = (ImageView) v.findViewById(R.id.iv_delete_camera);
        captureLayout = (RelativeLayout) v.findViewById(R.id.rl_capture);
        orientationLayout = (RelativeLayout) v.findViewById(R.id.rl_orientation);
        contentLayout = (RelativeLayout) v.findViewById(R.id.rl);
        recordLayout = (RelativeLayout) v.findViewById(R.id.rl_record);
        qualityLayout = (RelativeLayout) v.findViewById(R.id.rl_quality);
        soundLayout = (RelativeLayout) v.findViewById(R.id.rl_sound);
        speakLayout = (RelativeLayout) v.findViewById(R.id.rl_speak);
        zoomOutLayout = (LinearLayout) v.findViewById(R.id.ll_zoom_out);
        favoriteLayout = (LinearLayout) v.findViewById(R.id.ll_port_favo);
        // Uses the same id as ircutLayout, so both fields refer to one view.
        ircutButtonLayout = (RelativeLayout) v.findViewById(R.id.rl_ircut);
        backLayout = (LinearLayout) v.findViewById(R.id.ll_port_back);
        speakIcon = (ImageView) v.findViewById(R.id.iv_speak);
        landSpeakIcon = (ImageView) v.findViewById(R.id.iv_speak_land);
        landCaptureLayout = (RelativeLayout) v.findViewById(R.id.land_rl_capture);
        landRecordLayout = (RelativeLayout) v.findViewById(R.id.land_rl_record);
        landPtzLayout = (RelativeLayout) v.findViewById(R.id.land_rl_ptz);
        landQualityLayout = (RelativeLayout) v.findViewById(R.id.land_rl_quality);
        landSoundLayout = (RelativeLayout) v.findViewById(R.id.land_rl_sound);
        landSpeakLayout = (RelativeLayout) v.findViewById(R.id.land_rl_speak);
        landZoomOutLayout = (LinearLayout) v.findViewById(R.id.land_ll_zoom_out);
        landFavoriteLayout = (LinearLayout) v.findViewById(R.id.land_ll_favo);
        landIrcutLayout = (RelativeLayout) v.findViewById(R.id.land_rl_ircut);
        landBackLayout = (LinearLayout) v.findViewById(R.id.land_ll_back);
        return v;
    }

    /**
     * true stops decoding for the selected device but leaves the stream open and audioActive set;
     * false opens the stream and the decoder for the selected channel and records currentIndex as
     * the audio slot. An exception is only reported, so any flags set before the failing call stay
     * changed.
     */
    private void toggleAudio(boolean shouldMute) {
        try {
            if (shouldMute) {
                // Close audio decoding
                isAudioDecoding = false;
                // Decoding is closed per device id, while streams are opened per device and
                // channel.
                DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
                setPanelSelected(false);
            } else {
                // Open audio stream
                audioActive = true;
                DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
                audioChannelIndex = currentIndex;
                isAudioDecoding = true;
                DevicesManage.getInstance().openAudioDecode(selectedMonitor.getDid());
                audioChannelIndex = currentIndex;
                setPanelSelected(true);
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * Direction 0 goes back one nine-window page and 1 goes forward; any other value does nothing.
     * A move out of range clears isSwitchingChannel and returns without changing currentIndex.
     */
    private void turnPage(int direction) {
        // Page of the selected slot, e.g. currentIndex 12 is on page 1.
        int currentPage = currentIndex / ONE_PAGE_SIZE;

        switch (direction) {
            case 0:
                currentPage--;
                if (currentPage < 0) {
                    isSwitchingChannel = false;
                    return;
                }
                // Keeps the position within the page: 12 becomes 3.
                currentIndex = currentIndex - ONE_PAGE_SIZE;
                showNineView();

                // Monitors are reloaded only when there are more slots than one page holds; with
                // nine or fewer, the view is only shown again.
                if (monitorSlots.size() > ONE_PAGE_SIZE) {
                    refreshPageMonitors(ONE_PAGE_SIZE);
                }
                break;
            case 1:
                currentPage++;
                // The last allowed page is pageSize / 9 - 1.
                if (currentPage >= pageSize / ONE_PAGE_SIZE) {
                    isSwitchingChannel = false;
                    return;
                }
                currentIndex = currentIndex + ONE_PAGE_SIZE;
                showNineView();

                if (monitorSlots.size() > ONE_PAGE_SIZE) {
                    refreshPageMonitors(ONE_PAGE_SIZE);
                }
                break;
        }
    }

    /**
     * Saves the bitmap only when external storage is mounted; otherwise it shows the no-sdcard
     * toast and drops the image. Being static, it needs only the passed context.
     */
    private static final void saveCapture(final Context context, String serialId, int channel, Bitmap bitmap, String successMsg) {
        boolean canEnable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!canEnable) {
            ToastUtil2.showToast(context, context.getText(R.string.device_liveview_no_sdcard).toString());
        } else {
            MediaManager.saveScreenshotWithLog(context, serialId, channel, bitmap, successMsg);
        }
    }

    /**
     * Appends one MonitorInfo per channel to cachedMonitors in list order, without clearing it
     * first.
     */
    private final void buildMonitorList(List<ChannelInfo> list) {

        for (ChannelInfo channelInfo : list) {

            String did = channelInfo.getDid();
            int channel = channelInfo.getChannel();
            String title = channelInfo.getName();
            String nickName = channelInfo.getNickName();
            int channelSize = channelInfo.getChannelSize();
            // indexOf returns the first element equal to this one; for a list of distinct entries
            // that is the loop index.
            int position = list.indexOf(channelInfo);
            boolean isPlay = channelInfo.isPlay();
            MonitorInfo monitorInfo = new MonitorInfo(did, channel, title, position, nickName, channelSize, isPlay);
            cachedMonitors.add(monitorInfo);

        }

    }

    /**
     * Stops every given monitor in three passes: it unregisters each Monitor's AV listener, closes
     * the video streams grouped by device, then resets each monitor's playback state and its
     * slot's overlays and marks the channel unused in FList. The later passes need a non-null
     * monitor and device info on every entry. It ends with a 100 ms sleep on the calling thread.
     */
    private final void closeMonitorStreams(List<MonitorInfo> list) {

        for (MonitorInfo monitorinfo : list) {

            Monitor monitorTemp = monitorinfo.monitor;
            if (monitorTemp != null) {
                String ndid = monitorTemp.getDID();
                // Monitors with an empty DID are skipped in this pass only.
                if (!TextUtils.isEmpty(ndid)) {
                    DevicesManage.getInstance().unregAVListener(monitorTemp.getDID(), monitorTemp.getMchannel(), monitorTemp);
                }
            }
        }

        // Group the channels per device so a masked device closes all of them with one call
        List<ChannelGroup> tmp = new ArrayList<>(1);
        for (MonitorInfo monitorinfo : list) {
            ChannelGroup duplicateChannel = new ChannelGroup();
            String id = monitorinfo.getDid();
            DeviceInfo deviceinfo = monitorinfo.getDeviceInfo();
            int channel = monitorinfo.monitor.getMchannel();
            duplicateChannel.did = id;
            // Channel count and mask flag come from the first entry seen for a device; later
            // entries for it only add channels.
            duplicateChannel.size = deviceinfo.getChannelSize();
            duplicateChannel.channels.add(channel);
            boolean isMask = deviceinfo.isOpenMask();
            duplicateChannel.isMask = isMask;
            // Merging depends on ChannelGroup equality; when a matching group exists, this channel
            // joins it and the new group is dropped, e.g. channels 0 and 2 of one device end up as
            // one group with [0, 2].
            boolean isHad = tmp.contains(duplicateChannel);
            if (isHad) {
                ChannelGroup tmpchan = tmp.get(tmp.indexOf(duplicateChannel));
                List<Integer> tmpList = tmpchan.channels;
                tmpList.add(channel);
            } else {
                tmp.add(duplicateChannel);
            }
        }

        for (ChannelGroup tmpchan : tmp) {
            if (tmpchan.isMask) {
                int size = tmpchan.size;//获取单路还是多路model
                String mask;
                if (size > 1) {//多路
                    // A multi-channel device gets one mask covering all its collected channels,
                    // built from the channel list and the device's channel count.
                    mask = buildChannelMask(tmpchan.channels, size);
                } else {//单路
                    // A single-channel device always closes with the mask "0".
                    mask = "0";
                }
                DevicesManage.getInstance().closeVideoStream(tmpchan.did, mask);
            } else {
                // Without masking, each channel is closed on its own, passing its number as text.
                List<Integer> channels = tmpchan.channels;
                for (int channel : channels) {
                    DevicesManage.getInstance().closeVideoStream(tmpchan.did, Integer.toString(channel));
                }
            }
        }

        // Clears per-slot state so a reused slot starts empty: the frame buffer, size and no-data
        // counter are reset, view 15000 is shown, 16000 and 19000 are hidden and the title is
        // blanked.
        for (MonitorInfo monitorinfo : list) {
            int pos = monitorinfo.getPosition();
            monitorinfo.setPlaying(false);
            monitorinfo.isOffLine = false;
            Monitor monitorTemp = monitorinfo.monitor;
            monitorTemp.NotDataTime = 0;
            monitorTemp.m_yuvDatas = null;
            monitorTemp.m_width = 0;
            monitorTemp.m_height = 0;
            monitorView.setViewVisibility(15000, View.VISIBLE, pos);
            monitorView.setViewVisibility(16000, View.GONE, pos);
            monitorView.setViewVisibility(19000, View.GONE, pos);
            monitorView.setTextTitle(pos, "");

            // Releases the channel in FList so it can be assigned again.
            FList.getInstance().setChannelIsUsed(monitorinfo.getDid(), monitorinfo.getChannel(), false);
        }

        try {
            // Fixed 100 ms pause after closing; it blocks whatever thread called this method, and
            // an interrupt is only logged.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            LogUtil.reportException(e);
        }

    }

    /**
     * Asks for a name and saves every qualifying slot in monitorSlots as one favorites record line
     * under it.
     */
    private void showFavoriteDialog(String did) {
        loadFavoriteIds();

        final FavoriteDialog dialog = new FavoriteDialog(getActivity(), R.style.CommonDialogStyle, R.layout.dialog_favorite);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        TextView cancelBtn = (TextView) dialog.findViewById(R.id.dialog_favorite_cacel);
        TextView confirmBtn = (TextView) dialog.findViewById(R.id.dialog_favorite_ok);
        final EditText nameEdit = (EditText) dialog.findViewById(R.id.dialog_favorite_et);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A duplicate name shows a toast and keeps the dialog open, while an empty name or
                // one holding the & separator is ignored with no message.
                String name = nameEdit.getText().toString().trim();
                if (deviceNameList.contains(name)) {
                    ToastUtil2.showToast(activity, getString(R.string.collection_tips_file_name_same));
                } else if (name.length() != 0 && !name.contains("&")) {
                    if (monitorSlots != null && monitorSlots.size() > 0) {
                        for (MonitorInfo monitor : monitorSlots) {
                            // Only monitors whose did is longer than ten characters are saved;
                            // each writes currentDid&name&did$n, where n is the channel plus one,
                            // e.g. channel 0 is stored as 1.
                            if (monitor.getDid() != null && monitor.getDid().length() > 10) {
                                // The favorite mark and favoriteName are set inside the loop, so
                                // neither changes if no monitor qualifies.
                                setFavoriteSelected(true);
                                favoriteName = name;
                                RecordFileWriter.appendLine(activity, RecordFileWriter.favoriteFile, currentDid + "&" + name + "&" + monitor.getDid() + "$" + (monitor.getChannel() + 1));
                            }
                        }
                    }
                    // Closes after any accepted name, even when no line was written.
                    dialog.dismiss();
                    loadFavoriteIds();
                }
            }
        });
    }

}
