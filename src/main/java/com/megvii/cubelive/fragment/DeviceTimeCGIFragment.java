/*
 * Lets the user view and change a device's clock, time zone, NTP sync settings and daylight-saving
 * rules over a request/response channel. On setup the fragment sends GET requests for the time,
 * NTP and DST resources. A broadcast receiver then parses each XML reply by its root element and
 * fills shared state (year through second, ntpConfig, timeConfig, dstConfig) and the widgets. The
 * apply button serialises the edited state into PUT requests, and ResponseStatus replies drive
 * follow-up steps such as chaining an NTP write after a time write. A Timer posts to handler
 * once a second to advance and redraw the device clock, and handler also closes the screen when
 * a reply does not arrive before its timeout.
 */
package com.megvii.cubelive.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.hh.timeselector.timeutil.datedialog.DateFormatUtil;
import com.hh.timeselector.timeutil.datedialog.NumericWheelAdapter;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.DST;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.model.xmlconfig.TIME;
import com.megvii.cubelive.model.xmlconfig.TIME_NTP;
import com.megvii.cubelive.view.WheelView;
import com.megvii.cubelive.view.wheel.OnWheelChangedListener;
import com.megvii.cubelive.view.stringwheel.WheelView.OnStringItemSelectedListener;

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
 * Serves both as the click handler for its buttons and DST texts and as the host activity's save
 * target; save() goes through the device manager's time setter, while the apply button goes
 * through the XML requests.
 */
