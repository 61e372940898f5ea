/*
 * Drives a live video view that plays device channels through `DevicesManage` and lets the user
 * steer them by press-and-hold. `bindMonitor` fills a `MonitorInfo` slot, registers its `Monitor`
 * for AV data, and opens video and audio. It also starts one `Timer` that scans `playingMonitors`
 * and posts status, stall and first-frame messages to `handler`. The two touch listeners share the
 * fragment's boolean flags: `ACTION_DOWN` sends a start command and sets a flag, and a later
 * `ACTION_UP` or `ACTION_CANCEL` sends the matching stop and clears it. Both listeners act on
 * `selectedMonitor`, so it must be set before any control is touched.
 */
package com.megvii.cubelive.fragment;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {
	private boolean isAutoPlay = true;
	/**
	 * Slot positions that already have a delayed message 160 pending; `addLoading` checks this
	 * list so a repeated call for the same slot posts nothing more.
	 */
	private List<Integer> loadingPositions = new ArrayList<Integer>();
	/**
	 * Set to `currentChannel2` each time `bindMonitor` runs past its empty-did check.
	 */
	private int lastPosition = -1;
	private ArrayList<MonitorInfo> allMonitors;
	private ArrayList<MonitorInfo> playingMonitors;
	private MonitorView monitorView;
	private DeviceInfo currentDevice;
	private MonitorInfo selectedMonitor;
	private SplitMode splitMode;
	private String distinctLabel;
	private String hdLabel;
	private String ldLabel;
	private Timer refreshTimer;
	/**
	 * Held-button flags. Each is set on `ACTION_DOWN` of one control and cleared only when that
	 * control's stop command is sent on release. `isSnapshotSaved` tracks the talk button in
	 * `ControlClickListener`; the rest belong to `MonitorTouchListener`.
	 */
	private boolean isSnapshotSaved = false;
	private boolean isFocusMode = false;
	private boolean isPresetSaved = false;
	private boolean isStreamChanged = false;
	private boolean isQualityChanged = false;
	private boolean isVolumeChanged = false;
	private boolean isAlarmOn = false;
	private boolean focusFarPressed = false;
	private boolean focusNearPressed = false;
	private SharedPreferences prefs;
	/**
	 * Set true by `bindMonitor` after it opens the audio stream. The talk handler closes audio on
	 * press and reopens it on release only while this is true.
	 */
	private boolean isAudioOn = false;
	private LinearLayout contentLayout2;
	private LinearLayout.LayoutParams itemLayoutParams;
	/**
	 * 16 is only the initial capacity and adds no elements. `bindMonitor` calls `get(channel)`, so
	 * a `MonitorInfo` must already sit at that index or an `IndexOutOfBoundsException` is thrown.
	 */
	private ArrayList<MonitorInfo> monitorList = new ArrayList<MonitorInfo>(16);
	private int currentChannel2 = 0;

	private void setPlaybackState(boolean flag) {
	}

	/**
	 * Press-and-hold handler for the pan arrows, zoom and focus buttons of `selectedMonitor`. Each
	 * control sends its command on press and its release command on lift.
	 */
	class MonitorTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only `ACTION_DOWN` on a known control is handled in the switch, and it returns at
			// once. `ACTION_MOVE`, `ACTION_UP` and unknown ids fall through to the release checks
			// below.
			switch (v.getId()) {
				case R.id.iv_ptz_left:
					// Speed comes from the `ptz_speed` preference, defaulting to 5, and is sent as
					// text with "500". With no stored value the call gets "5". Each arrow sends
					// the direction string written in its call, and the matching release branch
					// repeats that same string with "stop".
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "right", "" + prefs.getInt("ptz_speed", 5), "500", "start");
						isPresetSaved = true;
						return true;
					}
					break;
				case R.id.iv_ptz_right:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "left", "" + prefs.getInt("ptz_speed", 5), "500", "start");
						isFocusMode = true;
						return true;
					}
					break;
				case R.id.iv_ptz_up:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "down", "" + prefs.getInt("ptz_speed", 5), "500", "start");
						isQualityChanged = true;
						return true;
					}
					break;
				case R.id.iv_ptz_down:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "up", "" + prefs.getInt("ptz_speed", 5), "500", "start");
						isStreamChanged = true;
						return true;
					}
					break;
				case R.id.land_iv_plus:
				case R.id.iv_plus:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// IPC devices take a text command through `cmd902`, whose second argument
						// repeats the request line. Other devices get `ptzNormal` with a fixed
						// speed "5" and "0".
						if (currentDevice.isIPC()) {
							DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/ZoomIn\r\n\r\nParam1=1&Param2=5", "PUT /PTZ/1/ZoomIn");
						} else {
							DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
									Integer.toString(selectedMonitor.getChannel()), "zoomin", "" + 5, "" + 0, "start");
						}
						isVolumeChanged = true;
						return true;
					}
					break;
				case R.id.land_iv_reduce:
				case R.id.iv_reduce:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (currentDevice.isIPC()) {
							DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/ZoomOut\r\n\r\nParam1=1&Param2=5", "PUT /PTZ/1/ZoomOut");
						} else {
							DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
									Integer.toString(selectedMonitor.getChannel()), "zoomout", "" + 5, "" + 0, "start");
						}
						isAlarmOn = true;
						return true;
					}
					break;
				case R.id.land_iv_plus_foucus:
				case R.id.iv_plus_foucus:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (currentDevice.isIPC()) {
							DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/FocusFar\r\n\r\nParam1=1&Param2=5", "PUT /PTZ/1/FocusFar");
						} else {
							DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
									Integer.toString(selectedMonitor.getChannel()), "focus_far", "" + 5, "" + 0, "start");
						}
						focusFarPressed = true;
						return true;
					}
					break;
				case R.id.land_iv_reduce_focus:
				case R.id.iv_reduce_focus:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (currentDevice.isIPC()) {
							DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/FocusNear\r\n\r\nParam1=1&Param2=5", "PUT /PTZ/1/FocusNear");
						} else {
							DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
									Integer.toString(selectedMonitor.getChannel()), "focus_near", "" + 5, "" + 0, "start");
						}
						focusNearPressed = true;
						return true;
					}
					break;
				default:
					break;
			}
			// Flags are tested in this fixed order, and only the first one set gets its release
			// command on this event. Because the view id is not checked here, an `ACTION_UP`
			// delivered from any view using this listener ends the held control.
			if (isQualityChanged) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
							Integer.toString(selectedMonitor.getChannel()), "down", "" + prefs.getInt("ptz_speed", 5), "500", "stop");
					isQualityChanged = false;
					return true;
				}
			} else if (isPresetSaved) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
							Integer.toString(selectedMonitor.getChannel()), "right", "" + prefs.getInt("ptz_speed", 5), "500", "stop");
					isPresetSaved = false;
					return true;
				}
			} else if (isFocusMode) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
							Integer.toString(selectedMonitor.getChannel()), "left", "" + prefs.getInt("ptz_speed", 5), "500", "stop");
					isFocusMode = false;
					return true;
				}
			} else if (isStreamChanged) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
							Integer.toString(selectedMonitor.getChannel()), "up", "" + prefs.getInt("ptz_speed", 5), "500", "stop");
					isStreamChanged = false;
					return true;
				}
			} else if (isVolumeChanged) {
				// On release, IPC zoom and focus send the same command path again with the
				// parameter text shown. Other devices send a "home" command with "5" and "2000"
				// instead of repeating the zoom or focus action.
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/ZoomIn\r\n\r\nParam0=1&Param2=5", "PUT /PTZ/1/ZoomIn");
					} else {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "home", "5", "2000", "start");
					}

					isVolumeChanged = false;
					return true;
				}
			} else if (isAlarmOn) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/ZoomOut\r\n\r\nParam1=0&Param2=5", "PUT /PTZ/1/ZoomOut");
					} else {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "home", "5", "2000", "start");
					}
					isAlarmOn = false;
					return true;
				}
			} else if (focusFarPressed) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/FocusFar\r\n\r\nParam1=0&Param2=5", "PUT /PTZ/1/FocusFar");
					} else {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "home", "5", "2000", "stop");
					}

					focusFarPressed = false;
					return true;
				}
			} else if (focusNearPressed) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/FocusNear\r\n\r\nParam1=0&Param2=5", "PUT /PTZ/1/FocusNear");
					} else {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "home", "5", "2000", "stop");
					}

					focusNearPressed = false;
				}
			}
			// Every path returns true, so this listener consumes every event it receives,
			// `ACTION_MOVE` included.
			return true;
		}

	}

	/**
	 * Push-to-talk for `selectedMonitor`: pressing the talk button starts sending audio, and
	 * lifting it stops sending and restores listening.
	 */
	class ControlClickListener implements View.OnClickListener, View.OnTouchListener {
		@Override
		public void onClick(View v) {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (v.getId()) {

				case R.id.rl_speak:
				case R.id.land_rl_speak:
					// When `isMonitorPlaying(currentChannel2)` is false, the event is consumed and
					// nothing is sent to the device.
					if (!isMonitorPlaying(currentChannel2)) return true;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Listening audio is closed first, then reopened in the release path below
						// if `isAudioOn` is still true.
						if (isAudioOn) {
							DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
						}
						ToastUtil2.showToast(activity, getString(R.string.device_liveview_start_send_audio));
						// An NVR in `SplitMode.ONE` talks on the monitor channel plus one; every
						// other case uses channel 0. For example, channel 2 in single view talks
						// on 3.
						if ("NVR".equals(FList.getInstance().getDeviceInfoById(selectedMonitor.getDid()).getDevType())) {
							if (splitMode == SplitMode.ONE) {
								DevicesManage.getInstance().startTalkByChannel(selectedMonitor.getDid(), selectedMonitor.getChannel() + 1);
								DevicesManage.getInstance().speak(selectedMonitor.getDid(), "start");
							} else {
								DevicesManage.getInstance().startTalkByChannel(selectedMonitor.getDid(), 0);
								DevicesManage.getInstance().speak(selectedMonitor.getDid(), "start");
							}
						} else {
							DevicesManage.getInstance().startTalkByChannel(selectedMonitor.getDid(), 0);
							DevicesManage.getInstance().speak(selectedMonitor.getDid(), "start");
						}
						isSnapshotSaved = true;
						setArrowsPressed(isSnapshotSaved);
						// Returning false lets the view's own touch handling run as well, unlike
						// `MonitorTouchListener`.
						return false;
					}
					break;
				default:
					break;
			}
			if (isSnapshotSaved) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					ToastUtil2.showToast(activity, getString(R.string.device_liveview_stop_send_audio));
					if ("NVR".equals(FList.getInstance().getDeviceInfoById(selectedMonitor.getDid()).getDevType())) {
						if(splitMode == SplitMode.ONE){
							DevicesManage.getInstance().stopTalkByChannel(selectedMonitor.getDid(), selectedMonitor.getChannel() + 1);
							DevicesManage.getInstance().speak(selectedMonitor.getDid(), "stop");
						}else{
							DevicesManage.getInstance().stopTalkByChannel(selectedMonitor.getDid(), 0);
							DevicesManage.getInstance().speak(selectedMonitor.getDid(), "stop");
						}

					} else {
						DevicesManage.getInstance().stopTalkByChannel(selectedMonitor.getDid(), 0);
						DevicesManage.getInstance().speak(selectedMonitor.getDid(), "stop");
					}
					isSnapshotSaved = false;
					setArrowsPressed(isSnapshotSaved);
					if (isAudioOn) {
						DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
					}
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * Argument roles as stored: `windId` becomes the channel, `init` the name, `pwd` the nickName
	 * and `type` the channelSize. An empty or null `did` returns before anything changes.
	 */
	private void bindMonitor(int channel, String did, int windId, String init,
							 String pwd, int type) {
		if (TextUtils.isEmpty(did)) return;
		MonitorInfo monitor = monitorList.get(channel);
		monitor.setName(init);
		monitor.setPosition(channel);
		monitor.setDid(did);//did
		monitor.setChannel(windId);//channel
		monitor.setNickName(pwd);//nickName
		monitor.setChannelSize(type);
		Monitor ap = monitor.monitor;

		// The `contains` checks keep a repeated bind of the same slot from adding duplicate
		// entries to either list.
		if (!allMonitors.contains(monitor)) allMonitors.add(monitor);
		if (!playingMonitors.contains(monitor)) playingMonitors.add(monitor);
		// With no attached `Monitor`, no video is opened. Audio below is still opened and
		// `isAudioOn` set, because those lines run regardless.
		if (ap != null) {
			ap.setDID(did);
			ap.setMchannel(windId);
			monitorView.setViewVisibility(15000, View.GONE, channel);
			monitorView.setViewVisibility(16000, View.VISIBLE, channel);

			monitor.setPlaying(true);
			// The `Monitor` is registered as the AV listener for this did and channel before the
			// video stream is requested.
			DevicesManage.getInstance().regAVListener(did, windId, ap);

			openVideoStreamAsync(did, Integer.toString(windId), monitor.getQuality());
		}
		isAudioOn = true;
		DevicesManage.getInstance().openAudioStream(did, Integer.toString(windId));
		lastPosition = currentChannel2;
		// The null check means only one `StatusTimerTask` ever runs. Its first tick comes after
		// 1000 ms, then every 1500 ms.
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new StatusTimerTask(),1000,1500);
		}
	}

	/**
	 * Asks the device for its status, then shows the loading state for the slot. Message 160 with
	 * the slot position is posted 15000 ms later; repeat calls for a listed position skip all of
	 * this except the status check.
	 */
	private void addLoading(MonitorInfo monitor) {
		DevicesManage.getInstance().checkStatus(monitor.getDid());
		int position = monitor.getPosition();
		if (!loadingPositions.contains(position)) {
			loadingPositions.add(position);
			monitorView.setViewVisibility(19000, View.GONE, position);
			monitorView.setViewVisibility(16000, View.VISIBLE, position);
			Message message = Message.obtain();
			message.what = 160;
			message.arg1 = position;
			handler.sendMessageDelayed(message, 15000);
		}
	}

	/**
	 * Tries two public method names by reflection to stop the soft keyboard opening on focus. Each
	 * try catches and reports its own exception, so a failure of the first does not prevent the
	 * second.
	 */
	public void disableSoftInput(EditText et) {
		try {
			Method setSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
			setSoftInputOnFocus.setAccessible(true);
			setSoftInputOnFocus.invoke(et, false);
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		try {
			Method setSoftInputOnFocus = EditText.class.getMethod("setSoftInputShownOnFocus", boolean.class);
			setSoftInputOnFocus.setAccessible(true);
			setSoftInputOnFocus.invoke(et, false);
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * The `File.delete` result is ignored, so a missing path or a failed delete gives no error to
	 * the caller.
	 */
	public static final void deleteFile(String filePath){
		File file = new File(filePath);
		file.delete();
	}

	/**
	 * Runs on the `Timer` thread, so it only posts messages and leaves view changes to `handler`.
	 * It locks `playingMonitors` while iterating; any code adding to that list needs the same lock
	 * to avoid a concurrent modification.
	 */
	private class StatusTimerTask extends TimerTask {
		private Message message; // 状态信息
		/**
		 * Reused for every monitor and cleared at the start of each loop pass, so text never
		 * carries over between monitors.
		 */
		private StringBuilder statusText = new StringBuilder();

		@Override
		public void run() {
			synchronized (playingMonitors) {
				for (MonitorInfo monitor : playingMonitors) {
					if (monitor.isOffLine) continue;
					statusText.setLength(0);
					// 清晰度
					switch (monitor.getQuality()) {
						case 5:
						case 4:
						case 0: {
							statusText.append(distinctLabel);
							break;
						}
						case 3:
						case 1:
						case 2: {
							statusText.append(hdLabel);
							break;
						}
						default:
							statusText.append(ldLabel);
							break;
					}
					statusText.append(" ").append(
							monitor.monitor.codeRate).append(
							"KB/s");
					int position = monitor.getPosition();
					// Only the monitor whose name matches `selectedMonitor` gets its status text
					// posted. `selectedMonitor` must be non-null whenever the list has an online
					// monitor.
					if (selectedMonitor.getName().equals(
							monitor.getName())) {
						message = Message.obtain();
						message.what = 180;
						message.arg1 = position;
						message.obj = statusText.toString();
						handler.sendMessageAtTime(message,
								SystemClock.uptimeMillis());
					}

					// The count only rises here, one step per tick. If nothing lowers it, it
					// passes 20 on the 21st tick, about 31 s after start, and message 170 is then
					// posted on every later tick.
					monitor.monitor.NotDataTime++;
					if (monitor.monitor.NotDataTime > 20) {
						message = Message.obtain();
						message.what = 170;
						message.arg1 = position;
						handler.sendMessageAtTime(message, SystemClock
								.uptimeMillis());
					}
					// Message 190 is posted on each tick while frame data exists and view 16000 of
					// the slot is still visible.
					if (monitor.monitor.m_yuvDatas != null && monitorView.getViewVisibility(16000, position) == View.VISIBLE) {
						message = Message.obtain();
						message.what = 190;
						message.arg1 = position;
						handler.sendMessageAtTime(message, SystemClock
								.uptimeMillis());
					}
				}
			}
		}
	}

	/**
	 * Returns false for a null or empty list, and false as soon as any channel's did is unknown to
	 * `FList`. True means every channel resolved.
	 */
	private boolean allChannelsExist(List<ChannelInfo> channelList) {
		if (channelList == null || channelList.size() == 0) {
			return false;
		}

		for (int index = 0; index < channelList.size(); index++) {
			if (FList.getInstance().getDeviceInfoById(channelList.get(index).getDid()) == null)
				return false;
		}
		return true;
	}

	/**
	 * True for any id other than the portrait and landscape split buttons and the landscape
	 * stop-all button.
	 */
	private boolean isNotModeButton(int id) {
		return id != R.id.liveview_page_one_img
				&& id != R.id.liveview_page_four_img
				&& id != R.id.liveview_page_nine_img
				&& id != R.id.liveview_page_hex_img
				&& id != R.id.land_btn_split_1
				&& id != R.id.land_btn_split_4
				&& id != R.id.land_btn_split_9
				&& id != R.id.land_btn_split_16
				&& id != R.id.land_iv_all_stop;
  	}

	/**
	 * The fragment's `IAVListener` callbacks do nothing. `bindMonitor` registers each slot's
	 * `Monitor` object as the listener instead.
	 */
	@Override
	public void updateAVInfo(String arg0, int arg1, int arg2, int arg3, String arg4) {

	}

	@Override
	public void updateMoreDataAVInfo(String arg0, int arg1, byte[] arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {

	}

	@Override
	public void updateMoreDataAVInfoDate(String arg0, int arg1, int arg2, byte arg3) {

	}

	@Override
	public void updateMoreVFrame(String arg0, int arg1, Bitmap arg2) {

	}

	/**
	 * Only `ONE` changes behaviour in the shown code, where it selects the per-channel talk target
	 * for NVR devices.
	 */
	private enum SplitMode {
		ONE, FOUR, NINE, HEX
	}
}
