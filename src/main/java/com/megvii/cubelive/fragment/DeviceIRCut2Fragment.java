/*
 * Lets the user view and edit a camera's IR-cut filter and motion-sensitivity settings. Requests
 * go out through DevicesManage.cmd902 as HTTP-style text (a request line, a blank line, then an
 * XML body), and replies come back as broadcasts that configReceiver handles. initViews sends
 * three GETs (capabilities, IR-cut, motion) and shows a loading dialog with a timeout; the
 * receiver parses each reply by its root element into capAlarm, ircut or motion, and refreshUi
 * runs once all three are set. save copies the widgets into ircut and PUTs it; when the device
 * reports success for that PUT, the receiver sends the motion PUT. createView must run before
 * initViews, because the listeners are attached to views bound there.
 */
package com.megvii.cubelive.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.CAP_ALARM;
import com.megvii.cubelive.model.xmlconfig.IRCUT;
import com.megvii.cubelive.model.xmlconfig.MOVE;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;

public class DeviceIRCut2Fragment extends BaseFragment implements OnClickListener,DeviceConfigActivity.ConfigSaver {
	
	private final static int MSG_ONE = 1;
	private final static String STATUS_OK = "ok";
	private final static String STATUS_UNSUPPORT = "unsupport";
	private final static String GET_IRCUT_REQUEST = "GET /Images/1/IrCutFilter";
	private final static String IRCUT_XML_TAG = "IrCutFillter";
	private final static String PUT_IRCUT_REQUEST = "PUT /Images/1/IrCutFilter";
	private final static String IRCUT_URL_PATH = "/IrCutFilter";
	private final static String GET_DEVICE_CAP_REQUEST = "GET /System/DeviceCap";
	private final static String DEVICE_XML_TAG = "Device";
	private final static String DEVICE_CAP_URL_PATH = "/System/DeviceCap";
	private final static String GET_MOTION_REQUEST = "GET /Pictures/1/Motion";
	private final static String MOTION_XML_TAG = "Motion";
	private final static String PUT_MOTION_REQUEST = "PUT /Pictures/1/Motion";
	private final static String MOTION_URL_PATH = "/Motion";
	private final static String MODE_COLOR = "color";
	private final static String MODE_INTELLIGENT = "intelligent";
	private final static String MODE_PASSIVITY = "passivity";
	private final static String MODE_INITIATIVE = "initiative";
	private final static String MODE_DAY = "day";
	private final static String MODE_NIGHT = "night";
	private final static String MODE_TIME = "time";
	private final static String REVERSE_VALUE = "reverse";
	private final static String POSITIVE_VALUE = "positive";
	private DeviceInfo deviceInfo;
	private int deviceIndex;
	/**
	 * Indexed by normalModeSpinner position: 0 passivity, 1 day, 2 night, 3 initiative, 4 time.
	 * refreshUi uses the same order in the other direction.
	 */
	private String[] modeValues = new String[]{"passivity","day","night","initiative","time"};
	/**
	 * Indexed by intelliSharpSpinner position, matching the order refreshUi uses when it maps
	 * motion.senstive back to a position.
	 */
	private String[] sensitivityValues = new String[]{"lowest","low","middle","high","highest"};
	private Spinner intelliSharpSpinner;
	private Spinner nightModeSpinner;
	private Spinner normalModeSpinner;
	private Spinner reverseSpinner;
	private Spinner oldModeSpinner;
	private SeekBar sharpSeekBar;
	private SeekBar switchSeekBar;
	private EditText intelligentEdit;
	private TextView sharpValueText;
	private TextView switchValueText;
	private TextView startTimeText;
	private TextView endTimeText;
	/**
	 * Null until the matching reply has been parsed; refreshUi and save depend on these being set.
	 */
	private IRCUT ircut;
	private MOVE motion;
	private CAP_ALARM capAlarm;
	private Dialog loadingDialog;
	private Activity this_;
	/**
	 * Kept as "HH:mm". Set either by the time pickers or by applyTimeRange from the device's
	 * "HH:mm:ss" values.
	 */
	private String startTime = "00:00";
	private String endTime = "00:00";
	/**
	 * Initial hour and minute for the time pickers. Only applyTimeRange and parseTimeRange assign
	 * them, so a time the user picks does not change them.
	 */
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	private LinearLayout normalLayout;
	private LinearLayout intelliLayout;
	private LinearLayout timeLayout;
	private LinearLayout normalSbLayout;
	private LinearLayout reverseLayout;
	private String pendingRequest = "";
	private String scheduleMode = "";
	private String[] scheduleModes;

