/*
 * Lists one device's channels. Tapping a channel adds it to or removes it from selectedChannels,
 * which is capped at 16, except for channels in disabledChannels. Each row shows a chosen or
 * unchosen marker and an enabled state.
 */
package com.megvii.cubelive.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class FavChannelChooseSecondAdapter extends BaseQuickAdapter<CollectDevListInfo, BaseViewHolder> {

    /**
     * The same list object the parent adapter holds, so the cap of 16 counts selections across all
     * devices, not just this one.
     */
    private List<CollectDevListInfo> selectedChannels = new ArrayList<>();//当前选中的
    /**
     * 不可更改选中状态的通道
     */
    private List<CollectDevListInfo> disabledChannels = new ArrayList<>();

    public void setDisabledChannels(List<CollectDevListInfo> disabledChannels) {
        this.disabledChannels = disabledChannels;
    }

    public void setSelectedChannels(List<CollectDevListInfo> selectedChannels) {
        this.selectedChannels = selectedChannels;
        notifyDataSetChanged();
    }

    public FavChannelChooseSecondAdapter(List<CollectDevListInfo> data) {
        super(R.layout.item_fav_chanel_choose_second);
        setNewData(data);
    }

    @Override
    protected void convert(BaseViewHolder holder, CollectDevListInfo bean) {
        if (holder == null) {
            return;
        }
        if (bean == null) {
            return;
        }
        // Channel numbers are shown from 1. For example, channel 0 yields the resource text, then
        // 1, then the camera name.
        holder.setText(R.id.tv_fav_channel_name, getContext().getString(R.string.device_mycollect_channel) + (bean.getChannel() + 1) + bean.getCameraName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled entries ignore taps, so channels selected when the parent was set up
                // can never be removed here.
                if (disabledChannels != null && disabledChannels.contains(bean)) {//无法选中
                    return;
                }
                if (selectedChannels != null) {
                    if (selectedChannels.contains(bean)) {
                        selectedChannels.remove(bean);
                    } else {
                        // With 16 already chosen, adding shows the limit toast and changes
                        // nothing, whereas removing is always allowed.
                        if (selectedChannels.size() >= 16) {
                            ToastUtil.showToast(getContext(), getContext().getString(R.string.device_liveview_collect_max_chanel));
                            return;
                        }
                        selectedChannels.add(bean);
                    }
                    notifyItemChanged(getItemPosition(bean));
                }
            }
        });
        // Chosen state is recomputed from the shared list on every bind, so the marker follows
        // changes made elsewhere.
        if (selectedChannels != null && selectedChannels.contains(bean)) {
            holder.setImageResource(R.id.img_select, R.drawable.channel_choose_ok);
        } else {
            holder.setImageResource(R.id.img_select, R.drawable.channel_choose_nor);
        }
        //是否是可选的
        boolean isEnable = true;
        if (disabledChannels != null && disabledChannels.contains(bean)) {
            isEnable = false;
        }
        holder.setGone(R.id.fl_enable, isEnable);
        holder.setImageResource(R.id.img_dev_type,bean.isIPC() ?R.drawable.img_type_ipc : R.drawable.nvr_icon);
    }
}
