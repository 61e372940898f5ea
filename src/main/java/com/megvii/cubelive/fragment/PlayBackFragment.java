/*
 * Plays back recorded video of one camera channel for a chosen day and time, showing frames in the
 * monitor view and the position on a time ruler. Every start path (calendar confirm, previous/next
 * day, the channel chooser broadcast, an alarm push, a switch from live view) follows the same
 * order: stopPlayback first, then set deviceDid, channel, channelMask and the date/time text
 * fields, then checkNetworkThenPlay and fetchRecordInfo. Device replies arrive two ways: as
 * broadcasts handled by avReceiver and as SDK listener callbacks. UI work goes through several
 * Handlers. playState, seeking, pendingSkipFrames and the playStart/End window are shared by
 * seeking, pausing, stream switching and local clip recording.
 */
package com.megvii.cubelive.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.ixnovia.calendar.CalendarView;
import com.ixnovia.calendar.UpdateCalendarInterface;
import com.welteren.gcd10000.core.DevRetCallback;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.view.TapGestureDetector;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.util.DateConvertUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.AddSingleChannelByPlayBackActivity;
import com.megvii.cubelive.activity.AlarmDidActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.bean.DevPushInfo;
import com.megvii.cubelive.util.DateUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.CollectDevCache;
import com.megvii.cubelive.util.DateUtils;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.cubelive.util.MediaScanner;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.util.DownloadStopper;
import com.megvii.cubelive.util.StoragePaths;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.model.RemoteFile;
import com.megvii.cubelive.view.RuleView;
import com.megvii.iot.AVMPCallback;
import com.megvii.iot.AVMediaPlayer;
import com.megvii.iot.MyMediaFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlayBackFragment extends BaseFragment implements View.OnClickListener, IAVListener {

	private static final String TAG = "PlayBackFragment";
	private static final String STREAM_MAIN = "main";
	private static final String STREAM_SUB = "sub";
	private static final int MSG_STREAM_TIMEOUT = 0;
	private static final int MSG_START_LOADING = 100;
	private static final int MSG_FRAME_RECEIVED = 110;
	private static final int MSG_PLAY_DONE = 120;
	private static final int MSG_UPDATE_PROGRESS = 130;
	private static final int MSG_RESIZE_MONITOR = 150;
	/**
	 * Request code for the add-channel screen started from iv_add_monitor.
	 */
	private static final int REQUEST_ADD_MONITOR = 160;
	private static final String RECORD_TYPE_ALL = "all";
	private static final int MSG_HIDE_MONITOR = 1000;
	private static final int MSG_SHOW_MONITOR = 2000;
	private static final String NAME_SEPARATOR = " -> ";
	/**
	 * Set by switchToLiveView when leaving playback for live view; liveDid and liveChannel are filled
	 * only when the channel is already in the live list, and otherwise keep their previous values.
	 */
	public static boolean gotoLive = false;
	public static String liveDid = null;
	public static int liveChannel = -1;
	/**
	 * These reuse the values 120 and 130 of MSG_PLAY_DONE and MSG_UPDATE_PROGRESS, but they are
	 * only sent to calendarHandler, whose switch is separate, so they never reach uiHandler.
	 */
	private static final int MSG_UPDATE_DATE = 120;
	private static final int MSG_SHOW_CALENDAR_LOADING = 130;
	private static final int MSG_DISMISS_CALENDAR_LOADING = 140;

	private OrientationEventListener orientationListener;
	private TextView titleText;
	private ImageView backButton;
	private SlidingMenu slidingMenu;
	private LinearLayout toolbarLayout;
	private RelativeLayout headerLayout;
	private TextView timeText;
	private Monitor monitorView;
	private ImageView addMonitorButton;
	private ProgressBar progressBar;
	private ImageView playImage;
	private ImageView recordImage;
	private LinearLayout stopLayout;
	private LinearLayout playLayout;
	private RelativeLayout captureLayout;
	private RelativeLayout recordLayout;
	private RelativeLayout soundLayout;
	private LinearLayout liveLayout;
	private TextView channelNameText;
	private TextView loadingHintText;
	private TextView sdButton;
	private TextView hdButton;
	private TextView landSdButton;
	private TextView landHdButton;
	private LinearLayout streamSupportLayout;
	private LinearLayout landStreamSupportLayout;
	private Dialog loadingDialog;
	/**
	 * Current playback position in epoch millis, recomputed from device timestamps and drawn by
	 * MSG_UPDATE_PROGRESS.
	 */
	private long currentPlayMillis;
	private String deviceDid;
	/**
	 * One character per device channel with '1' at the selected channel, built by
	 * buildChannelMask; requestRecordInfo substitutes "all" when it is empty.
	 */
	private String channelMask;
	private String yearText;
	private String monthText;
	private String dayText;
	/**
	 * Both use the compact pattern "yyyyMMdd HH:mm:ss" read by DateUtil.parseCompactTime.
	 * endTimeText is only defaulted to 23:59:59 when empty; stopPlayback clears it, so each
	 * session uses its own day's default or record list.
	 */
	private String startTimeText;
	private String endTimeText;
	private ChannelInfo selectedChannel;
	private DeviceInfo deviceInfo;
	private TextView pickedTimeText;
	/**
	 * HH:mm:ss text from the wheel picker; bt_next_play splits it on ':' and needs all three
	 * fields.
	 */
	private String pickedTimeLabel;
	private MonitorInfo monitorInfo;
	private AnimationDrawable loadingAnimation;
	private int videoHeight;
	private NetworkStateHelper playbackHelper;
	private RuleView ruleView;
	private RuleView landRuleView;
	private TextView landTimeText;
	private TapGestureDetector gestureDetector;
	private LinearLayout timeLayout;
	/**
	 * Clock time of the alarm push; startPlayBackByPush starts five seconds before it.
	 */
	private int pushHour, pushMinute, pushSecond;
	/**
	 * Alarm instant in millis; a push only plays when some record segment strictly contains it.
	 */
	private long pushStartMillis;
	/**
	 * Negated zone plus DST offset in ms, added to absolute device timestamps; in a zone eight
	 * hours ahead of UTC it is -28,800,000.
	 */
	private int timezoneOffset;
	/**
	 * Reused scratch Calendar that turns each device timestamp into millis; created in
	 * initTimeCalendar.
	 */
	private Calendar timeCalendar;
	private Dialog streamSwitchDialog;
	/**
	 * Throttles the bitrate label to one update per second.
	 */
	private long lastFrameStatTime;
	private RelativeLayout orientationLayout;
	private RelativeLayout ruleViewContainer;
	private RelativeLayout landRuleViewContainer;
	private LinearLayout topLayout;
	private LinearLayout bottomLayout;
	private RelativeLayout landPlayLayout;
	private ImageView landPlayImage;
	private RelativeLayout landCaptureLayout;
	private RelativeLayout landRecordLayout;
	private ImageView landRecordImage;
	private RelativeLayout landSoundLayout;
	private RelativeLayout landLiveLayout;
	private TextView topChannelText;
	private TextView landTopChannelText;
	private TextView speedText;
	private SharedPreferences prefs;
	private LinearLayout landBackLayout;
	private ImageView prevButton;
	private ImageView nextButton;
	private ImageView collectImage;
	private ImageView landCollectImage;
	/**
	 * Day stepped by the previous/next-day buttons; set to null each time the fragment is shown
	 * again.
	 */
	private Calendar playbackCalendar;
	private ImageView recImage;
	/**
	 * Path of the local clip, built when recording starts and also used for its thumbnail and the
	 * final hand-off from the temp path.
	 */
	private String recordFileName;
	private PopupWindow timePickerPopup;
	private TextView currentDateText;
	public CalendarView calendarView;
	private FrameLayout timePickerContainer;
	private TimePickerView timePickerView;
	/**
	 * Unpadded "year-month-day" header text of the calendar popup.
	 */
	private String dateString;
	private int year;
	/**
	 * 1-based month; every Calendar call subtracts 1.
	 */
	private int month;

	/**
	 * forcedLandscape is the orientation the screen wants. orientationToggled marks a press of the
	 * rotate button. The allow flags stay false until the sensor agrees with that press, so the
	 * orientation listener does not undo it at once.
	 */
	private boolean forcedLandscape = false;
	public boolean orientationToggled = false;
	private boolean allowLandscapeRotate = true;
	private boolean allowPortraitRotate = true;
	private String streamType = ""; // main or sub
	/**
	 * Stream type to restore if a quality switch fails or times out; set before switchStream
	 * flips streamType.
	 */
	private String pendingStreamType = "";
	/**
	 * Last shown position as "yyyy-MM-dd HH:mm:ss"; a stream switch strips the dashes and restarts
	 * from here.
	 */
	private String currentTimeText = "";
	/**
	 * Window of the loaded recordings. A zero in either end means nothing is loaded, which blocks
	 * play from STOPPED. currentPlayMillis reaching playEndMillis triggers MSG_PLAY_DONE.
	 */
	private long playStartMillis = 0;
	private long playEndMillis = 0;
	/**
	 * Record segments of the day, drawn on the rulers and checked against a push time; cleared on
	 * every stop and on every new day query.
	 */
	private List<RemoteFile> remoteFiles = new ArrayList<>();
	/**
	 * Last device timestamp accepted; a repeat of the same non-zero value is dropped so each
	 * second is handled once.
	 */
	private int lastSecondOffset = 0;
	/**
	 * True from a ruler seek until the device answers RET_PLAYBACK_SEEK or playback stops; device
	 * timestamps are ignored meanwhile so the ruler does not jump back.
	 */
	private boolean seeking = false;
	private boolean soundOn = false; // 是否打开音频
	private final int STATE_STOPPED = 0; // 已经停止播放
	private final int STATE_PLAYING = 1; // 正在播放
	private final int STATE_PAUSED = 2; // 播放暂停
	private int playState = STATE_STOPPED; // 播放状态
	private int channel = 0; // 设备通道号
	/**
	 * Channel handed to the add-channel screen; -1 after a stop.
	 */
	private int addMonitorChannel = -1;
	private String hourText = "00", minuteText = "00", secondText = "00"; // 小时:分钟-->开始回放时间
	private final String choosePlaybackAction = "ChoosePlayBackActivity_RET_SET_CODEC_CFG_SUCCESS";
	private int pickedHour = 0, pickedMinute = 0, pickedSecond = 0;
	/**
	 * Set in onPause and cleared in onResume; month-record broadcasts and day-record callbacks are
	 * dropped while it is set.
	 */
	private boolean inBackground = false;
	private boolean recording = false;
	/**
	 * Minimum gap between canRefreshPlaying checks.
	 */
	private final int minRefreshIntervalMs = 3000;
	private long lastRefreshCheck = 0L;
	private boolean landscape = false;
	/**
	 * Sends fetchRecordInfo to the push start path; cleared once the day's records arrive.
	 */
	private boolean fromPush = false;
	/**
	 * Lets the first month result after the popup opens preselect dayText; showTimePopup sets it
	 * back to true.
	 */
	private boolean firstCalendarLoad = true;
	private long baseTimeMillis = 0; // 基准时间，按天查看录像，开始时间
	private int pendingSkipFrames = 0; // 当快进时用到，避免刚发过去快进指令，还没来得及收到快进，客户端又收到之前剩余的进度条
	/**
	 * True while a quality change waits for RET_PLAYBACK_START or the ten-second timeout.
	 */
	private boolean switchingStream = false;
	private StringBuilder speedBuilder = new StringBuilder();
	/**
	 * Asks for audio to be switched on with the next playback start; set in initViews and when the
	 * fragment is shown, consumed by resumeAudioIfNeeded.
	 */
	private boolean needsStart = false;
	/**
	 * Set by startPlayBackNextDay when the target day is today; startPlayBack reads it once and
	 * clears it.
	 */
	private boolean isToday = false;

	/***************** TimeSeekListener ********************/
	private RuleView.TimeSeekListener timeSeekListener = new RuleView.TimeSeekListener() {
		// Dragging only moves the labels. On release, unless paused or stopped, this suppresses
		// timestamp updates, skips the next two and sends a seek to the compact time under the finger.
		@Override
		public void onTimeSeek(long timeInMillis, boolean isTouching) {
			if (isTouching) { // touching
				String t_ = DateUtil.formatDateTime(timeInMillis);
				showPlayTime(t_);
				return;
			}

			if (playState == STATE_PAUSED || playState == STATE_STOPPED) { // paused or stopped
				return;
			}
			// The two skipped timestamps may still describe the old position; seeking stays set
			// until the device confirms the seek.
			seeking = true;
			pendingSkipFrames = 2;

			String t = DateUtil.formatCompactTime(timeInMillis);

			// Single-channel devices get a pause command before the seek; multi-channel devices
			// are seeked directly.
			if (deviceInfo.getChannelSize() == 1) {
				// pause
				DevicesManage.getInstance().playbackPause(deviceInfo.getDid(), "false");
			}

			// seek
			DevicesManage.getInstance().playbackSeek(deviceDid, t);

			// Fallback: the loading dialog is closed after five seconds even if no timestamp
			// arrives to close it.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AppHelper.dismissDialog(loadingDialog);
				}
			}, 5000);
		}
	};


	/***************** 接收回放视频帧数据、状态信息消息 ********************/
	private Handler uiHandler = new Handler() {
		// UI-thread handler for playback display: spinner start, first frame, end of the window,
		// ruler progress and monitor sizing.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Schedules MSG_FRAME_RECEIVED five seconds later, so the spinner hides and
				// monitorInfo is marked playing even if no frame arrives.
				case MSG_START_LOADING:
					progressBar.setVisibility(View.VISIBLE);
					addMonitorButton.setVisibility(View.GONE);
					loadingHintText.setVisibility(View.GONE);
					uiHandler.sendEmptyMessageDelayed(MSG_FRAME_RECEIVED, 5000);
					break;
				case MSG_FRAME_RECEIVED: // 接收视频帧  播放成功
					if (progressBar.getVisibility() == View.VISIBLE) {
						progressBar.setVisibility(View.GONE);
					}
					// monitorInfo.isPlaying is what canRefreshPlaying reports.
					if (monitorInfo != null) {
						monitorInfo.setPlaying(true);
					}
					break;
				case MSG_PLAY_DONE: // 播放结束
					new AlertDialog.Builder(activity)
							.setTitle(R.string.app_name)
							.setIcon(R.mipmap.ic_launcher)
							.setMessage(getText(R.string.device_playback_play_done))
							.setNegativeButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() { // 按钮事件
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
					// Forcing STATE_PLAYING makes togglePlayPause take its pause branch, so
					// reaching the end of the window leaves the player paused.
					playState = STATE_PLAYING;
					togglePlayPause();
					break;
				case MSG_UPDATE_PROGRESS: // 滚动条滚动
					// 设置滚动条滚动时显示具体时间
					String displayTime = DateUtil.formatDateTime(currentPlayMillis);
					currentTimeText = displayTime;
					// Only the ruler of the current orientation is refreshed; the other one is
					// updated by the next progress message after a rotation.
					if (!landscape) {
						ruleView.setRecordData(displayTime, playStartMillis, playEndMillis, remoteFiles);
					} else {
						landRuleView.setRecordData(displayTime, playStartMillis, playEndMillis, remoteFiles);
					}
					showPlayTime(displayTime);

					break;
				// Landscape fills the parent; portrait uses videoHeight, three quarters of the
				// narrow screen side set in initViews.
				case MSG_RESIZE_MONITOR:
					try {
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) monitorView.getLayoutParams();
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							params.height = FrameLayout.LayoutParams.MATCH_PARENT;
						} else {
							params.height = videoHeight;
						}
						monitorView.setLayoutParams(params);
					} catch (Exception e) {
						LogUtil.reportException(e);
					}
					break;
			}
		}
	};

	/***************** 接收来自底层的广播消息,按天查看录像,...  ********************/
	private BroadcastReceiver avReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String result = intent.getStringExtra("result");
			switch (action) {
				//更新控件
				case "com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH":
					if (inBackground) { // 如果程序调到后台，则不执行
						return;
					}
					// queryResult has one character per day of the month: '1' at index i marks day
					// i+1, so "0110" adds days 2 and 3 to nDayBits.
					if ("ok".equals(result)) {
						String queryResult = intent.getStringExtra("queryResult");
						if (queryResult == null) {
							Log.e(TAG, "queryResult = null");
							return;
						}
						if (calendarView == null) {
							Log.e(TAG, "calendarView = null");
							return;
						}
						for (int i = 0; i < queryResult.length(); i++) {
							if ("1".equals(queryResult.substring(i, i + 1))) {
								calendarView.mRecordTimeInfo.nDayBits.add(i + 1);
							}
						}
						// The bits are tagged with the month last requested through the year and
						// month fields.
						calendarView.mRecordTimeInfo.nYear = year;
						calendarView.mRecordTimeInfo.nMonth = month;
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								calendarView.updateCalendar();

							}
						});
						// Only the first result after opening the popup selects dayText (month
						// passed 0-based); later month navigation leaves the selection alone.
						if (firstCalendarLoad) {
							firstCalendarLoad = false;
							calendarView.setInitSelectedCalender(year, month - 1,
									Integer.valueOf(dayText));
						}
						// Ends the ten-second loading dialog started by requestRecordInfo.
						calendarHandler.sendEmptyMessage(MSG_DISMISS_CALENDAR_LOADING);
					} else {
						ToastUtil.showToast(activity, getString(R.string.device_playback_no_record));
					}
					break;
				case "com.welteren.gcd10000.RET_PLAYBACK_PAUSE": // 暂停回放结果
					break;
				case "com.welteren.gcd10000.RET_PLAYBACK_START":// 开始回放结果
					// On success a pending quality switch finishes and the buttons follow the new
					// streamType; on failure the switch is rolled back to pendingStreamType.
					if ("ok".equals(result)) {
						loadingHintText.setVisibility(View.GONE);
						if (switchingStream) {
							AppHelper.dismissDialog(streamSwitchDialog);
							switchingStream = false;
							updateStreamButtons(streamType);
						}
					} else {
						loadingHintText.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						ToastUtil.showToast(activity, getString(R.string.device_playback_please_select_other_time));
						if (switchingStream) {
							AppHelper.dismissDialog(streamSwitchDialog);
							switchingStream = false;
							streamType = pendingStreamType;
						}
					}
					break;
				case "com.welteren.gcd10000.RET_PLAYBACK_CLOSE": // 关闭回放结果
					break;
				case "com.welteren.gcd10000.RET_PLAYBACK_SEEK": // 快进设置结果
					// Any reply clears seeking, which lets device timestamps move the ruler again.
					seeking = false;
					break;
				case "com.welteren.gcd10000.RET_AUDIOSTART": // 打开音频
					break;
				case "com.welteren.gcd10000.RET_AUDIOSTOP": // 关闭音频
					break;
				case choosePlaybackAction: // 获取到设备通道信息，重新设置这个值
					// The old session is stopped while deviceDid still names it; then every field
					// read by startPlayBack is refilled from the extras before the day's records
					// are fetched.
					if (deviceDid != null)
						stopPlayback();
					Bundle bundle = intent.getExtras();
					selectedChannel = (ChannelInfo) bundle.get("singleInfo");
					hourText = intent.getStringExtra("hour");
					minuteText = intent.getStringExtra("minute");
					secondText = intent.getStringExtra("second");
					year = intent.getIntExtra("iMonthViewCurrentYear", 0);
					month = intent.getIntExtra("iMonthViewCurrentMonth", 0);
					day = intent.getIntExtra("iMonthViewCurrentDay", 0);

					deviceDid = selectedChannel.getDid();
					channel = selectedChannel.getChannel();
					addMonitorChannel = selectedChannel.getChannel();
					deviceInfo = FList.getInstance().getDeviceInfoById(deviceDid);
					channelMask = buildChannelMask(channel, deviceInfo.getChannelSize());
					String deviceName = deviceInfo.getNickName();
					channelNameText.setText(deviceName + NAME_SEPARATOR + selectedChannel.getName());
					// A zeroed window means nothing is loaded until fetchRecordInfo fills it from
					// the record list.
					playStartMillis = 0;
					playEndMillis = playStartMillis;
					monitorInfo = new MonitorInfo(deviceDid, channel, selectedChannel.getName(), 0, deviceName, 1);
					yearText = String.valueOf(year);
					monthText = String.valueOf(month);
					dayText = String.valueOf(day);
					LogUtil.logDebug("vcLog", "live getRecordData()");
					checkNetworkThenPlay();// 获取到设备通道信息后查询录像数据
					break;
				case ConnectivityManager.CONNECTIVITY_ACTION:
					// Leaves the screen through the activity's back handling when neither mobile
					// data nor Wi-Fi is connected; with no mobile info, Wi-Fi alone decides.
					ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (gprs != null && wifi != null) {
						if (!gprs.isConnected() && !wifi.isConnected()) {
							ToastUtil.showToast(activity, getString(R.string.network_change));
							getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
						}
					} else if (gprs == null && (wifi != null && !wifi.isConnected())) {
						// gprs == null 表示该设备无SIM卡
						// wifi.isConnected() == false 表示 wifi没有连接
						ToastUtil.showToast(activity, getString(R.string.network_change));
						getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
					}
					break;
				default:
					break;
			}
		}
	};

	private boolean fromFavorite = false;
	private boolean collected = false;
	private long mediaPlayerHandle = -1L;
	private boolean audioRecordStarted = false;

	@SuppressLint("HandlerLeak")
	private Handler orientationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_HIDE_MONITOR) {
				if (monitorView != null) {
					monitorView.setVisibility(View.GONE);
				}
			} else if (msg.what == MSG_SHOW_MONITOR) {
				// The monitor is shown again only while MainActivity reports currentPage 3.
				if (((MainActivity) activity).currentPage == 3) {
					monitorView.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	private int day = 0;

	private Handler calendarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_UPDATE_DATE:
					currentDateText.setText(dateString);
					break;
				// Restarts the dialog and its ten-second auto-dismiss, so overlapping month
				// queries extend the timeout.
				case MSG_SHOW_CALENDAR_LOADING:
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					loadingDialog.show();
					calendarHandler.removeMessages(MSG_DISMISS_CALENDAR_LOADING);
					calendarHandler.sendEmptyMessageDelayed(MSG_DISMISS_CALENDAR_LOADING, 10000);
					break;
				case MSG_DISMISS_CALENDAR_LOADING:
					AppHelper.dismissDialog(loadingDialog);
					break;
			}
		}
	};

	private UpdateCalendarInterface updateCalendarListener = new UpdateCalendarInterface() {
		@Override
		public void selectDay(int selYear, int selMonth, int selDay, boolean selected) {
			// Picking a day only updates the header; playback waits for bt_next_play, which checks
			// the day against nDayBits.
			day = selDay;
			updateDateText();
		}

		@Override
		public void updateCalendar(int newYear, int newMonth) {
			// Month change: day resets to 0, meaning no day picked, and the old day bits are
			// dropped; the new month is queried only when a device is selected.
			year = newYear;
			month = newMonth;
			day = 0;
			calendarView.mRecordTimeInfo.nDayBits.clear();
			calendarView.updateCalendar();
			if (TextUtils.isEmpty(deviceDid)) {
				return;
			}
			requestRecordInfo(year, month);
		}
	};

	private TapGestureDetector.SimpleGestureListener gestureListener = new TapGestureDetector.SimpleGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			return super.onSingleTapConfirmed(event);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			// 横屏时单击切换时间轴显示
			int visibility = View.GONE;
			// Tapping the video in landscape shows or hides the time label and ruler together; the
			// detector only receives touches in landscape.
			if (landRuleViewContainer.getVisibility() == View.GONE) {
				visibility = View.VISIBLE;
			}
			landTimeText.setVisibility(visibility);
			landRuleViewContainer.setVisibility(visibility);
			streamType.length();
			return super.onSingleTapUp(event);
		}
	};

	/**
	 * Posted ten seconds after a quality switch starts; if the dialog is still up, the switch is
	 * treated as timed out.
	 */
	private Runnable hideDialogTask = new Runnable() {
		@Override
		public void run() {
			if (streamSwitchDialog.isShowing()) {
				streamTimeoutHandler.sendEmptyMessage(MSG_STREAM_TIMEOUT);
			}
		}
	};

	private Handler streamTimeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A timeout rolls streamType back to pendingStreamType, the same as a failed
			// RET_PLAYBACK_START.
			if (msg.what == MSG_STREAM_TIMEOUT) {
				ToastUtil.showToast(activity, getString(R.string.channel_request_timeout));
				AppHelper.dismissDialog(streamSwitchDialog);
				if (switchingStream) {
					switchingStream = false;
					streamType = pendingStreamType;
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Rapid repeat clicks are ignored for every control.
		if (ClickThrottle.isRapidClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.bt_next_play:
				// Calendar confirm: needs a selected channel and a picked day marked as having
				// records, then restarts at that day and the wheel time.
				if (TextUtils.isEmpty(deviceDid) || selectedChannel == null) {
					break;
				}
				int checkedDay = day;
				if (checkedDay == 0 || !calendarView.mRecordTimeInfo.nDayBits.contains(checkedDay)) {
					ToastUtil.showToast(activity, getString(R.string.device_playback_no_record_tip));
					break;
				}
				// stopPlayback clears deviceDid and channel, so they are read again from
				// selectedChannel afterwards.
				stopPlayback();
				deviceDid = selectedChannel.getDid();
				channel = selectedChannel.getChannel();
				addMonitorChannel = selectedChannel.getChannel();
				deviceInfo = FList.getInstance().getDeviceInfoById(deviceDid);
				channelMask = buildChannelMask(channel, deviceInfo.getChannelSize());
				String devName = deviceInfo.getNickName();
				channelNameText.setText(devName + NAME_SEPARATOR + selectedChannel.getName());

				playEndMillis = 0;
				playStartMillis = 0;
				yearText = String.valueOf(year);
				monthText = String.valueOf(month);
				dayText = String.valueOf(day);
				String[] timeArr = pickedTimeLabel.split(":");
				hourText = timeArr[0];
				minuteText = timeArr[1];
				secondText = timeArr[2];
				if (playbackCalendar == null) {
					playbackCalendar = Calendar.getInstance();
				}
				// monthText is 1-based and Calendar months are 0-based, hence the minus one.
				playbackCalendar.set(year, Integer.parseInt(monthText) - 1, day, Integer.parseInt(hourText), Integer.parseInt(minuteText), Integer.parseInt(secondText));

				checkNetworkThenPlay();
				if (timePickerPopup != null) {
					timePickerPopup.dismiss();
					timePickerPopup = null;
				}
				ruleView.setOnTimeSeeklistener(timeSeekListener);
				landRuleView.setOnTimeSeeklistener(timeSeekListener);
				break;
			case R.id.iv_left_back:
			case R.id.land_iv_back:
				getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
				break;
			case R.id.tv_play_back_time: // 弹出时间选择框
				if (selectedChannel == null) {
					ToastUtil.showToast(activity, getText(R.string.ple_select_channel).toString());
					break;
				}
				if (TextUtils.isEmpty(deviceDid)) {
					break;
				}

				// showTimePopup runs first because initTimePicker sets year, month and day from
				// the shown time, which playChannel then uses for the month query.
				if (isPortrait(activity)) {
					showTimePopup();
					playChannel(selectedChannel);
				}

				break;
			case R.id.iv_add_monitor:
				Intent intent = new Intent(activity, AddSingleChannelByPlayBackActivity.class);
				intent.putExtra("channel", addMonitorChannel);
				intent.putExtra("did", deviceDid);
				startActivityForResult(intent, REQUEST_ADD_MONITOR);
				break;
			case R.id.iv_prev: // 查看上一天录像
				startPlayBackNextDay(-1);
				break;
			case R.id.iv_next: // 查看下一天录像
				startPlayBackNextDay(1);
				break;
			case R.id.ll_remote_playback_controlbar_stop: // 停止播放
				stopPlayback();
				break;
			case R.id.land_rl_remote_playback_controlbar_soundopen:
			case R.id.rl_remote_playback_controlbar_soundopen: // 音频
				toggleSound();
				break;
			case R.id.land_ll_remote_playback_controlbar_play:
			case R.id.ll_remote_playback_controlbar_play: // 停止/开始
				togglePlayPause();
				break;
			case R.id.land_playback_tv_SD: // 低清
			case R.id.playback_tv_SD: // 低清
				// SD while already on sub does nothing. Otherwise pendingStreamType keeps the
				// current type for rollback, the dialog and its ten-second timeout start, and
				// switchStream restarts playback on the other stream.
				if (STREAM_SUB.equals(streamType)) {
					return;
				}
				switchingStream = true;
				streamSwitchDialog.show();
				streamTimeoutHandler.removeCallbacks(hideDialogTask);
				streamTimeoutHandler.postDelayed(hideDialogTask, 10000);
				pendingStreamType = STREAM_MAIN;
				switchStream();
				break;
			case R.id.land_playback_tv_HD: // 高清
			case R.id.playback_tv_HD: // 高清
				// Mirror of the SD case: ignored while on main, otherwise the switch goes from sub
				// to main.
				if (STREAM_MAIN.equals(streamType)) {
					return;
				}
				switchingStream = true;
				streamSwitchDialog.show();
				streamTimeoutHandler.removeCallbacks(hideDialogTask);
				streamTimeoutHandler.postDelayed(hideDialogTask, 10000);
				pendingStreamType = STREAM_SUB;
				switchStream();
				break;
			case R.id.land_rl_remote_playback_controlbar_capture:
			case R.id.rl_remote_playback_controlbar_capture: // 截屏
				// Capture needs a decoded frame; before the first frame nothing is saved.
				if (!TextUtils.isEmpty(deviceDid)) {
					Monitor monitor = monitorView;
					if (monitor.m_yuvDatas != null) {
						Bitmap bitmap = Monitor.convertBitmap(monitor.m_yuvDatas, monitor.m_width,
								monitor.m_height);
						saveSnapshot(activity, deviceDid, channel, bitmap, deviceInfo.getNickName());
					}
				}
				break;
			case R.id.land_rl_remote_playback_controlbar_record:
			case R.id.rl_remote_playback_controlbar_record: // 录像
				// recording is passed as the stop flag: true ends the clip, false starts one; the
				// button is ignored while paused or before any frame.
				if (!TextUtils.isEmpty(deviceDid) && null != monitorView.m_yuvDatas) {
					if (playState != STATE_PAUSED) {
						toggleRecording(recording);
					}
				}
				break;
			case R.id.ll_remote_playback_controlbar_live:
			case R.id.land_ll_remote_playback_controlbar_live:
				// Hands the current channel to live view through switchToLiveView.
				switchToLiveView();
				break;

			case R.id.img_collect:
			case R.id.img_collect_land:
				// When opened from favourites, un-collecting asks for confirmation; otherwise
				// cache and icon flip at once.
				if (this.fromFavorite) {
					confirmCancelCollect();
					break;
				}
				if (collected) {
					CollectDevCache.removeCollectDevice(deviceDid, channel);
				} else {
					CollectDevCache.addCollectDevice(deviceDid, channel);
				}
				collected = !collected;
				updateCollectIcon(collected);
				break;
			case R.id.iv_previous_month:
				// The calendar returns the new header text, and calendarHandler shows it.
				dateString = calendarView.setPrevViewMonthItem();
				calendarHandler.sendEmptyMessage(MSG_UPDATE_DATE);
				break;
			case R.id.iv_next_month:
				dateString = calendarView.setNextViewMonthItem();
				calendarHandler.sendEmptyMessage(MSG_UPDATE_DATE);
				break;
			case R.id.iv_previous_year:
				/* 返回前一年. */
				dateString = calendarView.setPrevViewYearItem();
				calendarHandler.sendEmptyMessage(MSG_UPDATE_DATE);
				break;
			case R.id.iv_next_year:
				/* 返回后一年. */
				dateString = calendarView.setNextViewYearItem();
				calendarHandler.sendEmptyMessage(MSG_UPDATE_DATE);
				break;
			case R.id.iv_close:
				if (timePickerPopup != null) {
					timePickerPopup.dismiss();
					timePickerPopup = null;
				}

				break;
			case R.id.rl_orientation:
				// 手动全屏与正常播放之间切换
				((MainActivity) getActivity()).toggleOrientation();
				orientationToggled = true;
				if (!forcedLandscape) {
					forcedLandscape = true;
					allowLandscapeRotate = false;
				} else {
					forcedLandscape = false;
					allowPortraitRotate = false;
				}
				break;
			case R.id.remote_playback_title_button_refresh:
				// Re-queries the month's record days, only once a channel is selected.
				if (TextUtils.isEmpty(deviceDid)) { // 未选择通道
					break;
				}
				requestRecordInfo(year, month);
				break;
			default:
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is switched first; MSG_RESIZE_MONITOR then resizes the monitor for the new
		// orientation.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			enterLandscape();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			exitLandscape();
		}
		uiHandler.sendEmptyMessage(MSG_RESIZE_MONITOR); // 设置播放窗口高度
	}

	@Override
	public void onDestroy() {
		// Playback stops before the receiver is removed; unregister failures are reported, not
		// thrown.
		stopPlayback();
		if (orientationListener != null) {
			orientationListener.disable();
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			AppHelper.dismissDialog(loadingDialog);
			loadingDialog = null;
		}
		if (avReceiver != null) {
			try {
				if (activity != null) {
					activity.unregisterReceiver(avReceiver);
				}
			} catch (Exception e) {
				LogUtil.reportException(e);
			}
		}
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hidden: the sensor listener stops, the monitor hides and playback ends.
		if (hidden) {
			orientationListener.disable();
			orientationHandler.sendEmptyMessage(MSG_HIDE_MONITOR);
			stopPlayback();
			// 清除界面常亮标记
			activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			orientationListener.enable();
			// Label is the channel last passed from live view, shown 1-based; the default 1
			// displays as 2.
			int tempChannel = prefs.getInt("live2backChannel", 1);
			topChannelText.setText("通道：" + (tempChannel + 1));
			landTopChannelText.setText("通道：" + (tempChannel + 1));
			orientationHandler.sendEmptyMessage(MSG_SHOW_MONITOR);
			// 激活界面常亮标记
			AppHelper.keepScreenOn(activity);

			if (!TextUtils.isEmpty(deviceDid)) {
				DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(deviceDid);
				titleText.setText(deviceInfo.getNickName());
			} else {
				// With no device selected and an empty live list there is nothing to title, so the
				// screen is left through back handling.
				if (FList.getInstance().getLiveViewLists() == null
						|| FList.getInstance().getLiveViewLists().size() == 0) {
					getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
					return;
				}
				DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(
						FList.getInstance().getLiveViewLists().get(0).getDid());
				titleText.setText(deviceInfo.getNickName());
			}

			// Audio opens with the next start, and the day buttons begin from a fresh Calendar.
			needsStart = true;
			playbackCalendar = null;

			// A pending live-to-playback switch is handled before an alarm push; each one stops
			// whatever the previous one started.
			checkLiveToBackSwitch();

			applyPushData();
			updateCollectState();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!isHidden() && playState == STATE_PLAYING) { // 暂停播放视频
			// Only a playing session is paused; togglePlayPause takes its pause branch.
			playState = STATE_PLAYING;
			togglePlayPause();

		}
		inBackground = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		inBackground = false;

		// 从报警推送进入时播放推送的录像
		if (AlarmDidActivity.playbackRequested) {
			setPushPlayback(AlarmDidActivity.alarmDid, AlarmDidActivity.channelIndex, AlarmDidActivity.year,
					AlarmDidActivity.month, AlarmDidActivity.day, AlarmDidActivity.hour,
					AlarmDidActivity.minute, AlarmDidActivity.second);
			// The static flag is cleared so the push plays only once.
			AlarmDidActivity.playbackRequested = false;
		}

		checkLiveToBackSwitch();
	}

	@Override
	public void updateAVInfo(String did, int channel, int resultcode, int barrelCmd, String parameter) {
	}

	@Override
	public void updateMoreVFrame(String did, int channel, Bitmap bmpFrame) {
	}

	@Override
	public void updateMoreYUVFrame(String did, int channel, byte[] yuvFrame, int width, int height, int speed,
			String frameInfo) {
		// Frames for other devices or channels are ignored.
		if (did.equals(deviceDid) && this.channel == channel) {
			uiHandler.sendEmptyMessage(MSG_FRAME_RECEIVED);
			if (monitorInfo != null && !monitorInfo.isOffLine) {
				if (System.currentTimeMillis() - lastFrameStatTime > 1000) { // 每秒刷新一次码率
					lastFrameStatTime = System.currentTimeMillis();
					speedBuilder.setLength(0);
					int quality = monitorInfo.getQuality();
					// Quality 0, 4 and 5 label as low, 1 to 3 as standard, anything else as high.
					switch (quality) {
						case 5:
						case 4:
						case 0:
							speedBuilder.append(getString(R.string.device_liveview_ld));
							break;
						case 3:
						case 1:
						case 2:
							speedBuilder.append(getString(R.string.device_liveview_sd));
							break;
						default:
							speedBuilder.append(getString(R.string.device_liveview_hd));
							break;
					}
					speedBuilder.append(" ").append(speed).append("KB/s");
					// The builder is reused, so the UI runnable shows whatever it holds when it
					// runs.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							speedText.setText(speedBuilder);
							loadingHintText.setVisibility(View.GONE);
						}
					});
				}
			}
		}

	}

	@Override
	public void updateMoreDataAVInfo(String did, int channel, byte[] avData, int avDataLength, int frameLength,
			int frameType, int timeStamp, int frameRate, int videoType) {
	}

	@Override
	public void updateMoreDataAVInfoDate(String did, int channel, int timeStamp, byte timezone) {
		// Timestamps only move the ruler while playing.
		if (playState == STATE_STOPPED || playState == STATE_PAUSED) {
			return;
		}

		// A repeated timestamp is dropped; zero is never taken as a repeat because it means none
		// yet.
		if (lastSecondOffset != 0 && lastSecondOffset == timeStamp) {
			return;
		}

		// No updates while the user drags either ruler or while a seek awaits confirmation.
		if (ruleView.getIsTouching() || landRuleView.getIsTouching() || seeking) {
			return;
		}

		lastSecondOffset = timeStamp;
		// Values under 1000 are seconds since this session started and are added to
		// baseTimeMillis: 5 gives base plus 5000 ms. Larger values are absolute seconds shifted by
		// timezoneOffset.
		if (timeStamp < 1000) {
			timeCalendar.setTimeInMillis(timeStamp * 1000L + baseTimeMillis);
		} else {
			timeCalendar.setTimeInMillis(timeStamp * 1000L + timezoneOffset);
		}

		// Timestamps right after a seek are consumed here, after lastSecondOffset was updated, so
		// they neither move the ruler nor count as repeats later.
		if (pendingSkipFrames > 0) {
			pendingSkipFrames -= 1;
			return;
		}

		// The first timestamp published after a seek closes the loading dialog.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		currentPlayMillis = timeCalendar.getTimeInMillis();

		uiHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);

		// Only an exact match ends playback; both values are whole seconds, built from
		// whole-second timestamps and compact time text.
		if (currentPlayMillis == playEndMillis) {
			uiHandler.sendEmptyMessage(MSG_PLAY_DONE);
		}

	}

	private void updateDateText() {
		// Unpadded, so month 3 and day 9 end in "-3-9".
		dateString = String.format(Locale.ENGLISH, "%d-%d-%d", year, month, day);
		currentDateText.setText(dateString);
	}

	private boolean isFavTabActive() {
		// 9 为我的收藏页面
		return ((MainActivity) activity).lastPage == 9;
	}

	/**
	 * Creates the local player that writes a recorded clip and stores its handle in
	 * mediaPlayerHandle. Only record status callbacks are handled. Right after setup, the audio
	 * stream of monitorInfo's channel is closed and reopened.
	 */
	private void initMediaPlayer() {
		mediaPlayerHandle = AVMediaPlayer.create();
		AVMediaPlayer.SetMsgCB(mediaPlayerHandle, new AVMPCallback() {
			@Override
			public void on_video_reset(long handle, int codeID, int width, int height, int timeStamp) {

			}

			@Override
			public void on_video_data(long handle, byte[] frameData, long frameLength, int timeStamp) {

			}

			@Override
			public void on_stream_end(long handle) {

			}

			@Override
			public void on_audio_reset(long handle, int codeID, int audiochanel, int sample_rate,
									   int raw_bits) {
			}

			@Override
			public void on_audio_data(long handle, byte[] frameData, long frameLength, int timeStamp) {

			}

			@Override
			public void on_status_changed(long handle, String status, int staus_code) {

			}

			@Override
			public void on_video_decode(long handle, byte[][] frameData, int frameLength, long timeStamp,
										int frameIndex) {

			}

			@Override
			public void on_audio_decode(long handle, byte[][] frameData, int frameLength, long timeStamp,
										int sample_rate) {

			}

			@Override
			public void on_video_media(long handle, int codeID, int width, int height, int timeStamp,
									   byte[] frameInfo) {

			}

			@Override
			public void on_audio_media(long handle, int codeID, int audiochanel, int sample_rate,
									   int raw_bits, byte[] frameInfo) {
			}

			@Override
			public void on_snapshot(long handle, byte[] buffData, int timeStamp) {

			}

			@Override
			public void on_decode_end(long handle, int timeStamp) {

			}

			@Override
			public void on_record_status(final long handle, final String status_name,
										 final int staus_code) {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						switch (status_name) {
							// Closed with a non-negative code means the clip was written; codes
							// 1000 and 1001 pick other completion messages. Then DownloadStopper
							// gets the temp path and recordFileName, and a MediaScanner is created
							// for the file.
							case "closed":
								if (staus_code >= 0) {
									String addTxt = getString(R.string.device_liveview_rec_done);
									if (staus_code == 1000) {
										addTxt = getString(R.string.device_liveview_rec_done_by_video_change);
									} else if (staus_code == 1001) {
										addTxt = getString(R.string.device_liveview_rec_done_by_audio_change);
									}
									ToastUtil.showToast(activity, addTxt);
									DownloadStopper.moveRecordFile(StoragePaths.getInstance().getTempVideoPath(), recordFileName);
									new MediaScanner(getContext(), recordFileName);
								} else {
									// Negative codes show a failure toast; -4 has its own message.
									if (staus_code == -4) {
										ToastUtil.showToast(getContext(), getString(R.string.device_liveview_rec_time_not_enough));
									} else {
										ToastUtil.showToast(getContext(), getString(R.string.device_liveview_rec_fail));
									}
								}
								// Whatever the code, recording stops, the record UI resets and
								// this handle is released.
								DevicesManage.getInstance().stopRecordByCallback();
								updateRecordingState(false);
								releaseMediaPlayer(handle);
								break;
							case "opened":
								// An opened status only matters when negative; the recorder is
								// then torn down the same way, without the SDK stop call.
								if (staus_code < 0) {
									if (staus_code == -4) {
										ToastUtil.showToast(getContext(), getString(R.string.device_liveview_rec_time_not_enough));
									} else {
										ToastUtil.showToast(getContext(), getString(R.string.device_liveview_rec_fail));
									}
									updateRecordingState(false);
									releaseMediaPlayer(handle);
								}
								break;
						}
						LogUtil.logDebug("vcLog_ffmpeg_", " \n======== on_record_status ======== \nstatus_name:"
								+ status_name + "\nresult:" + staus_code);
					}
				});
			}
		});
		DevicesManage.getInstance().closeAudioStream(
				monitorInfo.getDid(),
				Integer.toString(monitorInfo.getChannel()));
		DevicesManage.getInstance().openAudioStream(
				monitorInfo.getDid(),
				Integer.toString(monitorInfo.getChannel()));
	}

	/**
	 * Swaps to the landscape controls and ruler, goes full screen and closes the calendar popup,
	 * which is only offered in portrait.
	 */
	private void enterLandscape() {
		landBackLayout.setVisibility(View.VISIBLE);
		MyApplication.setFullscreen(getActivity(), true);

		ruleViewContainer.setVisibility(View.GONE);
		toolbarLayout.setVisibility(View.GONE);
		headerLayout.setVisibility(View.GONE);
		topLayout.setVisibility(View.GONE);
		landRuleViewContainer.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		landTimeText.setVisibility(View.VISIBLE);
		timeLayout.setVisibility(View.GONE);

		if (streamType.length() > 0) {
		}

		if (timePickerPopup != null) {
			timePickerPopup.dismiss();
			timePickerPopup = null;
		}

		landscape = true;
	}

	/**
	 * Reverses enterLandscape: portrait controls, ruler and header return, full screen ends and
	 * any open popup is closed.
	 */
	private void exitLandscape() {
		landBackLayout.setVisibility(View.GONE);

		MyApplication.setFullscreen(getActivity(), false);

		ruleViewContainer.setVisibility(View.VISIBLE);
		toolbarLayout.setVisibility(View.VISIBLE);
		headerLayout.setVisibility(View.VISIBLE);
		topLayout.setVisibility(View.VISIBLE);
		landRuleViewContainer.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
		landTimeText.setVisibility(View.GONE);
		timeLayout.setVisibility(View.VISIBLE);

		if (streamType.length() > 0) {
		}

		if (timePickerPopup != null) {
			timePickerPopup.dismiss();
			timePickerPopup = null;
		}

		landscape = false;

	}

	/**
	 * Subscribes to the SDK result broadcasts, the channel chooser result and connectivity
	 * changes. Registered in createView and removed in onDestroy. RECEIVER_NOT_EXPORTED keeps
	 * other apps from delivering to it.
	 */
	private void registerAvReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");// 一个月的录像date
		filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_START");// 回放开始
		filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");// 回放快进
		filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");// 回放停止
		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");// 播放音频
		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");// 停止音频
		filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_PAUSE"); // 暂停
		filter.addAction(choosePlaybackAction);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		ContextCompat.registerReceiver(activity, avReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void confirmCancelCollect() {
		// On confirm, MainActivity gets pendingDevice, this channel leaves the collect cache and
		// the menu fragment's selectSecondItem runs; the local collected flag and icon stay as they
		// are.
		AlertDialog dlg = new AlertDialog.Builder(getContext())
				.setTitle(getText(R.string.device_liveview_cancel_coleect_confirm))
				.setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((MainActivity) getActivity()).pendingDevice = true;
						CollectDevCache.removeCollectDevice(deviceDid, channel);
						MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");
						if (menuFragment != null) {
							menuFragment.selectSecondItem();
						}
					}
				})
				.setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		dlg.show();
	}

	/**
	 * Builds a full-screen popup over the time label; initCalendarView wires the calendar and
	 * wheel picker before it is shown. Dismissing clears timePickerPopup, so every close path can
	 * test it for null.
	 */
	private void showTimePopup() {
		try {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View contentView = inflater.inflate(
					R.layout.layout_remote_playback, null);
			initCalendarView(contentView);
			this.timePickerPopup = new PopupWindow(contentView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			timePickerPopup.setFocusable(true);
			ColorDrawable dw = new ColorDrawable(0xffffffff);
			this.timePickerPopup.setBackgroundDrawable(dw);// 设置此参数获得焦点，否则无法点击
			timePickerPopup.setAnimationStyle(R.style.mypopwindow_anim_style);

			timePickerPopup.showAtLocation(timeText, Gravity.BOTTOM, 0, 0);

			timePickerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					timePickerPopup = null;
					timePickerView.dismiss();
				}
			});
			// Lets the next month result preselect the current day.
			firstCalendarLoad = true;
		} catch (Exception e) {
			LogUtil.reportException(e);
		}

	}

	private final void initOrientationListener() {
		orientationListener = new OrientationEventListener(getActivity()) {
			@Override
			public void onOrientationChanged(int orientation) {

				// Angles 0-30 and 330 or more count as upright, 230-310 as landscape; other
				// angles, including -1 when the device lies flat, change nothing.
				if ((orientation >= 0 && orientation <= 30) // portrait
						|| (orientation >= 330)) {
					// After a manual toggle to landscape, staying upright is ignored; otherwise
					// reaching upright clears the toggle. Without a manual toggle, the sensor sets
					// the activity orientation directly.
					if (orientationToggled) {
						if (forcedLandscape && !allowLandscapeRotate) {
							return;
						}

						allowPortraitRotate = true;
						orientationToggled = false;
						forcedLandscape = false;

					} else if (forcedLandscape) {
						((MainActivity) getActivity())
								.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						forcedLandscape = false;
						orientationToggled = false;
					}
				} else if (orientation >= 230 && orientation <= 310) { // reverse
																		// landscape
					if (orientationToggled) {
						// Mirror of the upright branch: a manual toggle to portrait holds while
						// the device stays sideways.
						if (!forcedLandscape && !allowPortraitRotate) {
							return;
						}

						allowLandscapeRotate = true;
						orientationToggled = false;
						forcedLandscape = true;
					} else if (!forcedLandscape) {
						((MainActivity) getActivity())
								.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						forcedLandscape = true;
						orientationToggled = false;
					}

				}
			}
		};
		orientationListener.enable();
	}

	/**
	 * Starts streaming from the date and time text fields to endTimeText, after registering the
	 * monitor and this fragment for callbacks. A start later than the end only plays when isToday
	 * is set.
	 */
	private void startPlayBack()// 开始回放
	{
		if (TextUtils.isEmpty(deviceDid)) {
			return;
		}
		monitorView.setDID(deviceDid);
		// Hour 8, minute 5, second 0 format as "08:05:00". The fields are reset to "00" right
		// after, so a later start without new values begins at midnight.
		startTimeText = String.format(Locale.ENGLISH, "%04d%02d%02d %02d:%02d:%02d", Integer.valueOf(yearText),
				Integer.valueOf(monthText), Integer.valueOf(dayText), Integer.valueOf(hourText),
				Integer.valueOf(minuteText), Integer.valueOf(secondText));
		hourText = "00";
		minuteText = "00";
		secondText = "00";
		// 结束时间：年月日23:59:59
		if (TextUtils.isEmpty(endTimeText)) {
			endTimeText = String.format(Locale.ENGLISH, "%04d%02d%02d 23:59:59", Integer.valueOf(yearText),
					Integer.valueOf(monthText), Integer.valueOf(dayText));
		}

		currentPlayMillis = DateUtil.parseCompactTime(startTimeText);

		// isTimeOutOfRange is true when start is at or before end, so this branch runs when start
		// is later or a time fails to parse. Only a today start from the day buttons recovers, by
		// starting ten minutes before endTimeText; otherwise a no-data hint is shown and nothing
		// starts.
		if (!isTimeOutOfRange()) { // 开始时间大于结束时间
			if (!isToday) {
				isToday = false;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingHintText.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						ToastUtil.showToast(activity, getString(R.string.device_playback_no_record_data));
					}
				});
				return;
			}
			// 如果是当前时间，从当前时间前10分钟播放
			isToday = false;
			currentPlayMillis = DateUtil.parseCompactTime(endTimeText) - 10 * 60 * 1000;
			startTimeText = DateUtil.formatCompactTime(currentPlayMillis);
		}

		isToday = false;

		// The monitor gets frames for the channel; this fragment also registers, under 10000, the
		// same id stopPlayback unregisters.
		monitorView.setMchannel(channel);
		DevicesManage.getInstance().regAVListener(deviceDid, channel, monitorView);
		DevicesManage.getInstance().regAVListener(deviceDid, 10000, this);
		DevicesManage.getInstance().playbackStart(deviceDid, channelMask, RECORD_TYPE_ALL, startTimeText, endTimeText, channel,
				streamType);

		// playState must be PLAYING before resumeAudioIfNeeded, whose toggleSound acts only while
		// playing.
		playState = STATE_PLAYING;
		updatePlayIcon(true);

		// Anchors relative device timestamps below 1000 seconds.
		baseTimeMillis = DateUtil.parseCompactTime(startTimeText);

		resumeAudioIfNeeded();
	}

	/**
	 * Starts five seconds before the alarm with a ten-second window, so MSG_PLAY_DONE pauses five
	 * seconds after the alarm. When called after the day's records arrive, it overwrites the
	 * window they set.
	 */
	private void startPlayBackByPush() {

		LogUtil.logDebug("vcLog", "=== startPlayBackByPush() ===");

		if (TextUtils.isEmpty(deviceDid)) {
			return;
		}

		monitorView.setDID(deviceDid);

		startTimeText = DateUtil.formatCompactTime(pushStartMillis - 5000);

		playStartMillis = currentPlayMillis = DateUtils.getTimeInMillis(DateUtils.parseDate(startTimeText, "yyyyMMdd HH:mm:ss"));

		playEndMillis = playStartMillis + 10000;

		// 结束时间：年月日23:59:59
		if (TextUtils.isEmpty(endTimeText)) {
			endTimeText = String.format(Locale.ENGLISH, "%04d%02d%02d 23:59:59", Integer.valueOf(yearText),
					Integer.valueOf(monthText), Integer.valueOf(dayText));
		}

		monitorView.setMchannel(channel);

		DevicesManage.getInstance().regAVListener(deviceDid, channel, monitorView);
		DevicesManage.getInstance().regAVListener(deviceDid, 10000, this);
		DevicesManage.getInstance().playbackStart(deviceDid, channelMask, RECORD_TYPE_ALL, startTimeText, endTimeText, channel,
				streamType);

		playState = STATE_PLAYING;

		updatePlayIcon(true);

		resumeAudioIfNeeded();

		monitorView.postInvalidate();
	}

	/**
	 * Ends the session and resets per-session state, including deviceDid to null and channel to
	 * -1, so callers pick the next device only afterwards. A running clip is stopped first and
	 * monitorInfo dropped. With a decoded frame on screen, a last snapshot is saved through
	 * LiveViewFragment.
	 */
	private void stopPlayback()// 停止回放
	{
		if (recording && monitorInfo != null) {
			stopRecordingPlayer();
			ToastUtil.showToast(getActivity(), getText(R.string.str106).toString());
			recording = false;
			monitorInfo = null;
			boolean enabled = recording;
			ruleView.touchLocked = enabled;
			landRuleView.touchLocked = enabled;
			updateRecordIcon(false);
		}

		if (TextUtils.isEmpty(deviceDid)) {
			return;
		}
		// Close and unregister use the old deviceDid and channel, so they must run before the
		// reset below.
		DevicesManage.getInstance().playbackClose(deviceDid, channel);
		DevicesManage.getInstance().unregAVListener(deviceDid, channel, monitorView);

		DevicesManage.getInstance().unregAVListener(deviceDid, 10000, this);

		if (soundOn) {
			DevicesManage.getInstance().playAudioClose(deviceDid, String.valueOf(channel), true);
			soundOn = false;
		}

		if (monitorView.m_yuvDatas != null) {
			FragmentActivity activity = getActivity();
			String deviceDid2 = monitorView.getDID();
			int m_channel = monitorView.getMchannel();
			Monitor monitor = monitorView;
			Bitmap bitmap = Monitor.convertBitmap(monitor.m_yuvDatas, monitor.m_width, monitor.m_height);

			LiveViewFragment.saveSnapshotAndNotify(activity, deviceDid2, m_channel, bitmap, deviceInfo.getNickName());
		}

		AppHelper.dismissDialog(loadingDialog);

		lastSecondOffset = 0;
		playState = STATE_STOPPED;
		addMonitorChannel = -1;
		channelNameText.setText("");
		remoteFiles.clear();
		monitorView.clearDraw();
		addMonitorButton.setVisibility(View.VISIBLE);
		loadingHintText.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		updatePlayIcon(false);

		// Clears both pause flags that togglePlayPause sets.
		P2PNewDev.getInstance().m_isPlaybackPauseByUser = false;
		P2PNewDevProtocol.getInstance().m_isPlaybackPauseByUser = false;
		soundLayout.setSelected(false);
		landSoundLayout.setSelected(false);

		// Both rulers show the current time with no recordings.
		String displayTime = DateUtil.formatDateTime(System.currentTimeMillis());
		ruleView.setRecordData(displayTime, 0, 0, null);
		showPlayTime(displayTime);
		landRuleView.setRecordData(displayTime, 0, 0, null);

		pendingSkipFrames = 0;
		seeking = false;
		endTimeText = null;
		currentPlayMillis = 0;
		playStartMillis = 0;
		playEndMillis = 0;
		addMonitorChannel = -1;
		channel = -1;
		deviceDid = null;
		monitorView.setZoomOut();
		if (streamType.length() > 0) {
			streamType = "";
			pendingStreamType = "";
			switchingStream = false;
		}

	}

	/**
	 * Stops the SDK recording callback and, if a player exists, its recorder; the handle is
	 * released in on_record_status.
	 */
	private void stopRecordingPlayer() {
		DevicesManage.getInstance().stopRecordByCallback();
		audioRecordStarted = false;
		if (mediaPlayerHandle != -1L) {
			AVMediaPlayer.Stop(mediaPlayerHandle);
		}
	}

	/**
	 * Allows one check per three seconds. A call 1200 ms after the last returns false and keeps
	 * the old stamp; a negative gap from a clock change passes. When allowed, it reports whether
	 * monitorInfo is playing.
	 */
	private boolean canRefreshPlaying() {
		long now = System.currentTimeMillis();
		long elapsed = now - lastRefreshCheck;
		if (elapsed > 0 && elapsed < minRefreshIntervalMs) {
			return false;
		}
		lastRefreshCheck = now;
		return monitorInfo != null && monitorInfo.isPlaying();
	}

	/**
	 * One-shot: forcing soundOn false makes toggleSound open audio and select both sound buttons.
	 */
	private void resumeAudioIfNeeded() {
		if (!needsStart) {
			return;
		}
		needsStart = false;
		soundOn = false;
		toggleSound();
	}

	/**
	 * Hides MainActivity's bottom tabs, reads whether the screen came from favourites and syncs
	 * the collect icon with the cache for the current channel.
	 */
	private void updateCollectState() {
		((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.GONE);
		fromFavorite = UserPreferences.getInstance().getBoolean("boo_data_req_isfrom_fav");
		collected = CollectDevCache.hasCollectDevice(deviceDid, channel);
		updateCollectIcon(collected);
	}

	/**
	 * Handles entry from a message push that MainActivity flags. Returns false when not from a
	 * push and true otherwise, even when it stops early for an unknown device or one with no
	 * channels.
	 */
	private boolean applyPushData() {
		if (!((MainActivity) this.activity).isFromMsgPlayback) {
			return false;
		}
		// 从消息推送过来的，直接播放录像
		inBackground = false;
		DevPushInfo info = ((MainActivity) activity).chooseDevPushInfo;
		Date date = new Date(info.getContentTimeLong());
		Calendar calendar = Calendar.getInstance();

		// year, month and day come from now, not the push; setPushPlayback later overwrites the
		// text fields with the push date.
		calendar.setTimeInMillis(System.currentTimeMillis());
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// 设置开始时间的起点，为当前时间的往前的10分钟
		if (minute < 10) {
			// At 14:05 the hour becomes 13 and the minute 65, giving minuteText 55.
			hour = hour - 1;
			minute = 60 + minute;
			hourText = String.valueOf(hour);
			minuteText = String.valueOf(minute - 10);

		} else {
			hourText = String.valueOf(hour);
			minuteText = String.valueOf(minute - 10);
		}
		String did = info.getJsonCustom_content().getDID();
		int channel = info.getEventChannel();

		// 更新设备信息和通道信息
		if (deviceDid != null)
			stopPlayback();

		// Assigned only after any stop, because stopPlayback clears these fields.
		this.deviceDid = did;
		this.channel = channel;
		this.addMonitorChannel = channel;
		topChannelText.setText("通道：" + (channel + 1));
		landTopChannelText.setText("通道：" + (channel + 1));
		deviceInfo = FList.getInstance().getDeviceInfoById(deviceDid);

		if (deviceInfo == null) {
			ToastUtil.showToast(activity, getString(R.string.search_equipment));
			return true;
		}

		selectedChannel = new ChannelInfo(deviceDid, channel, false, String.format(Locale.ENGLISH, "%s %d",
				getString(R.string.device_mycollect_channel), channel + 1), deviceInfo.getNickName(),
				deviceInfo.getChannelSize());

		if (deviceInfo.getChannelSize() <= 0) {
			ToastUtil.showToast(activity, getString(R.string.device_playback_device_offline));
			return true;
		}

		channelMask = buildChannelMask(this.channel, deviceInfo.getChannelSize());
		String deviceName = deviceInfo.getNickName();
		channelNameText.setText(deviceName + NAME_SEPARATOR + selectedChannel.getName());

		playEndMillis = 0;
		playStartMillis = 0;
		monitorInfo = new MonitorInfo(deviceDid, this.channel, selectedChannel.getName(), 0, deviceName, 1);
		yearText = String.valueOf(year);
		monthText = String.valueOf(month);
		dayText = String.valueOf(day);

		// setPushPlayback stops the session prepared above and rebuilds it for the push's device,
		// channel and time.
		setPushPlayback(info.getDeviceInfo().getDid(), info.getEventChannel(), DateUtils.getYear(date),
				DateUtils.getMonth(date), DateUtils.getDayOfMonth(date), DateUtils.getHourOfDay(date),
				DateUtils.getMinute(date), DateUtils.getSecond(date));

		return true;
	}

	/**
	 * True when start is at or before end; false when start is later or either time fails to
	 * parse.
	 */
	private boolean isTimeOutOfRange() {
		try {
			if (DateUtil.parseCompactTime(startTimeText) <= DateUtil.parseCompactTime(endTimeText)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Three-way toggle on playState, run on the UI thread. Pausing sets both user-pause flags,
	 * mutes audio and ends any clip instead of sending a device pause. From STOPPED it restarts
	 * only when a record window is loaded. Resuming clears the flags and unmutes.
	 */
	private void togglePlayPause()// 开始或暂停功能
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (playState == STATE_PLAYING) {
					P2PNewDev.getInstance().m_isPlaybackPauseByUser = true;
					P2PNewDevProtocol.getInstance().m_isPlaybackPauseByUser = true;

					if (soundOn) {
						// 关闭音频
						DevicesManage.getInstance().playAudioClose(deviceDid, String.valueOf(channel), true);
					}

					if (recording) {
						toggleRecording(true);
					}

					playState = STATE_PAUSED;

					updatePlayIcon(false);
				} else if (playState == STATE_STOPPED) {
					if (playStartMillis == 0 || playEndMillis == 0) {
						return;
					}
					uiHandler.sendEmptyMessage(MSG_START_LOADING);
					startPlayBack();
				} else if (playState == STATE_PAUSED) {
					String curTime = DateUtils.formatDate(
							DateUtils.parseDate(timeText.getText().toString().trim(), "yyyy-MM-dd HH:mm:ss"), "HHmmss");
					// A pause at exactly 23:59:59 resumes with the next day from midnight; a pause
					// at 00:00:00 restarts the shown day from midnight.
					if ("235959".equals(curTime)) {
						startPlayBackOnDay(1);
					} else if ("000000".equals(curTime)) {
						startPlayBackOnDay(0);
					} else {
						P2PNewDev.getInstance().m_isPlaybackPauseByUser = false;
						P2PNewDevProtocol.getInstance().m_isPlaybackPauseByUser = false;
						playState = STATE_PLAYING;
						updatePlayIcon(true);
						loadingHintText.setVisibility(View.GONE);
						if (soundOn) {
							// 恢复音频
							DevicesManage.getInstance().playAudioClose(deviceDid, String.valueOf(channel), false);
						}
					}
				}
			}
		});
	}

	/**
	 * Audio changes only while playing; playAudioClose with true mutes, false unmutes, and both
	 * sound buttons mirror soundOn.
	 */
	private void toggleSound() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (playState == STATE_PLAYING) {
					if (soundOn) {
						// 关闭音频
						DevicesManage.getInstance().playAudioClose(deviceDid, String.valueOf(channel), true);

						soundLayout.setSelected(false);
						landSoundLayout.setSelected(false);
					} else {
						// 打开音频
						DevicesManage.getInstance().playAudioClose(deviceDid, String.valueOf(channel), false);

						soundLayout.setSelected(true);
						landSoundLayout.setSelected(true);
					}
					soundOn = !soundOn;
				}
			}
		});
	}

	/**
	 * Consumes the live-to-playback flag of the live screen that matches the active tab, so a
	 * switch starts once.
	 */
	private void checkLiveToBackSwitch() {
		// 从实时预览切换过来的
		if (isFavTabActive()) {
			// 当前在我的收藏界面此时从实时预览切换过来
			if (FavLiveViewFragment.sReturnFromLive) {
				FavLiveViewFragment.sReturnFromLive = false;
				startFromLiveToBack();
			}
		} else {
			if (LiveViewFragment.IS_ACTIVE) {
				LiveViewFragment.IS_ACTIVE = false;
				startFromLiveToBack();
			}
		}
	}

	/**
	 * Plays the channel handed over from live view, starting about ten minutes before now today.
	 */
	private void startFromLiveToBack() {
		// 1.时间赋值
		// 设置开始时间的起点，为当前时间的往前的10分钟 (also across midnight: the date moves back too)
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis() - 10 * 60 * 1000);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		hourText = String.valueOf(hour);
		minuteText = String.valueOf(minute);

		// 2.切换过来的参数
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Device and channel are read from the default SharedPreferences keys live2backDid and
		// live2backChannel.
		String did = prefs.getString("live2backDid", "");
		int channel = prefs.getInt("live2backChannel", 0);

		// 3.更新设备信息和通道信息
		if (deviceDid != null)
			stopPlayback();

		this.deviceDid = did;
		this.channel = channel;
		this.addMonitorChannel = channel;

		deviceInfo = FList.getInstance().getDeviceInfoById(deviceDid);

		if (deviceInfo == null) {
			ToastUtil.showToast(activity, getString(R.string.search_equipment));
			return;
		}

		selectedChannel = new ChannelInfo(deviceDid, channel, false, String.format(Locale.ENGLISH, "%s %d",
				getString(R.string.device_mycollect_channel), channel + 1), deviceInfo.getNickName(),
				deviceInfo.getChannelSize());

		if (deviceInfo.getChannelSize() <= 0) {
			ToastUtil.showToast(activity, getString(R.string.device_playback_device_offline));
			return;
		}

		channelMask = buildChannelMask(this.channel, deviceInfo.getChannelSize());
		String deviceName = deviceInfo.getNickName();
		channelNameText.setText(deviceName + NAME_SEPARATOR + selectedChannel.getName());

		playEndMillis = 0;
		playStartMillis = 0;
		monitorInfo = new MonitorInfo(deviceDid, this.channel, selectedChannel.getName(), 0, deviceName, 1);
		yearText = String.valueOf(year);
		monthText = String.valueOf(month);
		dayText = String.valueOf(day);
		checkNetworkThenPlay();// 获取到设备通道信息后查询录像数据
	}

	/**
	 * When getNetworkType returns 2 and MainActivity's isLoaded is false, playback waits for a
	 * confirm. Confirming sets isLoaded, so later starts skip the question; cancelling starts
	 * nothing.
	 */
	private void checkNetworkThenPlay() {
		if (2 == playbackHelper.getNetworkType() && !((MainActivity) activity).isLoaded) {
			new AlertDialog.Builder(activity)
					.setTitle(getString(R.string.common_connect_network_title))
					.setMessage(getString(R.string.common_connect_network_msg))
					.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							fetchRecordInfo();
							((MainActivity) activity).isLoaded = true;
						}
					})
					.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setCancelable(false)
					.show();
			return;
		}

		fetchRecordInfo();
	}

	/**
	 * Shows loading, then queries the day's record segments. isFastPlayback devices start
	 * streaming before the list arrives; others start in onSuccess once the window is known.
	 * Stream type becomes sub when the device supports history streams, otherwise empty.
	 */
	private void fetchRecordInfo() {
		uiHandler.sendEmptyMessage(MSG_START_LOADING);
		if (TextUtils.isEmpty(deviceDid)) {
			return;
		}
		DeviceInfo info = FList.getInstance().getDeviceInfoById(deviceDid);
		if (info.isFastPlayback) {
			if (fromPush) {
				startPlayBackByPush();
			} else {
				startPlayBack();
			}
		}
		if (info.isHistoryStreamSupport) {
			streamType = STREAM_SUB;
			pendingStreamType = STREAM_SUB;
			updateStreamButtons(streamType);
		} else {
			streamType = "";
			pendingStreamType = "";
		}
		DevicesManage.getInstance().getRecordInfoByDay(deviceDid, channelMask, RECORD_TYPE_ALL, yearText, monthText, dayText,
				new DevRetCallback.GetRecordInfoByDayListener() {

					@Override
					public void onSuccess(final List<RecordListVO> list) {
						if (inBackground) // 如果程序调到后台，则不执行
						{
							return;
						}
						remoteFiles.clear();
						// With no segments only the no-data hint shows; playState is left as it
						// was.
						if (list == null || list.isEmpty()) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadingHintText.setVisibility(View.VISIBLE);
									progressBar.setVisibility(View.GONE);
								}
							});
							return;
						}
						// The window runs from the first segment's start to the last segment's
						// end, and endTimeText becomes the last end so later restarts stop there.
						for (RecordListVO vo : list) {
							remoteFiles.add(new RemoteFile(DateUtil.parseCompactTime(vo.getStart_time()),
									DateUtil.parseCompactTime(vo.getEnd_time()), vo.getType()));
						}
						startTimeText = list.get(0).getStart_time();
						playStartMillis = currentPlayMillis = remoteFiles.get(0).getStartT();
						endTimeText = list.get(list.size() - 1).getEnd_time();
						playEndMillis = remoteFiles.get(remoteFiles.size() - 1).getEndT();

						// Push path: play only if a segment strictly contains pushStartMillis. A
						// fast-playback device already streaming is stopped when none does.
						if (fromPush) { // 从推送进来的
							fromPush = false;
							boolean hasData = false;
							for (RemoteFile rf : remoteFiles) {
								if (rf.getStartT() < pushStartMillis && rf.getEndT() > pushStartMillis) {
									hasData = true;
									break;
								}
							}

							if (hasData) {
								DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(deviceDid);
								if (deviceInfo != null && !deviceInfo.isFastPlayback) {
									startPlayBackByPush();

								}
								uiHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
							} else {
								loadingHintText.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.GONE);
								ToastUtil.showToast(activity, getString(R.string.device_playback_no_record_data));
								DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(deviceDid);
								if (deviceInfo != null && deviceInfo.isFastPlayback)
									stopPlayback();
							}
						} else {
							DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(deviceDid);
							if (deviceInfo != null && !deviceInfo.isFastPlayback) {
								startPlayBack();
							}
							uiHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
						}

					}

					@Override
					public void onFail() {
						if (inBackground) // 如果程序调到后台，则不执行
						{
							return;
						}

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingHintText.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.GONE);
								ToastUtil.showToast(activity, getString(R.string.device_playback_no_record_data));
							}
						});
					}

				}

		);
	}

	/**
	 * Creates the reused timestamp Calendar, derives timezoneOffset from it and seeds year and
	 * month, 1-based, from now.
	 */
	private void initTimeCalendar() {
		timeCalendar = Calendar.getInstance();
		timezoneOffset = -(timeCalendar.get(Calendar.ZONE_OFFSET) + timeCalendar.get(Calendar.DST_OFFSET));
		timeCalendar.setTimeInMillis(System.currentTimeMillis());
		year = timeCalendar.get(Calendar.YEAR);
		month = timeCalendar.get(Calendar.MONTH) + 1;

	}

	// 切换回放码流：关闭当前回放后以另一码流从当前时间重新开始
	private void switchStream() {
		// A running clip ends and the rulers unlock before the stream closes.
		if (recording && monitorInfo != null) {
			stopRecordingPlayer();
			ToastUtil.showToast(getActivity(), getText(R.string.str106).toString());
			recording = false;
			boolean enabled = recording;
			ruleView.touchLocked = enabled;
			landRuleView.touchLocked = enabled;
			updateRecordIcon(false);
		}
		if (TextUtils.isEmpty(deviceDid)) {
			return;
		}
		DevicesManage.getInstance().playbackClose(deviceDid, channel);
		P2PNewDev.getInstance().m_isPlaybackPauseByUser = false;
		P2PNewDevProtocol.getInstance().m_isPlaybackPauseByUser = false;
		if (soundOn) {
			DevicesManage.getInstance().playAudioClose(deviceDid, String.valueOf(channel), true);
			soundOn = false;
			soundLayout.setSelected(false);
			landSoundLayout.setSelected(false);
		}
		// Dropping the last frame keeps capture and record disabled until the new stream delivers
		// one.
		monitorView.m_yuvDatas = null;
		// "yyyy-MM-dd HH:mm:ss" loses its dashes to become the compact start, so playback resumes
		// at the last shown second.
		startTimeText = currentTimeText.replace("-", "");
		// Flips to the other stream; pendingStreamType still holds the old one for rollback.
		if (STREAM_MAIN.equals(streamType)) {
			streamType = STREAM_SUB;
		} else {
			streamType = STREAM_MAIN;
		}
		DevicesManage.getInstance().playbackStart(deviceDid, channelMask, RECORD_TYPE_ALL, startTimeText, endTimeText, channel,
				streamType);
		playState = STATE_PLAYING;
		updatePlayIcon(true);
		// Relative timestamps of the new session count from this restart.
		baseTimeMillis = DateUtil.parseCompactTime(startTimeText);
	}

	/**
	 * Hands the current channel to live view. Without a device it only refreshes the menu. A
	 * channel already in the live list is named through liveDid and liveChannel; otherwise the
	 * live list is replaced by this one channel. On the favourites tab the menu's selectSecondItem
	 * runs instead of refreshSecondItem.
	 */
	public void switchToLiveView() {
		LogUtil.logDebug("vcLog", "playbact -> live 2222222222222");
		if (TextUtils.isEmpty(deviceDid)) {

			MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager()
					.findFragmentByTag("MENU");

			if (menuFragment != null) {
				menuFragment.refreshSecondItem();
			}

			return;
		}

		gotoLive = true;
		boolean contain = false;
		LogUtil.logDebug("vcLog", "playbact -> live 33333333333333");
		if (FList.getInstance().getLiveViewsSize() > 0) {
			List<ChannelInfo> lives = FList.getInstance().getLiveViewLists();
			for (ChannelInfo info : lives) {
				if (info.getDid().equals(deviceDid) && info.getChannel() == channel) {
					// 回放和实时预览中都有这个通道
					liveDid = deviceDid;
					liveChannel = channel;
					contain = true;
					break;
				}
			}
		}
		if (!contain) {
			// 回放中选中的设备，在实时预览列表中没找到
			FList.getInstance().clearLiveViews();

			// 实时预览列表中添加这个设备
			String name = String.format(Locale.ENGLISH, "%s %d", getString(R.string.device_mycollect_channel),
					channel + 1);
			ChannelInfo ci = new ChannelInfo(deviceDid, channel, false, name, deviceInfo.getNickName(), 1, true);
			FList.getInstance().addLiveViewData(ci);
			FList.setDeviceMenegment(true);

		}

		LogUtil.logDebug("vcLog", "playbact -> live 111111111");
		if (isFavTabActive()) {

			MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager()
					.findFragmentByTag("MENU");

			if (menuFragment != null) {
				menuFragment.selectSecondItem();
			}

			return;
		}

		LogUtil.logDebug("vcLog", "playbact -> live 44444444444444444444444 isContain:" + contain);
		MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");
		if (menuFragment != null) {
			menuFragment.refreshSecondItem();
		}

	}

	/**
	 * Binds listeners, builds dialogs and sizes the monitor once views exist, then applies any
	 * pending push and syncs the collect icon.
	 */
	@Override
	protected void initViews() {
		initOrientationListener();

		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int tempChannel = prefs.getInt("live2backChannel", 1);
		topChannelText.setText("通道：" + (tempChannel + 1));
		landTopChannelText.setText("通道：" + (tempChannel + 1));

		// title
		backButton.setImageResource(R.drawable.top_back_left_selector);
		titleText.setText(R.string.remote_play);
		slidingMenu = ((MainActivity) activity).getSlidingMenu();

		// device
		if (!TextUtils.isEmpty(deviceDid)) {
			DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(deviceDid);
			titleText.setText(deviceInfo.getNickName());
		} else {
			if (FList.getInstance().getLiveViewLists() == null
					|| FList.getInstance().getLiveViewLists().size() == 0) {
				getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
				return;
			}
			DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(
					FList.getInstance().getLiveViewLists().get(0).getDid());
			titleText.setText(deviceInfo.getNickName());
		}

		// action
		landBackLayout.setOnClickListener(this);
		orientationLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		addMonitorButton.setOnClickListener(this);
		timeText.setOnClickListener(this);
		stopLayout.setOnClickListener(this);
		playLayout.setOnClickListener(this);
		landPlayLayout.setOnClickListener(this);
		captureLayout.setOnClickListener(this);
		landCaptureLayout.setOnClickListener(this);
		recordLayout.setOnClickListener(this);
		landRecordLayout.setOnClickListener(this);
		soundLayout.setOnClickListener(this);
		landSoundLayout.setOnClickListener(this);
		liveLayout.setOnClickListener(this);
		landLiveLayout.setOnClickListener(this);
		sdButton.setOnClickListener(this);
		hdButton.setOnClickListener(this);
		landSdButton.setOnClickListener(this);
		landHdButton.setOnClickListener(this);
		collectImage.setOnClickListener(this);
		landCollectImage.setOnClickListener(this);
		ruleView.setOnTimeSeeklistener(timeSeekListener);
		landRuleView.setOnTimeSeeklistener(timeSeekListener);
		playbackHelper = new NetworkStateHelper(activity);
		gestureDetector = new TapGestureDetector(getActivity(), gestureListener);
		// Gestures count only in landscape; support_zoom is cleared on every touch before the
		// monitor handles it.
		monitorView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (landscape) {
					gestureDetector.onTouchEvent(event);
				}
				monitorView.support_zoom = false;
				return monitorView.onTouchEvent(event);
			}
		});
		// Must run before any timestamp callback, which uses timeCalendar and timezoneOffset.
		initTimeCalendar();
		if (loadingDialog == null) {

			loadingDialog = new Dialog(activity, R.style.CommonDialogStyle);
			loadingDialog.setContentView(R.layout.dialog_layout);
			loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			loadingDialog.setCancelable(false);
		}
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Monitor height is three quarters of the narrow screen side: 1080 px wide in portrait
		// gives 810. Each ruler gets the screen length of the orientation it is shown in.
		if (isPortrait(activity)) {
			videoHeight = dm.widthPixels * 3 / 4;
			landRuleView.viewWidth = dm.heightPixels;
			ruleView.viewWidth = dm.widthPixels;
		} else {
			videoHeight = dm.heightPixels * 3 / 4;
			landRuleView.viewWidth = dm.widthPixels;
			ruleView.viewWidth = dm.heightPixels;
			enterLandscape();
		}

		uiHandler.sendEmptyMessage(MSG_RESIZE_MONITOR);
		if (streamSwitchDialog == null) {
			streamSwitchDialog = new Dialog(getActivity(), R.style.CommonDialogStyle);
			streamSwitchDialog.setContentView(R.layout.dialog_layout);
			streamSwitchDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			streamSwitchDialog.setCancelable(false);
		}
		// Audio opens with the first start; a pending push is applied before the collect icon is
		// synced to its channel.
		needsStart = true;

		applyPushData();
		updateCollectState();
	}

	/**
	 * Acts only while recording; false resets monitorInfo, the flag and the record icons directly,
	 * so it must run on the UI thread.
	 */
	private void updateRecordingState(boolean isRecording) {
		if (!recording) {
			return;
		}
		if (!isRecording) {
			monitorInfo.setRecording(false);
			recording = false;
			ruleView.touchLocked = false;
			landRuleView.touchLocked = false;
			recordImage.setBackgroundResource(R.drawable.liveview_recording);
			landRecordImage.setBackgroundResource(R.drawable.liveview_recording);
			recImage.setVisibility(View.GONE);
		}
	}

	private void updateRecordIcon(final boolean isRecording) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isRecording) {
					recordImage.setBackgroundResource(R.drawable.liveview_recording_sel);
					landRecordImage.setBackgroundResource(R.drawable.liveview_recording_sel);
					recImage.setVisibility(View.VISIBLE);
				} else {
					recordImage.setBackgroundResource(R.drawable.liveview_recording);
					landRecordImage.setBackgroundResource(R.drawable.liveview_recording);
					recImage.setVisibility(View.GONE);
				}
			}
		});
	}

	private void updateCollectIcon(boolean isCollected) {
		if (isCollected) {
			collectImage.setImageResource(R.drawable.ic_collect_select);
			landCollectImage.setImageResource(R.drawable.ic_collect_select);
		} else {
			collectImage.setImageResource(R.drawable.ic_collect_no_select);
			landCollectImage.setImageResource(R.drawable.ic_collect_no_select);
		}
	}

	private void updatePlayIcon(final boolean isPlaying) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isPlaying) {
					playImage.setImageResource(R.drawable.local_playback_controlbar_pause);
					landPlayImage.setImageResource(R.drawable.local_playback_controlbar_pause);
				} else {
					playImage.setImageResource(R.drawable.local_playback_controlbar_play);
					landPlayImage.setImageResource(R.drawable.local_playback_controlbar_play);
				}
			}
		});
	}

	/**
	 * Routes the popup buttons to onClick and calendar events to updateCalendarListener;
	 * calendarView must already be found.
	 */
	public void bindCalendarButtons(View contentView) {
		contentView.findViewById(R.id.iv_previous_year).setOnClickListener(this);
		contentView.findViewById(R.id.iv_previous_month).setOnClickListener(this);
		contentView.findViewById(R.id.iv_next_month).setOnClickListener(this);
		contentView.findViewById(R.id.iv_next_year).setOnClickListener(this);
		contentView.findViewById(R.id.bt_next_play).setOnClickListener(this);
		contentView.findViewById(R.id.iv_close).setOnClickListener(this);
		calendarView.setUpdateCalendarInterface(updateCalendarListener);
	}

	/**
	 * Keeps both time labels equal. timeText is later parsed with "yyyy-MM-dd HH:mm:ss" by the
	 * pause and day logic, so callers must pass that format.
	 */
	private void showPlayTime(final String time) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				timeText.setText(time);
				landTimeText.setText(time);
			}
		});
	}

	/**
	 * Seeds year, month and day from the shown time, then builds the wheel picker in fl_timePicker
	 * starting at that time. Its selection callback feeds showPickedTime. Any parse or build error
	 * is reported, and the picker may then be left unset.
	 */
	private void initTimePicker(View contentView) {
		try {
			Date date = DateUtils.parseDate(timeText.getText().toString().trim(), "yyyy-MM-dd HH:mm:ss");
			year = Integer.parseInt(DateUtils.formatDate(date, "yyyy"));
			month = Integer.parseInt(DateUtils.formatDate(date, "MM"));
			day = Integer.parseInt(DateUtils.formatDate(date, "dd"));
			updateDateText();
			pickedTimeText = (TextView) contentView.findViewById(R.id.time_select_date);
			showPickedTime(date);
			timePickerContainer = (FrameLayout) contentView.findViewById(R.id.fl_timePicker);
			Calendar selectedDate = Calendar.getInstance();
			selectedDate.setTime(date);
			Calendar startDate = Calendar.getInstance();
			startDate.set(1900, 0, 1);
			Calendar endDate = Calendar.getInstance();
			timePickerView = new TimePickerBuilder(activity, new OnTimeSelectListener() {
				@Override
				public void onTimeSelect(Date selected, View v) {
				}
			}).setBgColor(getResources().getColor(R.color.color_222236)).setDate(selectedDate).setRangDate(startDate, endDate)
					.setLayoutRes(R.layout.play_back_pickerview_custom_time, new CustomListener() {
						@Override
						public void customLayout(View v) {
						}
					}).setContentTextSize(20).setType(new boolean[]{false, false, false, true, true, true})
					.setLabel("年", "月", "日", "时", "分", "秒").setLineSpacingMultiplier(1.6F).setTextXOffset(0, 0, 0, 0, 0, 0).isCenterLabel(false)
					.setDividerColor(getResources().getColor(R.color.color_2A2A36))
					.setTextColorCenter(getResources().getColor(R.color.color_common_white))
					.setTextColorOut(getResources().getColor(R.color.color_BABABB)).setOutSideCancelable(false).setItemVisibleCount(7).setDecorView(timePickerContainer)
					.setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
						@Override
						public void onTimeSelectChanged(Date selected) {
							showPickedTime(selected);
						}
					}).build();
			timePickerView.setDate(selectedDate);
			timePickerView.show(false);
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * Registers the receiver and keeps the screen on before binding views; the play icon and
	 * current time are set as soon as their views exist.
	 */
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		registerAvReceiver();
		AppHelper.keepScreenOn(activity);
		View view = inflater.inflate(R.layout.fragment_remote_play, container, false);
		topChannelText = (TextView) view.findViewById(R.id.tv_top);
		landTopChannelText = (TextView) view.findViewById(R.id.land_tv_top);
		speedText = (TextView) view.findViewById(R.id.tv_play_back_kb);
		backButton = (ImageView) view.findViewById(R.id.iv_left_back);
		prevButton = (ImageView) view.findViewById(R.id.iv_prev);
		nextButton = (ImageView) view.findViewById(R.id.iv_next);
		collectImage = (ImageView) view.findViewById(R.id.img_collect);
		landCollectImage = (ImageView) view.findViewById(R.id.img_collect_land);
		orientationLayout = (RelativeLayout) view.findViewById(R.id.rl_orientation);
		titleText = (TextView) view.findViewById(R.id.tv_top_title);
		progressBar = (ProgressBar) view.findViewById(R.id.window_progressbar);
		recImage = (ImageView) view.findViewById(R.id.img_rec);
		monitorView = (Monitor) view.findViewById(R.id.single_monitor);
		addMonitorButton = (ImageView) view.findViewById(R.id.iv_add_monitor);
		landBackLayout = (LinearLayout) view.findViewById(R.id.land_iv_back);
		playImage = (ImageView) view.findViewById(R.id.remote_playback_controlbar_play);
		landPlayImage = (ImageView) view.findViewById(R.id.land_remote_playback_controlbar_play);
		recordImage = (ImageView) view.findViewById(R.id.remote_playback_controlbar_record);
		landRecordImage = (ImageView) view.findViewById(R.id.land_remote_playback_controlbar_record);
		updatePlayIcon(true);
		timeText = (TextView) view.findViewById(R.id.tv_play_back_time);
		ruleView = (RuleView) view.findViewById(R.id.remote_ruleview);
		ruleViewContainer = (RelativeLayout) view.findViewById(R.id.rl_remote_ruleview);
		toolbarLayout = (LinearLayout) view.findViewById(R.id.base_toolbar_inner_layout);
		headerLayout = (RelativeLayout) view.findViewById(R.id.remote_header);
		topLayout = (LinearLayout) view.findViewById(R.id.ll_top);
		channelNameText = (TextView) view.findViewById(R.id.tv_channel_name);
		loadingHintText = (TextView) view.findViewById(R.id.tv_data_content);
		landRuleView = (RuleView) view.findViewById(R.id.land_remote_ruleview);
		bottomLayout = (LinearLayout) view.findViewById(R.id.ll_bottom);
		landRuleViewContainer = (RelativeLayout) view.findViewById(R.id.rl_land_remote_ruleview);
		landTimeText = (TextView) view.findViewById(R.id.tv_land_playback_time);
		showPlayTime(DateConvertUtils.convertDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
		timeLayout = (LinearLayout) view.findViewById(R.id.ll_play_back_time);
		stopLayout = (LinearLayout) view.findViewById(R.id.ll_remote_playback_controlbar_stop);
		playLayout = (LinearLayout) view.findViewById(R.id.ll_remote_playback_controlbar_play);
		landPlayLayout = (RelativeLayout) view.findViewById(R.id.land_ll_remote_playback_controlbar_play);
		captureLayout = (RelativeLayout) view.findViewById(R.id.rl_remote_playback_controlbar_capture);
		landCaptureLayout = (RelativeLayout) view.findViewById(R.id.land_rl_remote_playback_controlbar_capture);
		recordLayout = (RelativeLayout) view.findViewById(R.id.rl_remote_playback_controlbar_record);
		landRecordLayout = (RelativeLayout) view.findViewById(R.id.land_rl_remote_playback_controlbar_record);
		soundLayout = (RelativeLayout) view.findViewById(R.id.rl_remote_playback_controlbar_soundopen);
		landSoundLayout = (RelativeLayout) view.findViewById(R.id.land_rl_remote_playback_controlbar_soundopen);
		liveLayout = (LinearLayout) view.findViewById(R.id.ll_remote_playback_controlbar_live);
		landLiveLayout = (RelativeLayout) view.findViewById(R.id.land_ll_remote_playback_controlbar_live);
		sdButton = (TextView) view.findViewById(R.id.playback_tv_SD);
		hdButton = (TextView) view.findViewById(R.id.playback_tv_HD);
		landSdButton = (TextView) view.findViewById(R.id.land_playback_tv_SD);
		landHdButton = (TextView) view.findViewById(R.id.land_playback_tv_HD);
		streamSupportLayout = (LinearLayout) view.findViewById(R.id.playback_stream_support);
		landStreamSupportLayout = (LinearLayout) view.findViewById(R.id.land_playback_stream_support);
		return view;
	}

	// 生成通道掩码，选中的通道位为1，其余为0
	private static String buildChannelMask(int selected, int channelSize) {
		// Selecting 2 of 4 gives "0010"; an out-of-range selection gives all zeros and a size of 0
		// gives an empty mask.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < channelSize; i++) {
			if (i == selected) {
				buffer.append("1");
			} else {
				buffer.append("0");
			}
		}
		return buffer.toString();
	}

	private static final void saveThumbnail(Context context, String did, int channel, Bitmap bitmap, String nickName) {
		// Without mounted external storage only a toast is shown.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ToastUtil.showToast(context, context.getText(R.string.device_liveview_no_sdcard).toString());
			return;
		}
		MediaManager.saveScreenshotByDevice(context, did, channel, bitmap, nickName);
	}

	/**
	 * Restarts at midnight of the shown day plus dayOffset. Calendar rolls over, so day 31 plus
	 * one lands on the first of the next month.
	 */
	private void startPlayBackOnDay(int dayOffset) {
		LogUtil.logDebug("vcLog", "=== startPlayBackNextDay() ===");
		// Read before stopPlayback resets the label to now.
		Date date = DateUtils.parseDate(timeText.getText().toString().trim(), "yyyy-MM-dd HH:mm:ss");
		stopPlayback();
		year = Integer.parseInt(DateUtils.formatDate(date, "yyyy"));
		month = Integer.parseInt(DateUtils.formatDate(date, "MM"));
		day = Integer.parseInt(DateUtils.formatDate(date, "dd"));
		deviceDid = selectedChannel.getDid();
		channel = selectedChannel.getChannel();
		addMonitorChannel = selectedChannel.getChannel();
		deviceInfo = FList.getInstance().getDeviceInfoById(deviceDid);
		channelMask = buildChannelMask(channel, deviceInfo.getChannelSize());
		String deviceName = deviceInfo.getNickName();
		channelNameText.setText(deviceName + NAME_SEPARATOR + selectedChannel.getName());
		playEndMillis = 0;
		playStartMillis = 0;
		if (playbackCalendar == null) {
			playbackCalendar = Calendar.getInstance();
		}
		playbackCalendar.set(year, Integer.parseInt(monthText) - 1, day + dayOffset, 0, 0, 0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		Date realDate = playbackCalendar.getTime();
		sdf.format(realDate);
		SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy");
		SimpleDateFormat sdf0 = new SimpleDateFormat("MM");
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd");
		SimpleDateFormat sdfH = new SimpleDateFormat("HH");
		SimpleDateFormat sdfM = new SimpleDateFormat("mm");
		SimpleDateFormat sdfS = new SimpleDateFormat("ss");
		yearText = sdf_.format(realDate);
		monthText = sdf0.format(realDate);
		dayText = sdf1.format(realDate);
		hourText = sdfH.format(realDate);
		minuteText = sdfM.format(realDate);
		secondText = sdfS.format(realDate);
		showPlayTime(yearText + "-" + monthText + "-" + dayText + " " + hourText + ":" + minuteText + ":"
				+ secondText);
		checkNetworkThenPlay();
		if (timePickerPopup != null) {
			timePickerPopup.dismiss();
			timePickerPopup = null;
		}
		ruleView.setOnTimeSeeklistener(timeSeekListener);
		landRuleView.setOnTimeSeeklistener(timeSeekListener);
	}

	/**
	 * The answer arrives as the RET_GET_RECORDINFO_BY_MONTH broadcast; the loading dialog closes
	 * there or after ten seconds.
	 */
	private void requestRecordInfo(int queryYear, int queryMonth) {
		calendarHandler.sendEmptyMessage(MSG_SHOW_CALENDAR_LOADING);
		if (TextUtils.isEmpty(channelMask)) {
			channelMask = "all";
		}
		DevicesManage.getInstance().getRecordinfoByMonth(deviceDid, channelMask, RECORD_TYPE_ALL,
				String.valueOf(queryYear), String.valueOf(queryMonth));
	}

	/**
	 * Parses millis text, so non-numeric input throws NumberFormatException.
	 */
	public static String formatTimestamp(String millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long value = Long.parseLong(millis);
		return format.format(new Date(value));
	}

	/**
	 * Forgets the stored handle only when it is the one released, so releasing an older handle
	 * leaves a newer recorder in place.
	 */
	private void releaseMediaPlayer(long handle) {
		if (mediaPlayerHandle == handle) {
			mediaPlayerHandle = -1L;
		}
		AVMediaPlayer.release(handle, 1);
	}

	/**
	 * Needs mounted external storage; the toast reports whether MediaManager saved the frame.
	 */
	private static final void saveSnapshot(Context context, String did, int channel, Bitmap bitmap, String nickName) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ToastUtil.showToast(context, context.getText(R.string.device_liveview_no_sdcard).toString());
			return;
		}
		if (MediaManager.saveScreenshot(context, did, channel, bitmap, nickName)) {
			ToastUtil.showToast(context, context.getText(R.string.tips_snapshot_ok).toString());
		} else {
			ToastUtil.showToast(context, context.getText(R.string.tips_snapshot_failed).toString());
		}
	}

	/**
	 * Main selects both HD buttons; sub or empty selects SD.
	 */
	private void updateStreamButtons(String type) {
		if (STREAM_MAIN.equals(type)) {
			sdButton.setSelected(false);
			landSdButton.setSelected(false);
			hdButton.setSelected(true);
			landHdButton.setSelected(true);
		} else {
			sdButton.setSelected(true);
			landSdButton.setSelected(true);
			hdButton.setSelected(false);
			landHdButton.setSelected(false);
		}
	}

	/**
	 * stop true ends the clip; false starts one, with the player built on the first video init.
	 * Afterwards the icons follow recording, the rulers lock against seeking while it is set, and
	 * the current frame is saved as the clip's thumbnail.
	 */
	private void toggleRecording(boolean stop) {
		if (stop) {
			stopRecordingPlayer();
			updateRecordingState(false);
		} else {
			recording = true;
			monitorInfo.setRecording(true);
			recordFileName = MediaManager.buildVideoPath(monitorInfo.getDid(), monitorInfo.getChannel(),
					monitorInfo.getNickName());
			// Reset so onVideoInit builds a fresh player for this clip.
			audioRecordStarted = false;
			mediaPlayerHandle = -1L;

			DevicesManage.getInstance().startRecordByCallback(monitorInfo.getDid(), monitorInfo.getChannel(),
					new OnRecordingListener() {
						@Override
						public void onAudioCallback(int code_id, int audiochanel, int sample_rate, int raw_bits,
													String frameinfo, byte[] buffData, int dataSize, long microsecond) {
							LogUtil.logDebug(
									"vcLog_ffmpeg_",
									" \n======== onAudioCallback start ======== \n" + "did:"
											+ monitorInfo.getDid() + "\nchannel:" + monitorInfo.getChannel()
											+ "\n" + "code_id:" + code_id + "\n" + "audiochanel:" + audiochanel
											+ "\n" + "sample_rate:" + sample_rate + "\n" + "raw_bits:"
											+ raw_bits + "\n" + "frameInfo:" + frameinfo + "\n"
											+ "buffData.size:" + buffData.length + "\n" + "dataSize:"
											+ dataSize + "\n" + "microsecond:" + microsecond + "\n"
											+ "======== onAudioCallback end ========");
							// A zero channel count is raised to one so a valid audio format can be
							// built.
							if (audiochanel == 0) {
								audiochanel = 1;
							}
							MediaFormat format = MediaFormat.createAudioFormat(
									MyMediaFormat.getMimeById(code_id), sample_rate, audiochanel);
							AVMediaPlayer.USInputMediaFormat(mediaPlayerHandle, format);
							AVMediaPlayer.USInputData(mediaPlayerHandle, 0, buffData, microsecond, 0);
						}

						@Override
						public void onAudioInit(int code_id, int audiochanel, int sample_rate, int raw_bits) {
							LogUtil.logDebug("vcLog_ffmpeg_",
									" \n======== onAudioInit start ======== \n" + "did:" + monitorInfo.getDid()
											+ "\nchannel:" + monitorInfo.getChannel() + "\n" + "code_id:"
											+ code_id + "\n" + "audiochanel:" + audiochanel + "\n"
											+ "sample_rate:" + sample_rate + "\n" + "raw_bits:" + raw_bits
											+ "\n" + "======== onAudioInit end ========");
							if (audiochanel == 0) {
								audiochanel = 1;
							}
							MediaFormat format = MediaFormat.createAudioFormat(
									MyMediaFormat.getMimeById(code_id), sample_rate, audiochanel);
							AVMediaPlayer.USInputMediaFormat(mediaPlayerHandle, format);
						}

						@Override
						public void onVideoCallback(int code_id, int IFrame, long microsecond, int width,
													int height, byte[] buffData, int dataSize, int frameNo,
													String frameinfo) {
							LogUtil.logDebug(
									"vcLog_ffmpeg_",
									" \n======== onVideoCallback start ======== \n" + "did:"
											+ monitorInfo.getDid() + "\nchannel:" + monitorInfo.getChannel()
											+ "\n" + "code_id:" + code_id + "\n" + "width:" + width + "\n"
											+ "height:" + height + "\n" + "buffData.size:" + buffData.length
											+ "\n" + "dataSize:" + dataSize + "\n" + "frameNo:" + frameNo
											+ "\n" + "frameinfo:" + frameinfo + "\n"
											+ "======== onVideoCallback end ========");
							// The format is sent again on every key frame and the key flag travels
							// with each buffer; video data is passed as 1, audio as 0.
							boolean bKeyFrame = IFrame == 1;
							MediaFormat format = MediaFormat.createVideoFormat(
									MyMediaFormat.getMimeById(code_id), width, height);
							if (bKeyFrame) {
								AVMediaPlayer.USInputMediaFormat(mediaPlayerHandle, format);
							}
							AVMediaPlayer.USInputData(mediaPlayerHandle, 1, buffData, microsecond,
									bKeyFrame ? 1 : 0);
						}

						@Override
						public void onVideoInit(int code_id, int width, int height) {
							LogUtil.logDebug(
									"vcLog_ffmpeg_",
									" \n======== onVideoInit start ======== \n" + "did:"
											+ monitorInfo.getDid() + "\nchannel:" + monitorInfo.getChannel()
											+ "\n" + "code_id:" + code_id + "\n" + "width:" + width + "\n"
											+ "height:" + height + "\n" + "recordFileName:" + recordFileName
											+ "\n" + "tmpFilePath:" + StoragePaths.getInstance().getTempVideoPath()
											+ "\n" + "======== onVideoInit end ========");
							// Only the first video init of a clip sets up the player and starts
							// writing to the temp path.
							if (audioRecordStarted) {
								return;
							}
							audioRecordStarted = true;
							initMediaPlayer();
							AVMediaPlayer.PlayUserStream(mediaPlayerHandle, 1, null);
							AVMediaPlayer.OptCtrl(mediaPlayerHandle, 101, 0, null);
							AVMediaPlayer.OptCtrl(mediaPlayerHandle, 102, 0, null);
							AVMediaPlayer.StartRecord(mediaPlayerHandle, StoragePaths.getInstance().getTempVideoPath(),
									null);
							MediaFormat format = MediaFormat.createVideoFormat(
									MyMediaFormat.getMimeById(code_id), width, height);
							AVMediaPlayer.USInputMediaFormat(mediaPlayerHandle, format);
						}
					});
		}

		updateRecordIcon(recording);
		boolean enabled = recording;
		ruleView.touchLocked = enabled;
		landRuleView.touchLocked = enabled;

		if (monitorView.m_yuvDatas != null) {
			Bitmap bitmap = Monitor.convertBitmap(monitorView.m_yuvDatas, monitorView.m_width,
					monitorView.m_height);
			if (bitmap != null) {
				saveBitmap(bitmap, recordFileName);
			}
		}
	}

	private void saveBitmap(Bitmap bitmap, String tmpFileName) {
		// Without mounted external storage the thumbnail is skipped with a toast.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ToastUtil.showToast(activity, activity.getText(R.string.device_liveview_no_sdcard).toString());
			return;
		}
		MediaManager.saveSnapshotByVideo(activity, bitmap, tmpFileName);
	}

	/**
	 * Order matters: updateDateText needs currentDateText, bindCalendarButtons needs calendarView,
	 * and initTimePicker then overwrites year, month and day from the shown time.
	 */
	public void initCalendarView(View contentView) {
		currentDateText = (TextView) contentView.findViewById(R.id.tv_current_time);
		calendarView = (CalendarView) contentView.findViewById(R.id.calendarview);
		updateDateText();
		bindCalendarButtons(contentView);
		initTimePicker(contentView);

	}

	/**
	 * 选择了设备或通道，点击时间控件，弹出时间框之后设置所选择的设备或者通道
	 * 
	 * @param channelInfo
	 */
	private void playChannel(ChannelInfo channelInfo) {
		// Moves the calendar to year and 0-based month, labels the channel and asks for that
		// month's record days; a device missing from FList is reported, not thrown.
		try {
			calendarView.setInitMonthItem(year, month - 1, day);
			String deviceName = FList.getInstance().getDeviceInfoById(channelInfo.getDid()).getNickName();
			channelNameText.setText(deviceName + NAME_SEPARATOR + channelInfo.getName());
			requestRecordInfo(year, month);
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * 8:05:00 gives pickedTimeLabel "08:05:00".
	 */
	private void showPickedTime(Date date) {
		pickedHour = Integer.parseInt(DateUtils.formatDate(date, "HH"));
		pickedMinute = Integer.parseInt(DateUtils.formatDate(date, "mm"));
		pickedSecond = Integer.parseInt(DateUtils.formatDate(date, "ss"));
		pickedTimeLabel = formatHms(pickedHour, pickedMinute, pickedSecond);
		pickedTimeText.setText(pickedTimeLabel);
	}

	private String formatHms(int hour, int minute, int second) {
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Prepares playback for an alarm: any session is stopped, fromPush sends fetchRecordInfo to
	 * the push start, and pushStartMillis is kept for the segment check. Unknown devices or ones
	 * with no channels end with a toast.
	 */
	private void setPushPlayback(String did, int channel, int year, int month, int day, int hour, int minute,
			int second) {
		try {
			if (deviceDid != null)
				stopPlayback();

			fromPush = true;
			pushStartMillis = DateUtil.parseCompactTime(String.format(Locale.ENGLISH, "%04d%02d%02d %02d:%02d:%02d",
					year, month, day, hour, minute, second));
			this.pushHour = hour;
			this.pushMinute = minute;
			this.pushSecond = second;

			deviceDid = did;
			this.channel = channel;
			this.addMonitorChannel = channel;
			deviceInfo = FList.getInstance().getDeviceInfoById(deviceDid);
			if (deviceInfo == null) {
				ToastUtil.showToast(activity, getString(R.string.search_equipment));
				return;
			} else {
				if (deviceInfo.getChannelSize() <= 0) {
					ToastUtil.showToast(activity, getString(R.string.device_playback_device_offline));
					return;
				}
			}

			channelMask = buildChannelMask(this.channel, deviceInfo.getChannelSize());
			String deviceName = deviceInfo.getNickName();
			channelNameText.setText(deviceName + NAME_SEPARATOR + getString(R.string.device_mycollect_channel) + (channel + 1));

			playEndMillis = 0;
			playStartMillis = 0;
			monitorInfo = new MonitorInfo(deviceDid, this.channel, getString(R.string.device_mycollect_channel)
					+ (channel + 1), 0, deviceName, 1);

			yearText = String.valueOf(year);
			monthText = String.valueOf(month);
			dayText = String.valueOf(day);

			LogUtil.logDebug("vcLog", "getPushData getRecordData()");

			checkNetworkThenPlay();// 获取到设备通道信息后查询录像数据
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * Moves one day back or forward from the shown time, keeping its clock time; with no
	 * playbackCalendar it starts from the current clock. isToday lets startPlayBack fall back to
	 * ten minutes before the end when the start is past it.
	 */
	private void startPlayBackNextDay(int position) {
		LogUtil.logDebug("vcLog", "=== startPlayBackNextDay() ===");
		// Read before stopPlayback resets the label to now.
		Date date = DateUtils.parseDate(this.timeText.getText().toString().trim(), "yyyy-MM-dd HH:mm:ss");
		stopPlayback();
		deviceDid = selectedChannel.getDid();
		channel = selectedChannel.getChannel();
		addMonitorChannel = selectedChannel.getChannel();
		deviceInfo = FList.getInstance().getDeviceInfoById(deviceDid);
		channelMask = buildChannelMask(channel, deviceInfo.getChannelSize());
		String deviceName = deviceInfo.getNickName();
		channelNameText.setText(deviceName + NAME_SEPARATOR + selectedChannel.getName());
		playEndMillis = 0;
		playStartMillis = 0;

		if (playbackCalendar == null) {
			playbackCalendar = Calendar.getInstance();
		} else {
			playbackCalendar.setTime(date);
		}
		playbackCalendar.add(Calendar.DAY_OF_YEAR, position);

		Date realDate = playbackCalendar.getTime();
		SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy");
		SimpleDateFormat sdf0 = new SimpleDateFormat("MM");
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd");

		SimpleDateFormat sdfH = new SimpleDateFormat("HH");
		SimpleDateFormat sdfM = new SimpleDateFormat("mm");
		SimpleDateFormat sdfS = new SimpleDateFormat("ss");

		yearText = sdf_.format(realDate);
		monthText = sdf0.format(realDate);
		dayText = sdf1.format(realDate);
		hourText = sdfH.format(realDate);
		minuteText = sdfM.format(realDate);
		secondText = sdfS.format(realDate);

		String mills = yearText + "-" + monthText + "-" + dayText + " " + hourText + ":" + minuteText + ":"
				+ secondText;
		showPlayTime(mills);
		String nowTimeString = DateUtils.formatMillis(System.currentTimeMillis(), "yyyyMMdd");
		String playTimeString = DateUtils.formatMillis(realDate.getTime(), "yyyyMMdd");
		if (nowTimeString.equals(playTimeString)) {
			isToday = true;
		} else
			isToday = false;

		checkNetworkThenPlay();
		if (timePickerPopup != null) {
			timePickerPopup.dismiss();
			timePickerPopup = null;
		}

		ruleView.setOnTimeSeeklistener(timeSeekListener);
		landRuleView.setOnTimeSeeklistener(timeSeekListener);

	}
}
