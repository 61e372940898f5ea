/*
 * Shows the alarm records kept in a per-account text file for one device, lets the user delete
 * them one at a time or in bulk, and hands off to live view or playback by finishing with a result
 * code. initData reads the device id from the intent, wires the listeners and calls loadAlarms,
 * which parses each "&"-separated line into an AlarmItem, keeps only those for alarmDid and sorts
 * them newest first. AlarmAdapter renders alarmItems directly. The edit button flips normalMode
 * and every item's selected flag, which switches each row icon between a checkbox backed by
 * checkedMap and a button that opens a live/playback dialog. Playback passes its target through
 * public static fields that are written before finish(), so they hold the target when result 102
 * is delivered.
 */
package com.megvii.cubelive.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.DensityUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.util.RecordFileWriter;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.view.FavoriteDialog;
import com.megvii.cubelive.widget.XListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlarmDidActivity extends BaseActivity implements View.OnClickListener, XListView.XListViewListener {

    /**
     * Playback target fields: finishWithPlayback overwrites all six, and because they are static
     * they outlive this activity instance; month is 1-based, matching the +1 applied to
     * Calendar.MONTH in the fallback path.
     */
    public static int year = 2017;
    public static int month = 9;
    public static int day = 1;
    public static int hour = 13;
    public static int minute = 50;
    public static int second = 0;
    /**
     * Also serves as the device filter in loadAlarms; initData replaces the initial value with the
     * intent extra.
     */
    public static String alarmDid = "BZWYZN-023604-MLMPR";
    public static int channelIndex = 0;
    /**
     * Only finishWithPlayback sets this, and nothing in this class sets it back to false.
     */
    public static boolean playbackRequested = false;
    private final static int MSG_REFRESH = 1004;
    private ImageView ivLeftBack, ivRightBack;
    private Button subButton;
    private TextView titleText;
    private XListView listView;
    private AlarmAdapter adapter;
    /**
     * 列表无数据布局
     */
    private LinearLayout noDataLayout;
    /**
     * ListView布局
     */
    private LinearLayout listLayout;
    /**
     * Holds the select-all and delete buttons and is visible only while edit mode is on.
     */
    private LinearLayout deleteLayout;
    private Button selectAllButton;
    private Button selectDeleteButton;
    /**
     * Backing list for the adapter; the integer keys in adapter.checkedMap are indices into this
     * list.
     */
    List<AlarmItem> alarmItems = new ArrayList<>();
    /**
     * Counts finished refreshes so that every third one shows a fixed message instead of a
     * timestamp.
     */
    private int refreshCount = 0;
    /**
     * True while rows offer live/playback actions, false in edit mode; the AlarmItem constructor
     * also reads it.
     */
    private boolean normalMode = true;
    /**
     * Decides whether the next press of the select-all button ticks or unticks every row.
     */
    private boolean canSelectAll = true;
    private NetworkStateHelper networkHelper = null;
    /**
     * Ends the pull-to-refresh animation once the delayed message from onRefresh arrives.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH:
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    refreshCount++;
                    // For example, refreshes one and two show the current time, the third shows
                    // R.string.push_alarm_most and resets the counter to 0.
                    if (refreshCount % 3 == 0) {
                        listView.setRefreshTime(getString(R.string.push_alarm_most));
                        refreshCount = 0;
                    } else {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        listView.setRefreshTime(format.format(new Date()));
                    }
                    break;
            }
        }
    };

    /**
     * Rebuilds alarmItems from scratch by reading the whole record file for the stored account;
     * each line is expected to be id&title&time&deviceId&channel.
     */
    private void loadAlarms() {
        alarmItems.clear();
        String records = RecordFileWriter.readAll(this, RecordFileWriter.alarmTag + AccountStore.getStoredAccount() + ".txt");
        String[] result = records.split("\n");
        for (int i = 0; i < result.length; ++i) {
            AlarmItem item = new AlarmItem(result[i]);
            // A line that does not split into exactly five fields leaves every field null and is
            // skipped here, as is an empty trailing line.
            if (item.id == null || item.time == null || item.title == null || item.deviceId == null || item.channel == null) {
                continue;
            }
            if (alarmDid.equals(item.deviceId)) {
                // A second AlarmItem is parsed from the same line instead of reusing item; both
                // parse identically and both take selected from normalMode.
                alarmItems.add(new AlarmItem(result[i]));
            }
        }
        if (alarmItems.size() > 0) {
            // compareTo orders by parsed time descending, so the newest alarm ends up at index 0.
            Collections.sort(alarmItems);
        }
    }

    @Override
    public void initData() {
        // This must run before loadAlarms, because the filter in loadAlarms compares against
        // alarmDid.
        alarmDid = getIntent().getStringExtra("alarm_did");
        networkHelper = new NetworkStateHelper(this);
        ivLeftBack.setOnClickListener(this);
        ivRightBack.setOnClickListener(this);
        subButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        selectDeleteButton.setOnClickListener(this);
        ivLeftBack.setImageResource(R.drawable.top_back_left_selector);
        ivRightBack.setBackgroundResource(R.drawable.images_edit_selector);
        titleText.setText(getString(R.string.push_alarm));
        titleText.setOnClickListener(this);
        // Only pull-to-refresh is enabled; load-more is off because loadAlarms already reads the
        // entire file.
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setAutoLoadEnable(false);
        listView.setXListViewListener(this);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        listView.setRefreshTime(format.format(new Date()));
        // Records are loaded before the adapter is attached, so the first getCount already sees
        // them.
        loadAlarms();
        adapter = new AlarmAdapter(AlarmDidActivity.this);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, final int position, long id) {
                // Deletion removes every line in the record file that starts with the item's id
                // followed by "&"; the trailing "&" keeps id "1" from also matching a line for id
                // "12".
                new AlertDialog.Builder(AlarmDidActivity.this)
                        .setMessage(getText(R.string.my_file_management_delect_tip))
                        .setTitle(getText(R.string.tips_warning))
                        .setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // list positions are offset by one for the pull-to-refresh header
                                RecordFileWriter.removeLinesWithPrefix(AlarmDidActivity.this, RecordFileWriter.alarmTag +
                                        AccountStore.getStoredAccount() + ".txt", alarmItems.get(position - 1).id + "&");
                                // The item is also removed from the in-memory list, so the file is
                                // not reread.
                                alarmItems.remove(position - 1);
                                Map<Integer, Boolean> shifted = new HashMap<>();
                                for (Map.Entry<Integer, Boolean> entry : adapter.checkedMap.entrySet()) {
                                    int key = entry.getKey();
                                    if (key < position - 1) {
                                        shifted.put(key, entry.getValue());
                                    } else if (key > position - 1) {
                                        shifted.put(key - 1, entry.getValue());
                                    }
                                }
                                adapter.checkedMap.clear();
                                adapter.checkedMap.putAll(shifted);
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                // Returns false, so the long press is not reported as consumed.
                return false;
            }
        });
    }

    @Override
    public void initViews() {
        // Finds the views used by initData; initData dereferences them, so this has to run first.
        ivLeftBack = (ImageView) findViewById(R.id.iv_left_back);
        ivRightBack = (ImageView) findViewById(R.id.iv_right_back);
        titleText = (TextView) findViewById(R.id.tv_top_title);
        subButton = (Button) findViewById(R.id.frag_alarm_sub);
        subButton.setVisibility(View.GONE);
        listView = (XListView) findViewById(R.id.frag_push_xlv);
        noDataLayout = (LinearLayout) findViewById(R.id.frag_alarm_nodata_layout);
        listLayout = (LinearLayout) findViewById(R.id.frag_alarm_lv_layout);
        deleteLayout = (LinearLayout) findViewById(R.id.frag_alarm_delete_layout);
        selectAllButton = (Button) findViewById(R.id.frag_alarm_select_all);
        selectDeleteButton = (Button) findViewById(R.id.frag_alarm_select_delete);
    }

    public void initListeners() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            case R.id.iv_right_back:
                // Leaving edit mode clears every selected flag and all ticks, so rows go back to
                // their action icons.
                if (!normalMode) {
                    for (int i = 0; i < alarmItems.size(); i++) {
                        alarmItems.get(i).selected = false;
                    }
                    adapter.notifyDataSetChanged();
                    normalMode = true;
                    adapter.checkedMap.clear();
                    canSelectAll = true;
                    ivRightBack.setBackgroundResource(R.drawable.images_edit_selector);
                    deleteLayout.setVisibility(View.GONE);
                } else {
                    // Entering edit mode marks every item selected, which makes getView draw a
                    // checkbox on each row.
                    for (int i = 0; i < alarmItems.size(); i++) {
                        alarmItems.get(i).selected = true;
                    }
                    adapter.notifyDataSetChanged();
                    normalMode = false;
                    ivRightBack.setBackgroundResource(R.drawable.image_cancel);
                    deleteLayout.setVisibility(View.VISIBLE);
                    subButton.setVisibility(View.GONE);
                }
                break;
            case R.id.frag_alarm_select_all:
                // The first press ticks indices 0 to size-1 and the next press unticks them,
                // alternating through canSelectAll.
                if (canSelectAll) {
                    for (int i = 0; i < alarmItems.size(); i++) {
                        adapter.checkedMap.put(i, true);
                    }
                    canSelectAll = false;
                } else {
                    for (int i = 0; i < alarmItems.size(); i++) {
                        adapter.checkedMap.put(i, false);
                    }
                    canSelectAll = true;
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.frag_alarm_select_delete:
                new AlertDialog.Builder(this)
                        .setMessage(getText(R.string.my_file_management_delect_tip))
                        .setTitle(getText(R.string.tips_warning))
                        .setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // alarmItems is left untouched during this loop, so each checked
                                // key still indexes the item it was ticked for; records are
                                // removed from the file by id prefix.
                                for (Integer key : adapter.checkedMap.keySet()) {
                                    if (adapter.checkedMap.get(key)) {
                                        String uid = alarmItems.get(key).id;
                                        RecordFileWriter.removeLinesWithPrefix(AlarmDidActivity.this, RecordFileWriter.alarmTag +
                                                AccountStore.getStoredAccount() + ".txt", uid + "&");
                                    }
                                }
                                // The list is reloaded from the file after the deletions, and then
                                // every remaining index is reset to unticked.
                                loadAlarms();
                                adapter.checkedMap.clear();
                                for (int i = 0; i < alarmItems.size(); i++) {
                                    adapter.checkedMap.put(i, false);
                                }
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Ticks are cleared because the reload may change which item sits at each index; items
        // rebuilt during edit mode come back selected via the AlarmItem constructor.
        adapter.checkedMap.clear();
        loadAlarms();
        if (!normalMode) {
            canSelectAll = true;
        }
        adapter.notifyDataSetChanged();
        // MSG_REFRESH arrives after 1200 ms and stops the refresh animation.
        refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH, 1200);
    }

    /**
     * One parsed record line; selected only means the row is drawn in checkbox mode, while whether
     * it is ticked lives in AlarmAdapter.checkedMap.
     */
    class AlarmItem implements Comparable<AlarmItem> {
        public String id;
        public String title;
        public String time;
        public String deviceId;
        public String channel;
        public boolean selected;

        public AlarmItem(String src) {
            String[] elements = src.split("&");
            // Exactly five fields are required, so a title containing "&" yields six fields and
            // leaves every field null.
            if (elements.length == 5) {
                id = elements[0];
                title = elements[1];
                time = elements[2];
                deviceId = elements[3];
                channel = elements[4];
            }
            // Items created while edit mode is on start in checkbox mode.
            if (!normalMode)
                selected = true;
        }

        @Override
        public int compareTo(@NonNull AlarmItem another) {
            long time1 = 0;
            long time2 = 0;
            try {
                time1 = Long.parseLong(toTimeMillis(time));
                time2 = Long.parseLong(toTimeMillis(another.time));
            } catch (ParseException exp) {
                LogUtil.reportException(exp);
            }
            if (time1 < time2) {
                return 1;
            } else if (time1 > time2) {
                return -1;
            }
            return 0;
        }
    }

    class AlarmAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * Keys are indices into alarmItems and values say whether that row is ticked; a missing
         * key counts as unticked.
         */
        private Map<Integer, Boolean> checkedMap = new HashMap<>();

        public AlarmAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return alarmItems.size();
        }

        @Override
        public Object getItem(int i) {
            return alarmItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the position itself.
            return i;
        }

        /**
         * Rows are recycled through the AlarmViewHolder tag, so the title, icon background, click
         * listener and selected state are all reassigned on every call.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final AlarmItem item = alarmItems.get(position);
            DeviceInfo device = FList.getInstance().getDeviceInfoById(item.deviceId);
            final AlarmViewHolder holder;
            if (view == null) {
                holder = new AlarmViewHolder();
                view = inflater.inflate(R.layout.item_listview_alarm, null);
                holder.titleView = (TextView) view.findViewById(R.id.item_alarm_title);
                holder.timeView = (TextView) view.findViewById(R.id.item_alarm_time);
                holder.iconView = (ImageView) view.findViewById(R.id.item_alarm_iv);
                view.setTag(holder);
            } else holder = (AlarmViewHolder) view.getTag();
            // Final copy so the anonymous click listener below can capture it.
            final DeviceInfo finalDevice = device;
            if (device != null) {
                // The title gets the device nickname in brackets only when FList knows the device
                // id.
                holder.titleView.setText("[" + device.getNickName() + "] " + item.title);
            } else {
                holder.titleView.setText(item.title);
            }
            holder.timeView.setText(item.time);
            if (item.selected) {
                holder.iconView.setBackgroundResource(R.drawable.sub_selector);
                holder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap flips both the view's selected state and the map entry for this
                        // index.
                        if (checkedMap.get(position) != null && checkedMap.get(position)) {
                            holder.iconView.setSelected(false);
                            checkedMap.put(position, false);
                        } else {
                            holder.iconView.setSelected(true);
                            checkedMap.put(position, true);
                        }
                    }
                });
                // The selected state is restored from the map because a recycled view may still
                // show another row's tick.
                if (checkedMap.get(position) != null && checkedMap.get(position)) {
                    holder.iconView.setSelected(true);
                } else {
                    holder.iconView.setSelected(false);
                }
            } else {
                holder.iconView.setBackgroundResource(R.drawable.item_alarm_iv);
                holder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action dialog opens only for a known device whose getStatus() is 1;
                        // otherwise the offline toast is shown.
                        if (finalDevice != null && finalDevice.getStatus() == 1) {
                            final FavoriteDialog dialog = new FavoriteDialog(AlarmDidActivity.this, R.style.CommonDialogStyle, R.layout.dialog_alarm);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setCancelable(true);
                            dialog.show();
                            Window window = dialog.getWindow();
                            WindowManager.LayoutParams params = window.getAttributes();
                            // The width is set after show(), once the dialog window exists, and
                            // then applied through setAttributes below.
                            params.width = DensityUtil.dp2px(AlarmDidActivity.this, 200.0F);
                            TextView alarmContent = (TextView) dialog.findViewById(R.id.dialog_alarm_content);
                            alarmContent.setText("[" + finalDevice.getNickName() + "] " + alarmItems.get(position).title);
                            dialog.getWindow().setAttributes(params);
                            dialog.findViewById(R.id.dialog_alarm_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.dialog_alarm_live).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Live view always opens channel index 0, whatever
                                    // item.channel holds.
                                    openLive(item.deviceId, 0, "test");
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.dialog_alarm_playback).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Stored channels are 1-based, so a record with channel "2"
                                    // requests channel index 1.
                                    finishWithPlayback(item.deviceId, Integer.parseInt(item.channel) - 1, item.time);
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            ToastUtil.showToast(AlarmDidActivity.this, getString(R.string.device_playback_device_offline));
                        }
                    }
                });
            }
            return view;
        }

        /**
         * Caches the three row views so getView skips findViewById on recycled rows.
         */
        class AlarmViewHolder {
            public TextView titleView;
            public TextView timeView;
            public ImageView iconView;
        }
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        // Inflates the layout whose ids initViews looks up.
        setContentView(R.layout.fragment_alarm);
    }

    /**
     * Replaces FList's live-view list with a single ChannelInfo, labels it with the 1-based
     * channel number (index 0 becomes the channel string followed by " 1"), then finishes with
     * result 101.
     */
    final void openLive(String Did, int ChannelIndex, String deviceName) {
        FList.getInstance().clearLiveViews();
        String channelName = String.format("%s %d", getString(R.string.device_mycollect_channel), ChannelIndex + 1);
        FList.getInstance().addLiveViewData(new ChannelInfo(Did, ChannelIndex, false, channelName, deviceName, ChannelIndex + 1));
        FList.getInstance().setDeviceMenegment(true);
        Intent data = new Intent();
        setResult(101, data);
        finish();
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and returns the epoch milliseconds as
     * a decimal string, which compareTo parses back into a long.
     */
    public static String toTimeMillis(String value) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = format.parse(value);
        return String.valueOf(date.getTime());
    }

    /**
     * Splits pushTime on the space, then on "-" and ":"; for example a time part "08:05:30" gives
     * hour 8, minute 5, second 30. Any failure falls back to today's date at midnight.
     */
    final void finishWithPlayback(String Did, int ChannelIndex, String pushTime) {
        try {
            year = Integer.parseInt(pushTime.split(" ")[0].split("-")[0]);
            month = Integer.parseInt(pushTime.split(" ")[0].split("-")[1]);
            day = Integer.parseInt(pushTime.split(" ")[0].split("-")[2]);
            hour = Integer.parseInt(pushTime.split(" ")[1].split(":")[0]);
            minute = Integer.parseInt(pushTime.split(" ")[1].split(":")[1]);
            second = Integer.parseInt(pushTime.split(" ")[1].split(":")[2]);
        } catch (Exception exp) {
            LogUtil.reportException(exp);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so 1 is added to match the parsed month.
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DATE);
            hour = 0;
            minute = 0;
            second = 0;
        }
        // The static target is written before setResult and finish, so it is already in place when
        // result 102 is delivered.
        alarmDid = Did;
        channelIndex = ChannelIndex;
        playbackRequested = true;
        Intent data = new Intent();
        setResult(102, data);
        finish();
    }
}