public class DeviceTimeCGIFragment extends BaseFragment implements View.OnClickListener, DeviceConfigActivity.ConfigSaver {
    private Button applyButton;
    /**
     * Shown and hidden in groups by the tabs and syncModeSpinner to present the system time, the
     * zone with manual time, the zone with NTP settings, or the DST settings.
     */
    private LinearLayout zoneLayout, ntpLayout, timeLayout, ntpOthersLayout, dstLayout, dstOthersLayout, systemTimeLayout, modeLayout;
    /**
     * Spinner positions carry meaning elsewhere: syncModeSpinner 0 writes the phone's time, 1 is
     * manual and 2 is NTP; for the enable spinners 0 is on and 1 off; dstDiffSpinner 1 means two
     * hours; dstModeSpinner 1 means week mode.
     */
    private Spinner syncModeSpinner, syncIntervalSpinner, ntpServerSpinner, ntpEnableSpinner, dstEnableSpinner,
            dstDiffSpinner, dstModeSpinner;
    /**
     * year through second hold the device time being shown or edited; month is 0-based like
     * Calendar.MONTH and day is 1-based. minYear is the value of the first year-wheel item and
     * maxYear is set in createView. pickerType selects which fields formatDateText prints, and
     * dstType selects which DST field group the popups edit.
     */
    private int deviceIndex,  year, month, day, hour, minute, second, rawOffset, minYear = 1900, maxYear, pickerType, dstType;
    /**
     * Looked up from FList by deviceIndex in initViews; its did both addresses every request and
     * filters incoming broadcasts.
     */
    private DeviceInfo deviceInfo;
    /**
     * timeZoneCities and timeZoneOffsets are parallel arrays of equal length, so an index chosen
     * on the city wheel addresses the offset string of the same entry.
     */
    private String[] timeZoneCities, timeZoneOffsets, diffItems;
    /**
     * Starts with the phone-sync and manual entries; the NTP entry is appended as position 2 once
     * an NTP reply arrives.
     */
    private ArrayList<String> syncModes;
    /**
     * ntpSynced is set after a successful NTP write; while it is true, an NTP reply skips the step
     * that adds the NTP mode entry.
     */
    private boolean ntpSynced = false, offsetAdjusted;
    /**
     * zoneIndex is the offset index matched from the device's reported zone, and pendingZoneIndex
     * is the latest city-wheel choice; the NTP apply path uses zoneIndex whenever pendingZoneIndex
     * is -1, meaning no choice has been made yet.
     */
    private int zoneIndex = 0, pendingZoneIndex = -1;
    /**
     * Read only by save(), which parses both as whole-hour offsets.
     */
    private String timeZoneOffsetText = "", deviceOffsetText = "";
    /**
     * Drives the once-a-second clock display; it is replaced on each NTP reply and cancelled in
     * onDestroy.
     */
    private Timer clockTimer;
    /**
     * Holds the device time as last read; each MSG_CLOCK_TICK adds one second to it.
     */
    private Calendar clockCalendar;
    /**
     * A non-cancelable dialog created once in initViews and shown while a request is outstanding.
     */
    private Dialog progressDialog;
    /**
     * Labels "1 <hour>" through "12 <hour>", so index i stands for i + 1 hours, and the leading
     * number is what the NTP apply path writes back.
     */
    private List<String> intervalItems = new ArrayList<>();
    private View rootView;
    private Activity attachedActivity;
    /**
     * dstStartView and dstStopView show the start and end of the daylight-saving period in the
     * active mode and open the picker popups when tapped.
     */
    private TextView systemLocalView, systemTimeView, dstStartView, dstStopView;
    // DST相关
    private final static String MODE_DATE = "DATE", MODE_DST = "DST";
    /**
     * Tell the popup listeners, refreshDstText and the validation which of the four DST field
     * groups is being edited: date start, date stop, week start or week stop.
     */
    private final static int DST_TYPE_DATE_START = 11, DST_TYPE_DATE_STOP = 12, DST_TYPE_WEEK_START = 13, DST_TYPE_WEEK_STOP = 14;
    // 日期文本的显示格式
    private static final int PICKER_YEAR_MONTH_DAY_HOUR_MIN = 0, PICKER_YEAR_MONTH_DAY_HOUR = 1,
            PICKER_YEAR_MONTH_DAY = 2, PICKER_HOUR_MIN = 3;
    /**
     * Date-mode DST start and stop; unlike the month field above, these months are 1-based as in
     * the device's yyyyMMdd strings.
     */
    private int dstStartYear, dstStartMonth, dstStartDay, dstStartHour, dstStartMinute, dstStartSecond;
    private int dstStopYear, dstStopMonth, dstStopDay, dstStopHour, dstStopMinute, dstStopSecond;
    /**
     * Week-mode DST start and stop: month is 1-based, week is an index into weekNames (0 to 4) and
     * weekday an index into weekdayNames (0 Sunday to 6 Saturday).
     */
    private int weekStartMonth, weekStartWeek, weekStartWeekday, weekStartHour, weekStartMinute, weekStartSecond;
    private int weekStopMonth, weekStopWeek, weekStopWeekday, weekStopHour, weekStopMinute, weekStopSecond;
    /**
     * Filled by loadMonthAndWeekNames; their order defines what the week-mode field values mean.
     */
    private List<String> monthNames = new ArrayList<>();
    private List<String> weekNames = new ArrayList<>();
    private List<String> weekdayNames = new ArrayList<>();
    /**
     * Shared by both DST popups and cleared when a popup is dismissed.
     */
    private PopupWindow popupWindow;
    private TextView dateView, localTimeView;
    /**
     * Static, so the last formatted date text is shared by every instance of the class.
     */
    private static String dateText;
    /**
     * Holds MODE_DATE or MODE_DST; decides what the apply button sends and which tab looks
     * pressed.
     */
    private String currentMode = MODE_DATE;
    private Button dateTabButton;
    private Button dstTabButton;
    /**
     * Backs syncModeSpinner with the syncModes list, so appending to the list needs
     * notifyDataSetChanged before the spinner shows the new entry.
     */
    private ArrayAdapter<String> syncAdapter;
    // 常用NTP服务器列表
    private final static String[] NTP_SERVERS = new String[]{
            "pool.ntp.org",
            "time.windows.com",
            "time.list.gov",
            "time-nw.nist.gov",
            "ntp1.inrim.it",
            "time.kriss.re.kr",
            "time.nuri.net",
            "time.apple.com",
    };
    /**
     * Set in createView and used for resource lookups while wiring the wheels; attachedActivity,
     * set in initViews, registers the receiver, shows toasts and finishes the screen on timeout.
     */
    private Activity hostActivity;
    /**
     * Each stays null until its GET reply has been parsed; the apply paths edit these objects in
     * place and serialise them back with PutXMLString.
     */
    private TIME_NTP ntpConfig;
    private TIME timeConfig;
    private DST dstConfig;
    /**
     * Message codes for handler: a reply timeout, a one-second clock tick, and a refetch of time
     * and NTP after a successful NTP write.
     */
    private static final int MSG_TIMEOUT = 0x00, MSG_CLOCK_TICK = 0x02, MSG_REFRESH = 0x03;
    /**
     * GET commands are sent as a bare request line; PUT commands are the request line, a blank
     * line (CRLF CRLF) and the XML body. KEY_ values are matched as substrings of a reply's root
     * element name, and PATH_ values as substrings of a ResponseStatus request URL.
     */
    private static final String CMD_GET_TIME = "GET /System/Time", KEY_TIME = "Time",
            CMD_PUT_TIME = "PUT /System/Time", PATH_TIME = "/System/Time",
            CMD_GET_NTP = "GET /System/NTP", KEY_NTP = "NTP",
            CMD_PUT_NTP = "PUT /System/NTP", PATH_NTP = "/System/NTP",
            CMD_GET_DST = "GET /System/DST", KEY_DST = "DST",
            CMD_PUT_DST = "PUT /System/DST", PATH_DST = "/System/DST";
    /**
     * Receives every reply from the device channel as a broadcast and dispatches on the XML root
     * element: NTP, Time, DST, or a ResponseStatus that acknowledges a PUT.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP": {
                    String userName, ntp,
                            xml, xmlFromHttp;
                    // Broadcasts for other devices share the action, so anything whose deviceId
                    // differs from this device's did is ignored.
                    final String deviceId = intent.getStringExtra("deviceId");

                    if (!deviceInfo.getDid().equals(deviceId)) {
                        return;
                    }
                    xmlFromHttp = intent.getStringExtra("http");
                    // An unsuccessful reply to any request ends the screen; the timeout is
                    // cancelled first so it cannot fire a second toast and finish.
                    if (!HttpResponseParser.isSuccessResponse(xmlFromHttp)) {
                        handler.removeMessages(MSG_TIMEOUT);
                        AppHelper.dismissDialog(progressDialog);
                        ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                        activity.finish();
                        return;
                    }
                    LogUtil.logError("p2p", xmlFromHttp);
                    xml = HttpResponseParser.extractBody(xmlFromHttp);
                    // The root element name picks the branch; a reply without one is dropped,
                    // leaving the dialog and the timeout running.
                    ntp = HttpResponseParser.parseRootElementName(xml);
                    if (ntp == null)
                        return;
                    // The checks are substring matches tested in this order, so a root that
                    // contains "NTP" is handled here even if it also contains "Time".
                    if (ntp.contains(KEY_NTP)) {
                        // Among the three GET replies, only the NTP one cancels the startup
                        // timeout; the Time and DST branches leave it running.
                        handler.removeMessages(MSG_TIMEOUT);
                        boolean _ntpSynced = ntpSynced;
                        ntpConfig = XmlConfigParser.parseNtp(xml);
                        if (ntpConfig == null) {
                            AppHelper.dismissDialog(progressDialog);
                            return;
                        }
                        handler.removeMessages(MSG_TIMEOUT);
                        AppHelper.dismissDialog(progressDialog);
                        // Sets zoneIndex and clockCalendar from the device zone string. The clock
                        // starts from whatever year through second hold, and the Time reply fills
                        // those, so the starting clock is the device's only if the Time reply came
                        // first.
                        applyTimeZone(ntpConfig.TimeZone);
                        // Negative offsets already carry their sign and others get "+", so
                        // "08:00:00" shows as "GMT +08:00:00".
                        if (timeZoneOffsets[zoneIndex].contains("-")) {
                            localTimeView.setText("GMT " + timeZoneOffsets[zoneIndex]);
                            systemLocalView.setText("GMT " + timeZoneOffsets[zoneIndex]);
                        } else {
                            localTimeView.setText("GMT +" + timeZoneOffsets[zoneIndex]);
                            systemLocalView.setText("GMT +" + timeZoneOffsets[zoneIndex]);
                        }
                        //设置系统时间
                        String finalMinute = String.format("%02d", hour);
                        String finalSecond = String.format("%02d", minute);
                        String finalHour = String.format("%02d", second);
                        // The three padded values are printed in hour, minute, second order, with
                        // the month shifted back to 1-based.
                        systemTimeView.setText(year + "-" + (month + 1) + "-" + day + " " + finalMinute + ":" + finalSecond + ":" + finalHour);
                        // Cancelling the previous timer before creating a new one keeps a refetch
                        // from leaving two clocks ticking.
                        if (clockTimer != null)
                            clockTimer.cancel();
                        clockTimer = new Timer();
                        // The first tick comes one second after the reply and then every second;
                        // the task only posts to handler, so the views are changed from the
                        // handler's thread.
                        clockTimer.schedule(new TimeRefreshTask(), 1000, 1000);
                        // The NTP mode becomes selectable only after the device has answered with
                        // NTP settings, and the contains check keeps repeated replies from adding
                        // it twice.
                        if (!ntpSynced) {
                            userName = getText(R.string.dev_time_ntp).toString();
                            if (!syncModes.contains(userName)) {
                                syncModes.add(userName);
                                syncAdapter.notifyDataSetChanged();
                            }
                        }
                        // Maps the stored interval onto the 1 to 12 hour list: values of 3600 or
                        // more are divided by 3600, values of 60 or more by 60, and smaller ones
                        // are used as is. "7200" gives 2, so index 1 is selected; the apply path
                        // writes back the bare "2", which again selects index 1. A value matching
                        // no index leaves the spinner unchanged, and a non-numeric one throws.
                        int interval;
                        for (int i = 0, len = intervalItems.size(); i < len; i++) {
                            interval = Integer.parseInt(ntpConfig.TimeSyncInterval);
                            if (interval >= 3600)
                                interval /= 3600;
                            else if (interval >= 60)
                                interval /= 60;
                            if (interval == (i + 1)) {
                                syncIntervalSpinner.setSelection(i);
                            }
                        }
                        // Selects the entry of NTP_SERVERS, whose order ntpServerSpinner shares,
                        // equal to the device's server; a name not in the list leaves the
                        // selection alone. The variable xml is reused here only as a temporary.
                        for (int i = 0, len = NTP_SERVERS.length; i < len; i++) {
                            xml = NTP_SERVERS[i];
                            if (ntpConfig.ServerName.equals(xml))
                                ntpServerSpinner.setSelection(i);
                        }
                        // Only an explicit "false" moves the spinner to the off position; any
                        // other value leaves it where it was.
                        if ("false".equals(ntpConfig.Enable)) {
                            ntpEnableSpinner.setSelection(1);
                        }
                        // Built after applyTimeZone so that the city wheel opens on the device's
                        // zoneIndex.
                        setupTimeZoneWheel(rootView);
                    } else if (ntp.contains(KEY_TIME)) {
                        // Fills year through second from SystemTime and then builds the manual
                        // date wheels from them.
                        timeConfig = XmlConfigParser.parseTime(xml);
                        parseSystemTime(timeConfig.SystemTime);
                        setupDateWheels(rootView);
                    } else if (ntp.contains(KEY_DST)) {
                        // The DST tab stays hidden until the device has returned DST settings.
                        dstTabButton.setVisibility(View.VISIBLE);
                        updateModeTabs();
                        dstConfig = XmlConfigParser.parseDst(xml);
                        loadDstConfig();
                    } else if (ntp.contains("ResponseStatus")) {
                        // A ResponseStatus acknowledges one of the PUTs; its requestURL tells
                        // which one, and statusCode "0" means success.
                        handler.removeMessages(MSG_TIMEOUT);
                        RESPONSESTATUS res = XmlConfigParser.parseResponseStatus(xml);
                        if (res.requestURL.contains(PATH_TIME)) {
                            // A successful time write is followed by an NTP write of the current
                            // ntpConfig, so on this path the dialog stays up until the NTP
                            // acknowledgement dismisses it.
                            if ("0".equals(res.statusCode)) {
                                userName = CMD_PUT_NTP + "\r\n\r\n";
                                xml = userName + PutXMLString.getTimeNTPXml(ntpConfig);
                                DevicesManage.getInstance().cmd902(deviceInfo.getDid(), xml, "");
                            } else {
                                AppHelper.dismissDialog(progressDialog);
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                            }
                        } else if (res.requestURL.contains(PATH_NTP)) {
                            AppHelper.dismissDialog(progressDialog);
                            // On success, ntpSynced is set and MSG_REFRESH is posted three seconds
                            // later, so the time and NTP settings are read back from the device.
                            if ("0".equals(res.statusCode)) {
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                                // NTP配置保存成功，延迟3秒后刷新时间
                                ntpSynced = true;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.sendEmptyMessage(MSG_REFRESH);
                                    }
                                }, 3000);
                            } else
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                        } else if (res.requestURL.contains(PATH_DST)) {
                            AppHelper.dismissDialog(progressDialog);
                            if ("0".equals(res.statusCode)) {
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                            } else
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                        }
                    }
                    break;
                }
            }
        }
    };
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the fragment; the clock timer posts here instead of touching the text views itself.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Shared timeout for every request: when no reply arrives in time, the screen
                // closes with a toast.
                case MSG_TIMEOUT:
                    ToastUtil.showToast(attachedActivity, getString(R.string.channel_request_timeout));
                    AppHelper.dismissDialog(progressDialog);
                    attachedActivity.finish();
                    break;
                case MSG_CLOCK_TICK: {
                    // Advances the stored device clock by one second per tick instead of asking
                    // the device again.
                    long nowTime = clockCalendar.getTimeInMillis();
                    clockCalendar.setTimeInMillis(nowTime + 1000);
                    int mYear = clockCalendar.get(Calendar.YEAR);
                    int mMonth = clockCalendar.get(Calendar.MONTH);
                    int mDay = clockCalendar.get(Calendar.DAY_OF_MONTH);
                    int mHour = clockCalendar.get(Calendar.HOUR_OF_DAY);
                    int mMinute = clockCalendar.get(Calendar.MINUTE);
                    int mSecond = clockCalendar.get(Calendar.SECOND);
                    String finalMinute = String.format("%02d", mHour);
                    String finalSecond = String.format("%02d", mMinute);
                    String finalHour = String.format("%02d", mSecond);
                    systemTimeView.setText(mYear + "-" + (mMonth + 1) + "-" + mDay + " " + finalMinute + ":" + finalSecond + ":" + finalHour);
                }
                break;
                // Reads the time and NTP settings back after a successful NTP write; DST is not
                // fetched again.
                case MSG_REFRESH:
                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_TIME, "");
                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_NTP, "");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles the apply button, the two mode tabs and the two DST text views.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_dev_timing_apply:
                // Nothing is sent until the Time reply has arrived, since every date-mode path
                // writes into timeConfig.
                if (timeConfig == null)
                    return;
                if (MODE_DATE.equals(currentMode)) {
                    if (syncModeSpinner.getSelectedItemPosition() == 0) {
                        // Phone-sync mode: the phone's current wall-clock time is converted to the
                        // device's zone and written as SystemTime.
                        Calendar calendar = Calendar.getInstance();
                        TimeZone tz = calendar.getTimeZone();
                        // 将当前时间调整成设备时区时间，然后保存
                        year = calendar.get(Calendar.YEAR);
                        month = calendar.get(Calendar.MONTH);
                        day = calendar.get(Calendar.DAY_OF_MONTH);
                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        minute = calendar.get(Calendar.MINUTE);
                        rawOffset = tz.getRawOffset();
                        // 调整后的时间月好像还得加1
                        String tzStr = timeZoneOffsets[zoneIndex];
                        // c is set and read in the same zone, so the result is the phone's fields
                        // shifted by ms2. With the phone at UTC+8 showing 12:00 and the device at
                        // "-5:00:00", ms2 = -5 h - 8 h = -13 h, and the device is given 23:00 of
                        // the previous day.
                        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(tzStr.contains("-") ? "GMT" + tzStr : "GMT+" + tzStr));
                        c.set(year, month, day, hour, minute);
                        long ms = c.getTimeInMillis();
                        // The device zone offset minus the phone's current offset, in milliseconds,
                        // daylight saving included.
                        long ms2 = (getZoneOffsetMillis(zoneIndex) - tz.getOffset(calendar.getTimeInMillis()));
                        c.setTimeInMillis(ms + ms2);
                        year = c.get(Calendar.YEAR);
                        month = c.get(Calendar.MONTH);
                        day = c.get(Calendar.DAY_OF_MONTH);
                        hour = c.get(Calendar.HOUR_OF_DAY);
                        minute = c.get(Calendar.MINUTE);
                        second = c.get(Calendar.SECOND);
                        String smonth = String.format("%02d", month + 1);
                        String sday = String.format("%02d", day);
                        String sHour = String.format("%02d", hour);
                        String sMinute = String.format("%02d", minute);
                        String sSecond = String.format("%02d", second);
                        // The SystemTime format is yyyyMMdd, the letter T, then HHmmss, with every
                        // field except the year zero-padded to two digits and the month turned
                        // back to 1-based.
                        timeConfig.SystemTime = year + smonth + sday + "T" + sHour + sMinute + sSecond;
                        String xmlTime = CMD_PUT_TIME + "\r\n\r\n" + PutXMLString.getTimeXml(timeConfig);
                        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), xmlTime, "");
                        // Shows the dialog and restarts the 10-second reply timeout.
                        progressDialog.show();
                        handler.removeMessages(MSG_TIMEOUT);
                        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 10000);
                    } else if (syncModeSpinner.getSelectedItemPosition() == 1) {
                        // Manual mode writes the fields the date wheels have edited, unchanged;
                        // the seconds still come from the last Time reply.
                        String smonth = String.format("%02d", month + 1);
                        String sday = String.format("%02d", day);
                        String sHour = String.format("%02d", hour);
                        String sMinute = String.format("%02d", minute);
                        String sSecond = String.format("%02d", second);
                        timeConfig.SystemTime = year + smonth + sday + "T" + sHour + sMinute + sSecond;
                        String xmlTime = CMD_PUT_TIME + "\r\n\r\n" + PutXMLString.getTimeXml(timeConfig);
                        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), xmlTime, "");
                        progressDialog.show();
                        handler.removeMessages(MSG_TIMEOUT);
                        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 10000);
                    } else if (syncModeSpinner.getSelectedItemPosition() == 2) {
                        // NTP mode: spinner position 0 means enabled and any other position
                        // disabled.
                        if (ntpEnableSpinner.getSelectedItemPosition() == 0)
                            ntpConfig.Enable = "true";
                        else
                            ntpConfig.Enable = "false";
                        int serverIndex = ntpServerSpinner.getSelectedItemPosition();
                        int intervalIndex = syncIntervalSpinner.getSelectedItemPosition();
                        ntpConfig.ServerName = NTP_SERVERS[serverIndex];
                        // Keeps only the number before the space of the chosen label, so "5
                        // <hour>" gives "5".
                        ntpConfig.TimeSyncInterval = intervalItems.get(intervalIndex).toString().split(" ")[0];
                        // The zone is written as "CST-" plus the offset string, so negative zones
                        // get two dashes, e.g. "CST--9:30:00", which applyTimeZone's three-part
                        // branch reads back.
                        if (pendingZoneIndex < 0) {
                            ntpConfig.TimeZone = "CST-" + timeZoneOffsets[zoneIndex];
                        } else {
                            ntpConfig.TimeZone = "CST-" + timeZoneOffsets[pendingZoneIndex];
                        }
                        String xmlNTP = CMD_PUT_NTP + "\r\n\r\n" + PutXMLString.getTimeNTPXml(ntpConfig);
                        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), xmlNTP, "");
                        progressDialog.show();
                        handler.removeMessages(MSG_TIMEOUT);
                        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 10000);
                    }
                } else if (MODE_DST.equals(currentMode)) {
                    // The check also copies the enable and difference spinners into dstConfig
                    // before deciding; an invalid range shows a toast and sends nothing.
                    if (!isDstRangeValid()) {
                        ToastUtil.showToast(activity, getString(R.string.dev_dst_date_error));
                        return;
                    }
                    String xmlDST = CMD_PUT_DST + "\r\n\r\n" + PutXMLString.getTimeDSTXml(dstConfig);
                    LogUtil.logError("p2p", xmlDST);
                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(), xmlDST, "");
                    progressDialog.show();
                    handler.removeMessages(MSG_TIMEOUT);
                    handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 10000);
                }
                break;
            // Date tab: shows the mode selector again and restores the layout set for the current
            // sync mode, the same sets the syncModeSpinner listener applies.
            case R.id.frag_dev_time_date:
                currentMode = MODE_DATE;
                updateModeTabs();
                int position = syncModeSpinner.getSelectedItemPosition();
                // 切换顶部Tab需要显示下面的时间、时区设置View
                modeLayout.setVisibility(View.VISIBLE);
                if (position == 1) {
                    systemTimeLayout.setVisibility(View.GONE);
                    zoneLayout.setVisibility(View.VISIBLE);
                    timeLayout.setVisibility(View.VISIBLE);
                    ntpLayout.setVisibility(View.GONE);
                    dstLayout.setVisibility(View.GONE);
                    applyButton.setText(getString(R.string.common_save));
                } else if (position == 2) {
                    systemTimeLayout.setVisibility(View.GONE);
                    zoneLayout.setVisibility(View.VISIBLE);
                    timeLayout.setVisibility(View.GONE);
                    ntpLayout.setVisibility(View.VISIBLE);
                    dstLayout.setVisibility(View.GONE);
                    applyButton.setText(getString(R.string.common_save));
                } else {
                    systemTimeLayout.setVisibility(View.VISIBLE);
                    zoneLayout.setVisibility(View.GONE);
                    timeLayout.setVisibility(View.GONE);
                    ntpLayout.setVisibility(View.GONE);
                    dstLayout.setVisibility(View.GONE);
                    applyButton.setText(getString(R.string.dev_time_sync_save));
                }
                break;
            // DST tab: hides the mode selector and every date-mode layout, so only the DST
            // settings remain.
            case R.id.frag_dev_time_dst:
                currentMode = MODE_DST;
                updateModeTabs();
                // 切换顶部Tab需要显示下面的DST设置View
                modeLayout.setVisibility(View.GONE);
                systemTimeLayout.setVisibility(View.GONE);
                zoneLayout.setVisibility(View.GONE);
                timeLayout.setVisibility(View.GONE);
                ntpLayout.setVisibility(View.GONE);
                dstLayout.setVisibility(View.VISIBLE);
                applyButton.setText(getString(R.string.common_save));
                break;
            // Tapping the start or stop text opens the week popup when week mode (position 1) is
            // chosen and the date popup otherwise; dstType tells the popup's wheels which field
            // group to write.
            case R.id.dev_dst_start:
                if (dstModeSpinner.getSelectedItemPosition() == 1) {
                    dstType = DST_TYPE_WEEK_START;
                    showWeekDstPopup();
                } else {
                    dstType = DST_TYPE_DATE_START;
                    showDateDstPopup();
                }
                break;
            case R.id.dev_dst_stop:
                if (dstModeSpinner.getSelectedItemPosition() == 1) {
                    dstType = DST_TYPE_WEEK_STOP;
                    showWeekDstPopup();
                } else {
                    dstType = DST_TYPE_DATE_STOP;
                    showDateDstPopup();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Marks the active tab by swapping the pressed and normal backgrounds according to
     * currentMode.
     */
    private void updateModeTabs() {
        if (MODE_DATE.equals(currentMode)) {
            dateTabButton.setBackgroundResource(R.drawable.button_register_press);
            dstTabButton.setBackgroundResource(R.drawable.button_register_normal);
        } else if (MODE_DST.equals(currentMode)) {
            dstTabButton.setBackgroundResource(R.drawable.button_register_press);
            dateTabButton.setBackgroundResource(R.drawable.button_register_normal);
        }
    }

