/*
 * Lets the user pick a day that has recordings on a month calendar and a start hour and minute on
 * wheels, then broadcasts that choice and closes. onCreate runs four init steps in order: the
 * current year and month, the calendar view with its listeners, the plain views, then the channel
 * data and wheels. Record days come from a request sent through DevicesManage; the reply arrives
 * as a broadcast whose "1"/"0" string fills the calendar's day set. Month navigation in the
 * calendar clears that set and queries again. A loading dialog is shown and hidden through handler
 * messages, with a 10-second timer as a fallback.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovia.calendar.CalendarView;
import com.ixnovia.calendar.UpdateCalendarInterface;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.hh.timeselector.timeutil.datedialog.NumericWheelAdapter;
import com.hh.timeselector.timeutil.datedialog.DateFormatUtil;
import com.hh.timeselector.timeutil.datedialog.TimeConstants;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.view.WheelView;
import com.megvii.cubelive.view.wheel.OnWheelChangedListener;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChoosePlayBackActivity extends Activity implements View.OnClickListener {

    /**
     * Its mRecordTimeInfo.nDayBits set holds the 1-based days of the shown month that have
     * recordings; the receiver fills it and the next button checks against it.
     */
    public CalendarView calendarView;

    private TextView tvCurrentTime;
    /**
     * Label text returned by the calendar's navigation calls; it is stored here so the handler can
     * show it.
     */
    private String dateText;
    private int currentYear;
    private int currentMonth;
    /**
     * 0 means no day is selected; it is reset to 0 whenever the shown month changes.
     */
    private int selectedDay = 0;

    private ChannelInfo channelInfo;
    private int channel = 0;
    private String did;
    /**
     * One character per device channel, with "1" only at this channel's index; queryRecordInfo
     * replaces an empty mask with "all".
     */
    private String channelMask;
    /**
     * Action of the result broadcast sent by the next button; the same name is reused as a local
     * variable inside the receiver.
     */
    private String action = "ChoosePlayBackActivity_RET_SET_CODEC_CFG_SUCCESS";
    private Timer timer;
    private Dialog loadingDialog;
    private DeviceInfo deviceInfo;
    private String hour;
    private String minute;
    /**
     * Chooses the time format in buildTimeText and which wheels initWheels hides; 3 means hour and
     * minute only.
     */
    private int selectType;

    /**
     * Static, so this and the other static time fields below are shared by every instance and
     * outlive it; parseTime resets them when the screen is set up.
     */
    private static String selectedTimeText;
    private TextView tvTimeSelectDate;

    static int selectedYear;
    private int endYear;
    /**
     * Replaced with 1888 in initData before initWheels reads it, so the year wheel starts at 1888.
     */
    private int startYear = 1900;

    private TextView tvTitleSelect;//标题
    private Button btnSubmit;
    private Button btnEmpty;
    private Button btnCancel;

    private Context context;

    // 时间
    static int monthIndex;
    /**
     * Zero-based like the other static time fields: the wheel position is monthIndex; dayOfMonth
     * is 1-based, and its wheel position is dayOfMonth - 1.
     */
    static int dayOfMonth;
    static int hourOfDay;
    static int minuteOfHour;

    private ImageView ivLeftBack;
    private TextView tvTopTitle;

    private static final int MSG_UPDATE_TEXT = 120;
    private static final int MSG_SHOW_LOADING = 130;
    private static final int MSG_HIDE_LOADING = 140;

    private static final String ALL = "all";

    /**
     * Today's year, zero-based month and day, used once to preselect today after the first
     * successful record reply.
     */
    private int initYear;
    private int initMonthIndex;
    private int initDay;
    /**
     * Cleared by the first successful reply, so today is preselected only once and later
     * navigation keeps the user's choice.
     */
    private boolean firstLoad = true;

    /**
     * Runs on the main thread, so callers such as onClick and the receiver update the label and
     * the dialog by posting message codes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_TEXT:
                    tvCurrentTime.setText(dateText);
                    break;
                case MSG_SHOW_LOADING:
                    // Any dialog already open is dismissed first, so repeated queries never stack
                    // dialogs.
                    if (loadingDialog != null) {
                        AppHelper.dismissDialog(loadingDialog);
                        loadingDialog = null;
                    }
                    loadingDialog = new Dialog(ChoosePlayBackActivity.this, R.style.CommonDialogStyle);
                    loadingDialog.setContentView(R.layout.dialog_layout);
                    loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    // If no MSG_HIDE_LOADING arrives within 10 seconds, for example because the
                    // reply broadcast never comes, this task cancels the dialog.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (null != loadingDialog && loadingDialog.isShowing()) {
                                loadingDialog.cancel();
                                loadingDialog = null;
                            }
                        }
                    }, 10 * 1000);
                    break;
                case MSG_HIDE_LOADING:
                    // Sent after every record reply, success or not; it also stops the fallback
                    // timer so it does not fire later.
                    if (loadingDialog != null) {
                        AppHelper.dismissDialog(loadingDialog);
                        loadingDialog = null;
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    break;
            }

        }
    };

    @Override
    public void onClick(View v) {
        // Clicks that come too soon after the previous one are dropped.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_previous_year://上一年份
                // Each navigation call moves the calendar and returns the new label text; month
                // changes also trigger calendarInterface.updateCalendar, which queries again.
                dateText = calendarView.setPrevViewYearItem();
                handler.sendEmptyMessage(MSG_UPDATE_TEXT);
                break;
            case R.id.iv_previous_month://上一个月
                dateText = calendarView.setPrevViewMonthItem();
                handler.sendEmptyMessage(MSG_UPDATE_TEXT);
                break;
            case R.id.iv_next_month://下一个月
                dateText = calendarView.setNextViewMonthItem();
                handler.sendEmptyMessage(MSG_UPDATE_TEXT);
                break;
            case R.id.iv_next_year://下一年份
                dateText = calendarView.setNextViewYearItem();
                handler.sendEmptyMessage(MSG_UPDATE_TEXT);
                break;
            case R.id.bt_next_play://下一步，进入回放
                // Nothing happens until initData has loaded the channel and its device id.
                if (TextUtils.isEmpty(did) || null == channelInfo) {
                    return;
                }
                // The chosen day must be one the last record reply marked as having recordings;
                // otherwise a tip is shown and the screen stays open.
                if (0 == selectedDay || !calendarView.mRecordTimeInfo.nDayBits.contains(selectedDay)) {
                    ToastUtil.showToast(this, getString(R.string.device_playback_no_record_tip));
                    return;
                }
                // 给出的hour，分钟，year,month，day
                hour = "" + selectedTimeText.substring(0, selectedTimeText.indexOf(":"));
                minute = "" + selectedTimeText.substring(selectedTimeText.indexOf(":") + 1);
                Intent intent = new Intent();
                intent.putExtra("singleInfo", channelInfo);
                intent.putExtra("hour", hour);
                intent.putExtra("minute", minute);
                intent.putExtra("second", "00");
                // Month is 1-based here, because currentMonth comes from Calendar.MONTH + 1 or
                // from the calendar's updateCalendar callback.
                intent.putExtra("iMonthViewCurrentYear", currentYear);
                intent.putExtra("iMonthViewCurrentMonth", currentMonth);
                intent.putExtra("iMonthViewCurrentDay", selectedDay);

                intent.setAction(action);
                // The result goes out as an application-wide broadcast, not as an activity result,
                // and the screen finishes right after.
                MyApplication.app.sendBroadcast(intent);// 发送广播

                finish();
                break;
            case R.id.iv_left_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initCalendar sets the year and month that initCalendarView's label
        // uses; initViews finds the title, buttons, context and endYear that initData and
        // initWheels need; and initData needs calendarView for its first query.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_play_back);
        initCalendar();
        initCalendarView();
        initViews();
        initData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Unregistering can throw if registration never happened, for example when initData failed
        // first, so the exception is reported instead of crashing onDestroy.
        if (null != receiver) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
        }
    }

    private void initCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int iMonthViewCurrentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to get the 1-based month used by the label,
        // the query and the broadcast.
        int iMonthViewCurrentMonth = calendar.get(Calendar.MONTH) + 1;
        currentYear = iMonthViewCurrentYear;
        currentMonth = iMonthViewCurrentMonth;

        // 初始时间.
        initYear = currentYear;
        // Kept zero-based because setInitSelectedCalender receives it together with the year and
        // day.
        initMonthIndex = currentMonth - 1;
        initDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    private void updateCurrentTimeText() {
        // The label is the year, a slash and the 1-based month, with no zero padding.
        dateText = currentYear + "/" + currentMonth;
        tvCurrentTime.setText(dateText);
    }

    private void initData() {
        ivLeftBack.setImageResource(R.drawable.top_back_left_selector);
        tvTopTitle.setText(getString(R.string.Playback_time_selection));
        ivLeftBack.setOnClickListener(this);

        // Precondition: the starting intent must carry a ChannelInfo under "singleInfo", and FList
        // must know its device, because getChannelSize is then read without a null check.
        channelInfo = (ChannelInfo) getIntent().getExtras().get("singleInfo");
        did = channelInfo.getDid();
        channel = channelInfo.getChannel();
        deviceInfo = FList.getInstance().getDeviceInfoById(did);
        // For example, channel 2 on a device with 3 channels gives "001"; a channel index at or
        // above the size gives all zeros, and size 0 gives an empty mask, which later becomes
        // "all".
        channelMask = buildDayBits(channel, deviceInfo.getChannelSize());
        // Registered before initCalendarData sends the first query, so the reply cannot arrive
        // before the receiver is listening.
        registerRecordReceiver();
        initCalendarData();// 初始化日历数据

        // 时间控件数据
        setTitle(getString(R.string.select_time));
        setSelectType(3);   //选择类型 默认按小时分钟
        // "00:00" matches only the time pattern, so hour and minute become 0 and the static year,
        // month and day stay 0.
        parseTime("00:00"); //设置默认时间
        setEmptyButtonVisible(false);
        setStartYear(1888);
        // Must run after setSelectType and setStartYear, because it reads both to build the wheels
        // and choose which ones to hide.
        initWheels();
    }


    /**
     * 初始化时间选择滚轮
     */
    private void initWheels() {
        // Month numbers are kept as strings so they can be matched against String.valueOf of a
        // 1-based month; any month in neither list is treated as February.
        String[] day_big = {"1", "3", "5", "7", "8", "10", "12"}; //31天的月
        String[] day_little = {"4", "6", "9", "11"}; //30天的月
        final List<String> list_big = Arrays.asList(day_big);
        final List<String> list_little = Arrays.asList(day_little);

        tvTimeSelectDate = (TextView) findViewById(R.id.time_select_date);
        selectedTimeText = buildTimeText(selectType);
        tvTimeSelectDate.setText(selectedTimeText);

        final WheelView year = (WheelView) findViewById(R.id.year);
        NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(startYear, endYear);
        year.setAdapter(numericWheelAdapter1);
        year.setCyclic(true);
        year.setLabel("年");
        // The wheel position is the year minus startYear; the year listener adds startYear back.
        year.setCurrentItem(selectedYear - startYear);

        final WheelView month = (WheelView) findViewById(R.id.month);
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(1, 12);
        month.setAdapter(numericWheelAdapter2);
        month.setCyclic(true);
        month.setLabel("月");
        month.setCurrentItem(monthIndex);

        final WheelView hour = (WheelView) findViewById(R.id.hour);
        NumericWheelAdapter numericWheelAdapter3 = new NumericWheelAdapter(0, 23);
        hour.setAdapter(numericWheelAdapter3);
        hour.setCyclic(true);
        hour.setLabel(getString(R.string.device_playback_time_hour));
        hour.setCurrentItem(hourOfDay);

        final WheelView min = (WheelView) findViewById(R.id.minute);
        min.setVisibility(View.VISIBLE);
        NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(0, 59);
        min.setAdapter(numericWheelAdapter4);
        min.setCyclic(true);
        min.setLabel(getString(R.string.device_playback_time_min));
        min.setCurrentItem(minuteOfHour);

        min.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The minute wheel starts at 0, so its position is the minute itself.
                minuteOfHour = newValue;
                selectedTimeText = buildTimeText(selectType);
                tvTimeSelectDate.setText(selectedTimeText);
            }
        });

        final WheelView day = (WheelView) findViewById(R.id.day);
        day.setCyclic(true);
        //判断大小月及是否闰年,用来确定"日"的数据
        if (list_big.contains(String.valueOf(monthIndex + 1))) {
            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 31);
            day.setAdapter(numericWheelAdapter);
        } else if (list_little.contains(String.valueOf(monthIndex + 1))) {
            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 30);
            day.setAdapter(numericWheelAdapter);
        } else {
            //闰年
            if ((selectedYear % 4 == 0 && selectedYear % 100 != 0)
                    || selectedYear % 400 == 0) {
                NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 29);
                day.setAdapter(numericWheelAdapter);
            } else {
                NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 28);
                day.setAdapter(numericWheelAdapter);
            }
        }
        day.setLabel("日");
        day.setCurrentItem(dayOfMonth - 1);

        OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The day adapter is rebuilt from the month wheel's current position, so switching
                // the year changes February between 28 and 29 days.
                selectedYear = newValue + startYear;
                //判断大小月及是否闰年,用来确定"日"的数据

                if (list_big.contains(String.valueOf(month.getCurrentItem() + 1))) {
                    day.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (list_little.contains(String.valueOf(month.getCurrentItem() + 1))) {
                    day.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    if ((selectedYear % 4 == 0 && selectedYear % 100 != 0)
                            || selectedYear % 400 == 0) {
                        day.setAdapter(new NumericWheelAdapter(1, 29));
                    } else {
                        day.setAdapter(new NumericWheelAdapter(1, 28));
                    }
                }
                selectedTimeText = buildTimeText(selectType);
                tvTimeSelectDate.setText(selectedTimeText);
            }
        };

        OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                //判断大小月及是否闰年,用来确定"日"的数据
                monthIndex = newValue + 1;
                if (list_big.contains(String.valueOf(monthIndex))) {
                    day.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (list_little.contains(String.valueOf(monthIndex))) {
                    day.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    // The year is read from the year wheel rather than selectedYear, so the result
                    // is the same before the year listener has ever fired.
                    if (((year.getCurrentItem() + startYear) % 4 == 0 && (year.getCurrentItem() + startYear) % 100 != 0)
                            || (year.getCurrentItem() + startYear) % 400 == 0) {
                        day.setAdapter(new NumericWheelAdapter(1, 29));
                    } else {
                        day.setAdapter(new NumericWheelAdapter(1, 28));
                    }
                }
                monthIndex--;
                selectedTimeText = buildTimeText(selectType);
                tvTimeSelectDate.setText(selectedTimeText);
            }
        };

        OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The day wheel starts at 1, so its position is one less than the day.
                dayOfMonth = newValue + 1;
                selectedTimeText = buildTimeText(selectType);
                tvTimeSelectDate.setText(selectedTimeText);
            }
        };

        OnWheelChangedListener wheelListener_hour = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                hourOfDay = newValue;
                selectedTimeText = buildTimeText(selectType);
                tvTimeSelectDate.setText(selectedTimeText);
            }
        };

        year.addChangingListener(wheelListener_year);
        month.addChangingListener(wheelListener_month);
        day.addChangingListener(wheelListener_day);
        hour.addChangingListener(wheelListener_hour);

        // 设置字体大小
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.font_size_4);
        day.textSize = textSize;
        month.textSize = textSize;
        year.textSize = textSize;
        hour.textSize = textSize;
        min.textSize = textSize;

        // 设置不可见
        btnSubmit.setVisibility(View.GONE);
        btnEmpty.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);


        // Recomputes the text the same way as buildTimeText and hides the wheels that the format
        // does not use; for type 3 only the hour and minute wheels stay visible.
        switch (selectType) {
            case 1://yyyy-MM-dd hh
                selectedTimeText = DateFormatUtil.formatTime(selectedYear, monthIndex, dayOfMonth, hourOfDay);
                min.setVisibility(View.GONE);
                break;
            case 2://yyyy-MM-dd
                selectedTimeText = DateFormatUtil.formatTime(selectedYear, monthIndex, dayOfMonth);
                min.setVisibility(View.GONE);
                hour.setVisibility(View.GONE);
                break;

            case 0://yyyy-MM-dd hh:mm
                selectedTimeText = DateFormatUtil.formatTime(selectedYear, monthIndex, dayOfMonth, hourOfDay, minuteOfHour);
                break;
            case 3://hh:mm
                selectedTimeText = DateFormatUtil.formatTime(hourOfDay, minuteOfHour);
                year.setVisibility(View.GONE);
                month.setVisibility(View.GONE);
                day.setVisibility(View.GONE);
                break;
        }
    }

    private void initViews() {
        ivLeftBack = (ImageView) findViewById(R.id.iv_left_back);
        tvTopTitle = (TextView) findViewById(R.id.tv_top_title);

        // endYear is the year of the current time plus TimeConstants.END_TIME_OFFSET, formatted
        // and parsed back to an int.
        long time = System.currentTimeMillis() + TimeConstants.END_TIME_OFFSET;
        String endTime = DateFormatUtil.formatYear(time);
        endYear = Integer.parseInt(endTime);

        tvTitleSelect = (TextView) findViewById(R.id.textview_time_title);
        btnEmpty = (Button) findViewById(R.id.btn_time_select_empty);
        btnCancel = (Button) findViewById(R.id.btn_time_select_cancel);
        btnSubmit = (Button) findViewById(R.id.btn_time_select_submit);
        context = this;
    }


    private void registerRecordReceiver() {
        IntentFilter filter = new IntentFilter();
        // Only this reply action is handled; its extras carry "result" and "queryResult".
        filter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
        registerReceiver(receiver, filter);
    }

    /**
     * 初始化日历数据
     */
    private void initCalendarData() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int iMonthViewCurrentYear = calendar.get(Calendar.YEAR);
        int iMonthViewCurrentMonth = calendar.get(Calendar.MONTH) + 1;

        // If the calendar already holds record days or shows a month other than today's, it is
        // reset to today's month with no selection before the query.
        if (0 < calendarView.mRecordTimeInfo.nDayBits.size() || calendarView.getCurrentYear() != iMonthViewCurrentYear || calendarView.getCurrentMonth() != iMonthViewCurrentMonth) {
            currentYear = iMonthViewCurrentYear;
            currentMonth = iMonthViewCurrentMonth;
            selectedDay = 0;
            calendarView.mRecordTimeInfo.nDayBits.clear();
            calendarView.updateCalendar();
        }
        queryRecordInfo(currentYear, currentMonth);
    }

    /**
     * 初始化事件
     */
    public void initListeners() {
        // 添加上一年点击。
        findViewById(R.id.iv_previous_year).setOnClickListener(this);
        // 添加上一月的点击。
        findViewById(R.id.iv_previous_month).setOnClickListener(this);
        // 添加下一月的点击。
        findViewById(R.id.iv_next_month).setOnClickListener(this);
        // 添加下一年点击。
        findViewById(R.id.iv_next_year).setOnClickListener(this);
        // 添加下一个按钮点击。
        findViewById(R.id.bt_next_play).setOnClickListener(this);
        // Attaches the callback that keeps selectedDay, currentYear and currentMonth in step with
        // the calendar.
        calendarView.setUpdateCalendarInterface(calendarInterface);
    }

    /**
     * 返回组合后的TimeText
     */
    public String buildTimeText(int selectType) {
        // Writes the static selectedTimeText and returns it; an unknown type leaves the previous
        // text unchanged and returns it.
        switch (selectType) {
            case 0:
                selectedTimeText = DateFormatUtil.formatTime(selectedYear, monthIndex, dayOfMonth, hourOfDay, minuteOfHour);
                break;
            case 1:
                selectedTimeText = DateFormatUtil.formatTime(selectedYear, monthIndex, dayOfMonth, hourOfDay);
                break;
            case 2:
                selectedTimeText = DateFormatUtil.formatTime(selectedYear, monthIndex, dayOfMonth);
                break;
            case 3:
                selectedTimeText = DateFormatUtil.formatTime(hourOfDay, minuteOfHour);
                break;
        }
        return selectedTimeText;
    }

    /**
     * 初始化日历控件。
     */
    public void initCalendarView() {
        tvCurrentTime = (TextView) findViewById(R.id.tv_current_time);
        calendarView = ((CalendarView) findViewById(R.id.mycalendarview));
        updateCurrentTimeText();
        initListeners();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            String action = intent.getAction();
            // The switch uses the received action, not the action field.
            switch (action) {
                case "com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH":
                    if ("ok".equalsIgnoreCase(result)) {
                        String hasInfo = intent.getStringExtra("queryResult");
                        // Character i marks day i + 1. For example, "0110" adds days 2 and 3. Days
                        // are added to the existing set, so callers clear it before each query.
                        int length = hasInfo.length();
                        for (int i = 0; i < length; i++) {
                            if ("1".equals(hasInfo.substring(i, i + 1))) {
                                calendarView.mRecordTimeInfo.nDayBits.add(i + 1);
                            }
                        }
                        // The reply carries no month, so it is tagged with whatever month is shown
                        // when it arrives.
                        calendarView.mRecordTimeInfo.nYear = currentYear;
                        calendarView.mRecordTimeInfo.nMonth = currentMonth;
                        calendarView.updateCalendar();
                        // 设置控件日期，默认打开当天日期的。
                        if (firstLoad) {
                            firstLoad = false;
                            calendarView.setInitSelectedCalender(initYear, initMonthIndex, initDay);
                        }
                    } else {
                        ToastUtil.showToast(ChoosePlayBackActivity.this, getString(R.string.device_playback_no_record));
                    }
                    handler.sendEmptyMessage(MSG_HIDE_LOADING);
                    break;

            }
        }
    };

    /**
     * 按月查询录像
     *
     * @param currentYear
     * @param currentMonth
     */
    private void queryRecordInfo(int currentYear, int currentMonth) {
        // The loading dialog stays up until the receiver posts MSG_HIDE_LOADING or the 10-second
        // timer cancels it.
        handler.sendEmptyMessage(MSG_SHOW_LOADING);
        // 查询当月的录像
        if (TextUtils.isEmpty(channelMask)) {
            channelMask = ALL;
        }

        // Year and month go out as strings, the month 1-based; the answer comes back through the
        // receiver, not as a return value.
        DevicesManage.getInstance().getRecordinfoByMonth(did, channelMask, ALL, String.valueOf(currentYear), String.valueOf(currentMonth));
    }

    /**
     * 构建一个组装dayBits应用层协议的指令<br>
     * 如：设置通道index全天都进行录像，则dayBits为“一个包含该通道数量位数的字符串，该通道为”1“，其余为”0“”，
     * 如：通道数量为4，第二通道进行录像则dayBits为：0100<br>
     * 通道排序从左到右依次为，0，1，2，n<br>
     *
     * @param index
     * @param channelSize
     * @return
     */
    private String buildDayBits(int index, int channelSize) {
        // Builds one character per channel in a single pass; see the example at the call in
        // initData.
        StringBuffer dayBits = new StringBuffer();
        for (int i = 0; i < channelSize; i++) {
            if (i == index)
                dayBits.append("1");
            else
                dayBits.append("0");
        }
        return dayBits.toString();
    }


    public void setTitle(String title) {
        // Needs tvTitleSelect, so it must run after initViews.
        tvTitleSelect.setText(title);
    }

    public void setStartYear(int startYear) {
        this.startYear = startYear;
    }

    /**
     * 格式化时间.<br/>
     * <u>支持格式 </u><br/>
     * " yyyy-MM-dd HH:mm"<br/>
     * " yyyy/MM/dd HH:mm"<br/>
     * " yyyy-MM-dd HH"<br/>
     * " yyyy/MM/dd HH"<br/>
     * " yyyy/MM/dd"<br/>
     * " yyyy-MM-dd"<br/>
     * " HH:mm"<br/>
     */
    public void parseTime(String time) {
        // All fields reset to 0 first, so any part the input lacks ends up as 0.
        selectedYear = 0;
        monthIndex = 0;
        dayOfMonth = 0;
        hourOfDay = 0;
        minuteOfHour = 0;
        // The character class [-|/] accepts '-', '|' or '/' as the date separator; the month is
        // stored minus 1 to make it zero-based.
        Pattern pattern1 = Pattern.compile("(\\d{4})[-|/](\\d{1,2})[-|/](\\d{1,2})\\s+(\\d{1,2}):(\\d{1,2})");
        Pattern pattern2 = Pattern.compile("(\\d{4})[-|/](\\d{1,2})[-|/](\\d{1,2})\\s+(\\d{1,2})");
        Pattern pattern3 = Pattern.compile("(\\d{4})[-|/](\\d{1,2})[-|/](\\d{1,2})");
        Pattern pattern4 = Pattern.compile("(\\d{1,2}):(\\d{1,2})");

        Matcher matcher1 = pattern1.matcher(time);
        Matcher matcher2 = pattern2.matcher(time);
        Matcher matcher3 = pattern3.matcher(time);
        Matcher matcher4 = pattern4.matcher(time);

        // The four matches are independent and applied in order, each overwriting what it
        // captures. A full "yyyy-MM-dd HH:mm" string matches all four patterns, and each writes
        // the same values; a date-only string leaves hour and minute at 0.
        if (matcher1.find()) {
            selectedYear = Integer.parseInt(matcher1.group(1));
            monthIndex = Integer.parseInt(matcher1.group(2)) - 1;
            dayOfMonth = Integer.parseInt(matcher1.group(3));
            hourOfDay = Integer.parseInt(matcher1.group(4));
            minuteOfHour = Integer.parseInt(matcher1.group(5));
        }
        if (matcher2.find()) {
            selectedYear = Integer.parseInt(matcher2.group(1));
            monthIndex = Integer.parseInt(matcher2.group(2)) - 1;
            dayOfMonth = Integer.parseInt(matcher2.group(3));
            hourOfDay = Integer.parseInt(matcher2.group(4));
        }
        if (matcher3.find()) {
            selectedYear = Integer.parseInt(matcher3.group(1));
            monthIndex = Integer.parseInt(matcher3.group(2)) - 1;
            dayOfMonth = Integer.parseInt(matcher3.group(3));
        }
        if (matcher4.find()) {
            hourOfDay = Integer.parseInt(matcher4.group(1));
            minuteOfHour = Integer.parseInt(matcher4.group(2));
        }
    }

    public void setSelectType(int selectType) {
        // Only read when initWheels and buildTimeText run, so it must be set before initWheels.
        this.selectType = selectType;
    }

    public void setEmptyButtonVisible(boolean isVisible) {
        // Needs btnEmpty, so it must run after initViews.
        if (isVisible) {
            btnEmpty.setVisibility(View.VISIBLE);
        } else {
            btnEmpty.setVisibility(View.GONE);
        }
    }


    private UpdateCalendarInterface calendarInterface = new UpdateCalendarInterface() {
        @Override
        public void selectDay(int iYear, int iMonth, int iDay, boolean isCheckMode) {
            selectedDay = iDay;
        }

        @Override
        public void updateCalendar(int currentYear, int currentMonth) {

            // Called when the calendar shows a different month; the shown year and month become
            // the ones sent by the next button and by the query.
            ChoosePlayBackActivity.this.currentYear = currentYear;
            ChoosePlayBackActivity.this.currentMonth = currentMonth;

            // 重置已选择的日期
            selectedDay = 0;
            // Old record days and the old selection are cleared before the new query, so the next
            // button cannot accept a day from the previous month while the reply is pending.
            calendarView.mRecordTimeInfo.nDayBits.clear();
            calendarView.updateCalendar();
            // Without a device id no query is sent, and the calendar stays empty.
            if (TextUtils.isEmpty(did)) {
                return;
            }
            queryRecordInfo(ChoosePlayBackActivity.this.currentYear, ChoosePlayBackActivity.this.currentMonth);
        }
    };
}
