/*
 * Shows and edits a camera device's clock and time-sync settings, talking to the device through
 * DevicesManage.cmd902 and reading the replies from a broadcast receiver. Loading is a chain:
 * initViews asks for the time configuration, the Time reply asks for the NTP configuration, and
 * the NTP reply fills the zone labels, the sync spinners and the zone wheel, starts a one-second
 * ticker and closes the loading dialog. The apply button sends a time PUT (sync-to-phone or
 * manual) or an NTP PUT, and a successful time PUT is followed by an NTP PUT. The shared fields
 * year..second, calendar, timeConfig and ntpConfig carry state between these steps. Every request
 * shows the loading dialog with a 10-second timeout that closes the screen.
 */
package com.megvii.cubelive.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.hh.timeselector.timeutil.datedialog.DateFormatUtil;
import com.hh.timeselector.timeutil.datedialog.NumericWheelAdapter;
import com.hh.timeselector.timeutil.datedialog.TimeConstants;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.model.xmlconfig.TIME;
import com.megvii.cubelive.model.xmlconfig.TIME_NTP;
import com.megvii.cubelive.view.WheelView;
import com.megvii.cubelive.view.wheel.OnWheelChangedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as the activity's ConfigSaver, so save() can be called from outside to push the chosen
 * time through DevicesManage.setDeviceSysTime.
 */
public class DeviceTimeFragment extends BaseFragment implements View.OnClickListener, DeviceConfigActivity.ConfigSaver{
    private TextView localTimeView;
    /**
     * Whole-hour offset as text, parsed with Integer.parseInt in save(); a non-negative value
     * becomes a "GMT+n:00" zone ID and a negative one "GMT-n:00".
     */
    private String timeZoneOffset = "";
    private Button applyButton;
    /**
     * Position of the device in FList; set through setDeviceIndex before initViews runs, because
     * initViews looks the device up with it.
     */
    private int deviceIndex;
    private DeviceInfo device;
    /**
     * Static, so the text last produced by formatDateTime is shared by every instance of this
     * fragment.
     */
    private static String formattedDate;
    //是否是手动设置时间
    private boolean manualTimeFlag = false;
    /**
     * Message codes handled by uiHandler: timeout closes the screen, show-dialog starts a request
     * wait, tick advances the displayed device clock.
     */
    private static final int MSG_TIMEOUT = 0;
    private static final int MSG_SHOW_DIALOG = 1;
    private static final int MSG_TICK = 2;
    private Dialog loadingDialog;
    private int timeoutGeneration;
    /**
     * Values compared against the "result" extra of the RET_GET/RET_SET_DEVICETIME broadcasts.
     */
    private static final String RESULT_OK = "ok";
    private static final String RESULT_AUTH_FAILURE = "auth_failure";
    private static final String RESULT_INVALID_CHANNEL = "invalid_channel";
    private static final String RESULT_INVALID_PARAMETERS = "invalid_parameters";
    private static final String RESULT_OTHER_ERROR = "other error";
    // 获取设备时间cmd
    private static final String GET_TIME_REQUEST = "GET /System/Time";
    /**
     * Matched with contains() against the root element name of an HTTP reply body to recognise a
     * time configuration.
     */
    private static final String TIME_TAG = "Time";

    //设置设备校时cmd
    private static final String PUT_TIME_REQUEST = "PUT /System/Time";
    /**
     * Matched with contains() against ResponseStatus.requestURL to tell which PUT a status reply
     * belongs to.
     */
    private static final String TIME_URL = "/System/Time";

    //获取设备时间同步cmd
    private static final String GET_NTP_REQUEST = "GET /System/NTP";
    /**
     * Root-element marker for NTP replies; it is tested before TIME_TAG, so a root name containing
     * both strings is handled as NTP.
     */
    private static final String NTP_TAG = "NTP";

    //设置设备时间同步cmd
    private static final String PUT_NTP_REQUEST = "PUT /System/NTP";
    private static final String NTP_URL = "/System/NTP";
    private View rootView;
    //定时器
    private Timer refreshTimer;

    /**
     * Running copy of the device clock for the "system time" display, built by applyTimeZone and
     * advanced one second per MSG_TICK.
     */
    private Calendar calendar;
    /**
     * Selected or device time fields; month is zero-based like Calendar.MONTH, so parsing
     * subtracts 1 and every display or SystemTime string adds 1.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    /**
     * First year of the year wheel; a wheel index is turned back into a year as index + baseYear,
     * e.g. index 100 gives 2000.
     */
    private int baseYear = 1900;
    /**
     * Raw UTC offset in milliseconds, taken from the device zone in applyTimeZone or from the
     * phone zone in sync mode.
     */
    private int rawOffset;
    /**
     * Picker layout for formatDateTime and initTimeWheels: 0 date+hour+minute, 1 date+hour, 2 date
     * only, 3 hour+minute.
     */
    private int mode;
    /**
     * Last year offered by the year wheel, parsed in createView from DateFormatUtil.format.
     */
    private int currentYear;
    private Spinner modeSpinner;
    private TextView dateText;
    private LinearLayout systemTimeLayout;
    private LinearLayout zoneLayout;
    private LinearLayout timeLayout;
    private LinearLayout ntpLayout;
    private LinearLayout ntpOthersLayout;
    private Spinner intervalSpinner;
    private Spinner serverSpinner;
    /**
     * Starts with two entries (phone sync, manual); the third entry, NTP, is added only once an
     * NTP reply has arrived, so mode position 2 cannot be picked before ntpConfig exists.
     */
    private ArrayAdapter<String> timeModeAdapter;
    /**
     * Whole-hour device offset as text; in save() it is subtracted from timeZoneOffset to shift
     * the time when it is not set by hand.
     */
    private String deviceZoneOffset = "";
    private Spinner enableSpinner;
    /**
     * Last parsed device configurations; onClick edits their fields in place and serialises them
     * with PutXMLString for the PUT bodies.
     */
    private TIME timeConfig;
    private TIME_NTP ntpConfig;
    private TextView systemLocalText;
    private TextView systemTimeText;
    private Activity hostActivity;
    /**
     * Labels "1 <hour>" to "12 <hour>", so spinner position i stands for i + 1 hours; the number
     * before the first space is what is sent as TimeSyncInterval.
     */
    private List<String> intervalLabels = new ArrayList<>();
    /**
     * Spinner position in serverSpinner is an index into this array, both when reading the device
     * setting and when saving.
     */
    private String[] ntpServers = {"pool.ntp.org", "time.windows.com", "time.list.gov",
            "time-nw.nist.gov", "ntp1.inrim.it", "time.kriss.re.kr", "time.nuri.net", "time.apple.com"};
    private String pendingTimeZone = "";
    /**
     * Parallel arrays of 38 entries: cityNames[i] is the label shown on the zone wheel for
     * offsetValues[i], written as sign, hours, minutes and seconds.
     */
    private String[] cityNames;
    private String[] offsetValues;
    /**
     * Index into offsetValues of the zone the device reported in its NTP configuration.
     */
    private int localZoneIndex = 0;
    /**
     * Zone-wheel selection; onClick treats -1 as "no choice" and falls back to localZoneIndex.
     */
    private int selectedZoneIndex = -1;
    private Activity resourceActivity;

