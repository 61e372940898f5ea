/*
 * Shows a device's settings menu as a two-level expandable list and opens the page for the tapped
 * entry. initViews fills groupNames and childItems from string resources; each group name is the
 * key of its child list, and the adapter reads both by position. A child tap becomes a page tag
 * through tagForItem, and launchPage starts DeviceConfigActivity with that tag and deviceIndex.
 * addCloudUpgradeItem adds a second entry to the last group, and tapping it calls editActivity
 * instead. channelReceiver is registered in initViews and removed in onDestroy.
 */
package com.megvii.cubelive.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.ChannelsManager;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.activity.DevicevEditActivity;
import com.megvii.cubelive.model.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceHVRFragment extends BaseFragment implements View.OnClickListener {
    private Activity ownerActivity;
    private int deviceIndex;
    private DeviceInfo deviceInfo;

    private String[] mainItems;   // 主项名
    private String[] infoTimeItems;  // 二级项
    private String[] networkItems;
    private String[] diskItems;
    private String[] systemItems;

    /**
     * groupNames sets the display order and childItems maps each name to its children. Group names
     * must be distinct strings, or two groups would share one list and the group count would
     * shrink.
     */
    private List<String> groupNames = new ArrayList<String>();  // 主项
    private Map<String, List<String>> childItems = new HashMap<>(); // 子项
    private HvrListAdapter adapter;
    private ExpandableListView listView;
    private static final int REQUEST_LIMIT = 100;
    public static final String CHANNEL_MANAGER_ACTION = "HVR_CHANNEL_MANAGER";
    private DevicevEditActivity editActivity;

    /**
     * Only this constructor sets editActivity; the no-arg constructor leaves it null, and it is
     * used only when the second system entry is tapped.
     */
    @SuppressLint("ValidFragment")
    public DeviceHVRFragment(DevicevEditActivity editActivity) {
        this.editActivity = editActivity;
    }

    public DeviceHVRFragment() {
    }

    private class HvrListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;

        public HvrListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Children are looked up by name, not by index: group position gives a name in
            // groupNames, and that name gives the list in childItems.
            return childItems.get(groupNames.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Rows are recycled through convertView. The holder is stored as the view's tag so a
            // reused row skips findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_hvr_sub, null);
                viewHolder = new ViewHolder();
                viewHolder.container = (LinearLayout) convertView.findViewById(R.id.hvr_layout_sub);
                viewHolder.label = (TextView) convertView.findViewById(R.id.hvr_sub_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();

            }
            viewHolder.label.setText(childItems.get(groupNames.get(groupPosition)).get(childPosition));
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childItems.get(groupNames.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return childItems.get(groupNames.get(groupPosition));
        }

        @Override
        public int getGroupCount() {
            // Counts map entries rather than groupNames, which agree only while every group name
            // is a distinct key.
            return childItems.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_hvr_main, null);
                viewHolder = new ViewHolder();
                viewHolder.container = (LinearLayout) convertView.findViewById(R.id.hvr_layout_main);
                viewHolder.label = (TextView) convertView.findViewById(R.id.hvr_main_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();

            }
            viewHolder.label.setText(groupNames.get(groupPosition));
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, and the maintenance group's children can be replaced, so
            // ids are reported as unstable.
            return false;
        }

        class ViewHolder {
            public LinearLayout container;
            public TextView label;
        }
    }

    /**
     * Registers on activity, not on ownerActivity; onDestroy removes it through getActivity().
     */
    private void registerChannelReceiver(){
        IntentFilter channelFilter = new IntentFilter();
        channelFilter.addAction(CHANNEL_MANAGER_ACTION);
        activity.registerReceiver(channelReceiver,channelFilter);
    }

    class HvrPair {
        public HvrPair(String _label, String _tag) {
            first = _label;
            second = _tag;
        }

        public String first = "";
        public String second = "";
    }

    @Override
    protected void initViews() {
        ownerActivity = getActivity();
        registerChannelReceiver();
        deviceInfo = FList.getInstance().get(deviceIndex);

        // The four group indices line up with the child lists stored below: 0 gets the info and
        // time entries, 1 network, 2 disk and 3 system.
        mainItems = new String[]{getString(R.string.my_system_set), getString(R.string.dev_network_set),
                getString(R.string.dev_config_general), getString(R.string.dev_config_system_maintenance)};
        infoTimeItems = new String[]{getString(R.string.dev_info), getString(R.string.dev_set_time)};
        networkItems = new String[]{getString(R.string.dev_network_set)};
        diskItems = new String[]{getString(R.string.dev_config_disk)};
        systemItems = new String[]{getString(R.string.my_system_set)};
        for (String tmp : mainItems) {
            groupNames.add(tmp);
        }
        List<String> tmpList = new ArrayList<String>();
        for (String tmp : infoTimeItems) {
            tmpList.add(tmp);
        }
        List<String> tmpList1 = new ArrayList<String>();
        for (String tmp : networkItems) {
            tmpList1.add(tmp);
        }
        List<String> tmpList2 = new ArrayList<String>();
        for (String tmp : diskItems) {
            tmpList2.add(tmp);
        }
        List<String> tmpList3 = new ArrayList<String>();
        for (String tmp : systemItems) {
            tmpList3.add(tmp);
        }
        childItems.put(groupNames.get(0), tmpList);
        childItems.put(groupNames.get(1), tmpList1);
        childItems.put(groupNames.get(2), tmpList2);
        childItems.put(groupNames.get(3), tmpList3);

        adapter = new HvrListAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent,
                                        View v, int groupPosition, int childPosition, long id) {
                // For example, group 2 child 0 gives diskItems[0], which tagForItem turns into
                // tag_disk and launchPage sends to DeviceConfigActivity. The second system entry
                // exists only after addCloudUpgradeItem and is passed to editActivity instead.
                // Returning false leaves the click unconsumed.
                String pageName = childItems.get(groupNames.get(groupPosition)).get(childPosition);
                if(systemItems.length > 1 && systemItems[1].equals(pageName)) {
                    editActivity.startFirmwareUpgrade();
                    return false;
                }
                launchPage(tagForItem(pageName));
                return false;
            }
        });
    }

    public int getDeviceIndex() {
        return deviceIndex;
    }

    /**
     * Replaces the maintenance group's single child with two entries and refreshes the list. It
     * must run after initViews, which creates adapter and groupNames.
     */
    public void addCloudUpgradeItem() {
        systemItems = new String[]{getString(R.string.my_system_set), getString(R.string.dev_cloud_upgrad)};

        List<String> tmpList3 = new ArrayList<>();
        for (String tmp : systemItems){
            tmpList3.add(tmp);
        }
        childItems.put(groupNames.get(3), tmpList3);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }


    private BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(CHANNEL_MANAGER_ACTION)){
                intent.getStringExtra("result");
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered by registerChannelReceiver during initViews.
        if (channelReceiver != null){
            getActivity().unregisterReceiver(channelReceiver);
        }
    }



    /**
     * Checks the label against the arrays in a fixed order and returns the first match, so if two
     * arrays held the same text the earlier check wins. A label found in none of them, such as the
     * second system entry, yields an empty string.
     */
    private String tagForItem(String key) {
        String retTag = "";
        if (infoTimeItems[0].equals(key)) {
            retTag = "tag_info";
        } else if (infoTimeItems[1].equals(key)) {
            retTag = "tag_time";
        } else if (networkItems[0].equals(key)) {
            retTag = "tag_net";
        } else if (diskItems[0].equals(key)) {
            retTag = "tag_disk";
        } else if (systemItems[0].equals(key)) {
            retTag = "tag_system";
        }

        return retTag;
    }


    /**
     * tag_channel opens ChannelsManager with the device did and its channel count as a string.
     * Every other tag, the empty one included, opens DeviceConfigActivity with the tag and
     * deviceIndex, the device's index in FList.
     */
    private void launchPage(String tag) {
        if ("tag_channel".equals(tag)){
            Intent intent = new Intent(ownerActivity, ChannelsManager.class);
            intent.putExtra("did", deviceInfo.getDid());
            intent.putExtra("channel_count", "" +deviceInfo.getChannelSize());
            startActivity(intent);
        }else {
            Intent intent = new Intent(ownerActivity, DeviceConfigActivity.class);
            intent.putExtra("tag", tag);
            intent.putExtra("position", deviceIndex);
            startActivity(intent);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hvr, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.ex_hvr_config);
        return view;
    }

    /**
     * Must be set before initViews, which looks deviceInfo up in FList with this index.
     */
    public void setDeviceIndex(int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

}
