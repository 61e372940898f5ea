/*
 * Lets the user pick one channel for playback. loadChannels builds the device tree from the
 * FList singleton into groupList and childList, and PlayBackChannelAdapter shows it. Tapping a
 * channel starts ChoosePlayBackActivity with that ChannelInfo under "singleInfo" and closes this
 * page. There is no refresh button, receiver or broadcast, so the tree is built once in initData
 * from whatever FList holds at that time and never changes while the page is open.
 */
package com.megvii.cubelive.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择回看通道页面
 */
public class AddSingleChannelByPlayBackActivity extends BaseActivity implements
        View.OnClickListener {
    private ExpandableListView expandableListView;
    private TextView titleView;
    private ImageView leftBackView; // 返回上一页
    private ImageView rightBackView;
    private PlayBackChannelAdapter adapter;
    // 组标题
    private List<ChannelInfo> groupList = new ArrayList<ChannelInfo>();
    // 组标题对应的数据
    private List<List<ChannelInfo>> childList = new ArrayList<List<ChannelInfo>>();

    // 更新通道信息
    private void loadChannels() {
        // Appends only; it runs once, so no clearing is needed here.
        List<DeviceInfo> deviceInfoList = FList.getInstance().list();
        String channel = getString(R.string.device_mycollect_channel);
        for (DeviceInfo info : deviceInfoList) {
            // Devices with these two ids are left out of the tree.
            if (info.getDid().equals("cloudDevice")
                    || info.getDid().equals("localDevice")) {
                continue;
            }
            // Dedup goes through ChannelInfo.equals against an entry built the same way as the
            // group added below; devices already present and devices with an empty id are skipped.
            boolean isExist = groupList.contains(new ChannelInfo(info.getDid(),
                    -1, false, info.getDid()));
            if (isExist || info.getDid().equals("")) {
                continue;
            }
            groupList.add(new ChannelInfo(info.getDid(), -1, false, info
                    .getDid()));
            // Devices without bIsValid get an empty child list. getChannelSize() is used only when
            // getStatus() returns 1; for any other status the list stays empty.
            if (info.bIsValid) {
                List<ChannelInfo> channelList = new ArrayList<ChannelInfo>();
                int cameraNum = 0;
                if (info.getStatus() == 1) {
                    cameraNum = info.getChannelSize();
                }
                for (int i = 0; i < cameraNum; i++) {
                    // Labels count from 1 and indexes from 0: with 3 channels the entries are
                    // indexes 0, 1, 2 named "<label> 1", "<label> 2", "<label> 3".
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

    @Override
    public void initData() {
        leftBackView.setOnClickListener(this);
        // This page has no refresh action, so the right-hand icon is hidden and gets no listener.
        rightBackView.setVisibility(View.GONE);
        findViewById(R.id.bt_next_play).setVisibility(View.GONE);
        leftBackView.setImageResource(R.drawable.top_back_left_selector);
        titleView.setText(getString(R.string.ple_select_channel));
        // Filled before the adapter is attached, so the first layout already has data.
        loadChannels();
        adapter = new PlayBackChannelAdapter(this);
        expandableListView.setAdapter(adapter);
        expandableListView
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                                                View v, int groupPosition, int childPosition,
                                                long id) {
                        // The chosen channel goes straight on to ChoosePlayBackActivity instead of
                        // back to the caller. This page then finishes, so back from the next
                        // screen skips it.
                        ChannelInfo channelInfo = (ChannelInfo) adapter
                                .getChild(groupPosition, childPosition);
                        Intent intent = new Intent(
                                AddSingleChannelByPlayBackActivity.this,
                                ChoosePlayBackActivity.class);
                        intent.putExtra("singleInfo", channelInfo);
                        startActivity(intent);
                        AddSingleChannelByPlayBackActivity.this.finish();
                        return false;
                    }
                });
    }

    @Override
    public void initViews() {
        leftBackView = (ImageView) findViewById(R.id.iv_left_back);
        rightBackView = (ImageView) findViewById(R.id.iv_right_back);
        titleView = (TextView) findViewById(R.id.tv_top_title);
        expandableListView = (ExpandableListView) findViewById(R.id.ex_listview_channels);
        // Removes the built-in arrow; group rows draw their own icon.
        expandableListView.setGroupIndicator(null);
    }

    @Override
    public void onClick(View v) {
        // Drops taps that ClickThrottle reports as too rapid, so a double tap on back is handled
        // once.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_channel);
    }

    /**
     * Reads groupList and childList directly, with the group position indexing both lists.
     */
    private class PlayBackChannelAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;

        public PlayBackChannelAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childList.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ChannelViewHolder holder;
            // Rows are inflated once and their view lookups cached in the tag for reuse.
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
                // colorPrimary for a channel the device reports as in use, black otherwise;
                // without a matching device the recycled row keeps its old colour.
                boolean isUsed = deviceInfo.isChannelUsed(info.getChannel());
                if (isUsed) {
                    holder.titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    holder.titleView.setTextColor(Color.BLACK);
                }
            }
            // INVISIBLE keeps the icon's space so channel titles align with group titles.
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
            // Shows the device nickname found by id in FList rather than the stored id.
            holder.titleView.setText(FList.getInstance().getDeviceInfoById(info.getDid()).getNickName());
            // Grey for a device with no channels, black when it has at least one.
            if (childList.get(groupPosition) != null && childList.get(groupPosition).size() > 0) {
                holder.titleView.setTextColor(Color.parseColor("#000000"));
            } else {
                holder.titleView.setTextColor(Color.parseColor("#ff888888"));
            }
            holder.equipmentIcon.setBackgroundResource(R.drawable.list_equipment);
            // The open or closed icon is redrawn from the expanded state each time.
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
            // Children must be selectable for onChildClick to run.
            return true;
        }

        /**
         * Shared by group and child rows; holds the view lookups of item_single_ichannel.
         */
        private final class ChannelViewHolder {
            TextView titleView; // 标题
            ImageView leftIcon; // 每个组标题左边的小图标
            ImageView equipmentIcon; // 设备或通道图标
            RelativeLayout background; // 整个列表项的背景框
        }
    }
}
