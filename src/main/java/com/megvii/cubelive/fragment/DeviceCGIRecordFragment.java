/*
 * Edits one device channel's weekly recording schedule as a grid of 24 hour rows by 8 columns,
 * where column 0 holds hour labels and columns 1 to 7 hold Sunday to Saturday. initViews sends a
 * GET command through DevicesManage and shows a loading dialog with a 10-second timeout. The reply
 * arrives as a broadcast, and its XML fills the shared slotTypes map that the grid adapter draws.
 * The user sets a mode, paints cells, rows or whole days, and can pick a stream type. On save the
 * map is encoded back into per-day strings on the schedule object, and that object is sent as an
 * XML PUT. setDeviceIndex must be called before initViews, and the schedule must have loaded
 * before saving or tapping the quality icons, because schedule stays null until then.
 */
package com.megvii.cubelive.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.activity.HVRChannelsActivity;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.RECORD_SCHEDULE;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the activity's ConfigSaver, and its save hook opens a channel picker instead of
 * sending anything.
 */
public class DeviceCGIRecordFragment extends BaseFragment implements View.OnClickListener, DeviceConfigActivity.ConfigSaver {
    private GridView timeGrid;
    private SlotGridAdapter timeGridAdapter;
    private GridView weekGrid;
    private ArrayAdapter<String> weekAdapter;
    private Button saveButton;

    private LinearLayout ipcLayout;
    private RelativeLayout timerLayout;
    private RelativeLayout alarmLayout;
    private RelativeLayout activeLayout;
    private RelativeLayout disableLayout;
    private ImageView timerIcon;
    private ImageView alarmIcon;
    private ImageView activeIcon;
    private ImageView disableIcon;
    private ImageView hdIcon;
    private ImageView sdIcon;

    /**
     * The only message the timeout handler reacts to.
     */
    private static final int MSG_TIMEOUT = 0;

    public static final String VALUE_OK = "ok";
    public static final String MODE_TIMER = "timer";
    public static final String MODE_ALARM = "alarm";
    public static final String MODE_ACTIVE = "active";
    public static final String MODE_DISABLE = "disable";

    public static final String STREAM_MAIN_TYPE = "mainstream";
    public static final String STREAM_SUB_TYPE = "firstsubstream";
    public static final String STREAM_MAIN_KEY = "main";
    public static final String STREAM_SUB_KEY = "sub";
    public static final String STREAM_HD_SUB_KEY = "hdsub";

    /**
     * Passed as the tag argument to cmd902, while the channel-specific path is built separately
     * from channelNo.
     */
    private static final String CMD_GET_SCHEDULE = "GET /Record/1/RecordSchedule";
    private static final String SCHEDULE_TAG = "RecordSchedule";
    private static final String CMD_PUT_SCHEDULE = "PUT /Record/1/RecordSchedule";
    /**
     * A ResponseStatus whose requestURL contains this suffix is taken as the answer to a schedule
     * PUT.
     */
    private static final String SCHEDULE_PATH_SUFFIX = "/RecordSchedule";

    private List<String> weekNames = new ArrayList<String>();
    private List<TimeSlot> entryList;
    /**
     * Maps a day index from 0 (Sunday) to 6 to that day's TimeBlock string, which is then decoded
     * into grid column index + 1.
     */
    private Map<Integer, String> dayBlocks = new HashMap<>();
    /**
     * The mode painted onto cells by every grid click; it starts as disable, which matches the
     * icon made visible in initViews.
     */
    private String recordMode = MODE_DISABLE;
    /**
     * Null until the first schedule reply is parsed; save and the quality icons dereference it.
     */
    private RECORD_SCHEDULE schedule;
    /**
     * When non-empty, overrides schedule.StreamType at save time.
     */
    private String selectedStream = "";
    /**
     * Index into FList, used by initViews to find the device.
     */
    private int deviceIndex;
    private DeviceInfo device;
    private String extraParam = "";
    private Dialog loadingDialog;
    /**
     * The timeout handler branches on this being null.
     */
    private Dialog secondaryDialog;
    private int channelSize;
    /**
     * Channel number as a decimal string, starting at "1"; save() turns it into a zero-based index
     * for the picker.
     */
    private String channelNo = "1";

