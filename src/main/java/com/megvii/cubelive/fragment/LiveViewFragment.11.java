/*
 * Drives a live-view screen that shows device video channels in a grid of 1, 4, 9 or 16 tiles and
 * keeps the grid, its streams and its control modes in step. Swipes either send pan/tilt commands
 * to the selected camera or turn grid pages, and selection changes move any open audio stream to
 * the newly selected tile. Before the grid is rebuilt or a tile is closed, the reset routines tear
 * down per-tile state in a fixed order: timer, recording, digital zoom, control mode, pan/tilt,
 * audio, a snapshot of the selected tile, and finally the video streams. All methods share
 * monitorList, playingMonitors, selectedMonitor, currentChannel2 and the mode flags, so each
 * teardown path clears the same flags it checks. Snapshot helpers write the current frame to
 * external storage and report the outcome by broadcast or toast.
 */
package com.megvii.cubelive.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.view.PageIndicatorsView;
import com.megvii.iot.AVMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Takes click events and device audio/video callbacks through the two interfaces it implements.
 */
public class LiveViewFragment extends BaseFragment implements View.OnClickListener,
        IAVListener {
    /**
     * Cancelled and set to null by both split resets and by closeMonitor when the last stream
     * closes, so a new timer is never started on top of an old one.
     */
    private Timer refreshTimer;
    private TextView titleText;
    private TextView channelCountText;
    private TextView hexSplitLabel;
    private TextView frameRateText;
    private TextView statusText;
    private RelativeLayout landSoundLayout;
    private RelativeLayout landPlaybackLayout;
    private RelativeLayout layoutOverlayV;
    private RelativeLayout bottomBar2;
    private RelativeLayout contentLayout;
    private ImageView channelTypeIcon;
    private ImageView fullscreenButton;
    private ImageView fullscreenIcon;
    private ImageView landSpeakIcon;
    private PageIndicatorsView pageIndicator;
    private LinearLayout monitorContainer;
    private LinearLayout controlBar;
    private AnimationDrawable loadingAnimation;
    private MonitorView monitorView;
    /**
     * The tile that audio, pan/tilt, digital zoom and snapshots act on; after a grid rebuild it is
     * set to monitorList.get(currentChannel2).
     */
    private MonitorInfo selectedMonitor;
    private ArrayList<MonitorInfo> allMonitors;
    /**
     * Tiles whose video streams are open; the reset routines close every entry and then clear the
     * list, and closeMonitor removes a single entry.
     */
    private ArrayList<MonitorInfo> playingMonitors;
    /**
     * Chooses which paging routine handleSwipe calls; updated together with the split icons.
     */
    private SplitMode lastViewMode;
    /**
     * Chooses the selection call in selectChannelByGrid and, when lastViewMode is ONE, which page
     * turner handleSwipe uses.
     */
    private SplitMode layoutMode;
    private DeviceInfo currentDevice;
    private boolean isPaused = false;
    public boolean isShowing = false;
    private long lastClickTime = 0L;
    private boolean isPtzActive = false;
    /**
     * Set just before handleSwipe turns a page and cleared by the selectChannel methods; while it
     * is set, a selection change also moves the audio stream.
     */
    private boolean isPageBusy = false;
    /**
     * Index into monitorList of the tile whose audio stream is open; it is set to currentChannel2
     * each time audio follows the selection.
     */
    private int lastPosition = -1;
    private int pageIndex = 0;
    /**
     * -1 means no player is held; releasePlayer restores -1 when it releases the held handle.
     */
    private long playerHandle = -1L;
    /**
     * Starts at 20; every reset path returns it to 20 and calls updateLayoutForMode, and
     * toggleLightFilling switches between 40 and 20.
     */
    private int controlMode = 20;
    private boolean isRecording3 = false;
    private boolean isDigitalZoom = false;
    private boolean isAudioOn = false;
    private boolean isAudioDecoding = false;
    /**
     * One entry per grid tile, in tile order; a rebuild fills it with splitCount placeholder
     * entries with an empty did and channel -1.
     */
    private ArrayList<MonitorInfo> monitorList = new ArrayList<>(16);
    private ArrayList<MonitorInfo> newMonitorInfos = new ArrayList<>(16);
    /**
     * Index of the selected tile in monitorList; both rebuild paths reset it to 0.
     */
    private int currentChannel2 = 0;
    /**
     * Tile count of the current grid; it is 4 at start and after a four-split rebuild, and 9 or 16
     * after resetSplitMode.
     */
    private int splitCount = 4;

    /**
     * A 1x1 frame pushed into a tile after its stream closes so the tile stops showing the last
     * decoded image; it is static, so every tile shares the one bitmap.
     */
    private static final Bitmap BLANK_FRAME = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

    private enum SplitMode {
        ONE, FOUR, NINE, HEX
    }

    /**
     * Selection for nine- and sixteen-tile grids; other layouts skip the selection call but still
     * refresh icons and controls. If audio is on and the change came from a page turn, audio is
     * closed on the lastPosition tile and opened on selectedMonitor.
     */
    private void selectChannelByGrid(int position) {
        if (layoutMode == SplitMode.NINE) {
            monitorView.isSelectedChannelByNine(position);
        } else if (layoutMode == SplitMode.HEX) {
            monitorView.isSelectedChannelByHex(position);
        }
        updateCollectIcons();
        if (isAudioOn && isPageBusy) {
            // 如果正在开启音频，关闭当前音频
            if (monitorList == null || monitorList.size() < lastPosition + 1) {
                return;
            }
            DevicesManage.getInstance().closeAudioStream(monitorList.get(lastPosition).getDid(),
                    Integer.toString(monitorList.get(lastPosition).getChannel()));
            DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(),
                    Integer.toString(selectedMonitor.getChannel()));
            lastPosition = currentChannel2;
        }
        updateDeviceControls();
        // Cleared last, so later taps that are not page turns do not move the audio stream.
        isPageBusy = false;
    }

    private void setArrowsPressed(boolean pressed) {
        // Only fullscreenIcon is null-checked, so landSpeakIcon must be set whenever
        // fullscreenIcon is.
        if (fullscreenIcon != null) {
            fullscreenIcon.setPressed(pressed);
            landSpeakIcon.setPressed(pressed);
        }
    }

    /**
     * Keeps one cover snapshot per device: it deletes the first file in the per-device screenshot
     * directory whose name starts with the did, then saves the new bitmap. If external storage is
     * not mounted, it only shows a toast and saves nothing.
     */
    public static final void saveSnapshotAndNotify(Context context, String did, int currentChanel, Bitmap bmp, String nickName) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil2.showToast(context, context.getText(R.string.device_liveview_no_sdcard).toString());
            return;
        }
        File file = new File(MediaManager.screenshotByDeviceDir);
        // list() gives null when the directory does not exist, and in that case nothing is
        // deleted.
        String[] pitures = file.list();
        if (pitures != null) {
            for (String p : pitures) {
                if (p.startsWith(did)) {
                    deleteFile(MediaManager.screenshotByDeviceDir
                            + p);
                    // Only the first matching file is removed, even if several names start with
                    // the did.
                    break;
                }
            }
        }
        boolean ret = MediaManager.saveScreenshotByDevice(context,
                did, currentChanel, bmp, nickName);
        if (ret) {
            // A broadcast with this action is sent only when the save reports success; a failed
            // save is silent.
            Intent intent = new Intent();
            intent.setAction("SAVE_DEVICE_SNAPSHOT_SUCCESS");
            MyApplication.app.sendBroadcast(intent);
        }
    }

    private void releasePlayer(long player) {
        // The stored handle is cleared only if it is the one being released; the release call
        // itself always runs.
        if (playerHandle == player) {
            playerHandle = -1;
        }
        AVMediaPlayer.release(player, 1);
    }

    /**
     * Always returns true, so the gesture is consumed. With digital zoom on, swipes do nothing. On
     * a pan/tilt-capable tile, a move of more than 20 px along the dominant axis sends a pan/tilt
     * command. Otherwise a horizontal move of more than 20 px turns a grid page.
     */
    private boolean handleSwipe(MotionEvent downEvent, MotionEvent moveEvent) {
        float diffX = moveEvent.getX() - downEvent.getX();
        if (isDigitalZoom) {
            return true;
        }
        if (selectedMonitor.monitor.isPTZCap) {
            float diffY = moveEvent.getY() - downEvent.getY();
            float absY = Math.abs(diffY);
            float absX = Math.abs(diffX);
            // For example diffX 30 and diffY 10 sends "left". Each branch needs its own axis to be
            // strictly larger, so at most one command is sent, and an exactly diagonal move sends
            // none.
            if ((diffX > 20.0F) && (absX > absY)) { // left
                sendPtzCommand("left");
                ToastUtil2.showToast(activity, getString(R.string.device_liveview_cloud_ctrl_left));
            } else if ((diffX < -20.0F) && (absX > absY)) {
                sendPtzCommand("right");
                ToastUtil2.showToast(activity, getString(R.string.device_liveview_cloud_ctrl_right));
            }
            if ((diffY > 20.0F) && (absY > absX)) {
                sendPtzCommand("up");
                ToastUtil2.showToast(activity, getString(R.string.device_liveview_cloud_ctrl_up));
            } else if ((diffY < -20.0F) && (absY > absX)) {
                sendPtzCommand("down");
                ToastUtil2.showToast(activity, getString(R.string.device_liveview_cloud_ctrl_down));
            }
            return true;
        }
        // Any other control mode is dropped back to 20, and its tab colours are reset, before
        // paging.
        if (controlMode != 20) {
            setQualityTabColors(0);
            controlMode = 20;
            updateLayoutForMode();
        }
        // A single-channel device has only one page, so horizontal swipes are ignored.
        if (currentDevice != null && currentDevice.getChannelSize() == 1) {
            return true;
        }
        // A positive diffX passes 0 to the page routine, and a negative one passes 1; the routine
        // is picked by lastViewMode, with layoutMode deciding within ONE.
        if (diffX > 20.0F) { // left
            isPageBusy = true;
            if (lastViewMode == SplitMode.ONE) {
                if (layoutMode == SplitMode.FOUR) {
                    turnPage2(0);
                } else {
                    turnGridPage(0);
                }
            } else if (lastViewMode == SplitMode.FOUR) {
                scrollPageFour(0);
            } else if (lastViewMode == SplitMode.NINE) {
                turnPage(0);
            } else {
                scrollPageSixteen(0);
            }
        } else if (diffX < -20.0F) {
            // right
            if (currentChannel2 == selectedMonitor.getChannelSize() - 1) {
                return true;
            }
            isPageBusy = true;
            if (lastViewMode == SplitMode.ONE) {
                if (layoutMode == SplitMode.FOUR) {
                    turnPage2(1);
                } else {
                    turnGridPage(1);
                }
            } else if (lastViewMode == SplitMode.FOUR) {
                scrollPageFour(1);
            } else if (lastViewMode == SplitMode.NINE) {
                turnPage(1);
            } else {
                scrollPageSixteen(1);
            }
        }
        return true;
    }

    /**
     * Same flow as selectChannelByGrid but for the generic selection call, and no size check comes
     * before the monitorList lookups, so lastPosition must already index a tile whenever audio is
     * on and a page turn is in progress.
     */
    public void selectChannel(int position) {
        monitorView.isSelectedChannel(position);
        updateCollectIcons();
        if (isAudioOn && isPageBusy) {
            // 如果正在开启音频，关闭当前音频
            DevicesManage.getInstance().closeAudioStream(monitorList.get(lastPosition).getDid(),
                    Integer.toString(monitorList.get(lastPosition).getChannel()));
            DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
            lastPosition = currentChannel2;
        }
        updateDeviceControls();
        isPageBusy = false;
    }

    /**
     * Builds "mask" followed by one digit per channel, 1 where the channel index is in indexList.
     * For example indexList [1] with size 4 gives "mask0100". The capacity size + 4 covers the
     * four-letter prefix.
     */
    private static String buildMaskString(List<Integer> indexList, int size) {
        StringBuilder sb = new StringBuilder(size + 4);
        sb.append("mask");
        for (int i = 0; i < size; i++) {
            if (indexList.contains(i)) {
                sb.append("1");
            } else {
                sb.append("0");
            }
        }
        return sb.toString();
    }

    /**
     * Called with false on every path that turns audio off; only layoutOverlayV is null-checked.
     */
    private void setPtzLayoutSelected(boolean selected) {
        if (layoutOverlayV != null) {
            layoutOverlayV.setSelected(selected);
            landSoundLayout.setSelected(selected);
        }
    }

    /**
     * Changes only the visuals: both split icons get the same drawable and exactly one of the four
     * labels is selected. Callers update lastViewMode and layoutMode themselves.
     */
    public void updateSplitMode(SplitMode target) {
        if (target == SplitMode.ONE) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_1);
            fullscreenButton.setBackgroundResource(R.drawable.liveview_split_1);
            frameRateText.setSelected(true);
            statusText.setSelected(false);
            channelCountText.setSelected(false);
            hexSplitLabel.setSelected(false);
        } else if (target == SplitMode.FOUR) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_4);
            fullscreenButton.setBackgroundResource(R.drawable.liveview_split_4);
            frameRateText.setSelected(false);
            statusText.setSelected(true);
            channelCountText.setSelected(false);
            hexSplitLabel.setSelected(false);
        } else if (target == SplitMode.NINE) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_9);
            fullscreenButton.setBackgroundResource(R.drawable.liveview_split_9);
            frameRateText.setSelected(false);
            statusText.setSelected(false);
            channelCountText.setSelected(true);
            hexSplitLabel.setSelected(false);
        } else if (target == SplitMode.HEX) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_16);
            fullscreenButton.setBackgroundResource(R.drawable.liveview_split_16);
            frameRateText.setSelected(false);
            statusText.setSelected(false);
            channelCountText.setSelected(false);
            hexSplitLabel.setSelected(true);
        }
    }

    /**
     * Tears down everything on the grid and returns to four tiles. The snapshot of the selected
     * tile is taken before the stream loop, because that loop pushes BLANK_FRAME into each tile
     * and clears its info. With destinationFullscreen false, the streams are closed but
     * monitorList and the views are kept.
     */
    private void resetToFourSplit(boolean destinationFullscreen, boolean shouldInitSplit) {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // Unlike resetSplitMode, this leaves layoutMode untouched.
        if (lastViewMode != SplitMode.FOUR) {
            lastViewMode = SplitMode.FOUR;
            updateSplitMode(SplitMode.FOUR);
        }
        // Recording is stopped before its tile is cleared; the 18000 view on that tile is hidden
        // afterwards.
        if (isRecording3) {
            if (selectedMonitor.isRecording()) {
                stopPlayback();
            }
            selectedMonitor.setRecording(false);
            setRecordingState(false);
            isRecording3 = false;
            monitorView.setViewVisibility(18000, View.GONE,
                    selectedMonitor.getPosition());
        }
        if (isDigitalZoom) {
            selectedMonitor.monitor.support_zoom = false;
            setPanelOneSelected(false);
            isDigitalZoom = false;
            titleText.setText(R.string.device_liveview);
        }
        if (controlMode != 20) {
            controlMode = 20;
            updateLayoutForMode();
        }
        if (isPtzActive) {
            selectedMonitor.monitor.isPTZCap = false;
            if (isLandscape()) {
                hideSubTabPanels();
            } else {
                hideTabPanels();
            }
            isPtzActive = false;
        }

        // The audio stream is closed before the decoder, and both flags are cleared, so later
        // paths do not try to close audio again.
        if (isAudioOn) {
            isAudioOn = false;
            DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(),
                    Integer.toString(selectedMonitor.getChannel()));
            setPtzLayoutSelected(false);
            DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
            isAudioDecoding = false;
        }
        // Saved through saveSnapshotAndNotify, so the device's previous cover image is replaced.
        if (isMonitorPlaying(currentChannel2)) {
            if (selectedMonitor.monitor.m_yuvDatas != null) {
                saveSnapshotAndNotify(getActivity(), selectedMonitor.getDid(),
                        currentChannel2,
                        Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas,
                                selectedMonitor.monitor.m_width, selectedMonitor.monitor.m_height),
                        selectedMonitor.getNickName());
            }
        }
        // For each open tile: the listener is unregistered first so callbacks stop, then the
        // stream is closed, the tile is blanked and the channel is marked free in FList.
        for (MonitorInfo mon : playingMonitors) {
            final String did = mon.getDid();
            final int chl = mon.getChannel();
            DevicesManage.getInstance().unregAVListener(did, chl,
                    mon.monitor);
            DevicesManage.getInstance().closeVideoStream(did,
                    Integer.toString(chl));
            mon.monitor.updateMoreVFrame(did, chl, BLANK_FRAME);
            FList.getInstance().setChannelIsUsed(did, chl,
                    false);
            mon.clear();
        }
        if (isLandscape()) {
            enterFullScreen();
        }
        // Rebuilds the data with placeholder entries whose last argument is the tile position;
        // views are only created when shouldInitSplit is true.
        if (destinationFullscreen) {
            currentChannel2 = 0;
            splitCount = 4;
            monitorList.clear();
            monitorContainer.removeAllViews();
            monitorView = new MonitorView(activity);
            for (int i = 0; i < splitCount; i++) {
                MonitorInfo info = new MonitorInfo("", -1, "", i);
                monitorList.add(info);
            }

            if (shouldInitSplit) {
                initSplitMonitors();
            }
            selectedMonitor = monitorList.get(currentChannel2);
            // With four tiles, splitCount / 4 is 1, and a single-channel device also gives 1, so
            // one page is shown in either case.
            pageIndicator.showPage(currentChannel2, currentDevice == null
                    || currentDevice.getChannelSize() != 1 ? splitCount / 4
                    : 1);
        }
        // The lists are cleared after the loop because the loop iterates over playingMonitors.
        playingMonitors.clear();
        allMonitors.clear();
        newMonitorInfos.clear();
    }

    /**
     * Same teardown order as resetToFourSplit, but it also sets layoutMode, and it builds the grid
     * through showSplitLayout for the target mode.
     */
    private void resetSplitMode(boolean fullscreenTransition, SplitMode targetMode, boolean shouldInitSplit) {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (lastViewMode != targetMode) {
            updateSplitMode(targetMode);
            lastViewMode = targetMode;
            layoutMode = targetMode;
        }
        if (isRecording3) {
            if (selectedMonitor.isRecording()) {
                stopPlayback();
            }
            selectedMonitor.setRecording(false);
            setRecordingState(false);
            isRecording3 = false;
            monitorView.setViewVisibility(18000, View.GONE,
                    selectedMonitor.getPosition());
        }
        if (isDigitalZoom) {
            selectedMonitor.monitor.support_zoom = false;
            setPanelOneSelected(false);
            isDigitalZoom = false;
            titleText.setText(R.string.device_liveview);
        }
        if (controlMode != 20) {
            controlMode = 20;
            updateLayoutForMode();
        }
        if (isPtzActive) {
            selectedMonitor.monitor.isPTZCap = false;
            if (isLandscape()) {
                hideSubTabPanels();
            } else {
                hideTabPanels();
            }
            isPtzActive = false;
        }
        if (isAudioOn) {
            isAudioOn = false;
            DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(),
                    Integer.toString(selectedMonitor.getChannel()));
            setPtzLayoutSelected(false);
            DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
            isAudioDecoding = false;
        }
        if (isMonitorPlaying(currentChannel2)) {
            if (selectedMonitor.monitor.m_yuvDatas != null) {
                saveSnapshotAndNotify(getActivity(), selectedMonitor.getDid(),
                        currentChannel2,
                        Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas,
                                selectedMonitor.monitor.m_width,
                                selectedMonitor.monitor.m_height),
                        selectedMonitor.getNickName());
            }
        }
        for (MonitorInfo mon : playingMonitors) {
            final String did = mon.getDid();
            final int chl = mon.getChannel();
            DevicesManage.getInstance().unregAVListener(did, chl,
                    mon.monitor);
            DevicesManage.getInstance().closeVideoStream(did,
                    Integer.toString(chl));
            mon.monitor.updateMoreVFrame(did, chl, BLANK_FRAME);
            FList.getInstance().setChannelIsUsed(did, chl,
                    false);
            mon.clear();
        }

        if (fullscreenTransition) {
            currentChannel2 = 0;
            // splitCount changes only for NINE or HEX, so a ONE or FOUR target keeps the previous
            // count.
            if (targetMode == SplitMode.NINE) {
                splitCount = 9;
            } else if (targetMode == SplitMode.HEX) {
                splitCount = 16;
            }
            monitorList.clear();
            monitorContainer.removeAllViews();
            monitorView = new MonitorView(activity);
            for (int i = 0; i < splitCount; i++) {
                MonitorInfo info = new MonitorInfo("", -1, "", i);
                monitorList.add(info);
            }

            if (shouldInitSplit) {
                showSplitLayout(targetMode);
            }
            selectedMonitor = monitorList.get(currentChannel2);
            // With currentChannel2 at 0 the page index is 0, and splitCount / splitCount is 1, so
            // both branches ask for one page.
            pageIndicator.showPage(currentChannel2 / splitCount, currentDevice == null
                    || currentDevice.getChannelSize() != 1 ? splitCount / splitCount
                    : 1);
        }
        playingMonitors.clear();
        allMonitors.clear();
        newMonitorInfos.clear();
    }

    /**
     * Closes one tile's stream and resets that tile's views. Null input or a placeholder with an
     * empty did is a no-op. Recording, control mode, zoom and pan/tilt are switched off for the
     * whole screen, not just this tile.
     */
    private void closeMonitor(MonitorInfo monitorInfo,
                              boolean fullscreenTransition) {
        if (monitorInfo == null || TextUtils.isEmpty(monitorInfo.getDid())) {
            return;
        }
        if (isRecording3) {
            if (monitorInfo.isRecording()) {
                stopPlayback();
            }
            monitorInfo.setRecording(false);
            setRecordingState(false);
            isRecording3 = false;
            monitorView.setViewVisibility(18000, View.GONE,
                    monitorInfo.getPosition());
        }
        if (controlMode != 20) {
            controlMode = 20;
            updateLayoutForMode();
        }
        if (isDigitalZoom) {
            monitorInfo.monitor.support_zoom = false;
            setPanelOneSelected(false);
            isDigitalZoom = false;
            titleText.setText(R.string.device_liveview);
        }
        if (isPtzActive) {
            monitorInfo.monitor.isPTZCap = false;
            if (isLandscape()) {
                hideSubTabPanels();
            } else {
                hideTabPanels();
            }
            isPtzActive = false;
        }
        final String did = monitorInfo.getDid();
        final int chl = monitorInfo.getChannel();
        // deviceInfo must be non-null for any tile that has a did, because its channel size is
        // read below.
        DeviceInfo deviceInfo = monitorInfo.getDeviceInfo();
        String api = Integer.toString(chl);
        // A snapshot is taken only when the tile being closed is the selected one.
        if (monitorInfo.getPosition() == currentChannel2) {
            if (isMonitorPlaying(currentChannel2)) {
                if (selectedMonitor.monitor.m_yuvDatas != null) {
                    saveSnapshotAndNotify(getActivity(), selectedMonitor.getDid(),
                            currentChannel2,
                            Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas,
                                    selectedMonitor.monitor.m_width,
                                    selectedMonitor.monitor.m_height),
                            selectedMonitor.getNickName());
                }
            }
        }
        DevicesManage.getInstance().unregAVListener(did, chl, monitorInfo.monitor);
        // For a multi-channel device with masking on, the close request names the channel by mask,
        // e.g. channel 2 of 4 gives "mask0010"; otherwise it is the plain channel number.
        if (deviceInfo.getChannelSize() > 1 && deviceInfo.isOpenMask()) {
            List<Integer> indexList = new ArrayList<>(1);
            indexList.add(chl);
            api = buildMaskString(indexList, deviceInfo.getChannelSize());
        }
        // The audio stream is closed with the plain channel number even when the video close uses
        // a mask.
        if (isAudioOn) {
            isAudioOn = false;
            setPtzLayoutSelected(false);
            DevicesManage.getInstance().closeAudioStream(did,
                    Integer.toString(chl));
        }
        DevicesManage.getInstance().closeVideoStream(did, api);
        monitorInfo.monitor.updateMoreVFrame(did, chl, BLANK_FRAME);
        if (playingMonitors.contains(monitorInfo)) {
            playingMonitors.remove(monitorInfo);
        }
        // Returns the tile to its idle look: view 15000 is shown, views 16000 and 19000 are
        // hidden, and the title is cleared.
        monitorView.setViewVisibility(15000, View.VISIBLE,
                monitorInfo.getPosition());
        monitorView.setViewVisibility(16000, View.GONE,
                monitorInfo.getPosition());
        monitorView.setViewVisibility(19000, View.GONE,
                monitorInfo.getPosition());
        monitorView.setTextTitle(monitorInfo.getPosition(), "");
        FList.getInstance().setChannelIsUsed(did, chl, false);
        monitorInfo.clear();

        // When the last stream has closed on a grid of at least four tiles, the screen falls back
        // to a fresh four-split grid unless a fullscreen transition is under way.
        if (playingMonitors.isEmpty() && monitorList.size() >= 4) {
            if (fullscreenTransition) {
                return;
            }
            currentChannel2 = 0;
            splitCount = 4;
            monitorList.clear();
            monitorContainer.removeAllViews();
            monitorView = new MonitorView(activity);
            for (int i = 0; i < splitCount; i++) {
                MonitorInfo info = new MonitorInfo("", -1, "", i);
                monitorList.add(info);
            }
            // createFourMonitor returns the new Monitor objects in tile order; each is attached to
            // its placeholder entry before touch listeners are bound.
            List<Monitor> monitorList1 = monitorView.createFourMonitor(monitorContainer,
                    monitorList, currentChannel2, splitCount);
            for (int i = 0; i < splitCount; i++) {
                monitorList.get(i).monitor = monitorList1.get(i);
            }
            bindMonitorTouchListeners(monitorList1);
            pageIndicator.showPage(currentChannel2, currentDevice == null
                    || currentDevice.getChannelSize() != 1 ? splitCount / 4
                    : 1);

            if (lastViewMode != SplitMode.FOUR) {
                lastViewMode = SplitMode.FOUR;
                layoutMode = SplitMode.FOUR;
                updateSplitMode(SplitMode.FOUR);
            }
            allMonitors.clear();
            newMonitorInfos.clear();
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            // 全屏
            if (isLandscape()) {
                enterFullScreen();
            }
        }
    }

    /**
     * Saves a video snapshot under the given name; with no mounted external storage it only shows
     * a toast.
     */
    private void saveBitmapToFile(Bitmap bmp, String fileName) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil2.showToast(activity, activity.getText(R.string.device_liveview_no_sdcard).toString());
            return;
        }
        MediaManager.saveSnapshotByVideo(activity, bmp, fileName);
    }

    /**
     * Unlike saveSnapshotAndNotify, this deletes no older file and reports both success and
     * failure by toast instead of a broadcast.
     */
    private static final void saveSnapshotWithToast(Context context, String did, int currentChannel, Bitmap bmp, String nickName) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil2.showToast(context, context.getText(R.string.device_liveview_no_sdcard).toString());
            return;
        }
        if (MediaManager.saveScreenshot(context, did, currentChannel,
                bmp, nickName)) {
            ToastUtil2.showToast(context, context.getText(R.string.device_liveview_snapshot_success).toString());
        } else {
            ToastUtil2.showToast(context, context.getText(R.string.device_liveview_snapshot_fail).toString());
        }
    }

    /**
     * The quality is stored on the MonitorInfo before the request is sent, and the device receives
     * it as a decimal string.
     */
    private void setStreamQuality(MonitorInfo monitorInfo, int imageQuality) {
        String api = Integer.toString(imageQuality);
        monitorInfo.setQuality(imageQuality);
        DevicesManage.getInstance().setDeviceImageQuality(monitorInfo.getDid(),
                monitorInfo.getChannel(), api);
    }

    /**
     * The image quality is set first, and then that channel's audio stream is closed.
     */
    private void setQualityAndCloseAudio(String did, int chl, String params) {
        DevicesManage.getInstance().setDeviceImageQuality(did, chl, params);
        DevicesManage.getInstance().closeAudioStream(did, String.valueOf(chl));
    }

    /**
     * Refused with a toast while recording. Otherwise it toggles controlMode between 40 and 20 and
     * refreshes the layout either way. Entering 40 turns pan/tilt off and queries the device.
     */
    private void toggleLightFilling(MonitorInfo monitorInfo, DeviceInfo deviceInfo) {
        if (isRecording3) {
            ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
            return;
        }
        if (controlMode != 40) {
            controlMode = 40;
            if (isPtzActive) {
                selectedMonitor.monitor.isPTZCap = false;
                isPtzActive = false;
                if (isLandscape()) {
                    hideSubTabPanels();
                } else {
                    hideTabPanels();
                }
            }
            // Any pending 140 message is dropped before 130 is posted, so only the new one remains
            // queued.
            messageHandler.removeMessages(140);
            messageHandler.sendEmptyMessage(130);
            // A single-channel device is asked for its light-filling mode directly; other devices
            // are asked for per-channel capabilities.
            if (deviceInfo.getChannelSize() == 1) {
                DevicesManage.getInstance().cmd902(selectedMonitor.getDid(),
                        "GET /Pictures/1/LightFillingMode",
                        "GET /Pictures/1/LightFillingModeLiveViewFragment");
            } else {
                // The path uses a 1-based channel, e.g. channel 0 gives "GET /System/DeviceCap/1".
                // The third cmd902 argument is the request path with the fragment's class name
                // appended.
                String cmd = "GET /System/DeviceCap/" + (monitorInfo.getChannel() + 1);
                DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), cmd,
                        "GET /System/DeviceCapLiveViewFragment");
            }
        } else {
            controlMode = 20;
        }
        updateLayoutForMode();
    }

    /**
     * Runs the open on the shared cached thread pool so the caller's thread does not wait for it;
     * the parameters are final so the Runnable can capture them.
     */
    private final void openVideoStreamAsync(final String did, final String api, final int chl) {
        DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                DevicesManage.getInstance().openVideoStream(did, api, Integer.toString(chl), null);
            }
        });
    }

    /**
     * Requests image quality for the maskcode and then marks channels as used in FList. The device
     * must already be registered in FList, because its info is read without a null check.
     */
    private void markChannelsUsed(String did, final String maskcode) {
        DevicesManage.getInstance().getDeviceImageQuality(did, maskcode);
        DeviceInfo di = FList.getInstance().getDeviceInfoById(did);
        if (!di.isOpenMask()) {
            // With masking off, maskcode must be a plain channel number; Integer.valueOf throws
            // NumberFormatException for anything else.
            FList.getInstance().setChannelIsUsed(did, Integer.valueOf(maskcode),
                    true);
        } else {
            // With masking on, the mask is read one character at a time, and setChannelIsUsed is
            // called once for each "1".
            for (int i = 0, len = maskcode.length(); i < len; i++) {
                String str = maskcode.substring(i, i + 1);
                if ("1".equals(str)) {
                    FList.getInstance().setChannelIsUsed(did,
                            Integer.valueOf(str), true);
                }
            }
        }
    }
}