	private BroadcastReceiver configReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
				String http = intent.getStringExtra("http");
				String deviceId = intent.getStringExtra("deviceId");
				// Only replies for this fragment's device are handled; broadcasts for other device
				// IDs fall through to the break.
				if (deviceId != null && deviceId.equals(deviceInfo.getDid())) {					
					if (!HttpResponseParser.isSuccessResponse(http)) {
						AppHelper.dismissDialog(loadingDialog);
						ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
						activity.finish();
						return;
					}
					String response = HttpResponseParser.extractBody(http);
					LogUtil.logError("dev_", response);
					// The root element name decides which model a reply fills. The checks use
					// contains, so any name that includes the tag will match.
					String rootName = HttpResponseParser.parseRootElementName(response);
					if (rootName == null) {
						return;
					}else if (rootName.contains(DEVICE_XML_TAG)) {
						capAlarm = XmlConfigParser.parseCapAlarm(response);
						// refreshUi reads all three models, so each branch calls it only after the
						// last of the three replies has arrived, in whatever order they come.
						if (capAlarm != null && ircut != null && motion != null) {
							refreshUi();
						}
					}else if (rootName.contains(IRCUT_XML_TAG)) {
						ircut = XmlConfigParser.parseIrCut(response);
						if (capAlarm !=null && ircut != null && motion !=null) {
							refreshUi();
						}
					}else if (rootName.contains(MOTION_XML_TAG)) {
						// The loading dialog closes when the motion reply arrives, without waiting
						// for the capability or IR-cut replies.
						AppHelper.dismissDialog(loadingDialog);
						motion = XmlConfigParser.parseMove(response);
						if (capAlarm !=null && ircut != null && motion !=null) {
							refreshUi();
						}
					}else if (rootName.contains("ResponseStatus")) {
						RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(response);
						// The device answers a PUT with a ResponseStatus, and requestURL tells
						// which request it belongs to.
						if (status.requestURL.contains(IRCUT_URL_PATH)) {
							
							// Status code "0" means the IR-cut write succeeded. The motion
							// settings are written only then, as the second step of save, using
							// the same request-line, CRLF CRLF, body framing.
							if ("0".equals(status.statusCode)) {
								
								String xml = PUT_MOTION_REQUEST + "\r\n\r\n" + buildMotionXml();
								DevicesManage.getInstance().cmd902(deviceInfo.getDid(), xml, PUT_MOTION_REQUEST);
								
							}else {								
								AppHelper.dismissDialog(loadingDialog);
								ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
							}
						}else if (status.requestURL.contains(MOTION_URL_PATH)) {
							AppHelper.dismissDialog(loadingDialog);
							if ("0".equals(status.statusCode)) {
								ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
							}else {
								ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
							}
						}else if (status.requestURL.contains(DEVICE_CAP_URL_PATH)) {
							// A status reply to the capability GET leads to another IR-cut request
							// rather than to a capabilities update.
							DevicesManage.getInstance().cmd902(deviceInfo.getDid(), GET_IRCUT_REQUEST, GET_IRCUT_REQUEST);
						}
					}
				}
				break;
			}
		}
		
	};
	/**
	 * Created without an explicit Looper, so it posts to the looper of the thread that builds the
	 * fragment. Message 0 shows the timeout toast only while the dialog is still up.
	 */
	private Handler timeoutHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REQUEST_TIMEOUT:
				if (loadingDialog.isShowing()) {
					AppHelper.dismissDialog(loadingDialog);
					ToastUtil.showToast(activity, getString(R.string.channel_request_timeout));
				}
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Posted with a delay by initViews and save. It checks the dialog again so that no timeout
	 * toast appears after a reply has already closed it.
	 */
	private Runnable timeoutTask = new Runnable() {
		
		public void run() {
			if (loadingDialog.isShowing()) {
				timeoutHandler.sendEmptyMessage(MSG_REQUEST_TIMEOUT);
			}
		}
	};
	/**
	 * The what code that timeoutHandler handles.
	 */
	private static final int MSG_REQUEST_TIMEOUT = 0;
	private static final int REQUEST_TIMEOUT_SECONDS = 12;//超时时间(秒)
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.frag_dev_ircut_time_start:
			// Uses a 24-hour picker. The chosen time is zero-padded, so 7 and 5 become "07:05",
			// the format applyUiToIrCut later splits on ":".
			new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hour, int minute) {
					startTime = String.format("%02d:%02d", hour,minute);
					startTimeText.setText(startTime);
				}
			}, startHour, startMinute, true).show();
			break;
		case R.id.frag_dev_ircut_time_end:
			new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hour, int minute) {
					endTime = String.format("%02d:%02d", hour,minute);
					endTimeText.setText(endTime);
				}
			}, endHour, endMinute, true).show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timeoutHandler.removeCallbacks(timeoutTask);
		timeoutHandler.removeMessages(MSG_REQUEST_TIMEOUT);
		if (this.configReceiver != null) {
			// Undoes the registration made in registerConfigReceiver during initViews.
			this.getActivity().unregisterReceiver(configReceiver);
		}
	}

	/**
	 * 把 "HH:mm" 格式的开始和结束时间解析到时、分字段
	 * @param start 开始时间
	 * @param end 结束时间
	 */
	private void parseTimeRange(String start ,String end) {

		// If either argument is null, or either one has no ":", the four hour and minute fields
		// stay as they were. For example, "08:30" gives hour 8 and minute 30, and text that is not
		// a number makes parseInt throw.
		if (start == null || end == null) {
			return;
		}
		String[] parts = start.split(":");
		String[] partEnd = end.split(":");
		if (parts.length > 1 && partEnd.length > 1) {
			startHour = Integer.parseInt(parts[0]);
			startMinute = Integer.parseInt(parts[1]);
			endHour = Integer.parseInt(partEnd[0]);
			endMinute = Integer.parseInt(partEnd[1]);
		}
		
	}
	/**
	 * 构造保存的XML
	 */
	private String buildIrCutXml() {
		// Uses positional format arguments %1$s to %7$s in the same order as the argument list. A
		// null field would be written as the text "null". The root tag matches IRCUT_XML_TAG, the
		// name used to recognise the GET reply.
		return String.format(
		"<IrCutFillter Version=\"1.0\">\n" + "<Mode>%1$s</Mode>\n" +
		 "<DayStartTime>%2$s</DayStartTime>\n" +
		"<DayEndTime>%3$s</DayEndTime>\n" + 
		"<Sensitivity>%4$s</Sensitivity>\n" +
		"<SwitchTime>%5$s</SwitchTime>\n" +
		"<IrCutReverse>%6$s</IrCutReverse>\n" +
		"<ColorLastTime>%7$s</ColorLastTime>\n</IrCutFillter>", 
		ircut.Mode,ircut.DayStartTime,ircut.DayEndTime,ircut.Sensitivity,ircut.SwitchTime,ircut.IrCutReverse,ircut.ColorLastTime);
	}
	
	private String buildMotionXml() {
		// Dereferences motion, so it needs the motion reply to have been parsed first.
		return String.format("<Motion Version=\"1.0\">\n" +
				"<Enable>%1$s</Enable>\n" +
				"<Senstive>%2$s</Senstive>\n" +
				"</Motion>", motion.enable,motion.senstive);
	}
	
	private void applyUiToIrCut() {
		// The night spinner takes priority: position 1 forces color and position 2 forces
		// intelligent. Any other position takes the mode from normalModeSpinner through
		// modeValues.
		if (nightModeSpinner.getSelectedItemPosition() == 1) {
			ircut.Mode = MODE_COLOR;
		} else if (nightModeSpinner.getSelectedItemPosition() == 2) {
			ircut.Mode = MODE_INTELLIGENT;
		} else {
			ircut.Mode = modeValues[normalModeSpinner.getSelectedItemPosition()];
		}
		
		ircut.ColorLastTime = intelligentEdit.getText().toString();
		// An empty field becomes "10". Values are then clamped to 10..600, so "5" becomes "10",
		// "900" becomes "600" and "120" stays as it is. Text that is not an integer makes parseInt
		// throw.
		if (ircut.ColorLastTime == null || ircut.ColorLastTime.length() == 0) {
			ircut.ColorLastTime = "10";
		}
		if (ircut.ColorLastTime != null && ircut.ColorLastTime.length() >0) {
			if (Integer.parseInt(ircut.ColorLastTime) >600) {
				ircut.ColorLastTime = "600";
			}else if (Integer.parseInt(ircut.ColorLastTime) < 10) {
				ircut.ColorLastTime = "10";
			}
		}
		// Turns "HH:mm" into the device's "HH:mm:ss" form with seconds fixed at 00. For example,
		// "7:05" becomes "07:05:00".
		ircut.DayStartTime = String.format("%02d", Integer.parseInt(startTime.split(":")[0])) +":" +String.format("%02d", Integer.parseInt(startTime.split(":")[1])) +":00";
		ircut.DayEndTime = String.format("%02d", Integer.parseInt(endTime.split(":")[0])) +":" +String.format("%02d", Integer.parseInt(endTime.split(":")[1])) +":00";
	}
	
	private void refreshUi() {
		// Both color night and intelligent night must be reported as capabilities for the user to
		// change the night mode. Otherwise the spinner is shown but disabled.
		if (capAlarm != null && capAlarm.ColorNight && capAlarm.IntelligentNight) {
			nightModeSpinner.setEnabled(true);
		}else {
			nightModeSpinner.setEnabled(false);
		}
		// Only color and intelligent move the night spinner. For any other mode it stays at its
		// current position. The listeners from initViews then react to these selections and write
		// back into ircut and motion.
		if (MODE_COLOR.equals(ircut.Mode)) {
			nightModeSpinner.setSelection(1);
		}else if (MODE_INTELLIGENT.equals(ircut.Mode)) {
			nightModeSpinner.setSelection(2);
		}
		if ("low".equals(motion.senstive)) {
			intelliSharpSpinner.setSelection(1);
		}else if ("middle".equals(motion.senstive)) {
			intelliSharpSpinner.setSelection(2);
		}else if ("high".equals(motion.senstive)) {
			intelliSharpSpinner.setSelection(3);
		}else if ("highest".equals(motion.senstive)) {
			intelliSharpSpinner.setSelection(4);
		}else {
			intelliSharpSpinner.setSelection(0);
		}

		
		// The sharpness bar runs 0..100 and uses the raw device value. The switch bar stores the
		// value minus 3, so a device value of 3 gives progress 0 and 15 gives the maximum, 12.
		sharpSeekBar.setProgress(Integer.parseInt(ircut.Sensitivity));
		switchSeekBar.setProgress(Integer.parseInt(ircut.SwitchTime)-3);

		if (MODE_PASSIVITY.equals(ircut.Mode)) {
			normalModeSpinner.setSelection(0);
		}else if (MODE_DAY.equals(ircut.Mode)) {
			normalModeSpinner.setSelection(1);
		}else if (MODE_NIGHT.equals(ircut.Mode)) {
			normalModeSpinner.setSelection(2);
		}else if (MODE_INITIATIVE.equals(ircut.Mode)) {
			normalModeSpinner.setSelection(3);
		}else if (MODE_TIME.equals(ircut.Mode)) {
			normalModeSpinner.setSelection(4);
		}
		// Takes the hours and minutes from the device's "HH:mm:ss" strings. For example,
		// "06:30:00" becomes startTime "06:30" and seeds the picker with 6 and 30.
		applyTimeRange(ircut.DayStartTime, ircut.DayEndTime);
		startTimeText.setText(startTime);
		endTimeText.setText(endTime);
		// Position 0 is chosen only when the device value is REVERSE_VALUE or the string "true";
		// any other value selects position 1.
		if (REVERSE_VALUE.equals(ircut.IrCutReverse) || "true".equals(ircut.IrCutReverse)) {
			reverseSpinner.setSelection(0);
		}else {
			reverseSpinner.setSelection(1);
		}
		
		 intelligentEdit.setText(""+ircut.ColorLastTime);
		 
	}
	
	
	private void registerConfigReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
		// RECEIVER_NOT_EXPORTED exists only from API 33. It limits delivery to broadcasts sent by
		// this app, and older versions use the two-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.getActivity().registerReceiver(configReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.getActivity().registerReceiver(configReceiver, filter);
		}
	}
	@Override
	public void save() {
		// Does nothing until the IR-cut reply has loaded. Only the IR-cut PUT is sent here;
		// configReceiver sends the motion PUT after a success status.
		if (ircut != null) {
			applyUiToIrCut();
			String xml = PUT_IRCUT_REQUEST + "\r\n\r\n" + buildIrCutXml();
			DevicesManage.getInstance().cmd902(deviceInfo.getDid(), xml, PUT_IRCUT_REQUEST);
			loadingDialog.show();
			// Removing any pending timeout first stops an earlier countdown from closing this
			// save's dialog early. The new timeout is 10 seconds.
			timeoutHandler.removeCallbacks(timeoutTask);
			timeoutHandler.postDelayed(timeoutTask, 10* 1000);		
		}
	
	}
	@Override
	protected void initViews() {
		this_ = activity;
		// deviceIndex must have been set through setDeviceIndex before this runs, because it
		// selects the device from FList.
		deviceInfo = FList.getInstance().get(deviceIndex);
		registerConfigReceiver();
		// The three GETs are sent back to back and their replies may arrive in any order;
		// configReceiver waits for all three before filling the widgets.
		DevicesManage.getInstance().cmd902(deviceInfo.getDid(), GET_DEVICE_CAP_REQUEST, GET_DEVICE_CAP_REQUEST);
		DevicesManage.getInstance().cmd902(deviceInfo.getDid(), GET_IRCUT_REQUEST, GET_IRCUT_REQUEST);
		DevicesManage.getInstance().cmd902(deviceInfo.getDid(), GET_MOTION_REQUEST, GET_MOTION_REQUEST);
		nightModeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Position 0 shows the normal controls, position 1 hides both panels, and position
				// 2 shows only the intelligent panel.
				if (pos == 0) {//自动
					pendingRequest = PUT_IRCUT_REQUEST;
					normalLayout.setVisibility(View.VISIBLE);
					intelliLayout.setVisibility(View.GONE);
				}else if (pos == 1) {//常彩
					if (ircut != null) {
						ircut.Mode = MODE_COLOR;
					}
					normalLayout.setVisibility(View.GONE);
					intelliLayout.setVisibility(View.GONE);
				}else if (pos == 2) {//智能
					pendingRequest = PUT_MOTION_REQUEST;
					normalLayout.setVisibility(View.GONE);
					intelliLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		normalModeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Position 4 ("time" in modeValues) is the only mode that shows the start and end
				// time row. The null check covers selections made before the IR-cut reply has
				// arrived.
				if (pos == 4) {
					timeLayout.setVisibility(View.VISIBLE);
				}else {
					timeLayout.setVisibility(View.GONE);
				}
				if (ircut != null) {
					ircut.Mode = modeValues[pos];
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		reverseSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if (ircut == null) {
					return;
				}
				// Position 0 writes REVERSE_VALUE and any other position writes POSITIVE_VALUE
				// into the model that save sends.
				if (pos == 0) {
					ircut.IrCutReverse = REVERSE_VALUE;
				}else {
					ircut.IrCutReverse = POSITIVE_VALUE;
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		intelliSharpSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if (motion != null) {
					// The position maps through sensitivityValues, for example 2 becomes "middle".
					// This value reaches the device only in the second step of save.
					motion.senstive = sensitivityValues[pos];
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		//兼容旧版本
		scheduleModes = new String[]{"auto","day","night","time"};
		oldModeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Positions follow scheduleModes, and position 3 ("time") shows the time row. The
				// time texts are refreshed from startTime and endTime as it opens.
				scheduleMode = scheduleModes[pos];
				if (3 == pos) {
					timeLayout.setVisibility(View.VISIBLE);
					startTimeText.setText(startTime);
					endTimeText.setText(endTime);
				}else {
					timeLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// Every progress change, including those that refreshUi makes in code, updates both the
		// label and ircut.Sensitivity.
		sharpSeekBar.setMax(100);
		sharpSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				sharpValueText.setText(""+progress);
				if (ircut != null) {
					ircut.Sensitivity = ""+progress;
				}
				
			}
		});
		// A maximum of 12 plus the fixed offset of 3 gives switch times from 3 to 15. For example,
		// progress 4 is shown and stored as "7".
		switchSeekBar.setMax(12);
		switchSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				switchValueText.setText(""+(3+progress));
				if (ircut != null) {
					ircut.SwitchTime = ""+(3+progress);
				}
				
			}
		});
		
		startTimeText.setOnClickListener(this);
		endTimeText.setOnClickListener(this);
		startTimeText.setText(startTime);
		endTimeText.setText(endTime);
		// The dialog is built only once and reused by save. Because it is cancelable, the user can
		// close it before any reply or timeout.
		if (loadingDialog == null) {
			loadingDialog = new Dialog(activity, R.style.CommonDialogStyle);
			loadingDialog.setContentView(R.layout.dialog_layout);
			loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			loadingDialog.setCancelable(true);
		}
		// The dialog stays open until the motion reply arrives or the 12-second timeout fires.
		loadingDialog.show();
		timeoutHandler.postDelayed(timeoutTask, 12*1000);
		
	}
	/**
	 * The index into FList that initViews uses to choose the device. Set it before the views are
	 * initialised.
	 */
	public int getDeviceIndex() {
		return deviceIndex;
	}
	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
	
	private void applyTimeRange(String start, String end) {
		
		// Needs at least one ":" in each argument, otherwise indexing [1] throws. For example,
		// "06:30:00" gives startHour 6, startMinute 30 and startTime "06:30".
		String dayStart = start.split(":")[0];
		String minStart = start.split(":")[1];
		String dayEnd = end.split(":")[0];
		String minEnd = end.split(":")[1];

		startHour = Integer.parseInt(dayStart);
		startMinute = Integer.parseInt(minStart);
		endHour = Integer.parseInt(dayEnd);
		endMinute = Integer.parseInt(minEnd);
		startTime = String.format("%02d:%02d", startHour,startMinute);
		endTime = String.format("%02d:%02d", endHour,endMinute);
	}

	/**
	 * Binds every view field that initViews and refreshUi use. It must run before initViews
	 * attaches listeners to these views.
	 */
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view  = inflater.inflate(R.layout.fragment_dev_ircut_new, container, false);
		normalLayout = (LinearLayout) view.findViewById(R.id.ircut_normal_layout);
		intelliLayout = (LinearLayout) view.findViewById(R.id.ircut_intelli_layout);
		timeLayout = (LinearLayout) view.findViewById(R.id.frag_dev_ircut_time);
		normalSbLayout = (LinearLayout) view.findViewById(R.id.ircut_normal_sb_layout);
		reverseLayout = (LinearLayout) view.findViewById(R.id.ircut_reverse_layout);
		nightModeSpinner = (Spinner) view.findViewById(R.id.ircut_night_mode);
		normalModeSpinner = (Spinner) view.findViewById(R.id.ircut_normal_mode);
		intelliSharpSpinner = (Spinner) view.findViewById(R.id.ircut_intelli_sharp);
		reverseSpinner = (Spinner) view.findViewById(R.id.ircut_reverse);
		oldModeSpinner = (Spinner) view.findViewById(R.id.ircut_normal_old_mode);
		sharpSeekBar = (SeekBar) view.findViewById(R.id.ircut_normal_sharp_sb);
		switchSeekBar = (SeekBar) view.findViewById(R.id.ircut_normal_switch_sb);
		intelligentEdit = (EditText) view.findViewById(R.id.ircut_intelli_et);
		sharpValueText = (TextView) view.findViewById(R.id.ircut_normal_sharp_tv);
		switchValueText = (TextView) view.findViewById(R.id.ircut_normal_switch_tv);
		startTimeText = (TextView) view.findViewById(R.id.frag_dev_ircut_time_start);
		endTimeText = (TextView) view.findViewById(R.id.frag_dev_ircut_time_end);
		return view;
	}

}
