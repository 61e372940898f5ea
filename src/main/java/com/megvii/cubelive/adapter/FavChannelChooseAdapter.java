/*
 * Lists devices for picking favourite channels, each row with a nested list of its channels built
 * from the channel count. The one selectedChannels list is handed to every nested
 * FavChannelChooseSecondAdapter, so a toggle in any device's list changes the same list. The
 * snapshot initialChannels is handed over as the disabled set. Tapping a row toggles its nested
 * list, and a collapsed row is highlighted when any selected channel belongs to its device.
 */
package com.megvii.cubelive.adapter;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class FavChannelChooseAdapter extends BaseQuickAdapter<DeviceInfo, BaseViewHolder> {

    /**
     * 已选中的通道
     */
    private List<CollectDevListInfo> selectedChannels = new ArrayList<>();
    /**
     * 设置时已选中的通道
     */
    private List<CollectDevListInfo> initialChannels = new ArrayList<>();

    /**
     * Keeps the caller's list itself, which the nested adapters then add to and remove from.
     * initialChannels is a separate copy that stays fixed, so channels already chosen at this call
     * cannot be toggled off afterwards.
     */
    public void setSelectedChannels(List<CollectDevListInfo> selectedChannels) {
        this.selectedChannels = selectedChannels;
        initialChannels = new ArrayList<>();
        initialChannels.addAll(selectedChannels);
        notifyDataSetChanged();
    }

    public FavChannelChooseAdapter(List<DeviceInfo> data) {
        super(R.layout.item_fav_chanel_choose_first, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, DeviceInfo bean) {
        if (holder == null) {
            return;
        }
        if (bean == null) {
            return;
        }
        holder.setImageResource(R.id.img_dev_type, bean.isIPC() ? R.drawable.img_type_ipc : R.drawable.img_type_nvr);
        holder.setText(R.id.tv_fav_dev_name, bean.getNickName());
        RecyclerView recyclerView = holder.getView(R.id.rv_select_fav_channel);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Rebuilt on every bind. Matching against the selected and disabled lists relies on
        // contains, that is, on CollectDevListInfo equality rather than identity.
        List<CollectDevListInfo> channels = buildChannelList(bean);

        FavChannelChooseSecondAdapter adapter = new FavChannelChooseSecondAdapter(channels);
        recyclerView.setAdapter(adapter);
        // Disabled entries are set first because setSelectedChannels is the call that triggers the
        // redraw.
        adapter.setDisabledChannels(initialChannels);
        adapter.setSelectedChannels(selectedChannels);
        updateChannelBackground(recyclerView, holder.getView(R.id.ll_fav_channel), selectedChannels, bean.getDid());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChannelArrow(holder.getView(R.id.ll_fav_channel), holder.getView(R.id.img_arr), recyclerView);
                updateChannelBackground(recyclerView, holder.getView(R.id.ll_fav_channel), selectedChannels, bean.getDid());
            }
        });
    }

    /**
     * 列表收起且该设备有通道被选中时，设置选中背景色
     */
    private void updateChannelBackground(RecyclerView recyclerView, View view, List<CollectDevListInfo> selectedChannels, String did) {
        boolean showSelect = false;
        // Returns early to the plain color for an expanded row or an empty selection. Otherwise it
        // scans for any selected channel whose did equals this device's.
        if (recyclerView.getVisibility() == View.GONE && selectedChannels != null && selectedChannels.size() > 0) {
            for (CollectDevListInfo channel : selectedChannels) {
                if (channel.getDid().equals(did)) {
                    showSelect = true;
                    break;
                }
            }
        }
        if (showSelect) {
            view.setBackgroundColor(getContext().getResources().getColor(R.color.color_101F30));
        } else {
            view.setBackgroundColor(getContext().getResources().getColor(R.color.color_18181E));
        }
    }

    private List<CollectDevListInfo> buildChannelList(DeviceInfo bean) {
        List<CollectDevListInfo> channels = new ArrayList<>();
        // A channel count of 3 yields entries for channels 0, 1 and 2 of this did. A count of zero
        // or less yields none.
        for (int i = 0; i < bean.getChannelSize(); i++) {
            channels.add(new CollectDevListInfo(bean.getDid(), i));
        }
        return channels;
    }

    /**
     * Same toggle as in FaceBaseLibAdapter: GONE opens with the arrow at 0°, anything else closes
     * with the arrow at -90°.
     */
    private void toggleChannelArrow(View viewItem, ImageView img, RecyclerView recyclerView) {
        if (recyclerView.getVisibility() == View.GONE) {
            recyclerView.setVisibility(View.VISIBLE);
            ViewCompat.animate(img).setDuration(200).
                    setInterpolator(new DecelerateInterpolator()).rotation(0).start();
        } else {//隐藏列表
            recyclerView.setVisibility(View.GONE);
            ViewCompat.animate(img).setDuration(200).
                    setInterpolator(new DecelerateInterpolator()).rotation(-90).start();
        }
    }
}
