/*
 * Lists devices for the event-record filter; each row expands into a nested
 * MsgFilterDevSelectAdapter of generated channel labels. The chosen channel indexes for each
 * device live in selectedChannelMap, keyed by did. The nested adapter is given the same list
 * object, so a tap changes that list in place and notifyDataSetChanged redraws everything. Rows
 * offer per-channel toggles and, for non-IPC devices, a select-all / clear-all control; the header
 * tint and checkbox show whether some or all channels are chosen.
 */
package com.megvii.cubelive.adapter;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 事件记录筛选设备列表
 */
public class MsgFilterDevAdapter extends BaseQuickAdapter<DeviceInfo, BaseViewHolder> {


    //key为did，value为通道列表
    private Map<String, List<Integer>> selectedChannelMap = new HashMap<>();
    /**
     * Working reference to the list being edited; each handler points it at the tapped device's
     * list before changing it.
     */
    private List<Integer> currentSelection = new ArrayList<>();

    //展开的设备did
    private Set<String> expandedDids = new HashSet<>();

    public MsgFilterDevAdapter(List<DeviceInfo> data) {
        super(R.layout.item_msg_filter_dev_first, data);
    }

    /**
     * Returns the live map rather than a copy, so callers see later taps.
     */
    public Map<String, List<Integer>> getSelectedChannelMap() {
        return selectedChannelMap;
    }

    /**
     * Empties the map; the next bind creates an empty list again for each did it shows.
     */
    public void clearSelection() {
        selectedChannelMap.clear();
        notifyDataSetChanged();
    }

