/*
 * Drives a multi-channel live video screen. It keeps an ordered list of channel entries, picks the
 * slice of them shown in a one, four, nine or sixteen pane grid, and starts or stops playback so
 * that only the visible slice keeps running. The refresh methods compare the visible slice with
 * the playing set, stop the entries that left it, start the ones that entered it, and redraw the
 * page indicator. Sensor angles flip the activity between portrait and landscape through four
 * shared flags. Other helpers save the selected channel before leaving, toggle favourites up to
 * sixteen, send entry from favourites or pushed messages straight to single view, and enable
 * controls by device capability.
 */
package com.megvii.cubelive.fragment;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.PrefsHolder.UserPreferences;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.view.PageIndicatorsView;
import com.megvii.iot.AVMediaPlayer;
import java.util.ArrayList;
import java.util.List;

public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    /**
     * Static, so every instance shares it. returnToLive sets it to true, and nothing in this class
     * sets it back to false.
     */
    public static boolean IS_ACTIVE = false;

    // ==================== 录像状态 ====================
    private long playerHandle = -1;
    private boolean isRecording2 = false;
    /**
     * When true, returnToLive stops the player and the recording before it leaves the screen.
     */
    private boolean isRecording3 = false;
    private boolean isAudioDecoding = false;

    // ==================== 播放状态 ====================
    private ArrayList<MonitorInfo> monitorList = new ArrayList<>(16);
    /**
     * Index into monitorList of the selected channel. Each grid divides it by its pane count to
     * get the page, so index 6 is on page 1 of the four-pane grid.
     */
    private int currentChannel2 = 0;
    /**
     * Passed to every monitorView view call and divided by the pane count for page totals in the
     * switch methods. The starting value 4 gives 4 / 4 = 1 page in the four-pane grid.
     */
    private int splitCount = 4;
    private int currentPage = 0;
    /**
     * Set by the orientation listener when it requests landscape and cleared when it requests
     * portrait, so it tracks which way the listener last rotated the screen.
     */
    private boolean isPaused = false;
    /**
     * Public flag read by the orientation listener. While it is set, a matching sensor angle only
     * updates flags and clears it, instead of rotating the screen.
     */
    public boolean isActive = false;
    /**
     * Set when a landscape angle arrives while isActive is set. It then lets a later upright angle
     * clear isActive even when isPaused is true.
     */
    private boolean isAutoPlay = true;
    private boolean allowPortrait = true;

    // ==================== 布局模式 ====================
    private enum SplitMode { ONE, FOUR, NINE, HEX }
    /**
     * Grid the user picked. loadLiveViews, switchToSingleByMode and refreshMonitorsForMode branch
     * on it.
     */
    private SplitMode layoutMode;
    /**
     * Last mode passed to updateSplitMode. Every switch and refresh method compares against it, so
     * updateSplitMode runs only when the mode really changes.
     */
    private SplitMode lastViewMode;

    // ==================== View控件 ====================
    private MonitorView monitorView;
    private LinearLayout contentLayout2;
    private OrientationEventListener orientationListener;
    private TextView titleText;
    private TextView frameRateText;
    private TextView statusText;
    private PageIndicatorsView pageIndicator;
    private RelativeLayout infoOverlay;
    private RelativeLayout alarmOverlay;
    private RelativeLayout bottomPanel;
    private RelativeLayout bottomStatusPanel;
    private ImageView ircutIcon;
    private ImageView ircutSecondaryIcon;
    private ImageView landSpeakIcon;
    private ImageView fullscreenIcon;
    private TextView channelLabelTop;
    private TextView channelLabelBottom;
    private RelativeLayout activePanel;
    private LinearLayout bottomRow;
    private CheckBox checkPtzPanel;
    private RelativeLayout landPtzPanel;
    private LinearLayout extraControlPanel;
    private CheckBox checkPtzPreset;
    private LinearLayout centerControlPanel;
    private CheckBox checkPtzTilt;
    private LinearLayout landPtzFocusOperateBar;
    private CheckBox checkPtzFocus;
    private CheckBox checkPtzPan;
    private RelativeLayout bottomControlPanel;
    private LinearLayout bottomControlLayout;
    private LinearLayout controlBar;
    private RelativeLayout landPlaybackLayout;

    // ==================== 布局参数 ====================
    private LinearLayout.LayoutParams itemLayoutParams;
    private LinearLayout gridLayoutB;

    // ==================== 滑动菜单 ====================
    private SlidingMenu slidingMenu;
    private DeviceInfo currentDevice;

    // ==================== 播放器 ====================
    private ArrayList<MonitorInfo> allMonitors;
    /**
     * Visible slice of monitorList for the current page, with entries that have an empty did left
     * out.
     */
    private ArrayList<MonitorInfo> cachedMonitors;
    /**
     * Visible entries that are not yet playing. They are started and then moved into
     * playingMonitors.
     */
    private ArrayList<MonitorInfo> pendingMonitors;
    /**
     * Entries whose playback has been started. Each refresh compares this set with cachedMonitors.
     */
    private ArrayList<MonitorInfo> playingMonitors;
    /**
     * Playing entries that fell outside the visible slice. They are stopped and removed from
     * playingMonitors.
     */
    private ArrayList<MonitorInfo> allMonitors2;
    /**
     * Entry at currentChannel2, reassigned by every switch and refresh. returnToLive,
     * jumpToCollectedDevice and hasVideo read it.
     */
    private MonitorInfo selectedMonitor;
    private SharedPreferences prefs;

    // ==================== 收藏设备 ====================
    private List<CollectDevListInfo> collectDevList;

    /**
     * 初始化屏幕方向监听
     */
    private final void initOrientationListener() {
        // Angles arrive in degrees 0 to 359, or -1 when the device lies flat. Only two bands act:
        // 230 to 310 counts as landscape, and 0 to 30 or 330 and above counts as upright.
        orientationListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int angle) {
                try {
                    // True for every angle outside the upright band, including -1. The inner range
                    // check then lets only 230 to 310 act, so an angle of 100 or -1 changes
                    // nothing.
                    if ((angle < 0 || angle > 30) && angle < 330) {
                        // Example: at 270 with isActive and isPaused both false, landscape (0) is
                        // requested and isPaused becomes true. Further landscape angles are then
                        // ignored because isPaused is already set.
                        if (angle >= 230 && angle <= 310) {
                            // A pending isActive is cleared here without rotating the screen, but
                            // only if the screen is already landscape or allowPortrait is set.
                            if (isActive) {
                                if (isPaused || allowPortrait) {
                                    isAutoPlay = true;
                                    isActive = false;
                                    isPaused = true;
                                }
                            } else if (!isPaused) {
                                ((MainActivity) getActivity()).setRequestedOrientation(0);
                                isPaused = true;
                                isActive = false;
                            }
                        }
                    } else if (isActive) {
                        // At an upright angle, a pending isActive is cleared when the screen is
                        // not landscape or isAutoPlay was set. isPaused is then reset without a
                        // rotation.
                        if (!isPaused || isAutoPlay) {
                            allowPortrait = true;
                            isActive = false;
                            isPaused = false;
                        }
                    } else if (isPaused) {
                        ((MainActivity) getActivity()).setRequestedOrientation(1);
                        isPaused = false;
                        isActive = false;
                    }
                } catch (Exception unused) {
                }
            }
        };
        // No angles arrive until enable() is called.
        orientationListener.enable();
    }

    /**
     * 停止录像
     */
    private void stopPlayback() {
        // Stops the recording through DevicesManage first. It then stops the local player only
        // when playerHandle is not -1, the value that marks that no player was opened.
        DevicesManage.getInstance().stopRecordByCallback();
        isRecording2 = false;
        if (playerHandle != -1) {
            AVMediaPlayer.Stop(playerHandle);
        }
    }

    /**
     * 保存当前播放的设备和通道，重置状态，并通过菜单切换页面
     */
    private void returnToLive() {
        // Inside this branch isRecording3 is true, so stopRecording always receives false here.
        if (isRecording3) {
            stopPlayback();
            stopRecording(!isRecording3);
        }
        IS_ACTIVE = true;
        // Saves the did and channel of selectedMonitor under fixed keys so this position can be
        // read back later. selectedMonitor must be non-null here. commit() writes before the menu
        // switches pages.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("live2backDid", selectedMonitor.getDid());
        editor.putInt("live2backChannel", selectedMonitor.getChannel());
        editor.commit();
        // Clears the flags for arriving from favourites or from a message playback, so a later
        // return starts without either mode.
        UserPreferences.getInstance().putBoolean("boo_data_req_isfrom_fav", false);
        ((MainActivity) activity).isFromMsgPlayback = false;
        // The menu fragment is looked up by the tag "MENU". If it is missing, the preferences are
        // still saved but the page is not changed.
        MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");
        if (menuFragment != null) {
            menuFragment.selectThirdItem();
        }
    }

    /**
     * 切换收藏状态
     */
    private void toggleCollect() {
        // The favourite key is the did of the selected entry together with currentChannel2. The
        // list index, not MonitorInfo.getChannel(), is stored as the channel.
        String did = monitorList.get(currentChannel2).getDid();
        if (collectDevList != null && collectDevList.size() > 0) {
            // Once 16 favourites exist, only an entry that is already collected may be toggled,
            // which means removed. A new one is refused with a toast.
            if (collectDevList.size() >= 16 && !isCurrentDeviceCollected()) {
                ToastUtil2.showToast(getContext(), getString(R.string.device_liveview_collect_max_chanel));
                return;
            }
            // Returning right after remove() means iteration never continues over the changed
            // list, which would throw ConcurrentModificationException.
            for (CollectDevListInfo dev : collectDevList) {
                if (dev.getDid().equals(did) && dev.getChannel() == currentChannel2) {
                    collectDevList.remove(dev);
                    saveCollectDevList();
                    return;
                }
            }
        }
        // Reached when the list is empty or holds no entry for this did and index, so the toggle
        // becomes an add.
        collectDevList.add(new CollectDevListInfo(did, currentChannel2));
        saveCollectDevList();
    }

    /**
     * 切换到四分屏
     */
    private void switchToFourView() {
        if (lastViewMode != SplitMode.FOUR) {
            lastViewMode = SplitMode.FOUR;
            updateSplitMode(SplitMode.FOUR);
        }
        // Returns quietly when currentChannel2 is past the end of monitorList. Any mode change
        // above has already been applied.
        if (monitorList == null || monitorList.size() < currentChannel2 + 1) {
            return;
        }
        selectedMonitor = monitorList.get(currentChannel2);
        selectChannel(currentChannel2);
        monitorView.viewMore(currentChannel2, splitCount);
        // Page is the index divided by 4, and the total is splitCount / 4, forced to 1 for a
        // single-channel device. Example: splitCount 16 and index 6 give page 1 of 4.
        pageIndicator.showPage(currentChannel2 / 4,
                (currentDevice != null && currentDevice.getChannelSize() == 1) ? 1 : splitCount / 4);
        // Labels are 1-based, so index 0 shows as channel 1.
        channelLabelTop.setText("通道：" + (currentChannel2 + 1));
        channelLabelBottom.setText("通道：" + (currentChannel2 + 1));
    }

    /**
     * 刷新四分屏
     */
    private void refreshFourView() {
        if (lastViewMode != SplitMode.FOUR) {
            lastViewMode = SplitMode.FOUR;
            updateSplitMode(SplitMode.FOUR);
        }
        // Keeps currentChannel2 within allMonitors. The following get(currentChannel2) still needs
        // monitorList to have at least that many entries.
        if (allMonitors.size() == 0) {
            currentChannel2 = 0;
        } else if (currentChannel2 >= allMonitors.size()) {
            currentChannel2 = allMonitors.size() - 1;
        }
        selectedMonitor = monitorList.get(currentChannel2);
        // Example: index 6 in a list of 10 gives group 1, start 4 and end min(8, 10) = 8. With a
        // list of 6 the end becomes 6, so the last page is shorter.
        int groupIndex = currentChannel2 / 4;
        int endIndex = monitorList.size() > (groupIndex + 1) * 4 ? (groupIndex + 1) * 4 : monitorList.size();
        int startIndex = groupIndex * 4;
        cachedMonitors.clear();
        for (int i = startIndex; i < endIndex; i++) {
            // Entries with an empty did are left out of the slice, so they are never started or
            // kept playing.
            if (!monitorList.get(i).getDid().equals("")) {
                cachedMonitors.add(monitorList.get(i));
            }
        }
        pendingMonitors.clear();
        allMonitors2.clear();
        // Finds playing entries that are no longer visible and stops them before anything new
        // starts.
        for (MonitorInfo monitor : playingMonitors) {
            if (!cachedMonitors.contains(monitor)) {
                allMonitors2.add(monitor);
            }
        }
        if (!allMonitors2.isEmpty()) {
            stopMonitors(allMonitors2);
            playingMonitors.removeAll(allMonitors2);
        }
        // Runs after those removals, so pending holds exactly the visible entries that are not
        // already playing.
        for (MonitorInfo monitor : cachedMonitors) {
            if (!playingMonitors.contains(monitor)) {
                pendingMonitors.add(monitor);
            }
        }
        applyFourLayout();
        // Each retained monitor with a non-empty DID gets two pane views toggled (8 is GONE, 0 is
        // VISIBLE) at its position. It is then marked playing and its AV listener is registered
        // again for its DID and channel.
        for (MonitorInfo monitor : playingMonitors) {
            Monitor m = monitor.monitor;
            if (m != null && !TextUtils.isEmpty(m.getDID())) {
                monitorView.setViewVisibility(15000, 8, monitor.getPosition());
                monitorView.setViewVisibility(16000, 0, monitor.getPosition());
                monitor.setPlaying(true);
                DevicesManage.getInstance().regAVListener(m.getDID(), m.getMchannel(), m);
            }
        }
        // Retained entries flagged offline get a fresh startPlay instead of staying as they are.
        for (MonitorInfo monitor : playingMonitors) {
            if (monitor.isOffLine) {
                startPlay(monitor);
            }
        }
        // Newly visible entries start only after the stops above, and are then added to
        // playingMonitors for the next comparison.
        if (!pendingMonitors.isEmpty()) {
            startMonitors(pendingMonitors);
            playingMonitors.addAll(pendingMonitors);
        }
        // Rounds the page count up: 10 entries give 2 full pages plus a remainder of 2, so 3
        // pages.
        int total = monitorList.size();
        int remainder = total % 4;
        int pages = total / 4;
        if (remainder != 0) {
            pages++;
        }
        pageIndicator.showPage(currentChannel2 / 4, (currentDevice != null && currentDevice.getChannelSize() == 1) ? 1 : pages);
    }

    /**
     * 切换到十六分屏
     */
    private void switchToHexView() {
        if (lastViewMode != SplitMode.HEX) {
            lastViewMode = SplitMode.HEX;
            updateSplitMode(SplitMode.HEX);
        }
        // Has no bounds guard, so currentChannel2 must already be a valid index into monitorList.
        selectedMonitor = monitorList.get(currentChannel2);
        selectChannelByGrid(currentChannel2);
        monitorView.viewMoreByHex(currentChannel2, splitCount);
        // Same rule as the four-pane view with 16 per page: the total is splitCount / 16, or 1 for
        // a single-channel device. Example: index 20 is on page 1.
        pageIndicator.showPage(currentChannel2 / 16,
                (currentDevice == null || currentDevice.getChannelSize() != 1) ? splitCount / 16 : 1);
    }

    /**
     * 刷新十六分屏
     */
    private void refreshHexView() {
        if (lastViewMode != SplitMode.HEX) {
            lastViewMode = SplitMode.HEX;
            updateSplitMode(SplitMode.HEX);
        }
        // Same clamping as refreshFourView, against allMonitors.
        if (allMonitors.size() == 0) {
            currentChannel2 = 0;
        } else if (currentChannel2 >= allMonitors.size()) {
            currentChannel2 = allMonitors.size() - 1;
        }
        selectedMonitor = monitorList.get(currentChannel2);
        // Sixteen-pane slice. Example: index 20 in a list of 40 gives group 1, start 16 and end
        // min(32, 40) = 32.
        int groupIndex = currentChannel2 / 16;
        int endIndex = monitorList.size() > (groupIndex + 1) * 16 ? (groupIndex + 1) * 16 : monitorList.size();
        int startIndex = groupIndex * 16;
        cachedMonitors.clear();
        for (int i = startIndex; i < endIndex; i++) {
            if (!monitorList.get(i).getDid().equals("")) {
                cachedMonitors.add(monitorList.get(i));
            }
        }
        pendingMonitors.clear();
        allMonitors2.clear();
        // Stops and drops playing entries outside the sixteen-pane slice before pending ones are
        // worked out.
        for (MonitorInfo monitor : playingMonitors) {
            if (!cachedMonitors.contains(monitor)) {
                allMonitors2.add(monitor);
            }
        }
        if (!allMonitors2.isEmpty()) {
            stopMonitors(allMonitors2);
            playingMonitors.removeAll(allMonitors2);
        }
        for (MonitorInfo monitor : cachedMonitors) {
            if (!playingMonitors.contains(monitor)) {
                pendingMonitors.add(monitor);
            }
        }
        applyHexLayout();
        // Same listener re-registration and pane toggling as the four-pane refresh, applied after
        // applyHexLayout.
        for (MonitorInfo monitor : playingMonitors) {
            Monitor m = monitor.monitor;
            if (m != null && !TextUtils.isEmpty(m.getDID())) {
                monitorView.setViewVisibility(15000, 8, monitor.getPosition());
                monitorView.setViewVisibility(16000, 0, monitor.getPosition());
                monitor.setPlaying(true);
                DevicesManage.getInstance().regAVListener(m.getDID(), m.getMchannel(), m);
            }
        }
        for (MonitorInfo monitor : playingMonitors) {
            if (monitor.isOffLine) {
                startPlay(monitor);
            }
        }
        if (!pendingMonitors.isEmpty()) {
            startMonitors(pendingMonitors);
            playingMonitors.addAll(pendingMonitors);
        }
        // Rounds up by 16: 40 entries give 2 full pages plus a remainder of 8, so 3 pages.
        int total = monitorList.size();
        int remainder = total % 16;
        int pages = total / 16;
        if (remainder != 0) {
            pages++;
        }
        pageIndicator.showPage(currentChannel2 / 16, (currentDevice != null && currentDevice.getChannelSize() == 1) ? 1 : pages);
    }

    /**
     * 切换到九分屏
     */
    private void switchToNineView() {
        if (lastViewMode != SplitMode.NINE) {
            lastViewMode = SplitMode.NINE;
            updateSplitMode(SplitMode.NINE);
        }
        selectedMonitor = monitorList.get(currentChannel2);
        selectChannelByGrid(currentChannel2);
        monitorView.viewMoreByNine(currentChannel2, splitCount);
        // Page is the index divided by 9, and the total is splitCount / 9 unless the device has a
        // single channel.
        pageIndicator.showPage(currentChannel2 / 9,
                (currentDevice == null || currentDevice.getChannelSize() != 1) ? splitCount / 9 : 1);
    }

    /**
     * 刷新九分屏
     */
    private void refreshNineView() {
        if (lastViewMode != SplitMode.NINE) {
            lastViewMode = SplitMode.NINE;
            updateSplitMode(SplitMode.NINE);
        }
        if (allMonitors.size() == 0) {
            currentChannel2 = 0;
        } else if (currentChannel2 >= allMonitors.size()) {
            currentChannel2 = allMonitors.size() - 1;
        }
        selectedMonitor = monitorList.get(currentChannel2);
        // Example: index 10 in a list of 20 gives group 1, start 9 and end min(18, 20) = 18.
        int groupIndex = currentChannel2 / 9;
        int endIndex = monitorList.size() > (groupIndex + 1) * 9 ? (groupIndex + 1) * 9 : monitorList.size();
        int startIndex = groupIndex * 9;
        cachedMonitors.clear();
        for (int i = startIndex; i < endIndex; i++) {
            if (!monitorList.get(i).getDid().equals("")) {
                cachedMonitors.add(monitorList.get(i));
            }
        }
        pendingMonitors.clear();
        allMonitors2.clear();
        // Stops playing entries outside the nine-pane slice before pending ones are worked out.
        for (MonitorInfo monitor : playingMonitors) {
            if (!cachedMonitors.contains(monitor)) {
                allMonitors2.add(monitor);
            }
        }
        if (!allMonitors2.isEmpty()) {
            stopMonitors(allMonitors2);
            playingMonitors.removeAll(allMonitors2);
        }
        for (MonitorInfo monitor : cachedMonitors) {
            if (!playingMonitors.contains(monitor)) {
                pendingMonitors.add(monitor);
            }
        }
        applyNineLayout();
        for (MonitorInfo monitor : playingMonitors) {
            Monitor m = monitor.monitor;
            if (m != null && !TextUtils.isEmpty(m.getDID())) {
                monitorView.setViewVisibility(15000, 8, monitor.getPosition());
                monitorView.setViewVisibility(16000, 0, monitor.getPosition());
                monitor.setPlaying(true);
                DevicesManage.getInstance().regAVListener(m.getDID(), m.getMchannel(), m);
            }
        }
        for (MonitorInfo monitor : playingMonitors) {
            if (monitor.isOffLine) {
                startPlay(monitor);
            }
        }
        if (!pendingMonitors.isEmpty()) {
            startMonitors(pendingMonitors);
            playingMonitors.addAll(pendingMonitors);
        }
        // Rounds up by 9: 20 entries give 2 full pages plus a remainder of 2, so 3 pages.
        int total = monitorList.size();
        int remainder = total % 9;
        int pages = total / 9;
        if (remainder != 0) {
            pages++;
        }
        pageIndicator.showPage(currentChannel2 / 9, (currentDevice != null && currentDevice.getChannelSize() == 1) ? 1 : pages);
    }

    /**
     * 切换到单分屏
     */
    private void switchToSingleView() {
        if (lastViewMode != SplitMode.ONE) {
            lastViewMode = SplitMode.ONE;
            updateSplitMode(SplitMode.ONE);
        }
        selectedMonitor = monitorList.get(currentChannel2);
        selectChannel(currentChannel2);
        monitorView.viewSingle(currentChannel2, splitCount);
        // In single view every channel is its own page, so the index is the page and splitCount is
        // the total.
        pageIndicator.showPage(currentChannel2,
                (currentDevice != null && currentDevice.getChannelSize() == 1) ? 1 : splitCount);
        channelLabelTop.setText("通道：" + (currentChannel2 + 1));
        channelLabelBottom.setText("通道：" + (currentChannel2 + 1));
    }

    /**
     * 加载实时视图
     */
    private void loadLiveViews() {
        // Saved live views take priority. With the device-management flag set they are reset,
        // otherwise their channels are reloaded. The flag is then cleared, so the next load
        // reloads.
        if (FList.getInstance().getLiveViewsSize() > 0) {
            if (FList.isDeviceMenegment()) {
                resetLiveViews(FList.getInstance().getLiveViewLists());
            } else {
                reloadChannels(FList.getInstance().getLiveViewLists());
            }
            FList.setDeviceMenegment(false);
        } else if (layoutMode == SplitMode.FOUR) {
            initSplitMonitors();
        } else {
            initMonitorsByMode(layoutMode);
        }
    }

    /**
     * 选中要播放的通道
     */
    private void switchToSingleByMode() {
        if (lastViewMode != SplitMode.ONE) {
            lastViewMode = SplitMode.ONE;
            updateSplitMode(SplitMode.ONE);
        }
        selectedMonitor = monitorList.get(currentChannel2);
        selectChannelByGrid(currentChannel2);
        // Uses the single-view variant that matches the grid. For ONE or FOUR no monitorView call
        // is made here.
        if (layoutMode == SplitMode.NINE) {
            monitorView.viewSingleByNine(currentChannel2, splitCount);
        } else if (layoutMode == SplitMode.HEX) {
            monitorView.viewSingleByHex(currentChannel2, splitCount);
        }
        // The page total is the device's channel count when a device is known, otherwise
        // splitCount.
        pageIndicator.showPage(currentChannel2,
                (currentDevice != null) ? currentDevice.getChannelSize() : splitCount);
        channelLabelTop.setText("通道：" + (currentChannel2 + 1));
        channelLabelBottom.setText("通道：" + (currentChannel2 + 1));
    }

    /**
     * 跳转到收藏设备
     */
    private boolean jumpToCollectedDevice() {
        // A value of 0 or more is a pending jump index. The default -1 means there is none.
        int channel = UserPreferences.getInstance().getInt("str_data_collect_dev_jump_info", -1);
        if (channel >= 0) {
            // Writes -2, so the jump runs once and is not repeated on the next load.
            UserPreferences.getInstance().putInt("str_data_collect_dev_jump_info", -2);
            currentChannel2 = channel;
            // switchToSingleView sets selectedMonitor, which startPlay then uses.
            switchToSingleView();
            startPlay(selectedMonitor);
            return true;
        }
        return false;
    }

    /**
     * 处理消息播放
     */
    private boolean handleEventChannel() {
        // Returns true whenever the screen was opened from a message, so the caller skips its
        // default handling. The channel only changes when the event channel is 0 or more.
        if (((MainActivity) activity).isFromMsg) {
            if (((MainActivity) activity).chooseDevPushInfo.getEventChannel() >= 0) {
                currentChannel2 = ((MainActivity) activity).chooseDevPushInfo.getEventChannel();
                switchToSingleView();
                startPlay(selectedMonitor);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 隐藏所有底部面板
     */
    private void hideTabPanels() {
        // 8 is View.GONE. Both first-level panels are hidden and their tab checkboxes are
        // deselected, so no tab looks active.
        bottomRow.setVisibility(8);
        checkPtzPan.setSelected(false);
        centerControlPanel.setVisibility(8);
        checkPtzTilt.setSelected(false);
        bottomControlPanel.setVisibility(8);
        setPlaybackState(false);
        // Clearing activePanel records that no panel is open.
        activePanel = null;
    }

    /**
     * 隐藏二级面板
     */
    private void hideSubTabPanels() {
        // Hides the second-level PTZ panels and resets their checkboxes in the same way
        // hideTabPanels does for the top level.
        landPtzFocusOperateBar.setVisibility(8);
        checkPtzFocus.setSelected(false);
        extraControlPanel.setVisibility(8);
        checkPtzPreset.setSelected(false);
        landPtzPanel.setVisibility(8);
        setPlaybackState(false);
        activePanel = null;
    }

    /**
     * 按布局模式刷新播放窗口
     */
    private void refreshMonitorsForMode() {
        // Same slice comparison as the refresh methods, but without rebuilding the layout,
        // registering listeners again or redrawing the page indicator. Pending is computed before
        // the stops, which gives the same set because stopped entries are never in the slice.
        if (layoutMode == SplitMode.NINE) {
            int groupIndex = currentChannel2 / 9;
            int endIndex = monitorList.size() > (groupIndex + 1) * 9 ? (groupIndex + 1) * 9 : monitorList.size();
            int startIndex = groupIndex * 9;
            cachedMonitors.clear();
            for (int i = startIndex; i < endIndex; i++) {
                if (!monitorList.get(i).getDid().equals("")) {
                    cachedMonitors.add(monitorList.get(i));
                }
            }
            pendingMonitors.clear();
            allMonitors2.clear();
            for (MonitorInfo monitor : cachedMonitors) {
                if (!playingMonitors.contains(monitor)) {
                    pendingMonitors.add(monitor);
                }
            }
            for (MonitorInfo monitor : playingMonitors) {
                if (!cachedMonitors.contains(monitor)) {
                    allMonitors2.add(monitor);
                }
            }
            if (!allMonitors2.isEmpty()) {
                stopMonitors(allMonitors2);
                playingMonitors.removeAll(allMonitors2);
            }
            if (!pendingMonitors.isEmpty()) {
                startMonitors(pendingMonitors);
                playingMonitors.addAll(pendingMonitors);
            }
        } else if (layoutMode == SplitMode.FOUR) {
            // Four-pane slice: groups of 4, clipped to the end of the list.
            int groupIndex = currentChannel2 / 4;
            int endIndex = monitorList.size() > (groupIndex + 1) * 4 ? (groupIndex + 1) * 4 : monitorList.size();
            int startIndex = groupIndex * 4;
            cachedMonitors.clear();
            for (int i = startIndex; i < endIndex; i++) {
                if (!monitorList.get(i).getDid().equals("")) {
                    cachedMonitors.add(monitorList.get(i));
                }
            }
            pendingMonitors.clear();
            allMonitors2.clear();
            for (MonitorInfo monitor : cachedMonitors) {
                if (!playingMonitors.contains(monitor)) {
                    pendingMonitors.add(monitor);
                }
            }
            for (MonitorInfo monitor : playingMonitors) {
                if (!cachedMonitors.contains(monitor)) {
                    allMonitors2.add(monitor);
                }
            }
            if (!allMonitors2.isEmpty()) {
                stopMonitors(allMonitors2);
                playingMonitors.removeAll(allMonitors2);
            }
            if (!pendingMonitors.isEmpty()) {
                startMonitors(pendingMonitors);
                playingMonitors.addAll(pendingMonitors);
            }
        } else if (layoutMode == SplitMode.HEX) {
            // Sixteen-pane slice: groups of 16, clipped to the end of the list.
            int groupIndex = currentChannel2 / 16;
            int endIndex = monitorList.size() > (groupIndex + 1) * 16 ? (groupIndex + 1) * 16 : monitorList.size();
            int startIndex = groupIndex * 16;
            cachedMonitors.clear();
            for (int i = startIndex; i < endIndex; i++) {
                if (!monitorList.get(i).getDid().equals("")) {
                    cachedMonitors.add(monitorList.get(i));
                }
            }
            pendingMonitors.clear();
            allMonitors2.clear();
            for (MonitorInfo monitor : cachedMonitors) {
                if (!playingMonitors.contains(monitor)) {
                    pendingMonitors.add(monitor);
                }
            }
            for (MonitorInfo monitor : playingMonitors) {
                if (!cachedMonitors.contains(monitor)) {
                    allMonitors2.add(monitor);
                }
            }
            if (!allMonitors2.isEmpty()) {
                stopMonitors(allMonitors2);
                playingMonitors.removeAll(allMonitors2);
            }
            if (!pendingMonitors.isEmpty()) {
                startMonitors(pendingMonitors);
                playingMonitors.addAll(pendingMonitors);
            }
        }
        // Runs for every mode, including ONE, where no slice comparison happens.
        resumeSelectedPlayback();
    }

    /**
     * 选择当前Tab
     */
    private void selectTab(int tabIndex) {
        // 0 is View.VISIBLE. The container is shown first so that any tab can appear inside it.
        if (bottomControlPanel.getVisibility() != 0) {
            bottomControlPanel.setVisibility(0);
        }
        // Tabs 1 to 4 each select one checkbox or panel and hide the others. Any other value only
        // shows the container.
        if (tabIndex == 1) {
            checkPtzPanel.setSelected(true);
            checkPtzTilt.setSelected(false);
            checkPtzPan.setSelected(false);
            // Tab 1 also opens the PTZ position dialog while hiding both inline panels.
            showPtzPositionDialog();
            centerControlPanel.setVisibility(8);
            bottomRow.setVisibility(8);
            setPlaybackState(false);
        } else if (tabIndex == 2) {
            checkPtzPanel.setSelected(false);
            checkPtzTilt.setSelected(true);
            checkPtzPan.setSelected(false);
            centerControlPanel.setVisibility(0);
            bottomRow.setVisibility(8);
            setPlaybackState(false);
        } else if (tabIndex == 3) {
            checkPtzPanel.setSelected(false);
            checkPtzTilt.setSelected(false);
            checkPtzPan.setSelected(true);
            centerControlPanel.setVisibility(8);
            bottomRow.setVisibility(0);
            setPlaybackState(false);
        } else if (tabIndex == 4) {
            checkPtzPanel.setSelected(false);
            checkPtzTilt.setSelected(false);
            checkPtzPan.setSelected(false);
            centerControlPanel.setVisibility(8);
            bottomRow.setVisibility(8);
            // Tab 4 is the only tab that turns the playback state on.
            setPlaybackState(true);
        }
    }

    /**
     * 更新设备控制状态
     */
    private void updateDeviceControls() {
        try {
            if (currentDevice != null) {
                // The IR-cut controls are enabled only for an IPC device that reports double
                // IR-cut. Otherwise they are disabled and show the "not" drawable.
                if (currentDevice.isDoubleIrcut && currentDevice.isIPC()) {
                    bottomPanel.setEnabled(true);
                    ircutIcon.setBackgroundResource(R.drawable.liveview_ircut);
                    bottomStatusPanel.setEnabled(true);
                    ircutSecondaryIcon.setBackgroundResource(R.drawable.liveview_ircut);
                } else {
                    bottomPanel.setEnabled(false);
                    ircutIcon.setBackgroundResource(R.drawable.liveview_ircut_not);
                    bottomStatusPanel.setEnabled(false);
                    ircutSecondaryIcon.setBackgroundResource(R.drawable.liveview_ircut_not);
                }
            }
            // The talk and fullscreen controls follow two-way audio support together with the IPC
            // type.
            if (currentDevice.isTwoWayAudio() && currentDevice.isIPC()) {
                alarmOverlay.setEnabled(true);
                infoOverlay.setEnabled(true);
                landSpeakIcon.setEnabled(true);
                fullscreenIcon.setEnabled(true);
            } else {
                alarmOverlay.setEnabled(false);
                infoOverlay.setEnabled(false);
                landSpeakIcon.setEnabled(false);
                fullscreenIcon.setEnabled(false);
            }
        } catch (Exception e) {
            // Any exception ends the update silently, leaving the controls that were already set.
            return;
        }
    }

    /**
     * 判断设备是否有图像
     */
    private boolean hasVideo() {
        // Reports false only when the device is known and says the selected channel has no video.
        // A missing device, or an exception (which is logged), counts as having video.
        try {
            DeviceInfo device = this.selectedMonitor.getDeviceInfo();
            if (device != null && !device.getHasVideoByChannel(this.selectedMonitor.getChannel())) {
                return false;
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return true;
    }
}
