/*
 * Shows live video from several collected devices as a grid of tiles and drives the per-channel
 * controls around it: PTZ, digital zoom, IR-cut settings and fullscreen. A layout method first
 * trims monitorSlots to the length of monitorList and pads it with placeholder entries up to whole
 * pages. It then asks MonitorView to build the tile views and stores each returned Monitor on its
 * MonitorInfo. playAllMonitors registers listeners and opens streams for playingMonitors, and
 * releaseMonitors undoes this. The shared fields operationState, splitMode, isFullScreen and
 * isPtzActive decide which panels updateLayoutForMode and the fullscreen methods show.
 */
package com.megvii.cubelive.fragment;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.widget.MonitorView;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.model.xmlconfig.IRCUT;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.PrefsHolder.UserPreferences;
import com.megvii.cubelive.util.ToastUtil2;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives view clicks and, as an IAVListener, audio/video callbacks. Most methods dereference
 * selectedMonitor and its monitor without null checks, so one must be selected before PTZ, zoom,
 * IR-cut or release are used.
 */
public class FavLiveViewFragment extends BaseFragment
    implements View.OnClickListener, IAVListener {
    private RelativeLayout channelTypePanel;
    private LinearLayout fullScreenRightBar;
    private LinearLayout bottomPanel;
    private LinearLayout layoutRootTwentyNine;
    private FrameLayout frameMonitorContainer;
    private LinearLayout monitorContainer;
    private LinearLayout bottomToolbar;
    private LinearLayout bottomBarLeft;
    private LinearLayout bottomBarRight;
    private LinearLayout landPtzFocusOperateLayout;
    private LinearLayout cruisePanel;
    private LinearLayout layoutRootFourteen;
    private LinearLayout controlBar;
    private RelativeLayout landPtzPanel;
    private RelativeLayout topBar;
    private RelativeLayout firstPanel;
    private RelativeLayout headerLayout;
    private LinearLayout bottomBar2;
    private LinearLayout bottomBarLayout;
    private LinearLayout landIrcutChangeLayout;
    private LinearLayout bottomBar3;
    private LinearLayout bottomScrollLayout;
    private TextView channelTitle;
    private TextView titleText;

    private RelativeLayout channelTypeLayout;
    private ImageView collectIcon;
    private TextView hintText;
    private TextView nameText;
    private TextView statusText;

    private boolean allowLandscape = true;
    /**
     * Set only by the fullscreen enter and exit methods. It is passed as-is to MonitorView's
     * resize calls and negated for setMenuTouchEnabled, so menu touches are off while fullscreen.
     */
    private boolean isFullScreen = false;
    /**
     * True from entering PTZ until leaving it. The fullscreen transitions use it to move the open
     * PTZ sub-panel to its counterpart, and turning off zoom keeps the single view while it is
     * set.
     */
    private boolean isPtzActive = false;
    private int displayIndex = 0;
    /**
     * Starts at 20. updateLayoutForMode maps 10, 20, 30 and 40 to one panel set each; the PTZ
     * toggles switch between 30 and 20.
     */
    private int operationState = 20;
    /**
     * While true, both PTZ toggles refuse with a toast. releaseMonitors stops the recording and
     * clears the flag.
     */
    private boolean isRecording = false;
    private boolean isZoomed = false;
    /**
     * Cleared together with isAudioDecoding in releaseMonitors, after the audio stream and the
     * decoder for the selected device are closed.
     */
    private boolean audioActive = false;
    private boolean isAudioDecoding = false;

    /**
     * One 1x1 RGB_565 bitmap shared by every instance. It is pushed into each released tile in
     * place of its last frame.
     */
    private static final Bitmap blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

    /**
     * checkBoxOne, Two and Three are the portrait selectors, and Four, Five and Six their
     * fullscreen counterparts. The pairs are Four with One for the popup menu, Five with Two for
     * the cruise panel, and Six with Three for the focus panel, and the fullscreen methods select
     * the partner when switching.
     */
    private CheckBox checkBoxOne;

    private CheckBox checkBoxTwo;

    private CheckBox checkBoxThree;

    private CheckBox checkBoxFour;

    private CheckBox checkBoxFive;

    private CheckBox checkBoxSix;

    /**
     * May be null; every use checks for null before isShowing.
     */
    private PopupWindow popupMenu;

    /**
     * Sent to the device by applyIrCutConfig, which fills in a blank or "0" Sensitivity or
     * SwitchTime in place before sending.
     */
    private IRCUT ircutConfig;
    private MonitorView monitorView;
    private MonitorInfo selectedMonitor;
    /**
     * The grid currently laid out. It picks the resize call when going fullscreen and the grid
     * restored after PTZ or zoom.
     */
    private SplitMode splitMode;
    /**
     * The mode last handed to switchSplitMode. The PTZ toggles read it, not splitMode, to pick the
     * single-view method on entry.
     */
    private SplitMode splitMode2;

    /**
     * One entry per tile, including placeholders built as MonitorInfo("", -1, "", position). After
     * the nine and sixteen layouts its size is a whole multiple of the page size.
     */
    private ArrayList<MonitorInfo> monitorSlots = new ArrayList<>(16);
    /**
     * The real monitors. The grid layouts cut monitorSlots back to this length before padding.
     */
    private ArrayList<MonitorInfo> monitorList;
    /**
     * The tiles whose streams playAllMonitors opens and releaseMonitors closes, in list order.
     */
    private ArrayList<MonitorInfo> playingMonitors;
    private ArrayList<MonitorInfo> cachedMonitors = new ArrayList<>(16);
    /**
     * Index into monitorSlots of the focused tile. It is passed to MonitorView and also used as
     * the snapshot channel on release.
     */
    private int currentIndex = 0;
    /**
     * Starts at 4. The nine and sixteen layouts reset it to the padded slot count, for example 18
     * or 32, and every loop over tiles runs to it.
     */
    private int pageSize = 4;
    private List<CollectDevListInfo> collectDevices;


    /**
     * Builds the sixteen-tile grid. It trims monitorSlots to the length of monitorList, pads it to
     * whole pages of sixteen, then binds the views MonitorView creates to the slots by index.
     */
    private void layoutHexMonitors() {
        this.monitorContainer.removeAllViews();
        this.monitorView = new MonitorView(this.activity);
        int realSize = this.monitorList.size();
        // Removes the entry at index realSize until no more than realSize remain, so the real
        // entries at the front keep their positions.
        while (realSize < this.monitorSlots.size()) {
            if (this.monitorSlots.size() == realSize) {
                break;
            }
            this.monitorSlots.remove(realSize);
        }


        realSize = this.monitorSlots.size();
        int i;
        // With no entries, it fills exactly one page of sixteen placeholders at positions 0 to 15.
        if (realSize == 0) {
            this.pageSize = 16;
            i = 0;
            while (i < this.pageSize) {
                this.monitorSlots.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // round up to whole pages of sixteen slots
            this.pageSize = (realSize / 16 + (realSize % 16 == 0 ? 0 : 1)) * 16;
            // Padding starts after the existing entries. For example, 20 entries give pageSize 32
            // and placeholders for positions 20 to 31.
            i = realSize;
            while (i < this.pageSize) {
                this.monitorSlots.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        }
        List<Monitor> monitorLists = this.monitorView.createHexMonitor(this.monitorContainer, this.monitorSlots, this.currentIndex, this.pageSize);
        // Views are attached only when MonitorView returns one per slot; otherwise each
        // MonitorInfo keeps whatever monitor it already had.
        if (monitorLists.size() == this.monitorSlots.size()) {
            for (i = 0; i < this.pageSize; i++) {
                ((MonitorInfo) this.monitorSlots.get(i)).monitor = (Monitor) monitorLists.get(i);
            }
        }
        bindMonitorTouch(monitorLists);
        // Only splitMode is updated here; splitMode2 and switchSplitMode are left alone, unlike in
        // layoutNineFromCache.
        this.splitMode = SplitMode.HEX;
    }

    /**
     * Builds the nine-tile grid from cachedMonitors. It appends them to monitorSlots without
     * trimming first, pads to whole pages of nine, and then switches the split mode if it changed.
     */
    private void layoutNineFromCache() {
        this.monitorContainer.removeAllViews();
        this.monitorView = new MonitorView(this.activity);
        int realSize = this.cachedMonitors.size();
        int i;
        if (realSize == 0) {
            this.pageSize = 9;
            i = 0;
            while (i < this.pageSize) {
                this.monitorSlots.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // Rounds up to whole pages of nine. For example, 10 cached entries give (1 + 1) * 9 =
            // 18.
            this.pageSize = (realSize / 9 + (realSize % 9 == 0 ? 0 : 1)) * 9;
            this.monitorSlots.addAll(this.cachedMonitors);
            i = 0;
            while (i < this.pageSize) {
                // Indexes below the cached count are skipped, so with 10 cached entries
                // placeholders are added for positions 10 to 17 only.
                if (realSize <= i) {
                    this.monitorSlots.add(new MonitorInfo("", -1, "", i));
                }
                i++;
            }
        }
        List<Monitor> monitorLists = this.monitorView.createNineMonitor(this.monitorContainer, this.monitorSlots, this.currentIndex, this.pageSize);
        if (monitorLists.size() == this.monitorSlots.size()) {
            for (i = 0; i < this.pageSize; i++) {
                ((MonitorInfo) this.monitorSlots.get(i)).monitor = (Monitor) monitorLists.get(i);
            }
            // monitorList entries are also bound to the first views by index, so
            // monitorList.get(i) and slot i share one Monitor. A monitorList longer than the view
            // list would throw IndexOutOfBoundsException.
            realSize = this.monitorList.size();
            for (i = 0; i < realSize; i++) {
                ((MonitorInfo) this.monitorList.get(i)).monitor = (Monitor) monitorLists.get(i);
            }
        }
        bindMonitorTouch(monitorLists);
        SplitMode splitMode = SplitMode.NINE;
        this.splitMode = splitMode;
        // switchSplitMode runs only when the mode really changes, which keeps splitMode2 equal to
        // the last mode passed to it.
        if (this.splitMode2 != splitMode) {
            this.splitMode2 = splitMode;
            switchSplitMode(this.splitMode2);
        }
    }

    /**
     * Nine-tile counterpart of layoutHexMonitors. It trims monitorSlots to the length of
     * monitorList, pads it to whole pages of nine and binds the views by index.
     */
    private void layoutNineMonitors() {
        this.monitorContainer.removeAllViews();
        this.monitorView = new MonitorView(this.activity);
        int realSize = this.monitorList.size();
        while (realSize < this.monitorSlots.size()) {
            if (this.monitorSlots.size() == realSize) {
                break;
            }
            this.monitorSlots.remove(realSize);
        }


        realSize = this.monitorSlots.size();
        int i;
        if (realSize == 0) {
            this.pageSize = 9;
            i = 0;
            while (i < this.pageSize) {
                this.monitorSlots.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // Rounds up to whole pages of nine. For example, 10 entries give pageSize 18, and
            // positions 10 to 17 get placeholders below.
            this.pageSize = (realSize / 9 + (realSize % 9 == 0 ? 0 : 1)) * 9;
            i = realSize;
            while (i < this.pageSize) {
                this.monitorSlots.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        }
        List<Monitor> monitorLists = this.monitorView.createNineMonitor(this.monitorContainer, this.monitorSlots, this.currentIndex, this.pageSize);
        if (monitorLists.size() == this.monitorSlots.size()) {
            for (i = 0; i < this.pageSize; i++) {
                ((MonitorInfo) this.monitorSlots.get(i)).monitor = (Monitor) monitorLists.get(i);
            }
        }
        bindMonitorTouch(monitorLists);
        this.splitMode = SplitMode.NINE;
    }

    /**
     * Finds the first playing monitor whose quality is 6 and sets it to 5. It returns at once, so
     * one call changes at most one monitor.
     */
    private void lowerFirstSixQuality() {
        for (MonitorInfo monitor : this.playingMonitors) {
            if (monitor.getQuality() == 6) {
                setMonitorQuality(monitor, 5);
                return;
            }
        }
    }

    /**
     * Switches to fullscreen: it hides the portrait header, scroll area and title, shows the
     * fullscreen bars, and resizes the tiles for the current split mode. ONE and FOUR fall through
     * to the plain fullScreenView.
     */
    private void enterFullScreen() {
        this.bottomBar3.setVisibility(View.GONE);
        this.channelTitle.setVisibility(View.GONE);
        this.collectIcon.setVisibility(View.GONE);
        this.isFullScreen = true;
        MyApplication.setFullscreen(getActivity(),true);
        this.headerLayout.setVisibility(View.GONE);
        this.bottomScrollLayout.setVisibility(View.GONE);
        // This registration is undone by unregisterRxBus at the end. That call is reached only
        // when none of the PTZ branches returns early.
        registerRxBus();
        this.channelTypePanel.setVisibility(View.VISIBLE);
        this.controlBar.setVisibility(View.VISIBLE);
        this.fullScreenRightBar.setVisibility(View.VISIBLE);

        if (this.splitMode == SplitMode.HEX) {
            this.monitorView.fullScreenViewByHex(this.pageSize, this.isFullScreen);
        } else if (this.splitMode == SplitMode.NINE) {
            this.monitorView.fullScreenViewByNine(this.pageSize, this.isFullScreen);
        } else {
            this.monitorView.fullScreenView(this.pageSize, this.isFullScreen);
        }
        setMenuTouchEnabled(!this.isFullScreen);

        // The checks run in order and only the first match applies. The cruise panel wins over the
        // focus panel, which wins over an open popup; each is moved to its fullscreen counterpart
        // and its checkbox selected.
        if (this.isPtzActive) {
            this.landPtzPanel.setVisibility(View.VISIBLE);
            if (this.layoutRootFourteen.getVisibility() == View.VISIBLE) {
                this.layoutRootFourteen.setVisibility(View.GONE);
                this.cruisePanel.setVisibility(View.VISIBLE);
                this.checkBoxFive.setSelected(true);
                hideFirstToolbar();
                return;
            } else if (this.bottomBarRight.getVisibility() == View.VISIBLE) {
                this.bottomBarRight.setVisibility(View.GONE);
                this.landPtzFocusOperateLayout.setVisibility(View.VISIBLE);
                this.checkBoxSix.setSelected(true);
                hideFirstToolbar();
                return;
            } else if (this.popupMenu != null && this.popupMenu.isShowing()) {
                this.checkBoxFour.setSelected(true);
                hideFirstToolbar();
                return;
            }
        }
        unregisterRxBus();
    }

    /**
     * Same as enterFullScreen except for the resize: only NINE and HEX grids are resized, and ONE
     * or FOUR leave MonitorView as it was.
     */
    private void enterFullScreenSwapped() {
        this.bottomBar3.setVisibility(View.GONE);
        this.channelTitle.setVisibility(View.GONE);
        this.collectIcon.setVisibility(View.GONE);
        this.isFullScreen = true;
        MyApplication.setFullscreen(getActivity(),true);
        this.headerLayout.setVisibility(View.GONE);
        this.bottomScrollLayout.setVisibility(View.GONE);
        registerRxBus();
        this.channelTypePanel.setVisibility(View.VISIBLE);
        this.controlBar.setVisibility(View.VISIBLE);
        this.fullScreenRightBar.setVisibility(View.VISIBLE);

        if (this.splitMode == SplitMode.NINE) {
            this.monitorView.fullScreenViewByNine(this.pageSize, this.isFullScreen);
        } else if (this.splitMode == SplitMode.HEX) {
            this.monitorView.fullScreenViewByHex(this.pageSize, this.isFullScreen);
        }
        setMenuTouchEnabled(!this.isFullScreen);

        if (this.isPtzActive) {
            this.landPtzPanel.setVisibility(View.VISIBLE);
            if (this.layoutRootFourteen.getVisibility() == View.VISIBLE) {
                this.layoutRootFourteen.setVisibility(View.GONE);
                this.cruisePanel.setVisibility(View.VISIBLE);
                this.checkBoxFive.setSelected(true);
                hideFirstToolbar();
                return;
            } else if (this.bottomBarRight.getVisibility() == View.VISIBLE) {
                this.bottomBarRight.setVisibility(View.GONE);
                this.landPtzFocusOperateLayout.setVisibility(View.VISIBLE);
                this.checkBoxSix.setSelected(true);
                hideFirstToolbar();
                return;
            } else if (this.popupMenu != null && this.popupMenu.isShowing()) {
                this.checkBoxFour.setSelected(true);
                hideFirstToolbar();
                return;
            }
        }
        unregisterRxBus();
    }

    /**
     * Tears down playback in a fixed order: recording, then audio, then a snapshot of the focused
     * tile, then every video stream. The snapshot is taken before the streams close so the last
     * decoded frame is still held in m_yuvDatas.
     */
    private void releaseMonitors() {
        if (this.isRecording) {
            // stopRecording runs only if the monitor itself reports recording, but the flags, play
            // state and overlay view are reset either way.
            if (this.selectedMonitor.isRecording()) {
                stopRecording();
            }
            this.selectedMonitor.setRecording(false);
            switchPlayState(false);
            this.isRecording = false;
            this.monitorView.setViewVisibility(18000, View.GONE, this.selectedMonitor.getPosition());
        }
        if (this.audioActive) {
            this.audioActive = false;
            DevicesManage.getInstance().closeAudioStream(this.selectedMonitor.getDid(), Integer.toString(this.selectedMonitor.getChannel()));
            setPanelSelected(false);
            DevicesManage.getInstance().closeAudioDecode(this.selectedMonitor.getDid());
            this.isAudioDecoding = false;
        }

        // The YUV frame is converted to a bitmap at the monitor's own width and height. It is
        // saved under the selected DID with currentIndex as the channel, not getChannel().
        if (isMonitorPlaying(this.currentIndex) && this.selectedMonitor.monitor.m_yuvDatas != null) {
            FragmentActivity activity = getActivity();
            String did = this.selectedMonitor.getDid();
            int channel = this.currentIndex;
            Monitor monitor = this.selectedMonitor.monitor;
            saveDeviceSnapshot(activity, did, channel, Monitor.convertBitmap(monitor.m_yuvDatas, monitor.m_width, monitor.m_height),
                    this.selectedMonitor.getNickName());
        }

        for (MonitorInfo monitorInfo : this.playingMonitors) {
            String did = monitorInfo.getDid();
            int channel = monitorInfo.getChannel();
            // The listener is removed before the stream is closed, and the tile is then painted
            // with blankBitmap so it stops showing the last frame.
            DevicesManage.getInstance().unregAVListener(did, channel, monitorInfo.monitor);
            DevicesManage.getInstance().closeVideoStream(did, Integer.toString(channel));
            monitorInfo.monitor.updateMoreVFrame(did, channel, blankBitmap);
        }

    }

    /**
     * Starts every tile in playingMonitors that has a Monitor with a non-empty DID; tiles without
     * one are skipped. Offline tiles go through restoreMonitor instead of opening a stream.
     */
    private void playAllMonitors() {
        for (MonitorInfo monitorInfo : this.playingMonitors) {
            Monitor monitor = monitorInfo.monitor;
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                if (monitorInfo.isOffLine) {
                    restoreMonitor(monitorInfo);
                } else {
                    // Two overlay views on the tile are swapped at its position before the stream
                    // starts.
                    this.monitorView.setViewVisibility(15000, View.GONE, monitorInfo.getPosition());
                    this.monitorView.setViewVisibility(16000, View.VISIBLE, monitorInfo.getPosition());
                    monitorInfo.setPlaying(true);
                    // The AV listener is registered before the stream is requested, and the stream
                    // is opened at the tile's stored quality.
                    DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
                    openVideoStreamAsync(monitorInfo.getDid(), Integer.toString(monitorInfo.getChannel()), monitorInfo.getQuality());
                }
            }
        }
    }

    /**
     * Builds the four-tile grid only while the first slot has no Monitor yet, so later calls do
     * nothing. Unlike the other layouts, it reuses the existing monitorView and does not clear the
     * container. It needs at least pageSize slots and views, or the binding loop throws
     * IndexOutOfBoundsException.
     */
    private void layoutFourMonitors() {
        if (!this.monitorSlots.isEmpty() && ((MonitorInfo) this.monitorSlots.get(0)).monitor == null) {
            List<Monitor> monitorLists = this.monitorView.createFourMonitor(this.monitorContainer, this.monitorSlots, this.currentIndex, this.pageSize);
            for (int i = 0; i < this.pageSize; i++) {
                ((MonitorInfo) this.monitorSlots.get(i)).monitor = (Monitor) monitorLists.get(i);
            }
            bindMonitorTouch(monitorLists);
        }
    }

    /**
     * Returns to portrait: it restores the header, title and scroll area and re-applies the panels
     * for operationState through updateLayoutForMode. It always uses the plain fullScreenView,
     * whatever the split mode.
     */
    private void exitFullScreen() {
        this.bottomBar3.setVisibility(View.VISIBLE);
        this.channelTitle.setVisibility(View.VISIBLE);
        this.collectIcon.setVisibility(View.VISIBLE);
        this.isFullScreen = false;
         MyApplication.setFullscreen(getActivity(),false);
        this.headerLayout.setVisibility(View.VISIBLE);
        this.bottomScrollLayout.setVisibility(View.VISIBLE);
        this.frameMonitorContainer.setVisibility(View.VISIBLE);

        updateLayoutForMode();
        this.channelTypePanel.setVisibility(View.GONE);
        this.controlBar.setVisibility(View.GONE);
        this.fullScreenRightBar.setVisibility(View.GONE);

        this.monitorView.fullScreenView(this.pageSize, this.isFullScreen);
        setMenuTouchEnabled(!this.isFullScreen);

        // Mirror of the mapping in enterFullScreen. The cruise panel goes back to
        // layoutRootFourteen with checkBoxTwo, the focus panel to bottomBarRight with
        // checkBoxThree, and an open popup selects checkBoxOne.
        if (this.isPtzActive) {
            this.firstPanel.setVisibility(View.VISIBLE);
            if (this.cruisePanel.getVisibility() == View.VISIBLE) {
                this.cruisePanel.setVisibility(View.GONE);
                this.layoutRootFourteen.setVisibility(View.VISIBLE);
                this.checkBoxTwo.setSelected(true);
                hideSecondToolbar();
            } else if (this.landPtzFocusOperateLayout.getVisibility() == View.VISIBLE) {
                this.landPtzFocusOperateLayout.setVisibility(View.GONE);
                this.bottomBarRight.setVisibility(View.VISIBLE);
                this.checkBoxThree.setSelected(true);
                hideSecondToolbar();
            } else if (this.popupMenu != null && this.popupMenu.isShowing()) {
                this.checkBoxOne.setSelected(true);
                hideSecondToolbar();
            }
        }
    }

    /**
     * Like exitFullScreen, but NINE and HEX grids are resized with their own call before the plain
     * fullScreenView. updateLayoutForMode is not called and frameMonitorContainer is not forced
     * visible.
     */
    private void exitFullScreenByMode() {
        this.bottomBar3.setVisibility(View.VISIBLE);
        this.channelTitle.setVisibility(View.VISIBLE);
        this.collectIcon.setVisibility(View.VISIBLE);
        this.isFullScreen = false;
        MyApplication.setFullscreen(getActivity(),false);
        this.headerLayout.setVisibility(View.VISIBLE);
        this.bottomScrollLayout.setVisibility(View.VISIBLE);
        registerRxBus();
        this.channelTypePanel.setVisibility(View.GONE);
        this.controlBar.setVisibility(View.GONE);
        this.fullScreenRightBar.setVisibility(View.GONE);

        if (this.splitMode == SplitMode.NINE) {
            this.monitorView.fullScreenViewByNine(this.pageSize, this.isFullScreen);
        } else if (this.splitMode == SplitMode.HEX) {
            this.monitorView.fullScreenViewByHex(this.pageSize, this.isFullScreen);
        }
        this.monitorView.fullScreenView(this.pageSize, this.isFullScreen);
        setMenuTouchEnabled(!this.isFullScreen);

        if (this.isPtzActive) {
            this.firstPanel.setVisibility(View.VISIBLE);
            if (this.cruisePanel.getVisibility() == View.VISIBLE) {
                this.cruisePanel.setVisibility(View.GONE);
                this.layoutRootFourteen.setVisibility(View.VISIBLE);
                this.checkBoxTwo.setSelected(true);
                hideSecondToolbar();
            } else if (this.landPtzFocusOperateLayout.getVisibility() == View.VISIBLE) {
                this.landPtzFocusOperateLayout.setVisibility(View.GONE);
                this.bottomBarRight.setVisibility(View.VISIBLE);
                this.checkBoxThree.setSelected(true);
                hideSecondToolbar();
            } else if (this.popupMenu != null && this.popupMenu.isShowing()) {
                this.checkBoxOne.setSelected(true);
                hideSecondToolbar();
            }
        }
    }

    /**
     * Acts only in state 10. A playing selected monitor gets its quality tab re-highlighted;
     * otherwise the state falls back to 20 and the panels are re-laid out.
     */
    private void restorePlayback() {
        if (this.operationState == 10) {
            if (this.selectedMonitor.isPlaying()) {
                updateTabColors(this.selectedMonitor.getQuality());
            } else {
                this.operationState = 20;
                updateLayoutForMode();
            }
        }
    }

    /**
     * Reads the slot at currentIndex instead of selectedMonitor and has no fallback. currentIndex
     * must be a valid index into monitorSlots.
     */
    private void restoreCurrentQuality() {
        if (this.operationState == 10 && ((MonitorInfo) this.monitorSlots.get(this.currentIndex)).isPlaying()) {
            updateTabColors(((MonitorInfo) this.monitorSlots.get(this.currentIndex)).getQuality());
        }
    }

    /**
     * Subscribes resultReceiver on the hosting activity to authentication, stream, quality,
     * recording, connectivity, device-state, config and PTZ broadcasts. getActivity() must be
     * non-null, and the receiver has to be unregistered from the same activity later.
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
        getActivity().registerReceiver(this.resultReceiver, filter);
    }

    /**
     * Maps operationState to one panel set. 10 shows layoutRootTwentyNine and bottomBarLayout with
     * mute selected; 30 shows bottomToolbar and bottomPanel and marks PTZ capable; 40 shows
     * bottomBarLeft and landIrcutChangeLayout with audio selected; 20 hides them all. Any other
     * value changes nothing.
     */
    private void updateLayoutForMode() {
        switch (this.operationState) {
            case 10:
                this.layoutRootTwentyNine.setVisibility(View.VISIBLE);
                // In landscape the RxBus is registered; in portrait the monitor frame is made
                // visible instead.
                if (isLandscape()) {
                    registerRxBus();
                } else {
                    this.frameMonitorContainer.setVisibility(View.VISIBLE);
                }
                this.bottomToolbar.setVisibility(View.GONE);
                this.bottomBarLeft.setVisibility(View.GONE);
                this.bottomBarLayout.setVisibility(View.VISIBLE);
                this.bottomBar2.setVisibility(View.GONE);
                this.bottomPanel.setVisibility(View.GONE);
                this.landIrcutChangeLayout.setVisibility(View.GONE);
                setPtzCapable(false);
                setMuteSelected(true);
                setAudioSelected(false);
                return;
            case 20:
                this.layoutRootTwentyNine.setVisibility(View.GONE);
                this.bottomToolbar.setVisibility(View.GONE);
                this.bottomBarLeft.setVisibility(View.GONE);
                registerRxBus();
                this.bottomBarLayout.setVisibility(View.GONE);
                this.bottomBar2.setVisibility(View.GONE);
                this.bottomPanel.setVisibility(View.GONE);
                this.landIrcutChangeLayout.setVisibility(View.GONE);
                setPtzCapable(false);
                setMuteSelected(false);
                setAudioSelected(false);
                return;
            case 30:
                this.bottomToolbar.setVisibility(View.VISIBLE);
                if (isLandscape()) {
                    registerRxBus();
                } else {
                    this.frameMonitorContainer.setVisibility(View.VISIBLE);
                }
                this.layoutRootTwentyNine.setVisibility(View.GONE);
                this.bottomBarLeft.setVisibility(View.GONE);
                this.bottomPanel.setVisibility(View.VISIBLE);
                this.bottomBarLayout.setVisibility(View.GONE);
                this.bottomBar2.setVisibility(View.GONE);
                this.landIrcutChangeLayout.setVisibility(View.GONE);
                setPtzCapable(true);
                setMuteSelected(false);
                setAudioSelected(false);
                return;
            case 40:
                this.bottomToolbar.setVisibility(View.GONE);
                this.layoutRootTwentyNine.setVisibility(View.GONE);
                this.bottomBarLeft.setVisibility(View.VISIBLE);
                if (isLandscape()) {
                    registerRxBus();
                } else {
                    this.frameMonitorContainer.setVisibility(View.VISIBLE);
                }
                this.bottomPanel.setVisibility(View.GONE);
                this.bottomBarLayout.setVisibility(View.GONE);
                this.bottomBar2.setVisibility(View.GONE);
                this.landIrcutChangeLayout.setVisibility(View.VISIBLE);
                setPtzCapable(false);
                setMuteSelected(false);
                setAudioSelected(true);
                return;
            default:
                return;
        }
    }

    /**
     * Toggles PTZ outside fullscreen. Recording blocks it, and an active digital zoom is turned
     * off first because the two share the single-tile view. The layout is always refreshed at the
     * end.
     */
    private void togglePtzControl() {
        if (this.isRecording) {
            ToastUtil2.showToast(this.activity, getString(R.string.device_liveview_recording));
            return;
        }
        if (this.isZoomed) {
            this.selectedMonitor.monitor.support_zoom = false;
            setSettingsSelected(false);
            this.isZoomed = false;
            this.titleText.setText(R.string.device_liveview);
        }
        // Entering picks the single-view method by splitMode2, but leaving restores the grid by
        // splitMode. The grid comes back only when the device has more than one channel.
        if (this.operationState != 30) {
            this.operationState = 30;
            if (this.splitMode2 == SplitMode.FOUR) {
                showSingleView();
            } else {
                showSingleFromGrid();
            }
            this.selectedMonitor.monitor.isPTZCap = true;
            this.isPtzActive = true;
            selectPresetTab(4);
        } else {
            hideFirstToolbar();
            this.isPtzActive = false;
            this.operationState = 20;
            this.selectedMonitor.monitor.isPTZCap = false;
            if (this.selectedMonitor.getChannelSize() > 1) {
                if (this.splitMode == SplitMode.FOUR) {
                    showFourWindows();
                } else if (this.splitMode == SplitMode.NINE) {
                    showNineView();
                } else if (this.splitMode == SplitMode.HEX) {
                    showHexView();
                }
            }
        }
        updateLayoutForMode();
    }

    /**
     * Fullscreen variant of togglePtzControl. It shows channelTypePanel and hides the control and
     * right bars. On entry only FOUR or NINE in splitMode2 switch to a single view, and on exit
     * the grid is restored whatever the channel count.
     */
    private void togglePtzControlInFullScreen() {
        if (this.isRecording) {
            ToastUtil2.showToast(this.activity, getString(R.string.device_liveview_recording));
            return;
        }
        this.channelTypePanel.setVisibility(View.VISIBLE);
        this.controlBar.setVisibility(View.GONE);
        this.fullScreenRightBar.setVisibility(View.GONE);
        if (this.isZoomed) {
            this.selectedMonitor.monitor.support_zoom = false;
            setSettingsSelected(false);
            this.isZoomed = false;
            this.titleText.setText(R.string.device_liveview);
        }
        if (this.operationState != 30) {
            this.operationState = 30;
            if (this.splitMode2 == SplitMode.FOUR) {
                showSingleView();
            } else if (this.splitMode2 == SplitMode.NINE) {
                showSingleFromGrid();
            }
            this.selectedMonitor.monitor.isPTZCap = true;
            this.isPtzActive = true;
            selectQualityTab(4);
        } else {
            this.operationState = 20;
            hideSecondToolbar();
            this.isPtzActive = false;
            this.selectedMonitor.monitor.isPTZCap = false;
            if (this.splitMode == SplitMode.FOUR) {
                showFourWindows();
            } else if (this.splitMode == SplitMode.NINE) {
                showNineView();
            } else if (this.splitMode == SplitMode.HEX) {
                showHexView();
            }
        }
        updateLayoutForMode();
    }

    /**
     * Turns digital zoom off when it is on, and otherwise on. Turning it off zooms out and
     * restores the grid unless PTZ is active, since PTZ needs the single view. Turning it on shows
     * the focused tile alone and enables zoom on its Monitor.
     */
    private void toggleDigitalZoom() {
        if (this.isZoomed) {
            this.selectedMonitor.monitor.setZoomOut();
            setSettingsSelected(false);
            this.isZoomed = false;
            if (!this.isPtzActive) {
                if (this.splitMode == SplitMode.FOUR) {
                    showFourWindows();
                } else if (this.splitMode == SplitMode.NINE) {
                    showNineView();
                } else if (this.splitMode == SplitMode.HEX) {
                    showHexView();
                }
            }
            this.titleText.setText(R.string.device_liveview);
            return;
        }

        // FOUR uses its own single-view method; every other split mode goes through
        // showSingleFromGrid.
        if (this.splitMode == SplitMode.FOUR) {
            showSingleView();
        } else {
            showSingleFromGrid();
        }

        this.selectedMonitor.monitor.support_zoom = true;
        setSettingsSelected(true);
        this.isZoomed = true;
        this.titleText.setText(R.string.device_liveview_digital_zoom);
    }

    /**
     * Serialises the whole collectDevices list with JsonUtil and stores it under one preference
     * key, replacing the previous value each time.
     */
    private void saveCollectDevList() {
        String str = JsonUtil.toJson(this.collectDevices, 1);
        UserPreferences.getInstance().putStringCommit("str_data_collect_dev_info", str);
    }

    /**
     * Sends ircutConfig to the selected device as a text request: a request line, a blank line
     * (CRLF CRLF), then the XML body. It does nothing when no config is loaded.
     */
    private void applyIrCutConfig() {
        if (this.ircutConfig == null) {
            return;
        }
        // Any pending message 140 is removed and message 130 is queued on uiHandler before the
        // command goes out.
        this.uiHandler.removeMessages(140);
        this.uiHandler.sendEmptyMessage(130);

        // A blank or "0" Sensitivity becomes "25", and the same rule turns SwitchTime into "3". A
        // null field is left null.
        if(ircutConfig.Sensitivity!=null) {
            if (ircutConfig.Sensitivity.length() == 0 || ircutConfig.Sensitivity.equals("0")) {
                ircutConfig.Sensitivity = "25";
            }
        }
        if(ircutConfig.SwitchTime!=null) {
            if (ircutConfig.SwitchTime.length() == 0 || ircutConfig.SwitchTime.equals("0")) {
                ircutConfig.SwitchTime = "3";
            }
        }

        // A single-channel device gets the LightFillingMode path. Otherwise the path uses a
        // channel number one higher than the slot's channel, so channel 2 becomes
        // "/Images/3/IrCutFilter".
        if (((MonitorInfo) this.monitorSlots.get(this.currentIndex)).getChannelSize() == 1) {
            String putUrl = "PUT /Pictures/1/LightFillingMode\r\n\r\n";
            DevicesManage.getInstance().cmd902(this.selectedMonitor.getDid(), putUrl + PutXMLString.getIrcutXML(this.ircutConfig), "PUT /Pictures/1/LightFillingMode");
            return;
        }
        int chaneel = ((MonitorInfo) this.monitorSlots.get(this.currentIndex)).getChannel();
        String putUrl = "PUT /Images/" + (chaneel + 1) + "/IrCutFilter\r\n\r\n";
        DevicesManage.getInstance().cmd902(this.selectedMonitor.getDid(), putUrl + PutXMLString.getIrcutXML(this.ircutConfig), "PUT /Pictures/1/LightFillingMode");
    }

    /**
     * Grid layouts. splitMode holds the current one and splitMode2 the last one passed to
     * switchSplitMode.
     */
    private enum SplitMode {
        ONE,
        FOUR,
        NINE,
        HEX
    }


}
