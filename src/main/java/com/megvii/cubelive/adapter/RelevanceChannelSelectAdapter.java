/*
 * Shows channel names, each with a select mark in one of three states: chosen, choosable or
 * disabled. The state is worked out per row from selectedChannels and the selectable flag, so both
 * must be set before rows are filled.
 */
package com.megvii.cubelive.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;

import java.util.List;

public class RelevanceChannelSelectAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    private List<String> selectedChannels;
    /**
     * A drawable id passed for img_dev_type on every row. It stays 0 unless setChannelIconRes is
     * called.
     */
    private int channelIconRes;
    private boolean selectable = false;

    public List<String> getSelectedChannels() {
        return selectedChannels;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setSelectedChannels(List<String> selectedChannels) {
        this.selectedChannels = selectedChannels;
    }

    public void setChannelIconRes(int channelIconRes) {
        this.channelIconRes = channelIconRes;
    }

    public RelevanceChannelSelectAdapter(List<String> data) {
        super(R.layout.item_limit_door_select_channel, data);
    }


    @Override
    protected void convert(BaseViewHolder holder, String channelName) {

        if (holder == null) {
            return;
        }

        if (channelName == null) {
            return;
        }

        holder.setText(R.id.tv_channel_name, channelName);
        holder.setImageResource(R.id.img_dev_type, channelIconRes);

        // Matching compares display strings, so selectedChannels must use the same name format as
        // the data list. A chosen entry gets channel_choose_ok even when selectable is false, so
        // chosen channels stay marked after the limit is reached.
        if (selectedChannels != null && !selectedChannels.isEmpty() && selectedChannels.contains(channelName)) {
            holder.setVisible(R.id.fl_enable, false);
            holder.setImageResource(R.id.img_my_share_camera_select, R.drawable.channel_choose_ok);
        } else {
            // Unchosen entries are choosable only while selectable is true. Otherwise fl_enable
            // gets true and the disabled icon is shown.
            if (selectable) {
                holder.setVisible(R.id.fl_enable, false);
                holder.setImageResource(R.id.img_my_share_camera_select, R.drawable.channel_choose_nor);
            } else {
                holder.setVisible(R.id.fl_enable, true);
                holder.setImageResource(R.id.img_my_share_camera_select, R.drawable.channel_choose_disable);
            }
        }
    }


}
