/*
 * Lists devices, each with a nested list of channel names built from its channel count. The shared
 * channelInfos list holds channels chosen across all devices. It decides which nested entries show
 * as chosen, matched by did, and at four entries it turns off further selection. A tap on a nested
 * entry goes to the ChannelSelectListener with the device and the tapped position.
 */
package com.megvii.cubelive.adapter;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.LimitDoorInfo;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class RelevanceChannelAdapter extends BaseQuickAdapter<DeviceInfo, BaseViewHolder> {

    /**
     * Starts empty. setChannelInfos stores the given list reference itself, so the caller and this
     * adapter read the same list.
     */
    private List<LimitDoorInfo.ChannelInfoBean> channelInfos = new ArrayList<>();
    private RecyclerView recyclerView;
    private ChannelSelectListener channelSelectListener;


    public RelevanceChannelAdapter(@Nullable List<DeviceInfo> data) {
        super(R.layout.item_limit_door_select);
        setNewData(data);
    }


    @Override
    protected void convert(BaseViewHolder holder, final DeviceInfo item) {
        if (holder == null) {
            return;
        }

        if (item == null) {
            return;
        }

        holder.setImageResource(R.id.img_dev_type, item.isIPC() ? R.drawable.img_type_ipc : R.drawable.img_type_nvr);
        holder.setText(R.id.tv_select_dev_name, item.getNickName());

        // A new nested adapter is built on every fill. Its chosen and selectable state therefore
        // always comes from channelInfos as it stands at that moment.
        recyclerView = holder.getView(R.id.rv_select_dev);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        RelevanceChannelSelectAdapter adapter = new RelevanceChannelSelectAdapter(buildChannelNames(item));
        recyclerView.setAdapter(adapter);
        recyclerView.setFocusableInTouchMode(false);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (channelSelectListener != null) {
                    // position indexes the list built by buildChannelNames, so it equals the
                    // zero-based channel number: tapping the third entry reports 2.
                    channelSelectListener.onChannelSelected(item, position);
                }

            }
        });

        adapter.setSelectedChannels(getChannelNamesByDid(item.getDid()));
        adapter.setSelectable(canSelectMore());
    }


    /**
     * True while fewer than four channels are chosen in total, or when no list is set. With four
     * chosen, every unchosen entry in every device row is shown disabled.
     */
    private boolean canSelectMore() {
        return channelInfos == null || channelInfos.size() < 4;
    }


    public interface ChannelSelectListener {
        void onChannelSelected(DeviceInfo deviceInfo, int channel);
    }

    public List<LimitDoorInfo.ChannelInfoBean> getChannelInfos() {
        return channelInfos;
    }

    /**
     * Names are numbered from 1: getChannelSize() of 2 gives the Cam string plus "1" and plus "2".
     * Any exception is reported, and the names built so far are returned.
     */
    public List<String> buildChannelNames(DeviceInfo deviceInfo) {
        List<String> items = new ArrayList<>();
        try {
            for (int j = 0; j < deviceInfo.getChannelSize(); j++) {
                String channelName = getContext().getString(R.string.Cam) + (j + 1);
                items.add(channelName);
            }
        } catch (Exception ex) {
            LogUtil.reportException(ex);
        }
        return items;
    }

    /**
     * Turns stored zero-based channel numbers for one did back into the display names from
     * buildChannelNames: channel 0 becomes the Cam string plus "1". These names can then be
     * matched by string in the nested adapter.
     */
    public List<String> getChannelNamesByDid(String did) {
        List<String> selectList = new ArrayList<>();
        for (LimitDoorInfo.ChannelInfoBean infoBean : channelInfos) {
            if (did.equals(infoBean.getDid())) {
                String channelName = getContext().getString(R.string.Cam) + (infoBean.getChannel() + 1);
                selectList.add(channelName);
            }
        }
        return selectList;
    }


    public void setChannelInfos(List<LimitDoorInfo.ChannelInfoBean> channelInfos) {
        this.channelInfos = channelInfos;
    }

    public void setChannelSelectListener(ChannelSelectListener channelSelectListener) {
        this.channelSelectListener = channelSelectListener;
    }
}
