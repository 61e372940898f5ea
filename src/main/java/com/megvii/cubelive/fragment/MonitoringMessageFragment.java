/*
 * Shows the alarm push-message list and lets the user narrow it by a date range, a set of alarm
 * types and a set of source devices. Each filter has a drop-down panel; pressing its OK button
 * copies the panel's selection into fields, and loadData folds those fields into one
 * DevPushInfoFilterInfo, queries PushInfoDb on a pool thread and posts the result back to the
 * list. A broadcast receiver redraws rows when image downloads finish, and preloadVisibleItems
 * queues downloads for the rows on screen. MainActivity fields are shared both ways: gotoMessage
 * asks for a full filter reset, messagePushInfo selects the row to scroll to, and
 * chooseDevPushInfo carries a tapped row to another page.
 */
package com.megvii.cubelive.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.adapter.MonitoringMessageAdapter;
import com.megvii.cubelive.adapter.MsgFilterDevAdapter;
import com.megvii.cubelive.adapter.MsgFilterTypeAdapter;
import com.megvii.cubelive.bean.DevPushInfo;
import com.megvii.cubelive.bean.DevPushInfoFilterInfo;
import com.megvii.cubelive.push.db.PushInfoDb;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.DateUtils;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ThreadPoolManager;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.download.DownloadTaskManager;
import com.megvii.cubelive.rxbus.RxBus;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.Decoration.SpaceItemDecoration;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 智能警报消息页面
 */
public class MonitoringMessageFragment extends BaseFragment implements View.OnClickListener {
    private final static String TAG = "MonitoringMessageActivity";

    /**
     * 86,400,000 ms; added to the end date so that a range ending at midnight of the chosen day
     * also covers the rest of that day.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Keys passed to toggleFilterPanel to choose the date, type or device panel.
     */
    private static final int TYPE_DAY = 0;
    private static final int TYPE_TYPE = 1;
    private static final int TYPE_SOURCE = 2;

    private ImageView backButton;  // 返回按钮
    private TextView titleView;  // 标题

    private SwipeRecyclerView messageList;// 消息列表
    private MonitoringMessageAdapter messageAdapter; // 消息列表适配器

    private SwipeRefreshLayout refreshLayout;// 下拉刷新
    private FrameLayout emptyView; // 空视图
    private FrameLayout loadingView; // 加载

    /**
     * Rebuilt each time the matching date text is tapped, so they always open on the date that
     * text currently holds.
     */
    private TimePickerView startTimePicker;
    private TimePickerView endTimePicker;

    private TextView dayFilterText;
    private ImageView dayFilterArrow;
    private TextView startTimeText;
    private TextView endTimeText;
    private FrameLayout dateResetButton;
    private FrameLayout dateOkButton;

    private RelativeLayout typeFilterRow;
    private TextView typeFilterText;
    private ImageView typeFilterArrow;
    private FrameLayout typeResetButton;
    private FrameLayout typeOkButton;

    private RelativeLayout sourceFilterRow;
    private TextView sourceFilterText;
    private ImageView sourceFilterArrow;

    private FrameLayout devResetButton;
    private FrameLayout devOkButton;
    private RecyclerView devFilterList;
    private MsgFilterDevAdapter devFilterAdapter;

    private FrameLayout dateOutsideMask; // 时间过滤布局之外的区域
    private FrameLayout typeOutsideMask; // 类型过滤布局之外的区域
    private LinearLayout dateFilterPanel;
    private LinearLayout typeFilterPanel;
    private RecyclerView typeFilterList;// 类型过滤列表
    private RelativeLayout dayFilterRow;
    private RelativeLayout devFilterPanel;

