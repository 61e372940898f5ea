/*
 * Lets the user pick device channels from an expandable list, with one group row per device and
 * one child row per channel, and hands the ticked channels back to the caller. loadChannels
 * fills the parallel groupChannels and childChannels lists from the FList device list, and the
 * adapter draws straight from them. Every tick change goes through updateSelectedChannels, which rebuilds
 * selectedChannels. The refresh button shows a blocking loading dialog with a 5-second timeout and
 * broadcasts a status request; when the status-updated broadcast arrives, both lists are cleared
 * and rebuilt. Next checks the selection against a cap of 32 and returns it with result code 200.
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
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * initData dereferences the view fields assigned in initViews, so initViews must run before
 * initData.
 */
public class ChooseFavoriteActivity extends BaseActivity implements View.OnClickListener{

    private ImageView backButton;
    private ImageView refreshButton;
    private Button nextButton;
    private TextView titleView;
    private ExpandableListView channelListView;
    private ChannelListAdapter adapter;
    /**
     * One entry per device, holding channel index -1 and the device id as its name; entry i
     * belongs to the child list at index i of childChannels.
     */
    private List<ChannelInfo> groupChannels = new ArrayList<ChannelInfo>();
    /**
     * Child list i holds the channel rows of group i, and may be empty; the two lists must stay
     * the same length and in the same order.
     */
    private List<List<ChannelInfo>> childChannels = new ArrayList<List<ChannelInfo>>();
    /**
     * Holds the checked child ChannelInfo objects themselves, in group order; updateSelectedChannels
     * rebuilds it after every change.
     */
    private List<ChannelInfo> selectedChannels = new ArrayList<ChannelInfo>();
    /**
     * Created lazily on the first MSG_SHOW_LOADING and reused after that.
     */
    private Dialog progressDialog;
    private LinearLayout rightBackLayout;
    private boolean isFavorite = false;
    /**
     * Added to the selection size before the comparison with the 32-channel cap; it is 0 when the
     * extra is absent.
     */
    private int favoriteCount = 0;

    private static final int MSG_SHOW_LOADING = 100;
    private static final int MSG_TIMEOUT = 120;
    private static final int MSG_SELECTED_COUNT = 1;


    @Override
    public void initContent(Bundle bundle) {
        setContentView(R.layout.activity_add_channel);
        // Missing extras fall back to false and 0.
        isFavorite = getIntent().getBooleanExtra("isFavo", false);
        favoriteCount = getIntent().getIntExtra("favo_account", 0);
    }