    /**
     * Returns the device index this fragment was bound to through setDeviceIndex.
     */
    public int getDeviceIndex() {
        return deviceIndex;
    }

    /**
     * 获取时区相对协调世界时的偏移(毫秒)
     *
     * @return int
     */
    private int getUtcOffsetMillis(int index) {
        // Converts offsetValues[index] to milliseconds from hours and minutes, ignoring the
        // seconds part; a leading '-' makes the minutes count negative too, e.g. "-09:30:00" gives
        // -9*3,600,000 - 30*60,000 = -34,200,000 and "05:45:00" gives 20,700,000.
        String string = offsetValues[index];
        Log.e("dev_", string + "");
        String h = offsetValues[index].split(":")[0];
        String m = offsetValues[index].split(":")[1];
        if (h.startsWith("-")) {
            return Integer.parseInt(h) * 60 * 60 * 1000 - Integer.parseInt(m) * 60 * 1000;
        } else {
            return Integer.parseInt(h) * 60 * 60 * 1000 + Integer.parseInt(m) * 60 * 1000;
        }
    }

    /**
     * Runs on the Timer's own thread, so it only posts MSG_TICK and lets uiHandler change views on
     * the main thread.
     */
    class TimeTickTask extends TimerTask {
        @Override
        public void run() {
            uiHandler.sendEmptyMessage(MSG_TICK);
        }
    }

    /**
     * Changing the base year affects both the year wheel's range and how year-wheel indexes are
     * read back as years.
     */
    public void setBaseYear(int baseYear) {
        this.baseYear = baseYear;
    }

    /**
     * Builds the preview text from the current fields for the given mode; any mode outside 0..3
     * leaves formattedDate as it was and returns it.
     */
    public String formatDateTime(int mode) {
        switch (mode) {
            case 0:
                formattedDate = DateFormatUtil.formatDate(year, month, day, hour, minute);
                break;
            case 1:
                formattedDate = DateFormatUtil.formatDate(year, month, day, hour);
                break;
            case 2:
                formattedDate = DateFormatUtil.formatDate(year, month, day);
                break;
            case 3:
                formattedDate = DateFormatUtil.formatDate(hour, minute);
                break;
            default:
                break;
        }
        return formattedDate;
    }

    /**
     * Reads the device zone from an NTP TimeZone value such as "CST-08:00:00": sets localZoneIndex
     * to the matching offsetValues entry, then builds the display calendar in that offset, seeded
     * with the device time fields.
     */
    private void applyTimeZone(String timeZone) {
        // Compares the text after the first '-' with each offset; for "CST-08:00:00" that is
        // "08:00:00", which matches index 28, and with no match localZoneIndex keeps its previous
        // value.
        for (int i = 0; i < offsetValues.length; i++) {
            if (offsetValues[i].equals(timeZone.substring(timeZone.indexOf("-") + 1))) {
                localZoneIndex = i;
                Log.e("dev_", "localIndex:" + i);

            }
        }
        // Drops the four-character prefix and the trailing ":00", e.g. "CST-05:30:00" becomes
        // "05:30", which then gives 5*3,600,000 + 30*60,000 = 19,800,000 ms.
        String timeZone2 = timeZone.substring(4, timeZone.length());
        String timeZone3 = timeZone2.substring(0, timeZone2.length() - 3);

        // Must run before the ticker starts, because MSG_TICK reads this calendar.
        calendar = Calendar.getInstance();
        TimeZone tz = calendar.getTimeZone();
        String h = timeZone3.split(":")[0];
        String m = timeZone3.split(":")[1];
        if (h.startsWith("-")) {
            tz.setRawOffset(Integer.parseInt(h) * 60 * 60 * 1000
                    - Integer.parseInt(m) * 60 * 1000);
        } else {
            tz.setRawOffset(Integer.parseInt(h) * 60 * 60 * 1000
                    + Integer.parseInt(m) * 60 * 1000);
        }
        // Seeds the display calendar with the device time set by parseSystemTime, which the Time
        // reply handled before the NTP reply.
        calendar.set(year, month, day, hour, minute, second);
        rawOffset = calendar.getTimeZone().getRawOffset();

    }

