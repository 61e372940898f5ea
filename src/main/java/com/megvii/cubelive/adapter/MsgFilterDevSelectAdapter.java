/*
 * Shows one device's channel labels for the filter and marks a row when its adapter position is in
 * selectedPositions; every row also shows the device icon the parent sets. The parent
 * MsgFilterDevAdapter passes the list it stores in its map, so the marks follow that list's
 * contents.
 */
package com.megvii.cubelive.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件记录筛选设备的通道列表
 */
public class MsgFilterDevSelectAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    /**
     * 0-based row positions, compared against getAdapterPosition in convert.
     */
    private List<Integer> selectedPositions = new ArrayList<>();
    private int deviceIconRes;

    public MsgFilterDevSelectAdapter(List<String> data) {
        super(R.layout.item_msg_filter_dev_second, data);
    }

    public List<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public void setSelectedPositions(List<Integer> selectedPositions) {
        this.selectedPositions = selectedPositions;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the list. The parent calls this before setSelectedPositions, whose notify
     * also redraws the icon.
     */
    public void setDeviceIconRes(int deviceIconRes) {
        this.deviceIconRes = deviceIconRes;
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        if (helper == null) {
            return;
        }

        if (item == null) {
            return;
        }

        int position = helper.getAdapterPosition();
        helper.setText(R.id.tv_msg_channel_name, item);

        // A null list marks no row.
        if (selectedPositions != null && selectedPositions.contains(position)) {
            helper.setImageResource(R.id.img_select, R.drawable.channel_choose_ok);
        } else {
            helper.setImageResource(R.id.img_select, R.drawable.channel_choose_nor);
        }

        helper.setImageResource(R.id.img_dev_type, deviceIconRes);
    }

}