    /**
     * -1 in both means no date bound; the date OK handler sets both or neither.
     */
    private long startTimeMillis = -1; // 开始时间
    private long endTimeMillis = -1; // 结束时间
    /**
     * Replaced by the type adapter's selection only when the type OK button is pressed.
     */
    private List<Integer> chosenTypeList = new ArrayList<>(); // 已选择的警报类型列表
    /**
     * Replaced by the device adapter's selection only when the device OK button is pressed.
     */
    private Map<String, List<Integer>> chosenSourceMap = new HashMap<>(); // 已选择的设备源
    /**
     * Codes offered in the type panel; filled in initTypeFilterView.
     */
    private List<Integer> defaultTypeList = new ArrayList<>(); // 默认的警报类型
    private MsgFilterTypeAdapter typeFilterAdapter;

    /**
     * Null until the first query finishes; assigned on the UI thread and read by item clicks,
     * preloading and the empty-state check.
     */
    private List<DevPushInfo> pushInfoList; // 警报列表
    /**
     * Created on the first query and then reused, with its fields overwritten before each later
     * query.
     */
    private DevPushInfoFilterInfo filterInfo; // 过滤条件

    /**
     * Mirrors the last value given to onHiddenChanged so the receiver can skip work while the page
     * is hidden.
     */
    private boolean hidden = false;

