/*
 * Drives a live-view screen that plays favorite device channels in a 1, 4, 9 or 16 pane grid, in
 * both portrait and landscape. Gestures on the picture area pick a channel, switch between one
 * pane and the grid, or swipe. onClick routes every toolbar button through two switches. The first
 * one handles the favorite and PTZ buttons without throttling, and the second runs only after
 * ClickThrottle allows it. onActivityResult binds channels that another screen picked into
 * monitorSlots. All paths share selectedMonitor, currentIndex, monitorSlots, the two split-mode
 * fields, operationState and isRecording.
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
import com.welteren.gcd10000.widget.MonitorView;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.util.RecordFileWriter;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.model.xmlconfig.IRCUT;
import java.util.ArrayList;
import java.util.List;

/**
 * 实况窗口的片段 此fragment分竖屏和横屏两种状态，在代码中用enterFullScreen()，exitFullScreen()等切换
 */

public class FavLiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {
  private LinearLayout bottomPanel;
  /**
   * Only its getNetworkType() is used here: a value of 2 makes the channel-binding results ask
   * before connecting.
   */
  private NetworkStateHelper channelPopup;
  /** 画质图标（竖屏、横屏） */
  private ImageView qualityIcon, imageSignalSeven;
  /** 云台自动、变倍、调焦按钮（竖屏、横屏） */
  private CheckBox checkBoxOne, checkBoxTwo, checkBoxThree, checkBoxFour, checkBoxFive, checkBoxSix;
  /** 分屏类型图标（竖屏、横屏） */
  private ImageView channelTypeIcon, imageFavIconTwo;
  /** IRCUT灯配置类 */
  private IRCUT ircutConfig;
  private RelativeLayout channelTypePanel;
  /** 当前选中设备信息 */
  private DeviceInfo currentDevice;
  private LinearLayout controlBar;
  private LinearLayout fullScreenRightBar;
  /**
   * Grid layout to return to when leaving single-pane view. Double tap and the rl button compare
   * it against FOUR, NINE and HEX to choose which grid to show again.
   */
  private SplitMode splitMode;
  private MonitorView monitorView;
  private ArrayList<MonitorInfo> monitorList;
  /** 当前点选中的MonitorInfo */
  private MonitorInfo selectedMonitor;
  private ArrayList<MonitorInfo> monitorListFour;
  private RelativeLayout topBar;
  private RelativeLayout channelTypeLayout;
  /**
   * Layout currently on screen. ONE means a single pane is shown even though splitMode still
   * records the grid. rl_channelType cycles it ONE→FOUR→NINE→HEX→ONE.
   */
  private SplitMode splitMode2;
  private RelativeLayout bottomBar;
  private LinearLayout bottomBar2;
  private LinearLayout bottomBarLeft;
  private LinearLayout layoutRootFourteen;
  private LinearLayout layoutRootTwentyNine;
  private LinearLayout bottomBarRight;
  private TextView tv_name, tv_status, tv_tip;
  /** 画质选择面板 */
  private LinearLayout qualityPanel;
  /** 横竖屏标识 */
  private boolean dataReady = false;
  /**
   * Cleared before simulating the back key and set when the orientation button is pressed.
   */
  public boolean isActive = false;
  /**
   * The orientation button clears these one at a time: allowPortrait on the first press,
   * allowLandscape on the next.
   */
  private boolean allowPortrait = true, allowLandscape = true;
  private boolean hidden = false;
  private long lastClickTime = 0L; // 上次点击录像的时间
  private boolean isPtzActive = false; // 云台菜单是否已显示
  /** 切换前的ircut模式 */
  private String currentUrl = "";
  /**
   * Starts at -1, so the first single tap in state 40 always differs from it.
   */
  private int lastPlayedIndex = -1;
  /**
   * currentDid and favoriteName together form the "did&name" prefix of the favorite-file line that
   * cancelling a favorite removes.
   */
  private String currentDid = "";
  /**
   * True while the current layout is a saved favorite: the favorite buttons then offer cancelling
   * instead of naming, and pressing a control button clears it.
   */
  private boolean isEditMode = false;
  private String favoriteName = "";
  /**
   * The record buttons do nothing at all while this is false.
   */
  private boolean canRecord = false;

