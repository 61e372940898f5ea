/*
 * Drives a multi-channel live-view screen. A list of channel slots (monitorList) is laid out as
 * one, four, nine or sixteen split pages, and the slot index currentChannel2 decides which page is
 * shown and which slot commands act on. The paging methods move currentChannel2 by one page,
 * switch the view and then call updatePage. updatePage compares the page's slots with
 * playingMonitors, so only channels that changed are started or stopped. startPlay and stopPlay
 * open and close streams through DevicesManage and keep playingMonitors, the slot overlays and the
 * recording, zoom, PTZ and audio flags in step.
 */
package com.megvii.cubelive.fragment;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.megvii.cubelive.R;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil2;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles clicks and device connect-state callbacks through IAVListener; the callback acts only
 * while isHidden is false.
 */
public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    /**
     * One shared 1x1 bitmap that stopPlay pushes into every stopped slot's monitor after its frame
     * data is dropped.
     */
    private static final Bitmap BLANK_FRAME = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

    private RelativeLayout bottomStatusPanel;
    private SharedPreferences prefs;
    private RelativeLayout bottomOverlay;
    private CheckBox checkPtzZoom;
    private CheckBox checkPtzPreset;
    private CheckBox checkPtzFocus;
    /**
     * Current split layout; updatePage and changeLayout branch on it, and updatePage does no start
     * or stop work for ONE.
     */
    private SplitMode layoutMode;
    private ArrayList<MonitorInfo> allMonitors;
    /**
     * Slots this fragment treats as streaming; updatePage compares pages against it, and startPlay
     * adds to it without duplicates.
     */
    private ArrayList<MonitorInfo> playingMonitors;
    /**
     * Scratch list that updatePage rebuilds with the slots of the page being shown that have a
     * non-empty did.
     */
    private ArrayList<MonitorInfo> cachedMonitors;
    /**
     * Scratch list of page slots that are not yet playing; updatePage fills it and hands it to
     * startMonitors.
     */
    private ArrayList<MonitorInfo> pendingMonitors;
    private LinearLayout layoutSlotA;
    /**
     * Grid view that owns the per-slot overlays; setViewVisibility takes an overlay id, a value
     * and the slot position.
     */
    private MonitorView monitorView;
    /**
     * Scratch list of playing slots that fall off the new page; updatePage stops them and drops
     * them from playingMonitors.
     */
    private ArrayList<MonitorInfo> allMonitors2;
    private LinearLayout layoutSlotB;
    private LinearLayout monitorContainer;
    private RelativeLayout topOverlay;
    private LinearLayout landControlBar;
    /**
     * Slot that PTZ, recording, audio and the stop-time snapshot act on; those paths dereference
     * it and its monitor.
     */
    private MonitorInfo selectedMonitor;
    private RelativeLayout contentLayout;
    private LinearLayout landZoomOutBar;
    private LinearLayout landFavoriteBar;
    private LinearLayout bottomRow;
    private RelativeLayout landPtzPanel;
    private LinearLayout gridLayoutB;
    private LinearLayout controlBar;
    private LinearLayout contentLayout2;
    private RelativeLayout controlBarLayout;
    private TextView titleText;
    private LinearLayout controlBar2;
    private LinearLayout extraControlPanel;
    private TextView alertText;
    private LinearLayout landPtzFocusOperateBar;
    private TextView qualityMidText;
    private TextView qualityHighText;
    private TextView statusText;
    private TextView bitrateText;
    private RelativeLayout ircutButtonLayout;
    private TextView bottomText;
    private TextView landQualityMidText;
    private RelativeLayout landQualityLayout;
    private TextView landQualityHighText;
    private boolean isAutoPlay = true;
    private boolean allowPortrait = true;
    private boolean isHidden = false;
    private boolean isPtzActive = false;
    /**
     * Slot positions waiting for their device to connect; onConnectStateChanged starts them and
     * removes them when state 1 arrives for their did.
     */
    private List<Integer> loadingPositions = new ArrayList<>();
    /**
     * Cleared by the page scroll methods when a move would go past the first or last page.
     */
    private boolean isPageBusy = false;
    private int currentPage = 0;
    private boolean isFavorite = false;
    // 20 and 10 are the two control modes toggled by toggleZoom
    private int controlMode = 20;
    /**
     * True while the selected slot records; it blocks toggleZoom and makes stopPlay end the
     * recording first.
     */
    private boolean isRecording3 = false;
    /**
     * While true, changeLayout refuses every multi-slot layout with a toast.
     */
    private boolean isDigitalZoom = false;
    /**
     * Audio stream open for the selected slot; stopPlay closes it together with the decoder.
     */
    private boolean isAudioOn = false;
    private boolean isAudioDecoding = false;
    /**
     * One entry per slot, indexed by position; updatePage treats a slot with an empty did as
     * holding no device.
     */
    private ArrayList<MonitorInfo> monitorList = new ArrayList<>(16);
    /**
     * Index into monitorList of the selected slot; integer division by the split size gives its
     * page.
     */
    private int currentChannel2 = 0;
    /**
     * Number of slots; it bounds paging (splitCount / 4 or / 16 pages) and how many monitors
     * prepareMonitors binds.
     */
    private int splitCount = 4;

    private enum SplitMode {ONE, FOUR, NINE, HEX}

    /**
     * Sends a PTZ command for the selected slot. A null slot only shows a toast, and an empty did
     * sends nothing.
     */
    private void sendPtzCommand(String command) {
        MonitorInfo info = this.monitorList.get(this.currentChannel2);
        if (info == null) {
            ToastUtil2.showToast(this.activity, getString(R.string.ple_select_channel));
            return;
        }
        String did = info.getDid();
        if (TextUtils.isEmpty(did)) {
            return;
        }
        // Speed is read from preferences on every call, defaulting to 5, so a changed setting
        // applies to the next command.
        DevicesManage.getInstance().ptzNormal(did, Integer.toString(info.getChannel()), command, "" + this.prefs.getInt("ptz_speed", 5), "500", null);
    }

    // Starts the monitors of the page holding the current channel and stops the ones no longer on it
    private void updatePage(int splits) {
        // The NINE, FOUR and HEX branches run identical steps and differ only in the mode check,
        // so a change to one must be copied to the others. In SplitMode.ONE the method goes
        // straight to resumeSelectedPlayback.
        if (this.layoutMode == SplitMode.NINE) {
            // End of the page holding currentChannel2, clipped to the list size. With splits 4 and
            // currentChannel2 6, startIndex is 4 and maxSize is 8, or 6 if the list has only 6
            // slots.
            int maxSize = (this.currentChannel2 / splits + 1) * splits;
            if (this.monitorList.size() <= maxSize) {
                maxSize = this.monitorList.size();
            }
            int startIndex = (this.currentChannel2 / splits) * splits;
            this.cachedMonitors.clear();
            for (int i = startIndex; i < maxSize; i++) {
                // Slots with an empty did hold no device and are left out, so they are neither
                // started nor counted as on the page.
                if (!this.monitorList.get(i).getDid().equals("")) {
                    this.cachedMonitors.add(this.monitorList.get(i));
                }
            }
            this.pendingMonitors.clear();
            this.allMonitors2.clear();
            // Slots on the new page that are not yet playing are queued to start.
            for (MonitorInfo info : this.cachedMonitors) {
                if (!this.playingMonitors.contains(info)) {
                    this.pendingMonitors.add(info);
                }
            }
            // Playing slots outside the new page are queued to stop, so switching pages does not
            // leave off-screen streams open.
            for (MonitorInfo info2 : this.playingMonitors) {
                if (!this.cachedMonitors.contains(info2)) {
                    this.allMonitors2.add(info2);
                }
            }
            // Stopping runs before starting, and playingMonitors is updated after each call so it
            // matches what was sent.
            if (!this.allMonitors2.isEmpty()) {
                stopMonitors(this.allMonitors2);
                this.playingMonitors.removeAll(this.allMonitors2);
            }
            if (!this.pendingMonitors.isEmpty()) {
                startMonitors(this.pendingMonitors);
                this.playingMonitors.addAll(this.pendingMonitors);
            }
        }else if (this.layoutMode == SplitMode.FOUR) {
            int maxSize = (this.currentChannel2 / splits + 1) * splits;
            if (this.monitorList.size() <= maxSize) {
                maxSize = this.monitorList.size();
            }
            int startIndex = (this.currentChannel2 / splits) * splits;
            this.cachedMonitors.clear();
            for (int i = startIndex; i < maxSize; i++) {
                if (!this.monitorList.get(i).getDid().equals("")) {
                    this.cachedMonitors.add(this.monitorList.get(i));
                }
            }
            this.pendingMonitors.clear();
            this.allMonitors2.clear();
            for (MonitorInfo info : this.cachedMonitors) {
                if (!this.playingMonitors.contains(info)) {
                    this.pendingMonitors.add(info);
                }
            }
            for (MonitorInfo info2 : this.playingMonitors) {
                if (!this.cachedMonitors.contains(info2)) {
                    this.allMonitors2.add(info2);
                }
            }
            if (!this.allMonitors2.isEmpty()) {
                stopMonitors(this.allMonitors2);
                this.playingMonitors.removeAll(this.allMonitors2);
            }
            if (!this.pendingMonitors.isEmpty()) {
                startMonitors(this.pendingMonitors);
                this.playingMonitors.addAll(this.pendingMonitors);
            }
        }else if(this.layoutMode == SplitMode.HEX){
            int maxSize = (this.currentChannel2 / splits + 1) * splits;
            if (this.monitorList.size() <= maxSize) {
                maxSize = this.monitorList.size();
            }
            int startIndex = (this.currentChannel2 / splits) * splits;
            this.cachedMonitors.clear();
            for (int i = startIndex; i < maxSize; i++) {
                if (!this.monitorList.get(i).getDid().equals("")) {
                    this.cachedMonitors.add(this.monitorList.get(i));
                }
            }
            this.pendingMonitors.clear();
            this.allMonitors2.clear();
            for (MonitorInfo info : this.cachedMonitors) {
                if (!this.playingMonitors.contains(info)) {
                    this.pendingMonitors.add(info);
                }
            }
            for (MonitorInfo info2 : this.playingMonitors) {
                if (!this.cachedMonitors.contains(info2)) {
                    this.allMonitors2.add(info2);
                }
            }
            if (!this.allMonitors2.isEmpty()) {
                stopMonitors(this.allMonitors2);
                this.playingMonitors.removeAll(this.allMonitors2);
            }
            if (!this.pendingMonitors.isEmpty()) {
                startMonitors(this.pendingMonitors);
                this.playingMonitors.addAll(this.pendingMonitors);
            }
        }

        // Runs in every mode, including ONE, after the page update.
        resumeSelectedPlayback();
    }

    /**
     * Moves currentChannel2 by one sixteen-slot page: 0 goes back, 1 goes forward, and other
     * values do nothing. At either end it only clears isPageBusy. The page update runs only when
     * there are more than sixteen slots.
     */
    private void scrollPageSixteen(int direction) {
        switch (direction) {
            case 0:
                int page = (this.currentChannel2 / 16) - 1;
                if (page < 0) {
                    this.isPageBusy = false;
                } else {
                    this.currentChannel2 -= 16;
                    switchToHexView();
                    if (this.monitorList.size() > 16) {
                        updatePage(16);
                    }
                }
                return;
            case 1:
                // Forward is allowed while the next page index stays below splitCount / 16. With
                // splitCount 32 and currentChannel2 3, the check is 0 + 1 < 2, so the channel
                // moves to 19; from 19 the check is 1 + 1 >= 2, which stops it.
                if ((this.currentChannel2 / 16) + 1 >= this.splitCount / 16) {
                    this.isPageBusy = false;
                } else {
                    this.currentChannel2 += 16;
                    switchToHexView();
                    if (this.monitorList.size() > 16) {
                        updatePage(16);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sets the PTZ capability flag on the selected slot's monitor and mirrors it in isPtzActive
     * and the two selected states; selectedMonitor and its monitor must be non-null.
     */
    private void setPtzEnabled(boolean enable) {
        if (!enable) {
            this.selectedMonitor.monitor.isPTZCap = false;
            this.isPtzActive = false;
            contentLayout.setSelected(false);
            bottomOverlay.setSelected(false);
        } else {
            this.selectedMonitor.monitor.isPTZCap = true;
            this.isPtzActive = true;
            contentLayout.setSelected(true);
            bottomOverlay.setSelected(true);

        }
    }

    /**
     * Four-slot version of scrollPageSixteen that always calls updatePage(4). Example: with
     * currentChannel2 5, splitCount 16 and dir 1, 5 / 4 + 1 = 2 < 4, so the channel becomes 9.
     * With dir 0 from channel 2, the page is -1, so it only clears isPageBusy.
     */
    private void scrollPageFour(int dir) {
        switch (dir) {
            case 0:
                int page = (this.currentChannel2 / 4) - 1;
                if (page < 0) {
                    this.isPageBusy = false;
                } else {
                    this.currentChannel2 -= 4;
                    switchToFourView();
                    updatePage(4);
                }
                return;
            case 1:
                if ((this.currentChannel2 / 4) + 1 >= this.splitCount / 4) {
                    this.isPageBusy = false;
                } else {
                    this.currentChannel2 += 4;
                    switchToFourView();
                    updatePage(4);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Acts only when called with false: it clears recording on the selected slot, the fragment
     * flag and that slot's recording overlay. A call with true does nothing.
     */
    private void stopRecording(boolean record) {
        if (!record) {
            this.selectedMonitor.setRecording(false);
            setRecordingState(false);
            this.isRecording3 = false;
            this.monitorView.setViewVisibility(18000, 8, this.selectedMonitor.getPosition());
        }
    }

    /**
     * Keeps the IR-cut button layout and the bottom status panel in the same selected state.
     */
    private void setPanelTwoSelected(boolean selected) {
        if (selected) {
            this.ircutButtonLayout.setSelected(true);
            this.bottomStatusPanel.setSelected(true);
        } else {
            this.ircutButtonLayout.setSelected(false);
            this.bottomStatusPanel.setSelected(false);
        }
    }

    /**
     * Colors the quality labels in both the portrait and landscape sets. Values 0, 4 and 5
     * highlight alertText and bitrateText, 1 to 3 highlight the mid labels, and 6 highlights the
     * high labels. Highlighted text uses colorPrimary and the rest is white; other values leave
     * all colors unchanged.
     */
    private void highlightTab(int tabIndex) {
        int activeColor = ContextCompat.getColor(this.getActivity(), R.color.colorPrimary);
        switch (tabIndex) {
            case 0:
            case 4:
            case 5:
                this.alertText.setTextColor(activeColor);
                this.qualityMidText.setTextColor(Color.WHITE);
                this.qualityHighText.setTextColor(Color.WHITE);
                this.bitrateText.setTextColor(activeColor);
                this.landQualityMidText.setTextColor(Color.WHITE);
                this.landQualityHighText.setTextColor(Color.WHITE);
                return;
            case 1:
            case 2:
            case 3:
                this.alertText.setTextColor(Color.WHITE);
                this.qualityMidText.setTextColor(activeColor);
                this.qualityHighText.setTextColor(Color.WHITE);
                this.bitrateText.setTextColor(Color.WHITE);
                this.landQualityMidText.setTextColor(activeColor);
                this.landQualityHighText.setTextColor(Color.WHITE);
                return;
            case 6:
                this.alertText.setTextColor(Color.WHITE);
                this.qualityMidText.setTextColor(Color.WHITE);
                this.qualityHighText.setTextColor(activeColor);
                this.bitrateText.setTextColor(Color.WHITE);
                this.landQualityMidText.setTextColor(Color.WHITE);
                this.landQualityHighText.setTextColor(activeColor);
                return;
            default:
                return;
        }
    }

    /**
     * Shows the landscape PTZ panel and selects one of its tabs. 1 marks zoom and opens the
     * position dialog, 2 marks preset and shows the extra panel, 3 marks focus and shows the focus
     * bar, and 4 clears all three. 4 is the only value that calls setPlaybackState(true); any
     * other value still makes the panel visible.
     */
    private void selectTab2(int tabIndex) {
        if (this.landPtzPanel.getVisibility() != View.VISIBLE) {
            this.landPtzPanel.setVisibility(View.VISIBLE);
        }
        if (1 == tabIndex) {
            this.checkPtzZoom.setSelected(true);
            this.checkPtzPreset.setSelected(false);
            this.checkPtzFocus.setSelected(false);
            showPtzPositionDialog();
            this.extraControlPanel.setVisibility(View.GONE);
            this.landPtzFocusOperateBar.setVisibility(View.GONE);
            setPlaybackState(false);
        } else if (2 == tabIndex) {
            this.checkPtzZoom.setSelected(false);
            this.checkPtzPreset.setSelected(true);
            this.checkPtzFocus.setSelected(false);
            this.extraControlPanel.setVisibility(View.VISIBLE);
            this.landPtzFocusOperateBar.setVisibility(View.GONE);
            setPlaybackState(false);
        } else if (3 == tabIndex) {
            this.checkPtzZoom.setSelected(false);
            this.checkPtzPreset.setSelected(false);
            this.checkPtzFocus.setSelected(true);
            this.extraControlPanel.setVisibility(View.GONE);
            this.landPtzFocusOperateBar.setVisibility(View.VISIBLE);
            setPlaybackState(false);
        } else if (4 == tabIndex) {
            this.checkPtzZoom.setSelected(false);
            this.checkPtzPreset.setSelected(false);
            this.checkPtzFocus.setSelected(false);
            this.extraControlPanel.setVisibility(View.GONE);
            this.landPtzFocusOperateBar.setVisibility(View.GONE);
            setPlaybackState(true);
        }
    }

    /**
     * Creates the monitors once, only when the list is non-empty and slot 0 has no monitor yet.
     * The nine- or sixteen-grid builder returns one monitor per slot. The first splitCount
     * monitors are attached to the list entries in order, and then touch listeners are bound.
     */
    private void prepareMonitors(SplitMode mode) {
        if (!this.monitorList.isEmpty() && this.monitorList.get(0).monitor == null) {
            List<Monitor> monitors = null;
            int i;
            if(mode == SplitMode.NINE){
                monitors = this.monitorView.createNineMonitor(this.monitorContainer, this.monitorList, this.currentChannel2, this.splitCount);
            }else if(mode == SplitMode.HEX){
                monitors = this.monitorView.createHexMonitor(this.monitorContainer, this.monitorList, this.currentChannel2, this.splitCount);
            }

            // Expects both monitorList and the returned list to hold at least splitCount entries.
            for (i = 0; i < this.splitCount; ++i) {
                this.monitorList.get(i).monitor = monitors.get(i);
            }

            this.bindMonitorTouchListeners(monitors);
        }
    }

    /**
     * Shows a toast and changes nothing while recording. Otherwise it switches controlMode between
     * 20 and 10. Entering 10 first turns PTZ off, hiding the landscape or portrait tab panels, and
     * then requests the image quality for the given slot. Both directions end in
     * updateLayoutForMode.
     */
    private void toggleZoom(MonitorInfo monitorInfo) {
        if (this.isRecording3) {
            ToastUtil2.showToast(this.activity, this.getString(R.string.device_liveview_recording));
        } else {
            if (this.controlMode != 10) {
                this.controlMode = 10;
                if (this.isPtzActive) {
                    this.selectedMonitor.monitor.isPTZCap = false;
                    this.isPtzActive = false;
                    if(isLandscape()){
                        this.hideSubTabPanels();
                    }else {
                        this.hideTabPanels();
                    }
                }

                String did = monitorInfo.getDid();
                int channel = monitorInfo.getChannel();
                DevicesManage.getInstance().getDeviceImageQuality(did, Integer.toString(channel));
            } else {
                this.controlMode = 20;
            }

            this.updateLayoutForMode();
        }
    }

    /**
     * A null entry counts as not playing; the position must be inside monitorList.
     */
    private boolean isPlayingAt(int position) {
        MonitorInfo info = this.monitorList.get(position);
        return info != null && info.isPlaying();
    }

    /**
     * Sets isFavorite and the selected state of the portrait and landscape favorite bars together.
     */
    private void setSpeedPanel(boolean selected) {
        if (!selected) {
            this.isFavorite = false;
            this.layoutSlotB.setSelected(false);
            landFavoriteBar.setSelected(false);
        } else {
            this.isFavorite = true;
            this.layoutSlotB.setSelected(true);
            landFavoriteBar.setSelected(true);
        }

    }

    /**
     * Mirrors one selected state onto the portrait slot and the landscape zoom-out bar; stopPlay
     * clears it when digital zoom ends.
     */
    private void setPanelOneSelected(boolean selected) {
        if (selected) {
            this.layoutSlotA.setSelected(true);
            landZoomOutBar.setSelected(true);
        } else {
            this.layoutSlotA.setSelected(false);
            landZoomOutBar.setSelected(false);
        }
    }

    /**
     * Keeps the portrait control bar and the landscape quality layout selected together.
     */
    private void setPanelThreeSelected(boolean selected) {
        if (selected) {
            this.controlBarLayout.setSelected(true);
            landQualityLayout.setSelected(true);
        } else {
            this.controlBarLayout.setSelected(false);
            landQualityLayout.setSelected(false);
        }
    }

    /**
     * Ignored while hidden, and only state 1 is handled. Every waiting position whose slot has the
     * reported did is started. Once no positions are waiting, the pending handler message 160 is
     * removed.
     */
    @Override
    public void onConnectStateChanged(String did, int state) {
        if (!this.isHidden) {
            LogUtil.logDebug("vcLog", "Live updateDevConnectState did:" + did + " status:" + state);
            switch (state) {
                case 1:
                    if (this.loadingPositions.isEmpty()) {
                        return;
                    }

                    MonitorInfo info;
                    // Handled positions are collected and removed after the loop, because removing
                    // from loadingPositions inside the loop, other than through the iterator,
                    // would throw ConcurrentModificationException.
                    ArrayList<Integer> handledPositions = new ArrayList<>();
                    Iterator<Integer> iterator = this.loadingPositions.iterator();

                    while (iterator.hasNext()) {
                        int position = iterator.next();
                        info = this.monitorList.get(position);
                        // One did can fill several positions, so every matching slot starts on a
                        // single connect event.
                        if (info.getDid().equals(did)) {
                            this.startPlay(info);
                            handledPositions.add(position);
                        }
                    }

                    this.loadingPositions.removeAll(handledPositions);
                    if (this.loadingPositions.isEmpty()) {
                        this.mainHandler.removeMessages(160);
                    }
                    break;
            }
        }
    }

    /**
     * Does nothing unless the slot has a monitor that already carries a did. It then points the
     * monitor at the slot's did and channel, sets the slot's three overlays, and marks the slot
     * playing and online. Finally it registers the monitor as the data listener and opens the
     * stream at the slot's quality.
     */
    private void startPlay(MonitorInfo info) {
        Monitor monitor = info.monitor;
        if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
            monitor.setDID(info.getDid());
            monitor.setMchannel(info.getChannel());
            this.monitorView.setViewVisibility(15000, 8, info.getPosition());
            this.monitorView.setViewVisibility(16000, 0, info.getPosition());
            this.monitorView.setViewVisibility(19000, 8, info.getPosition());
            info.setPlaying(true);
            // stopPlay unregisters with the same did, channel and monitor, so these three must
            // stay consistent.
            DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
            openVideoStreamAsync(info.getDid(), Integer.toString(info.getChannel()), info.getQuality());
            // The contains check keeps playingMonitors free of duplicates.
            if (!this.playingMonitors.contains(info)) {
                this.playingMonitors.add(info);
            }

            info.isOffLine = false;
        }
    }

    /**
     * Closes one slot's streams and resets its view. If it is the selected slot, it first ends
     * recording, sets controlMode back to 20, leaves digital zoom and PTZ, and saves a snapshot.
     * Audio is closed only for the selected slot. info.monitor must be non-null whenever the did
     * is non-empty.
     */
    private void stopPlay(MonitorInfo info) {
        if (info != null && !TextUtils.isEmpty(info.getDid())) {
            int position;
            if (this.currentChannel2 == info.getPosition()) {
                if (this.isRecording3) {
                    if (info.isRecording()) {
                        stopPlayback();
                    }

                    info.setRecording(false);
                    setRecordingState(false);
                    this.isRecording3 = false;
                    this.monitorView.setViewVisibility(18000, 8, info.getPosition());
                }

                if (this.controlMode != 20) {
                    this.controlMode = 20;
                    updateLayoutForMode();
                }

                if (this.isDigitalZoom) {
                    info.monitor.support_zoom = false;
                    this.setPanelOneSelected(false);
                    this.isDigitalZoom = false;
                    this.titleText.setText(R.string.device_liveview);
                }

                if (this.isPtzActive) {
                    info.monitor.isPTZCap = false;
                    if(isLandscape()){
                        this.hideSubTabPanels();
                    }else {
                        this.hideTabPanels();
                    }
                    this.isPtzActive = false;
                }

                // The snapshot is built from m_yuvDatas before the teardown below sets it to null;
                // moving this after the teardown would leave no frame to convert.
                if (this.isMonitorPlaying(this.currentChannel2) && this.selectedMonitor.monitor.m_yuvDatas != null) {
                    position = this.currentChannel2;
                    saveSnapshotAndNotify(this.getActivity(),
                            this.selectedMonitor.getDid(),
                            position,
                            Monitor.convertBitmap(
                                    this.selectedMonitor.monitor.m_yuvDatas,
                                    this.selectedMonitor.monitor.m_width,
                                    this.selectedMonitor.monitor.m_height
                            ),
                            this.selectedMonitor.getNickName());
                }
            }

            String did = info.getDid();
            int channel = info.getChannel();
            String value = Integer.toString(channel);
            if (this.isAudioOn && this.currentChannel2 == info.getPosition()) {
                this.isAudioOn = false;
                setPtzLayoutSelected(false);
                DevicesManage.getInstance().closeAudioStream(did, value);
                DevicesManage.getInstance().closeAudioDecode(this.selectedMonitor.getDid());
                this.isAudioDecoding = false;
            }

            // Teardown order: unregister the listener, close the stream, drop the frame data and
            // push the blank bitmap. Then the three overlays flip to the opposite of startPlay and
            // the channel is marked unused in FList.
            DevicesManage.getInstance().unregAVListener(did, channel, info.monitor);
            DevicesManage.getInstance().closeVideoStream(did, value);
            info.isOffLine = true;
            info.monitor.NotDataTime = 0;
            info.monitor.m_yuvDatas = null;
            info.monitor.updateMoreVFrame(did, channel, BLANK_FRAME);
            this.monitorView.setViewVisibility(15000, 8, info.getPosition());
            this.monitorView.setViewVisibility(16000, 8, info.getPosition());
            this.monitorView.setViewVisibility(19000, 0, info.getPosition());
            FList.getInstance().setChannelIsUsed(did, channel, false);
        }
    }

    /**
     * Switches to the requested split. The multi-slot targets refuse while digital zoom is on.
     * When coming from another layout, they refresh the grid first and show the recording overlay
     * again on the selected slot. NINE re-applies its split mode even when already in NINE. ONE
     * uses switchToSingleView only when coming from FOUR.
     */
    private void changeLayout(SplitMode targetMode) {
        if (targetMode == SplitMode.ONE) {
            if (this.layoutMode == SplitMode.FOUR) {
                this.switchToSingleView();
            } else {
                this.switchToSingleByMode();
            }
        } else if (targetMode == SplitMode.FOUR) {
            if (this.isDigitalZoom) {
                ToastUtil2.showToast(this.activity, this.getString(R.string.device_liveview_zooming));
                return;
            }

            if (this.layoutMode != SplitMode.FOUR) {
                this.refreshFourView();
                this.switchToFourView();
                if (this.isRecording3) {
                    this.monitorView.setViewVisibility(18000, 0, this.selectedMonitor.getPosition());
                }
            } else {
                this.switchToFourView();
            }
        } else if (targetMode == SplitMode.NINE) {
            if (this.isDigitalZoom) {
                ToastUtil2.showToast(this.activity, this.getString(R.string.device_liveview_zooming));
                return;
            }

            if (this.layoutMode != SplitMode.NINE) {
                this.refreshNineView();
                this.switchToNineView();
                if (this.isRecording3) {
                    this.monitorView.setViewVisibility(18000, 0, this.selectedMonitor.getPosition());
                }
            } else {
                this.applySplitMode(SplitMode.NINE);
                this.switchToNineView();
            }
        } else if (targetMode == SplitMode.HEX) {


            if (this.isDigitalZoom) {
                ToastUtil2.showToast(this.activity, this.getString(R.string.device_liveview_zooming));
                return;
            }

            if (this.layoutMode != SplitMode.HEX) {
                this.refreshHexView();
                this.switchToHexView();
                if (this.isRecording3) {
                    this.monitorView.setViewVisibility(18000, 0, this.selectedMonitor.getPosition());
                }
            } else {
                this.switchToHexView();
            }
        }

        // In landscape the switch ends in full screen. The check uses layoutMode as it stands
        // after the switch: FOUR has its own entry, and every other mode uses the nine-first one.
        if (this.isLandscape()) {
            if (this.layoutMode == SplitMode.FOUR) {
                this.enterFullScreen();
            } else {
                this.enterFullScreenNineFirst();
            }
        }

    }
}
