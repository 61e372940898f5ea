/*
 * Drives a live camera view that lays channel slots out in grids of one, four, nine or sixteen
 * cells, opens video and audio streams for the cells on the current page, and reacts to touches on
 * each cell. monitorList holds the slots of the active grid and playingMonitors the ones whose
 * streams were opened. currentChannel and selectedMonitor mark the focused slot, and paging,
 * dragging and quality changes read and move these together. initData must run first, because it
 * creates the lists that the loading methods clear and fill. It also starts a 20-second offline
 * retry loop, and the first load starts a repeating status timer.
 */
package com.megvii.cubelive.fragment;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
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
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.view.ChannelGroup;
import com.megvii.cubelive.view.PageIndicatorsView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {
	/**
	 * Display strings for the three quality levels, read from resources in initData.
	 */
	private String ldLabel, distinctLabel, hdLabel;
	private SharedPreferences prefs;
	private boolean isPaused = false;
	public boolean isActive = true;
	private boolean isAutoPlay = true;
	private boolean allowPortrait = true;
	private boolean fullScreen = false;
	private boolean isHidden = false;
	private boolean isPtzActive = false;
	/**
	 * Set by the drag handler while a dragged cell is over the delete bar; it stops the bar from
	 * being repainted on every move event and decides on release whether the channel is closed.
	 */
	private boolean isFullscreen = false;
	private boolean isLoaded = false;//是否加载
	private boolean isRecording = false;
	private boolean isAudioDecoding = false;
	private boolean isAudioOn = false;
	private boolean isPageBusy = false;

	private boolean isChannelSelected = false;
	/**
	 * Both PTZ close methods put this back to 20, its starting value.
	 */
	private int controlMode = 20;
	/**
	 * Index into monitorList, so the page is this divided by the cells per page; for example, slot
	 * 6 in a four grid is on page 1.
	 */
	private int currentChannel = 0;//正在播放的通道position
	private int lastPlayPosition = 0;//上一次播放的通道
	private int lastPosition = -1;
	/**
	 * Page totals are derived from this: splitCount / 4, / 9 or / 16 for the matching layout, so
	 * 16 / 4 gives 4 pages.
	 */
	private int splitCount = 4;
	private int previousPosition = 0;
	/**
	 * Screen y above which a dragged cell counts as over the delete bar.
	 */
	private int deleteBarBottom = 0;
	private String cachedToken = "";
	private String favoriteName = "";
	private ArrayList<MonitorInfo> allMonitors;//设备列表通道
	/**
	 * Slots of the grid in use; a cell's position here is what the touch handler derives from its
	 * view id.
	 */
	private ArrayList<MonitorInfo> monitorList = new ArrayList<MonitorInfo>(16);
	private ArrayList<MonitorInfo> tempMonitors;
	private ArrayList<MonitorInfo> spareMonitors;
	/**
	 * Filled by buildMonitorInfos and then copied into allMonitors on each load.
	 */
	private ArrayList<MonitorInfo> newMonitorInfos = new ArrayList<MonitorInfo>(16);
	private ArrayList<MonitorInfo> extraMonitors;
	private ArrayList<MonitorInfo> playingMonitors;//正在播放的通道
	private NetworkStateHelper networkHelper;
	private GestureDetector gestureDetector; //手势
	/**
	 * Buffer reused for getLocationOnScreen during drags; index 1 holds the y coordinate.
	 */
	private int[] locationOnScreen = new int[2];//视图坐标

	private PageIndicatorsView pageIndicator;
	private RelativeLayout channelTypeLayout;
	private RelativeLayout bottomControlLayout;
	private TextView titleText, ircutNormalText, hdText, channelText, dateText;
	private RelativeLayout centerOverlay;
	private RelativeLayout landPlaybackLayout;
	private TextView landIrcutNormalText, landIrcutColorText;
	private LinearLayout controlBar, bottomRow, topRow, toolRow, landToolRow;
	private ImageView collectIcon;
	private ImageView recordIcon, collectIconLand;
	private LinearLayout gridLayout;
	private FrameLayout frameMonitorArea;
	private AnimationDrawable recordAnimation;
	private LinearLayout ptzPanel;
	private RelativeLayout recordLayout;
	private RelativeLayout landModeChangeLayout;
	private LinearLayout deleteCameraBar;
	private ImageView deleteCameraIcon;
	private RelativeLayout bottomPanelLayout, bottomPanel;
	private LinearLayout.LayoutParams itemLayoutParams, originalLayoutParams;
	private RelativeLayout contentLayout;
	private ImageView alarmIcon;
	private MonitorView monitorView;
	private MonitorInfo selectedMonitor;
	private List<CollectDevListInfo> collectDevList;
	/**
	 * The drag handler reads pageCount as the raw y and pageIndex as the raw x from which finger
	 * offsets are measured.
	 */
	private int pageCount;
	private DeviceInfo currentDevice;
	private int pageIndex;
	private int fullHeight;
	private ImageView landRecordIcon;
	/**
	 * Both load methods create this only when it is null, so repeated loads do not stack timers.
	 */
	private Timer refreshTimer;
	private SplitMode layoutMode;

	final Handler pollHandler = new Handler();
	// Periodically retries the playing channels that went offline
	Runnable offlineChecker = new Runnable() {
		@Override
		public void run() {
			// Relies on playingMonitors having been created in initData; every entry still flagged
			// offline is handed to reconnectMonitor.
			for (MonitorInfo info : playingMonitors) {
				if (info.isOffLine) {
					reconnectMonitor(info);
				}
			}
			// Reposting here makes the check repeat every 20000 ms; initData makes the first post
			// with the same delay.
			pollHandler.postDelayed(this, 20000L);
		}
	};

	/**
	 * <pre>
	 *     0. 单屏(放大模式);
	 * 	   1. 四分屏;
	 *     2. 九分屏;
	 *     3. 十六分屏;
	 * </pre>
	 */
	private enum SplitMode {
		ONE, FOUR, NINE, HEX,
	}

	private SlidingMenu slidingMenu;

	public void closePtz() {
		// Assumes selectedMonitor is set; clearing both PTZ flags and hiding the PTZ frame returns
		// the portrait view to control mode 20.
		selectedMonitor.monitor.isPTZCap = false;
		isPtzActive = false;
		frameMonitorArea.setVisibility(View.GONE);
		controlMode = 20;
		selectTab(4);
	}

	public void closeLandPtz() {
		// Does nothing unless fullScreen is set; otherwise it restores the grid, hides the
		// landscape mode panel and shows ptzPanel before clearing the PTZ flags.
		if (fullScreen) {
			controlMode = 20;
			gridLayout.setVisibility(View.VISIBLE);
			landModeChangeLayout.setVisibility(View.GONE);
			ptzPanel.setVisibility(View.VISIBLE);
			selectedMonitor.monitor.isPTZCap = false;
			isPtzActive = false;
			selectTab2(4);
		}
	}

	public boolean isLandscape() {
		// Only an explicit landscape orientation returns true; portrait and any other value, such
		// as undefined, give false.
		int configuration = getResources().getConfiguration().orientation;
		if (configuration == Configuration.ORIENTATION_PORTRAIT) {
			return false;
		} else if (configuration == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		}
		return false;
	}

	public void showRecordingIcon() {
		// Both the portrait and the landscape icon are set, so both orientations show the same
		// recording state.
		recordIcon.setBackgroundResource(R.drawable.liveview_recording_sel);
		landRecordIcon.setBackgroundResource(R.drawable.liveview_recording_sel);
	}

	public void resetRecordingIcon() {
		// The animation is stopped only if it exists and is running, so calling this when no
		// animation was started just resets the icons and selection.
		if (recordAnimation != null && recordAnimation.isRunning()) {
			recordAnimation.stop();
		}
		recordIcon.setBackgroundResource(R.drawable.liveview_recording);
		landRecordIcon.setBackgroundResource(R.drawable.liveview_recording);

		recordLayout.setSelected(false);
		centerOverlay.setSelected(false);
	}

	public void refreshCollectIcon() {
		// Any exception from the collected-state lookup or the views is reported through LogUtil
		// and leaves the icons as they were.
		try {
			if (isCurrentDeviceCollected()) {
				collectIcon.setImageResource(R.drawable.ic_collect_select);
				collectIconLand.setImageResource(R.drawable.ic_collect_select);
			} else {
				collectIcon.setImageResource(R.drawable.ic_collect_no_select);
				collectIconLand.setImageResource(R.drawable.ic_collect_no_select);
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	private void loadChannels(List<ChannelInfo> channels) {
		// Null or empty input leaves every list and the grid untouched.
		if (channels != null && channels.size() != 0) {
			currentChannel = 0;
			newMonitorInfos.clear();
			monitorList.clear();
			playingMonitors.clear();
			allMonitors.clear();
			buildMonitorInfos(channels);
			allMonitors.addAll(newMonitorInfos);
			// Read before clearLiveViews empties the list; when exactly one live view was
			// registered, loadFourGrid switches to the single-cell view.
			final boolean isOneActivity = FList.getInstance().getLiveViewsSize() == 1;
			FList.getInstance().clearLiveViews();
			initFourGrid();
			loadFourGrid(isOneActivity);
		}
	}

	private void setRecordingIcon(boolean val) {
		if (val) {
			showRecordingIcon();
		} else {
			resetRecordingIcon();
		}
	}

	private void reloadChannels(List<ChannelInfo> channels) {
		if (channels == null || channels.size() == 0) {
			return;
		}
		// Restores the previously focused slot, then resets lastPlayPosition so that a later
		// reload starts from slot 0 unless it is set again.
		currentChannel = lastPlayPosition;
		lastPlayPosition = 0;
		newMonitorInfos.clear();
		playingMonitors.clear();
		allMonitors.clear();
		monitorList.clear();
		buildMonitorInfos(channels);
		allMonitors.addAll(newMonitorInfos);
		FList.getInstance().clearLiveViews();
		List<MonitorInfo> newPlayedInfos;
		// Rebuilds the grid in the layout already chosen; any mode other than FOUR or NINE,
		// including ONE, gets the sixteen-cell grid.
		if (layoutMode == SplitMode.FOUR) {
			initFourGrid();
			newPlayedInfos = new ArrayList<MonitorInfo>(4);
		} else if (layoutMode == SplitMode.NINE) {
			initNineGrid();
			newPlayedInfos = new ArrayList<MonitorInfo>(9);
		} else {
			initHexGrid();
			newPlayedInfos = new ArrayList<MonitorInfo>(16);
		}
		// Clamps a remembered slot that no longer exists: slot 10 with 8 slots in monitorList
		// becomes the last index of newMonitorInfos.
		if (currentChannel > monitorList.size() - 1) {
			currentChannel = newMonitorInfos.size() - 1;
		}

		selectedMonitor = monitorList.get(currentChannel);
		// Only slots already flagged as playing are reopened. For each, the view keyed 15000 is
		// hidden and the one keyed 16000 is shown (8 and 0 are View.GONE and View.VISIBLE), and
		// the listener is registered before any stream is requested.
		for (MonitorInfo item : monitorList) {
			if (item.isPlaying()) {
				Monitor monitor = item.monitor;
				String did = monitor.getDID();
				if (monitor != null && !TextUtils.isEmpty(did)) {
					monitorView.setViewVisibility(15000, 8, item.getPosition());
					monitorView.setViewVisibility(16000, 0, item.getPosition());
					DevicesManage.getInstance().regAVListener(did, monitor.getMchannel(), monitor);
					newPlayedInfos.add(item);
				}
			}
		}
		if (!newPlayedInfos.isEmpty()) {
			// Gathers channels by device so that a masked device gets one request; grouping
			// depends on ChannelGroup's equality, and a matching group only has the new channel
			// appended.
			List<ChannelGroup> groupList = new ArrayList<ChannelGroup>(1);
			for (MonitorInfo info : newPlayedInfos) {
				ChannelGroup group = new ChannelGroup();
				String did = info.getDid();
				DeviceInfo device = info.getDeviceInfo();
				int channel = info.monitor.getMchannel();
				group.did = did;
				group.size = device.getChannelSize();
				group.channels.add(channel);
				group.isMask = device.isOpenMask();
				if (groupList.contains(group)) {
					ChannelGroup tmp = groupList.get(groupList.indexOf(group));
					tmp.channels.add(channel);
				} else {
					groupList.add(group);
				}
			}
			for (ChannelGroup group : groupList) {
				if (group.isMask) {
					int size = group.size;
					// A masked single-channel device always sends "0", and a masked multi-channel
					// device sends the string buildMaskString makes from its channels; unmasked
					// devices get one request per channel number.
					String value = size > 1 ? buildMaskString(group.channels, size) : "0";
					openVideoStreamAsync(group.did, value, 5);
				} else {
					for (int channel : group.channels) {
						openVideoStreamAsync(group.did, Integer.toString(channel), 5);
					}
				}
			}
			// Entries join playingMonitors only after their open requests are issued.
			for (MonitorInfo item : newPlayedInfos) {
				playingMonitors.add(item);
				item.setPlaying(true);
			}
		}

		if (layoutMode == SplitMode.FOUR) {
			// The page is the slot divided by 4, and the total is 1 for a single-channel device,
			// else splitCount / 4; slot 6 with splitCount 16 shows page 1 of 4.
			pageIndicator.setPage(currentChannel / 4,
					currentDevice != null && currentDevice.getChannelSize() == 1 ? 1 : splitCount / 4);

			// A page with exactly one playing channel is shown in the single-cell view instead of
			// the grid.
			if (newPlayedInfos.size() == 1) {
				switchToSingleView();
			} else {
				switchToFourView();
			}
		} else if (layoutMode == SplitMode.NINE) {
			pageIndicator.setPage(currentChannel / 9,
					currentDevice != null && currentDevice.getChannelSize() == 1 ? 1 : splitCount / 9);
			if (newPlayedInfos.size() == 1) {
				switchToSingleByMode();
			} else {
				switchToNineView();
			}
		} else if (layoutMode == SplitMode.HEX) {
			pageIndicator.setPage(currentChannel / 16,
					currentDevice != null && currentDevice.getChannelSize() == 1 ? 1 : splitCount / 16);
			if (newPlayedInfos.size() == 1) {
				switchToSingleByMode();
			} else {
				switchToHexView();
			}
		}

		// The first run comes after 1000 ms and then every 1500 ms, on the Timer's own background
		// thread.
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new StatusTimerTask(), 1000, 1500);
		}
	}

	private void setMonitorTouchListeners(List<Monitor> listViews) {
		for (Monitor monitor : listViews) {
			monitor.support_zoom = false;
			monitor.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// While recording, every touch is consumed with a toast, so the selection
					// cannot change mid-recording.
					if (isRecording) {
						// 录像过程中，禁止其他操作
						ToastUtil2.showToast(activity, getText(R.string.device_liveview_recording).toString());
						return true;
					}
					if (currentChannel >= monitorList.size()) {
						return true;
					}
					previousPosition = currentChannel;
					// Cell view ids are offset by 14000, so id 14005 selects slot 5;
					// previousPosition keeps the old slot for rollback.
					currentChannel = v.getId() - 14000;
					selectedMonitor = monitorList.get(currentChannel);
					// Touching a slot without a device id restores the old selection, closes
					// landscape PTZ and consumes the event.
					if (TextUtils.isEmpty(selectedMonitor.getDid())) {
						currentChannel = previousPosition;
						closeLandPtz();
						return true;
					}
					if (previousPosition != currentChannel) {
						isPageBusy = true;
					}
					if (monitorList == null || monitorList.size() == 0) {
						return true;
					}
					if (monitorList.size() < currentChannel + 1) {
						return true;
					}
					currentDevice = FList.getInstance().getDeviceInfoById(selectedMonitor.getDid());
					int action = 0;
					// With no drag flagged, or a drag flagged but no panel attached, the event
					// goes to the gesture detector instead of the drag logic.
					if (!isChannelSelected) {
						return gestureDetector.onTouchEvent(event);
					}
					if (bottomPanelLayout == null) {
						isChannelSelected = true;
						return gestureDetector.onTouchEvent(event);
					}
					action = event.getAction();
					int offsetX, offsetY;
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							break;
						case MotionEvent.ACTION_CANCEL:
							break;
						case MotionEvent.ACTION_MOVE:
							// Opposite margins move in opposite directions, so the panel shifts by
							// the finger offset without resizing; a 30 px drag to the right adds
							// 30 to the left margin and removes 30 from the right.
							offsetX = (int) event.getRawX() - pageIndex;
							offsetY = (int) event.getRawY() - pageCount;
							itemLayoutParams.leftMargin = originalLayoutParams.leftMargin + offsetX;
							itemLayoutParams.rightMargin = originalLayoutParams.rightMargin - offsetX;
							itemLayoutParams.topMargin = originalLayoutParams.topMargin + offsetY;
							itemLayoutParams.bottomMargin = originalLayoutParams.bottomMargin - offsetY;
							bottomPanelLayout.setLayoutParams(itemLayoutParams);
							bottomPanelLayout.getLocationOnScreen(locationOnScreen);
							// A dragged slot that is not playing is moved but never highlights the
							// delete bar.
							if (!isPlayingAt(currentChannel)) {
								return true;
							}
							// The flag check makes the bar change colour once per crossing rather
							// than on every move event.
							if (locationOnScreen[1] < deleteBarBottom) {
								if (!isFullscreen) {
									deleteCameraBar.setBackgroundColor(Color.RED);
									deleteCameraIcon.setImageResource(R.drawable.delete_camera_2);
									isFullscreen = true;
								}
							} else {
								if (isFullscreen) {
									deleteCameraBar.setBackgroundResource(R.color.colorPrimaryNormal);
									deleteCameraIcon.setImageResource(R.drawable.delete_camera_1);
									isFullscreen = false;
								}
							}
							break;
						case MotionEvent.ACTION_UP:
							// Release always restores the original layout and clears the drag
							// state first; a playing slot dropped over the bar then has its speed
							// panel hidden and its monitor closed.
							bottomPanelLayout.setLayoutParams(originalLayoutParams);
							isChannelSelected = false;
							bottomPanelLayout = null;
							originalLayoutParams = null;
							deleteCameraBar.setVisibility(View.GONE);
							deleteCameraBar.setBackgroundResource(R.color.colorPrimaryNormal);
							deleteCameraIcon.setImageResource(R.drawable.delete_camera_1);
							if (isFullscreen) {
								if (isPlayingAt(currentChannel)) {
									setSpeedPanel(false);
									closeMonitor(selectedMonitor, true);
								}
							}
							isFullscreen = false;
							break;
						default:
							break;
					}
					return true;
				}
			});
		}
	}

	private void setSlidingEnabled(boolean val) {
		// TOUCHMODE_MARGIN lets the sliding menu open by a swipe from the screen edge;
		// TOUCHMODE_NONE stops swipes from opening it.
		if (val) {
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		} else {
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}

	private void turnNinePage(int direction) {
		// Direction 0 goes one page back and 1 one page forward. Slot 12 with splitCount 18 is on
		// page 1: back moves to slot 3, and forward stops because page 2 is not below 18 / 9 = 2.
		// Any other direction changes nothing.
		int pageNumBefore = currentChannel / 9;
		switch (direction) {
			case 0:
				pageNumBefore = pageNumBefore - 1;
				if (pageNumBefore < 0) {
					isPageBusy = false;
					return;
				}
				currentChannel = currentChannel - 9;
				switchToNineView();
				// updatePage runs only when more than one page's worth of slots exists.
				if (monitorList.size() > 9) {
					updatePage(9);
				}
				break;
			case 1:
				pageNumBefore = pageNumBefore + 1;
				if (pageNumBefore >= splitCount / 9) {
					isPageBusy = false;
					return;
				}
				currentChannel = currentChannel + 9;
				switchToNineView();
				if (monitorList.size() > 9) {
					updatePage(9);
				}
				break;
		}
	}

	private void loadFourGrid(boolean needHide) {
		// Needs currentChannel inside monitorList and the list to hold the whole page; slot 6
		// reads indices 4 to 7.
		int pageNum = currentChannel / 4;
		MonitorInfo selected = monitorList.get(currentChannel);
		selectedMonitor = selected;
		List<MonitorInfo> tmpPlayInfos = new ArrayList<MonitorInfo>(4);
		int index = 0;
		for (int i = pageNum * 4; i < (pageNum + 1) * 4; i++) {
			MonitorInfo item = monitorList.get(i);
			Monitor monitor = item.monitor;
			String did = monitor.getDID();
			// Slots with a device id get their listener registered and are queued for opening;
			// empty slots are skipped.
			if (monitor != null && !TextUtils.isEmpty(did)) {
				monitorView.setViewVisibility(15000, 8, item.getPosition());
				monitorView.setViewVisibility(16000, 0, item.getPosition());
				DevicesManage.getInstance().regAVListener(did, monitor.getMchannel(), monitor);
				tmpPlayInfos.add(item);
			}
		}

		if (!tmpPlayInfos.isEmpty()) {
			List<ChannelGroup> groupList = new ArrayList<ChannelGroup>(1);
			for (MonitorInfo info : tmpPlayInfos) {
				ChannelGroup group = new ChannelGroup();
				String did = info.getDid();
				DeviceInfo device = info.getDeviceInfo();
				int channel = info.monitor.getMchannel();
				group.did = did;
				group.size = device.getChannelSize();
				group.channels.add(channel);
				group.isMask = device.isOpenMask();
				if (index++ / 4 == pageNum) {
					if (groupList.contains(group)) {
						ChannelGroup tmp = groupList.get(groupList.indexOf(group));
						tmp.channels.add(channel);
					} else {
						groupList.add(group);
					}
				}
			}
			for (ChannelGroup group : groupList) {
				if (group.isMask) {
					int size = group.size;
					String value = size > 1 ? buildMaskString(group.channels, size) : "0";
					openVideoStreamAsync(group.did, value, 5);
				} else {
					for (int channel : group.channels) {
						openVideoStreamAsync(group.did, Integer.toString(channel), 5);
					}
				}
			}
			for (MonitorInfo item : tmpPlayInfos) {
				item.setPlaying(true);
				playingMonitors.add(item);
			}
		}
		pageIndicator.setPage(currentChannel,
				currentDevice != null && currentDevice.getChannelSize() == 1 ? 1 : splitCount / 4);

		// needHide is true when exactly one live view was registered before loadChannels cleared
		// them.
		if (needHide) {
			switchToSingleView();
		}

		if (refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new StatusTimerTask(), 1000, 1500);
		}

		// Audio is opened only for the focused slot, and lastPosition records that slot.
		isAudioDecoding = true;
		DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(),
				Integer.toString(selectedMonitor.getChannel()));
		lastPosition = currentChannel;
	}

	@Override
	protected void initData() {
		// Views and listeners must exist before the icon, the gesture detector and the grids below
		// use them.
		initViews();
		initListeners();
		alarmIcon.setImageResource(R.drawable.top_back_left_selector);
		MainActivity mainActivity = (MainActivity) activity;
		slidingMenu = mainActivity.restartIfNeeded();
		gestureDetector = new GestureDetector(getActivity(), gestureListener);
		// The lists are created here, so loadChannels, reloadChannels and offlineChecker must not
		// run before initData.
		allMonitors = new ArrayList<MonitorInfo>(16);
		playingMonitors = new ArrayList<MonitorInfo>(16);
		tempMonitors = new ArrayList<MonitorInfo>(16);
		spareMonitors = new ArrayList<MonitorInfo>(16);
		extraMonitors = new ArrayList<MonitorInfo>(16);
		collectDevList = loadCollectDevList();
		initFourGrid();
		initMonitors();
		setSlidingEnabled(!fullScreen);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		networkHelper = new NetworkStateHelper(activity);
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		}
		cachedToken = AccountStore.getAccount();
		ldLabel = getText(R.string.device_liveview_ld).toString();
		distinctLabel = getText(R.string.device_liveview_sd).toString();
		hdLabel = getText(R.string.device_liveview_hd).toString();
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Three quarters of the width in portrait and of the height otherwise; a 1080-pixel
		// portrait width gives 810.
		if (PlayBackFragment.isPortrait(activity)) {
			//屏幕的宽高赋值
			fullHeight = dm.widthPixels * 3 / 4;
		} else {
			fullHeight = dm.heightPixels * 3 / 4;
		}
		uiHandler.sendEmptyMessage(14000);

		// A stored name other than "NONE" opens the speed panel and is removed at once, so it
		// applies to one start only.
		String favorite_name = prefs.getString("favo_name", "");
		if (favorite_name.length() > 0 && !favorite_name.equals("NONE")) {
			setSpeedPanel(true);
			favoriteName = favorite_name;
			prefs.edit().remove("favo_name").commit();
		}
		// With no live views to show, a back key press is simulated instead of loading; otherwise
		// the first entry's device sets the title and controls.
		if (FList.getInstance().getLiveViewLists() == null || FList.getInstance().getLiveViewLists().size() == 0) {
			getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		} else {
			currentDevice = FList.getInstance()
					.getDeviceInfoById(((ChannelInfo) FList.getInstance().getLiveViewLists().get(0)).getDid());
			titleText.setText(currentDevice.getNickName());
			updateDeviceControls();
			isLoaded = true;
			// Runs after isLoaded is set; the offline check first fires 20 seconds later.
			onHiddenChanged(false);
			pollHandler.postDelayed(offlineChecker, 20 * 1000);
		}

	}

	private boolean isPlayingOnline(int position) {
		// A position outside monitorList throws; a null, stopped or offline slot gives false.
		MonitorInfo info = monitorList.get(position);
		return info != null && info.isPlaying() && !info.isOffLine;
	}

	// Highlights the option at the given index in both the portrait and the landscape bar
	private void setQualityTextColor(int selectedIndex) {
		// -1 is the ARGB value of white. Index 0, 1 or 2 gives the primary colour to
		// ircutNormalText, dateText or hdText in portrait and to landIrcutNormalText,
		// landIrcutColorText or channelText in landscape, and whitens the others; any other index
		// changes nothing.
		int color = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
		switch (selectedIndex) {
			case 0:
				ircutNormalText.setTextColor(color);
				dateText.setTextColor(-1);
				hdText.setTextColor(-1);

				landIrcutNormalText.setTextColor(color);
				landIrcutColorText.setTextColor(-1);
				channelText.setTextColor(-1);
				break;
			case 1:
				ircutNormalText.setTextColor(-1);
				dateText.setTextColor(color);
				hdText.setTextColor(-1);

				landIrcutNormalText.setTextColor(-1);
				landIrcutColorText.setTextColor(color);
				channelText.setTextColor(-1);
				break;
			case 2:
				ircutNormalText.setTextColor(-1);
				dateText.setTextColor(-1);
				hdText.setTextColor(color);

				landIrcutNormalText.setTextColor(-1);
				landIrcutColorText.setTextColor(-1);
				channelText.setTextColor(color);
				break;
			default:
				break;
		}
	}

	private void changeQuality(final int quality) {
		// The quality is stored on the slot and sent at once, then sent again 1000 ms later unless
		// the fragment was hidden in the meantime. The delayed run reads selectedMonitor again, so
		// a selection change within that second sends it to the new slot.
		final String qualityStr = Integer.toString(quality);
		selectedMonitor.setQuality(quality);
		monitorView.setViewVisibility(16000, View.VISIBLE, selectedMonitor.getPosition());

		setQualityAndCloseAudio(selectedMonitor.getDid(), selectedMonitor.getChannel(), qualityStr);
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isHidden) {
					return;
				}
				setQualityAndCloseAudio(selectedMonitor.getDid(), selectedMonitor.getChannel(), qualityStr);
			}
		}, 1000);
	}
}
