/*
 * Hosts the live-view screen. createView inflates the layout and binds its portrait and landscape
 * controls, and the other methods drive device streams through the DevicesManage singleton.
 * Playing channels are kept as MonitorInfo entries in monitorList. startMonitors and stopMonitors
 * register or unregister each Monitor as an AV listener, merge a device's channels into
 * ChannelGroup batches, open or close the video streams, and update the MonitorView cell at each
 * entry's position. Paging keeps currentChannel2 within 0..splitCount-1, and audio and favorites
 * act on selectedMonitor and monitorList, so those must be set before the related calls.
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
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.cubelive.util.RecordFileWriter;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.view.ChannelGroup;
import com.megvii.cubelive.view.FavoriteDialog;
import com.megvii.cubelive.view.PageIndicatorsView;
import java.util.ArrayList;
import java.util.List;

public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

	/**
	 * View fields are bound by resource id in createView; the id passed to findViewById, not the
	 * field name, tells which view each field holds.
	 */
	private LinearLayout layoutMainPanel;
	private TextView ircutNormalText;
	private RelativeLayout landCaptureLayout;
	private LinearLayout bottomBar;
	private TextView landIrcutNormalText;
	private RelativeLayout landRecordLayout;
	private LinearLayout landQualityChangeBar;
	private TextView dateText;
	private RelativeLayout landSoundLayout;
	private TextView landIrcutColorText;
	private RelativeLayout bottomStatusPanel;
	private TextView ircutIntelliText;
	private RelativeLayout landPtzLayout;
	private TextView landIrcutIntelliText;
	private ImageView speakIcon;
	private TextView channelText;
	private ImageView landSpeakIcon;
	private TextView hdText;
	private ImageView collectIcon;
	private ImageView collectIconLand;
	private ImageView imageMore;
	private ImageView landRecordIcon;
	private ImageView fullscreenIcon;
	private ImageView landQualityIcon;
	private ImageView landQualityIcon2;
	private CheckBox checkPtzPanel;
	private CheckBox checkPtzTilt;
	private CheckBox checkPtzPan;
	private CheckBox checkPtzZoom;
	private ImageView channelTypeIcon;
	private CheckBox checkPtzPreset;
	private ImageView fullscreenButton;
	private CheckBox checkPtzFocus;
	private RelativeLayout orientationLayout;
	private ImageView collectIcon2;
	private ImageView ircutIcon;
	private RelativeLayout headerLayout;
	private ImageView landPtzIcon;
	private RelativeLayout landModeChangeLayout;
	private ImageView ircutSecondaryIcon;
	private FrameLayout frameMonitorArea;
	private LinearLayout bottomScrollBar;
	private LinearLayout landBottomScrollBar;
	private LinearLayout landBackBar;
	private LinearLayout.LayoutParams itemLayoutParams;
	private SplitMode layoutMode;
	private LinearLayout deleteCameraBar;
	private TextView channelCountText;
	private ImageView deleteCameraIcon;
	private TextView hexSplitLabel;
	private PageIndicatorsView pageIndicator;
	private LinearLayout zoomOutBar;
	private MonitorView monitorView;
	private LinearLayout favoriteBar;
	private LinearLayout monitorContainer;
	private RelativeLayout channelTypeLayout;
	private LinearLayout focusLayout;
	private MonitorInfo selectedMonitor;
	private RelativeLayout contentLayout;
	private LinearLayout landZoomOutBar;
	private RelativeLayout bottomPanel;
	private RelativeLayout bottomControlPanel;
	private LinearLayout landFavoriteBar;
	private RelativeLayout playbackLayout;
	private LinearLayout landModeChangeBar;
	private RelativeLayout landPtzPanel;
	private LinearLayout landBottomBackBar;
	private RelativeLayout landChannelTypeLayout;
	private LinearLayout ircutPopupPanel;
	private LinearLayout centerControlPanel;
	private RelativeLayout captureLayout;
	private RelativeLayout landPlaybackLayout;
	private LinearLayout controlBar;
	private LinearLayout bottomRow;
	private RelativeLayout controlBarLayout;
	private TextView titleText;
	private LinearLayout kbLayout;
	private LinearLayout extraControlPanel;
	private RelativeLayout overlayLayout;
	private TextView errorText;
	private TextView alertText;
	private LinearLayout landPtzFocusOperateBar;
	private RelativeLayout recordLayout;
	private ImageView alarmIcon;
	private TextView qualityMidText;
	private ImageView imagePtzUp;
	private RelativeLayout soundLayout;
	private TextView qualityHighText;
	private ImageView imagePtzDown;
	private RelativeLayout speakLayout;
	/**
	 * Package-private, unlike most view fields here, so other classes in this package can reach
	 * these touch areas.
	 */
	RelativeLayout leftTouchArea;
	private TextView frameRateText;
	private TextView bitrateText;
	private ImageView imagePtzLeft;
	private RelativeLayout ircutButtonLayout;
	RelativeLayout rightTouchArea;
	private TextView statusText;
	private TextView landQualityMidText;
	private ImageView imagePtzRight;
	private RelativeLayout landQualityLayout;
	RelativeLayout bottomTouchArea;
	private LinearLayout bottomBarLayout;
	private TextView landQualityHighText;
	private RelativeLayout landSpeakLayout;
	RelativeLayout focusPanel;

	/**
	 * Lifecycle flags; nothing in this class reads or writes them beyond these initial values, and
	 * isActive is public for outside callers.
	 */
	private boolean isPaused = false;
	public boolean isActive = false;

	/**
	 * Set while a page turn is in progress; the turn methods clear it only on their early returns,
	 * when the index was clamped and nothing was refreshed.
	 */
	private boolean isPageBusy = false;
	/**
	 * -1 means no position recorded yet; toggleAudio sets it to currentChannel2 when audio is
	 * opened.
	 */
	private int lastPosition = -1;

	/**
	 * Written as the first '&'-separated field of each favorite line saved in showFavoriteDialog.
	 */
	private String cachedToken = "";

	/**
	 * Grid layouts of one, four, nine or sixteen cells; turnGridPage acts only in NINE and HEX.
	 */
	private enum SplitMode {
		ONE, FOUR, NINE, HEX
	}

	/**
	 * Existing favorite names; a name already in this list is rejected by the dialog's OK handler.
	 */
	private List<String> favoriteChannels = new ArrayList<String>();
	private String favoriteName = "";
	private boolean isAudioOn = false;// 控制是否开启音频标识
	private boolean isAudioDecoding = false;
	/**
	 * Initial capacity of 16 matches the largest grid, HEX; the lists still grow past it if
	 * needed.
	 */
	private ArrayList<MonitorInfo> monitorList = new ArrayList<MonitorInfo>(16);
	private ArrayList<MonitorInfo> newMonitorInfos = new ArrayList<MonitorInfo>(16);
	/**
	 * Current page index, clamped by the turn methods to 0..splitCount-1.
	 */
	private int currentChannel2 = 0;
	/**
	 * Upper bound for currentChannel2: with 4, valid indexes are 0 to 3.
	 */
	private int splitCount = 4;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,

							  Bundle savedInstanceState) {
		((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.GONE);

		// Uses the activity field inherited from BaseFragment to keep the screen awake while live
		// video shows.
		AppHelper.keepScreenOn(activity);

		// attachToRoot is false; the caller attaches the returned view.
		View layout = inflater.inflate(R.layout.fragment_live_view, container,
				false);
		monitorContainer = (LinearLayout) layout
				.findViewById(R.id.ll_monitor_content);

		channelTypeLayout = (RelativeLayout) layout
				.findViewById(R.id.rl_channelType);

		landChannelTypeLayout = (RelativeLayout) layout.findViewById(R.id.land_rl_channelType);
		contentLayout = (RelativeLayout) layout.findViewById(R.id.rl_ptz);
		playbackLayout = (RelativeLayout) layout.findViewById(R.id.rl_playback);
		landPlaybackLayout = (RelativeLayout) layout.findViewById(R.id.land_rl_playback);
		// bottomPanel and ircutButtonLayout are both bound to R.id.rl_ircut, so they refer to the
		// same view.
		bottomPanel = (RelativeLayout) layout.findViewById(R.id.rl_ircut);
		collectIcon2 = (ImageView) layout.findViewById(R.id.iv_ptz);
		landPtzIcon = (ImageView) layout.findViewById(R.id.land_iv_ptz);
		ircutIcon = (ImageView) layout.findViewById(R.id.iv_ircut);
		ircutSecondaryIcon = (ImageView) layout
				.findViewById(R.id.land_iv_ircut);
		channelTypeIcon = (ImageView) layout.findViewById(R.id.iv_channelType);
		fullscreenButton = (ImageView) layout
				.findViewById(R.id.land_iv_channelType);
		pageIndicator = (PageIndicatorsView) layout
				.findViewById(R.id.liveview_pageindicator);

		// 竖屏top
		bottomBarLayout = (LinearLayout) layout.findViewById(R.id.ll_quality_change);
		ircutPopupPanel = (LinearLayout) layout.findViewById(R.id.ll_ircut_change);

		layoutMainPanel = (LinearLayout) layout.findViewById(R.id.ptz_control_bar);
		bottomBar = (LinearLayout) layout.findViewById(R.id.land_ptz_control_bar);
		headerLayout = (RelativeLayout) layout.findViewById(R.id.layout_header);
		frameMonitorArea = (FrameLayout) layout
				.findViewById(R.id.fl_mode_change);
		bottomScrollBar = (LinearLayout) layout
				.findViewById(R.id.hscroll_bottom);
		alarmIcon = (ImageView) layout.findViewById(R.id.iv_left_back);
		titleText = (TextView) layout.findViewById(R.id.tv_top_title);
		errorText = (TextView) layout.findViewById(R.id.tv_kb);
		imageMore = (ImageView) layout.findViewById(R.id.iv_record);
		alertText = (TextView) layout.findViewById(R.id.tv_quality_low);
		qualityMidText = (TextView) layout.findViewById(R.id.tv_quality_mid);
		qualityHighText = (TextView) layout.findViewById(R.id.tv_quality_high);
		channelText = (TextView) layout.findViewById(R.id.tv_top);
		hdText = (TextView) layout.findViewById(R.id.land_tv_top);
		collectIcon = (ImageView) layout.findViewById(R.id.img_collect);
		collectIconLand = (ImageView) layout.findViewById(R.id.img_collect_land);
		ircutNormalText = (TextView) layout.findViewById(R.id.tv_ircut_normal);
		dateText = (TextView) layout.findViewById(R.id.tv_ircut_color);
		ircutIntelliText = (TextView) layout.findViewById(R.id.tv_ircut_intelli);

		// 横屏top
		landIrcutNormalText = (TextView) layout.findViewById(R.id.land_tv_ircut_normal);
		landIrcutColorText = (TextView) layout.findViewById(R.id.land_tv_ircut_color);
		landIrcutIntelliText = (TextView) layout.findViewById(R.id.land_tv_ircut_intelli);
		landModeChangeLayout = (RelativeLayout) layout.findViewById(R.id.land_fl_mode_change);
		landBottomScrollBar = (LinearLayout) layout.findViewById(R.id.land_hscroll_bottom);
		landBackBar = (LinearLayout) layout.findViewById(R.id.land_iv_back);
		frameRateText = (TextView) layout.findViewById(R.id.land_btn_split_1);
		statusText = (TextView) layout.findViewById(R.id.land_btn_split_4);
		landQualityChangeBar = (LinearLayout) layout.findViewById(R.id.land_ll_quality_change);
		controlBar = (LinearLayout) layout.findViewById(R.id.land_ll_ircut_change);
		kbLayout = (LinearLayout) layout.findViewById(R.id.ll_kb);
		landModeChangeBar = (LinearLayout) layout.findViewById(R.id.land_ll_mode_change);
		landQualityIcon = (ImageView) layout.findViewById(R.id.iv_qualitys);
		landQualityIcon2 = (ImageView) layout.findViewById(R.id.land_iv_qualitys);
		landRecordIcon = (ImageView) layout.findViewById(R.id.land_iv_record);

		fullscreenIcon = (ImageView) layout.findViewById(R.id.land_iv_all_stop);
		bitrateText = (TextView) layout.findViewById(R.id.land_tv_quality_low);
		landQualityMidText = (TextView) layout.findViewById(R.id.land_tv_quality_mid);
		landQualityHighText = (TextView) layout.findViewById(R.id.land_tv_quality_high);
		checkPtzPanel = (CheckBox) layout.findViewById(R.id.ptz_auto);
		checkPtzTilt = (CheckBox) layout.findViewById(R.id.ptz_zoom);
		checkPtzPan = (CheckBox) layout.findViewById(R.id.ptz_focus);
		checkPtzZoom = (CheckBox) layout.findViewById(R.id.land_ptz_auto);
		checkPtzPreset = (CheckBox) layout.findViewById(R.id.land_ptz_focal_length);
		checkPtzFocus = (CheckBox) layout.findViewById(R.id.land_ptz_focus);

		channelCountText = (TextView) layout.findViewById(R.id.land_btn_split_9);
		hexSplitLabel = (TextView) layout.findViewById(R.id.land_btn_split_16);

		// 竖屏底
		bottomControlPanel = (RelativeLayout) layout.findViewById(R.id.showPtz);
		centerControlPanel = (LinearLayout) layout.findViewById(R.id.id_layout_ptz_operate);
		bottomRow = (LinearLayout) layout.findViewById(R.id.id_layout_ptz_operate_focus);
		leftTouchArea = (RelativeLayout) layout.findViewById(R.id.iv_plus);
		rightTouchArea = (RelativeLayout) layout.findViewById(R.id.iv_reduce);
		bottomTouchArea = (RelativeLayout) layout.findViewById(R.id.iv_plus_foucus);
		focusPanel = (RelativeLayout) layout.findViewById(R.id.iv_reduce_focus);
		landPtzPanel = (RelativeLayout) layout.findViewById(R.id.land_showPtz);

		// 横屏
		extraControlPanel = (LinearLayout) layout.findViewById(R.id.id_land_layout_ptz_operate);
		landPtzFocusOperateBar = (LinearLayout) layout.findViewById(R.id.id_land_layout_ptz_operate_focus);
		imagePtzUp = (ImageView) layout.findViewById(R.id.land_iv_plus);
		imagePtzDown = (ImageView) layout.findViewById(R.id.land_iv_reduce);
		imagePtzLeft = (ImageView) layout.findViewById(R.id.land_iv_plus_foucus);
		imagePtzRight = (ImageView) layout.findViewById(R.id.land_iv_reduce_focus);
		deleteCameraBar = (LinearLayout) layout.findViewById(R.id.ll_delete_camera);
		deleteCameraIcon = (ImageView) layout.findViewById(R.id.iv_delete_camera);

		captureLayout = (RelativeLayout) layout.findViewById(R.id.rl_capture);
		orientationLayout = (RelativeLayout) layout.findViewById(R.id.rl_orientation);
		overlayLayout = (RelativeLayout) layout.findViewById(R.id.rl);
		recordLayout = (RelativeLayout) layout.findViewById(R.id.rl_record);
		controlBarLayout = (RelativeLayout) layout.findViewById(R.id.rl_quality);
		soundLayout = (RelativeLayout) layout.findViewById(R.id.rl_sound);
		speakLayout = (RelativeLayout) layout.findViewById(R.id.rl_speak);
		zoomOutBar = (LinearLayout) layout.findViewById(R.id.ll_zoom_out);
		favoriteBar = (LinearLayout) layout.findViewById(R.id.ll_port_favo);
		ircutButtonLayout = (RelativeLayout) layout.findViewById(R.id.rl_ircut);
		focusLayout = (LinearLayout) layout.findViewById(R.id.ll_port_back);
		speakIcon = (ImageView) layout.findViewById(R.id.iv_speak);
		landSpeakIcon = (ImageView) layout.findViewById(R.id.iv_speak_land);
		// 横屏
		landCaptureLayout = (RelativeLayout) layout.findViewById(R.id.land_rl_capture);
		landRecordLayout = (RelativeLayout) layout.findViewById(R.id.land_rl_record);
		landPtzLayout = (RelativeLayout) layout.findViewById(R.id.land_rl_ptz);
		landQualityLayout = (RelativeLayout) layout.findViewById(R.id.land_rl_quality);
		landSoundLayout = (RelativeLayout) layout.findViewById(R.id.land_rl_sound);
		landSpeakLayout = (RelativeLayout) layout.findViewById(R.id.land_rl_speak);
		landZoomOutBar = (LinearLayout) layout.findViewById(R.id.land_ll_zoom_out);
		landFavoriteBar = (LinearLayout) layout.findViewById(R.id.land_ll_favo);

		bottomStatusPanel = (RelativeLayout) layout.findViewById(R.id.land_rl_ircut);
		landBottomBackBar = (LinearLayout) layout.findViewById(R.id.land_ll_back);
		// Only views are bound here; no listeners are set and no stream is started.
		return layout;
	}


	/**
	 * Steps one page: direction 0 goes back and 1 goes forward, and any other value does nothing.
	 * Example with splitCount 4 and currentChannel2 at 3: forward makes it 4, which is at least 4,
	 * so it is clamped back to 3, isPageBusy is cleared and nothing refreshes. Otherwise
	 * refreshMonitorsForMode runs before switchToSingleView.
	 */
	private void turnPage2(int direction) {
		switch (direction) {
			case 0:
				currentChannel2--;
				if (currentChannel2 < 0) {
					currentChannel2 = 0;
					isPageBusy = false;
					return;
				} else {
					refreshMonitorsForMode();
					switchToSingleView();
				}
				break;

			case 1:
				currentChannel2++;
				if (currentChannel2 >= splitCount) {
					currentChannel2 = splitCount - 1;
					isPageBusy = false;
					return;
				} else {
					refreshMonitorsForMode();
					switchToSingleView();
				}
				break;
		}
	}

	/**
	 * Same clamping as turnPage2, but refreshMonitorsForMode runs only when monitorList has more
	 * channels than the grid holds. Example in NINE mode: 9 monitors skip the refresh, while 10
	 * trigger it. Either way switchToSingleByMode follows. In ONE or FOUR mode only the index
	 * moves.
	 */
	private void turnGridPage(int direction) {
		switch (direction) {
			case 0:
				currentChannel2--;
				if (currentChannel2 < 0) {
					currentChannel2 = 0;
					isPageBusy = false;
					return;
				} else {
					if (layoutMode == SplitMode.NINE) {
						if (monitorList.size() > 9) {
							refreshMonitorsForMode();
						}
						switchToSingleByMode();
					} else if (layoutMode == SplitMode.HEX) {
						if (monitorList.size() > 16) {
							refreshMonitorsForMode();
						}
						switchToSingleByMode();
					}
				}
				break;

			case 1:
				currentChannel2++;
				if (currentChannel2 >= splitCount) {
					currentChannel2 = splitCount - 1;
					isPageBusy = false;
					return;
				} else {
					if (layoutMode == SplitMode.NINE) {
						if (monitorList.size() > 9) {
							refreshMonitorsForMode();
						}
						switchToSingleByMode();
					} else if (layoutMode == SplitMode.HEX) {
						if (monitorList.size() > 16) {
							refreshMonitorsForMode();
						}
						switchToSingleByMode();
					}
				}
				break;
		}
	}

	/**
	 * on == true closes audio decoding and deselects the layout; on == false opens the audio
	 * stream and then the decoder for selectedMonitor.
	 */
	private void toggleAudio(boolean on) {
		// Any exception is reported and swallowed, so a partial failure leaves the flags as set
		// before the throw. A null selectedMonitor makes getDid throw a NullPointerException,
		// which is caught here too.
		try {
			if (on) {
				isAudioDecoding = false;
				DevicesManage.getInstance().closeAudioDecode(
						selectedMonitor.getDid());
				setPtzLayoutSelected(false);
			} else {

				isAudioOn = true;
				DevicesManage.getInstance().openAudioStream(
						selectedMonitor.getDid(),
						Integer.toString(selectedMonitor.getChannel()));
				// The page index is saved before and again after the decoder opens, so it is
				// recorded even if openAudioDecode throws.
				this.lastPosition = this.currentChannel2;

				isAudioDecoding = true;
				DevicesManage.getInstance().openAudioDecode(
						selectedMonitor.getDid());
				this.lastPosition = this.currentChannel2;
				setPtzLayoutSelected(true);
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * Static helper: it needs only the passed context, so it does not touch fragment state.
	 */
	private final static void saveCapture(Context context, String mDid,
										  int isLand, Bitmap bmp, String sdCardIsFull) {
		// Compares against MEDIA_MOUNTED, so a read-only or absent card takes the toast path and
		// nothing is written.
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			String temp = context.getText(R.string.device_liveview_no_sdcard)
					.toString();
			ToastUtil2.showToast(context, temp);
			return;
		}

		// sdCardIsFull is passed through unchanged to MediaManager.
		MediaManager.saveScreenshotWithLog(context, mDid, isLand, bmp,
				sdCardIsFull);
	}

	/**
	 * Tears down the given monitors in three passes. It unregisters each listener, then closes the
	 * streams grouped by device, then resets each entry and its grid cell. Listeners are removed
	 * first so frames from channels being closed no longer reach their Monitor objects.
	 */
	private final void stopMonitors(List<MonitorInfo> stopInfos) {
		for (MonitorInfo info : stopInfos) {
			Monitor monitor = info.monitor;
			// Entries without a monitor or with an empty device id skip unregistering only; the
			// grouping pass below still reads info.monitor and calls getMchannel on it.
			if (monitor == null || TextUtils.isEmpty(monitor.getDID())) {
				continue;
			}
			DevicesManage.getInstance().unregAVListener(monitor.getDID(),
					monitor.getMchannel(), monitor);
		}

		// 组合 did, size, channels, isMask 让多个通道合在一起。
		List<ChannelGroup> groups = new ArrayList<ChannelGroup>(1);
		// A fresh group is built for every entry. When the list already holds an equal group, per
		// ChannelGroup.equals, this entry's channel is added to that group and the fresh one is
		// dropped.
		for (MonitorInfo info : stopInfos) {
			ChannelGroup group = new ChannelGroup();
			String did = info.getDid();

			DeviceInfo deviceInfo = info.getDeviceInfo();
			int channel = info.monitor.getMchannel();
			group.did = did;
			group.size = deviceInfo.getChannelSize();
			group.channels.add(channel);
			group.isMask = deviceInfo.isOpenMask();
			if (groups.contains(group)) {
				group = groups.get(groups.indexOf(group));
				group.channels.add(channel);
			} else {
				groups.add(group);
			}
		}

		// 批量关闭视频通道
		String cs = null;
		for (ChannelGroup g : groups) {
			if (g.isMask) {
				// Masked devices get one close call per group: buildMaskString over all channels
				// when the device has more than one channel, and "0" otherwise. Unmasked devices
				// get one call per channel. Example: unmasked channels [1, 3] send "1" and then
				// "3".
				cs = g.size > 1 ? buildMaskString(g.channels, g.size) : "0";
				DevicesManage.getInstance().closeVideoStream(g.did, cs);
			} else {
				for (int i : g.channels) {
					cs = Integer.toString(i);
					DevicesManage.getInstance().closeVideoStream(g.did, cs);
				}
			}
		}

		for (MonitorInfo info : stopInfos) {
			int monitorIndex = info.getPosition();
			Monitor monitor = info.monitor;
			// Clears the playing and offline state and the cached frame size and data, so a later
			// start does not draw the old frame.
			info.setPlaying(false);
			info.isOffLine = false;
			monitor.NotDataTime = 0;
			monitor.m_yuvDatas = null;
			monitor.m_width = 0;
			monitor.m_height = 0;
			// In the cell at the entry's position, view 15000 is shown and views 16000 and 19000
			// are hidden; startMonitors flips the first two back.
			monitorView.setViewVisibility(15000, View.VISIBLE,
					monitorIndex);
			monitorView.setViewVisibility(16000, View.GONE,
					monitorIndex);
			monitorView.setViewVisibility(19000, View.GONE,
					monitorIndex);
			monitorView.setTextTitle(monitorIndex, "");
			// Marks the channel free in the shared FList registry so it can be assigned again.
			FList.getInstance().setChannelIsUsed(info.getDid(),
					info.getChannel(), false);
		}
		try {
			// Blocks the calling thread for 100 ms before returning. An interrupt is only logged,
			// and since sleep clears the interrupt status on throwing, the interrupt is not passed
			// on.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * Appends one MonitorInfo per channel to newMonitorInfos without clearing it first, so
	 * repeated calls accumulate entries.
	 */
	private final void buildMonitorInfos(List<ChannelInfo> channelInfos) {
		for (ChannelInfo info : channelInfos) {
			String did = info.getDid();
			int channel = info.getChannel();
			String name = info.getName();
			String nickName = info.getNickName();
			int channelSize = info.getChannelSize();
			// indexOf returns the first equal element, so channels that compare equal all get the
			// first one's position; this also makes the loop quadratic in list size.
			int position = channelInfos.indexOf(info);
			boolean isPlay = info.isPlay();
			MonitorInfo ni = new MonitorInfo(did, channel, name, position,
					nickName, channelSize, isPlay);
			newMonitorInfos.add(ni);
		}
	}

	/**
	 * Mirror of stopMonitors. It registers the listeners, groups the channels by device, and opens
	 * the streams asynchronously with the value 5 passed along. Then it marks each entry playing.
	 */
	private final void startMonitors(List<MonitorInfo> startInfos) {
		for (MonitorInfo info : startInfos) {
			Monitor monitor = info.monitor;
			// getDID is called before the null check, so a null monitor throws here instead of
			// being skipped.
			String did = monitor.getDID();
			if (monitor == null || TextUtils.isEmpty(did)) {
				continue;
			}
			DevicesManage.getInstance().regAVListener(did,
					monitor.getMchannel(), monitor);
		}

		// 组合 did, size, channels, isMask 让多个通道合在一起。
		List<ChannelGroup> groups = new ArrayList<ChannelGroup>(1);
		for (MonitorInfo info : startInfos) {
			ChannelGroup group = new ChannelGroup();
			String did = info.getDid();
			DeviceInfo deviceInfo = info.getDeviceInfo();
			int channel = info.monitor.getMchannel();
			group.did = did;
			group.size = deviceInfo.getChannelSize();
			group.channels.add(channel);
			group.isMask = deviceInfo.isOpenMask();
			if (groups.contains(group)) {
				group = groups.get(groups.indexOf(group));
				group.channels.add(channel);
			} else {
				groups.add(group);
			}
		}
		// 批量打开视频通道
		String cs = null;
		for (ChannelGroup g : groups) {
			if (g.isMask) {
				// Uses the same masked-versus-per-channel rule as stopMonitors, so one open call
				// is made per masked device or one per unmasked channel.
				cs = g.size > 1 ? buildMaskString(g.channels, g.size) : "0";
				openVideoStreamAsync(g.did, cs, 5);
			} else {
				for (int i : g.channels) {
					cs = Integer.toString(i);
					openVideoStreamAsync(g.did, cs, 5);
				}
			}
		}
		for (MonitorInfo info : startInfos) {
			int index = info.getPosition();
			// Entries are marked playing and their cells swapped right away, without waiting for
			// the asynchronous opens to finish.
			info.setPlaying(true);
			monitorView.setViewVisibility(15000, View.GONE,
					index);
			monitorView.setViewVisibility(16000, View.VISIBLE,
					index);
		}
	}

	/**
	 * Shows a name prompt and saves every monitor in monitorList under that name in the favorites
	 * file.
	 */
	private void showFavoriteDialog(String token) {
		resetSelection();
		final FavoriteDialog dialog = new FavoriteDialog(getActivity(),
				R.style.CommonDialogStyle, R.layout.dialog_favorite);
		// Touching outside the dialog dismisses it, just as the cancel button does.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		TextView cancel = (TextView) dialog.findViewById(R.id.dialog_favorite_cacel);
		TextView ok = (TextView) dialog.findViewById(R.id.dialog_favorite_ok);
		final EditText et = (EditText) dialog.findViewById(R.id.dialog_favorite_et);

		//退出
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		//确定
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The name is trimmed before any check, so " A " and "A" count as the same name.
				String name = et.getText().toString().trim();
				if (favoriteChannels.contains(name)) {
					ToastUtil2.showToast(activity, getString(R.string.collection_tips_file_name_same));
					return;
				} else if (name.length() == 0 || name.contains("&")) {
					return;
				} else {
					List<MonitorInfo> list = monitorList;
					if (list != null && list.size() > 0) {
						for (MonitorInfo mi : list) {
							String did = mi.getDid();
							// Only monitors whose device id is longer than 10 characters are
							// saved; each one adds its own line, and setSpeedPanel and
							// favoriteName are set on every match.
							if (did != null && did.length() > 10) {
								setSpeedPanel(true);
								favoriteName = name;
								// Line format: token&name&did$channel, with the channel stored
								// one-based. Example: name "Home", did D and channel 0 give
								// cachedToken + "&Home&D$1".
								RecordFileWriter.appendLine(activity,
										RecordFileWriter.favoriteFile, cachedToken + "&" + name + "&" + mi.getDid() + "$" + (mi.getChannel() + 1));
							}
						}
					}
					// Runs whether or not any line was written, so an empty monitorList still
					// closes the dialog and resets the selection.
					dialog.dismiss();
					resetSelection();
				}
			}
		});
	}
}
