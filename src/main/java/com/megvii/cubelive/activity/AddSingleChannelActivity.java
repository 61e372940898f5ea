/*
 * Lets the user pick one live channel from the device list and hands it back to the calling screen
 * through setResult. loadChannels reads the FList singleton into groupList (one entry per
 * device) and childList (one channel list per device), and ChannelExpandableAdapter renders both
 * lists directly. A refresh tap shows a loading dialog through dialogHandler, arms a 5-second timeout
 * and broadcasts updateStatusAction with isSendStatus true. When deviceStatusAction arrives,
 * statusReceiver closes the dialog, cancels the timeout and rebuilds both lists. onDestroy
 * unregisters the receiver and broadcasts isSendStatus false.
 */
package com.megvii.cubelive.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加实时通道页面，接收广播，刷新状态
 */
public class AddSingleChannelActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Message code that makes dialogHandler build the dialog on first use, show it and arm the timeout.
     */
    private static final int SHOW_DIALOG_WHAT = 100;
    /**
     * Message code sent by dialogTimeoutRunnable when no status reply came in time; it shows a toast
     * and closes the dialog.
     */
    private static final int TIMEOUT_WHAT = 120;
    // 组标题
    private List<ChannelInfo> groupList = new ArrayList<ChannelInfo>();
    // 组标题对应的数据
    private List<List<ChannelInfo>> childList = new ArrayList<List<ChannelInfo>>();
    private ExpandableListView expandableListView;
    private TextView titleView;
    // 返回上一页
    private ImageView leftBackView;
    // 刷新设备状态
    private ImageView rightBackView;
    private LinearLayout rightBackLayout;
    private ChannelExpandableAdapter adapter;
    /**
     * Action of the outgoing request; the boolean extra "isSendStatus" is true on a refresh tap
     * and false when this page is destroyed.
     */
    private String updateStatusAction = "AddSingleChannelActivity_UPDATE_ALLDEVICE_STATUS_SUCCESS";
    /**
     * Incoming action that means device statuses were updated, so the channel tree must be
     * rebuilt.
     */
    private String deviceStatusAction = "DeviceFragment_RET_UPDATE_ALLDEVICE_STATUS_SUCCESS";
    /**
     * Null until the first refresh tap; after that one instance is reused for every later refresh.
     */
    private Dialog progressDialog; // 加载等待对话框

    /**
     * Registered in registerStatusReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action is ignored.
            if (action.equals(deviceStatusAction)) {
                // The dialog and timeout are only touched when a refresh is pending; a broadcast
                // that arrives without a tap still rebuilds the list.
                if (progressDialog != null && progressDialog.isShowing()) {
                    AppHelper.dismissDialog(progressDialog);
                    dialogHandler.removeCallbacks(dialogTimeoutRunnable);
                }
                // Both lists must be cleared first, because loadChannels skips devices already
                // present in groupList and would otherwise add nothing new.
                groupList.clear();
                childList.clear();
                loadChannels();
                // Makes the list re-query counts and views from the rebuilt lists.
                adapter.notifyDataSetChanged();
            }
        }
    };

    // 更新通道信息
    private void loadChannels() {
        // Appends to the shared lists and never removes anything, so callers clear them before a
        // full rebuild.
        List<DeviceInfo> deviceInfoList = FList.getInstance().list();
        String channel = getString(R.string.device_mycollect_channel);
        for (DeviceInfo info : deviceInfoList) {
            // Entries with these two ids never get a group.
            if (info.getDid().equals("cloudDevice")
                    || info.getDid().equals("localDevice")) {
                continue;
            }
            // contains uses ChannelInfo.equals against an entry built exactly like the group entry
            // added below (channel -1 marks a group). Devices already listed and devices with an
            // empty id are skipped.
            boolean isExist = groupList.contains(new ChannelInfo(info.getDid(),
                    -1, false, info.getDid()));
            if (isExist || info.getDid().equals("")) {
                continue;
            }
            groupList.add(new ChannelInfo(info.getDid(), -1, false, info
                    .getDid()));
            // Devices without bIsValid get an empty child list. Otherwise its channel count is
            // nonzero only when getStatus() returns 1, so any other status gives an empty list,
            // and that group is drawn grey.
            if (info.bIsValid) {
                List<ChannelInfo> channelList = new ArrayList<ChannelInfo>();
                int cameraNum = 0;
                if (info.getStatus() == 1) {
                    cameraNum = info.getChannelSize();
                }
                for (int i = 0; i < cameraNum; i++) {
                    // Names are 1-based while indexes are 0-based: if getChannelSize() is 4,
                    // entries 0 to 3 are named "<label> 1" to "<label> 4".
                    String name = String.format("%s %d", channel, i + 1);
                    channelList.add(new ChannelInfo(info.getDid(), i, false,
                            name, info.getNickName(), info.getChannelSize()));
                }
                childList.add(channelList);

            } else {
                childList.add(new ArrayList<ChannelInfo>());
            }
        }
    }

    /**
     * Created with no looper argument while the activity is being built on the main thread, so
     * dialog and toast work runs on the UI thread.
     */
    private Handler dialogHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_DIALOG_WHAT:
                    if (progressDialog == null) {
                        progressDialog = new Dialog(AddSingleChannelActivity.this,
                                R.style.CommonDialogStyle);
                        progressDialog.setContentView(R.layout.dialog_layout);
                        progressDialog.getWindow().setBackgroundDrawableResource(
                                R.color.cache);
                        // Cannot be cancelled by the user; it closes only through the status reply
                        // or the timeout.
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                    // The timeout is armed on every show; statusReceiver removes it if the reply
                    // comes first.
                    dialogHandler.postDelayed(dialogTimeoutRunnable, 5 * 1000);
                    break;
                case TIMEOUT_WHAT:
                    // Checks again, because the reply may have closed the dialog after the timeout
                    // message was sent.
                    if (progressDialog.isShowing()) {
                        Toast.makeText(AddSingleChannelActivity.this, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
                        AppHelper.dismissDialog(progressDialog);
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };

    // 刷新请求超时
    Runnable dialogTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Only posted after SHOW_DIALOG_WHAT has built the dialog, so progressDialog is
            // non-null here. UI work is left to dialogHandler.
            if (progressDialog.isShowing()) {
                dialogHandler.sendEmptyMessage(TIMEOUT_WHAT);
            }
        }
    };

    // 注册设备状态更新广播
    private void registerStatusReceiver() {
        // Only registers statusReceiver; it shows no dialog. It is called once, from initData.
        IntentFilter filter = new IntentFilter();
        filter.addAction(deviceStatusAction);
        registerReceiver(statusReceiver, filter);
    }

    @Override
    public void initData() {
        leftBackView.setOnClickListener(this);
        rightBackView.setOnClickListener(this);
        rightBackLayout.setOnClickListener(this);
        findViewById(R.id.bt_next_play).setVisibility(View.GONE);
        leftBackView.setImageResource(R.drawable.top_back_left_selector);
        titleView.setText(getString(R.string.str76));
        rightBackView.setBackgroundResource(R.drawable.title_refresh_selector);
        // The lists are filled before the adapter is attached, so the first layout already shows
        // them.
        loadChannels();
        adapter = new ChannelExpandableAdapter(this);
        expandableListView.setAdapter(adapter);
        expandableListView
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                                                View v, int groupPosition, int childPosition,
                                                long id) {
                        // The chosen channel goes back under "singleInfo" with RESULT_OK; putExtra
                        // with this type compiles only if ChannelInfo is Parcelable or
                        // Serializable.
                        ChannelInfo channelInfo = (ChannelInfo) adapter
                                .getChild(groupPosition, childPosition);
                        Intent intent = new Intent();
                        intent.putExtra("singleInfo", channelInfo);
                        AddSingleChannelActivity.this.setResult(RESULT_OK,
                                intent);
                        AddSingleChannelActivity.this.finish();
                        return false;
                    }
                });
        registerStatusReceiver();
    }

    @Override
    public void initViews() {
        leftBackView = (ImageView) findViewById(R.id.iv_left_back);
        rightBackView = (ImageView) findViewById(R.id.iv_right_back);
        titleView = (TextView) findViewById(R.id.tv_top_title);
        expandableListView = (ExpandableListView) findViewById(R.id.ex_listview_channels);
        // Removes the built-in arrow; group rows draw their own open or closed icon in leftIcon.
        expandableListView.setGroupIndicator(null);
        rightBackLayout = (LinearLayout) findViewById(R.id.ll_right_back);
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickThrottle reports as too rapid are dropped, so a double tap cannot start
        // two refreshes.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            case R.id.ll_right_back:
            case R.id.iv_right_back:
                // With no devices there is nothing to refresh, so only a toast is shown; no dialog
                // and no broadcast.
                if(FList.getInstance().size() == 0){
                    Toast.makeText(AddSingleChannelActivity.this, R.string.channel_list_null, Toast.LENGTH_LONG).show();
                    break;
                }
                // The dialog is shown first, then the request is sent; statusReceiver handles the
                // reply.
                dialogHandler.sendEmptyMessage(SHOW_DIALOG_WHAT);
                sendStatusBroadcast(true);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is never null and is registered in initData, so this always unregisters it.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        // Sends the same action with isSendStatus false, the counterpart of the true sent on
        // refresh.
        sendStatusBroadcast(false);
    }

    private void sendStatusBroadcast(boolean isSendStatus) {
        Intent intent = new Intent();
        intent.putExtra("isSendStatus", isSendStatus);
        intent.setAction(updateStatusAction);
        // Sent through MyApplication.app rather than this activity.
        MyApplication.app.sendBroadcast(intent);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_channel);
    }

    /**
     * Reads groupList and childList directly and uses the same group position as an index into
     * both, so both must be rebuilt before notifyDataSetChanged.
     */
    private class ChannelExpandableAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;

        public ChannelExpandableAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childList.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are just positions; hasStableIds returns false, so the list does not rely on
            // them across changes.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ChannelViewHolder holder;
            // View-holder recycling: the view lookups are done once on inflate and taken from the
            // tag on reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_single_ichannel,
                        null);
                holder = new ChannelViewHolder();
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.tv_title);
                holder.background = (RelativeLayout) convertView
                        .findViewById(R.id.rl_layout_bg);
                holder.equipmentIcon = (ImageView) convertView
                        .findViewById(R.id.iv_equipment);
                holder.leftIcon = (ImageView) convertView
                        .findViewById(R.id.ib_left);
                convertView.setTag(holder);
            } else {
                holder = (ChannelViewHolder) convertView.getTag();
            }
            ChannelInfo info = childList.get(groupPosition).get(childPosition);
            holder.titleView.setText(info.getName());
            DeviceInfo deviceInfo = FList.getInstance()
                    .getDeviceInfoById(info.getDid());
            if (deviceInfo != null) {
                // colorPrimary marks a channel the device reports as in use, black marks a free
                // one. If the device is no longer in FList, a recycled row keeps its previous
                // colour.
                boolean isUsed = deviceInfo.isChannelUsed(info.getChannel());
                if (isUsed) {
                    holder.titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    holder.titleView.setTextColor(Color.BLACK);
                }
            }
            // INVISIBLE rather than GONE keeps the icon's space, so channel titles line up with
            // the group titles.
            holder.leftIcon.setVisibility(View.INVISIBLE);
            holder.equipmentIcon.setBackgroundResource(R.drawable.list_channel);
            holder.background.setBackgroundColor(Color.parseColor("#EEEEEE"));
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childList.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return groupList == null ? 0 : groupList.size();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            ChannelViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_single_ichannel,
                        null);
                holder = new ChannelViewHolder();
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.tv_title);
                holder.background = (RelativeLayout) convertView
                        .findViewById(R.id.rl_layout_bg);
                holder.leftIcon = (ImageView) convertView
                        .findViewById(R.id.ib_left);
                holder.equipmentIcon = (ImageView) convertView
                        .findViewById(R.id.iv_equipment);
                convertView.setTag(holder);
            } else {
                holder = (ChannelViewHolder) convertView.getTag();
            }
            ChannelInfo info = groupList.get(groupPosition);
            // The title is the device nickname looked up by id in FList, not the id stored in the
            // group entry.
            holder.titleView.setText(FList.getInstance().getDeviceInfoById(info.getDid()).getNickName());
            // Black when the device has at least one channel, grey when its channel list is empty.
            if (childList.get(groupPosition) != null && childList.get(groupPosition).size() > 0) {
                holder.titleView.setTextColor(Color.parseColor("#000000"));
            } else {
                holder.titleView.setTextColor(Color.parseColor("#ff888888"));
            }
            holder.equipmentIcon.setBackgroundResource(R.drawable.list_equipment);
            // The open or closed icon follows the group's expanded state on every redraw.
            if (isExpanded) {
                holder.leftIcon.setBackgroundResource(R.drawable.list_put_open);
            } else {
                holder.leftIcon.setBackgroundResource(R.drawable.list_put_away);
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, which is what lets onChildClick fire.
            return true;
        }

        /**
         * Holds the view lookups for item_single_ichannel rows and is used by both group and child
         * rows.
         */
        private final class ChannelViewHolder {
            TextView titleView; // 标题
            ImageView leftIcon; // 每个组标题左边的小图标
            ImageView equipmentIcon; // 设备或通道图标
            RelativeLayout background; // 整个列表项的背景框
        }
    }
}
