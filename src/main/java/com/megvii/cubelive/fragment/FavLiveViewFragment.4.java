/*
 * Runs a multi-window live video page for a saved collection of channels, laying tiles out in 4, 9
 * or 16-way split pages and keeping video streams open only for the page on screen.
 * onHiddenChanged drives the page: hiding records which slots were playing into the shared FList
 * list and saves them to preferences, while showing reads FList back and enables controls by
 * device capability. monitorSlots holds every tile, padded with empty placeholders, and
 * playingMonitors holds the tiles whose streams are open; updateVisibleMonitors reconciles the two
 * by diffing them. The setup methods rebuild the grid and attach a Monitor view to each slot, and
 * record status arrives through an AVMediaPlayer callback that is moved onto the UI thread.
 */
package com.megvii.cubelive.fragment;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.MediaScanner;
import com.megvii.cubelive.util.DownloadStopper;
import com.megvii.cubelive.util.RecordFileWriter;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.util.PreferenceListStore;
import com.megvii.cubelive.util.StoragePaths;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.iot.AVMPCallback;
import com.megvii.iot.AVMediaPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class FavLiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {
    

	/**
	 * Grid layouts; FOUR, NINE and HEX hold 4, 9 and 16 tiles per page, matching the page
	 * arithmetic in updateVisibleMonitors and the lastPlayInitMode value saved on hide.
	 */
	private enum SplitMode {
		ONE,FOUR,NINE,HEX
	}
	/**
	 * One-shot flag read by onResume: when set it is reset to false and handleBack runs instead of
	 * replaying all monitors.
	 */
	public static boolean resumeRefresh = false;
	private Timer refreshTimer;
	private Boolean isMonitorVisible = false;
	private String currentDid = "";
	private LinearLayout bottomBarLayout;
	private TextView hintText2;
	/**
	 * splitMode is the grid actually built, while splitMode2 is the selected mode and may also be
	 * ONE; the setup methods copy their mode into splitMode2 and call onSplitModeChanged only when
	 * the two differ.
	 */
	private SplitMode splitMode, splitMode2;

	private int currentPage = 0;
	
	private SharedPreferences prefs;
	private List<String> deviceNameList = new ArrayList<>(); // 收藏夹ID列表
	private String favoriteName = "";
	private boolean isFromFavorites = false;
	/**
	 * Stays -1 until initMediaPlayerAndAudio creates a native player handle.
	 */
	private long audioPlayerId = -1;
	private int screenLeft = 0;

	private ArrayList<MonitorInfo> monitorList,
			monitorListFour, monitorListFive; // 屏幕显示的通道列表
	private ArrayList<MonitorInfo> playingMonitors; // 正在播放的通道列表
	private ArrayList<MonitorInfo> visibleMonitors; // 拼到一起的通道列表
	private boolean dataReady = false;
	private boolean allowLandscape = true;
	private DeviceInfo currentDevice;
	private List<CollectDevListInfo> collectDevices; // 收藏夹设备列表
	private ImageView ircutIconLeft,ircutIconRight; //开关IRCUT
	private RelativeLayout bottomBar,audioPanelRight,talkButtonLeft,talkButtonRight;
	private RelativeLayout audioPanel, bottomControlLayout;
	private LinearLayout monitorContainer,bottomBarLeft,bottomBarRight;
	private LinearLayout bottomToolbar,bottomPanel,bottomPanel2;
	private MonitorView monitorView;
	private OrientationEventListener orientationListener;
	private TextView titleText;
	private SlidingMenu slidingMenu;
	private boolean hidden = false;
	private RelativeLayout topBar;
	private ImageView channelTypeIcon;
	private ImageView imageFavIconTwo;
	private LinearLayout.LayoutParams layoutParams;
	private MonitorInfo selectedMonitor;
	private String cachedSnapshotPath;
	private boolean isRecording, audioActive;

	/**
	 * Padded with placeholder MonitorInfo entries (empty did, channel -1) up to a whole number of
	 * pages; updateVisibleMonitors skips slots whose did is empty, so placeholders never open a
	 * stream.
	 */
	private ArrayList<MonitorInfo> monitorSlots = new ArrayList<>(16); // 需要显示的全部通道
	/**
	 * Source list that setupFourSplitViewWithAdd and setupHexSplitView append into monitorSlots
	 * before padding.
	 */
	private ArrayList<MonitorInfo> cachedMonitors = new ArrayList<>(16); // 缓存的全部通道
	private int currentIndex = 0; // 选择展示的通道
	private int pageSize = 4; // 拼屏数量
	/**
	 * Index into monitorSlots of the slot carrying audio, or -1 before any audio stream is opened.
	 */
	private int audioChannelIndex = -1; // 音频通道索引
	private boolean isOneSplit = false;
	private List<Integer> pendingPositions = new ArrayList<>();

	/**
	 * Unregisters the listener and closes the stream for every playing tile before the lists are
	 * nulled, because afterwards no list is left to find those streams.
	 */
	@Override
	public void onDestroy() {
		if (resultReceiver != null) {
			getActivity().unregisterReceiver(resultReceiver);
		}

		// Recording is stopped while its stream is still open.
		if (isRecording)
			stopRecording();

		if (playingMonitors != null && playingMonitors.size() > 0) {
			for (MonitorInfo mi : playingMonitors) {
				DevicesManage.getInstance().unregAVListener(mi.getDid(), mi.getChannel(), mi.monitor);
				DevicesManage.getInstance().closeVideoStream(mi.getDid(), Integer.toString(mi.getChannel()));
			}

		}

		if (null != refreshTimer) {
			refreshTimer.cancel();
			refreshTimer = null;
		}

		monitorSlots = null;
		monitorList = null;
		playingMonitors = null;
		visibleMonitors = null;
		monitorListFour = null;
		monitorListFive = null;

		// Pending handler work is dropped after the lists are nulled, so no queued message runs
		// against the null lists once the fragment is gone.
		uiHandler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean isHidden) {
		super.onHiddenChanged(isHidden);

		LogUtil.logDebug("vcLog", "favlive onHiddenChanged isHidden:"+isHidden );
		// Hide path: rebuilds the FList live-view list from the slots so the page can be restored
		// later.
		if (isHidden) { // 退出此页面

			orientationListener.disable();
			FList.getInstance().clearLiveViews();

			// Only saves when something is playing; the last ChannelInfo argument marks playing
			// slots true and assigned but stopped slots false, and placeholder slots with an empty
			// did are left out.
			if (playingMonitors.size() > 0) {
				for(MonitorInfo mi:monitorSlots){//monitor

					if(mi.isPlaying()){
						FList.getInstance().addLiveViewData(new ChannelInfo(mi.getDid(), mi.getChannel(), false, mi.getName(), mi.getNickName(), mi.getChannelSize(), true));
					}else if(!TextUtils.isEmpty(mi.getDid())){
						FList.getInstance().addLiveViewData(new ChannelInfo(mi.getDid(), mi.getChannel(), false, mi.getName(), mi.getNickName(), mi.getChannelSize(), false));
					}
				}

				currentPage = currentIndex;//记录小流位置

				if (FList.getInstance().getLiveViewsSize() > 0) {

					String perfPlayInformation = PreferenceListStore.serializeChannels(FList.getInstance().getLiveViewLists());
					if (perfPlayInformation!=null){
						// 保存
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("lastPlayInformation",perfPlayInformation);
						// Saves the grid size as a tile count: 4 for FOUR, 9 for NINE, and 16 for
						// anything else, including HEX.
						int lastInitViewCount = 16;
						if (splitMode == SplitMode.FOUR){
							lastInitViewCount = 4;
						}else if (splitMode == SplitMode.NINE){
							lastInitViewCount= 9;
						}
						editor.putInt("lastPlayInitMode",lastInitViewCount);
						// commit writes synchronously, so the saved layout is on disk before the
						// grid is reset below.
						editor.commit();
						// 保存 over
					}
				}
			}

			//spilt
			 isOneSplit = (splitMode2 == SplitMode.ONE)?true:false;
			if(SplitMode.FOUR==splitMode){
			     resetMonitors(true,false);
			}else{
				resetMonitorsWithMode(true, splitMode,false);
			}
			//backlight
			activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			isMonitorVisible = isLandscape();

			if (!pendingPositions.isEmpty())
				pendingPositions.clear();

			uiHandler.removeCallbacksAndMessages(null);
		} else { // 进入此页面
			if (FList.getInstance().getLiveViewLists() == null
					|| FList.getInstance().getLiveViewLists().size() == 0){
				getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
				return;
			}

			AppHelper.keepScreenOn(activity);
			// Every capability check below uses this one device, the one owning the first listed
			// channel.
			currentDevice = FList.getInstance().getDeviceInfoById(((ChannelInfo) FList.getInstance().getLiveViewLists().get(0)).getDid());
			orientationListener.enable();
			((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.GONE);
			// favo_name is consumed once: "NONE" clears the favourite selection, any other
			// non-empty value selects it and keeps the name, and the key is removed in both cases
			// so it is not applied again on the next show.
			String fav_name = prefs.getString("favo_name", null);
			if (fav_name != null && fav_name.equals("NONE")){
				setFavoriteSelected(false);
				prefs.edit().remove("favo_name").commit();
			}else if (fav_name != null && fav_name.length()>0) {
				setFavoriteSelected(true);
				favoriteName = fav_name;
				prefs.edit().remove("favo_name").commit();
			}

			// The same currentPage == 10 check also gates the replay in onResume.
			if (((MainActivity)activity).currentPage == 10) {
				refreshLiveViews();
			}

			isMonitorVisible = false;
			collectDevices = loadCollectDevices();

			// When handleJumpInfo returns false, the window layout matching the current split mode
			// is restored and message 14000 is posted.
			if (!handleJumpInfo()) {
				if(splitMode == SplitMode.FOUR){
					exitFullScreen();
				}else{
					exitFullScreenByMode();
				}
				uiHandler.sendEmptyMessage(14000);
			}

			// Consumes the static playback flags once. It finds the playing tile whose did and
			// channel match the playback, focuses its slot, then restores the split mode recorded
			// on hide: ONE if isOneSplit, otherwise splitMode2.
			if (PlayBackFragment.isBackFromPlayback) {
				PlayBackFragment.isBackFromPlayback = false;
				if (!TextUtils.isEmpty(PlayBackFragment.playbackDid)) {
					for (int i = 0; i < playingMonitors.size(); i++) { // 显示到回放截图对应画面
						MonitorInfo rm = playingMonitors.get(i);
						if (PlayBackFragment.playbackDid.equals(rm.getDid()) && PlayBackFragment.playbackChannel == rm.getChannel()) {
							setCurrentIndex(rm.getPosition());
							selectedMonitor = monitorSlots.get(currentIndex);
							if(isOneSplit){
								setSplitMode(SplitMode.ONE);
								channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
								imageFavIconTwo.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
							}else{
								if(splitMode2 == SplitMode.FOUR){
									showFourWindows();
								}else if(splitMode2 == SplitMode.NINE){
									showNineView();
								}else{
									showHexView();
								}
							}
							break;
						}
					}

					PlayBackFragment.playbackDid = null;
				}
			}

			// A null selectedMonitor or device means there is nothing to show, so title, status
			// and control updates are skipped.
			if (selectedMonitor == null)
				return; // 无收藏
			if (currentDevice == null)
				return;
			titleText.setText(getContext().getString(R.string.device_list_my_collect));
			requestChannelStatus();
			// The IR-cut controls are enabled only for an IPC with isDoubleIrcut; the portrait and
			// landscape copies are toggled together so both orientations agree.
			if (currentDevice.isDoubleIrcut && currentDevice.isIPC()) {
				bottomBar.setEnabled(true);
				ircutIconLeft.setBackgroundResource(R.drawable.liveview_ircut);
				audioPanelRight.setEnabled(true);
				ircutIconRight.setBackgroundResource(R.drawable.liveview_ircut);
			} else {
				bottomBar.setEnabled(false);
				ircutIconLeft.setBackgroundResource(R.drawable.liveview_ircut_not);
				audioPanelRight.setEnabled(false);
				ircutIconRight.setBackgroundResource(R.drawable.liveview_ircut_not);
			}

			// Talk buttons follow the same rule, using isTwoWayAudio.
			if (currentDevice.isTwoWayAudio() && currentDevice.isIPC()) {
				talkButtonLeft.setEnabled(true);
				talkButtonRight.setEnabled(true);
			} else {
				talkButtonLeft.setEnabled(false);
				talkButtonRight.setEnabled(false);
			}
			// The requested orientation is locked to match isLandscape, so the full-screen state
			// and the activity orientation stay in step.
			if (isLandscape()) {
				enterFullScreen();
				((MainActivity)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				exitFullScreen();
				((MainActivity)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			updateChannelTitle();
			// 底层点击返回回到直播页面
			if (((MainActivity) getActivity()).pendingDevice) {
				((MainActivity) getActivity()).pendingDevice = false;
				handleBack();
				if (isLandscape()) {
					exitFullScreen();
					((MainActivity)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}

		}

		// Set last so that onPause sees the state this call leaves behind.
		hidden = isHidden;
	}

	@Override
	public void onPause() {
		LogUtil.logDebug("vcLog", "favlive onPause() isHidden:"+hidden);

		// Monitors are released only while the page is visible; a hidden page skips the release.
		if (!hidden) {
			releaseMonitors();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();


		// Replays only on activity page 10, and only when reloadCollectList returns true.
		// resumeRefresh takes priority; otherwise isFromFavorites suppresses a single replay and
		// is then reset.
		if (((MainActivity) activity).currentPage == 10) {

			if (reloadCollectList()) {
				if (resumeRefresh) {
					resumeRefresh = false;
					handleBack();
				} else {
					if (isFromFavorites){
						isFromFavorites = false;
					} else{
						playAllMonitors();
					}
				}
			}
		}
	}

	// 按当前分屏模式计算本页要显示的通道，关闭移出页面的流，打开新进入页面的流
	private void updateVisibleMonitors() {

		// For example, currentIndex 13 gives pageIndex 1, so slots 9 to 17 are shown, cut short at
		// monitorSlots.size().
		if (splitMode == SplitMode.NINE) {
			int pageIndex = currentIndex / 9; // 当前页索引
			int loopEnd = (monitorSlots.size() > (pageIndex + 1) * 9 ? (pageIndex + 1) * 9 : monitorSlots.size());
			visibleMonitors.clear();
			for (int I = pageIndex * 9; I < loopEnd; I++) {
				if(!monitorSlots.get(I).getDid().equals("")){
					visibleMonitors.add(monitorSlots.get(I));
				}
			}
			// Reused as scratch: monitorListFour collects visible tiles not yet playing, to be
			// opened, and monitorListFive collects playing tiles that left the page, to be closed.
			monitorListFour.clear();
			monitorListFive.clear();

			for (MonitorInfo r : visibleMonitors) {
				if (!playingMonitors.contains(r)) {
					monitorListFour.add(r);
				}
			}

			for (MonitorInfo r : playingMonitors) {
				if (!visibleMonitors.contains(r)) {
					monitorListFive.add(r);
				}
			}

			// Streams that left the page are closed before new ones open, and playingMonitors is
			// updated after each step so it always matches the open streams.
			if (!monitorListFive.isEmpty()) {
				closeMonitorStreams(monitorListFive);
				playingMonitors.removeAll(monitorListFive);
			}
			if (!monitorListFour.isEmpty()) {
				playMonitors(monitorListFour);
				playingMonitors.addAll(monitorListFour);
			}
		}else if (splitMode == SplitMode.FOUR) {
			// For example, currentIndex 5 gives pageIndex 1, so slots 4 to 7 are shown.
			int pageIndex = currentIndex / 4; // 当前页索引
			int loopEnd = (monitorSlots.size() > (pageIndex + 1) * 4 ? (pageIndex + 1) * 4 : monitorSlots.size());
			visibleMonitors.clear();
			for (int I = pageIndex * 4; I < loopEnd; I++) {
				if(!monitorSlots.get(I).getDid().equals(""))
				visibleMonitors.add(monitorSlots.get(I));
			}
			monitorListFour.clear();
			monitorListFive.clear();

			for (MonitorInfo r : visibleMonitors) {
				if (!playingMonitors.contains(r)) {
					monitorListFour.add(r);
				}
			}

			for (MonitorInfo r : playingMonitors) {
				if (!visibleMonitors.contains(r)) {
					monitorListFive.add(r);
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
		}else  if (splitMode == SplitMode.HEX) {
			// For example, currentIndex 20 gives pageIndex 1, so slots 16 to 31 are shown, cut
			// short at the list size.
			int pageIndex = currentIndex / 16; // 当前页索引
			int loopEnd = (monitorSlots.size() > (pageIndex + 1) * 16 ? (pageIndex + 1) * 16 : monitorSlots.size());
			visibleMonitors.clear();
			for (int I = pageIndex * 16; I < loopEnd; I++) {
				if(!monitorSlots.get(I).getDid().equals("")){
					visibleMonitors.add(monitorSlots.get(I));
				}
			}
			monitorListFour.clear();
			monitorListFive.clear();

			for (MonitorInfo r : visibleMonitors) {
				if (!playingMonitors.contains(r)) {
					monitorListFour.add(r);
				}
			}

			for (MonitorInfo r : playingMonitors) {
				if (!visibleMonitors.contains(r)) {
					monitorListFive.add(r);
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

		// Runs after the streams are reconciled, so newly opened streams are included.
		restoreCurrentQuality();
	}

	/**
	 * Each line of the favourites file is split on '&'; a line with more than two fields whose
	 * first field equals currentDid adds its second field once. For example, "D1&F2&x" with
	 * currentDid "D1" adds "F2", while "D1&F2" is ignored.
	 */
	private void loadFavoriteIds() {
		deviceNameList.clear();
		String strAll = RecordFileWriter.readAll(getActivity(), RecordFileWriter.favoriteFile); // 读取
		String[] str = strAll.split("\n");
		for (int i = 0; i < str.length; i++) {
			if (str[i].split("&").length > 2) {
				if (currentDid.equals(str[i].split("&")[0])) {
					String id = str[i].split("&")[1];
					if (!deviceNameList.contains(id)) {
						deviceNameList.add(id);
					}
				}
			}
		}
	}

	/**
	 * Returns an empty list, never null, when nothing is stored or when the JSON parse yields
	 * null.
	 */
	private List<CollectDevListInfo> loadCollectDevices() {
		List<CollectDevListInfo> devList = new ArrayList<>();
		String scopedString = UserPreferences.getInstance().getScopedString("str_data_collect_dev_info");
		if (!TextUtils.isEmpty(scopedString)) {
			devList = (List<CollectDevListInfo>) JsonUtil.fromJson(scopedString, new TypeToken<List<CollectDevListInfo>>() {}.getType());
			if (null == devList)
				devList = new ArrayList<>();
		}
		return devList;
	}

	/**
	 * Looks up the platform's navigation_bar_height dimension by name in the android package and
	 * returns it in pixels.
	 */
	private int getNavigationBarHeight() {
		Resources resources = this.activity.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		int height = resources.getDimensionPixelSize(resourceId);
		return height;
	}

	/**
	 * Sets selectedMonitor from currentIndex first, so currentIndex must be a valid slot index and
	 * currentDevice must be non-null; the quality query goes to the selected slot's channel on
	 * currentDevice.
	 */
	private void requestChannelStatus() {
		selectedMonitor = monitorSlots.get(currentIndex);
		DevicesManage.getInstance().getDeviceImageQuality(currentDevice.getDid(), String.valueOf(selectedMonitor.getChannel()));
		DevicesManage.getInstance().cmd902(currentDevice.getDid(),
				"GET /ISAPI/ContentMgmt/InputProxy/channels/status\r\n\r\n",
				"GET /ISAPI/ContentMgmt/InputProxy/channels/status\r\n\r\n");
	}

	/**
	 * Trims monitorSlots back to monitorList's size, then pads it to a multiple of 4: 0 slots give
	 * 4, 5 give 8, 8 stay 8.
	 */
	private void setupFourSplitView() {
		monitorContainer.removeAllViews();
		monitorView = new MonitorView(activity);

		int count = this.monitorList.size();
		// Removes from the end, dropping slots past monitorList's length.
		while (count < monitorSlots.size() && monitorSlots.size() != count)
			monitorSlots.remove(count);
		count = monitorSlots.size();

		if (0 == count) {
			pageSize = 4;
			for (int i = 0; i < pageSize; i++)
				monitorSlots.add(new MonitorInfo("", -1, "", i));
		} else {
			pageSize = 4 * (count / 4 + ((count % 4 == 0) ? 0 : 1));
			for (int i = count; i < pageSize; i++)
				monitorSlots.add(new MonitorInfo("", -1, "", i));
		}
		List<Monitor> monitors = monitorView.createFourMonitor(monitorContainer, monitorSlots, currentIndex, pageSize);

		// Monitors are attached by index only when the view count matches the slot count;
		// otherwise the slots keep their previous monitor.
		if (monitors.size() == monitorSlots.size()) {
			for (int i = 0; i < pageSize; i++) {
				monitorSlots.get(i).monitor = monitors.get(i);
			}
		}
		bindMonitorTouch(monitors);
		splitMode = SplitMode.FOUR;
	}

	/**
	 * Appends cachedMonitors without clearing monitorSlots, so monitorSlots must be empty on entry
	 * for slot i to line up with monitors.get(i).
	 */
	private void setupFourSplitViewWithAdd() {
		monitorContainer.removeAllViews();
		monitorView = new MonitorView(activity);
		int count = cachedMonitors.size();
		if (0 == count) {
			pageSize = 4;

			for (int i = 0; i < pageSize; i++)
				monitorSlots.add(new MonitorInfo("", -1, "", i));
		} else {
			pageSize = 4 * (count / 4 + ((count % 4 == 0) ? 0 : 1));

			monitorSlots.addAll(cachedMonitors);
			for (int i = count; i < pageSize; i++)
				monitorSlots.add(new MonitorInfo("", -1, "", i));

		}


		// A failure while building views is reported and swallowed, so splitMode is still set to
		// FOUR and the add button is still wired.
		try{
		List<Monitor> monitors = monitorView.createFourMonitor(monitorContainer, monitorSlots, currentIndex, pageSize);
			if (monitors.size() == monitorSlots.size()) {
				int countMonitors = monitorList.size();
				for (int i = 0; i < pageSize; i++) {
					monitorSlots.get(i).monitor = monitors.get(i);
					// A monitorList entry shares the Monitor of the slot at the same index.
					if (i < countMonitors) {
						monitorList.get(i).monitor = monitors.get(i);
					}
				}
			}
			bindMonitorTouch(monitors);
		}catch (Exception e){
			LogUtil.reportException(e);
		}


		splitMode = SplitMode.FOUR;
		// splitMode was just set to FOUR, so this really compares against splitMode2.
		if(splitMode != splitMode2){
			splitMode2 = SplitMode.FOUR;
			onSplitModeChanged(SplitMode.FOUR);
		}

			//add button
			monitorView.viewMoreWithAdd(currentIndex, pageSize, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openChannelChooser();
				}
			});

	}

	/**
	 * Creates a native player handle whose callback handles only record status, moved onto the UI
	 * thread because it shows toasts and updates state.
	 */
	private void initMediaPlayerAndAudio() {
		audioPlayerId = AVMediaPlayer.create();
		AVMediaPlayer.SetMsgCB(audioPlayerId, new AVMPCallback() {
			@Override
			public void on_record_status(final long hPlayer, final String stateString, final int errorCode) {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						switch (stateString) {
							// An opened event with a negative code is a failed start; -4 picks the
							// rec_time_not_enough message and any other negative code the generic
							// failure.
							case "opened":
								if (errorCode < 0) {
									if (errorCode == -4)
										ToastUtil2.showToast(getContext(), getString(R.string.device_liveview_rec_time_not_enough));
									else
										ToastUtil2.showToast(getContext(), getString(R.string.device_liveview_rec_fail));
									updateRecordState(false);
									releaseAudioPlayer(hPlayer);
								}
								break;
							case "closed":
								// A non-negative close means success: 1000 and 1001 select the
								// video-change and audio-change messages, and the temp video is
								// saved to cachedSnapshotPath and media-scanned.
								if (errorCode >= 0) {
									String doneMsg = getString(R.string.device_liveview_rec_done);
									if (errorCode == 1000)
										doneMsg = getString(R.string.device_liveview_rec_done_by_video_change);
									else if (errorCode == 1001)
										doneMsg = getString(R.string.device_liveview_rec_done_by_audio_change);
									ToastUtil2.showToast(activity, doneMsg);
									DownloadStopper.recordDownload(StoragePaths.getInstance().getTempVideoPath(), cachedSnapshotPath);
									new MediaScanner(getContext(), cachedSnapshotPath);
								} else {
									if (errorCode == -4)
										ToastUtil2.showToast(getContext(), getString(R.string.device_liveview_rec_time_not_enough));
									else
										ToastUtil2.showToast(getContext(), getString(R.string.device_liveview_rec_fail));
								}

								// Both close outcomes stop recording, reset the record state and
								// release the handle.
								DevicesManage.getInstance().stopRecordByCallback();
								updateRecordState(false);
								releaseAudioPlayer(hPlayer);
								break;
						}
						LogUtil.logDebug("vcLog_ffmpeg_", " \n======== on_record_status ======== \nstatus_name:" + stateString + "\nresult:" + errorCode + "");
					}
				});

			}

			@Override
			public void on_snapshot(long arg0, byte[] arg1, int arg2) {}

			@Override
			public void on_status_changed(long arg0, String arg1, int arg2) {}

			@Override
			public void on_stream_end(long arg0) {}

			@Override
			public void on_audio_media(long arg0, int arg1, int arg2, int arg3, int arg4, byte[] arg5) {}

			@Override
			public void on_audio_reset(long arg0, int arg1, int arg2, int arg3, int arg4) {}

			@Override
			public void on_audio_data(long arg0, byte[] arg1, long arg2, int arg3) {}

			@Override
			public void on_audio_decode(long arg0, byte[][] arg1, int arg2, long arg3, int arg4) {}

			@Override
			public void on_video_decode(long arg0, byte[][] arg1, int arg2, long arg3, int arg4) {}

			@Override
			public void on_video_media(long arg0, int arg1, int arg2, int arg3, int arg4, byte[] arg5) {}

			@Override
			public void on_video_reset(long arg0, int arg1, int arg2, int arg3, int arg4) {}

			@Override
			public void on_video_data(long arg0, byte[] arg1, long arg2, int arg3) {}

			@Override
			public void on_decode_end(long arg0, int arg1) {}

		});
		// audioChannelIndex indexes monitorSlots, so selectedMonitor is expected to be the slot at
		// currentIndex, as requestChannelStatus sets it.
		audioActive = true;
		DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
		audioChannelIndex = currentIndex;

		DevicesManage.getInstance().closeAudioStream(monitorSlots.get(audioChannelIndex).getDid(), Integer.toString(monitorSlots.get(audioChannelIndex).getChannel()));
		audioActive = true;
		DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
		audioChannelIndex = currentIndex;
	}

	/**
	 * Appends cachedMonitors and pads to a multiple of 16: 20 cached tiles give pageSize 32, with
	 * placeholders at slots 20 to 31.
	 */
	private void setupHexSplitView() {
		monitorContainer.removeAllViews();
		monitorView = new MonitorView(activity);

		int count = cachedMonitors.size();
		if (0 == count) {
			pageSize = 16;

			for (int i = 0; i < pageSize; i++)
				monitorSlots.add(new MonitorInfo("", -1, "", i));
		} else {
			pageSize = 16 * (count / 16 + ((count % 16 == 0) ? 0 : 1));

			monitorSlots.addAll(cachedMonitors);

			for (int i = 0; i < pageSize; i++) {
				if (count <= i)
					monitorSlots.add(new MonitorInfo("", -1, "", i));
			}
		}

		List<Monitor> monitors = monitorView.createHexMonitor(monitorContainer, monitorSlots, currentIndex, pageSize);

		// monitorList entries take the Monitor at their own index, which relies on monitorList
		// being no longer than the monitor list.
		if (monitors.size() == monitorSlots.size()) {
			for (int i = 0; i < pageSize; i++) {
				monitorSlots.get(i).monitor = monitors.get(i);
			}
			int countMonitors = monitorList.size();
			for (int i = 0; i < countMonitors; i++) {
				monitorList.get(i).monitor = monitors.get(i);
			}
		}
		bindMonitorTouch(monitors);

		splitMode = SplitMode.HEX;
		if(splitMode != splitMode2){
			splitMode2 = SplitMode.HEX;
			onSplitModeChanged(SplitMode.HEX);
		}
	}

}