  /**
   * 分屏模式：1、4、9、16宫格
   */
  private enum SplitMode {
    ONE,
    FOUR,
    NINE,
    HEX
  }

  private boolean isBusy = false;
  /**
   * Starts at 20, and every reset writes 20 again. 30 is the state the rl button leaves PTZ from,
   * and 40 is checked on single tap.
   */
  private int operationState = 20;
  /** 是否正在录像 */
  private boolean isRecording = false;
  private boolean isZoomed = false;
  private boolean isTalking = false;
  /**
   * Passed to toggleAudio as the current state when a sound button is pressed.
   */
  private boolean isAudioDecoding = false;
  /**
   * Capacity 16 covers the largest grid. currentIndex indexes into this list, and most buttons
   * check isMonitorPlaying(currentIndex) before touching it.
   */
  private ArrayList<MonitorInfo> monitorSlots = new ArrayList<>(16);
  private ArrayList<MonitorInfo> cachedMonitors = new ArrayList<>(16);
  /** 当前选中图像在monitorSlots中的Index */
  private int currentIndex = 0;
  private int pageSize = 4;
  /** 画面区域的单击、双击、滑动手势处理 */
  private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
    // Single tap selects the tapped pane. An empty did returns at once. In state 40, tapping a
    // pane other than lastPlayedIndex first resets the tab colors and state to 20. The switch then
    // goes through onChannelSwitched in the four-pane grid and selectChannel otherwise.
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      unregisterRxBus();
      if (TextUtils.isEmpty(selectedMonitor.getDid())) {
        return true;
      }
      if (operationState == 40 && selectedMonitor.getPosition() != lastPlayedIndex) {
        updateTabColors2(0);
        operationState = 20;
        updateLayoutForMode();
      }
      if (splitMode2 == SplitMode.FOUR) {
        onChannelSwitched(currentIndex);
      } else {
        selectChannel(currentIndex);
      }
      updateChannelTitle();
      restorePlayback();
      if (monitorSlots != null) {
        selectedMonitor.isPlaying();
      }