    /**
     * Handles both reply kinds for this screen: the schedule returned by GET and the status
     * returned by PUT.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String http = intent.getStringExtra("http");
                    intent.getStringExtra("tag");
                    String deviceId = intent.getStringExtra("deviceId");
                    // Replies for other devices, or with no deviceId, are ignored because the
                    // action is shared.
                    if (deviceId == null || !deviceId.equals(device.getDid())) {
                        return;
                    }
                    // A response that is not a success closes the dialog, shows an unsupported
                    // toast and finishes the host activity.
                    if (!HttpResponseParser.isSuccessResponse(http)) {
                        AppHelper.dismissDialog(loadingDialog);
                        ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                        activity.finish();
                        return;
                    }

                    // The root element name of the XML body decides whether this is schedule data
                    // or a status reply; a body with no root name is dropped.
                    String rootName = HttpResponseParser.parseRootElementName(HttpResponseParser.extractBody(http));
                    if (rootName == null) {
                        return;
                    }
                    // The match is a substring check, so any root name containing RecordSchedule
                    // is treated as schedule data.
                    if (rootName.contains(SCHEDULE_TAG)) {
                        AppHelper.dismissDialog(loadingDialog);
                        schedule = XmlConfigParser.parseRecordSchedule(HttpResponseParser.extractBody(http));
                        // If the XML cannot be parsed, the screen is closed, because nothing can
                        // be edited without a schedule.
                        if (schedule == null) {
                            ToastUtil.showToast(activity, getString(R.string.common_param_error));
                            activity.finish();
                            return;
                        }

                        updateStreamIcons();

                        // TimeBlock_0 is Sunday and lands in column 1, following the same day
                        // numbering that buildScheduleJson writes back.
                        dayBlocks.put(0, schedule.TimeBlock_0);
                        dayBlocks.put(1, schedule.TimeBlock_1);
                        dayBlocks.put(2, schedule.TimeBlock_2);
                        dayBlocks.put(3, schedule.TimeBlock_3);
                        dayBlocks.put(4, schedule.TimeBlock_4);
                        dayBlocks.put(5, schedule.TimeBlock_5);
                        dayBlocks.put(6, schedule.TimeBlock_6);
                        Iterator iterator = dayBlocks.entrySet().iterator();
                        // Each block overwrites only the cells it encodes. Cells already in
                        // slotTypes that it does not cover keep their earlier value.
                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            applySlotString((int) entry.getKey(), (String) entry.getValue());
                        }
                        // The map was changed directly, so the grid must be told to redraw.
                        timeGridAdapter.notifyDataSetChanged();
                    } else if (rootName.contains("ResponseStatus")) {
                        RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(HttpResponseParser.extractBody(http));
                        // Only statuses for the schedule path are handled here; statusCode "0"
                        // counts as success and any other value as failure.
                        if (status.requestURL.contains(SCHEDULE_PATH_SUFFIX)) {
                            AppHelper.dismissDialog(loadingDialog);
                            if ("0".equals(status.statusCode)) {
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                            } else {
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                            }
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Fills weekNames with an "all" entry followed by Sunday to Saturday, so week-grid positions 1
     * to 7 match the time-grid columns. It is called once from initViews; calling it again would
     * append duplicate labels.
     */
    private void loadWeekNames() {
        weekNames.add(getString(R.string.record_all));
        weekNames.add(getString(R.string.Sun));
        weekNames.add(getString(R.string.Mon));
        weekNames.add(getString(R.string.Tue));
        weekNames.add(getString(R.string.Wed));
        weekNames.add(getString(R.string.Thu));
        weekNames.add(getString(R.string.Fri));
        weekNames.add(getString(R.string.Sat));

    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that built the fragment.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIMEOUT:
                    ToastUtil.showToast(activity, getString(R.string.channel_request_timeout));
                    // With no secondary dialog, the loading dialog is dismissed and the activity
                    // finished. Otherwise only the secondary dialog is closed.
                    if (secondaryDialog == null) {
                        AppHelper.dismissDialog(loadingDialog);
                        activity.finish();
                    } else {
                        AppHelper.dismissDialog(secondaryDialog);
                    }
                    break;
            }
        }
    };
    /**
     * Posted 10 s after each request. It only raises the timeout if the loading dialog is still
     * showing, so a reply that dismissed the dialog turns it into a no-op.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog.isShowing()) {
                timeoutHandler.sendEmptyMessage(MSG_TIMEOUT);
            }
        }
    };
    /**
     * Groups the painted cells by column (position % 8), where 1 is Sunday and 7 is Saturday;
     * column 0 (the labels) falls through the switch. Each day is sorted, encoded, stored into
     * schedule.TimeBlock_0..6, and also returned as a JSON array of day/time pairs. For example,
     * position 17 gives 17 % 8 = 1, so Sunday, at hour 17 / 8 = 2.
     */
    private String buildScheduleJson() {
        List<TimeSlot> sun = new ArrayList<TimeSlot>();
        List<TimeSlot> mon = new ArrayList<TimeSlot>();
        List<TimeSlot> tue = new ArrayList<TimeSlot>();
        List<TimeSlot> wed = new ArrayList<TimeSlot>();
        List<TimeSlot> thu = new ArrayList<TimeSlot>();
        List<TimeSlot> fri = new ArrayList<TimeSlot>();
        List<TimeSlot> sat = new ArrayList<TimeSlot>();
        Map<Integer, String> maps = timeGridAdapter.slotTypes;
        // Only positions present in slotTypes are encoded. A day reaches the full 48 characters
        // only when all 24 of its hours are in the map; otherwise its string is shorter.
        Iterator iterator = maps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            int position = (int) entry.getKey();
            switch (position % 8) {
                case 1: {
                    TimeSlot ts = new TimeSlot();
                    ts.position = position;
                    ts.type = (String) entry.getValue();
                    sun.add(ts);
                    break;
                }
                case 2: {
                    TimeSlot ts = new TimeSlot();
                    ts.position = position;
                    ts.type = (String) entry.getValue();
                    mon.add(ts);
                    break;
                }
                case 3: {
                    TimeSlot ts = new TimeSlot();
                    ts.position = position;
                    ts.type = (String) entry.getValue();
                    tue.add(ts);
                    break;
                }
                case 4: {
                    TimeSlot ts = new TimeSlot();
                    ts.position = position;
                    ts.type = (String) entry.getValue();
                    wed.add(ts);
                    break;
                }
                case 5: {
                    TimeSlot ts = new TimeSlot();
                    ts.position = position;
                    ts.type = (String) entry.getValue();
                    thu.add(ts);
                    break;
                }
                case 6: {
                    TimeSlot ts = new TimeSlot();
                    ts.position = position;
                    ts.type = (String) entry.getValue();
                    fri.add(ts);
                    break;
                }
                case 7: {
                    TimeSlot ts = new TimeSlot();
                    ts.position = position;
                    ts.type = (String) entry.getValue();
                    sat.add(ts);
                    break;
                }
            }

        }

        // Positions are hour * 8 + column, so sorting by position puts each day's entries in hour
        // order, which is the order encodeSlots writes them.
        Collections.sort(sun);
        Collections.sort(mon);
        Collections.sort(tue);
        Collections.sort(wed);
        Collections.sort(thu);
        Collections.sort(fri);
        Collections.sort(sat);

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < sun.size(); i++) {
            Log.e("TAG,,",sun.get(i).toString());
            buffer.append(sun.get(i).type+sun.get(i).type);
        }

        String sun_time = encodeSlots(sun);
        String mon_time = encodeSlots(mon);
        String tue_time = encodeSlots(tue);
        String wed_time = encodeSlots(wed);
        String thu_time = encodeSlots(thu);
        String fri_time = encodeSlots(fri);
        String sat_time = encodeSlots(sat);
        // These fields are what PutXMLString serializes in onClick, so this write-back is what
        // carries the grid edits to the device.
        schedule.TimeBlock_0 = sun_time;
        schedule.TimeBlock_1 = mon_time;
        schedule.TimeBlock_2 = tue_time;
        schedule.TimeBlock_3 = wed_time;
        schedule.TimeBlock_4 = thu_time;
        schedule.TimeBlock_5 = fri_time;
        schedule.TimeBlock_6 = sat_time;
        JSONArray jsonArray = new JSONArray();
        JSONObject sun_json = new JSONObject();
        JSONObject mon_json = new JSONObject();
        JSONObject tue_json = new JSONObject();
        JSONObject wed_json = new JSONObject();
        JSONObject thu_json = new JSONObject();
        JSONObject fri_json = new JSONObject();
        JSONObject sat_json = new JSONObject();
        try {
            // The day numbers 0 to 6 match the TimeBlock indexes above, starting with Sunday at 0.
            sun_json.put("day", "0");
            sun_json.put("time", sun_time);

            mon_json.put("day", "1");
            mon_json.put("time", mon_time);

            tue_json.put("day", "2");
            tue_json.put("time", tue_time);

            wed_json.put("day", "3");
            wed_json.put("time", wed_time);

            thu_json.put("day", "4");
            thu_json.put("time", thu_time);

            fri_json.put("day", "5");
            fri_json.put("time", fri_time);

            sat_json.put("day", "6");
            sat_json.put("time", sat_time);

            jsonArray.put(sun_json);
            jsonArray.put(mon_json);
            jsonArray.put(tue_json);
            jsonArray.put(wed_json);
            jsonArray.put(thu_json);
            jsonArray.put(fri_json);
            jsonArray.put(sat_json);
        } catch (JSONException e) {
            LogUtil.reportException(e);
        }
        return jsonArray.toString();
    }
    /**
     * Registered on the host activity, and matched by the unregister call in onDestroy.
     */
    private void registerConfigReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        getActivity().registerReceiver(configReceiver, intentFilter);
    }

    /**
     * Shows exactly one mode check icon. A recordMode outside the four constants leaves the icons
     * as they are.
     */
    private void updateModeIcons() {
        if (MODE_TIMER.equals(recordMode)) {
            timerIcon.setVisibility(View.VISIBLE);
            alarmIcon.setVisibility(View.GONE);
            activeIcon.setVisibility(View.GONE);
            disableIcon.setVisibility(View.GONE);
        } else if (MODE_ALARM.equals(recordMode)) {
            timerIcon.setVisibility(View.GONE);
            alarmIcon.setVisibility(View.VISIBLE);
            activeIcon.setVisibility(View.GONE);
            disableIcon.setVisibility(View.GONE);
        } else if (MODE_ACTIVE.equals(recordMode)) {
            timerIcon.setVisibility(View.GONE);
            alarmIcon.setVisibility(View.GONE);
            activeIcon.setVisibility(View.VISIBLE);
            disableIcon.setVisibility(View.GONE);
        } else if (MODE_DISABLE.equals(recordMode)) {
            timerIcon.setVisibility(View.GONE);
            alarmIcon.setVisibility(View.GONE);
            activeIcon.setVisibility(View.GONE);
            disableIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only "main" and "sub" change the icons; any other StreamType leaves both backgrounds as they
     * were.
     */
    private void updateStreamIcons() {
        if (STREAM_MAIN_KEY.equals(schedule.StreamType)) {
            hdIcon.setBackgroundResource(R.drawable.image_choose);
            sdIcon.setBackgroundResource(R.drawable.image_not_chose);
        } else if (STREAM_SUB_KEY.equals(schedule.StreamType)) {
            hdIcon.setBackgroundResource(R.drawable.image_not_chose);
            sdIcon.setBackgroundResource(R.drawable.image_choose);
        }
    }

    /**
     * The order matters here. Week names are filled before the ArrayAdapter wraps the list, and
     * the receiver is registered before the GET is sent so the reply is not missed. The device is
     * looked up from deviceIndex before it is used.
     */
    @Override
    protected void initViews() {
        loadWeekNames();
        timeGridAdapter = new SlotGridAdapter(getActivity());
        timeGrid.setAdapter(timeGridAdapter);
        weekAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_grid_record_week, R.id.item_gv_record_week_tv, weekNames);
        weekGrid.setAdapter(weekAdapter);

        registerConfigReceiver();

        timerLayout.setOnClickListener(this);
        alarmLayout.setOnClickListener(this);
        activeLayout.setOnClickListener(this);
        disableLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        hdIcon.setOnClickListener(this);
        sdIcon.setOnClickListener(this);

        disableIcon.setVisibility(View.VISIBLE);

        // Position 0 ("all") paints every non-label cell from 0 to 191. Any other position paints
        // one column for 24 hours; for example, position 2 (Monday) paints 2, 10, …, 186.
        weekGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    for (int i = 0; i < 192; i++) {
                        if (i % 8 != 0) {
                            timeGridAdapter.slotTypes.put(i, recordMode);
                        }
                    }
                } else {
                    for (int i = 0; i < 24; i++) {
                        timeGridAdapter.slotTypes.put(position + 8 * i, recordMode);
                    }
                }
                timeGridAdapter.notifyDataSetChanged();
            }
        });

        device = FList.getInstance().get(deviceIndex);
        channelSize = device.getChannelSize();
        // The layout with the id dev_record_ipc_layout is shown only for single-channel devices.
        if (channelSize == 1) {
            ipcLayout.setVisibility(View.VISIBLE);
        }

        // The channel number is placed in the path so that picking another channel fetches its own
        // schedule.
        String httpCmd = "GET /Record/" + channelNo + "/RecordSchedule";
        DevicesManage.getInstance().cmd902(device.getDid(), httpCmd, CMD_GET_SCHEDULE);
        if (null == loadingDialog) {
            loadingDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            // The dialog cannot be cancelled, so it closes only through a reply, a failure or the
            // timeout.
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
        // The timeout is 10 seconds.
        timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
    }

    /**
     * Returns the index last passed to setDeviceIndex and has no side effects.
     */
    public int getDeviceIndex() {
        return deviceIndex;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the channel picker started by save(); a result without data is
        // ignored.
        if (requestCode == 1 && data != null) {
            int resultChannel = (int) data.getExtras().get("channel");
            // A new fetch starts only for a positive channel that differs from the current one;
            // reselecting the same channel does nothing.
            if (resultChannel > 0 && !channelNo.equals("" + resultChannel)) {
                channelNo = "" + resultChannel;
                String httpCmd = "GET /Record/" + channelNo + "/RecordSchedule";
                DevicesManage.getInstance().cmd902(device.getDid(), httpCmd, CMD_GET_SCHEDULE);
                loadingDialog.show();
                // The pending timeout is removed before a new one is posted, so an earlier
                // request's timer cannot cut this wait short.
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dev_record_save:
                // Called for its side effect of writing the grid into the schedule's TimeBlock
                // fields before the XML is built.
                buildScheduleJson();
                if (selectedStream.length() > 0) {
                    schedule.StreamType = selectedStream;
                }
                String xml = PutXMLString.getRecordScheXml(schedule);
                // A blank line (CRLF CRLF) separates the request line from the XML body, as in an
                // HTTP request.
                String httpCmd = "PUT /Record/" + channelNo + "/RecordSchedule\r\n\r\n" + xml;
                DevicesManage.getInstance().cmd902(device.getDid(), httpCmd, CMD_PUT_SCHEDULE);
                loadingDialog.show();
                // The status reply goes through the same receiver branch and dismisses the dialog;
                // otherwise the timeout fires after 10 s.
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
                break;
            case R.id.frag_record_timer:
                // Changing the mode does not repaint existing cells; it only affects later clicks.
                recordMode = MODE_TIMER;
                updateModeIcons();
                break;
            case R.id.frag_record_alarm:
                recordMode = MODE_ALARM;
                updateModeIcons();
                break;
            case R.id.frag_record_active:
                recordMode = MODE_ACTIVE;
                updateModeIcons();
                break;
            case R.id.frag_record_disable:
                recordMode = MODE_DISABLE;
                updateModeIcons();
                break;
            case R.id.frag_record_quality_HD_iv:
                // "main" and "sub" equal STREAM_MAIN_KEY and STREAM_SUB_KEY, which is why
                // updateStreamIcons picks them up. Both branches need schedule to be loaded.
                schedule.StreamType = "main";
                updateStreamIcons();
                break;
            case R.id.frag_record_quality_SD_iv:
                schedule.StreamType = "sub";
                updateStreamIcons();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (configReceiver != null) {
            // Unregisters from the same activity it was registered on in registerConfigReceiver.
            getActivity().unregisterReceiver(configReceiver);
        }
    }

    /**
     * Opens the channel picker instead of sending anything, passing channelSize as a string and a
     * zero-based index; for example, channelNo "3" gives index 2. The choice comes back through
     * onActivityResult with request code 1.
     */
    @Override
    public void save() {
        Intent intent = new Intent(activity, HVRChannelsActivity.class);
        intent.putExtra("channelSize", channelSize + "");
        intent.putExtra("index", Integer.parseInt(channelNo) - 1);
        startActivityForResult(intent, 1);
    }

    /**
     * Binds every view field; initViews uses them, so it must run after this.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_set_record, container, false);
        timeGrid = (GridView) contentView.findViewById(R.id.frag_record_gv);
        weekGrid = (GridView) contentView.findViewById(R.id.frag_record_gv_week);
        ipcLayout = (LinearLayout) contentView.findViewById(R.id.dev_record_ipc_layout);
        timerLayout = (RelativeLayout) contentView.findViewById(R.id.frag_record_timer);
        alarmLayout = (RelativeLayout) contentView.findViewById(R.id.frag_record_alarm);
        activeLayout = (RelativeLayout) contentView.findViewById(R.id.frag_record_active);
        disableLayout = (RelativeLayout) contentView.findViewById(R.id.frag_record_disable);
        timerIcon = (ImageView) contentView.findViewById(R.id.frag_record_timer_iv);
        alarmIcon = (ImageView) contentView.findViewById(R.id.frag_record_alarm_iv);
        activeIcon = (ImageView) contentView.findViewById(R.id.frag_record_active_iv);
        disableIcon = (ImageView) contentView.findViewById(R.id.frag_record_disable_iv);
        hdIcon = (ImageView) contentView.findViewById(R.id.frag_record_quality_HD_iv);
        sdIcon = (ImageView) contentView.findViewById(R.id.frag_record_quality_SD_iv);
        saveButton = (Button) contentView.findViewById(R.id.dev_record_save);
        return contentView;
    }

    // Each hour takes two characters of the block string; grid cells are hour * 8 + day + 1.
    private void applySlotString(int pos, String recordString) {
        // Only the first character of each two-character pair is read. '0' becomes disable, '1'
        // timer, '2' active and '3' alarm, and any other character leaves the cell unchanged. For
        // example, pos 1 with "001133" sets cell 2 to disable, cell 10 to timer and cell 18 to
        // alarm.
        int wStart = pos + 1;
        // A null block leaves the column untouched, and a trailing odd character is dropped by the
        // length / 2 bound.
        if (recordString != null) {
            char temp;
            for (int h = 0; h < recordString.length() / 2; h++) {
                temp = recordString.substring(h * 2, h * 2 + 1).charAt(0);
                if ('0' == temp) {
                    timeGridAdapter.slotTypes.put(h * 8 + wStart, MODE_DISABLE);
                } else if ('1' == temp) {
                    timeGridAdapter.slotTypes.put(h * 8 + wStart, MODE_TIMER);
                } else if ('2' == temp) {
                    timeGridAdapter.slotTypes.put(h * 8 + wStart, MODE_ACTIVE);
                } else if ('3' == temp) {
                    timeGridAdapter.slotTypes.put(h * 8 + wStart, MODE_ALARM);
                }
            }
        }
    }

    /**
     * Must be called before initViews, which reads FList at this index.
     */
    public void setDeviceIndex(int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    /**
     * One painted cell of a day, ordered by grid position only.
     */
    class TimeSlot implements Comparable<TimeSlot> {
        public int position;
        public String type;

        @Override
        public int compareTo(TimeSlot another) {
            return this.position < another.position ? -1 : (this.position > another.position ? 1 : 0);
        }

        @Override
        public String toString() {
            return "position:" + position + "/" + "type:" + type;
        }
    }

    /**
     * Reverses applySlotString, writing each slot as a doubled digit: timer "11", active "22",
     * alarm "33" and disable "00". A null or unknown type adds nothing, so [timer, alarm] gives
     * "1133".
     */
    private String encodeSlots(List<TimeSlot> slots) {
        StringBuffer blockBuilder = new StringBuffer();
        for (int i = 0; i < slots.size(); i++) {
            String type = slots.get(i).type;
            if (MODE_TIMER.equals(type)) {
                blockBuilder.append("11");
            } else if (MODE_ALARM.equals(type)) {
                blockBuilder.append("33");
            } else if (MODE_ACTIVE.equals(type)) {
                blockBuilder.append("22");
            } else if (MODE_DISABLE.equals(type)) {
                blockBuilder.append("00");
            }
        }
        return blockBuilder.toString();
    }

    /**
     * Draws the 192 cells in row-major order, 8 per row. Cells whose position is a multiple of 8
     * are hour labels; the rest are colored by their entry in slotTypes.
     */
    private class SlotGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SlotGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keyed by grid position and shared with the fragment. It is written by applySlotString,
         * the week grid, row labels and cell taps, and read by buildScheduleJson. A missing key
         * draws as white.
         */
        public Map<Integer, String> slotTypes = new HashMap<>();

        @Override
        public int getCount() {
            return 24 * 8;
        }

        @Override
        public Object getItem(int position) {
            // Items carry no data beyond their position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views keep their holder in the tag. Because a recycled view may now show a
            // different position, its visibility, background and listeners are all reset on every
            // bind.
            final SlotViewHolder holder1;
            if (convertView == null) {
                holder1 = new SlotViewHolder();
                convertView = inflater.inflate(R.layout.item_grid_record, null);
                holder1.label = (TextView) convertView.findViewById(R.id.item_gv_record_tv);
                holder1.block = (ImageView) convertView.findViewById(R.id.item_gv_record_iv);
                convertView.setTag(holder1);
            } else {
                holder1 = (SlotViewHolder) convertView.getTag();
            }
            if (position % 8 == 0) {
                holder1.label.setVisibility(View.VISIBLE);
                holder1.block.setVisibility(View.GONE);
                // The row number is the hour, zero-padded below 10: position 72 gives 9 and
                // "09:00", while position 80 gives "10:00".
                int h = position / 8;
                if (h > 9) {
                    holder1.label.setText(h + ":00");

                } else {
                    holder1.label.setText("0" + h + ":00");
                }
                holder1.label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tapping a label paints the cells that follow it with the current
                        // recordMode and then redraws the whole grid.
                        for (int i = position + 1; i < position + 9; i++) {
                            slotTypes.put(i, recordMode);
                        }

                        notifyDataSetChanged();
                    }
                });
            } else {
                holder1.label.setVisibility(View.GONE);
                holder1.block.setVisibility(View.VISIBLE);
                // White is set first so that a recycled cell with no map entry does not keep the
                // color from its earlier position.
                holder1.block.setBackgroundResource(R.color.white);
                if (slotTypes.get(position) != null) {
                    String type = slotTypes.get(position);
                    if (MODE_TIMER.equals(type)) {
                        holder1.block.setBackgroundResource(R.color.colorPrimary);
                    } else if (MODE_ALARM.equals(type)) {
                        holder1.block.setBackgroundResource(R.color.colorAccent);
                    } else if (MODE_ACTIVE.equals(type)) {
                        holder1.block.setBackgroundResource(R.color.window_frame_selected_color);
                    } else if (MODE_DISABLE.equals(type)) {
                        holder1.block.setBackgroundResource(R.color.white);
                    }
                }
                // A tap colors the cell at once and records it in the map without a full redraw;
                // the next bind draws the same color from slotTypes.
                holder1.block.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (MODE_TIMER.equals(recordMode)) {
                            holder1.block.setBackgroundResource(R.color.colorPrimary);
                        } else if (MODE_ALARM.equals(recordMode)) {
                            holder1.block.setBackgroundResource(R.color.colorAccent);
                        } else if (MODE_ACTIVE.equals(recordMode)) {
                            holder1.block.setBackgroundResource(R.color.window_frame_selected_color);
                        } else if (MODE_DISABLE.equals(recordMode)) {
                            holder1.block.setBackgroundResource(R.color.white);
                        }
                        slotTypes.put(position, recordMode);

                    }
                });


            }

            return convertView;
        }

        /**
         * Caches the label and block views of one grid item so getView can skip findViewById on
         * reuse.
         */
        class SlotViewHolder {
            public TextView label;
            public ImageView block;
        }
    }

}