    /**
     * Writes the selected fields to the device through DevicesManage rather than the XML PUT, then
     * shows the loading dialog; the RET_SET_DEVICETIME branch of the receiver closes it.
     */
    @Override
    public void save() {
        // 获取当前选中的时间日历
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        // Uses the picker fields (month zero-based); seconds are not set here.
        gregorianCalendar.set(year, month, day, hour, minute);
        // Builds a zone ID from whole hours, e.g. "8" gives "GMT+8:00" and "-5" gives "GMT-5:00".
        gregorianCalendar.setTimeZone(TimeZone.getTimeZone(timeZoneOffset != null ? (Integer.parseInt(timeZoneOffset) >= 0 ? "GMT+" + timeZoneOffset + ":00" : "GMT" + timeZoneOffset + ":00") : ""));
        long tempTimeInMillis = gregorianCalendar.getTimeInMillis();

        // Unless the time was set by hand, the instant is shifted by the hour difference between
        // the two zones, e.g. timeZoneOffset "8" and deviceZoneOffset "5" add 3*3600*1000 =
        // 10,800,000 ms.
        if (!manualTimeFlag) {
            tempTimeInMillis += (Integer.parseInt(timeZoneOffset) - Integer.parseInt(deviceZoneOffset)) * 3600 * 1000;
            gregorianCalendar.setTimeInMillis(tempTimeInMillis);
        }
        // 保存 定时
        DevicesManage.getInstance().setDeviceSysTime(device.getDid(), gregorianCalendar);
        // Posts rather than sending directly, so the dialog is shown from the handler's
        // main-thread queue.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
            }
        });
    }

    /**
     * Runs after createView, so the views and adapters already exist when the receiver can start
     * delivering replies.
     */
    @Override
    protected void initViews() {
        hostActivity = getActivity();
        applyButton.setOnClickListener(this);
        // Resolves the device from the global list; deviceIndex must already be set.
        device = FList.getInstance().get(deviceIndex);
        // Registered before the first request is sent, so the reply cannot arrive unheard.
        registerResultReceiver();
        cityNames = new String[]{getString(R.string.timeZoneCity_12), getString(R.string.timeZoneCity_11),
                getString(R.string.timeZoneCity_10), getString(R.string.timeZoneCity_9_half),
                getString(R.string.timeZoneCity_9), getString(R.string.timeZoneCity_8), getString(R.string.timeZoneCity_7),
                getString(R.string.timeZoneCity_6), getString(R.string.timeZoneCity_5), getString(R.string.timeZoneCity_4_half),
                getString(R.string.timeZoneCity_4), getString(R.string.timeZoneCity_3_half), getString(R.string.timeZoneCity_3),
                getString(R.string.timeZoneCity_2), getString(R.string.timeZoneCity_1), getString(R.string.timeZoneCity0),
                getString(R.string.timeZoneCity1), getString(R.string.timeZoneCity2), getString(R.string.timeZoneCity3),
                getString(R.string.timeZoneCity3_half), getString(R.string.timeZoneCity4), getString(R.string.timeZoneCity4_half),
                getString(R.string.timeZoneCity5), getString(R.string.timeZoneCity5_half), getString(R.string.timeZoneCity5_45),
                getString(R.string.timeZoneCity6), getString(R.string.timeZoneCity6_half), getString(R.string.timeZoneCity7),
                getString(R.string.timeZoneCity8), getString(R.string.timeZoneCity8_half), getString(R.string.timeZoneCity8_45),
                getString(R.string.timeZoneCity9), getString(R.string.timeZoneCity9_half), getString(R.string.timeZoneCity10),
                getString(R.string.timeZoneCity10_half), getString(R.string.timeZoneCity11), getString(R.string.timeZoneCity12), getString(R.string.timeZoneCity13)
        };
        // Same order as cityNames, from UTC-12 to UTC+13, including half-hour and 45-minute zones.
        offsetValues = new String[]{"-12:00:00", "-11:00:00", "-10:00:00", "-09:30:00",
                "-09:00:00", "-08:00:00", "-07:00:00", "-06:00:00", "-05:00:00", "-04:30:00", "-04:00:00",
                "-03:30:00", "-03:00:00", "-02:00:00", "-01:00:00", "00:00:00", "01:00:00", "02:00:00",
                "03:00:00", "03:30:00", "04:00:00", "04:30:00", "05:00:00", "05:30:00", "05:45:00",
                "06:00:00", "06:30:00", "07:00:00", "08:00:00", "08:30:00", "08:45:00", "09:00:00",
                "09:30:00", "10:00:00", "10:30:00", "11:00:00", "12:00:00", "13:00:00"
        };

        Log.e("dev_", "city:" + cityNames.length + "timeL:" + offsetValues.length);
        // First step of the load chain: the Time reply later triggers the NTP request.
        DevicesManage.getInstance().cmd902(device.getDid(), GET_TIME_REQUEST, GET_TIME_REQUEST);
        // The dialog is created once and reused by every later MSG_SHOW_DIALOG.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(activity, R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
        // If no reply has closed the dialog within 10 seconds, MSG_TIMEOUT shows a toast and
        // finishes the activity; onPause dismissing the dialog stops this from firing.
        final int generation = ++timeoutGeneration;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (generation == timeoutGeneration && loadingDialog.isShowing()) {
                    uiHandler.sendEmptyMessage(MSG_TIMEOUT);
                }
            }
        }, 10 * 1000);
    }

    @Override
    public void onClick(View v) {
        // Nothing is sent until the Time reply has filled timeConfig.
        if (v.getId() == R.id.frag_dev_timing_apply) {
            if (timeConfig == null) {
                return;
            }
            //同步设备
            if (modeSpinner.getSelectedItemPosition() == 0) {
                // Mode 0: takes the phone's current wall-clock time and re-expresses it in the
                // device zone before sending it as SystemTime.
                Calendar localCalendar = Calendar.getInstance();
                TimeZone tz = localCalendar.getTimeZone();
                year = localCalendar.get(Calendar.YEAR);
                month = localCalendar.get(Calendar.MONTH);
                day = localCalendar.get(Calendar.DAY_OF_MONTH);
                hour = localCalendar.get(Calendar.HOUR_OF_DAY);
                minute = localCalendar.get(Calendar.MINUTE);

                rawOffset = tz.getRawOffset();
                String string = offsetValues[localZoneIndex];
                // Builds a "GMT" zone ID from the device offset text, adding '+' for non-negative
                // offsets.
                Calendar aCalendar = Calendar.getInstance(TimeZone.getTimeZone(string.contains("-") ? "GMT" + string : "GMT+" + string));
                aCalendar.set(year, month, day, hour, minute);
                long tempTimeInMillis = aCalendar.getTimeInMillis();
                int rawOffset = tz.getOffset(localCalendar.getTimeInMillis());
                // Difference between the device offset and the phone's current offset, daylight
                // saving included; e.g. device
                // "08:00:00" (28,800,000) and phone UTC+1 (3,600,000) give 25,200,000, so phone
                // 10:00 is sent as 17:00.
                int calcedOffset = getUtcOffsetMillis(localZoneIndex) - rawOffset;
                tempTimeInMillis = tempTimeInMillis + calcedOffset;
                aCalendar.setTimeInMillis(tempTimeInMillis);
                // Reads the shifted fields back from the same calendar, so they also overwrite the
                // picker fields.
                year = aCalendar.get(Calendar.YEAR);
                month = aCalendar.get(Calendar.MONTH);
                day = aCalendar.get(Calendar.DAY_OF_MONTH);
                hour = aCalendar.get(Calendar.HOUR_OF_DAY);
                minute = aCalendar.get(Calendar.MINUTE);
                second = aCalendar.get(Calendar.SECOND);

                // SystemTime is four-digit year then two-digit month, day, "T", hour, minute,
                // second, the same layout parseSystemTime reads; month index 0 is written as "01".
                String monthStr = String.format("%02d", month + 1);
                String dayStr = String.format("%02d", day);
                String hourStr = String.format("%02d", hour);
                String minStr = String.format("%02d", minute);
                String secondStr = String.format("%02d", second);
                timeConfig.SystemTime = year + monthStr + dayStr + "T" + hourStr + minStr + secondStr;
                // Command text, a blank line, then the XML body; the PUT string is also passed as
                // the tag.
                String time_xml = PUT_TIME_REQUEST + "\r\n\r\n" + PutXMLString.getTimeXml(timeConfig);
                DevicesManage.getInstance().cmd902(device.getDid(), time_xml, PUT_TIME_REQUEST);
                // On a successful status reply for the time URL, the receiver goes on to send the
                // NTP configuration too.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        uiHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
                    }
                });
            } else if (modeSpinner.getSelectedItemPosition() == 1) {//手动设置
                // Mode 1: sends the values chosen on the wheels; second keeps whatever was last
                // parsed from the device.
                String monthStr = String.format("%02d", month + 1);
                String dayStr = String.format("%02d", day);
                String hourStr = String.format("%02d", hour);
                String minStr = String.format("%02d", minute);
                String secondStr = String.format("%02d", second);
                timeConfig.SystemTime = year + monthStr + dayStr + "T" + hourStr + minStr + secondStr;
                String time_xml = PUT_TIME_REQUEST + "\r\n\r\n" + PutXMLString.getTimeXml(timeConfig);
                DevicesManage.getInstance().cmd902(device.getDid(), time_xml, PUT_TIME_REQUEST);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        uiHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
                    }
                });
            } else {//服务器同步
                // Mode 2: enable spinner position 0 means enabled, any other position disabled.
                if (enableSpinner.getSelectedItemPosition() == 0) {
                    ntpConfig.Enable = "true";
                } else {
                    ntpConfig.Enable = "false";
                }
                int serverPos = serverSpinner.getSelectedItemPosition();
                int pos = intervalSpinner.getSelectedItemPosition();
                ntpConfig.ServerName = ntpServers[serverPos];
                // Takes the leading number of the label, e.g. "3 <hour>" sends "3".
                String content = intervalLabels.get(pos).toString().split(" ")[0];
                ntpConfig.TimeSyncInterval = content;
                // Writes the zone in the same "CST-" form that applyTimeZone parses.
                if (selectedZoneIndex == -1) {
                    ntpConfig.TimeZone = "CST-" + offsetValues[localZoneIndex];
                } else {
                    ntpConfig.TimeZone = "CST-" + offsetValues[selectedZoneIndex];
                }
                Log.e("dev__", ntpConfig.Enable + ":" + ntpConfig.ServerName + ":" + ntpConfig.TimeSyncInterval + ":" + ntpConfig.TimeZone);
                // The NTP PUT is sent on its own here; its ResponseStatus reply closes the dialog
                // and shows the result.
                String ntp_xml = PUT_NTP_REQUEST + "\r\n\r\n" + PutXMLString.getTimeNTPXml(ntpConfig);
                DevicesManage.getInstance().cmd902(device.getDid(), ntp_xml, PUT_NTP_REQUEST);

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        uiHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (resultReceiver != null) {
            // Unregisters from the hosting activity, the same one the receiver was registered on
            // in initViews.
            getActivity().unregisterReceiver(resultReceiver);
        }
        // Stopping the timer keeps TimeTickTask from posting ticks after the views are gone.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Handles all device replies on the main thread; HTTP replies are told apart by the root
     * element of their body, and status replies by their request URL.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            String action = intent.getAction();
            switch (action) {
                // Closes the dialog; any result other than "ok" shows an error and closes the
                // activity.
                case "com.welteren.gcd10000.RET_GET_DEVICETIME":
                    AppHelper.dismissDialog(loadingDialog);
                    GregorianCalendar time = (GregorianCalendar) intent.getSerializableExtra("time");
                    if (!RESULT_OK.equals(result)) {
                        ToastUtil.showToast(hostActivity, hostActivity.getString(R.string.dev_get_info_error));
                        hostActivity.finish();
                    }
                    break;
                // Carries raw HTTP text for the cmd902 requests; replies for other devices are
                // ignored.
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String http = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");
                    String deviceId = intent.getStringExtra("deviceId");
                    LogUtil.logError("dev_", http);
                    if (deviceId == null || !deviceId.equals(device.getDid())) {
                        return;
                    }
                    // An unsuccessful HTTP reply shows an "unsupported" toast and finishes the
                    // activity.
                    if (!HttpResponseParser.isSuccessResponse(http)) {
                        AppHelper.dismissDialog(loadingDialog);
                        ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                        activity.finish();
                        return;
                    }
                    // A body whose root element cannot be read is ignored, which leaves the dialog
                    // to its timeout.
                    String body = HttpResponseParser.extractBody(http);
                    String rootName = HttpResponseParser.parseRootElementName(body);
                    if (rootName == null){
                        return;
                    }
                    // NTP reply: last step of the load chain, so the dialog is closed here and the
                    // whole screen is filled.
                    if (rootName.contains(NTP_TAG)) {
                        AppHelper.dismissDialog(loadingDialog);
                        ntpConfig = XmlConfigParser.parseNtp(body);
                        // Sets localZoneIndex and the display calendar before the labels below
                        // read them.
                        applyTimeZone(ntpConfig.TimeZone);
                        // Offsets that already carry '-' are shown as-is; others get '+', e.g.
                        // "GMT +08:00:00".
                        if (offsetValues[localZoneIndex].contains("-")) {
                            localTimeView.setText("GMT " + offsetValues[localZoneIndex]);
                            systemLocalText.setText("GMT " + offsetValues[localZoneIndex]);
                        } else {
                            localTimeView.setText("GMT +" + offsetValues[localZoneIndex]);
                            systemLocalText.setText("GMT +" + offsetValues[localZoneIndex]);
                        }
                        // Shows the device time parsed from the earlier Time reply; MSG_TICK then
                        // keeps it moving.
                        String hourStr = String.format("%02d", hour);
                        String minStr = String.format("%02d", minute);
                        String secondStr = String.format("%02d", second);
                        systemTimeText.setText(year + "-" + (month + 1) + "-" + day + " " + hourStr + ":" + minStr + ":" + secondStr);
                        // A timer is started each time an NTP reply is handled, ticking every
                        // second after a one-second delay.
                        refreshTimer = new Timer();
                        refreshTimer.schedule(new TimeTickTask(), 1000, 1000);
                        // Adds the third mode entry; it is added once per NTP reply.
                        timeModeAdapter.add(getString(R.string.dev_time_ntp));
                        // Converts the device interval to a spinner position: values of 3600 or
                        // more are divided by 3600, values from 60 are divided by 60, smaller ones
                        // are kept, e.g. 7200 gives 2 and selects position 1.
                        for (int i = 0; i < intervalLabels.size(); i++) {
                            int preset = Integer.parseInt(ntpConfig.TimeSyncInterval);
                            int hour = preset >= 3600 ? preset / 3600 : preset >= 60 ? preset / 60 : preset;
                            if (hour == i + 1) {
                                intervalSpinner.setSelection(i);
                            }
                        }
                        // Selects the device's server if it is one of the listed names; otherwise
                        // the spinner stays at its first entry.
                        for (int i = 0; i < ntpServers.length; i++) {
                            String server = ntpServers[i];
                            if (ntpConfig.ServerName.equals(server)) {
                                serverSpinner.setSelection(i);
                            }
                        }
                        // Only an explicit "false" switches the enable spinner to its disabled
                        // position.
                        if (("false").equals(ntpConfig.Enable)) {
                            enableSpinner.setSelection(1);
                        }
                        // Built last, once localZoneIndex is known, because the wheel starts on
                        // that index.
                        initStringWheel(rootView);
                    } else if (rootName.contains(TIME_TAG)) {
                        // Time reply: stores the config, then asks for NTP, then fills the fields
                        // and wheels from SystemTime.
                        timeConfig = XmlConfigParser.parseTime(body);
                        DevicesManage.getInstance().cmd902(device.getDid(), GET_NTP_REQUEST, GET_NTP_REQUEST);
                        parseSystemTime(timeConfig.SystemTime);
                        initTimeWheels(rootView);
                    } else if (rootName.contains("ResponseStatus")) {
                        RESPONSESTATUS response = XmlConfigParser.parseResponseStatus(body);
                        //TIME 时间
                        if (response.requestURL.contains(TIME_URL)) {
                            // A status code of "0" means success; after the time PUT succeeds, the
                            // current ntpConfig is sent next, keeping the dialog open until the
                            // NTP status arrives.
                            if ("0".equals(response.statusCode)) {
                                //成功
                                String time_ntp = PUT_NTP_REQUEST + "\r\n\r\n" + PutXMLString.getTimeNTPXml(ntpConfig);
                                DevicesManage.getInstance().cmd902(device.getDid(), time_ntp, PUT_NTP_REQUEST);
                            } else {
                                //设置失败
                                AppHelper.dismissDialog(loadingDialog);
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                            }
                        } else if (response.requestURL.contains(NTP_URL)) {
                            AppHelper.dismissDialog(loadingDialog);
                            if ("0".equals(response.statusCode)) {
                                //成功
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                            } else {
                                //设置失败
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                            }
                        }
                    }
                    break;
                // Result of setDeviceSysTime from save(): "ok" shows success and closes the
                // activity, "other error" shows a failure, and other results only close the
                // dialog.
                case "com.welteren.gcd10000.RET_SET_DEVICETIME":
                    AppHelper.dismissDialog(loadingDialog);
                    Log.e("TAG.....","result:"+result);
                    if (RESULT_OK.equals(result)) {
                        ToastUtil.showToast(hostActivity, hostActivity.getString(R.string.device_liveview_modify_success));
                        activity.finish();
                    } else if (RESULT_OTHER_ERROR.equals(result)) {
                        ToastUtil.showToast(hostActivity, hostActivity.getString(R.string.device_liveview_modify_fail));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created on the thread that builds the fragment, so its messages are handled there;
     * TimeTickTask and the delayed timeouts all go through it.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Ends the screen when a request got no reply in time.
                case MSG_TIMEOUT:
                    ToastUtil.showToast(hostActivity, getString(R.string.channel_request_timeout));
                    AppHelper.dismissDialog(loadingDialog);
                    hostActivity.finish();

                    break;
                // Shows the dialog and arms another 10-second timeout for the request just sent.
                case MSG_SHOW_DIALOG:
                    loadingDialog.show();
                    final int generation = ++timeoutGeneration;
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (generation == timeoutGeneration && loadingDialog.isShowing()) {
                                uiHandler.sendEmptyMessage(MSG_TIMEOUT);
                            }
                        }
                    }, 10 * 1000);
                    break;
                // Advances the display calendar by exactly one second per tick rather than
                // rereading any clock.
                case MSG_TICK:
                    // Requires calendar to be set; applyTimeZone does so before the timer is
                    // created.
                    long timeInMillis = calendar.getTimeInMillis();
                    timeInMillis += 1000;
                    calendar.setTimeInMillis(timeInMillis);
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    int second = calendar.get(Calendar.SECOND);
                    String hourStr = String.format("%02d", hour);
                    String minStr = String.format("%02d", minute);
                    String secondStr = String.format("%02d", second);
                    systemTimeText.setText(year + "-" + (month + 1) + "-" + day + " " + hourStr + ":" + minStr + ":" + secondStr);
                    break;
            }
        }
    };

    /**
     * Listens for the device time get/set results and for the HTTP config replies.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hostActivity.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            hostActivity.registerReceiver(resultReceiver, filter);
        }
    }

    /**
     * Builds the year, month, day, hour and minute wheels from the current fields and wires
     * listeners that write each change back to the fields and refresh the preview text.
     */
    private void initTimeWheels(View rootView) {
        // Month numbers, 1-based, with 31 and 30 days; February is the only month in neither list
        // and gets 28 or 29.
        final String timing_month0[] = {"1", "3", "5", "7", "8", "10", "12"};   //大月
        final String timing_month1[] = {"4", "6", "9", "11"};    //小月
        final List<String> timing_m0l = Arrays.asList(timing_month0);
        final List<String> timing_m1l = Arrays.asList(timing_month1);
        dateText = (TextView) rootView.findViewById(R.id.time_select_date);
        formattedDate = formatDateTime(mode);
        dateText.setText(formattedDate);
        final WheelView year = (WheelView) rootView.findViewById(R.id.year);
        // The year wheel spans baseYear to currentYear.
        NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(baseYear, currentYear);
        year.setAdapter(numericWheelAdapter1);
        year.setCyclic(true);// 可循环滚动
        year.setLabel(getString(R.string.dev_timing_year));// 添加文字
        year.setCurrentItem(this.year - currentYear - 1);
        final WheelView month = (WheelView) rootView.findViewById(R.id.month);
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(1, 12);
        month.setAdapter(numericWheelAdapter2);
        month.setCyclic(true);
        month.setLabel(getString(R.string.dev_timing_month));
        month.setCurrentItem(this.month);
        final WheelView hour = (WheelView) rootView.findViewById(R.id.hour);
        NumericWheelAdapter numericWheelAdapter3 = new NumericWheelAdapter(0, 23);
        hour.setAdapter(numericWheelAdapter3);
        hour.setCyclic(true);
        hour.setLabel(getString(R.string.device_playback_time_hour));
        hour.setCurrentItem(this.hour);
        final WheelView minute = (WheelView) rootView.findViewById(R.id.minute);
        minute.setVisibility(View.VISIBLE);
        NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(0, 59);
        minute.setAdapter(numericWheelAdapter4);
        minute.setCyclic(true);
        minute.setLabel(getString(R.string.device_playback_time_min));
        minute.setCurrentItem(this.minute);
        // Minute wheel index is the minute itself (range 0..59).
        minute.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                DeviceTimeFragment.this.minute = newValue;
                formattedDate = formatDateTime(mode);
                dateText.setText(formattedDate);
            }
        });

        // The day range depends on the month and, for February, on the leap-year rule.
        final WheelView day = (WheelView) rootView.findViewById(R.id.day);
        day.setCyclic(true);
        if (timing_m0l.contains(String.valueOf(this.month + 1))) {
            NumericWheelAdapter numericWheelAdapter5 = new NumericWheelAdapter(1, 31);
            day.setAdapter(numericWheelAdapter5);
        } else if (timing_m1l.contains(String.valueOf(this.month + 1))) {
            NumericWheelAdapter numericWheelAdapter5 = new NumericWheelAdapter(1, 30);
            day.setAdapter(numericWheelAdapter5);
        } else {// 判断大小月及是否闰年,用来确定"日"的数据
            // Leap year when divisible by 4 but not by 100, or divisible by 400: 2000 gets 29
            // days, 1900 gets 28.
            if (this.year % 4 == 0 && this.year % 100 != 0
                    || this.year % 400 == 0) {
                NumericWheelAdapter numericWheelAdapter5 = new NumericWheelAdapter(1, 29);
                day.setAdapter(numericWheelAdapter5);
            } else {
                NumericWheelAdapter numericWheelAdapter5 = new NumericWheelAdapter(1, 28);
                day.setAdapter(numericWheelAdapter5);
            }
        }
        day.setLabel(getString(R.string.dev_timing_day));
        day.setCurrentItem(this.day - 1);

        // 添加"年"监听
        OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Converts the wheel index back to a year, then rebuilds the day wheel for the
                // month shown on the month wheel.
                int year_num = newValue + DeviceTimeFragment.this.baseYear;
                DeviceTimeFragment.this.year = year_num;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (timing_m0l.contains(String.valueOf(month.getCurrentItem() + 1))) {
                    NumericWheelAdapter numericWheelAdapter10 = new NumericWheelAdapter(1, 31);
                    day.setAdapter(numericWheelAdapter10);
                } else if (timing_m1l.contains(String.valueOf(month.getCurrentItem() + 1))) {
                    NumericWheelAdapter numericWheelAdapter10 = new NumericWheelAdapter(1, 30);
                    day.setAdapter(numericWheelAdapter10);
                } else {
                    if ((DeviceTimeFragment.this.year % 4 == 0 && DeviceTimeFragment.this.year % 100 != 0)
                            || DeviceTimeFragment.this.year % 400 == 0) {
                        NumericWheelAdapter numericWheelAdapter10 = new NumericWheelAdapter(1, 29);
                        day.setAdapter(numericWheelAdapter10);
                    } else {
                        NumericWheelAdapter numericWheelAdapter10 = new NumericWheelAdapter(1, 28);
                        day.setAdapter(numericWheelAdapter10);
                    }
                }
                formattedDate = formatDateTime(mode);
                dateText.setText(formattedDate);
            }
        };

        // 添加"月"监听
        OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Works with a 1-based month for the month lists, then stores it back zero-based
                // before formatting; e.g. index 1 gives 2 (February), which falls to the leap-year
                // test.
                int month_num = newValue + 1;
                DeviceTimeFragment.this.month = month_num;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (timing_m0l.contains(String.valueOf(month_num))) {
                    NumericWheelAdapter numericWheelAdapter10 = new NumericWheelAdapter(1, 31);
                    day.setAdapter(numericWheelAdapter10);
                } else if (timing_m1l.contains((String.valueOf(month_num)))) {
                    NumericWheelAdapter numericWheelAdapter10 = new NumericWheelAdapter(1, 30);
                    day.setAdapter(numericWheelAdapter10);
                } else {
                    // Reads the year from the year wheel position plus baseYear rather than from
                    // the year field.
                    if (((year.getCurrentItem() + DeviceTimeFragment.this.baseYear) % 4 == 0)
                            && ((year.getCurrentItem() + DeviceTimeFragment.this.baseYear) % 100 != 0)
                            || ((year.getCurrentItem() + DeviceTimeFragment.this.baseYear) % 400 == 0)) {
                        NumericWheelAdapter numericWheelAdapter10 = new NumericWheelAdapter(1, 29);
                        day.setAdapter(numericWheelAdapter10);
                    } else {
                        NumericWheelAdapter numericWheelAdapter10 = new NumericWheelAdapter(1, 28);
                        day.setAdapter(numericWheelAdapter10);
                    }
                }
                // Restores the zero-based month convention used everywhere else in the fragment.
                DeviceTimeFragment.this.month -= 1;
                formattedDate = formatDateTime(mode);
                dateText.setText(formattedDate);
            }
        };

        // 添加"日"监听
        final OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Day wheel index 0 is day 1.
                int day_num = newValue + 1;
                DeviceTimeFragment.this.day = day_num;
                formattedDate = formatDateTime(mode);
                dateText.setText(formattedDate);
            }
        };

        // 添加"小时"监听
        final OnWheelChangedListener wheelListener_hour = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Hour wheel index is the hour itself (range 0..23).
                int day_num = newValue + 0;
                DeviceTimeFragment.this.hour = day_num;
                formattedDate = formatDateTime(mode);
                dateText.setText(formattedDate);
            }
        };
        // 添加"年"监听
        year.addChangingListener(wheelListener_year);
        // 添加"月"监听
        month.addChangingListener(wheelListener_month);
        // 添加"日"监听
        day.addChangingListener(wheelListener_day);
        // 添加"小时"监听
        hour.addChangingListener(wheelListener_hour);
        // 设置字体大小
        int textSize = resourceActivity.getResources().getDimensionPixelSize(R.dimen.font_size_4);
        // Text size is set on each wheel after the adapters and listeners are in place.
        day.textSize = textSize;
        month.textSize = textSize;
        year.textSize = textSize;
        hour.textSize = textSize;
        minute.textSize = textSize;

        // Hides the wheels the mode does not use; case 3 falls through to the empty default.
        switch (mode) {
            case 1:
                formattedDate = DateFormatUtil.formatDate(this.year, this.month, this.day, this.hour);
                minute.setVisibility(View.GONE);
                break;
            case 0:
                formattedDate = DateFormatUtil.formatDate(this.year, this.month, this.day, this.hour, this.minute);
                break;
            case 2:
                formattedDate = DateFormatUtil.formatDate(this.year, this.month, this.day);
                hour.setVisibility(View.GONE);
                minute.setVisibility(View.GONE);
                break;
            case 3:
                formattedDate = DateFormatUtil.formatDate(this.hour, this.minute);
                year.setVisibility(View.GONE);
                month.setVisibility(View.GONE);
                day.setVisibility(View.GONE);
            default:
                break;
        }
    }

    /**
     * Splits a SystemTime string at "T" into yyyyMMdd and HHmmss parts, e.g. a time part of
     * "093005" gives 9, 30 and 5; month is made zero-based.
     */
    private void parseSystemTime(String sysTime) {
        year = Integer.parseInt(sysTime.split("T")[0].substring(0, 4));
        month = Integer.parseInt(sysTime.split("T")[0].substring(4, 6)) - 1;
        day = Integer.parseInt(sysTime.split("T")[0].substring(6, 8));
        hour = Integer.parseInt(sysTime.split("T")[1].substring(0, 2));
        minute = Integer.parseInt(sysTime.split("T")[1].substring(2, 4));
        second = Integer.parseInt(sysTime.split("T")[1].substring(4, 6));
    }

    /**
     * Closing the dialog here also disarms the pending timeouts, since they only fire while it is
     * showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppHelper.dismissDialog(loadingDialog);
    }

    public void setDeviceIndex(int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    /**
     * Inflates the layout, looks up the views, sets the picker defaults and fills the mode,
     * interval and server spinners; device data arrives later through the receiver.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dev_timing, container, false);
        localTimeView = (TextView) rootView.findViewById(R.id.frag_dev_timing_local);
        applyButton = (Button) rootView.findViewById(R.id.frag_dev_timing_apply);
        modeSpinner = (Spinner) rootView.findViewById(R.id.dev_time_sp);
        intervalSpinner = (Spinner) rootView.findViewById(R.id.dev_time_interval);
        serverSpinner = (Spinner) rootView.findViewById(R.id.dev_time_server);
        zoneLayout = (LinearLayout) rootView.findViewById(R.id.dev_time_zone_layout);
        timeLayout = (LinearLayout) rootView.findViewById(R.id.dev_time_layout);
        ntpLayout = (LinearLayout) rootView.findViewById(R.id.dev_ntp_layout);
        systemTimeLayout = (LinearLayout) rootView.findViewById(R.id.dev_time_systemtime_layout);
        ntpOthersLayout = (LinearLayout) rootView.findViewById(R.id.dev_ntp_others_layout);
        systemLocalText = (TextView) rootView.findViewById(R.id.dev_time_systemtime_local);
        systemTimeText = (TextView) rootView.findViewById(R.id.dev_time_systemtime_time);
        enableSpinner = (Spinner) rootView.findViewById(R.id.dev_time_ntp_enable);

        // Upper end of the year wheel.
        currentYear = Integer.parseInt(DateFormatUtil.format(System.currentTimeMillis() + TimeConstants.TIME_OFFSET));//获取当前年份
        resourceActivity = getActivity();
        // Mode 0 shows every wheel; it must be set before initTimeWheels runs.
        setMode(0);
        // Only the hour:minute pattern matches "00:00", so this sets hour and minute to 0 and
        // leaves the date fields as they were.
        parseDateString("00:00");

        setBaseYear(1900);
        // The two mode entries always present; the NTP entry is appended by the receiver.
        List<String> labels = new ArrayList<>();
        labels.add(getString(R.string.dev_time_sync));
        labels.add(getString(R.string.dev_time_manual));
        timeModeAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item_new, labels);
        modeSpinner.setAdapter(timeModeAdapter);
        // Switches which layouts are visible: phone sync shows only the system time, manual shows
        // zone and wheels, NTP shows zone and the NTP options.
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {//同步设备
                    systemTimeLayout.setVisibility(View.VISIBLE);
                    zoneLayout.setVisibility(View.GONE);
                    timeLayout.setVisibility(View.GONE);
                    ntpLayout.setVisibility(View.GONE);
                    applyButton.setText(getString(R.string.dev_time_sync_save));
                } else if (position == 1) {//手动设置
                    systemTimeLayout.setVisibility(View.GONE);
                    zoneLayout.setVisibility(View.VISIBLE);
                    timeLayout.setVisibility(View.VISIBLE);
                    ntpLayout.setVisibility(View.GONE);
                    applyButton.setText(getString(R.string.common_save));
                } else if (position == 2) {//服务器同步
                    systemTimeLayout.setVisibility(View.GONE);
                    zoneLayout.setVisibility(View.VISIBLE);
                    timeLayout.setVisibility(View.GONE);
                    ntpLayout.setVisibility(View.VISIBLE);
                    applyButton.setText(getString(R.string.common_save));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Position 0 (enabled) shows the NTP options and zone; any other position hides both.
        enableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    ntpOthersLayout.setVisibility(View.VISIBLE);
                    zoneLayout.setVisibility(View.VISIBLE);
                } else {
                    ntpOthersLayout.setVisibility(View.GONE);
                    zoneLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Builds the twelve interval labels, 1 to 12 hours.
        for (int i = 1; i < 13; i++) {
            intervalLabels.add(i + " " + getString(R.string.Hour_));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, intervalLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(adapter);

        List<String> serverList = new ArrayList<>();
        for (int i = 0; i < ntpServers.length; i++) {
            serverList.add(ntpServers[i]);
        }
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, serverList);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverSpinner.setAdapter(adapter2);
        return rootView;
    }

    /**
     * Tries four patterns on the same text, each independent; a later match overwrites fields set
     * by an earlier one.
     */
    public void parseDateString(String dateString) {
        // [-|/] is a character class, so '-', '/' and '|' are all accepted as date separators.
        Pattern yearMonthDayHourMinPattern = Pattern.compile("(\\d{4})[-|/](\\d{1,2})[-|/](\\d{1,2})\\s+(\\d{1,2}):(\\d{1,2})");
        Pattern yearMonthDayHourPattern = Pattern.compile("(\\d{4})[-|/](\\d{1,2})[-|/](\\d{1,2})\\s+(\\d{1,2})");
        Pattern yearMonthDayPattern = Pattern.compile("(\\d{4})[-|/](\\d{1,2})[-|/](\\d{1,2})");
        Pattern hourMinPattern = Pattern.compile("(\\d{1,2}):(\\d{1,2})");

        Matcher matcher1 = yearMonthDayHourMinPattern.matcher(dateString);
        Matcher matcher2 = yearMonthDayHourPattern.matcher(dateString);
        Matcher matcher3 = yearMonthDayPattern.matcher(dateString);
        Matcher matcher4 = hourMinPattern.matcher(dateString);
        if (matcher1.find()) {
            year = Integer.parseInt(matcher1.group(1));
            month = Integer.parseInt(matcher1.group(2)) - 1;
            day = Integer.parseInt(matcher1.group(3));
            hour = Integer.parseInt(matcher1.group(4));
            minute = Integer.parseInt(matcher1.group(5));
        }
        if (matcher2.find()) {
            year = Integer.parseInt(matcher2.group(1));
            month = Integer.parseInt(matcher2.group(2)) - 1;
            day = Integer.parseInt(matcher2.group(3));
            hour = Integer.parseInt(matcher2.group(4));
        }
        if (matcher3.find()) {
            year = Integer.parseInt(matcher3.group(1));
            month = Integer.parseInt(matcher3.group(2)) - 1;
            day = Integer.parseInt(matcher3.group(3));
        }
        // Hour:minute is tried last, so its values win for hour and minute.
        if (matcher4.find()) {
            hour = Integer.parseInt(matcher4.group(1));
            minute = Integer.parseInt(matcher4.group(2));
        }
    }


    /**
     * Fills the zone wheel with the city labels, starting on the device zone; picking an entry
     * updates selectedZoneIndex, ntpConfig.TimeZone and the zone label.
     */
    private void initStringWheel(View rootView) {
        com.megvii.cubelive.view.stringwheel.WheelView mWheelview = (com.megvii.cubelive.view.stringwheel.WheelView) rootView.findViewById(R.id.dev_time_string_wheel);
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < cityNames.length; i++) {
            items.add(cityNames[i]);
        }
        mWheelview.setItems(items)
                .setItemHeight(45)
                .setVisibleCount(5)
                .setSelectedIndex(localZoneIndex)
                .setOnItemSelectedListener(new com.megvii.cubelive.view.stringwheel.WheelView.OnStringItemSelectedListener() {

                    @Override
                    public void onItemSelected(int position) {
                        // Position is an index into cityNames, and therefore into offsetValues.
                        selectedZoneIndex = position;
                        // ntpConfig must already be parsed, which holds because this wheel is only
                        // built from the NTP reply.
                        ntpConfig.TimeZone = "CST-" + offsetValues[position];
                        if (offsetValues[position].contains("-")) {
                            localTimeView.setText("GMT" + offsetValues[position]);
                        } else {
                            localTimeView.setText("GMT+" + offsetValues[position]);
                        }
                    }
                })
                .build();
    }

    /**
     * Must be set before initTimeWheels, which reads the mode to format the preview and hide
     * wheels.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
