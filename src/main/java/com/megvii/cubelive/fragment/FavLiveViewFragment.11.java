/*
 * Runs a multi-pane live view of collected camera channels. It keeps one MonitorInfo per pane in
 * monitorSlots, opens video for the slots on the current page and closes the ones that leave it,
 * and treats the slot at currentIndex as the selected one that owns audio, recording, zoom, PTZ
 * and the settings state. Swipes either pan a PTZ camera or page through the panes, depending on
 * the split mode. Changing the split or leaving the page goes through the reset methods, which
 * undo every per-slot feature, save a snapshot of the selected frame, close all open streams and
 * rebuild blank slots. playingMonitors must always match the streams that are actually open.
 */
package com.megvii.cubelive.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.rxbus.RxBus;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.view.PageIndicatorsView;
import com.megvii.iot.AVMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class FavLiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {
    private RelativeLayout landSoundLayout;
    private RelativeLayout layoutRootTwentyFive;
    private PageIndicatorsView pageIndicator;
    private ImageView channelTypeIcon;
    private ImageView imageFavIconTwo;
    private TextView hintText2;
    private TextView nameText;
    private TextView landSplitNineText;
    private TextView hexSplitLabel;
    private ImageView imageSnapshotLeft;
    private ImageView imageSnapshotRight;
    private LinearLayout monitorContainer;
    private RelativeLayout topBar;
    private RelativeLayout bottomBar;
    private LinearLayout bottomBarRight;
    private RelativeLayout audioPanel;
    private TextView titleText;

    /**
     * One entry per pane, where entry i sits at position i. The reset methods fill it with
     * pageSize placeholder slots built with channel -1.
     */
    private ArrayList<MonitorInfo> monitorSlots = new ArrayList<>(16);
    private ArrayList<MonitorInfo> cachedMonitors = new ArrayList<>(16);

    /**
     * Its size gives the page count in updatePageIndicator and stops a backward swipe at the last
     * index.
     */
    private List<CollectDevListInfo> collectDevices;
    /**
     * Scratch lists for refreshPageMonitors, cleared at the start of each pass. The first holds
     * visible slots that are not yet playing, and the next holds playing slots that are no longer
     * visible.
     */
    private ArrayList<MonitorInfo> monitorListFour;
    private ArrayList<MonitorInfo> monitorListFive;
    /**
     * Slots whose video stream is open. Teardown walks this list to close streams, so every open
     * stream must be in it.
     */
    private ArrayList<MonitorInfo> playingMonitors;
    private ArrayList<MonitorInfo> pendingMonitors;
    private ArrayList<MonitorInfo> visibleMonitors;
    /**
     * The slot at currentIndex. The reset methods reassign it with monitorSlots.get(currentIndex)
     * after rebuilding the slots.
     */
    private MonitorInfo selectedMonitor;

    private MonitorView monitorView;
    /**
     * splitMode picks the branch in refreshPageMonitors, and splitMode2 drives swipe paging and
     * the icons. resetMonitors sets only splitMode2 to FOUR, while closeMonitor and
     * resetMonitorsForSplit set both.
     */
    private SplitMode splitMode;
    private SplitMode splitMode2;

    /**
     * Cancelled and set to null before any rebuild of the slots.
     */
    private Timer refreshTimer;

    /**
     * A static 1x1 frame, shared by all instances, that is pushed through updateMoreVFrame to
     * every pane whose stream is closed.
     */
    private static final Bitmap blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

    private boolean isPrepared = false;
    public boolean isLoaded = false;
    private boolean allowPortrait = true;
    private boolean isRecording = false;
    private boolean isZoomed = false;
    private boolean isPtzActive = false;
    private boolean audioActive = false;
    private boolean isAudioDecoding = false;
    private boolean isSwitchingChannel = false;
    /**
     * -1 means no player is tracked; releaseAudioPlayer resets it only for the matching handle.
     */
    private long audioPlayerId = -1;
    /**
     * Slot index whose audio is open. onChannelSwitched reads monitorSlots at this index, so it
     * must be a valid index whenever audioActive is true.
     */
    private int audioChannelIndex = -1;
    private int operationState = STATE_NORMAL;
    private int currentIndex = 0;
    private int displayIndex = 0;
    /**
     * Panes per page: 4, 9 or 16. It is set only by the reset methods and closeMonitor, and it
     * divides currentIndex to get the page number.
     */
    private int pageSize = 4;

    private enum SplitMode { ONE, FOUR, NINE, HEX }

    /**
     * Resting value of operationState. The other methods compare against it and restore it when
     * they leave a mode.
     */
    private static final int STATE_NORMAL = 0x14;

    /**
     * Replaces the stored per-device image. It checks external storage, deletes the first file in
     * the screenshot folder whose name begins with did, then saves the new bitmap. Only if the
     * save returns true does it store did in preferences, post the bus event and send the
     * broadcast.
     */
    public final static void saveDeviceSnapshot(Context ctx, String did, int channel, Bitmap bmp, String name) {
        LogUtil.logDebug("vcLog", "RXBUS_COLLEC_IMG_UPDATE 111 did:" + did);

        //判断 sd 卡是否可用。
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil2.showToast(ctx,ctx.getText(R.string.device_liveview_no_sdcard).toString());
            return;
        }

        // File.list() returns null when the folder is missing or cannot be read, hence the null
        // check.
        String[] files = new File(MediaManager.screenshotByDeviceDir).list();
        if(files != null) {
            for(String file : files) {
                if(file.startsWith(did)) {
                    deleteFile(MediaManager.screenshotByDeviceDir + file);
                    // Stops at the first match, so at most one old file is deleted per call.
                    break;
                }
            }
        }

        if(MediaManager.saveScreenshotByDevice(ctx, did, channel, bmp, name)) {
            LogUtil.logDebug("vcLog", "RXBUS_COLLEC_IMG_UPDATE 222 did:" + did);
            UserPreferences.getInstance().putStringCommit("str_data_collect_dev_jump_did",did);
            RxBus.getInstance().post("rxbus_collect_img_update", "");
            Intent i = new Intent();
            i.setAction("SAVE_DEVICE_SNAPSHOT_SUCCESS");
            MyApplication.app.sendBroadcast(i);
        }
    }

    /**
     * Always releases the given handle, but forgets audioPlayerId only when it is the one being
     * tracked.
     */
    private void releaseAudioPlayer(long player) {
        if(audioPlayerId == player) {
            audioPlayerId = -1;
        }
        AVMediaPlayer.release(player, 1);
    }

    /**
     * Always returns true, so the gesture is always consumed. Zoom blocks everything. A
     * PTZ-capable selected slot turns the swipe into a pan. Otherwise the swipe pages. Example:
     * start (100,100), end (150,120) gives diffX 50 and diffY 20; 50 > 20 and absX > absY, so
     * "left" is sent. The strict comparisons mean at most one axis fires, and a perfectly diagonal
     * swipe sends nothing.
     */
    private boolean handleSwipe(MotionEvent e1, MotionEvent e2) {
        float diffX = e2.getX() - e1.getX();
        if(isZoomed) {
            return true;
        }
        if(selectedMonitor.monitor.isPTZCap) {
            float diffY = e2.getY() - e1.getY();
            float absY = Math.abs(diffY);
            float absX = Math.abs(diffX);
            if(diffX > 20 && absX > absY) {
                sendPtzCommand("left");
                ToastUtil2.showToast(activity,getString(R.string.device_liveview_cloud_ctrl_left));
            } else if(diffX < -20 && absX > absY) {
                sendPtzCommand("right");
                ToastUtil2.showToast(activity,getString(R.string.device_liveview_cloud_ctrl_right));
            }

            if(diffY > 20 && absY > absX) {
                sendPtzCommand("up");
                ToastUtil2.showToast(activity,getString(R.string.device_liveview_cloud_ctrl_up));
            } else if(diffY < -20 && absY > absX) {
                sendPtzCommand("down");
                ToastUtil2.showToast(activity,getString(R.string.device_liveview_cloud_ctrl_down));
            }
            return true;
        }
        // Leaves the settings mode before paging so the layout is restored first.
        if(operationState != STATE_NORMAL) {
            updateTabColors2(0);
            operationState = STATE_NORMAL;
            updateLayoutForMode();
        }
        // A positive diffX passes 0 and a negative one passes 1 to the paging helper chosen by
        // splitMode2. In ONE mode the choice also depends on splitMode. Any other split falls
        // through to switchHexPage.
        if(diffX > 20) {
            // Tells onChannelSwitched that this switch came from a swipe, so open audio follows
            // the new slot.
            isSwitchingChannel = true;
            if(splitMode2 == SplitMode.ONE) {
                if(splitMode == SplitMode.FOUR) {
                    switchPage(0);
                    return true;
                }
                switchPageByMode(0);
                return true;
            } else if(splitMode2 == SplitMode.FOUR) {
                changePage(0);
                return true;
            } else if(splitMode2 == SplitMode.NINE) {
                turnPage(0);
                return true;
            }

            switchHexPage(0);
        } else if(diffX < -20) {
            // A backward swipe at the last device does nothing. The forward direction has no bound
            // check here.
            if(currentIndex == collectDevices.size() - 1) {
                return true;
            }
            isSwitchingChannel = true;
            if(splitMode2 == SplitMode.ONE) {
                if(splitMode == SplitMode.FOUR) {
                    switchPage(1);
                    return true;
                }
                switchPageByMode(1);
                return true;
            } else if(splitMode2 == SplitMode.FOUR) {
                changePage(1);
                return true;
            } else if(splitMode2 == SplitMode.NINE) {
                turnPage(1);
                return true;
            }

            switchHexPage(1);
        }
        return true;
    }

    /**
     * Diffs the visible page against playingMonitors. The parameter shadows the pageSize field.
     * The NINE, FOUR and HEX branches are identical, and ONE only restores quality. Page =
     * currentIndex / pageSize. Example: pageSize 4 and currentIndex 6 give page 1, so slots 4 to 7
     * are scanned, clamped to the list size. Streams leaving the page are closed before new ones
     * are opened, and playingMonitors is updated after each step.
     */
    private void refreshPageMonitors(int pageSize) {
        if(this.splitMode == SplitMode.NINE) {
            int startIndex = currentIndex / pageSize;
            // count = min(size, (page+1)*pageSize). For example, 9 slots, pageSize 4 and page 2
            // give 12 > 9, so count is 9 and only slot 8 is scanned.
            int count = monitorSlots.size() <= (startIndex + 1) * pageSize ? monitorSlots.size() : (startIndex + 1) * pageSize;
            visibleMonitors.clear();
            for(int i = startIndex * pageSize; i < count; i++) {
                // Placeholder slots are skipped, so they are never played.
                if(!monitorSlots.get(i).getDid().equals("")) {
                    visibleMonitors.add(monitorSlots.get(i));
                }
            }

            monitorListFour.clear();
            monitorListFive.clear();
            for (MonitorInfo info : visibleMonitors) {
                // Membership uses MonitorInfo's equals.
                if (!playingMonitors.contains(info)) {
                    monitorListFour.add(info);
                }
            }
            for (MonitorInfo info : playingMonitors) {
                if (!visibleMonitors.contains(info)) {
                    monitorListFive.add(info);
                }
            }
            if (!monitorListFive.isEmpty()) {
                closeMonitorStreams(monitorListFive);
                playingMonitors.removeAll(monitorListFive);
            }
            if (!monitorListFour.isEmpty()) {
                playMonitors(monitorListFour);
                playingMonitors.addAll(monitorListFour);
            }
        } else if(this.splitMode == SplitMode.FOUR) {
            int startIndex = currentIndex / pageSize;
            int count = monitorSlots.size() <= (startIndex + 1) * pageSize ? monitorSlots.size() : (startIndex + 1) * pageSize;
            visibleMonitors.clear();
            for(int i = startIndex * pageSize; i < count; i++) {
                if(!monitorSlots.get(i).getDid().equals("")) {
                    visibleMonitors.add(monitorSlots.get(i));
                }
            }

            monitorListFour.clear();
            monitorListFive.clear();
            for (MonitorInfo info : visibleMonitors) {
                if (!playingMonitors.contains(info)) {
                    monitorListFour.add(info);
                }
            }
            for (MonitorInfo info : playingMonitors) {
                if (!visibleMonitors.contains(info)) {
                    monitorListFive.add(info);
                }
            }
            if (!monitorListFive.isEmpty()) {
                closeMonitorStreams(monitorListFive);
                playingMonitors.removeAll(monitorListFive);
            }
            if (!monitorListFour.isEmpty()) {
                playMonitors(monitorListFour);
                playingMonitors.addAll(monitorListFour);
            }
        } else if(this.splitMode == SplitMode.HEX) {
            int startIndex = currentIndex / pageSize;
            int count = monitorSlots.size() <= (startIndex + 1) * pageSize ? monitorSlots.size() : (startIndex + 1) * pageSize;
            visibleMonitors.clear();
            for(int i = startIndex * pageSize; i < count; i++) {
                if(!monitorSlots.get(i).getDid().equals("")) {
                    visibleMonitors.add(monitorSlots.get(i));
                }
            }

            monitorListFour.clear();
            monitorListFive.clear();
            for (MonitorInfo info : visibleMonitors) {
                if (!playingMonitors.contains(info)) {
                    monitorListFour.add(info);
                }
            }
            for (MonitorInfo info : playingMonitors) {
                if (!visibleMonitors.contains(info)) {
                    monitorListFive.add(info);
                }
            }
            if (!monitorListFive.isEmpty()) {
                closeMonitorStreams(monitorListFive);
                playingMonitors.removeAll(monitorListFive);
            }
            if (!monitorListFour.isEmpty()) {
                playMonitors(monitorListFour);
                playingMonitors.addAll(monitorListFour);
            }
        }
        this.restoreCurrentQuality();
    }

    /**
     * Only the left view is null-checked; the right one is assumed to be bound along with it.
     */
    private void setPressedState(boolean pressed) {
        if(imageSnapshotLeft != null) {
            imageSnapshotLeft.setPressed(pressed);
            imageSnapshotRight.setPressed(pressed);
        }
    }

    /**
     * total = ceil(size / pageSize). For example, 10 devices with pageSize 4 give 10/4 = 2
     * remainder 2, so 3 pages. When showBottomBar is false, the raw currentIndex is passed as the
     * page. A pageSize of 0 would throw ArithmeticException.
     */
    private void updatePageIndicator(int pageSize, boolean showBottomBar) {
        int size = collectDevices.size();
        int mod2 = size % pageSize;
        int div = size / pageSize;
        int total = mod2 == 0 ? div : div + 1;
        if(showBottomBar) {
            pageIndicator.showPage(currentIndex / pageSize, total);
        } else {
            pageIndicator.showPage(currentIndex, total);
        }
    }

    /**
     * selectedMonitor must already point at the new slot. Audio moves from audioChannelIndex to it
     * only when audio is on and a swipe started the switch.
     */
    public void onChannelSwitched(int index) {
        monitorView.isSelectedChannel(index);
        if(audioActive && isSwitchingChannel) {
            //关闭前一窗口音频
            DevicesManage.getInstance().closeAudioStream(monitorSlots.get(audioChannelIndex).getDid(), Integer.toString(monitorSlots.get(audioChannelIndex).getChannel()));
            //打开新窗口音频
            DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
            audioChannelIndex = currentIndex;
        }
        updateDeviceControls();
        // Cleared at the end, so later switches not started by a swipe leave audio where it is.
        isSwitchingChannel = false;
    }

    // 生成通道掩码，如 mask0100，每个通道一位
    private static String buildChannelMask(List<Integer> list, int channelSize) {
        // Builds "mask" plus one digit per channel from 0 to channelSize-1. For example, [0,2]
        // with size 3 gives "mask101". Values outside that range are ignored. The builder capacity
        // equals the final length.
        StringBuilder builder = new StringBuilder(channelSize + 4);
        builder.append("mask");
        for(int i = 0; i < channelSize; i++) {
            if(list.contains(i)) {
                builder.append("1");
            } else {
                builder.append("0");
            }
        }
        return builder.toString();
    }

    /**
     * Only the first layout is null-checked; the second is assumed to be bound along with it.
     */
    private void setPanelSelected(boolean selected) {
        if(layoutRootTwentyFive != null) {
            layoutRootTwentyFive.setSelected(selected);
            landSoundLayout.setSelected(selected);
        }
    }

    /**
     * Both icons get the same drawable, and exactly one of the four labels is left selected. A
     * null mode changes nothing.
     */
    public void updateSplitIcons(SplitMode mode) {
        if(mode == SplitMode.ONE) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_1);
            imageFavIconTwo.setBackgroundResource(R.drawable.liveview_split_1);
            hintText2.setSelected(true);
            nameText.setSelected(false);
            landSplitNineText.setSelected(false);
            hexSplitLabel.setSelected(false);
        } else if(mode == SplitMode.FOUR) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_4);
            imageFavIconTwo.setBackgroundResource(R.drawable.liveview_split_4);
            hintText2.setSelected(false);
            nameText.setSelected(true);
            landSplitNineText.setSelected(false);
            hexSplitLabel.setSelected(false);
        } else if(mode == SplitMode.NINE) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_9);
            imageFavIconTwo.setBackgroundResource(R.drawable.liveview_split_9);
            hintText2.setSelected(false);
            nameText.setSelected(false);
            landSplitNineText.setSelected(true);
            hexSplitLabel.setSelected(false);
        } else if(mode == SplitMode.HEX) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_16);
            imageFavIconTwo.setBackgroundResource(R.drawable.liveview_split_16);
            hintText2.setSelected(false);
            nameText.setSelected(false);
            landSplitNineText.setSelected(false);
            hexSplitLabel.setSelected(true);
        }
    }

    /**
     * Tears down every stream and feature. The unwind order is timer, split icon, recording, zoom,
     * operation state, PTZ, then audio, all on selectedMonitor. The parameter isLandscape shadows
     * the method: isLandscape() reads the current orientation, and the bare name reads the
     * argument. The rebuild creates a new MonitorView but attaches no Monitor objects to the
     * slots.
     */
    private void resetMonitors(boolean isFourMonitor, boolean isLandscape) {
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if(splitMode2 != SplitMode.FOUR) {
            splitMode2 = SplitMode.FOUR;
            updateSplitIcons(splitMode2);
        }

        // stopRecording runs only if the slot itself is recording, but the flags are cleared
        // either way.
        if(isRecording) {
            if(selectedMonitor.isRecording()) {
                stopRecording();
            }
            selectedMonitor.setRecording(false);
            switchPlayState(false);
            this.isRecording = false;
            monitorView.setViewVisibility(18000, View.GONE, selectedMonitor.getPosition());
        }
        if(isZoomed) {
            selectedMonitor.monitor.support_zoom = false;
            setSettingsSelected(false);
            this.isZoomed = false;
            this.titleText.setText(R.string.device_liveview);
        }
        if(operationState != STATE_NORMAL) {
            operationState = STATE_NORMAL;
            updateLayoutForMode();
        }
        if(isPtzActive) {
            selectedMonitor.monitor.isPTZCap = false;
            if(isLandscape()) {
                hideSecondToolbar();
            } else {
                hideFirstToolbar();
            }
            this.isPtzActive = false;
        }
        if(audioActive) {
            audioActive = false;
            DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
            setPanelSelected(false);
            DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
            this.isAudioDecoding = false;
        }

        // The snapshot is taken before the loop below clears the slots, and only when frame data
        // is present.
        if(isMonitorPlaying(currentIndex) && selectedMonitor.monitor.m_yuvDatas != null) {
            saveDeviceSnapshot(getActivity(), selectedMonitor.getDid(), currentIndex, Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas, selectedMonitor.monitor.m_width, selectedMonitor.monitor.m_height), selectedMonitor.getNickName());
        }

        for(MonitorInfo temp : playingMonitors) {
            String did = temp.getDid();
            int channel = temp.getChannel();
            // The listener is removed before the stream is closed, then the pane gets the blank
            // frame and the channel is marked unused in FList.
            DevicesManage.getInstance().unregAVListener(did, channel, temp.monitor);
            DevicesManage.getInstance().closeVideoStream(did, Integer.toString(channel));
            temp.monitor.updateMoreVFrame(did, channel, blankBitmap);
            FList.getInstance().setChannelIsUsed(did, channel, false);
            temp.clear();
        }

        if(isLandscape()) {
            enterFullScreen();
        }

        // Rebuilds four placeholder slots and resets to index 0. selectedMonitor is then the first
        // placeholder.
        if(isFourMonitor) {
            setCurrentIndex(0);
            this.pageSize = 4;
            monitorSlots.clear();
            monitorContainer.removeAllViews();
            monitorView = new MonitorView(activity);
            for(int i = 0; i < pageSize; i++) {
                monitorSlots.add(new MonitorInfo("", -1, "", i));
            }
            if(isLandscape) {
                clearMonitorViews();
            }
            selectedMonitor = monitorSlots.get(currentIndex);
            updatePageIndicator(4, false);
        }

        // Emptied after the loop, so the next refresh opens every visible slot again.
        playingMonitors.clear();
        pendingMonitors.clear();
        cachedMonitors.clear();
    }

    /**
     * Same unwind as resetMonitors, but the target split is a parameter. Icons and both mode
     * fields change only when the mode differs. NINE sets pageSize to 9 and HEX to 16; ONE or FOUR
     * keep the previous pageSize. Panes are created through createSplitMonitors only when
     * showBottomBar is true, and the indicator uses paged numbering.
     */
    private void resetMonitorsForSplit(boolean isClearedList, SplitMode mode, boolean showBottomBar) {
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if(splitMode2 != mode) {
            updateSplitIcons(mode);
            splitMode2 = mode;
            splitMode = mode;
        }
        if(isRecording) {
            if(selectedMonitor.isRecording()) {
                stopRecording();
            }
            selectedMonitor.setRecording(false);
            switchPlayState(false);
            this.isRecording = false;
            monitorView.setViewVisibility(18000, View.GONE, selectedMonitor.getPosition());
        }
        if(isZoomed) {
            selectedMonitor.monitor.support_zoom = false;
            setSettingsSelected(false);
            this.isZoomed = false;
            this.titleText.setText(R.string.device_liveview);
        }
        if(operationState != STATE_NORMAL) {
            operationState = STATE_NORMAL;
            updateLayoutForMode();
        }
        if(isPtzActive) {
            selectedMonitor.monitor.isPTZCap = false;
            if(isLandscape()) {
                hideSecondToolbar();
            } else {
                hideFirstToolbar();
            }
            this.isPtzActive = false;
        }
        if(audioActive) {
            audioActive = false;
            DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
            setPanelSelected(false);
            DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
            this.isAudioDecoding = false;
        }

        if(isMonitorPlaying(currentIndex) && selectedMonitor.monitor.m_yuvDatas != null) {
            saveDeviceSnapshot(getActivity(), selectedMonitor.getDid(), currentIndex, Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas, selectedMonitor.monitor.m_width, selectedMonitor.monitor.m_height), selectedMonitor.getNickName());
        }

        for(MonitorInfo temp : playingMonitors) {
            String did = temp.getDid();
            int channel = temp.getChannel();
            DevicesManage.getInstance().unregAVListener(did, channel, temp.monitor);
            DevicesManage.getInstance().closeVideoStream(did, Integer.toString(channel));
            temp.monitor.updateMoreVFrame(did, channel, blankBitmap);
            FList.getInstance().setChannelIsUsed(did, channel, false);
            temp.clear();
        }

        if(isClearedList) {
            setCurrentIndex(0);
            if(mode == SplitMode.NINE) {
                pageSize = 9;
            } else if(mode == SplitMode.HEX) {
                pageSize = 16;
            }
            monitorSlots.clear();
            monitorContainer.removeAllViews();
            monitorView = new MonitorView(activity);
            for(int i = 0; i < pageSize; i++) {
                monitorSlots.add(new MonitorInfo("", -1, "", i));
            }
            if(showBottomBar) {
                createSplitMonitors(mode);
            }
            selectedMonitor = monitorSlots.get(currentIndex);
            updatePageIndicator(pageSize, true);
        }

        playingMonitors.clear();
        pendingMonitors.clear();
        cachedMonitors.clear();
    }

    /**
     * Closes one slot. Null or blank-did slots return at once. Recording, zoom and PTZ are unwound
     * on info, not on selectedMonitor. A snapshot is saved only when info is the selected, playing
     * slot. If no stream remains and isFourMonitor is false, it falls back to a fresh four-pane
     * layout, assigning monitors from createFourMonitor to the slots by index and binding their
     * touch handling.
     */
    private void closeMonitor(MonitorInfo info, boolean isFourMonitor) {
        if(info == null || TextUtils.isEmpty(info.getDid())) {
            return;
        }
        if(isRecording) {
            if(info.isRecording()) {
                stopRecording();
            }
            info.setRecording(false);
            switchPlayState(false);
            this.isRecording = false;
            monitorView.setViewVisibility(18000, View.GONE, info.getPosition());
        }
        if(operationState != STATE_NORMAL) {
            operationState = STATE_NORMAL;
            updateLayoutForMode();
        }
        if(isZoomed) {
            info.monitor.support_zoom = false;
            setSettingsSelected(false);
            this.isZoomed = false;
            this.titleText.setText(R.string.device_liveview);
        }
        if(isPtzActive) {
            info.monitor.isPTZCap = false;
            if(isLandscape()) {
                hideSecondToolbar();
            } else {
                hideFirstToolbar();
            }
            this.isPtzActive = false;
        }
        // Read here because info.clear() runs at the end.
        String did = info.getDid();
        int channel = info.getChannel();
        DeviceInfo devInfo = info.getDeviceInfo();
        String strChannel = Integer.toString(channel);
        if (currentIndex == info.getPosition() && isMonitorPlaying(currentIndex) && FavLiveViewFragment.this.selectedMonitor.monitor.m_yuvDatas != null) {
            saveDeviceSnapshot(getActivity(),
                    selectedMonitor.getDid(),
                    currentIndex,
                    Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas,
                            selectedMonitor.monitor.m_width,
                            selectedMonitor.monitor.m_height),
                    selectedMonitor.getNickName());
        }
        DevicesManage.getInstance().unregAVListener(did, channel, info.monitor);

        // 多通道且开启掩码的设备，走通道掩码
        if (devInfo.getChannelSize() > 1 && devInfo.isOpenMask()) {
            ArrayList<Integer> list = new ArrayList<Integer>(1);
            list.add(channel);
            strChannel = buildChannelMask(list, devInfo.getChannelSize());
        }
        if (audioActive) {
            audioActive = false;
            setPanelSelected(false);
            DevicesManage.getInstance().closeAudioStream(did, Integer.toString(channel));
        }
        DevicesManage.getInstance().closeVideoStream(did, strChannel);
        info.monitor.updateMoreVFrame(did, channel, blankBitmap);

        // 停止播放后，将playingMonitors中的数据移除
        if (playingMonitors.contains(info)) {
            playingMonitors.remove(info);
        }

        monitorView.setViewVisibility(15000, View.VISIBLE, info.getPosition());
        monitorView.setViewVisibility(16000, View.GONE, info.getPosition());
        monitorView.setViewVisibility(19000, View.GONE, info.getPosition());
        monitorView.setTextTitle(info.getPosition(), "");
        FList.getInstance().setChannelIsUsed(did, channel, false);
        info.clear();

        // The fall-back also cancels the timer, clears the other lists, and re-enters full screen
        // in landscape.
        if(playingMonitors.isEmpty() && monitorSlots.size() >= 4 && !isFourMonitor) {
            setCurrentIndex(0);
            this.pageSize = 4;
            monitorSlots.clear();
            monitorContainer.removeAllViews();
            monitorView = new MonitorView(activity);
            for(int i = 0; i < pageSize; i++) {
                monitorSlots.add(new MonitorInfo("", -1, "", i));
            }
            List<Monitor> monitors = monitorView.createFourMonitor(monitorContainer, monitorSlots, currentIndex, pageSize);
            for(int i = 0; i < pageSize; i++) {
                monitorSlots.get(i).monitor = monitors.get(i);
            }
            bindMonitorTouch(monitors);
            updatePageIndicator(4, false);
            if(splitMode2 != SplitMode.FOUR) {
                splitMode2 = SplitMode.FOUR;
                splitMode = splitMode2;
                updateSplitIcons(splitMode2);
            }
            pendingMonitors.clear();
            cachedMonitors.clear();
            if(refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            if(isLandscape()) {
                enterFullScreen();
            }
        }
    }

    /**
     * Checks storage and then delegates; the save result is not checked.
     */
    private void saveBitmapToFile(final Bitmap bmp, final String did) {
        //判断 sd 卡是否可用。
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil2.showToast(activity, activity.getText(R.string.device_liveview_no_sdcard).toString());
            return;
        }
        MediaManager.saveSnapshotByVideo(activity, bmp, did);
    }

    /**
     * Unlike saveDeviceSnapshot, this deletes nothing first and reports success or failure with a
     * toast.
     */
    private static final void showSnapshotResult(Context ctx, String did, int channel, Bitmap bmp, String name) {
        //判断 sd 卡是否可用。
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil2.showToast(ctx, ctx.getText(R.string.device_liveview_no_sdcard).toString());
            return;
        }
        if (MediaManager.saveScreenshot(ctx, did, channel, bmp, name)) {
            ToastUtil2.showToast(ctx, ctx.getText(R.string.device_liveview_snapshot_success).toString());
        } else {
            ToastUtil2.showToast(ctx, ctx.getText(R.string.device_liveview_snapshot_fail).toString());
        }
    }

    /**
     * Records the level on the slot, then sends it as a decimal string, so 2 is sent as "2".
     */
    private void setMonitorQuality(MonitorInfo monitor, int quality) {
        String level = Integer.toString(quality);
        monitor.setQuality(quality);
        DevicesManage.getInstance().setDeviceImageQuality(monitor.getDid(), monitor.getChannel(), level);
    }

    private void setQualityAndCloseAudio(String did, int channel, String quality) {
        DevicesManage.getInstance().setDeviceImageQuality(did, channel, quality);
        DevicesManage.getInstance().closeAudioStream(did, String.valueOf(channel));
    }

    /**
     * Toggles operationState between 40 and STATE_NORMAL and refreshes the layout in both cases.
     * The toggle is refused while recording. Entering the mode turns PTZ off and posts to
     * uiHandler. The query uses selectedMonitor's did but the channel of info.
     */
    private void requestDeviceCapability(MonitorInfo info, DeviceInfo devInfo) {
        if(isRecording) {
            ToastUtil2.showToast(activity,getString(R.string.device_liveview_recording));
            return;
        }
        if(operationState != 40) {
            operationState = 40;
            if(isPtzActive) {
                selectedMonitor.monitor.isPTZCap = false;
                isPtzActive = false;
                if(isLandscape()) {
                    hideSecondToolbar();
                } else {
                    hideFirstToolbar();
                }
            }
            uiHandler.removeMessages(140);
            uiHandler.sendEmptyMessage(130);
            // 单通道查询补光模式，多通道查询对应通道的能力级
            if(devInfo.getChannelSize() == 1) {
                DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "GET /Pictures/1/LightFillingMode", "GET /Pictures/1/LightFillingModeFavLiveViewFragment");
            } else {
                // Device channels are 1-based in the path, so channel 0 becomes "GET
                // /System/DeviceCap/1".
                String path = "GET /System/DeviceCap/" + (info.getChannel() + 1);
                // The third argument is the request path with the class name appended.
                DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), path, "GET /System/DeviceCapFavLiveViewFragment");
            }
        } else {
            operationState = STATE_NORMAL;
        }
        updateLayoutForMode();
    }

    /**
     * Returns at once with no completion signal. Quality is sent as a decimal string with a null
     * final argument, and calls from separate tasks may open streams in any order.
     */
    private final void openVideoStreamAsync(final String did, final String channel, final int videoQuality) {
        //避免阻塞主线程
        DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                DevicesManage.getInstance().openVideoStream(did, channel, Integer.toString(videoQuality), null);
            }
        });
    }
}
