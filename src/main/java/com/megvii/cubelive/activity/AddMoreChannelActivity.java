/*
 * Shows an expandable list of saved favorites and devices, lets the user tick channels, and
 * returns the ticked channels to the caller as the activity result. On startup loadChannels
 * fills groupList and childLists: first one group per favorite of the current account, read from
 * the favorite record file, then one group per remaining device from FList. The adapter reads both
 * lists by the same group position. Every check change goes through updateSelectedChannels, which
 * rebuilds selectedChannels and posts the count to updateHandler for the button label. A refresh
 * click broadcasts a status request and shows a loading dialog with a five-second timeout, and the
 * status-updated broadcast rebuilds both lists.
 */
package com.megvii.cubelive.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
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
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.RecordFileWriter;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.FavoDidChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddMoreChannelActivity extends BaseActivity
                                    implements View.OnClickListener {

    /**
     * What value carried by updateHandler messages; arg1 holds the number of selected channels.
     */
    private static final int MSG_SELECT_COUNT = 1;
    /**
     * Action sent by sendStatusBroadcast with a boolean isSendStatus extra: true on a refresh
     * click, false when the activity is destroyed.
     */
    public static final String ACTION_UPDATE_ALLDEVICE_STATUS_SUCCESS = "AddSingleChannelActivity_UPDATE_ALLDEVICE_STATUS_SUCCESS";
    /**
     * Action that statusReceiver listens for; when it arrives the whole list is rebuilt from
     * FList.
     */
    public static final String ACTION_DEVICE_STATUS_UPDATED = "DeviceFragment_RET_UPDATE_ALLDEVICE_STATUS_SUCCESS";
    /**
     * What codes handled by timeoutHandler: MSG_SHOW_DIALOG opens the loading dialog and starts
     * the timer, MSG_REQUEST_TIMEOUT ends the wait with a toast.
     */
    private static final int MSG_SHOW_DIALOG = 100;
	private static final int MSG_REQUEST_TIMEOUT = 120;
    private ExpandableListView  channelListView;

    private ImageView           leftBackView, rightBackView;

    private Button              nextButton;

    private TextView            titleView;

    private LinearLayout 		rightBackLayout;

    /**
     * Parallel lists: groupList.get(i) is the header whose channels are childLists.get(i). Both
     * must be appended and cleared together, since the adapter indexes them by the same position.
     */
    private List<ChannelInfo>           groupList = new ArrayList<>();
    private List<List<ChannelInfo>>     childLists = new ArrayList<>();

    private ChannelAdapter adapter;

    /**
     * Rebuilt from scratch by updateSelectedChannels on every check change; it is what the next
     * button validates and returns.
     */
    private List<ChannelInfo> selectedChannels = new ArrayList<>();

    private Dialog progressDialog;
    private SharedPreferences preferences;
    /**
     * Account id used to pick this user's lines out of the favorite record file. favoName is the
     * favorite passed in the favo_name extra, whose group and channels start checked.
     */
    private String currentUserId;
    private String favoName;

    // 更新继续时view
    private Handler updateHandler = new Handler() {
        // Runs on the main thread, so the button text is changed there while the count is computed
        // by the caller. For count 3 the label reads begin_live_view followed by (3); for 0 it is
        // the plain label.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SELECT_COUNT:
                    int count = msg.arg1;
                    if (count > 0)
                        nextButton.setText(getString(R.string.begin_live_view) + "(" + count + ")");
                    else
                        nextButton.setText(getString(R.string.begin_live_view));
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_DEVICE_STATUS_UPDATED)) {
				// If the refresh dialog is up, it is closed and its pending timeout is removed, so
				// no timeout toast follows a successful update.
				if (progressDialog != null && progressDialog.isShowing()) {
					AppHelper.dismissDialog(progressDialog);
					timeoutHandler.removeCallbacks(dialogTimeoutRunnable);
				}

                // The stale lists are cleared first because loadChannels only appends;
                // without the clear every group would appear twice.
                groupList.clear();
                childLists.clear();
                loadChannels();
                updateSelectedChannels();
                adapter.notifyDataSetChanged();
            }
        }
    };
	/**
	 * Handles both opening the dialog and the timeout. The dialog is created on the first refresh
	 * and reused afterwards, and it is not cancelable, so the user waits for the update or the
	 * timeout.
	 */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case MSG_REQUEST_TIMEOUT:
					if (progressDialog.isShowing()) {
						Toast.makeText(AddMoreChannelActivity.this, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();//数据请求超时
						AppHelper.dismissDialog(progressDialog);
					}
					break;
				case MSG_SHOW_DIALOG:
					if (progressDialog == null) {
						progressDialog = new Dialog(AddMoreChannelActivity.this, R.style.CommonDialogStyle);
						progressDialog.setContentView(R.layout.dialog_layout);
						progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
						progressDialog.setCancelable(false);
					}
					progressDialog.show();
					// The timer starts only when the dialog is shown; statusReceiver removes this
					// runnable when the update arrives in time.
					timeoutHandler.postDelayed(dialogTimeoutRunnable, 5000);
					break;
			}
		}
	};
	/**
	 * Fires five seconds after a refresh and only sends the timeout message if the dialog is still
	 * open, so a run after a successful update does nothing.
	 */
	Runnable dialogTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (progressDialog.isShowing()) {
				timeoutHandler.sendEmptyMessage(MSG_REQUEST_TIMEOUT);
			}
		}
	};

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_channel);
    }


    @Override
    public void initViews() {
        leftBackView = (ImageView) findViewById(R.id.iv_left_back);
        rightBackView = (ImageView) findViewById(R.id.iv_right_back);
        nextButton = (Button) findViewById(R.id.bt_next_play);
        titleView = (TextView) findViewById(R.id.tv_top_title);
        channelListView = (ExpandableListView) findViewById(R.id.ex_listview_channels);
        // Removes the default group arrow; the adapter draws its own open or closed icon in each
        // group row.
        channelListView.setGroupIndicator(null);
        rightBackLayout = (LinearLayout) findViewById(R.id.ll_right_back);
    }

    /**
     * Registers statusReceiver for the status-updated action. onDestroy unregisters it, so this
     * runs once per instance, at the end of initData.
     */
    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DEVICE_STATUS_UPDATED);
        registerReceiver(statusReceiver, filter);
    }
    /**
     * Recounts a group after one of its channels was flipped: all channels checked checks the
     * group, some of them make it half-checked. With 4 channels, 2 checked sets half true and
     * check false; 4 checked sets check true and half false; 0 checked clears both.
     */
    private void updateGroupCheck(int groupPosition) {
        int selectCount = 0;
        List<ChannelInfo> templist = childLists.get(groupPosition);
        //判断半选，全选情况设置
        for (ChannelInfo ci : templist) {
            if (ci.isCheck()) {
                selectCount ++;
            }
        }
        groupList.get(groupPosition).isHalf = selectCount > 0 && selectCount < templist.size();
        groupList.get(groupPosition).setIsCheck(selectCount == templist.size());
    }

    /**
     * Collects every checked channel across all groups into selectedChannels, then reports the
     * count to updateHandler to relabel the next button. Only children are collected, never group
     * headers. Example: two groups with 2 and 1 checked channels give a count of 3.
     */
    private void updateSelectedChannels() {
        selectedChannels.clear();
        // 设置选中的列表
        for (List<ChannelInfo> list_abc: childLists) {
            for (ChannelInfo channelInfo: list_abc) {
                if (channelInfo.isCheck()) {
                    selectedChannels.add(channelInfo);
                }
            }
        }

        // count stays 0 for an empty selection, which leaves the button label without a number.
        int count = 0;
        if (selectedChannels != null && selectedChannels.size() > 0) {
            count = selectedChannels.size();
        }

        Message msg = Message.obtain();
        msg.what = MSG_SELECT_COUNT;
        msg.arg1 = count;
        updateHandler.sendMessage(msg);
    }

    @Override
    public void initData() {
        leftBackView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        rightBackView.setOnClickListener(this);
        rightBackLayout.setOnClickListener(this);

        leftBackView.setImageResource(R.drawable.top_back_left_selector);
        titleView.setText(getString(R.string.device_list));
        rightBackView.setBackgroundResource(R.drawable.title_refresh_selector);
        preferences = PreferenceManager.getDefaultSharedPreferences(AddMoreChannelActivity.this);
        currentUserId = AccountStore.getAccount();
        favoName = getIntent().getStringExtra("favo_name");

        // Order matters here. The lists are filled before the first selection count, because
        // devices whose channels are in use may start checked. The adapter is attached only after
        // the lists exist.
        loadChannels();
        updateSelectedChannels();

        adapter = new ChannelAdapter(this);
        channelListView.setAdapter(adapter);


        // Returning false keeps the default expand and collapse on a group tap; checking a whole
        // group is done by the checkbox in the group row instead.
        channelListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });

        channelListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        final int groupPosition, final int childPosition, long id) {

                ChannelInfo info = (ChannelInfo)adapter.getChild(groupPosition, childPosition);

                // Channels of a favorite cannot be toggled by tapping the row; returning false
                // leaves the event to default handling.
                if(info.isCollect){
                    return false;
                }
                info.setIsCheck(!info.isCheck());

                // 组控件的状态变化
                // After the tapped channel is flipped, the group header is checked only if every
                // channel in it is checked, and half-checked when only some of them are.
                updateGroupCheck(groupPosition);

                // The selection is recounted before the redraw, so the button label and the
                // returned list match the new state.
                updateSelectedChannels();
                adapter.notifyDataSetChanged();
                return false;
            }
        });

        registerStatusReceiver();
    }

    /**
     * Builds both parallel lists and only appends, so a rebuild must clear them first. Favorites
     * come first, one group per name from loadFavoNames, followed by one group per device not
     * already present.
     */
    private void loadChannels() {
        List<String> list = loadFavoNames();
        for(int i = 0; i<list.size(); i++){
            String favoName = list.get(i);

            // A favorite group starts checked when its name equals the favo_name extra. Its name
            // is stored in the did field, with channel -1 marking a header.
            if(this.favoName != null && this.favoName.equals(favoName)){
                groupList.add(new ChannelInfo(favoName, -1, true, favoName,true, favoName));
            }else {
                groupList.add(new ChannelInfo(favoName, -1, false, favoName,true, favoName));
            }

            List<FavoDidChannel> favoDidChannelList = loadChannelsForFavo(favoName);

            List<ChannelInfo> temp = new ArrayList<>();
            // Channel numbers in the record are one-based text: a stored 3 gives the title
            // device_mycollect_channel followed by 3 and a channel index of 2. Channels whose
            // device is not in FList are skipped, so a favorite can have fewer children than
            // records.
            for(int j = 0; j<favoDidChannelList.size(); j++){
                FavoDidChannel channel = favoDidChannelList.get(j);
                String title  = String.format("%s %d", getString(R.string.device_mycollect_channel), Integer.parseInt(channel.channel));
                DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(channel.did);
                if (deviceInfo == null) {
                    continue;
                }
                ChannelInfo channelInfo = null;
                if(this.favoName != null && this.favoName.equals(favoName)){
                    channelInfo = new ChannelInfo(channel.did, Integer.parseInt(channel.channel)-1,true,
                            title, deviceInfo.getNickName(), deviceInfo.getChannelSize(),true, favoName);
                }else {
                    channelInfo = new ChannelInfo(channel.did, Integer.parseInt(channel.channel)-1,false,
                            title, deviceInfo.getNickName(), deviceInfo.getChannelSize(), true, favoName);
                }
                temp.add(channelInfo);
            }

            // Added even when empty, which keeps childLists aligned with the favorite group just
            // added.
            childLists.add(temp);
        }

        // Second pass: one group per device known to FList.
        List<DeviceInfo> devNums = FList.getInstance().list();

        String temlTitleName = getString(R.string.device_mycollect_channel);

        for (final DeviceInfo dm : devNums) {

            // Entries with the id cloudDevice or localDevice never get a group.
            if (dm.getDid().equals("cloudDevice") || dm.getDid().equals("localDevice"))
                continue;

            boolean isDevLine = false;
            boolean isChecked = false;
            boolean isGroupHalfCheck = false;

            // A device gets its own group only if no existing group equals a header built from its
            // id, and its id is not empty. The match depends on ChannelInfo.equals.
            if(!groupList.contains(new ChannelInfo(dm.getDid(), -1, false, dm.getDid())) && !dm.getDid().equals("")){
                isDevLine = true;
            }
            if (!isDevLine) {
                continue;
            }
            // Only valid devices get channels; others get an empty list. Status 1 lists getChannelSize channels; any
            // other status gives an empty list, so the group shows gray with nothing to expand.
            if (dm.bIsValid) {

                List<ChannelInfo> temp = new ArrayList<>();
                int temlChannelNumbers = 0;
                // only online devices list their channels
                if (dm.getStatus() == 1) {
                    temlChannelNumbers = dm.getChannelSize();
                }
                for (int i = 0; i < temlChannelNumbers; i++) {
                    String temlTitle = String.format("%s %d", temlTitleName, i+1);
                    ChannelInfo channelInfo = new ChannelInfo(dm.getDid(), i, false, temlTitle, dm.getNickName(), dm.getChannelSize());
                    // Channels already in use are pre-checked, but only when the activity was not
                    // opened for a favorite.
                    if (dm.isChannelUsed(i) && favoName == null) {
                        channelInfo.setIsCheck(true);
                    }
                    temp.add(channelInfo);
                }
                //group status
                boolean isAllChecked = true;
                boolean isNoCheck = false;
                if (temp.size() < 1) {
                    isAllChecked = false;
                    isNoCheck = false;
                } else {
                    for (ChannelInfo ci : temp) {
                        if (!ci.isCheck()) {
                            isAllChecked = false;
                            continue;
                        } else {
                            isNoCheck = true;
                        }
                    }
                }

                childLists.add(temp);
                isGroupHalfCheck = isNoCheck;
                isChecked = isAllChecked;
            } else {
                childLists.add(new ArrayList<ChannelInfo>());
            }
            //group
            groupList.add(new ChannelInfo(dm.getDid(), -1, isChecked, dm.getDid(), isGroupHalfCheck));

        }

    }
    /**
     * 获取当前用户所有有效的收藏名称
     * @return
     */
    private List<String> loadFavoNames() {
        // Each line of the favorite file is split on &: field 0 is the account, field 1 the
        // favorite name and field 2 the channel entry. Only lines with more than two fields that
        // belong to the current account count. Each name is kept once, in first-seen order.
        // Example: the lines u1&Home&D1$1 and u1&Home&D1$2 yield the single name Home.
        List<String> list = new ArrayList<>();
        String srString = RecordFileWriter.readAll(this, RecordFileWriter.favoriteFile);
        String[] result = srString.split("\n");
        for(int i = 0; i<result.length; i++){
            String str = result[i];
            if(str.split("&").length > 2 && currentUserId.equals(str.split("&")[0])){//判断数据是否有效，跳过无效的
                String favo = str.split("&")[1];
                if(!list.contains(favo)){
                    list.add(favo);
                }
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        // Fast repeated taps are ignored for every button handled here.
        if (ClickThrottle.isRapidClick()) return;
        switch (v.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            case R.id.ll_right_back:
            case R.id.iv_right_back:
                // With no devices there is nothing to refresh, so only a toast is shown. Otherwise
                // the dialog and its timeout start and the status request broadcast goes out; the
                // reply reaches statusReceiver.
                if (FList.getInstance().size() == 0) {
					Toast.makeText(this, R.string.channel_list_null, Toast.LENGTH_LONG).show();
                    return;
                }
				timeoutHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
                sendStatusBroadcast(true);
                break;
            case R.id.bt_next_play: {
                // The result is accepted only with 1 to 32 selected channels, all under the same
                // favorite name. On success the list goes back under the channelInfos extra with
                // result code 200.
                if (selectedChannels != null && selectedChannels.size() > 0) {
                    if(selectedChannels.size() <= 32){
                        //判断是不是同一个favo名字下的通道
                        boolean isShowFavo = isSameFavo(selectedChannels);
                        if(!isShowFavo){
                            ToastUtil.showToast(this, getString(R.string.favo_one_tip));
                            break;
                        }

                        Intent data = new Intent();
                        data.putExtra("channelInfos", (Serializable) selectedChannels);
                        this.setResult(200, data);
                        finish();
                    }else {
                        ToastUtil.showToast(this, getString(R.string.channels_32));
                    }
                } else {
                    ToastUtil.showToast(this, getString(R.string.ple_add_channel_at_least));
                }
                break;
            }
        }
    }

    /**
     * Compares each channel's favoName with the first one's and stops at the first difference; an
     * empty list returns true. Channels built from device groups use a constructor that takes no
     * favorite name, so their favoName is whatever ChannelInfo gives them.
     */
    private boolean isSameFavo(List<ChannelInfo> list){

        boolean isSameFavo = true;
        String favoName = "";
        for(int i = 0; i < list.size(); i++){
            ChannelInfo info = list.get(i);
            if(i==0){
                favoName =info.favoName;
            }
            if(!favoName.equals(info.favoName)){
                isSameFavo = false;
                break;
            }
        }

        return isSameFavo;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in registerStatusReceiver and sends the status broadcast
        // with false.
        super.onDestroy();
        if (statusReceiver != null)
            unregisterReceiver(statusReceiver);
        sendStatusBroadcast(false);
    }

    private void sendStatusBroadcast(boolean isSendStatus){
        Intent intent = new Intent();
        intent.putExtra("isSendStatus", isSendStatus);
        intent.setAction(ACTION_UPDATE_ALLDEVICE_STATUS_SUCCESS);
        MyApplication.app.sendBroadcast(intent);
    }


    /**
     * 加载收藏
     * @param favoName
     */
    private List<FavoDidChannel> loadChannelsForFavo(String favoName) {
        // Uses the same record format as loadFavoNames. For lines starting with
        // account&favoName&, field 2 is split on $ into a device id and a one-based channel: D1$2
        // gives FavoDidChannel(D1, 2). Entries without a $, or with nothing after it, are skipped.
        // The list is sorted by FavoDidChannel's natural order before it is returned.
        List<FavoDidChannel> list = new ArrayList<>();
        String srString = RecordFileWriter.readAll(this, RecordFileWriter.favoriteFile);
        String[] result = srString.split("\n");
        for(int j = 0; j<result.length; j++){
            String str = result[j];
            if(str.startsWith(currentUserId+"&"+favoName+"&")){//判断数据是否有效，跳过无效的
                if(str.split("&").length > 2){
                    String str2 = str.split("&")[2];
                    if (str2.contains("$") && str2.split("[$]").length > 1) {//判断是不是通道信息
                        list.add(new FavoDidChannel(str2.split("[$]")[0], str2.split("[$]")[1]));
                    }
                }
            }
        }
        if (list.size() > 0) {
            Collections.sort(list);
        }
        return list;
    }

    /**
     * Reads groupList and childLists straight from the activity, so any change to them must be
     * followed by notifyDataSetChanged.
     */
    private class ChannelAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;

        public ChannelAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return groupList == null ? 0 : groupList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Assumes childLists has an entry for every group position.
            return childLists.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childLists.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds is false, so rows are rebound by position
            // after each data change.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition,
                                 boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            // The row views are looked up once and stored as the view's tag, so a recycled row
            // reuses them.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_group_channel, null);

                holder = new GroupViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.tv_group_title);
                holder.checkBox = (ImageView)convertView.findViewById(R.id.cb_group_check);
                holder.expandIcon = (ImageView)convertView.findViewById(R.id.ib_left);
                holder.equipmentIcon = (ImageView)convertView.findViewById(R.id.iv_equipment);
                // 将holder绑定到convertView
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder)convertView.getTag();
            }

            final ChannelInfo groupInfo = groupList.get(groupPosition);

            // Favorite groups show the name stored in the did field; device groups look up the
            // nickname in FList by id.
            if(groupInfo.isCollect){
                holder.title.setText(groupInfo.getDid());
                holder.equipmentIcon.setBackgroundResource(R.drawable.favor);
            }else {
                // 设置ExpandableListView组内容
                holder.title.setText(FList.getInstance().getDeviceInfoById(groupInfo.getDid()).getNickName());
                holder.equipmentIcon.setBackgroundResource(R.drawable.list_equipment);
            }


            // Groups with no channels, such as devices that are not online, get gray text.
            if(childLists.get(groupPosition) != null && childLists.get(groupPosition).size()>0){
                holder.title.setTextColor(Color.parseColor("#000000"));
            }else {
                holder.title.setTextColor(Color.parseColor("#ff888888"));
            }

            // Backgrounds are reset before being set because recycled rows still carry the
            // previous group's state. Checked takes precedence over half-checked.
            holder.checkBox.setBackgroundResource(0);
            if (isExpanded) {
                holder.expandIcon.setBackgroundResource(R.drawable.list_put_open);
            } else {
                holder.expandIcon.setBackgroundResource(R.drawable.list_put_away);
            }
            if (groupInfo.isCheck()) {
                holder.checkBox.setBackgroundResource(R.drawable.list_checkbox_btn_sel);
            } else if (groupInfo.isHalf) {
                holder.checkBox.setBackgroundResource(R.drawable.list_checkbox_btn_half_sel);
            } else {
                holder.checkBox.setBackgroundResource(R.drawable.list_checkbox_btn);
            }
            // Tapping the group checkbox sets every channel to the opposite of the group's current
            // check. Unchecking also clears the half flag; checking leaves it, but isCheck is
            // drawn first. Favorite channels are toggled here too, even though their own checkbox
            // is hidden.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean isCheckAll = false;
                    if (!groupInfo.isCheck()) {
                        isCheckAll = true;
                    } else {
                        groupInfo.isHalf = false;
                    }
                    groupInfo.setIsCheck(isCheckAll);

                    List<ChannelInfo> tempDevice = childLists.get(groupPosition);
                    for (ChannelInfo ci : tempDevice) {
                        ci.setIsCheck(isCheckAll);
                    }
                    updateSelectedChannels();
                    adapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_child_channel, null);

                holder = new ChildViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.tv_child_title);
                holder.checkBox = (ImageView)convertView.findViewById(R.id.cb_child_check);
                // 将holder绑定到convertView
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            final ChannelInfo channelInfo = childLists.get(groupPosition).get(childPosition);

            // Favorite channels show the device nickname plus the one-based channel number, so a
            // stored index of 1 shows as 2. Their checkbox is hidden, so they change only through
            // the group checkbox.
            if(channelInfo.isCollect){
                DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(channelInfo.getDid());
                holder.title.setText(deviceInfo.getNickName()+"  "+getString(R.string.device_mycollect_channel)+(channelInfo.getChannel()+1));
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setEnabled(false);
            }else {
                // 设置ExpandableListView item内容
                holder.title.setText(channelInfo.getName());
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setEnabled(true);
            }

            // Reset for the same recycling reason as in the group row.
            holder.checkBox.setBackgroundResource(0);

            if (channelInfo.isCheck()) {
                holder.checkBox.setBackgroundResource(R.drawable.list_checkbox_btn_sel);
                holder.title.setTextColor(getResources().getColor(R.color.colorPrimary));
            } else {
                holder.checkBox.setBackgroundResource(R.drawable.list_checkbox_btn);
                holder.title.setTextColor(Color.BLACK);
            }

            // button 监听
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Flips the channel, then recounts its group.
                    channelInfo.setIsCheck(!channelInfo.isCheck());
                    updateGroupCheck(groupPosition);

                    // The selection is recounted before the redraw so the button count stays in
                    // step.
                    updateSelectedChannels();
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private final class GroupViewHolder {
            TextView title;
            ImageView checkBox;
            ImageView expandIcon;
            ImageView equipmentIcon;
        }

        private final class ChildViewHolder {
            TextView title;
            ImageView checkBox;
        }
    }

}
