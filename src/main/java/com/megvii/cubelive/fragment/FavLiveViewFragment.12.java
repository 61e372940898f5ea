/*
 * Drives a multi-pane live view of P2P cameras. bindMonitor fills a MonitorInfo slot, registers
 * its Monitor for AV data, opens the video and audio streams and starts one shared Timer. On that
 * Timer, QualityRefreshTask posts rate text and frame or stall messages to uiHandler. The touch
 * listeners turn a press and its release into paired device commands: TalkTouchListener runs
 * two-way talk and pauses listening audio in between, while PtzTouchListener sends pan, tilt, zoom
 * and focus commands aimed at selectedMonitor and currentDevice. Boolean flags set on ACTION_DOWN
 * record which command is active, so the matching ACTION_UP or ACTION_CANCEL can end it.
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
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FavLiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {
	/**
	 * Each flag marks which PTZ button is held. It is set on that button's ACTION_DOWN in
	 * PtzTouchListener and cleared when its release command is sent: isRotating for iv_ptz_right,
	 * isLandscape for iv_ptz_left, isCollecting for iv_ptz_up, isPortrait for iv_ptz_down and
	 * isSnapping for the plus buttons.
	 */
	private boolean isRotating = false;
	private boolean isLandscape = false;
	private boolean isPortrait = false;
	private boolean isCollecting = false;
	private boolean isSnapping = false;
	// 控制变焦
	private boolean isZooming = false;

	/**
	 * Held flags for the far and near focus buttons, set and cleared the same way as the flags
	 * above.
	 */
	private boolean focusFarHeld = false;
	private boolean focusNearHeld = false;

	private int pageIndex = 0;

	/**
	 * Monitor that the talk and PTZ commands target and whose rate text QualityRefreshTask posts;
	 * those paths dereference it, so it must be set before any of them run.
	 */
	private MonitorInfo selectedMonitor;

	/**
	 * Positions already waiting on a status check, so markPendingPosition posts only one delayed
	 * message per position.
	 */
	private List<Integer> pendingPositions = new ArrayList<Integer>();

	/**
	 * Created by the first bindMonitor and shared by all panes; the null check there keeps a
	 * second task from being scheduled.
	 */
	private Timer refreshTimer;
	/**
	 * Monitors the refresh task reports on; QualityRefreshTask also locks on this list while it
	 * iterates on the Timer thread.
	 */
	private ArrayList<MonitorInfo> playingMonitors;

	private boolean allowPortrait = true;

	/**
	 * Pane index that the talk gate checks and that bindMonitor copies into audioChannelIndex.
	 */
	private int currentIndex = 0;
	private LinearLayout.LayoutParams layoutParams;

	/**
	 * QualityRefreshTask picks one of these three strings by the monitor's quality value before it
	 * appends the rate.
	 */
	private String cachedUserName;
	private String cachedPassword;
	private String cachedDeviceUid;
	private LinearLayout bottomBar3;

	private ArrayList<MonitorInfo> monitorList;

	private TextView hintText;


    private MonitorView monitorView;

    /**是否打开麦克风给设备发送语音*/
    private boolean isSettingsShown = false;
    /**设备信息*/
    private DeviceInfo currentDevice;

    /**
     * Current split layout; TalkTouchListener uses it to give NVR devices a different talk channel
     * in ONE mode.
     */
    private SplitMode splitMode2;

    /**
     * Read for the ptz_speed key on every pan or tilt command, with 5 when the key is absent.
     */
    private SharedPreferences prefs;

	/**
	 * audioActive records that a listening audio stream was opened, so talk can close it on press
	 * and reopen it on release; audioChannelIndex keeps the pane index current at that time.
	 */
	private int audioChannelIndex = -1;
	private boolean audioActive = false;

	/**
	 * Indexed by pane position; bindMonitor calls monitorSlots.get(position), so an entry must
	 * already exist at that index or it throws IndexOutOfBoundsException. The 16 is initial
	 * capacity, not size.
	 */
	private ArrayList<MonitorInfo> monitorSlots = new ArrayList<MonitorInfo>(16);

	/**
	 * Requests image quality for the mask, then marks channels used in FList, returning early if
	 * the device is unknown. Without mask mode the whole string is parsed as one channel, so "3"
	 * marks channel 3 and a non-numeric string throws NumberFormatException. In mask mode each
	 * character is checked and setChannelIsUsed is called for every "1".
	 */
	private void markChannelsUsed(String did, String channelMask) {
		DevicesManage.getInstance().getDeviceImageQuality(did, channelMask);
		DeviceInfo currentDevice = FList.getInstance().getDeviceInfoById(did);
		if(currentDevice == null){
			return;
		}
		if(!currentDevice.isOpenMask()){
			FList.getInstance().setChannelIsUsed(did, Integer.valueOf(channelMask), true);
		}else{
			int len = channelMask.length();
			for(int i=0; i<len; i++){
				int x = i + 1;
				String usedCannel = channelMask.substring(i, x);
				if("1".equals(usedCannel)){
					FList.getInstance().setChannelIsUsed(did, Integer.valueOf(usedCannel), true);
				}
			}
		}
	}

	/**
	 * Binds a device channel to the slot at position and starts playback there; an empty did
	 * returns before anything changes. Video starts only when the slot has a Monitor, but the
	 * audio stream is opened and audioActive set either way.
	 */
	private void bindMonitor(int position, String did, int mchannel, String name, String nickName, int channelSize) {
		if (TextUtils.isEmpty(did)) return;
		MonitorInfo monInfo = monitorSlots.get(position);
		monInfo.setName(name);
		monInfo.setPosition(position);
		monInfo.setDid(did);
		monInfo.setChannel(mchannel);
		monInfo.setNickName(nickName);
		monInfo.setChannelSize(channelSize);
		Monitor mon = monInfo.monitor;
		// The contains checks keep monitorList and playingMonitors free of duplicates when the
		// same slot is bound again.
		if (!monitorList.contains(monInfo)) {
			monitorList.add(monInfo);
		}
		if (!playingMonitors.contains(monInfo)) {
			playingMonitors.add(monInfo);
		}
		if (mon != null) {
			mon.setDID(did);
			mon.setMchannel(mchannel);

			monitorView.setViewVisibility(15000, View.GONE, position);
			monitorView.setViewVisibility(16000, View.VISIBLE, position);
			monInfo.setPlaying(true);

			// The Monitor, not this fragment, is registered as the AV listener, so this channel's
			// AV data goes to it.
			DevicesManage.getInstance().regAVListener(did, mchannel, mon);
			openVideoStreamAsync(did, Integer.toString(mchannel), monInfo.getQuality());
		}
		audioActive = true;
		DevicesManage.getInstance().openAudioStream(did, Integer.toString(mchannel));
		audioChannelIndex = currentIndex;
		// First run comes 1000 ms after scheduling and then every 1500 ms on the Timer thread.
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new QualityRefreshTask(), 1000, 1500);
		}
	}

	/**
	 * Asks for the device's status on every call. Only the first call for a position switches that
	 * pane's views and posts message code 160 with the position in arg1 after 15000 ms; a repeat
	 * gets the status check but no second message.
	 */
	private void markPendingPosition(MonitorInfo monInfo) {
		DevicesManage.getInstance().checkStatus(monInfo.getDid());
		int position = monInfo.getPosition();
		if (!pendingPositions.contains(position)) {
			pendingPositions.add(position);
			monitorView.setViewVisibility(19000, View.GONE, position);
			monitorView.setViewVisibility(16000, View.VISIBLE, position);
			Message message = Message.obtain();
			message.what = 160;
			message.arg1 = position;
			uiHandler.sendMessageDelayed(message, 15000);
		}
	}
	/**
	 * 获得焦点时不弹出软键盘
	 */
	public void disableSoftInput(EditText mEditText) {
		// Both method names are looked up by reflection at run time. A missing one throws
		// NoSuchMethodException, which is reported and does not stop the second attempt.
		Class<EditText> cls = EditText.class;
		Method setSoftInputShownOnFocus;
		try {
			setSoftInputShownOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
			setSoftInputShownOnFocus.setAccessible(true);
			setSoftInputShownOnFocus.invoke(mEditText, false);
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		try {
			setSoftInputShownOnFocus = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
			setSoftInputShownOnFocus.setAccessible(true);
			setSoftInputShownOnFocus.invoke(mEditText, false);
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * Static helper that deletes the file at the path and tells the caller nothing about whether
	 * it existed or was removed.
	 */
	public static final void deleteFile(String mcfgFile) {
		File deleteFile = new File(mcfgFile);
		deleteFile.delete();
	}

	/**
	 * True only for a non-empty list whose every did resolves in FList. For example, two channels
	 * with one unknown device give false, and a null or empty list also gives false.
	 */
	private boolean allDevicesKnown(List<ChannelInfo> list) {
		if (list == null || list.size() == 0) return false;
		for (int i = 0; i < list.size(); i++) {
			if (FList.getInstance().getDeviceInfoById(list.get(i).getDid()) == null) return false;
		}
		return true;
	}

	private void emptyHook() {
	}

	/**
	 * True for any view id outside the page-split, landscape split and stop-all buttons; for
	 * example R.id.land_btn_split_4 gives false.
	 */
	private boolean isNotControlButton(int id) {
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

	private void onToggleStub(boolean flag) {
	}

	/**
	 * These AV callbacks do nothing here, because bindMonitor registers each Monitor as the
	 * listener for its channel.
	 */
	@Override
	public void updateAVInfo(String did, int index, int type, int len, String msg) {}

	@Override
	public void updateMoreDataAVInfo(String did, int channel, byte[] vthumb, int vthumbLength, int vthumbType, int w, int h, int timestamp, int extra) {}

	@Override
	public void updateMoreDataAVInfoDate(String did, int channel, int year, byte hour) {}

	@Override
	public void updateMoreVFrame(String did, int channel, Bitmap bitmap) {}

	@Override
	public void updateMoreYUVFrame(String did, int channel, byte[] yuv, int width, int height, int type, String embData) {}



	/**
	 * Hold-to-talk buttons: a press starts talk, and a release or cancel stops it.
	 */
	class TalkTouchListener implements View.OnClickListener, View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int id = v.getId();
			// Other view ids skip the start branch and fall through to the release check below.
			if (id != R.id.rl_speak && id != R.id.land_rl_speak) {
				// not a talk button
			} else {
				// While the current pane isn't playing, the event is consumed and nothing is sent.
				if (!isMonitorPlaying(currentIndex)) return true;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Listening audio is closed while talking and reopened on release if
					// audioActive is still set.
					if (audioActive) {
						DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
					}
					ToastUtil2.showToast(activity, getString(R.string.device_liveview_start_send_audio));
					// This holds the device type. getDeviceInfoById must return non-null for the
					// selected did, or this line throws NullPointerException.
					String did = FList.getInstance().getDeviceInfoById(selectedMonitor.getDid()).getDevType();
					if ("NVR".equals(did)) {
						// NVR devices in single-pane mode talk on channel + 1, so selected channel
						// 2 starts talk on 3; every other case uses channel 0.
						if (splitMode2 == SplitMode.ONE) {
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
					// Marks talk as active, so a later ACTION_UP or ACTION_CANCEL runs the stop
					// branch. Returning false lets the view's own touch handling run as well.
					isSettingsShown = true;
					setPressedState(isSettingsShown);
					return false;
				}
			}
			// Runs for any event while talking. The stop branch repeats the start branch's channel
			// choice, so the same channel is stopped.
			if (isSettingsShown) {
				int a = event.getAction();
				if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
					ToastUtil2.showToast(activity, getString(R.string.device_liveview_stop_send_audio));
					String deviceType = FList.getInstance().getDeviceInfoById(selectedMonitor.getDid()).getDevType();
					if ("NVR".equals(deviceType) && splitMode2 == SplitMode.ONE) {
						DevicesManage.getInstance().stopTalkByChannel(selectedMonitor.getDid(), selectedMonitor.getChannel() + 1);
						DevicesManage.getInstance().speak(selectedMonitor.getDid(), "stop");
					} else {
						DevicesManage.getInstance().stopTalkByChannel(selectedMonitor.getDid(), 0);
						DevicesManage.getInstance().speak(selectedMonitor.getDid(), "stop");
					}
					isSettingsShown = false;
					setPressedState(isSettingsShown);
					if (audioActive) {
						DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
					}
				}
			}
			return false;
		}

		@Override
		public void onClick(View v) {
		}
	}

	/**
	 * PTZ控制按钮
	 */
	class PtzTouchListener implements View.OnTouchListener {
		/**
		 * A press starts a command and sets a held flag, and a later release or cancel ends it.
		 * This method always returns true, so every event is consumed.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {


			// Only ACTION_DOWN returns inside the switch; every other action breaks out to the
			// release chain.
			switch (v.getId()) {
			case R.id.iv_ptz_right:
				// The speed is sent as a string, so a stored 3 becomes "3", with "500" as the next
				// argument.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					DevicesManage.getInstance().ptzNormal(
							selectedMonitor.getDid(),
							Integer.toString(selectedMonitor
									.getChannel()),
							"left",
							prefs.getInt(
									"ptz_speed", 5) + "", "500",
							"start");

					isRotating = true;
					return true;
				}
				break;
			case R.id.iv_ptz_left:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					DevicesManage
							.getInstance()
							.ptzNormal(
									selectedMonitor.getDid(),
									Integer.toString(selectedMonitor
											.getChannel()),
									"right",
									prefs.getInt(
											"ptz_speed", 5) + "",
									"500", "start");

					isLandscape = true;
					return true;
				}
				break;
			case R.id.iv_ptz_up:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					DevicesManage
							.getInstance()
							.ptzNormal(
									selectedMonitor.getDid(),
									Integer.toString(selectedMonitor
											.getChannel()),
									"down",
									prefs.getInt(
											"ptz_speed", 5) + "",
									"500", "start");

					isCollecting = true;
					return true;
				}
				break;
			case R.id.iv_ptz_down:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					DevicesManage.getInstance().ptzNormal(
							selectedMonitor.getDid(),
							Integer.toString(selectedMonitor
									.getChannel()),
							"up",
							prefs.getInt(
									"ptz_speed", 5) + "", "500",
							"start");

					isPortrait = true;
					return true;
				}
				break;
			case R.id.iv_plus:
			case R.id.land_iv_plus:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// IPC devices get a cmd902 request with Param1=1 to begin; others get a
					// ptzNormal zoomin start at speed 5.
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/ZoomIn\r\n\r\nParam1=1"
												+ "&Param2=5",
										"PUT /PTZ/1/ZoomIn");
					} else {
						DevicesManage.getInstance().ptzNormal(
								selectedMonitor.getDid(),
								Integer.toString(selectedMonitor
										.getChannel()),
								"zoomin", "5", "0", "start");
					}
					isSnapping = true;
					return true;
				}
				break;
			case R.id.iv_reduce:
			case R.id.land_iv_reduce:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/ZoomOut\r\n\r\nParam1=1"
												+ "&Param2=5",
										"PUT /PTZ/1/ZoomOut");
					} else {
						DevicesManage
								.getInstance()
								.ptzNormal(
										selectedMonitor.getDid(),
										Integer.toString(selectedMonitor
												.getChannel()),
										"zoomout", "5", "0", "start");
					}
					isZooming = true;
					return true;
				}
				break;

			case R.id.iv_plus_foucus:
			case R.id.land_iv_plus_foucus:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/FocusFar\r\n\r\nParam1=1"
												+ "&Param2=5",
										"PUT /PTZ/1/FocusFar");
					} else {
						DevicesManage
								.getInstance()
								.ptzNormal(
										selectedMonitor.getDid(),
										Integer.toString(selectedMonitor
												.getChannel()),
										"focus_far", "5", "0", "start");
					}
					focusFarHeld = true;
					return true;
				}
				break;

			case R.id.iv_reduce_focus:
			case R.id.land_iv_reduce_focus:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/FocusNear\r\n\r\nParam1=1"
												+ "&Param2=5",
										"PUT /PTZ/1/FocusNear");
					} else {
						DevicesManage
								.getInstance()
								.ptzNormal(
										selectedMonitor.getDid(),
										Integer.toString(selectedMonitor
												.getChannel()),
										"focus_near", "5", "0", "start");
					}
					focusNearHeld = true;
					return true;
				}
				break;

			default:
				break;

			}

			// Only the first set flag in this chain is handled, in the order up, left, right,
			// down, plus, reduce, focus far, focus near. Each ends its command on ACTION_UP or
			// ACTION_CANCEL, using the same direction string it started with.
			if (isCollecting) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					DevicesManage
							.getInstance()
							.ptzNormal(
									selectedMonitor.getDid(),
									Integer.toString(selectedMonitor
											.getChannel()),
									"down",
									prefs.getInt(
											"ptz_speed", 5) + "",
									"500", "stop");

					isCollecting = false;
					return true;
				}

			} else if (isLandscape) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					DevicesManage
							.getInstance()
							.ptzNormal(
									selectedMonitor.getDid(),
									Integer.toString(selectedMonitor
											.getChannel()),
									"right",
									prefs.getInt(
											"ptz_speed", 5) + "",
									"500", "stop");

					isLandscape = false;
					return true;
				}
			} else if (isRotating) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					DevicesManage
							.getInstance()
							.ptzNormal(
									selectedMonitor.getDid(),
									Integer.toString(selectedMonitor
											.getChannel()),
									"left",
									prefs.getInt(
											"ptz_speed", 5) + "",
									"500", "stop");

					isRotating = false;
					return true;
				}
			} else if (isPortrait) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					DevicesManage
							.getInstance()
							.ptzNormal(
									selectedMonitor.getDid(),
									Integer.toString(selectedMonitor
											.getChannel()),
									"up",
									prefs.getInt(
											"ptz_speed", 5) + "",
									"500", "stop");

					isPortrait = false;
					return true;
				}
			} else if (isSnapping) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/ZoomIn\r\n\r\nParam0=1"
												+ "&Param2=5",
										"PUT /PTZ/1/ZoomIn");
					} else {
						DevicesManage.getInstance().ptzNormal(
								selectedMonitor.getDid(),
								Integer.toString(selectedMonitor
										.getChannel()),
								"home", "5", "2000", "start");
					}
					isSnapping = false;
					return true;
				}
			} else if (isZooming) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/ZoomOut\r\n\r\nParam1=0"
												+ "&Param2=5",
										"PUT /PTZ/1/ZoomOut");
					} else {
						DevicesManage
								.getInstance()
								.ptzNormal(
										selectedMonitor.getDid(),
										Integer.toString(selectedMonitor
												.getChannel()),
										"home", "5", "2000", "start");
					}
					isZooming = false;
					return true;
				}

			} else if (focusFarHeld) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {

					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/FocusFar\r\n\r\nParam1=0"
												+ "&Param2=5",
										"PUT /PTZ/1/FocusFar");
					} else {
						DevicesManage.getInstance().ptzNormal(
								selectedMonitor.getDid(),
								Integer.toString(selectedMonitor
										.getChannel()),
								"home", "5", "2000", "stop");
					}
					focusFarHeld = false;
					return true;
				}

			} else if (focusNearHeld) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/FocusNear\r\n\r\nParam1=0"
												+ "&Param2=5",
										"PUT /PTZ/1/FocusNear");
					} else {
						DevicesManage.getInstance().ptzNormal(
								selectedMonitor.getDid(),
								Integer.toString(selectedMonitor
										.getChannel()),
								"home", "5", "2000", "stop");
					}

					focusNearHeld = false;
					return true;
				}

			}

			// Events that match no held flag are still consumed.
			return true;
		}
	}

	/**
	 * Runs on the Timer thread and touches the UI only through messages posted to uiHandler for
	 * immediate delivery.
	 */
	private class QualityRefreshTask extends TimerTask {

		/**
		 * Reused across monitors and runs: setLength(0) clears it for each monitor, and toString
		 * copies the text into the message, so later reuse can't change it.
		 */
		private StringBuilder textBuilder;
		private Message message;

		public QualityRefreshTask() {
			textBuilder = new StringBuilder();
		}

		@Override
		public void run() {
			synchronized (playingMonitors) {
				// 画质相关显示
				for (MonitorInfo monitorInfo : playingMonitors) {
					// Offline monitors are skipped entirely, so their no-data counter does not
					// advance.
					if(!monitorInfo.isOffLine){
						textBuilder.setLength(0);
						int quality = monitorInfo.getQuality();
						// Quality 0, 4 or 5 picks cachedPassword, 1 to 3 picks cachedUserName, and
						// anything else picks cachedDeviceUid. For example, quality 2 with
						// codeRate 120 yields cachedUserName followed by " 120KB/s".
						switch (quality) {
							case 5:
							case 4:
							case 0:
								textBuilder.append(cachedPassword);
								break;
							case 3:
							case 1:
							case 2:
								textBuilder.append(cachedUserName);
								break;
							default:
								textBuilder.append(cachedDeviceUid);
								break;
						}
						textBuilder.append(" ").append(monitorInfo.monitor.codeRate).append("KB/s");
								int position3 = monitorInfo.getPosition();
								// Message code 180 carries the text only for the monitor whose
								// name equals selectedMonitor's, so selectedMonitor must be
								// non-null here.
								if (selectedMonitor.getName().equals(monitorInfo.getName())) {
									message = Message.obtain();
									message.what = 180;
									message.arg1 = position3;
									message.obj = textBuilder.toString();
									uiHandler.sendMessageAtTime(message, SystemClock.uptimeMillis());
								}
								// NotDataTime rises by one each tick. Once it passes 20, on the
								// 21st tick at about 31 s after scheduling if nothing lowers it,
								// message code 170 is posted on every tick.
								monitorInfo.monitor.NotDataTime++;
						if (monitorInfo.monitor.NotDataTime > 20) {
							message = Message.obtain();
							message.what = 170;
							message.arg1 = position3;
							uiHandler.sendMessageAtTime(message, SystemClock.uptimeMillis());
						}
								// Message code 190 is posted when frame data exists and the pane's
								// view 16000 is still visible.
								if (monitorInfo.monitor.m_yuvDatas != null
										&& monitorView.getViewVisibility(16000, position3) == View.VISIBLE) {
									message = Message.obtain();
									message.what = 190;
									message.arg1 = position3;
									uiHandler.sendMessageAtTime(message, SystemClock.uptimeMillis());
								}
					}
				}
			}
		}
	}

	/**
	 * Split layouts; the talk path only tells ONE apart from the rest.
	 */
	private enum SplitMode {
		ONE, FOUR, NINE, HEX
	}
}
