/*
 * Shows live video for favorited camera channels as tiles in one, four, nine or sixteen-way
 * splits, pages through them, and lets a playing tile be dragged onto a delete area to close it.
 * Each channel-list entry point clears the shared lists, then buildMonitorList fills
 * cachedMonitors, monitorList copies it, and the split setup fills monitorSlots. currentIndex
 * picks the tile whose MonitorInfo becomes selectedMonitor and whose device becomes currentDev,
 * which the toolbar, collect icon and recording methods then read. playChannelList also registers
 * AV listeners, opens streams grouped by device, and starts one repeating refresh timer.
 */
package com.megvii.cubelive.fragment;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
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
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.view.ChannelGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Fragment state is spread over many fields, so most methods need the channel list loaded and
 * selectedMonitor set before they run.
 */
public class FavLiveViewFragment extends BaseFragment implements
		View.OnClickListener, IAVListener {

	private RelativeLayout m_topBarRela;
	private RelativeLayout m_cameraName;
	private RelativeLayout m_bottomBarRela;
	private RelativeLayout audioPanelRight;
	private RelativeLayout l_ptzLayout;
	private RelativeLayout l_voiceLeftBtn;
	private RelativeLayout l_voiceRightBtn;
	private RelativeLayout l_focusOperateLayout;
	private RelativeLayout h_bottomBarLinea2;
	private RelativeLayout activePanel;
	private RelativeLayout dragView;
	private RelativeLayout recordActive;
	private RelativeLayout recordActive2;
	private LinearLayout h_bottomBarLinea;
	private LinearLayout l_fullFuncLayout;
	private LinearLayout l_funcBarLayout;
	private LinearLayout l_leftOperateLayout;
	private LinearLayout h_bottomBarLinea1;
	private LinearLayout h_bottomBarLinea3;
	private LinearLayout l_channelBarLayout;
	private LinearLayout l_ptzOperateLayout;
	private LinearLayout l_cruiseLayout;
	private LinearLayout delete_area;
	private ImageView l_takePicImgv;
	private ImageView l_takePicImgv2;
	private CheckBox h_switchVoice;
	private ImageView switch_recording2;
	private ImageView switch_ircut2;
	private TextView l_hiTempTV;
	private TextView l_midTempTV;
	private TextView l_lowTempTV;
	private TextView h_hiTempTV;
	private TextView h_midTempTV;
	private TextView h_lowTempTV;
	private TextView top_name_tv;
	private TextView top_status_tv2;

	private CheckBox h_switchCruise;
	private CheckBox h_switchPreset;
	private CheckBox h_switchFocus;

	private ImageView l_collect_left_btn;
	private ImageView l_collect_right_btn;
	private LinearLayout l_bottomTitleLayout;
	private DeviceInfo currentDev;
	private ImageView switch_recording;
	private ImageView switch_ircut1;

	private TextView timeDay;

	private RelativeLayout l_bottomBackBtnLayout;

	private RelativeLayout l_cameraName;

	private ImageView delete_camera_img;
	private GestureDetector gestureDetector;

	private LinearLayout.LayoutParams originalLayoutParams;
	private LinearLayout.LayoutParams layoutParams;
	private SplitMode splitMode;
	/**
	 * Copy of cachedMonitors, refilled every time a channel list is applied.
	 */
	private ArrayList<MonitorInfo> monitorList;
	/**
	 * Monitors whose streams were opened by playChannelList; cleared on every reload.
	 */
	private ArrayList<MonitorInfo> playingMonitors;
	private ArrayList<MonitorInfo> backupMonitors;
	private MonitorView monitorView;
	private MonitorInfo selectedMonitor;
	private Timer refreshTimer;
	private AnimationDrawable loadingAnimation;
	/**
	 * Raw screen coordinates where a drag began; each ACTION_MOVE measures its offset from these.
	 */
	private int dragStartX;
	private int dragStartY;

	public boolean isPageActive = false;
	private boolean firstShow = true;
	private boolean autoPlay = true;
	private boolean isFullScreen = false;
	private boolean isPtzActive = false;
	private int currentPage = 0;
	/**
	 * Reused buffer for getLocationOnScreen, so dragging allocates no new array per move event.
	 */
	private int[] screenLocation = new int[2];
	/**
	 * Screen Y threshold for the delete area: a dragged tile whose top edge is above this value
	 * counts as over the delete area.
	 */
	private int displayIndex = 0;
	private boolean isRecording = false;
	/**
	 * Initial capacity 16 matches the largest split, so a full sixteen-tile page never has to grow
	 * the list.
	 */
	private ArrayList<MonitorInfo> monitorSlots = new ArrayList<>(16);
	private ArrayList<MonitorInfo> cachedMonitors = new ArrayList<>(16);
	private int currentIndex = 0;
	/**
	 * Upper bound for currentIndex in switchPage and switchPageByMode; forward paging is clamped
	 * to pageSize - 1.
	 */
	private int pageSize = 4;

	/**
	 * FOUR, NINE and HEX match the 4, 9 and 16 tile counts used by updatePageIndicator and the
	 * grid-size checks.
	 */
	private enum SplitMode {
		ONE, FOUR, NINE, HEX
	}

	/**
	 * 20 is both the initial value and the value unregisterRxBus restores when it leaves
	 * full-screen PTZ mode.
	 */
	private int operationState = 20;
	private int lastClickIndex = 0;

	/**
	 * True while touches on a monitor are treated as dragging a tile instead of being passed to
	 * the gesture detector.
	 */
	private boolean isDragging = false;
	/**
	 * True while the dragged tile sits over the delete area, so the area's colour and icon change
	 * only when the tile crosses in or out.
	 */
	private boolean isDragging2 = false;
	private List<CollectDevListInfo> collectListInfos;

	/**
	 * Set when a tap moves the selection to a different tile; cleared whenever paging hits the
	 * first or last index.
	 */
	private boolean isSwitchingChannel = false;

	/**
	 * Both hide methods end with onToggleStub(false) and a null activePanel, so afterwards no
	 * panel is tracked as open.
	 */
	private void hideFirstToolbar() {
		h_bottomBarLinea1.setVisibility(View.GONE);
		h_switchVoice.setSelected(false);
		l_fullFuncLayout.setVisibility(View.GONE);
		h_switchCruise.setSelected(false);
		l_ptzLayout.setVisibility(View.GONE);
		onToggleStub(false);
		activePanel = null;
	}

	private void hideSecondToolbar() {
		l_ptzOperateLayout.setVisibility(View.GONE);
		h_switchFocus.setSelected(false);
		l_cruiseLayout.setVisibility(View.GONE);
		h_switchPreset.setSelected(false);
		l_focusOperateLayout.setVisibility(View.GONE);
		onToggleStub(false);
		activePanel = null;
	}

	/**
	 * direction 0 pages back and 1 pages forward. currentIndex is changed first and then clamped.
	 * For example, index 3 with pageSize 4 moving forward becomes 4, is reset to 3, and returns
	 * without redrawing.
	 */
	private void switchPage(int direction) {
		switch (direction) {
		case 0:
			currentIndex--;
			if (currentIndex < 0) {
				setCurrentIndex(0);
				isSwitchingChannel = false;
				return;
			}
			updateVisibleMonitors();
			showSingleView();
			break;
		case 1:
			currentIndex++;
			if (currentIndex >= pageSize) {
				setCurrentIndex(pageSize - 1);
				isSwitchingChannel = false;
				return;
			}
			updateVisibleMonitors();
			showSingleView();
			break;
		default:
			break;
		}
	}

	/**
	 * Same clamping as switchPage, but it redraws only in NINE or HEX mode; in ONE or FOUR mode
	 * only the index moves.
	 */
	private void switchPageByMode(int direction) {
		switch (direction) {
		case 0:
			currentIndex--;
			if (currentIndex < 0) {
				setCurrentIndex(0);
				isSwitchingChannel = false;
				return;
			}
			if (splitMode == SplitMode.NINE) {
				// Visible monitors are reloaded only when there are more slots than one grid holds
				// (9 here, 16 below); otherwise the single tile is shown from the grid already
				// built.
				if (monitorSlots.size() > 9) {
					updateVisibleMonitors();
				}
				showSingleFromGrid();
			} else if (splitMode == SplitMode.HEX) {
				if (monitorSlots.size() > 16) {
					updateVisibleMonitors();
				}
				showSingleFromGrid();
			}
			break;
		case 1:
			currentIndex++;
			if (currentIndex >= pageSize) {
				setCurrentIndex(pageSize - 1);
				isSwitchingChannel = false;
				return;
			}
			if (splitMode == SplitMode.NINE) {
				if (monitorSlots.size() > 9) {
					updateVisibleMonitors();
				}
				showSingleFromGrid();
			} else if (splitMode == SplitMode.HEX) {
				if (monitorSlots.size() > 16) {
					updateVisibleMonitors();
				}
				showSingleFromGrid();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * collectListInfos must already be loaded. If it is empty, the back key goes to the activity;
	 * otherwise the favorites are reloaded.
	 */
	private void handleBack() {
		if (collectListInfos.size() == 0) {
			getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		} else {
			loadCollectList();
		}
	}

	/**
	 * Acts only when flag is false. The false value goes to both the monitor and switchPlayState,
	 * and the view keyed 18000 at the monitor's position is hidden.
	 */
	private void stopRecording(boolean flag) {
		if (!flag) {
			selectedMonitor.setRecording(flag);
			switchPlayState(flag);
			isRecording = false;
			monitorView.setViewVisibility(18000, View.GONE,
					selectedMonitor.getPosition());
		}
	}

	/**
	 * Highlights one pair of labels in the primary colour and sets the rest to -1, which is opaque
	 * white as an ARGB int. Indexes 0, 4 and 5 highlight l_mid and l_hi; 1 to 3 highlight h_mid
	 * and h_hi; 6 highlights both low labels. Any other index changes nothing.
	 */
	private void updateTabColors(int index) {
		int color = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
		switch (index) {
		case 0:
		case 4:
		case 5:
			l_midTempTV.setTextColor(color);
			h_midTempTV.setTextColor(-1);
			h_lowTempTV.setTextColor(-1);
			l_hiTempTV.setTextColor(color);
			h_hiTempTV.setTextColor(-1);
			l_lowTempTV.setTextColor(-1);
			break;
		case 1:
		case 2:
		case 3:
			l_midTempTV.setTextColor(-1);
			h_midTempTV.setTextColor(color);
			h_lowTempTV.setTextColor(-1);
			l_hiTempTV.setTextColor(-1);
			h_hiTempTV.setTextColor(color);
			l_lowTempTV.setTextColor(-1);
			break;
		case 6:
			l_midTempTV.setTextColor(-1);
			h_midTempTV.setTextColor(-1);
			h_lowTempTV.setTextColor(color);
			l_hiTempTV.setTextColor(-1);
			h_hiTempTV.setTextColor(-1);
			l_lowTempTV.setTextColor(color);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false after sending a back key when no favorites remain, so callers can stop before
	 * using an empty list.
	 */
	private boolean reloadCollectList() {
		collectListInfos = loadCollectDevices();
		if (collectListInfos.size() == 0) {
			getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * If a view is missing, the exception is swallowed, so controls after the failing line keep
	 * their previous state.
	 */
	private void updateDeviceControls() {
		try {
			if (currentDev == null) {
				return;
			}
			// IR-cut switches are enabled only for devices that are both IPC and double IR-cut;
			// all other devices get the disabled drawable.
			if (currentDev.isDoubleIrcut && currentDev.isIPC()) {
				m_bottomBarRela.setEnabled(true);
				switch_ircut1.setBackgroundResource(R.drawable.liveview_ircut);
				audioPanelRight.setEnabled(true);
				switch_ircut2.setBackgroundResource(R.drawable.liveview_ircut);
			} else {
				m_bottomBarRela.setEnabled(false);
				switch_ircut1
						.setBackgroundResource(R.drawable.liveview_ircut_not);
				audioPanelRight.setEnabled(false);
				switch_ircut2
						.setBackgroundResource(R.drawable.liveview_ircut_not);
			}
			// The voice and snapshot buttons share one condition: only IPC devices with two-way
			// audio enable them.
			if (currentDev.isTwoWayAudio() && currentDev.isIPC()) {
				l_voiceLeftBtn.setEnabled(true);
				l_voiceRightBtn.setEnabled(true);
				l_takePicImgv2.setEnabled(true);
				l_takePicImgv.setEnabled(true);
			} else {
				l_voiceLeftBtn.setEnabled(false);
				l_voiceRightBtn.setEnabled(false);
				l_takePicImgv2.setEnabled(false);
				l_takePicImgv.setEnabled(false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Does something only in full screen. It restores the standard bottom bar, clears PTZ
	 * capability on the selected monitor, and reselects quality tab 4. selectedMonitor must be
	 * non-null here.
	 */
	public void unregisterRxBus() {
		if (isFullScreen) {
			operationState = 20;
			h_bottomBarLinea.setVisibility(View.VISIBLE);
			h_bottomBarLinea2.setVisibility(View.GONE);
			l_funcBarLayout.setVisibility(View.VISIBLE);
			selectedMonitor.monitor.isPTZCap = false;
			isPtzActive = false;
			selectQualityTab(4);
		}
	}

	public void showRecordingActive() {
		switch_recording.setBackgroundResource(R.drawable.liveview_recording_sel);
		switch_recording2.setBackgroundResource(R.drawable.liveview_recording_sel);
	}

	public void showRecordingIdle() {
		// A running loading animation is stopped first, so the idle drawable is not left
		// animating.
		if (loadingAnimation != null && loadingAnimation.isRunning()) {
			loadingAnimation.stop();
		}
		switch_recording.setBackgroundResource(R.drawable.liveview_recording);
		switch_recording2.setBackgroundResource(R.drawable.liveview_recording);
		recordActive.setSelected(false);
		recordActive2.setSelected(false);
	}

	/**
	 * A channel counts as collected when an entry has the current device id and a channel equal to
	 * currentIndex, the tile index. If currentDev is null and the list is non-empty, the exception
	 * is logged and the icons stay as they were.
	 */
	public void updateCollectIcon() {
		try {
			boolean isCollected = false;
			if (collectListInfos != null && collectListInfos.size() > 0) {
				for (CollectDevListInfo info : collectListInfos) {
					if (info.getDid().equals(currentDev.getDid())
							&& info.getChannel() == currentIndex) {
						isCollected = true;
						break;
					}
				}
			}
			if (isCollected) {
				l_collect_left_btn
						.setImageResource(R.drawable.ic_collect_select);
				l_collect_right_btn
						.setImageResource(R.drawable.ic_collect_select);
			} else {
				l_collect_left_btn
						.setImageResource(R.drawable.ic_collect_no_select);
				l_collect_right_btn
						.setImageResource(R.drawable.ic_collect_no_select);
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * Empty or null input returns before anything is cleared. Otherwise the index and all four
	 * lists are reset and the list is rebuilt in a four-split layout, whatever splitMode is.
	 */
	private void applyChannelList(List<ChannelInfo> channels) {
		if (channels == null || channels.size() == 0) {
			return;
		}
		setCurrentIndex(0);
		cachedMonitors.clear();
		monitorSlots.clear();
		playingMonitors.clear();
		monitorList.clear();

		buildMonitorList(channels);
		monitorList.addAll(cachedMonitors);

		// Read before clearLiveViews, because clearing changes the size this test depends on.
		boolean isSinglePlay = FList.getInstance().getLiveViewsSize() == 1;
		FList.getInstance().clearLiveViews();
		setupFourSplitViewWithAdd();
		showPage(isSinglePlay);
	}

	/**
	 * Returns false for a null slot, but index must be inside monitorSlots or get throws.
	 */
	private boolean isMonitorPlaying2(int index) {
		MonitorInfo monitor = monitorSlots.get(index);
		return monitor != null && monitor.isPlaying();
	}

	private void playChannelList(List<ChannelInfo> channels) {
		if (channels == null || channels.size() == 0) {
			return;
		}
		// The saved page is used once and then reset to 0, so a later reload starts from the first
		// index.
		setCurrentIndex(currentPage);
		currentPage = 0;
		cachedMonitors.clear();
		playingMonitors.clear();
		monitorList.clear();
		monitorSlots.clear();

		buildMonitorList(channels);
		monitorList.addAll(cachedMonitors);
		FList.getInstance().clearLiveViews();

		List<MonitorInfo> activeMonitorSlots;
		if (splitMode == SplitMode.FOUR) {
			setupFourSplitViewWithAdd();
			activeMonitorSlots = new ArrayList<>(4);
		} else if (splitMode == SplitMode.NINE) {
			layoutNineFromCache();
			activeMonitorSlots = new ArrayList<>(9);
		} else {
			setupHexSplitView();
			activeMonitorSlots = new ArrayList<>(16);
		}
		// Keeps the selection inside the rebuilt list. With 4 slots, 3 cached monitors and index
		// 5, the index becomes 2.
		if (currentIndex > monitorSlots.size() - 1) {
			setCurrentIndex(cachedMonitors.size() - 1);
		}
		selectedMonitor = monitorSlots.get(currentIndex);

		Monitor monitor = null;
		// Only slots already flagged as playing and having a non-empty device id get their
		// overlays switched and their AV listener registered.
		for (MonitorInfo monitorInfo : monitorSlots) {
			if (monitorInfo.isPlaying()) {
				monitor = monitorInfo.monitor;
				String uid = monitor.getDID();
				if (monitor == null || (TextUtils.isEmpty(uid))) {
					continue;
				}

				monitorView.setViewVisibility(15000, View.GONE,
						monitorInfo.getPosition());
				monitorView.setViewVisibility(16000, View.VISIBLE,
						monitorInfo.getPosition());
				DevicesManage.getInstance().regAVListener(uid,
						monitor.getMchannel(), monitor);
				activeMonitorSlots.add(monitorInfo);
			}
		}

		if (!activeMonitorSlots.isEmpty()) {
			// group the playing channels by device
			List<ChannelGroup> channelGroups = new ArrayList<>(1);
			for (MonitorInfo monitorInfo : activeMonitorSlots) {
				ChannelGroup channelGroup = new ChannelGroup();
				String uid = monitorInfo.getDid();
				DeviceInfo deviceInfo = monitorInfo.getDeviceInfo();
				int channelIndex = monitorInfo.monitor.getMchannel();
				channelGroup.did = uid;
				channelGroup.size = deviceInfo.getChannelSize();
				channelGroup.channels.add(channelIndex);
				channelGroup.isMask = deviceInfo.isOpenMask();

				// contains and indexOf compare with ChannelGroup.equals, so whether channels from
				// one device are merged into one group depends on that method.
				if (channelGroups.contains(channelGroup)) {
					ChannelGroup group = channelGroups.get(channelGroups
							.indexOf(channelGroup));
					group.channels.add(channelIndex);
				} else {
					channelGroups.add(channelGroup);
				}
			}

			for (ChannelGroup channelGroup : channelGroups) {
				// A masked device gets one open request covering all its playing channels. For
				// example, channels 0 and 2 on a four-channel device send
				// buildChannelMask([0,2],4) once, while without a mask the same channels send "0"
				// and "2" separately. A one-channel masked device keeps "0".
				if (channelGroup.isMask) {
					String channelList = "0";
					int channelSize = channelGroup.size;
					if (channelSize > 1) {
						channelList = buildChannelMask(channelGroup.channels,
								channelSize);
					}
					openVideoStreamAsync(channelGroup.did, channelList, 5);
					continue;
				}

				for (int channelIndex : channelGroup.channels) {
					openVideoStreamAsync(channelGroup.did,
							Integer.toString(channelIndex), 5);
				}
			}

			// Playing state is recorded only after the open requests have been issued.
			for (MonitorInfo monitorInfo : activeMonitorSlots) {
				playingMonitors.add(monitorInfo);
				monitorInfo.setPlaying(true);
			}
		}

		if (splitMode == SplitMode.FOUR) {
			updatePageIndicator(4, true);
			// When exactly one channel is playing, the single-tile view is shown in place of the
			// grid.
			if (activeMonitorSlots.size() == 1) {
				showSingleView();
			} else {
				showFourWindows();
			}
		} else if (splitMode == SplitMode.NINE) {
			updatePageIndicator(9, true);
			if (activeMonitorSlots.size() == 1) {
				showSingleFromGrid();
			} else {
				showNineView();
			}
		} else if (splitMode == SplitMode.HEX) {
			updatePageIndicator(16, true);
			if (activeMonitorSlots.size() == 1) {
				showSingleFromGrid();
			} else {
				showHexView();
			}
		}

		// Created only once and then kept across reloads; it first runs after 1000 ms and then
		// every 1500 ms.
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new QualityRefreshTask(), 1000, 1500);
		}
	}

	/**
	 * Clears before the empty check, so empty input leaves every list empty, unlike
	 * applyChannelList.
	 */
	private void loadChannelList(List<ChannelInfo> channels) {
		setCurrentIndex(0);
		cachedMonitors.clear();
		monitorSlots.clear();
		playingMonitors.clear();
		monitorList.clear();
		if (channels == null || channels.size() == 0) {
			return;
		}
		buildMonitorList(channels);
		monitorList.addAll(cachedMonitors);
		FList.getInstance().clearLiveViews();
		if (splitMode == SplitMode.HEX) {
			setupHexSplitView();
		} else if (splitMode == SplitMode.NINE) {
			layoutNineFromCache();
		} else {
			setupFourSplitViewWithAdd();
		}
		showPage(false);
		if (splitMode == SplitMode.HEX) {
			showHexView();
		} else if (splitMode == SplitMode.NINE) {
			showNineView();
		} else if (splitMode == SplitMode.FOUR) {
			showFourWindows();
		} else {
			showSingleView();
		}
	}

	/**
	 * Each monitor gets zoom turned off and a touch handler that selects the tile from its view
	 * id, then either moves it while dragging or passes the event to the gesture detector.
	 */
	private void bindMonitorTouch(List<Monitor> monitors) {
		try {
			for (Monitor monitor : monitors) {
				monitor.support_zoom = false;
				monitor.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// While recording, every touch is taken and only a toast is shown, so the
						// selection cannot change.
						if (isRecording) {
							ToastUtil2.showToast(
									activity,
									getText(R.string.device_liveview_recording)
											.toString());
							return true;
						}
						if (currentIndex >= monitorSlots.size()) {
							return true;
						}
						lastClickIndex = currentIndex;
						// monitor view ids are offset by 14000
						setCurrentIndex(view.getId() - 14000);
						selectedMonitor = monitorSlots.get(currentIndex);
						// Tapping an empty tile puts back the previous selection and leaves
						// full-screen PTZ mode.
						if (TextUtils.isEmpty(selectedMonitor.getDid())) {
							setCurrentIndex(lastClickIndex);
							unregisterRxBus();
							return true;
						}
						if (lastClickIndex != currentIndex) {
							isSwitchingChannel = true;
						}
						if (monitorSlots == null
								|| monitorSlots.size() == 0
								|| monitorSlots.size() < currentIndex + 1) {
							return true;
						}
						currentDev = FList.getInstance()
								.getDeviceInfoById(selectedMonitor.getDid());
						if (isDragging) {
							// With no drag view, the event goes to the gesture detector instead of
							// moving anything.
							if (dragView == null) {
								isDragging = true;
								return gestureDetector.onTouchEvent(event);
							}
							int action = event.getAction();
							// On release the tile's original layout and the delete area's look are
							// restored before any close, and the drag state is cleared either way.
							if (action == MotionEvent.ACTION_UP) {
								dragView.setLayoutParams(originalLayoutParams);
								isDragging = false;
								dragView = null;
								originalLayoutParams = null;
								delete_area.setVisibility(View.GONE);
								delete_area
										.setBackgroundResource(R.color.colorPrimaryNormal);
								delete_camera_img
										.setImageResource(R.drawable.delete_camera_1);
								// released over the delete area: close this monitor
								if (isDragging2) {
									if (isMonitorPlaying2(currentIndex)) {
										setFavoriteSelected(false);
										closeMonitor(selectedMonitor, true);
									}
								}
								isDragging2 = false;
								return true;
							}
							switch (action) {
							case MotionEvent.ACTION_DOWN: {
								break;
							}
							case MotionEvent.ACTION_MOVE:
								int deltaX = (int) event.getRawX()
										- dragStartX;
								int deltaY = (int) event.getRawY()
										- dragStartY;
								// Left and top margins gain the offset while right and bottom lose
								// it, so the tile moves without changing size. A drag of +30 px in
								// X adds 30 to leftMargin and removes 30 from rightMargin.
								layoutParams.leftMargin = originalLayoutParams.leftMargin
										+ deltaX;
								layoutParams.rightMargin = originalLayoutParams.rightMargin
										- deltaX;
								layoutParams.topMargin = originalLayoutParams.topMargin
										+ deltaY;
								layoutParams.bottomMargin = originalLayoutParams.bottomMargin
										- deltaY;
								dragView.setLayoutParams(layoutParams);
								dragView.getLocationOnScreen(screenLocation);
								if (isMonitorPlaying2(currentIndex)) {
									// Only a playing tile can be armed for delete, and the colour
									// changes only when isDragging2 flips, not on every move
									// event.
									if (screenLocation[1] < displayIndex) {
										if (!isDragging2) {
											delete_area
													.setBackgroundColor(Color.RED);
											delete_camera_img
													.setImageResource(R.drawable.delete_camera_2);
											isDragging2 = true;
										}
									} else if (isDragging2) {
										delete_area
												.setBackgroundResource(R.color.colorPrimaryNormal);
										delete_camera_img
												.setImageResource(R.drawable.delete_camera_1);
										isDragging2 = false;
									}
								}
								break;
							default:
								break;
							}
							return true;
						}
						return gestureDetector.onTouchEvent(event);
					}
				});
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * hexIndex is the sixteen-tile page number. For example, currentIndex 20 gives page 1, and
	 * paging back moves the index to 4, keeping the same position within the page.
	 */
	private void switchHexPage(int direction) {
		int hexIndex = currentIndex / 16;
		switch (direction) {
		case 0:
			hexIndex--;
			if (hexIndex >= 0) {
				currentIndex -= 16;
				showHexView();
				if (monitorSlots.size() > 16) {
					refreshPageMonitors(16);
				}
			} else {
				isSwitchingChannel = false;
			}
			break;
		case 1:
			// pageSize / 16 is integer division giving the number of sixteen-tile pages. With
			// pageSize 32, page 0 can advance (0 + 1 < 2) but page 1 cannot.
			if (hexIndex + 1 >= pageSize / 16) {
				isSwitchingChannel = false;
			} else {
				currentIndex += 16;
				showHexView();
				if (monitorSlots.size() > 16) {
					refreshPageMonitors(16);
				}
			}
			break;
		default:
			break;
		}
	}

}