    /**
     * Registered for many actions, but only the image-download-finished action changes anything
     * here; the others fall through the switch.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (hidden) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                // A finished original or HD image download may belong to any visible row, so the
                // whole list is redrawn; a failure is only logged.
                case "com.welteren.gcd10000.REMOTE_IMAGE_DOWNLOAD_FINISH":// 原图下载、高清图下载结束
                    try {
                        messageAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        LogUtil.reportException(e);
                    }
                    break;
            }
        }
    };

    /**
     * Builds the page: hides the main bottom tabs, wires the message list, pull-to-refresh and
     * scroll preloading, then looks up all three filter panels. initViews reads the views found
     * here, so this must run first.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.GONE);
        // 智能警报消息
        View view = inflater.inflate(R.layout.activity_monitoring_message, container, false);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment.
        registerReceivers();

        backButton = view.findViewById(R.id.iv_left_back);
        titleView = view.findViewById(R.id.tv_top_title);
        backButton.setImageResource(R.drawable.top_back_left_selector);
        titleView.setText(getString(R.string.intellect_alarm_msg));

        backButton.setOnClickListener(this);
        emptyView = view.findViewById(R.id.list_empty);
        loadingView = view.findViewById(R.id.list_loading);

        refreshLayout = view.findViewById(R.id.sr_msg_refresh);

        messageList = view.findViewById(R.id.rv_msg_list);
        messageList.setLayoutManager(new LinearLayoutManager(activity));
        messageAdapter = new MonitoringMessageAdapter();
        messageAdapter.setOnItemClickListener(new com.chad.library.adapter.base.listener.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Position indexes pushInfoList directly, which matches the list last handed to
                // the adapter in loadData.
                DevPushInfo pushInfo = pushInfoList.get(position);
                // Only rows whose event equals 1 open a detail page; taps on any other row do
                // nothing.
                if (pushInfo.getEvent() != 1) {
                    return;
                }
                ((MainActivity) activity).chooseDevPushInfo = pushInfo;
                ((MainActivity) getActivity()).switchPage(12);
            }
        });
        messageList.setAdapter(messageAdapter);
        // Spacing of dp_16 pixels between rows.
        int decorationSize = getResources().getDimensionPixelSize(R.dimen.dp_16);
        messageList.addItemDecoration(new SpaceItemDecoration(0, decorationSize));

        // pushInfoList is still null here, so the empty view shows until the first query returns.
        refreshEmptyState();
        initRefreshLayout();

        // 列表滚动监听
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Preloads only once scrolling stops, so a fling does not queue a download for
                // every row it passes.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    preloadVisibleItems();// 预加载
                }
            }
        });

        // These three calls also assign the filter-row fields that initViews attaches listeners
        // to.
        initDateFilterView(view);
        initTypeFilterView(view);
        initDevFilterView(view);

        return view;
    }

    /**
     * 注册广播接收
     */
    private void registerReceivers() {
        // Only REMOTE_IMAGE_DOWNLOAD_FINISH is acted on by actionReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        filter.addAction("com.welteren.gcd10000.START_DOWNLOAD");
        filter.addAction("com.welteren.gcd10000.DOWNLOAD");
        filter.addAction("com.welteren.gcd10000.STOP_DOWNLOAD");
        filter.addAction("com.welteren.gcd10000.REMOTE_IMAGE_DOWNLOAD_FINISH");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        filter.addAction("MonitorView_RECORD_DEVICE_SUCCESS");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");
        activity.registerReceiver(actionReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_back:
                // The back arrow is routed through the activity's back-key handling rather than
                // popping the fragment directly.
                getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
                break;
            case R.id.rl_filter_day:
                toggleFilterPanel(TYPE_DAY);
                break;
            case R.id.rl_filter_type:
                toggleFilterPanel(TYPE_TYPE);
                break;
            case R.id.rl_filter_source:
                toggleFilterPanel(TYPE_SOURCE);
                break;
            // The picker is rebuilt from the current text before it is shown.
            case R.id.tv_filter_start_time:
                showStartTimePicker();
                startTimePicker.show();
                break;
            case R.id.tv_filter_end_time:
                showEndTimePicker();
                endTimePicker.show();
                break;
            case R.id.fl_filter_date_reset:
                resetDateFilter();
                break;
            case R.id.fl_filter_date_ok:
                // Applies the date panel: both placeholders clear the date filter, a single
                // placeholder is rejected with a hint, and two real dates must be in order. Any
                // rejection returns early, leaving the panel open and the data unchanged.
                try {
                    // The placeholder texts DST_start and DST_end mean that no date has been
                    // picked.
                    if (getString(R.string.DST_start).equals(startTimeText.getText())
                            && getString(R.string.DST_end).equals(endTimeText.getText())) {
                        startTimeMillis = -1;
                        endTimeMillis = -1;
                    } else {
                        if (getString(R.string.DST_start).equals(startTimeText.getText())) {
                            ToastUtil.showToast(getContext(), getString(R.string.intellect_alarm_msg_starttime_tip));
                            return;
                        }
                        if (getString(R.string.DST_end).equals(endTimeText.getText())) {
                            ToastUtil.showToast(getContext(), getString(R.string.intellect_alarm_msg_endtime_tip));
                            return;
                        }
                        // Both dates parse as midnight at the start of their day; the filter later
                        // adds ONE_DAY_MILLIS to the end value.
                        long start = DateUtils.parseDate(startTimeText.getText().toString(), "yyyy-MM-dd").getTime();
                        long end = DateUtils.parseDate(endTimeText.getText().toString(), "yyyy-MM-dd").getTime();
                        // A start equal to the end is accepted and gives a one-day range.
                        if (end < start) {
                            ToastUtil.showToast(activity, getString(R.string.intellect_alarm_msg_time_limit));
                            return;
                        }
                        startTimeMillis = start;
                        endTimeMillis = end;
                    }
                    // Reached only after a valid choice; a parse exception skips both the reload
                    // and the collapse.
                    loadData();
                    collapseFilterPanels();
                } catch (Exception e) {
                    LogUtil.reportException(e);
                }
                break;
            case R.id.fl_filter_type_reset:
                resetTypeFilter();
                break;
            case R.id.fl_filter_type_ok:
                // The stored list is swapped only here; the type reset button clears the adapter's
                // choices, not this field.
                chosenTypeList = typeFilterAdapter.getSelectedTypes();
                loadData();
                collapseFilterPanels();
                break;
            case R.id.fl_filter_dev_reset:
                resetDevFilter();
                break;
            case R.id.fl_filter_dev_ok:
                // Like the type filter, the stored map changes only on OK.
                chosenSourceMap = devFilterAdapter.getSelectedChannelMap();
                loadData();
                collapseFilterPanels();
                break;
            // A tap on the shaded area outside a panel closes every panel without applying
            // anything.
            case R.id.fl_msg_filter_date_outside:
            case R.id.fl_msg_filter_type_outside:
                collapseFilterPanels();
                break;
        }
    }