    /**
     * Builds the week-mode DST picker. The wheels are wired to the week fields before the
     * full-width popup is shown at the bottom of the window that holds the apply button.
     */
    private void showWeekDstPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.layout_date_dst_pop, null);
        setupWeekDstWheels(popupView);
        // PopupWindow(View contentView, int width, int height)
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable with a background drawable is what lets a touch outside the popup
        // dismiss it.
        popupWindow.setFocusable(true);
        // 设置允许在外点击消失
        ColorDrawable dw = new ColorDrawable(Color.WHITE);
        popupWindow.setBackgroundDrawable(dw);
        //显示在屏幕底部
        //showAtLocation第一个参数表示popupWindow的父View，第二个参数表示popupwindow的位置
        popupWindow.showAtLocation(applyButton, Gravity.BOTTOM, 0, 0);
        // Clearing the field on dismiss leaves popupWindow null whenever no popup is open.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
            }
        });
    }

    /**
     * Follows the same flow as showWeekDstPopup, but with the numeric date and time wheels of the
     * date-mode layout.
     */
    private void showDateDstPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.layout_time_dst_pop, null);
        setupDstWheels(popupView);
        // PopupWindow(View contentView, int width, int height)
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // 设置允许在外点击消失
        ColorDrawable dw = new ColorDrawable(Color.WHITE);
        popupWindow.setBackgroundDrawable(dw);
        //显示在屏幕底部
        //showAtLocation第一个参数表示popupWindow的父View，第二个参数表示popupwindow的位置
        popupWindow.showAtLocation(applyButton, Gravity.BOTTOM, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
            }
        });
    }

    /**
     * Redraws both DST texts for the active mode and rewrites all four DST strings in dstConfig
     * from the fields, so every wheel change reaches what a later apply sends.
     */
    private void refreshDstText() {
        String smonth = String.format("%02d", dstStartMonth);
        String sday = String.format("%02d", dstStartDay);
        String sHour = String.format("%02d", dstStartHour);
        String sMinute = String.format("%02d", dstStartMinute);
        String sSecond = String.format("%02d", dstStartSecond);
        String dateSmonth = String.format("%02d", dstStopMonth);
        String dateSday = String.format("%02d", dstStopDay);
        String dateSHour = String.format("%02d", dstStopHour);
        String dateSMinute = String.format("%02d", dstStopMinute);
        String dateSSecond = String.format("%02d", dstStopSecond);
        String weekSHour = String.format("%02d", weekStartHour);
        String weekSMinute = String.format("%02d", weekStartMinute);
        String weekSSecond = String.format("%02d", weekStartSecond);
        String weekTopHour = String.format("%02d", weekStopHour);
        String weekTopMinute = String.format("%02d", weekStopMinute);
        String weekTopSecond = String.format("%02d", weekStopSecond);
        // 不同的模式及开始、结束时间要写到不同的View对象中
        if (dstType == DST_TYPE_DATE_START || dstType == DST_TYPE_DATE_STOP) {
            // Date mode prints the year, then dash-separated, zero-padded month and day and a
            // colon-separated time; a start of month 3, day 5 at 02:00:00 shows as the year
            // followed by "-03-05 02:00:00".
            dstStartView.setText(dstStartYear + "-" + smonth + "-" + sday + " " + sHour + ":" + sMinute + ":" + sSecond);
            dstStopView.setText(dstStopYear + "-" + dateSmonth + "-" + dateSday + " " + dateSHour + ":" + dateSMinute + ":" + dateSSecond);
        } else {
            // Week mode prints names from the lookup lists; an index out of range throws and is
            // caught below.
            try {
                dstStartView.setText(monthNames.get(weekStartMonth - 1) + "-" + weekNames.get(weekStartWeek) + "-" + weekdayNames.get(weekStartWeekday) + " " + weekSHour + ":" + weekSMinute + ":" + weekSSecond);
                dstStopView.setText(monthNames.get(weekStopMonth - 1) + "-" + weekNames.get(weekStopWeek) + "-" + weekdayNames.get(weekStopWeekday) + " " + weekTopHour + ":" + weekTopMinute + ":" + weekTopSecond);
            } catch (Exception e) {
                LogUtil.reportException(e);
                dstModeSpinner.setSelection(0);
                dstConfig.Mode = "date";
                dstType = DST_TYPE_DATE_START;
                ToastUtil.showToast(attachedActivity, getString(R.string.common_param_error));
            }
        }
        // DateModeStart and DateModeStop use the device's yyyyMMddTHHmmss form. WeekModeStart and
        // WeekModeStop are month, week, weekday, hour, minute and second joined by dashes without
        // padding, e.g. "3-2-0-2-0-0".
        dstConfig.DateModeStart = dstStartYear + smonth + sday + "T" + sHour + sMinute + sSecond;
        dstConfig.DateModeStop = dstStopYear + dateSmonth + dateSday + "T" + dateSHour + dateSMinute + dateSSecond;
        dstConfig.WeekModeStart = weekStartMonth + "-" + weekStartWeek + "-" + weekStartWeekday + "-" + weekStartHour + "-" + weekStartMinute + "-" + weekStartSecond;
        dstConfig.WeekModeStop = weekStopMonth + "-" + weekStopWeek + "-" + weekStopWeekday + "-" + weekStopHour + "-" + weekStopMinute + "-" + weekStopSecond;
    }

    /**
     * Unregisters the receiver that initViews registered and stops the clock timer, so no more
     * ticks are posted after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (configReceiver != null)
            getActivity().unregisterReceiver(configReceiver);
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Hides the progress dialog when the screen leaves the foreground; any pending timeout message
     * stays queued.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppHelper.dismissDialog(progressDialog);
    }

    /**
     * Fills the city wheel from timeZoneCities with the device zone preselected. A selection only
     * records pendingZoneIndex, updates ntpConfig.TimeZone and the local label, and sends nothing.
     */
    private void setupTimeZoneWheel(View rootMain) {
        com.megvii.cubelive.view.stringwheel.WheelView wheelView =
                (com.megvii.cubelive.view.stringwheel.WheelView) rootMain.findViewById(R.id.dev_time_string_wheel);
        List<String> list = new ArrayList<>();
        for (int i = 0, len = timeZoneCities.length; i < len; i++) {
            list.add(timeZoneCities[i]);
        }
        wheelView.setItems(list).setTextSize(45).setVisibleCount(5).setSelectedIndex(zoneIndex).setOnItemSelectedListener(new OnStringItemSelectedListener() {
            @Override
            public void onItemSelected(final int index) {
                pendingZoneIndex = index;
                // Uses the same "CST-" plus offset form as the apply path, so a later NTP apply
                // carries this zone.
                ntpConfig.TimeZone = "CST-" + timeZoneOffsets[index];
                if (timeZoneOffsets[index].contains("-")) {
                    localTimeView.setText("GMT" + timeZoneOffsets[index]);
                } else {
                    localTimeView.setText("GMT+" + timeZoneOffsets[index]);
                }
            }
        }).build();
    }

    /**
     * Builds the manual date and time wheels from year through minute, and keeps those fields and
     * dateView in step as the wheels move.
     */
    private void setupDateWheels(View rootMain) {
        String[] months = {"1", "3", "5", "7", "8", "10", "12"};//大月份
        String[] months_little = {"4", "6", "9", "11"};//小月份
        final List months_big = Arrays.asList(months);
        final List months_little1 = Arrays.asList(months_little);
        dateView = (TextView) rootMain.findViewById(R.id.time_select_date);
        // dateText is formatted before the wheels are set up, so the label shows the current
        // device time at once.
        dateText = formatDateText(pickerType);
        dateView.setText(dateText);
        final WheelView year = (WheelView) rootMain.findViewById(R.id.year);
        // Items run from minYear to maxYear, so a year-wheel index plus minYear is the year.
        NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(minYear, maxYear
        );
        year.setAdapter(numericWheelAdapter1);
        year.setCyclic(true);
        year.setLabel(getString(R.string.dev_timing_year));
        year.setCurrentItem(this.year - maxYear - 1);

        final WheelView month = (WheelView) rootMain.findViewById(R.id.month);
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(1, 12);
        month.setAdapter(numericWheelAdapter2);
        month.setCyclic(true);
        month.setLabel(getString(R.string.dev_timing_month));
        month.setCurrentItem(this.month);

        WheelView hour = (WheelView) rootMain.findViewById(R.id.hour);
        NumericWheelAdapter numericWheelAdapter3 = new NumericWheelAdapter(0, 23);
        hour.setAdapter(numericWheelAdapter3);
        hour.setCyclic(true);
        hour.setLabel(getString(R.string.device_playback_time_hour));
        hour.setCurrentItem(this.hour);

        // The wheel held in the variable named second is the minute wheel, and its listener writes
        // the minute field.
        WheelView second = (WheelView) rootMain.findViewById(R.id.minute);
        second.setVisibility(View.VISIBLE);
        NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(0, 59);
        second.setAdapter(numericWheelAdapter4);
        second.setCyclic(true);
        second.setLabel(getString(R.string.device_playback_time_min));
        second.setCurrentItem(minute);
        second.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                DeviceTimeCGIFragment.this.minute = newValue;
                dateText = formatDateText(pickerType);
                dateView.setText(dateText);
            }
        });
        // 对应每个月的日期
        final WheelView day = (WheelView) rootMain.findViewById(R.id.day);
        // The day range comes from the month's length: 31 for months in the big list, 30 for those
        // in the little list, and for February 29 or 28 by the Gregorian leap-year rule (divisible
        // by 4 and not by 100, or divisible by 400).
        day.setCyclic(true);
        // 根据月份及闰年等情况设定日期数据
        if (months_big.contains(String.valueOf(this.month + 1))) {
            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 31);
            day.setAdapter(numericWheelAdapter);
        } else if (months_little1.contains(String.valueOf(this.month + 1))) {
            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 30);
            day.setAdapter(numericWheelAdapter);
        } else {
            // 闰年
            if ((this.year % 4 == 0) && (this.year % 100 != 0) || (this.year % 400 == 0)) {
                NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 29);
                day.setAdapter(numericWheelAdapter);
            } else {
                NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 28);
                day.setAdapter(numericWheelAdapter);
            }
        }
        day.setLabel(getString(R.string.dev_timing_day));
        // Day items start at 1, so day d is item d - 1.
        day.setCurrentItem(this.day - 1);
        OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The month length is checked again because a change of year can change February.
                // Index 100 gives 1900 + 100 = 2000, a leap year, so February gets 29 days.
                DeviceTimeCGIFragment.this.year = newValue + minYear;
                // 判断闰年
                if (months_big.contains(String.valueOf(month.getCurrentItem() + 1))) {
                    NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 31);
                    day.setAdapter(numericWheelAdapter);
                } else if (months_little1.contains(String.valueOf(month.getCurrentItem() + 1))) {
                    NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 30);
                    day.setAdapter(numericWheelAdapter);
                } else {
                    if ((DeviceTimeCGIFragment.this.year % 4) == 0 && (DeviceTimeCGIFragment.this.year % 100) != 0 || (DeviceTimeCGIFragment.this.year % 400) == 0) {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 29);
                        day.setAdapter(numericWheelAdapter);
                    } else {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 28);
                        day.setAdapter(numericWheelAdapter);
                    }
                }
                dateText = formatDateText(pickerType);
                dateView.setText(dateText);
            }

        };
        OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The month is shifted to 1-based only for the lookups in the month lists and
                // shifted back below, so the field stays 0-based. Index 1 becomes 2 for the
                // lookup, matches neither list, goes to the leap-year check on the year wheel, and
                // is stored as 1.
                DeviceTimeCGIFragment.this.month = newValue + 1;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (months_big.contains(String.valueOf(DeviceTimeCGIFragment.this.month))) {
                    NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 31);
                    day.setAdapter(numericWheelAdapter);
                } else if (months_little1.contains(String.valueOf(DeviceTimeCGIFragment.this.month))) {
                    NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 30);
                    day.setAdapter(numericWheelAdapter);
                } else {
                    if (((year.getCurrentItem() + minYear) % 4 == 0) && ((year.getCurrentItem() + minYear) % 100 != 0) || ((year.getCurrentItem() + minYear) % 400 == 0)) {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 29);
                        day.setAdapter(numericWheelAdapter);
                    } else {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 28);
                        day.setAdapter(numericWheelAdapter);
                    }
                }
                DeviceTimeCGIFragment.this.month = DeviceTimeCGIFragment.this.month - 1;
                dateText = formatDateText(pickerType);
                dateView.setText(dateText);
            }
        };
        OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Day items start at 1, so index 4 is the 5th.
                DeviceTimeCGIFragment.this.day = newValue + 1;
                dateText = formatDateText(pickerType);
                dateView.setText(dateText);
            }
        };
        OnWheelChangedListener wheelListener_hour = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                DeviceTimeCGIFragment.this.hour = newValue;
                dateText = formatDateText(pickerType);
                dateView.setText(dateText);
            }
        };
        // The listeners are attached after the starting positions are set, so those initial
        // positions are not reported to them.
        year.addChangingListener(wheelListener_year);
        month.addChangingListener(wheelListener_month);
        day.addChangingListener(wheelListener_day);
        hour.addChangingListener(wheelListener_hour);

        // The font_size_4 dimension is assigned directly to each wheel's textSize.
        int textSize = hostActivity.getResources().getDimensionPixelSize(R.dimen.font_size_4);
        day.textSize = textSize;
        month.textSize = textSize;
        year.textSize = textSize;
        hour.textSize = textSize;
        second.textSize = textSize;

        // Hides the wheels the chosen picker type does not use; createView picks
        // PICKER_YEAR_MONTH_DAY_HOUR_MIN, which hides none.
        switch (pickerType) {
            case PICKER_YEAR_MONTH_DAY_HOUR_MIN:
                dateText = DateFormatUtil.format(this.year, this.month, this.day, this.hour, this.minute);
                break;
            case PICKER_YEAR_MONTH_DAY_HOUR:
                dateText = DateFormatUtil.format(this.year, this.month, this.day, this.hour);
                second.setVisibility(View.GONE);
                break;
            case PICKER_YEAR_MONTH_DAY:
                dateText = DateFormatUtil.format(this.year, this.month, this.day);
                second.setVisibility(View.GONE);
                hour.setVisibility(View.GONE);
                break;
            case PICKER_HOUR_MIN:
                dateText = DateFormatUtil.format(this.hour, this.minute);
                year.setVisibility(View.GONE);
                month.setVisibility(View.GONE);
                day.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * Sets the year of the first wheel item; the year listeners add this value to the wheel index.
     */
    private void setMinYear(int minYear) {
        this.minYear = minYear;
    }

    /**
     * 判断设置的夏令时是否合法
     */
    private boolean isDstRangeValid() {
        // Besides validating, copies enable (position 1 is off) and difference (position 1 is 7200
        // seconds, otherwise 3600) from the spinners into dstConfig, so these reach the request
        // although only the range decides the result.
        if (dstEnableSpinner.getSelectedItemPosition() == 1) {
            dstConfig.Enable = "false";
        } else {
            dstConfig.Enable = "true";
        }
        if (dstDiffSpinner.getSelectedItemPosition() == 1) {
            dstConfig.TimeDifference = "7200";
        } else {
            dstConfig.TimeDifference = "3600";
        }
        // 将开始时间、结束时间转换成日历后进行比较
        if ((dstType == DST_TYPE_DATE_START || dstType == DST_TYPE_DATE_STOP)) {
            // The date check is used whenever the last dstType belongs to date mode, and the week
            // check otherwise.
            return isDateDstValid();
        } else {
            return isWeekDstValid();
        }
    }

    /**
     * Compares the week-mode start and stop by mapping each to a sample date. A later stop month
     * places the stop a year after the start. Within the same month, the week index chooses
     * between Calendar months 1 and 2 (February and March), so week order outranks weekday and
     * time.
     */
    private boolean isWeekDstValid() {
        int startYear, endYear;
        Calendar calStart = Calendar.getInstance();
        Calendar calStop = Calendar.getInstance();
        // A start month later than the stop month returns false at once.
        if (weekStartMonth > weekStopMonth)
            return false;
        // Different months put the start in 2017 and the stop in 2018, so the stop is always later
        // and the result is true.
        if (weekStartMonth < weekStopMonth) {
            startYear = 2017;
            endYear = 2018;
        } else {
            startYear = endYear = 2018;
        }
        // With equal months, a higher start week puts the start in March and the stop in February,
        // giving false; a lower start week does the reverse. Equal weeks put both in February,
        // with weekday + 1 as the day, and the time decides after that. A start on Sunday at
        // 02:00:00 and a stop on Monday at 01:00:00 give days 1 and 2, so the result is true.
        if (weekStartWeek > weekStopWeek) {
            calStart.set(startYear, 2, weekStartWeekday + 1, weekStartHour, weekStartMinute, weekStartSecond);
            calStop.set(endYear, 1, weekStopWeekday + 1, weekStopHour, weekStopMinute, weekStopSecond);
        } else if (weekStartWeek < weekStopWeek) {
            calStart.set(startYear, 1, weekStartWeekday + 1, weekStartHour, weekStartMinute, weekStartSecond);
            calStop.set(endYear, 2, weekStopWeekday + 1, weekStopHour, weekStopMinute, weekStopSecond);
        } else {
            calStart.set(startYear, 1, weekStartWeekday + 1, weekStartHour, weekStartMinute, weekStartSecond);
            calStop.set(endYear, 1, weekStopWeekday + 1, weekStopHour, weekStopMinute, weekStopSecond);
        }
        // Equal instants count as invalid because the comparison is strict.
        return calStop.getTimeInMillis() > calStart.getTimeInMillis();
    }

    /**
     * Builds both date-mode instants in the phone's zone, turning the 1-based months back into
     * Calendar's 0-based ones, and requires the stop to be strictly later.
     */
    private boolean isDateDstValid() {
        Calendar calStart = Calendar.getInstance();
        Calendar calStop = Calendar.getInstance();
        calStart.set(dstStartYear, dstStartMonth - 1, dstStartDay, dstStartHour, dstStartMinute, dstStartSecond);
        calStop.set(dstStopYear, dstStopMonth - 1, dstStopDay, dstStopHour, dstStopMinute, dstStopSecond);
        return calStop.getTimeInMillis() > calStart.getTimeInMillis();
    }

    /**
     * Appends the localized names in index order: months 0 to 11; week labels, where index 0 takes
     * the week_5 string and 1 to 4 the others; and weekdays 0 Sunday to 6 Saturday.
     */
    private void loadMonthAndWeekNames() {
        monthNames.add(getString(R.string.January));
        monthNames.add(getString(R.string.February));
        monthNames.add(getString(R.string.March));
        monthNames.add(getString(R.string.April));
        monthNames.add(getString(R.string.May));
        monthNames.add(getString(R.string.June));
        monthNames.add(getString(R.string.July));
        monthNames.add(getString(R.string.August));
        monthNames.add(getString(R.string.September));
        monthNames.add(getString(R.string.October));
        monthNames.add(getString(R.string.November));
        monthNames.add(getString(R.string.December));
        weekNames.add(getString(R.string.dev_time_DST_week_5));
        weekNames.add(getString(R.string.dev_time_DST_week_1));
        weekNames.add(getString(R.string.dev_time_DST_week_2));
        weekNames.add(getString(R.string.dev_time_DST_week_3));
        weekNames.add(getString(R.string.dev_time_DST_week_4));
        weekdayNames.add(getString(R.string.Sun));
        weekdayNames.add(getString(R.string.Mon));
        weekdayNames.add(getString(R.string.Tue));
        weekdayNames.add(getString(R.string.Wed));
        weekdayNames.add(getString(R.string.Thu));
        weekdayNames.add(getString(R.string.Fri));
        weekdayNames.add(getString(R.string.Sat));
    }

    /**
     * Copies the parsed DST reply into the spinners and fields: "true" enables, "week" selects
     * week mode, and a difference of 7200 seconds (7200 / 3600 == 2) selects the two-hour entry.
     */
    private void loadDstConfig() {
        if ("true".equals(dstConfig.Enable))
            dstEnableSpinner.setSelection(0);
        else
            dstEnableSpinner.setSelection(1);
        if ("week".equals(dstConfig.Mode))
            dstModeSpinner.setSelection(1);
        else
            dstModeSpinner.setSelection(0);
        if ((Integer.parseInt(dstConfig.TimeDifference) / 3600) == 2)
            dstDiffSpinner.setSelection(1);
        else
            dstDiffSpinner.setSelection(0);
        // Splits yyyyMMddTHHmmss at T and cuts fixed positions, keeping months 1-based;
        // "…0305T021500" gives month 3, day 5 and 02:15:00. A string without T or with shorter
        // parts throws.
        String startDate = dstConfig.DateModeStart.split("T")[0];
        String startTime = dstConfig.DateModeStart.split("T")[1];
        dstStartYear = Integer.parseInt(startDate.substring(0, 4));
        dstStartMonth = Integer.parseInt(startDate.substring(4, 6));
        dstStartDay = Integer.parseInt(startDate.substring(6, 8));
        dstStartHour = Integer.parseInt(startTime.substring(0, 2));
        dstStartMinute = Integer.parseInt(startTime.substring(2, 4));
        dstStartSecond = Integer.parseInt(startTime.substring(4, 6));
        String endDate = dstConfig.DateModeStop.split("T")[0];
        String endTime = dstConfig.DateModeStop.split("T")[1];
        dstStopYear = Integer.parseInt(endDate.substring(0, 4));
        dstStopMonth = Integer.parseInt(endDate.substring(4, 6));
        dstStopDay = Integer.parseInt(endDate.substring(6, 8));
        dstStopHour = Integer.parseInt(endTime.substring(0, 2));
        dstStopMinute = Integer.parseInt(endTime.substring(2, 4));
        dstStopSecond = Integer.parseInt(endTime.substring(4, 6));
        // Week strings are six dash-separated integers in the order month, week, weekday, hour,
        // minute, second, e.g. "3-2-0-2-0-0".
        String[] tempArray = dstConfig.WeekModeStart.split("-");
        weekStartMonth = Integer.parseInt(tempArray[0]);
        weekStartWeek = Integer.parseInt(tempArray[1]);
        weekStartWeekday = Integer.parseInt(tempArray[2]);
        weekStartHour = Integer.parseInt(tempArray[3]);
        weekStartMinute = Integer.parseInt(tempArray[4]);
        weekStartSecond = Integer.parseInt(tempArray[5]);
        tempArray = dstConfig.WeekModeStop.split("-");
        weekStopMonth = Integer.parseInt(tempArray[0]);
        weekStopWeek = Integer.parseInt(tempArray[1]);
        weekStopWeekday = Integer.parseInt(tempArray[2]);
        weekStopHour = Integer.parseInt(tempArray[3]);
        weekStopMinute = Integer.parseInt(tempArray[4]);
        weekStopSecond = Integer.parseInt(tempArray[5]);
        // Starts dstType on the start group of the device's mode, so refreshDstText draws the
        // matching texts.
        if (dstConfig.Mode.equals("week"))
            dstType = DST_TYPE_WEEK_START;
        else
            dstType = DST_TYPE_DATE_START;
        refreshDstText();
    }

    /**
     * Listens for every configuration reply broadcast; the receiver itself filters by device id.
     */
    private void registerConfigReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        attachedActivity.registerReceiver(configReceiver, intentFilter);
    }

    /**
     * Host save entry point: builds a calendar from year through minute in the zone named by
     * timeZoneOffsetText, may shift it, and hands it to the device manager's time setter instead
     * of the XML path, with the usual dialog and 10-second timeout.
     */
    @Override
    public void save() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(year, month, day, hour, minute);
        String tzText = timeZoneOffsetText;
        if (tzText != null) {
            // A whole-hour offset becomes a GMT zone id: "8" gives "GMT+8:00" and "-5" gives
            // "GMT-5:00".
            tzText = Integer.parseInt(tzText) >= 0 ? "GMT+" + timeZoneOffsetText + ":00" : "GMT" + timeZoneOffsetText + ":00";
        } else {
            tzText = "";
        }
        calendar.setTimeZone(TimeZone.getTimeZone(tzText));
        long rawMs = calendar.getTimeInMillis();
        // Unless offsetAdjusted is set, the instant moves by the difference of the two hour
        // offsets; with 8 and 3 that is 5 * 3600 * 1000 = 18,000,000 ms later.
        if (!offsetAdjusted)
            calendar.setTimeInMillis(rawMs + (Integer.parseInt(timeZoneOffsetText) - Integer.parseInt(deviceOffsetText)) * 3600 * 1000);
        // 设置设备时间要按设备时间的时间戳
        DevicesManage.getInstance().setDeviceSysTime(deviceInfo.getDid(), calendar);
        progressDialog.show();
        handler.removeMessages(MSG_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 10000);
    }

    /**
     * Runs after createView: wires the click targets, resolves the device, registers for replies,
     * fills the zone tables and then requests the time, NTP and DST settings.
     */
    @Override
    protected void initViews() {
        attachedActivity = getActivity();
        applyButton.setOnClickListener(this);
        // 修改DST参数
        dstStartView.setOnClickListener(this);
        dstStopView.setOnClickListener(this);
        dateTabButton.setOnClickListener(this);
        dstTabButton.setOnClickListener(this);
        deviceInfo = FList.getInstance().get(deviceIndex);
        // Registering before the GET requests go out keeps an early reply from being missed, and
        // deviceInfo must already be set because the receiver compares against its id.
        registerConfigReceiver();
        // 38 city labels whose order must match timeZoneOffsets entry for entry.
        timeZoneCities = new String[]{
                getString(R.string.timeZoneCity_12),
                getString(R.string.timeZoneCity_11),
                getString(R.string.timeZoneCity_10),
                getString(R.string.timeZoneCity_9_half),
                getString(R.string.timeZoneCity_9),
                getString(R.string.timeZoneCity_8),
                getString(R.string.timeZoneCity_7),
                getString(R.string.timeZoneCity_6),
                getString(R.string.timeZoneCity_5),
                getString(R.string.timeZoneCity_4_half),
                getString(R.string.timeZoneCity_4),
                getString(R.string.timeZoneCity_3_half),
                getString(R.string.timeZoneCity_3),
                getString(R.string.timeZoneCity_2),
                getString(R.string.timeZoneCity_1),
                getString(R.string.timeZoneCity0),
                getString(R.string.timeZoneCity1),
                getString(R.string.timeZoneCity2),
                getString(R.string.timeZoneCity3),
                getString(R.string.timeZoneCity3_half),
                getString(R.string.timeZoneCity4),
                getString(R.string.timeZoneCity4_half),
                getString(R.string.timeZoneCity5),
                getString(R.string.timeZoneCity5_half),
                getString(R.string.timeZoneCity5_45),
                getString(R.string.timeZoneCity6),
                getString(R.string.timeZoneCity6_half),
                getString(R.string.timeZoneCity7),
                getString(R.string.timeZoneCity8),
                getString(R.string.timeZoneCity8_half),
                getString(R.string.timeZoneCity8_45),
                getString(R.string.timeZoneCity9),
                getString(R.string.timeZoneCity9_half),
                getString(R.string.timeZoneCity10),
                getString(R.string.timeZoneCity10_half),
                getString(R.string.timeZoneCity11),
                getString(R.string.timeZoneCity12),
                getString(R.string.timeZoneCity13)
        };
        // Offset strings compared exactly by applyTimeZone: negative entries have an unpadded hour
        // ("-9:30:00") and positive ones are zero-padded ("05:45:00"). getZoneOffsetMillis and the
        // "CST-" zone strings reuse them as they are.
        timeZoneOffsets = new String[]{
                "-12:00:00",
                "-11:00:00",
                "-10:00:00",
                "-9:30:00",
                "-9:00:00",
                "-8:00:00",
                "-7:00:00",
                "-6:00:00",
                "-5:00:00",
                "-4:30:00",
                "-4:00:00",
                "-3:30:00",
                "-3:00:00",
                "-2:00:00",
                "-1:00:00",
                "00:00:00",
                "01:00:00",
                "02:00:00",
                "03:00:00",
                "03:30:00",
                "04:00:00",
                "04:30:00",
                "05:00:00",
                "05:30:00",
                "05:45:00",
                "06:00:00",
                "06:30:00",
                "07:00:00",
                "08:00:00",
                "08:30:00",
                "08:45:00",
                "09:00:00",
                "09:30:00",
                "10:00:00",
                "10:30:00",
                "11:00:00",
                "12:00:00",
                "13:00:00",
        };

        // The three requests go out together; replies can come back in any order and are sorted
        // out by the receiver.
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_TIME, "");
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_NTP, "");
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_DST, "");
        // The dialog is built once and kept; being non-cancelable, it closes only through code.
        if (progressDialog == null) {
            progressDialog = new Dialog(activity, R.style.CommonDialogStyle);
            progressDialog.setContentView(R.layout.dialog_layout);
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        // The startup timeout is 12 seconds and is cancelled when the NTP reply arrives; later
        // requests use 10 seconds.
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 12000);
    }

    /**
     * Returns the device index given through setDeviceIndex.
     */
    public int getDeviceIndex() {
        return deviceIndex;
    }

    /**
     * Formats the edited fields with DateFormatUtil for the given picker type, stores the text in
     * the static dateText and returns it; an unknown type returns the previous text unchanged.
     */
    public String formatDateText(int pickerType) {
        switch (pickerType) {
            case PICKER_YEAR_MONTH_DAY_HOUR_MIN:
                dateText = DateFormatUtil.format(year, month, day, hour, minute);
                break;
            case PICKER_YEAR_MONTH_DAY_HOUR:
                dateText = DateFormatUtil.format(year, month, day, hour);
                break;
            case PICKER_YEAR_MONTH_DAY:
                dateText = DateFormatUtil.format(year, month, day);
                break;
            case PICKER_HOUR_MIN:
                dateText = DateFormatUtil.format(hour, minute);
                break;
            default:
                break;
        }
        return dateText;
    }

    /**
     * Finds the zoneIndex for the device's zone string and builds clockCalendar from year through
     * second with that zone's raw offset.
     */
    private void applyTimeZone(String timeZone) {
        int len = timeZoneOffsets.length;
        // Splitting on "-" gives two parts for a non-negative zone ("CST-8:00:00" gives "8:00:00")
        // and three for a negative one ("CST--5:00:00" gives an empty middle part and "5:00:00").
        String[] zoneItems = timeZone.split("-");
        String offset;
        if (zoneItems.length == 2) {
            // The hour is zero-padded, so "8:00:00" becomes "08:00:00", the form stored in
            // timeZoneOffsets.
            offset = zoneItems[1].split(":")[0];
            if (offset.length() == 1)
                offset = "0" + offset;
            offset = offset + ":" + zoneItems[1].split(":")[1] + ":" + zoneItems[1].split(":")[2];
        } else {
            // Negative zones are rebuilt with a leading "-" and no padding, e.g. "-5:00:00", which
            // is again the table's form.
            offset = "-" + zoneItems[2].split(":")[0] + ":" + zoneItems[2].split(":")[1] + ":" + zoneItems[2].split(":")[2];
        }
        // When no entry matches, zoneIndex keeps its previous value (0 at first).
        for (int i = 0; i < len; i++) {
            if (timeZoneOffsets[i].equals(offset))
                zoneIndex = i;
        }
        // 去掉前缀及秒，只保留时:分
        String offsetText = timeZone.substring(4, timeZone.length());
        // Drops the four-character prefix and the trailing ":ss", leaving e.g. "08:00" or "-5:00".
        offsetText = offsetText.substring(0, offsetText.length() - 3);
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = calendar.getTimeZone();
        String hour, min;
        hour = offsetText.split(":")[0];
        min = offsetText.split(":")[1];
        // Hours and minutes are combined under the sign of the hour, since the minutes text has
        // none: "-9:30" gives -9 * 3,600,000 - 30 * 60,000 = -34,200,000 ms, and "05:45" gives
        // 20,700,000 ms.
        tz.setRawOffset(hour.startsWith("-") ?
                (Integer.parseInt(hour) * 60 * 60 * 1000 - Integer.parseInt(min) * 60 * 1000) :
                (Integer.parseInt(hour) * 60 * 60 * 1000 + Integer.parseInt(min) * 60 * 1000));
        // The fields are set after the offset has been applied to the calendar's zone, and this
        // calendar becomes the ticking clock.
        calendar.set(year, month, day, this.hour, minute, second);
        clockCalendar = calendar;
        // rawOffset now holds the device zone offset in milliseconds.
        rawOffset = clockCalendar.getTimeZone().getRawOffset();
    }

    /**
     * Date-mode DST picker: set up like the manual date wheels, plus a seconds wheel, but each
     * wheel starts from and writes to the start or stop group chosen by dstType, and every change
     * ends in refreshDstText.
     */
    private void setupDstWheels(View rootMain) {
        String[] months = {"1", "3", "5", "7", "8", "10", "12"};//大月份
        String[] months_little = {"4", "6", "9", "11"};//小月份
        final List months_big = Arrays.asList(months);
        final List months_little1 = Arrays.asList(months_little);
        final WheelView year = (WheelView) rootMain.findViewById(R.id.year);
        NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(minYear, maxYear
        );
        year.setAdapter(numericWheelAdapter1);
        year.setCyclic(true);
        if (dstType == DST_TYPE_DATE_START)
            year.setCurrentItem(dstStartYear - maxYear - 1);
        else
            year.setCurrentItem(dstStopYear - maxYear - 1);

        final WheelView month = (WheelView) rootMain.findViewById(R.id.month);
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(1, 12);
        month.setAdapter(numericWheelAdapter2);
        month.setCyclic(true);
        if (dstType == DST_TYPE_DATE_START)
            month.setCurrentItem(dstStartMonth - 1);
        else
            month.setCurrentItem(dstStopMonth - 1);

        WheelView hour = (WheelView) rootMain.findViewById(R.id.hour);
        NumericWheelAdapter numericWheelAdapter3 = new NumericWheelAdapter(0, 23);
        hour.setAdapter(numericWheelAdapter3);
        hour.setCyclic(true);
        if (dstType == DST_TYPE_DATE_START)
            hour.setCurrentItem(dstStartHour);
        else
            hour.setCurrentItem(dstStopHour);

        WheelView minute = (WheelView) rootMain.findViewById(R.id.minute);
        minute.setVisibility(View.VISIBLE);
        NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(0, 59);
        minute.setAdapter(numericWheelAdapter4);
        minute.setCyclic(true);
        if (dstType == DST_TYPE_DATE_START)
            minute.setCurrentItem(dstStartMinute);
        else
            minute.setCurrentItem(dstStopMinute);

        WheelView second = (WheelView) rootMain.findViewById(R.id.second);
        second.setVisibility(View.VISIBLE);
        NumericWheelAdapter numericWheelAdapter5 = new NumericWheelAdapter(0, 59);
        second.setAdapter(numericWheelAdapter5);
        second.setCyclic(true);
        if (dstType == DST_TYPE_DATE_START)
            second.setCurrentItem(dstStartSecond);
        else
            second.setCurrentItem(dstStopSecond);

        // 对应每个月的日期
        final WheelView day = (WheelView) rootMain.findViewById(R.id.day);
        day.setCyclic(true);
        // The day range is sized from the month and year of whichever group is being edited.
        int currentMonth, currentYear;
        if (dstType == DST_TYPE_DATE_START) {
            currentMonth = dstStartMonth;
            currentYear = dstStartYear;
        } else {
            currentMonth = dstStopMonth;
            currentYear = dstStopYear;
        }
        // 根据月份及闰年等情况设定日期数据
        if (months_big.contains(String.valueOf(currentMonth))) {
            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 31);
            day.setAdapter(numericWheelAdapter);
        } else if (months_little1.contains(String.valueOf(currentMonth))) {
            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 30);
            day.setAdapter(numericWheelAdapter);
        } else {
            // 闰年
            if ((currentYear % 4 == 0) && (currentYear % 100 != 0) || (currentYear % 400 == 0)) {
                NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 29);
                day.setAdapter(numericWheelAdapter);
            } else {
                NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 28);
                day.setAdapter(numericWheelAdapter);
            }
        }
        // Any dstType other than DATE_START edits the stop group.
        if (dstType == DST_TYPE_DATE_START)
            day.setCurrentItem(dstStartDay - 1);
        else
            day.setCurrentItem(dstStopDay - 1);
        OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (dstType == DST_TYPE_DATE_START) {
                    // The wheel index plus minYear is the year, as in the manual wheels.
                    dstStartYear = newValue + minYear;
                    // 判断闰年
                    if (months_big.contains(String.valueOf(month.getCurrentItem() + 1))) {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 31);
                        day.setAdapter(numericWheelAdapter);
                    } else if (months_little1.contains(String.valueOf(month.getCurrentItem() + 1))) {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 30);
                        day.setAdapter(numericWheelAdapter);
                    } else {
                        if ((dstStartYear % 4) == 0 && (dstStartYear % 100) != 0 || (dstStartYear % 400) == 0) {
                            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 29);
                            day.setAdapter(numericWheelAdapter);
                        } else {
                            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 28);
                            day.setAdapter(numericWheelAdapter);
                        }
                    }
                } else {
                    dstStopYear = newValue + minYear;
                    // 判断闰年
                    if (months_big.contains(String.valueOf(month.getCurrentItem() + 1))) {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 31);
                        day.setAdapter(numericWheelAdapter);
                    } else if (months_little1.contains(String.valueOf(month.getCurrentItem() + 1))) {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 30);
                        day.setAdapter(numericWheelAdapter);
                    } else {
                        if ((dstStopYear % 4) == 0 && (dstStopYear % 100) != 0 || (dstStopYear % 400) == 0) {
                            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 29);
                            day.setAdapter(numericWheelAdapter);
                        } else {
                            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 28);
                            day.setAdapter(numericWheelAdapter);
                        }
                    }
                }
                refreshDstText();
            }

        };
        OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (dstType == DST_TYPE_DATE_START) {
                    // Months are stored 1-based here, so unlike the manual month listener there is
                    // no shift back.
                    dstStartMonth = newValue + 1;
                    // 判断大小月及是否闰年,用来确定"日"的数据
                    if (months_big.contains(String.valueOf(dstStartMonth))) {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 31);
                        day.setAdapter(numericWheelAdapter);
                    } else if (months_little1.contains(String.valueOf(dstStartMonth))) {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 30);
                        day.setAdapter(numericWheelAdapter);
                    } else {
                        if (((year.getCurrentItem() + minYear) % 4 == 0) && ((year.getCurrentItem() + minYear) % 100 != 0) || ((year.getCurrentItem() + minYear) % 400 == 0)) {
                            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 29);
                            day.setAdapter(numericWheelAdapter);
                        } else {
                            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 28);
                            day.setAdapter(numericWheelAdapter);
                        }
                    }
                } else {
                    dstStopMonth = newValue + 1;
                    // 判断大小月及是否闰年,用来确定"日"的数据
                    if (months_big.contains(String.valueOf(dstStopMonth))) {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 31);
                        day.setAdapter(numericWheelAdapter);
                    } else if (months_little1.contains(String.valueOf(dstStopMonth))) {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 30);
                        day.setAdapter(numericWheelAdapter);
                    } else {
                        if (((year.getCurrentItem() + minYear) % 4 == 0) && ((year.getCurrentItem() + minYear) % 100 != 0) || ((year.getCurrentItem() + minYear) % 400 == 0)) {
                            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 29);
                            day.setAdapter(numericWheelAdapter);
                        } else {
                            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 28);
                            day.setAdapter(numericWheelAdapter);
                        }
                    }
                }
                refreshDstText();
            }
        };
        // Day items start at 1; hour, minute and second items start at 0 and are stored as their
        // index.
        OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (dstType == DST_TYPE_DATE_START) {
                    dstStartDay = newValue + 1;
                } else
                    dstStopDay = newValue + 1;
                refreshDstText();
            }
        };
        OnWheelChangedListener wheelListener_hour = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (dstType == DST_TYPE_DATE_START) {
                    dstStartHour = newValue;
                } else
                    dstStopHour = newValue;
                refreshDstText();
            }
        };
        OnWheelChangedListener wheelListener_second = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (dstType == DST_TYPE_DATE_START) {
                    dstStartSecond = newValue;
                } else
                    dstStopSecond = newValue;
                refreshDstText();
            }
        };
        OnWheelChangedListener wheelListener_minute = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (dstType == DST_TYPE_DATE_START) {
                    dstStartMinute = newValue;
                } else
                    dstStopMinute = newValue;
                refreshDstText();
            }
        };
        // Attached after the starting positions are set, so opening the popup does not rewrite the
        // fields.
        year.addChangingListener(wheelListener_year);
        month.addChangingListener(wheelListener_month);
        day.addChangingListener(wheelListener_day);
        hour.addChangingListener(wheelListener_hour);
        minute.addChangingListener(wheelListener_minute);
        second.addChangingListener(wheelListener_second);

        int textSize = hostActivity.getResources().getDimensionPixelSize(R.dimen.font_size_4);
        day.textSize = textSize;
        month.textSize = textSize;
        year.textSize = textSize;
        hour.textSize = textSize;
        minute.textSize = textSize;
        second.textSize = textSize;
    }

    /**
     * Week-mode DST picker built from string wheels over the name lists; each selection writes the
     * start or stop week field chosen by dstType and redraws through refreshDstText.
     */
    private void setupWeekDstWheels(View rootMain) {
        final com.megvii.cubelive.view.stringwheel.WheelView month =
                (com.megvii.cubelive.view.stringwheel.WheelView) rootMain.findViewById(R.id.dst_month);
        final com.megvii.cubelive.view.stringwheel.WheelView week =
                (com.megvii.cubelive.view.stringwheel.WheelView) rootMain.findViewById(R.id.dst_week);
        final com.megvii.cubelive.view.stringwheel.WheelView day =
                (com.megvii.cubelive.view.stringwheel.WheelView) rootMain.findViewById(R.id.dst_day);
        final com.megvii.cubelive.view.stringwheel.WheelView hour =
                (com.megvii.cubelive.view.stringwheel.WheelView) rootMain.findViewById(R.id.dst_hour);
        final com.megvii.cubelive.view.stringwheel.WheelView minute =
                (com.megvii.cubelive.view.stringwheel.WheelView) rootMain.findViewById(R.id.dst_minute);
        final com.megvii.cubelive.view.stringwheel.WheelView second =
                (com.megvii.cubelive.view.stringwheel.WheelView) rootMain.findViewById(R.id.dst_second);
        // 初始化各滚轮显示的位置
        int initialMonth, initialWeek, initialDay, initialHour, initialMinute, initialSecond;
        if (dstType == DST_TYPE_WEEK_START) {
            // The month is stored 1-based, so its wheel index is month - 1; the other wheels use
            // the stored value directly as the index.
            initialMonth = weekStartMonth - 1;
            initialWeek = weekStartWeek;
            initialDay = weekStartWeekday;
            initialHour = weekStartHour;
            initialMinute = weekStartMinute;
            initialSecond = weekStartSecond;
        } else {
            initialMonth = weekStopMonth - 1;
            initialWeek = weekStopWeek;
            initialDay = weekStopWeekday;
            initialHour = weekStopHour;
            initialMinute = weekStopMinute;
            initialSecond = weekStopSecond;
        }
        month.setItems(monthNames).setTextSize(45).setVisibleCount(5).setSelectedIndex(initialMonth).setOnItemSelectedListener(new OnStringItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (dstType == DST_TYPE_WEEK_START) {
                    // Index 0 is the first month name and is stored as month 1.
                    weekStartMonth = index + 1;
                } else
                    weekStopMonth = index + 1;
                refreshDstText();
            }
        }).build();
        week.setItems(weekNames).setTextSize(45).setVisibleCount(5).setSelectedIndex(initialWeek).setOnItemSelectedListener(new OnStringItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (dstType == DST_TYPE_WEEK_START) {
                    weekStartWeek = index;
                } else
                    weekStopWeek = index;
                refreshDstText();
            }
        }).build();
        day.setItems(weekdayNames).setTextSize(45).setVisibleCount(5).setSelectedIndex(initialDay).setOnItemSelectedListener(new OnStringItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (dstType == DST_TYPE_WEEK_START) {
                    weekStartWeekday = index;
                } else
                    weekStopWeekday = index;
                refreshDstText();
            }
        }).build();
        // Hour items are "0" to "23" and minute items "0" to "59"; the seconds wheel reuses the
        // minute list.
        List<String> hourNames = new ArrayList();
        List<String> minuteNames = new ArrayList();
        for (int i = 0; i < 24; i++)
            hourNames.add(i + "");
        for (int i = 0; i < 60; i++)
            minuteNames.add(i + "");
        hour.setItems(hourNames).setTextSize(45).setVisibleCount(5).setSelectedIndex(initialHour).setOnItemSelectedListener(new OnStringItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (dstType == DST_TYPE_WEEK_START) {
                    weekStartHour = index;
                } else
                    weekStopHour = index;
                refreshDstText();
            }
        }).build();
        minute.setItems(minuteNames).setTextSize(45).setVisibleCount(5).setSelectedIndex(initialMinute).setOnItemSelectedListener(new OnStringItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (dstType == DST_TYPE_WEEK_START) {
                    weekStartMinute = index;
                } else
                    weekStopMinute = index;
                refreshDstText();
            }
        }).build();
        second.setItems(minuteNames).setTextSize(45).setVisibleCount(5).setSelectedIndex(initialSecond).setOnItemSelectedListener(new OnStringItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (dstType == DST_TYPE_WEEK_START) {
                    weekStartSecond = index;
                } else
                    weekStopSecond = index;
                refreshDstText();
            }
        }).build();
    }

    /**
     * Inflates the layout, looks up every view, fills the fixed spinner lists and attaches the
     * listeners; device data arrives later through initViews and the receiver.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dev_timing, container, false);
        localTimeView = (TextView) rootView.findViewById(R.id.frag_dev_timing_local);
        applyButton = (Button) rootView.findViewById(R.id.frag_dev_timing_apply);
        syncModeSpinner = (Spinner) rootView.findViewById(R.id.dev_time_sp);
        syncIntervalSpinner = (Spinner) rootView.findViewById(R.id.dev_time_interval);
        ntpServerSpinner = (Spinner) rootView.findViewById(R.id.dev_time_server);
        zoneLayout = (LinearLayout) rootView.findViewById(R.id.dev_time_zone_layout);
        timeLayout = (LinearLayout) rootView.findViewById(R.id.dev_time_layout);
        ntpLayout = (LinearLayout) rootView.findViewById(R.id.dev_ntp_layout);
        systemTimeLayout = (LinearLayout) rootView.findViewById(R.id.dev_time_systemtime_layout);
        ntpOthersLayout = (LinearLayout) rootView.findViewById(R.id.dev_ntp_others_layout);
        dstLayout = (LinearLayout) rootView.findViewById(R.id.dev_dst_layout);
        dstOthersLayout = (LinearLayout) rootView.findViewById(R.id.dev_dst_other_layout);
        systemLocalView = (TextView) rootView.findViewById(R.id.dev_time_systemtime_local);
        systemTimeView = (TextView) rootView.findViewById(R.id.dev_time_systemtime_time);
        ntpEnableSpinner = (Spinner) rootView.findViewById(R.id.dev_time_ntp_enable);
        dstEnableSpinner = (Spinner) rootView.findViewById(R.id.dev_time_dst_enable);
        dstDiffSpinner = (Spinner) rootView.findViewById(R.id.dev_dst_diff);
        dstModeSpinner = (Spinner) rootView.findViewById(R.id.dev_dst_mode);
        dstStartView = (TextView) rootView.findViewById(R.id.dev_dst_start);
        dstStopView = (TextView) rootView.findViewById(R.id.dev_dst_stop);
        dateTabButton = (Button) rootView.findViewById(R.id.frag_dev_time_date);
        dstTabButton = (Button) rootView.findViewById(R.id.frag_dev_time_dst);
        modeLayout = (LinearLayout) rootView.findViewById(R.id.frag_time_mode_layout);
        // The year wheels span minYear (1900) up to this value.
        maxYear = 2028;
        hostActivity = getActivity();
        setPickerType(PICKER_YEAR_MONTH_DAY_HOUR_MIN);
        // "00:00" matches only the hour:minute pattern, so hour and minute start at 0 until the
        // Time reply replaces them.
        parseDateText("00:00");
        setMinYear(1900);
        syncModes = new ArrayList<>();
        // Positions 0 and 1 are phone sync and manual; the receiver appends the NTP entry at
        // position 2.
        syncModes.add(getString(R.string.dev_time_sync));//和设备
        syncModes.add(getString(R.string.dev_time_manual));
        // Labels for 1 and 2 hours, matching the 3600 and 7200 second values that isDstRangeValid
        // writes.
        diffItems = new String[]{"1 " + getString(R.string.Hour_), "2 " + getString(R.string.Hour_)};
        loadMonthAndWeekNames();
        syncAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item_new, syncModes);
        syncModeSpinner.setAdapter(syncAdapter);
        syncModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each mode shows its own layout set and button text; the date-tab handler applies
                // the same sets.
                if (position == 0) {
                    systemTimeLayout.setVisibility(View.VISIBLE);
                    zoneLayout.setVisibility(View.GONE);
                    timeLayout.setVisibility(View.GONE);
                    ntpLayout.setVisibility(View.GONE);
                    dstLayout.setVisibility(View.GONE);
                    applyButton.setText(getString(R.string.dev_time_sync_save));
                } else if (position == 1) {
                    // Manual setting is allowed only after the NTP reply has reported NTP as
                    // disabled; otherwise a hint appears and the spinner is reset to 0, which runs
                    // this listener again for position 0.
                    if (ntpConfig != null && ntpConfig.Enable.equals("false")) {
                        // 禁止NTP后显示时间设置界面
                        systemTimeLayout.setVisibility(View.GONE);
                        zoneLayout.setVisibility(View.VISIBLE);
                        timeLayout.setVisibility(View.VISIBLE);
                        ntpLayout.setVisibility(View.GONE);
                        dstLayout.setVisibility(View.GONE);
                        applyButton.setText(getString(R.string.common_save));
                    } else {
                        ToastUtil.showToast(activity, getString(R.string.time_manual_tip));
                        syncModeSpinner.setSelection(0);
                    }
                } else if (position == 2) {
                    systemTimeLayout.setVisibility(View.GONE);
                    zoneLayout.setVisibility(View.VISIBLE);
                    timeLayout.setVisibility(View.GONE);
                    ntpLayout.setVisibility(View.VISIBLE);
                    dstLayout.setVisibility(View.GONE);
                    applyButton.setText(getString(R.string.common_save));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Turning NTP on shows the server, interval and zone controls, and turning it off hides
        // them.
        ntpEnableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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
        dstEnableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    dstOthersLayout.setVisibility(View.VISIBLE);
                } else {
                    dstOthersLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Ignored until the DST reply has been parsed; after that it switches dstConfig.Mode, puts
        // dstType on the start group of that mode and redraws.
        dstModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (dstConfig != null) {
                    if (position == 1) {
                        dstConfig.Mode = "week";
                        dstType = DST_TYPE_WEEK_START;
                    } else {
                        dstConfig.Mode = "date";
                        dstType = DST_TYPE_DATE_START;
                    }
                    refreshDstText();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Interval labels for 1 to 12 hours; index i is i + 1 hours.
        for (int i = 1; i < 13; i++)
            intervalItems.add(i + " " + getString(R.string.Hour_));
        ArrayAdapter<String> intervalAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, intervalItems);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        syncIntervalSpinner.setAdapter(intervalAdapter);
        // The server list keeps the NTP_SERVERS order, so a spinner position is an index into that
        // array.
        List<String> list = new ArrayList<>();
        for (int i = 0, len = NTP_SERVERS.length; i < len; i++) {
            list.add(NTP_SERVERS[i]);
        }
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ntpServerSpinner.setAdapter(adapter2);
        ArrayAdapter<String> adapter3 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, diffItems);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dstDiffSpinner.setAdapter(adapter3);
        return rootView;
    }

    /**
     * Runs on the Timer's background thread and only posts the tick, leaving the display update to
     * handler.
     */
    class TimeRefreshTask extends TimerTask {
        @Override
        public void run() {
            handler.sendEmptyMessage(MSG_CLOCK_TICK);
        }
    }

    /**
     * Converts an entry of timeZoneOffsets to milliseconds, applying the hour's sign to the
     * minutes: "-9:30:00" gives -34,200,000 and "05:45:00" gives 20,700,000.
     */
    private int getZoneOffsetMillis(int zoneIndex) {
        // 保存值时要调整成相对于按设备时区显示时间的时间戳
        Log.e("dev_", timeZoneOffsets[zoneIndex] + "");
        String zoneOffset = timeZoneOffsets[zoneIndex].split(":")[0];
        String minuteOffset = timeZoneOffsets[zoneIndex].split(":")[1];
        return zoneOffset.startsWith("-") ?
                (Integer.parseInt(zoneOffset) * 60 * 60 * 1000 - Integer.parseInt(minuteOffset) * 60 * 1000) :
                (Integer.parseInt(zoneOffset) * 60 * 60 * 1000 + Integer.parseInt(minuteOffset) * 60 * 1000);
    }

    /**
     * initViews uses this index to look up the device, so it is set before the views are
     * initialised; if it is never set, index 0 is used.
     */
    public void setDeviceIndex(int index) {
        this.deviceIndex = index;
    }

    /**
     * Reads a date and/or time from text with four patterns tried in turn; each pattern that finds
     * a match overwrites its fields, so later patterns win and months become 0-based. For a full
     * "yyyy-M-d H:m" text all four match, and hour and minute end up from the last, hour:minute
     * pattern.
     */
    public void parseDateText(String sbase) {
        // The separator may be "-", "/" or "|", since all three are inside the character class.
        final String regex_s = "(\\d{4})[-|/](\\d{1,2})[-|/](\\d{1,2})\\s+(\\d{1,2}):(\\d{1,2})";
        final String regex_l = "(\\d{4})[-|/](\\d{1,2})[-|/](\\d{1,2})\\s+(\\d{1,2})";
        final String regex_z = "(\\d{4})[-|/](\\d{1,2})[-|/](\\d{1,2})";
        final String regex_j = "(\\d{1,2}):(\\d{1,2})";
        Pattern pattern_s = Pattern.compile(regex_s);
        Pattern pattern_l = Pattern.compile(regex_l);
        Pattern pattern_z = Pattern.compile(regex_z);
        Pattern pattern_j = Pattern.compile(regex_j);
        Matcher matcher_s = pattern_s.matcher(sbase);
        Matcher matcher_l = pattern_l.matcher(sbase);
        Matcher matcher_z = pattern_z.matcher(sbase);
        Matcher matcher_j = pattern_j.matcher(sbase);

        if (matcher_s.find()) {
            year = Integer.parseInt(matcher_s.group(1));
            month = Integer.parseInt(matcher_s.group(2)) - 1;
            day = Integer.parseInt(matcher_s.group(3));

            hour = Integer.parseInt(matcher_s.group(1));
            minute = Integer.parseInt(matcher_s.group(2));
        }
        if (matcher_l.find()) {
            year = Integer.parseInt(matcher_l.group(1));
            month = Integer.parseInt(matcher_l.group(2)) - 1;
            day = Integer.parseInt(matcher_l.group(3));

            hour = Integer.parseInt(matcher_l.group(1));
        }

        if (matcher_z.find()) {
            year = Integer.parseInt(matcher_z.group(1));
            month = Integer.parseInt(matcher_z.group(2)) - 1;
            day = Integer.parseInt(matcher_z.group(3));
        }

        if (matcher_j.find()) {
            hour = Integer.parseInt(matcher_j.group(1));
            minute = Integer.parseInt(matcher_j.group(2));
        }
    }

    private void setPickerType(int type) {
        this.pickerType = type;
    }

    /**
     * Splits the device's yyyyMMddTHHmmss SystemTime at T into the edit fields, with a 0-based
     * month; "…0305T081502" sets month 2, day 5 and 08:15:02. A value without T or with short
     * parts throws.
     */
    private void parseSystemTime(String time) {
        String sDate = time.split("T")[0];
        String sTime = time.split("T")[1];
        year = Integer.parseInt(sDate.substring(0, 4));
        month = Integer.parseInt(sDate.substring(4, 6)) - 1;
        day = Integer.parseInt(sDate.substring(6, 8));
        hour = Integer.parseInt(sTime.substring(0, 2));
        minute = Integer.parseInt(sTime.substring(2, 4));
        second = Integer.parseInt(sTime.substring(4, 6));
    }
}