      return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      super.onLongPress(e);
    }

    // Double tap toggles between one pane and the grid in splitMode. While digitally zoomed it is
    // forwarded to the monitor's own listener, and while isPTZCap is set it is ignored. For NINE
    // and HEX, leaving the grid goes through showSingleFromGrid rather than showSingleView.
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      unregisterRxBus();
      if (TextUtils.isEmpty(selectedMonitor.getDid())) {
        return true;
      }
      if (isZoomed) {
        selectedMonitor.monitor.gestureListener.onDoubleTap(e);
        return true;
      }
      if (selectedMonitor.monitor.isPTZCap)// 正处于云台状态，不能弹出页面
      {
        return true;
      }
      if (splitMode == SplitMode.FOUR) {
        if (splitMode2 == SplitMode.ONE)// 当前单通道显示，需要切回多通道
        {
          showFourWindows();
        } else {
          showSingleView();
        }
      } else if (splitMode == SplitMode.NINE) {
        if (splitMode2 == SplitMode.ONE)// 当前单通道显示，需要切回多通道
        {
          showNineView();
        } else {
          showSingleFromGrid();
        }
      } else if (splitMode == SplitMode.HEX) {
        if (splitMode2 == SplitMode.ONE)// 当前单通道显示，需要切回多通道
        {
          showHexView();
        } else {
          showSingleFromGrid();
        }
      }
      restorePlayback();
      return true;
    }

    // Swipe handling and its return value come entirely from handleSwipe.
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return handleSwipe(e1, e2);
    }
  };

  /**
   * Clicks on control buttons in edit mode clear the favorite mark first, whenever
   * isNotControlButton is false for the id.
   */
  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (isEditMode) {
      if (!isNotControlButton(id))
        setFavoriteSelected(false);
    }
    // Nothing in this first switch passes through ClickThrottle. The PTZ cases return right away,
    // while the favorite cases break and then reach the throttled switch, where no case matches
    // them.
    switch (id) {
      // Each PTZ checkbox maps to a tab: auto to 1, focal length or zoom to 2, focus to 3.
      // Pressing an already selected box sends 4 instead. Landscape uses selectPresetTab and
      // portrait uses selectQualityTab.
      case R.id.land_ptz_auto:
        if (!isMonitorPlaying(currentIndex)) return;
        if (!checkBoxFour.isSelected())
          selectPresetTab(1);
        else
          selectPresetTab(4);
        return;
      case R.id.land_ptz_focus:
        if (!isMonitorPlaying(currentIndex)) return;
        if (!checkBoxSix.isSelected())
          selectPresetTab(3);
        else
          selectPresetTab(4);
        return;
      case R.id.land_ptz_focal_length:
        if (!isMonitorPlaying(currentIndex)) return;
        if (!checkBoxFive.isSelected())
          selectPresetTab(2);
        else
          selectPresetTab(4);
        return;
      case R.id.ptz_auto:
        if (!isMonitorPlaying(currentIndex)) return;
        if (!checkBoxOne.isSelected())
          selectQualityTab(1);
        else
          selectQualityTab(4);
        return;
      case R.id.ptz_focus:
        if (!isMonitorPlaying(currentIndex)) return;
        if (!checkBoxThree.isSelected())
          selectQualityTab(3);
        else
          selectQualityTab(4);
        return;
      case R.id.ptz_zoom:
        if (!isMonitorPlaying(currentIndex)) return;
        if (!checkBoxTwo.isSelected())
          selectQualityTab(2);
        else
          selectQualityTab(4);
        return;
      case R.id.land_ll_favo: {
        // The two favorite buttons share this logic for landscape and portrait. For example, did
        // "A" with favorite name "home" removes lines starting "A&home", reloads the ids and
        // clears the mark. Cancel does nothing.
        if (isEditMode) {
          // 已收藏：弹出取消收藏确认
          new AlertDialog.Builder(activity)
              .setTitle(getString(R.string.device_mycollect_cancel_collect))
              .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  RecordFileWriter.removeLinesWithPrefix(activity, RecordFileWriter.favoriteFile, currentDid + "&" + favoriteName);
                  loadFavoriteIds();
                  setFavoriteSelected(false);
                }
              })
              .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
              }).show();
        } else {
          // 未收藏：弹出命名对话框
          showFavoriteDialog("");
        }
        break;
      }
      case R.id.ll_port_favo: {
        if (isEditMode) {
          // 已收藏：弹出取消收藏确认
          new AlertDialog.Builder(activity)
              .setTitle(getString(R.string.device_mycollect_cancel_collect))
              .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  RecordFileWriter.removeLinesWithPrefix(activity, RecordFileWriter.favoriteFile, currentDid + "&" + favoriteName);
                  loadFavoriteIds();
                  setFavoriteSelected(false);
                }
              })
              .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
              }).show();
        } else {
          // 未收藏：弹出命名对话框
          showFavoriteDialog("");
        }
        break;
      }
    }
    // Everything below is skipped when ClickThrottle reports a rapid repeat click.
    if (ClickThrottle.isRapidClick()) return;
    switch (id) {
      // 上半部分控制
      case R.id.land_iv_back:
      case R.id.iv_left_back:
        isActive = false;
        // The back press is sent to the activity's onKeyDown with a null event, so that handler
        // must not read the event.
        getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);// 模拟返回键
        break;
      case R.id.img_collect:
      case R.id.img_collect_land:
        showCancelCollectDialog();
        break;
      case R.id.ll_port_back:
      case R.id.land_ll_back:
        if (!isMonitorPlaying(currentIndex)) {
          return;
        }
        // IPC devices get a toast here instead of returnToLive. The playback buttons below apply
        // the same rule.
        if (monitorSlots.get(currentIndex).getDeviceInfo().isIPC()) {
          ToastUtil2.showToast(getContext(), getString(R.string.mirror_toast_unsupport));
          return;
        }
        returnToLive();
        break;
      case R.id.land_rl_capture:
      case R.id.rl_capture: {
        // registerRxBus runs before the capability checks, so it happens even when the toast path
        // returns.
        registerRxBus();
        if (!hasVideo()) {
          ToastUtil2.showToast(activity, getString(R.string.device_liveview_no_support));
          return;
        }
        if (isMonitorPlaying(currentIndex)) {
          MonitorInfo monitorInfo = selectedMonitor;
          // A snapshot is shown only once a YUV frame exists. It is converted to a bitmap of
          // m_width by m_height and passed on with the did, slot index and nickname.
          if (monitorInfo.monitor.m_yuvDatas != null) {
            showSnapshotResult(activity, monitorInfo.getDid(), currentIndex,
                Monitor.convertBitmap(monitorInfo.monitor.m_yuvDatas,
                    monitorInfo.monitor.m_width,
                    monitorInfo.monitor.m_height),
                monitorInfo.getNickName());
          }
        }
        break;
      }
      case R.id.land_rl_record:
      case R.id.rl_record: {
        registerRxBus();
        if (!hasVideo()) {
          ToastUtil2.showToast(activity, getString(R.string.device_liveview_no_support));
          return;
        }
        if (!isMonitorPlaying(currentIndex)) {
          return;
        }
        if (!canRecord) {
          return;
        }
        // 3秒内重复点击录像不处理
        long currentClickTime = System.currentTimeMillis();
        long timeInterval = currentClickTime - lastClickTime;
        if (timeInterval > 0 && timeInterval < 3000) return;
        lastClickTime = currentClickTime;
        toggleRecording();
        break;
      }
      case R.id.land_rl_sound:
      case R.id.rl_sound: {
        registerRxBus();
        if (!hasVideo()) {
          ToastUtil2.showToast(activity, getString(R.string.device_liveview_no_support));
          return;
        }
        // A missing DeviceInfo quietly does nothing. A device without audio gets a toast before
        // the playing check is even reached.
        DeviceInfo deviceInfo = selectedMonitor.getDeviceInfo();
        if (deviceInfo == null) return;
        if (!deviceInfo.isAudio()) {
          ToastUtil2.showToast(getActivity(), getResources().getString(R.string.str63));
          return;
        }
        if (!isMonitorPlaying(currentIndex)) return;
        toggleAudio(isAudioDecoding);
        break;
      }
      case R.id.land_rl_ptz:
      case R.id.rl_ptz: {
        if (!isMonitorPlaying(currentIndex)) {
          return;
        }
        // 支持云台
        if (currentDevice != null && !currentDevice.isSupporPermission("4")) {
          return;
        }
        if (id == R.id.rl_ptz) {
          togglePtzControl();
        } else {
          togglePtzControlInFullScreen();
        }
        break;
      }
      case R.id.ll_zoom_out:
      case R.id.land_ll_zoom_out:
        if (!isMonitorPlaying(currentIndex))
          return;
        // Digital zoom cannot be toggled while recording. Layout, quality and IR-cut changes have
        // the same guard.
        if (isRecording) {
          ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
          return;
        }
        toggleDigitalZoom();
        break;
      case R.id.land_rl_playback:
      case R.id.rl_playback:
        if (!isMonitorPlaying(currentIndex))
          return;
        // IPC 设备不支持回放
        if (monitorSlots.get(currentIndex).getDeviceInfo().isIPC()) {
          ToastUtil2.showToast(getContext(), getString(R.string.mirror_toast_unsupport));
          return;
        }
        returnToLive();
        break;
      case R.id.land_rl_channelType:
        if (isRecording) {
          ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
          return;
        }
        // Landscape layout picking resets the state to 20 and swaps the right-side control bars
        // for the split panel and bottomBar2.
        operationState = 20;
        updateLayoutForMode();
        channelTypePanel.setVisibility(View.VISIBLE);
        controlBar.setVisibility(View.GONE);
        fullScreenRightBar.setVisibility(View.GONE);
        bottomBar2.setVisibility(View.VISIBLE);
        break;
      case R.id.rl_channelType:
        if (isRecording) {
          ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
          return;
        }
        registerRxBus();
        // Each press moves to the next layout and sets the matching icon on both the portrait and
        // landscape images, so they stay in step.
        if (splitMode2 == SplitMode.ONE) {
          setSplitMode(SplitMode.FOUR);
          channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_4));
          imageFavIconTwo.setBackground(getResources().getDrawable(R.drawable.liveview_split_4));
        } else if (splitMode2 == SplitMode.FOUR) {
          setSplitMode(SplitMode.NINE);
          channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_9));
          imageFavIconTwo.setBackground(getResources().getDrawable(R.drawable.liveview_split_9));
        } else if (splitMode2 == SplitMode.NINE) {
          setSplitMode(SplitMode.HEX);
          channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_16));
          imageFavIconTwo.setBackground(getResources().getDrawable(R.drawable.liveview_split_16));
        } else if (splitMode2 == SplitMode.HEX) {
          setSplitMode(SplitMode.ONE);
          channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
          imageFavIconTwo.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
        }
        break;
      case R.id.land_btn_split_1:
        // Tapping the layout already on screen is a no-op, which avoids rebuilding the panes.
        if (splitMode2 != SplitMode.ONE) {
          setSplitMode(SplitMode.ONE);
        }
        break;
      case R.id.land_btn_split_4:
        if (splitMode2 != SplitMode.FOUR) {
          setSplitMode(SplitMode.FOUR);
        }
        break;
      case R.id.land_btn_split_9:
        if (splitMode2 != SplitMode.NINE) {
          setSplitMode(SplitMode.NINE);
        }
        break;
      case R.id.land_btn_split_16:
        if (splitMode2 != SplitMode.HEX) {
          setSplitMode(SplitMode.HEX);
        }
        break;
      case R.id.land_rl_quality:
        if (!isMonitorPlaying(currentIndex))
          return;
        if (isRecording) {
          ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
          return;
        }
        // After opening the panel this case falls through into rl_quality, which checks playback
        // again and toggles the quality mode of the slot at currentIndex.
        channelTypePanel.setVisibility(View.VISIBLE);
        controlBar.setVisibility(View.GONE);
        fullScreenRightBar.setVisibility(View.GONE);
      case R.id.rl_quality:
        if (!isMonitorPlaying(currentIndex))
          return;
        toggleQualityMode(monitorSlots.get(currentIndex));
        break;
      case R.id.land_rl_ircut:
        if (!isMonitorPlaying(currentIndex))
          return;
        if (isRecording) {
          ToastUtil2.showToast(activity, getString(R.string.device_liveview_recording));
          return;
        }
        // This falls through into rl_ircut, the same way the landscape quality button does.
        channelTypePanel.setVisibility(View.VISIBLE);
        controlBar.setVisibility(View.GONE);
        fullScreenRightBar.setVisibility(View.GONE);
      case R.id.rl_ircut: {
        if (!isMonitorPlaying(currentIndex))
          return;
        String did = monitorSlots.get(currentIndex).getDid();
        // Dids with this prefix, and single-channel devices without isDoubleIrcut, get an
        // unsupported toast. A device not found in FList passes on as null to
        // requestDeviceCapability.
        if (did.startsWith("p6s---")) {
          ToastUtil2.showToast(activity, getString(R.string.mirror_toast_unsupport));
          return;
        }
        DeviceInfo devInfo = FList.getInstance().getDeviceInfoById(did);
        if (devInfo != null && devInfo.getChannelSize() == 1 && !devInfo.isDoubleIrcut) {
          ToastUtil2.showToast(activity, getString(R.string.mirror_toast_unsupport));
          return;
        }
        requestDeviceCapability(monitorSlots.get(currentIndex), devInfo);
        break;
      }
      case R.id.land_tv_ircut_normal:
      case R.id.tv_ircut_normal:
        // ircutConfig is dereferenced without a check, so it must already be set before these
        // buttons can be pressed. The previous Mode is saved into currentUrl before being
        // overwritten. Tabs 0, 1 and 2 match PowerSaving, Warning and AlwayLight.
        currentUrl = ircutConfig.Mode;
        ircutConfig.Mode = "PowerSaving";
        updateTabColors2(0);
        applyIrCutConfig();
        break;
      case R.id.land_tv_ircut_color:
      case R.id.tv_ircut_color:
        currentUrl = ircutConfig.Mode;
        ircutConfig.Mode = "Warning";
        updateTabColors2(1);
        applyIrCutConfig();
        break;
      case R.id.land_tv_ircut_intelli:
      case R.id.tv_ircut_intelli:
        currentUrl = ircutConfig.Mode;
        ircutConfig.Mode = "AlwayLight";
        updateTabColors2(2);
        applyIrCutConfig();
        break;
      case R.id.rl_orientation:
        ((MainActivity) getActivity()).unsubscribeRxBus();
        isActive = true;
        // dataReady flips on every press. The first press sets it and clears allowPortrait, the
        // next resets it and clears allowLandscape.
        if (!dataReady) {
          dataReady = true;
          allowPortrait = false;
        } else {
          dataReady = false;
          allowLandscape = false;
        }
        break;
      case R.id.tv_quality_high:
      case R.id.land_tv_quality_high:
        if (!isMonitorPlaying(currentIndex))
          return;
        // Quality 6 is HD, 1 is the distinct level and 5 is smooth. Pressing the level already in
        // use returns early. Only the HD path also recolors the tabs and calls
        // lowerFirstSixQuality before setQuality.
        if (selectedMonitor.getQuality() == 6)
          return;
        updateTabColors(6);
        lowerFirstSixQuality();
        setQuality(6);
        qualityIcon.setBackgroundResource(R.drawable.quality_hd);
        imageSignalSeven.setBackgroundResource(R.drawable.quality_hd);
        qualityPanel.setVisibility(View.GONE);
        registerRxBus();
        uiHandler.sendEmptyMessage(130);
        break;
      case R.id.tv_quality_mid:
      case R.id.land_tv_quality_mid:
        if (!isMonitorPlaying(currentIndex))
          return;
        if (selectedMonitor.getQuality() == 1)
          return;
        setQuality(1);
        qualityIcon.setBackgroundResource(R.drawable.quality_distinct);
        imageSignalSeven.setBackgroundResource(R.drawable.quality_distinct);
        qualityPanel.setVisibility(View.GONE);
        registerRxBus();
        uiHandler.sendEmptyMessage(130);
        break;
      case R.id.tv_quality_low:
      case R.id.land_tv_quality_low:
        if (!isMonitorPlaying(currentIndex))
          return;
        if (selectedMonitor.getQuality() == 5)
          return;
        setQuality(5);
        qualityIcon.setBackgroundResource(R.drawable.quality_smooth);
        imageSignalSeven.setBackgroundResource(R.drawable.quality_smooth);
        qualityPanel.setVisibility(View.GONE);
        registerRxBus();
        uiHandler.sendEmptyMessage(130);
        break;
      case R.id.rl:
        // Taps on the picture background are ignored while either of the two root layouts is
        // shown. In state 30 the tap leaves PTZ: it clears isPtzActive and isPTZCap and returns
        // multi-channel devices to the grid in splitMode.
        if (layoutRootFourteen.getVisibility() == View.VISIBLE || layoutRootTwentyNine.getVisibility() == View.VISIBLE)
          return;
        registerRxBus();
        if (operationState == 30) {
          hideFirstToolbar();
          isPtzActive = false;
          operationState = 20;
          selectedMonitor.monitor.isPTZCap = false;
          if (selectedMonitor.getChannelSize() > 1) {
            if (splitMode == SplitMode.FOUR) {
              showFourWindows();
            } else if (splitMode == SplitMode.NINE) {
              showNineView();
            } else if (splitMode == SplitMode.HEX) {
              showHexView();
            }
          }
          updateLayoutForMode();
        }
        break;
      default:
        break;
    }
  }

  /**
   * A hidden fragment ignores rotation. The four-pane grid uses the plain enter and exit methods,
   * while the other modes use their own variants. Message 14000 is posted to uiHandler on every
   * visible rotation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (hidden) return;
    int orientation = newConfig.orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (splitMode == SplitMode.FOUR) {
        enterFullScreen();
      } else {
        enterFullScreenSwapped();
      }
    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      if (splitMode == SplitMode.FOUR) {
        exitFullScreen();
      } else {
        exitFullScreenByMode();
      }
    }
    uiHandler.sendEmptyMessage(14000);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (data == null) {
      return;
    }
    switch (requestCode) {
      // For a single picked channel, any other slot already playing the same did and channel is
      // closed and cleared first, so the channel never shows twice. For example, if slot 2 plays
      // device X channel 1 and the user picks X channel 1 for slot 0, slot 2 is emptied and slot 0
      // is bound.
      case 11000:
        ChannelInfo channelInfo = (ChannelInfo) data.getExtras().get("singleInfo");
        String did = channelInfo.getDid();
        int channel = channelInfo.getChannel();
        int nChannelCount = monitorSlots.size();
        if (nChannelCount > 0) {
          for (int i = 0; i < nChannelCount; i++) {
            MonitorInfo monitorBean = monitorSlots.get(i);
            String strDid = monitorBean.getDid();
            int nChannel = monitorBean.getChannel();
            if (strDid != null && strDid.equals(did) && nChannel == channel) {
              closeMonitor(monitorBean, true);
              monitorBean.clear();
              monitorSlots.set(i, monitorBean);
              break;
            }
          }
        }
        if (did != null && did.length() > 0 && isEditMode)
          setFavoriteSelected(false);
        // 网络类型为2且尚未确认时，先弹出连接网络提示
        if (2 == channelPopup.getNetworkType()) {
          // The dialog cannot be dismissed by tapping outside it. OK binds the channel to
          // currentIndex and sets isLoaded, so later results skip the prompt. Cancel binds
          // nothing.
          if (!((MainActivity) activity).isLoaded) {
            new android.app.AlertDialog.Builder(activity)
                .setTitle(getString(R.string.common_connect_network_title))
                .setMessage(getString(R.string.common_connect_network_msg))
                .setPositiveButton(getString(R.string.common_ok),
                    (dialog, which) -> {
                      bindMonitor(currentIndex, did, channel, channelInfo.getName(), channelInfo.getNickName(),
                          channelInfo.getChannelSize());
                      ((MainActivity) activity).isLoaded = true;
                    })
                .setNegativeButton(getString(R.string.common_cancel),
                    (dialog, which) -> {
                    })
                .setCancelable(false)
                .show();
            return;
          }
        }
        bindMonitor(currentIndex, did, channel, channelInfo.getName(), channelInfo.getNickName(),
            channelInfo.getChannelSize());
        break;
      case 12000:
        // The panes are reset only when monitorList has entries. The first channel's favoName then
        // decides the favorite mark, and an empty list leaves the mark unchanged.
        if (!monitorList.isEmpty())
        {
          if (splitMode == SplitMode.FOUR) {
            resetMonitors(false, false);
          } else {
            resetMonitorsForMode(false, splitMode, false);
          }
        }
        List<ChannelInfo> channelInfos = (List<ChannelInfo>) data.getSerializableExtra("channelInfos");
        if (channelInfos.size() > 0) {
          String temp = channelInfos.get(0).favoName;
          if (temp.length() > 0) {
            favoriteName = temp;
            setFavoriteSelected(true);
          } else {
            setFavoriteSelected(false);
          }
        }
        // 网络类型为2且尚未确认时，先弹出连接网络提示
        if (2 == channelPopup.getNetworkType()) {
          if (!((MainActivity) activity).isLoaded) {
            // The list is copied into a final local so the OK lambda can apply it after the dialog
            // closes.
            final List<ChannelInfo> _channelInfos = channelInfos;
            new android.app.AlertDialog.Builder(activity)
                .setTitle(getString(R.string.common_connect_network_title))
                .setMessage(getString(R.string.common_connect_network_msg))
                .setPositiveButton(getString(R.string.common_ok),
                    (dialog, which) -> {
                      applyChannelList(_channelInfos);
                      ((MainActivity) activity).isLoaded = true;
                    })
                .setNegativeButton(getString(R.string.common_cancel),
                    (dialog, which) -> {
                    })
                .setCancelable(false)
                .show();
            return;
          }
        }
        applyChannelList(channelInfos);
        break;
    }
  }

}