    @Override
    protected void convert(final BaseViewHolder helper, final DeviceInfo info) {
        if (helper == null) {
            return;
        }

        if (info == null) {
            return;
        }

        helper.setText(R.id.tv_msg_nvr_name, info.getNickName());

        // The nested list and its adapter are rebuilt on every bind, so the selection has to come
        // from selectedChannelMap, not from the nested adapter.
        final RecyclerView recyclerView = helper.getView(R.id.rv_select_nvr);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        MsgFilterDevSelectAdapter adapter = new MsgFilterDevSelectAdapter(getChannelNames(info)); //设置通道
        recyclerView.setAdapter(adapter);

        final String did = info.getDid();

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                // Indexes are positions in the nested list, which match the 0-based i used in
                // getChannelNames; tapping the third channel twice adds 2 and then removes it.
                if (selectedChannelMap.containsKey(did)) {
                    currentSelection = selectedChannelMap.get(did); //选中的通道
                    if (currentSelection.contains(position)) { //已包含，再点一次则表取消选中
                        // Integer.valueOf forces remove(Object). With [0,2] and position 2 this
                        // leaves [0], whereas remove(int 2) would try to delete index 2 and throw.
                        currentSelection.remove(Integer.valueOf(position));
                    } else {
                        currentSelection.add(position);
                    }

                    selectedChannelMap.put(did, currentSelection);

                } else { //不曾选中过
                    currentSelection.clear();
                    currentSelection.add(position);
                    selectedChannelMap.put(did, currentSelection);
                }
                // Refreshes the whole outer list, which rebinds this row's nested adapter with the
                // updated list and re-tints the header.
                notifyDataSetChanged();
            }
        });
        // Ensures a non-null list for this did before it is read below and by the click handlers.
        if (!selectedChannelMap.containsKey(did)) {
            selectedChannelMap.put(did, new ArrayList<Integer>());
        }

        int deviceIconRes = info.isIPC() ? R.drawable.img_type_ipc : R.drawable.img_type_nvr;
        helper.setImageResource(R.id.img_dev_type, deviceIconRes);
        adapter.setDeviceIconRes(deviceIconRes);

        // The same object as the map entry, so the background update on collapse sees later edits.
        final List<Integer> selected = selectedChannelMap.get(did);
        adapter.setSelectedPositions(selected);

        //全选或清空该设备的通道
        final LinearLayout allChannel = helper.getView(R.id.ll_msg_all_channel);
        boolean expanded = expandedDids.contains(did);
        recyclerView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        allChannel.setVisibility(expanded && !info.isIPC() ? View.VISIBLE : View.GONE);
        ImageView arrow = helper.getView(R.id.img_arr);
        ViewCompat.animate(arrow).cancel();
        arrow.setRotation(expanded ? 0 : -90);
        allChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentSelection = selectedChannelMap.get(did);

                //如果以选中通道 == 该摄像机通道数，就把该清空
                if (selectedChannelMap.get(did).size() == getChannelNames(info).size()){
                    currentSelection.clear();
                    selectedChannelMap.put(did, currentSelection);

                } else {
                    currentSelection.clear();
                    for (int i = 0; i < getChannelNames(info).size(); i++) {
                        currentSelection.add(i);
                    }

                    //存入map，并刷新界面
                    selectedChannelMap.put(did, currentSelection);
                }
                notifyDataSetChanged();
            }
        });

        //根据是否选中重置背景
        updateItemBackground(recyclerView, helper.getView(R.id.ll_msg_name), selected);

        //根据是否选中，修改勾选框背景
        if (selected.size() > 0 && selected.size() == getChannelNames(info).size()) { //勾选
            helper.setImageResource(R.id.img_select, R.drawable.channel_choose_ok);
        } else {
            helper.setImageResource(R.id.img_select, R.drawable.channel_choose_nor);
        }

        // The row click only expands or collapses the row; selection changes come from the nested
        // list or the all-channel control.
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExpand(helper.getView(R.id.ll_msg_name), helper.getView(R.id.img_arr), recyclerView, allChannel, info.isIPC());
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    expandedDids.add(did);
                } else {
                    expandedDids.remove(did);
                }
                updateItemBackground(recyclerView, helper.getView(R.id.ll_msg_name), selected);
            }
        });
    }

    //根据选中状态设置背景
    private void updateItemBackground(RecyclerView recyclerView, View background, List<Integer> selected) {
        // Tinted only while collapsed with at least one channel chosen; a null list gives the
        // normal colour.
        if (recyclerView.getVisibility() == View.GONE && selected != null && selected.size() > 0) { //以选中，且并未展开设备列表
            background.setBackgroundColor(getContext().getResources().getColor(R.color.color_101F30));
        } else {
            background.setBackgroundColor(getContext().getResources().getColor(R.color.color_18181E));
        }
    }

    /**
     * The all-channel control appears only on expanded non-IPC rows and is always hidden on
     * collapse.
     */
    private void toggleExpand(View layout, ImageView view, RecyclerView recyclerView, LinearLayout allChannel, boolean is_ipc) {
        if (recyclerView.getVisibility() == View.GONE) { //展开
            recyclerView.setVisibility(View.VISIBLE);
            if (is_ipc){
                allChannel.setVisibility(View.GONE);
            } else {
                allChannel.setVisibility(View.VISIBLE);
            }

            //箭头动画
            ViewCompat.animate(view).setDuration(200).setInterpolator(new DecelerateInterpolator())
                    .rotation(0).start();
        } else {
            recyclerView.setVisibility(View.GONE);
            allChannel.setVisibility(View.GONE);

            //箭头动画
            ViewCompat.animate(view).setDuration(200).setInterpolator(new DecelerateInterpolator())
                    .rotation(-90).start();
        }

    }

    /**
     * Builds labels from the R.string.Cam text plus a 1-based number, so 3 channels give three
     * labels at indexes 0 to 2. On any exception the error is reported and the partial list is
     * returned.
     */
    public List<String> getChannelNames(DeviceInfo deviceInfo) {
        List<String> list = new ArrayList<>();
        try {
            for (int i = 0; i < deviceInfo.getChannelSize(); i++) {
                list.add(getContext().getString(R.string.Cam) + (i + 1));
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return list;
    }

    /**
     * Replaces the map by reference; missing did entries are created as rows are bound again.
     */
    public void setSelectedChannelMap(Map<String, List<Integer>> selectedChannelMap) {
        this.selectedChannelMap = selectedChannelMap;
        notifyDataSetChanged();
    }

}