    @Override
    public void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_left_back);
        refreshButton = findViewById(R.id.iv_right_back);
        nextButton = (Button) findViewById(R.id.bt_next_play);
        titleView = findViewById(R.id.tv_top_title);
        channelListView = (ExpandableListView) findViewById(R.id.ex_listview_channels);
        // The default arrow is removed because getGroupView draws its own open and closed
        // indicator.
        channelListView.setGroupIndicator(null);
        rightBackLayout = findViewById(R.id.ll_right_back);
    }

    /**
     * Receives the selected-channel count that updateSelectedChannels sends in arg1.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_SELECTED_COUNT:
                    int count = msg.arg1;
                    break;
            }

        };
    };

    /**
     * Appends a group and a child list for each device not already present, so callers clear both
     * lists first when they want a full rebuild.
     */
    private void loadChannels() {

        List<DeviceInfo> deviceInfoList = FList.getInstance().list();
        String chName = getString(R.string.device_mycollect_channel);
        for (DeviceInfo deviceInfo : deviceInfoList) {
            if (deviceInfo.getDid().equals("cloudDevice") ||
                    deviceInfo.getDid().equals("localDevice"))
                continue;
            // The probe is built the same way as the group entries appended below, so a device
            // already listed is skipped; a device with an empty id is skipped too.
            boolean hasList = groupChannels.contains(new ChannelInfo(deviceInfo.getDid(), -1, false, deviceInfo.getDid())) || deviceInfo.getDid().equals("");
            if (hasList)
                continue;

            boolean isChecked = false;
            // An invalid device still gets a group, with an empty child list and an unticked box.
            if (deviceInfo.bIsValid) {
                List<ChannelInfo> names = new ArrayList<ChannelInfo>();
                int size = 0;
                // Only a device with status 1 lists channels; any other status leaves size at 0,
                // so the group shows no children.
                if (deviceInfo.getStatus() == 1) {
                    size = deviceInfo.getChannelSize();
                }

                for(int i = 0; i < size; i++) {
                    // Labels are 1-based while indices are 0-based, so index 2 is shown as the
                    // collect-channel string followed by 3.
                    String s = String.format("%s %d", new Object[] {chName, (i + 1)});
                    ChannelInfo channelInfo = new ChannelInfo(deviceInfo.getDid(), i, false, s,deviceInfo.getNickName(),deviceInfo.getChannelSize());
                    // Channels the device reports as used start out ticked.
                    boolean chn = deviceInfo.isChannelUsed(i);
                    if (chn) {
                        channelInfo.setIsCheck(true);
                    } 
                    names.add(channelInfo);
                }
                childChannels.add(names);
                // A group starts ticked only when it has at least one child and every child is
                // ticked; 4 channels with 3 used gives false, and 0 channels also gives false.
                boolean checkAll = true;
                if (names.size() >= 1) {
                    for (ChannelInfo channel : names) {                        
                        if (!channel.isCheck()) {
                            checkAll = false;
                            break;
                        }
                    }
                } else {
                    checkAll = false;
                }        
                isChecked = checkAll;
            } else {
                // keep child lists aligned with the group list
                childChannels.add(new ArrayList<ChannelInfo>());
            }
            // The group entry is added after its child list, so both lists grow together and their
            // indices stay aligned.
            groupChannels.add(new ChannelInfo(deviceInfo.getDid(), -1, isChecked, deviceInfo.getDid()));
        }


    }

    /**
     * Only registers statusReceiver for the status-updated action; the dialog itself is shown
     * through MSG_SHOW_LOADING, and onDestroy unregisters the receiver.
     */
    private void registerStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ACTION_DEVICE_STATUS_UPDATED);
        registerReceiver(statusReceiver, intentFilter);
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_DEVICE_STATUS_UPDATED)) {
                // The pending timeout is removed before the dismiss, so the timeout toast cannot
                // fire after data has arrived.
                if (progressDialog != null && progressDialog.isShowing()) {
                    timeoutHandler.removeCallbacks(dialogTimeoutRunnable);
                    AppHelper.dismissDialog(progressDialog);
                }
                // Both lists are emptied first; otherwise loadChannels would skip every device
                // already listed and keep stale tick states.
                groupChannels.clear();
                childChannels.clear();
                loadChannels();
                updateSelectedChannels();
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * MSG_SHOW_LOADING shows the dialog and schedules dialogTimeoutRunnable after 5000 ms, and
     * MSG_TIMEOUT shows a timeout toast and closes the dialog if it is still open.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_LOADING:
                    if (progressDialog == null) {
                        progressDialog = new Dialog(ChooseFavoriteActivity.this, R.style.CommonDialogStyle);
                        progressDialog.setContentView(R.layout.dialog_layout);
                        progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                        // Not cancellable, so only a status update or the timeout closes it.
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                    timeoutHandler.postDelayed(dialogTimeoutRunnable, 5000);
                    break;
                case MSG_TIMEOUT:
                    if (progressDialog.isShowing()) {
                        Toast.makeText(ChooseFavoriteActivity.this, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
                        AppHelper.dismissDialog(progressDialog);
                    }
                    break;
            }
        }
    };

    /**
     * Runs 5 seconds after the dialog is shown and posts MSG_TIMEOUT only if the dialog was not
     * already closed by a status update.
     */
    Runnable dialogTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog.isShowing()) {
                timeoutHandler.sendEmptyMessage(MSG_TIMEOUT);
            }
        }
    };

    /**
     * Walks every child list in group order and collects the ticked channels; group entries are
     * never added. For example, group A with channels 1 and 3 ticked and group B with channel 2
     * ticked gives [A1, A3, B2], and a count of 3 is sent.
     */
    private void updateSelectedChannels() {
        selectedChannels.clear();
        for (List<ChannelInfo> childs : childChannels) {
            for (ChannelInfo channel : childs) {
                if (channel.isCheck()) {
                    selectedChannels.add(channel);
                }
            }
        }

        // The count is 0 when nothing is ticked.
        int size = 0;
        if (selectedChannels != null && selectedChannels.size() > 0) {
            size = selectedChannels.size();
        }
        Message message = Message.obtain();
        message.what = MSG_SELECTED_COUNT;
        message.arg1 = size;
        resultHandler.sendMessage(message);
    }

    /**
     * Cached on the row view through setTag, so recycled rows skip the findViewById calls.
     */
    private final class GroupViewHolder {
        TextView titleView;
        ImageView indicatorView;
        ImageView checkBox;
    }

    private final class ChildViewHolder {
        TextView titleView;
        ImageView checkBox;
    }

    /**
     * Reads and changes the activity's lists directly, with no copies, so any change elsewhere
     * must be followed by notifyDataSetChanged.
     */
    private class ChannelListAdapter extends BaseExpandableListAdapter {
         private LayoutInflater inflater;

        public ChannelListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childChannels.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which is why hasStableIds returns false.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childChannels.get(groupPosition).size();
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder viewHolder;
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // stored in its tag is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_child_channel, null);
                viewHolder = new ChildViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_child_title);
                viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.cb_child_check);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ChildViewHolder) convertView.getTag();
            }
            final ChannelInfo channelInfo = childChannels.get(groupPosition).get(childPosition);
            viewHolder.titleView.setText(channelInfo.getName());
            // A recycled row may still carry another channel's state, so the box and text color
            // are set again on every bind.
            viewHolder.checkBox.setBackgroundResource(0);
            if (channelInfo.isCheck()) {
                viewHolder.checkBox.setBackgroundResource(R.drawable.list_checkbox_btn_sel);
                viewHolder.titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.checkBox.setBackgroundResource(R.drawable.list_checkbox_btn);
                viewHolder.titleView.setTextColor(Color.BLACK);
            }
            // A new listener is attached on each bind because it captures this position's
            // ChannelInfo.
            viewHolder.checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean currStat = channelInfo.isCheck();
                    channelInfo.setIsCheck(!currStat);
                    boolean isTrue = true;
                        // After the toggle, the group tick is recomputed: it is set only if every
                        // child is now ticked, and a single unticked child clears it.
                        for (ChannelInfo channel : childChannels.get(groupPosition)) {
                            if (!channel.isCheck()) {
                                isTrue = false;
                                break;
                            }
                        }
                        if (isTrue)
                            groupChannels.get(groupPosition).setIsCheck(true);
                        else
                            groupChannels.get(groupPosition).setIsCheck(false);
                    // The selection is rebuilt before the redraw so that selectedChannels matches
                    // what the list shows.
                    updateSelectedChannels();
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }


        @Override
        public Object getGroup(int groupPosition) {
            return groupChannels.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // A null list counts as zero groups.
            return groupChannels == null ? 0 : groupChannels.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_group_channel, null);
                viewHolder = new GroupViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_group_title);
                viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.cb_group_check);
                viewHolder.indicatorView = (ImageView) convertView.findViewById(R.id.ib_left);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupViewHolder) convertView.getTag();
            }
            final ChannelInfo channelInfo = groupChannels.get(groupPosition);
            // The group's own name field holds only the device id, so the visible title is the
            // nickname looked up in FList by that id.
            viewHolder.titleView.setText(FList.getInstance().getDeviceInfoById(channelInfo.getDid()).getNickName());
            // A device with no channel rows gets a grey title.
            if (null==childChannels.get(groupPosition) || 0==childChannels.get(groupPosition).size()){
                    viewHolder.titleView.setTextColor(Color.parseColor("#ff888888"));
            }else {
                    viewHolder.titleView.setTextColor(Color.BLACK);
            }
            viewHolder.checkBox.setBackgroundResource(0);
            if (isExpanded)
                viewHolder.indicatorView.setBackgroundResource(R.drawable.list_put_open);
            else
                viewHolder.indicatorView.setBackgroundResource(R.drawable.list_put_away);
            if (channelInfo.isCheck()) {
                viewHolder.checkBox.setBackgroundResource(R.drawable.list_checkbox_btn_sel);
            } else {
                viewHolder.checkBox.setBackgroundResource(R.drawable.list_checkbox_btn);
            }
            // A group click gives every child the group's new state; a group that was unticked,
            // with 2 of its 4 channels ticked, ends up with all 4 ticked.
            viewHolder.checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean currStat = channelInfo.isCheck();
                    channelInfo.setIsCheck(!currStat);
                    for (ChannelInfo channel : childChannels.get(groupPosition)) {
                        channel.setIsCheck(!currStat);
                    }
                    updateSelectedChannels();
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Positions change whenever the lists are rebuilt, so ids are not stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    @Override
    public void initData() {
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        rightBackLayout.setOnClickListener(this);
        backButton.setImageResource(R.drawable.top_back_left_selector);
        titleView.setText(getString(R.string.device_list));
        refreshButton.setBackgroundResource(R.drawable.title_refresh_selector);
        // The lists are built before the adapter exists, and updateSelectedChannels runs at once so that
        // channels already in use count as selected before any click.
        loadChannels();
        updateSelectedChannels();
        adapter = new ChannelListAdapter(this);
        channelListView.setAdapter(adapter);
        channelListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false keeps the default expand and collapse behaviour.
                return false;
            }
        });
        channelListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                final ChannelInfo info = (ChannelInfo)adapter.getChild(groupPosition, childPosition);
                info.setIsCheck(!info.isCheck());
                boolean isTrue = true;
                for (ChannelInfo channel : childChannels.get(groupPosition)) {
                    if (!channel.isCheck()) {
                        isTrue = false;
                        break;
                    }
                }
                if (isTrue)
                    groupChannels.get(groupPosition).setIsCheck(true);
                else
                    groupChannels.get(groupPosition).setIsCheck(false);
                updateSelectedChannels();
                adapter.notifyDataSetChanged();
                return false;
            }
        });
        // The status receiver is registered last, after the adapter exists, because its handler
        // calls adapter.notifyDataSetChanged.
        registerStatusReceiver();
    }

    @Override
    public void onClick(View view) {
        // Clicks that ClickThrottle treats as too fast are dropped.
        if (ClickThrottle.isRapidClick()) return;
        switch (view.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            case R.id.bt_next_play:
                // An empty selection shows a toast and stays on the screen.
                if (selectedChannels == null || selectedChannels.size() <= 0) {
                    ToastUtil.showToast(ChooseFavoriteActivity.this, getString(R.string.ple_add_channel_at_least));
                    break;
                }
                // The cap counts favoriteCount as well: with 30 already there, 3 selected gives
                // 33 and is refused, while 2 gives exactly 32 and passes.
                if (selectedChannels.size()+favoriteCount>32){
                    ToastUtil.showToast(ChooseFavoriteActivity.this,getString(R.string.channels_32));
                    return;
                }
                Intent intent = new Intent();
                // selectedChannels is an ArrayList, which is Serializable, so it can go into the
                // intent under "channelInfos".
                intent.putExtra("channelInfos", (Serializable)selectedChannels);
                setResult(200, intent);
                finish();
                break;
            case R.id.iv_right_back:
            case R.id.ll_right_back:
                // With no devices there is nothing to refresh, so no dialog or request is sent.
                if (FList.getInstance().size() == 0) {
                    Toast.makeText(ChooseFavoriteActivity.this, R.string.channel_list_null, Toast.LENGTH_LONG).show();
                    return;
                }
                timeoutHandler.sendEmptyMessage(MSG_SHOW_LOADING);
                // Asks for a status update; the answer arrives as ACTION_DEVICE_STATUS_UPDATED and
                // is handled by statusReceiver.
                sendStatusBroadcast(true);
                break;
        }
    }

    //更新设备状态
    public static final String ACTION_DEVICE_STATUS_UPDATED = "DeviceFragment_RET_UPDATE_ALLDEVICE_STATUS_SUCCESS";
    //发送设备status数据更新广播
    public static final String ACTION_ADD_CHANNEL_STATUS_UPDATED = "AddSingleChannelActivity_UPDATE_ALLDEVICE_STATUS_SUCCESS";

    @Override
    protected void onDestroy() {
        // The receiver is unregistered here because registerStatusReceiver registered it in initData.
        super.onDestroy();
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        //退出界面时
        sendStatusBroadcast(false);
    }

    /**
     * 发送通知是否通知更新device状态
     */
    private void sendStatusBroadcast( boolean isSendStatus){
        // Sent through the application context with the isSendStatus flag, which is true from
        // refresh and false from onDestroy.
        Intent intent = new Intent();
        intent.putExtra("isSendStatus",isSendStatus);
        intent.setAction(ACTION_ADD_CHANNEL_STATUS_UPDATED);
        MyApplication.app.sendBroadcast(intent);
    }

}