    /**
     * Pairs with registerReceivers in createView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionReceiver != null) {
            getActivity().unregisterReceiver(actionReceiver);
        }
    }

    /**
     * On becoming visible, hides the bottom tabs again. If MainActivity set gotoMessage, clears
     * that flag, resets every filter panel, gives the device adapter the current device list and
     * reloads. Exceptions are logged so that a failing step does not stop hidden from being
     * updated.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            try {
                ((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.GONE);
                // The flag is cleared first so the reset runs once per request.
                if (((MainActivity) getActivity()).gotoMessage) {
                    ((MainActivity) getActivity()).gotoMessage = false;
                    collapseFilterPanels();
                    resetDateFilter();
                    resetTypeFilter();
                    resetDevFilter();
                    // The device list is fetched again here because devices may have changed since
                    // the adapter was built.
                    devFilterAdapter.setNewData(getKnownTypeDevices());
                    loadData();
                }
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
        }
        // Stored last, so the receiver starts or stops skipping work only after this method's own
        // work is done.
        this.hidden = hidden;
    }

    /**
     * 初始化列表刷新
     */
    private void initRefreshLayout() {
        // 设置刷新颜色
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_3A99F1));
        // 设置下拉刷新监听
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // The swipe spinner is stopped on the UI post inside loadData.
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Runs the query off the main thread. UI updates are posted to messageList, and a preload
        // follows 50 ms later so that the adapter has laid out its new rows first. An exception
        // during the query is logged, and the loading view stays shown.
        showLoading(true);
        // Sends false under the key rxbus_push_update before every reload.
        RxBus.getInstance().post("rxbus_push_update", false);
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // buildFilterInfo builds the filter from the date, type and source fields as
                    // they stand now.
                    final List<DevPushInfo> result = PushInfoDb.query30DayPushInfos(buildFilterInfo());
                    // Worked out on the pool thread; findScrollPosition also clears
                    // MainActivity.messagePushInfo.
                    final int scrollPos = findScrollPosition(result);
                    // Adapter, empty view and spinner must be changed on the UI thread, so they
                    // are posted to it (a post to the list while it is being attached can be lost).
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pushInfoList = result;
                            refreshEmptyState();
                            LogUtil.logDebug("vcLog_push", "SIZE:" + pushInfoList.size() + "\tscrollPos:" + scrollPos);
                            messageAdapter.setNewData(pushInfoList);
                            messageAdapter.notifyDataSetChanged();
                            refreshLayout.setRefreshing(false);
                            // Both a plain scroll and the AppHelper call are made to reach the
                            // same position.
                            messageList.scrollToPosition(scrollPos);
                            AppHelper.scrollToPosition((LinearLayoutManager) messageList.getLayoutManager(), scrollPos);
                        }
                    });
                    // The 50 ms delay gives the posted update time to lay out rows, so the visible
                    // range read by preloadVisibleItems matches the new list.
                    messageList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            preloadVisibleItems();// 预加载
                        }
                    }, 50);
                } catch (Exception e) {
                    LogUtil.reportException(e);
                }
            }
        });
    }

    /**
     * 显示起始时间选择控件
     */
    private void showStartTimePicker() {
        // Builds a start-date picker limited to the last 30 days, today included, and opening on
        // the date in startTimeText, or on today while that text is still the placeholder.
        Calendar selectedDate = parseDate(startTimeText.getText().toString().trim());
        Calendar startDate = Calendar.getInstance();
        // Today minus 29 days is the earliest date that can be picked.
        startDate.add(Calendar.DAY_OF_MONTH, -29);
        Calendar endDate = Calendar.getInstance();
        // 显示时间选择器
        startTimePicker = new TimePickerBuilder(activity, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Written as yyyy-MM-dd, the same pattern the date OK handler parses.
                startTimeText.setText(formatDate(date));
            }
        }).setBgColor(getResources().getColor(R.color.color_202029)).setDate
                (selectedDate).setRangDate(startDate, endDate).setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {
            @Override
            public void customLayout(View view) {
                TextView finishButton = view.findViewById(R.id.tv_finish);
                finishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The custom layout's finish button drives this picker through its own
                        // members.
                        startTimePicker.returnData();
                        startTimePicker.dismiss();
                    }
                });
            }
        }).setContentTextSize(20).setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("年", "月", "日", "时", "分", "秒").setLineSpacingMultiplier(1.6f)
                .setTextXOffset(0, 0, 0, 40, 0, -40).isCenterLabel(false)
                .setDividerColor(getResources().getColor(R.color.color_2A2A36))
                .setTextColorCenter(getResources().getColor(R.color.color_common_white))
                .setTextColorOut(getResources().getColor(R.color.color_BABABB))
                .build();
        // Sets the opening date again after build, matching the value handed to the builder.
        startTimePicker.setDate(selectedDate);
    }

    /**
     * 显示结束时间选择控件
     */
    private void showEndTimePicker() {
        // Same as showStartTimePicker but reads and writes endTimeText, with the same 30-day
        // window.
        Calendar selectedDate = parseDate(endTimeText.getText().toString().trim());
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.DAY_OF_MONTH, -29);
        Calendar endDate = Calendar.getInstance();
        // 显示时间选择器
        endTimePicker = new TimePickerBuilder(activity, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Written as yyyy-MM-dd, the same pattern the date OK handler parses.
                endTimeText.setText(formatDate(date));
            }
        }).setBgColor(getResources().getColor(R.color.color_202029)).setDate
                (selectedDate).setRangDate(startDate, endDate).setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {
            @Override
            public void customLayout(View view) {
                TextView finishButton = view.findViewById(R.id.tv_finish);
                finishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        endTimePicker.returnData();
                        endTimePicker.dismiss();
                    }
                });
            }
        }).setContentTextSize(20).setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("年", "月", "日", "时", "分", "秒").setLineSpacingMultiplier(1.6f)
                .setTextXOffset(0, 0, 0, 40, 0, -40).isCenterLabel(false)
                .setDividerColor(getResources().getColor(R.color.color_2A2A36))
                .setTextColorCenter(getResources().getColor(R.color.color_common_white))
                .setTextColorOut(getResources().getColor(R.color.color_BABABB))
                .build();
        // Sets the opening date again after build, matching the value handed to the builder.
        endTimePicker.setDate(selectedDate);
    }

    /**
     * 根据当前选择生成过滤条件
     */
    private DevPushInfoFilterInfo buildFilterInfo() {
        // Builds or updates the shared filter from the current fields rather than registering
        // anything. The end time is shifted by one day: a chosen end at midnight becomes midnight
        // of the next day. With no date filter both stay -1 before the shift.
        if (filterInfo == null) {
            filterInfo = new DevPushInfoFilterInfo(startTimeMillis, endTimeMillis + ONE_DAY_MILLIS, chosenTypeList, chosenSourceMap);
        } else {
            filterInfo.setStartTime(startTimeMillis);
            filterInfo.setEndTime(endTimeMillis + ONE_DAY_MILLIS);
            filterInfo.setChooseTypeList(chosenTypeList);
            filterInfo.setChooseSouceMap(chosenSourceMap);
        }
        return filterInfo;
    }

    /**
     * 获取已知类型的设备列表
     */
    private List<DeviceInfo> getKnownTypeDevices() {
        // Returns the known-type device list from FList; used both to build and to reload the
        // device filter list.
        return FList.getInstance().getKnowTypeDevLists();
    }

    /**
     * 预加载可见的条目
     */
    private void preloadVisibleItems() {
        // Queues downloads for the rows now on screen, and always for at least positions 0 to 4.
        // If nothing is laid out, both positions are -1: first becomes 0 and last becomes 4, so
        // the first five rows are queued. With only three messages the loop queues 0, 1 and 2 and
        // then stops at the size check.
        LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (first < 0) {
            first = 0;
        }
        if (last < 4) {
            last = 4;
        }
        // Reads pushInfoList directly, so this must not run before the first query has assigned
        // it.
        for (int i = first; i <= last; i++) {
            if (i >= pushInfoList.size()) {
                break;
            }
            // Each message is passed to the shared DownloadTaskManager with 0 as the second
            // argument.
            DownloadTaskManager.getInstance().downloadImage(pushInfoList.get(i), 0);
        }
    }

    /**
     * Attaches click handlers to views found in createView, so it needs those fields set; called
     * earlier, it would throw NullPointerException. Clears gotoMessage before the first load so
     * that onHiddenChanged does not reset and reload a second time.
     */
    @Override
    protected void initViews() {
        dayFilterRow.setOnClickListener(this);
        typeFilterRow.setOnClickListener(this);
        sourceFilterRow.setOnClickListener(this);
        devResetButton.setOnClickListener(this);
        typeResetButton.setOnClickListener(this);
        typeOkButton.setOnClickListener(this);
        devOkButton.setOnClickListener(this);
        startTimeText.setOnClickListener(this);
        endTimeText.setOnClickListener(this);
        dateResetButton.setOnClickListener(this);
        dateOkButton.setOnClickListener(this);
        typeOutsideMask.setOnClickListener(this);
        dateOutsideMask.setOnClickListener(this);
        ((MainActivity) getActivity()).gotoMessage = false;
        // First query, with every filter unset.
        loadData();
    }

    /**
     * 列表为空时显示空视图
     */
    private void refreshEmptyState() {
        // Kept as a separate entry point that simply delegates.
        updateEmptyState();
    }

    /**
     * 更新空视图
     */
    private void updateEmptyState() {
        // Wrapped in runOnUiThread so it works from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null list, before the first query, is treated the same as an empty result.
                if (pushInfoList != null && pushInfoList.size() > 0) {
                    loadingView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    ImageView img_empty_tip = emptyView.findViewById(R.id.img_empty_tip);
                    TextView tv_empty_tip = emptyView.findViewById(R.id.tv_empty_tip);
                    img_empty_tip.setImageResource(R.drawable.nothing_msg);
                    tv_empty_tip.setText(R.string.intellect_alarm_msg_empty_tip);
                }
            }
        });
    }

    /**
     * Only ever called with true here; hiding the loading view happens in updateEmptyState.
     */
    private void showLoading(final boolean show) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading and empty views are never shown together.
                if (show) {
                    loadingView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Also looks up the day and source header rows, which initViews needs.
     */
    private void initTypeFilterView(View view) {
        dayFilterRow = view.findViewById(R.id.rl_filter_day);
        typeFilterRow = view.findViewById(R.id.rl_filter_type);
        typeFilterPanel = view.findViewById(R.id.ll_msg_filter_type);
        sourceFilterRow = view.findViewById(R.id.rl_filter_source);
        typeFilterPanel.setVisibility(View.GONE);
        typeFilterText = view.findViewById(R.id.tv_filter_type);
        typeFilterArrow = view.findViewById(R.id.img_filter_type);
        typeResetButton = view.findViewById(R.id.fl_filter_type_reset);
        typeOkButton = view.findViewById(R.id.fl_filter_type_ok);
        typeOutsideMask = view.findViewById(R.id.fl_msg_filter_type_outside);
        typeFilterList = view.findViewById(R.id.rv_msg_filter_type);
        // Three type choices per grid row.
        typeFilterList.setLayoutManager(new GridLayoutManager(activity,3)); // 设置网格
        // Cleared first so that rebuilding the view does not repeat the codes.
        defaultTypeList.clear();
        defaultTypeList.add(12);
        defaultTypeList.add(14);
        defaultTypeList.add(16);
        defaultTypeList.add(20);
        defaultTypeList.add(21);
        defaultTypeList.add(22);
        defaultTypeList.add(23);
        // Adapter choices are separate from chosenTypeList until type OK copies them over.
        typeFilterAdapter = new MsgFilterTypeAdapter(defaultTypeList);
        typeFilterList.setAdapter(typeFilterAdapter);
    }

    /**
     * Finds the device filter panel, hides it and fills its list from the known-type devices at
     * creation time; onHiddenChanged refreshes it later.
     */
    private void initDevFilterView(View view) {
        devFilterPanel = view.findViewById(R.id.rl_msg_filter_dev);
        devFilterPanel.setVisibility(View.GONE);
        sourceFilterText = view.findViewById(R.id.tv_filter_source);
        sourceFilterArrow = view.findViewById(R.id.img_filter_source);
        devResetButton = view.findViewById(R.id.fl_filter_dev_reset);
        devOkButton = view.findViewById(R.id.fl_filter_dev_ok);
        devFilterList = view.findViewById(R.id.rv_msg_filter_dev);
        devFilterList.setLayoutManager(new LinearLayoutManager(activity));
        devFilterAdapter = new MsgFilterDevAdapter(getKnownTypeDevices());
        devFilterList.setAdapter(devFilterAdapter);
        // Keeps the device list from taking focus in touch mode.
        devFilterList.setFocusableInTouchMode(false);
    }

    /**
     * Pickers are built here once so that startTimePicker and endTimePicker are never null.
     */
    private void initDateFilterView(View view) {
        dateFilterPanel = view.findViewById(R.id.ll_msg_filter_date);
        dateFilterPanel.setVisibility(View.GONE);
        dayFilterText = view.findViewById(R.id.tv_filter_day);
        dayFilterArrow = view.findViewById(R.id.img_filter_day);
        startTimeText = view.findViewById(R.id.tv_filter_start_time);
        endTimeText = view.findViewById(R.id.tv_filter_end_time);
        dateResetButton = view.findViewById(R.id.fl_filter_date_reset);
        dateOkButton = view.findViewById(R.id.fl_filter_date_ok);
        dateOutsideMask = view.findViewById(R.id.fl_msg_filter_date_outside);
        // The texts are still at their layout values here, so each picker opens on today unless
        // the text already holds a yyyy-MM-dd date.
        showStartTimePicker();
        showEndTimePicker();
    }

    /**
     * Clears only the adapter's choices; chosenTypeList keeps its value until OK is pressed.
     */
    private void resetTypeFilter() {
        if (typeFilterAdapter != null) {
            typeFilterAdapter.clearSelectedTypes();
        }
    }

    /**
     * Clears only the adapter's choices; chosenSourceMap keeps its value until OK is pressed.
     */
    private void resetDevFilter() {
        if (devFilterAdapter != null) {
            devFilterAdapter.clearSelection();
        }
    }

    /**
     * Restores the placeholders the date OK handler checks for and clears both bounds at once.
     */
    private void resetDateFilter() {
        startTimeText.setText(R.string.DST_start);
        endTimeText.setText(R.string.DST_end);
        startTimeMillis = -1;
        endTimeMillis = -1;
    }

    /**
     * Brings every panel and header back to the closed look: gray text, gray arrow rotated 90
     * degrees.
     */
    private void collapseFilterPanels() {
        typeFilterPanel.setVisibility(View.GONE);
        devFilterPanel.setVisibility(View.GONE);
        dateFilterPanel.setVisibility(View.GONE);
        dayFilterArrow.setImageResource(R.drawable.img_arrow_gray);
        typeFilterArrow.setImageResource(R.drawable.img_arrow_gray);
        sourceFilterArrow.setImageResource(R.drawable.img_arrow_gray);
        dayFilterArrow.setRotation(90);
        typeFilterArrow.setRotation(90);
        sourceFilterArrow.setRotation(90);
        dayFilterText.setTextColor(getResources().getColor(R.color.color_BABABB));
        typeFilterText.setTextColor(getResources().getColor(R.color.color_BABABB));
        sourceFilterText.setTextColor(getResources().getColor(R.color.color_BABABB));
    }

    /**
     * At most one panel is open at a time: all are closed first, then the chosen one is opened
     * with white text and an arrow turned to -90 degrees. Tapping the header of the panel already
     * open just closes it.
     */
    private void toggleFilterPanel(int type) {
        switch (type) {
            case TYPE_DAY:
                // The open panel's visibility decides between closing and opening.
                if (dateFilterPanel.getVisibility() == View.VISIBLE) {
                    collapseFilterPanels();
                } else {
                    collapseFilterPanels();
                    dayFilterText.setTextColor(getResources().getColor(R.color.white));
                    dayFilterArrow.setImageResource(R.drawable.img_arrow_while);
                    dayFilterArrow.setRotation(-90);
                    dateFilterPanel.setVisibility(View.VISIBLE);
                }
                break;
            case TYPE_TYPE:
                if (typeFilterPanel.getVisibility() == View.VISIBLE) {
                    collapseFilterPanels();
                } else {
                    collapseFilterPanels();
                    typeFilterText.setTextColor(getResources().getColor(R.color.white));
                    typeFilterArrow.setImageResource(R.drawable.img_arrow_while);
                    typeFilterArrow.setRotation(-90);
                    typeFilterPanel.setVisibility(View.VISIBLE);
                }
                break;
            case TYPE_SOURCE:
                if (devFilterPanel.getVisibility() == View.VISIBLE) {
                    collapseFilterPanels();
                } else {
                    collapseFilterPanels();
                    sourceFilterText.setTextColor(getResources().getColor(R.color.white));
                    sourceFilterArrow.setImageResource(R.drawable.img_arrow_while);
                    sourceFilterArrow.setRotation(-90);
                    devFilterPanel.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Gives the index of the row MainActivity asked to show, or 0 if none was asked for, no row
     * matches, or an exception occurs.
     */
    private int findScrollPosition(List<DevPushInfo> infoList) {
        int position = 0;
        try {
            // A null messagePushInfo means no row was requested, so the list starts at the top.
            if (((MainActivity) getActivity()).messagePushInfo == null) {
                return position;
            }
            DevPushInfo handledPushInfo = ((MainActivity) getActivity()).messagePushInfo;
            // Rows are compared with equals, and the first match wins; messagePushInfo is then
            // cleared so the same request is not applied to a later reload.
            for (int i = 0; i < infoList.size(); i++) {
                DevPushInfo pushInfo = infoList.get(i);
                if (pushInfo.equals(handledPushInfo)) {
                    position = i;
                    break;
                }
            }
            ((MainActivity) getActivity()).messagePushInfo = null;
            return position;
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        // Reached only when an exception was logged.
        return position;
    }

    /**
     * Parses a yyyy-MM-dd string into a Calendar and falls back to the current time when the
     * string is empty, has no '-' (as with the placeholders), or fails to parse.
     */
    public Calendar parseDate(String dayTime) {
        Calendar calendar = Calendar.getInstance();
        try {
            // The '-' check lets placeholder text through without an exception.
            if (!TextUtils.isEmpty(dayTime) && dayTime.contains("-")) {
                calendar.setTime(DateUtils.parseDate(dayTime, "yyyy-MM-dd"));
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return calendar;
    }

    /**
     * Same pattern as the date OK handler and parseDate, so picked dates round-trip through the
     * text fields.
     */
    private String formatDate(Date date) {
        return DateUtils.formatDate(date, "yyyy-MM-dd");
    }

}
