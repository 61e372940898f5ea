/*
 * Shows one device's pass-link channels as rows labelled with their display channel number, and
 * marks the one channel equal to selectedChannel. The owning LimitCtrlAdapter sets the selection
 * right after creating this adapter, and each set redraws every row.
 */
package com.megvii.cubelive.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.model.xmlconfig.LinkCtrlInfo;

import java.util.List;

/**
 * 发起联动操作，选择摄像机的通道
 */
public class LimitCtrlSelectAdapter extends BaseQuickAdapter<LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean, BaseViewHolder> {

    /**
     * Matched with equals, so the mark depends on PassLinkChannelBean's equality; null marks no
     * row.
     */
    private LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean selectedChannel;
    
    public LimitCtrlSelectAdapter(@Nullable List<LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean> data) {
        super(R.layout.item_limit_ctrl_select_channel);
        setNewData(data);
    }

    public LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean getSelectedChannel() {
        return selectedChannel;
    }

    @Override
    protected void convert(BaseViewHolder helper, final LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean bean) {
        if (helper == null) {
            return;
        }

        if (bean == null) {
            return;
        }
        helper.setText(R.id.tv_channel_name, String.valueOf(bean.getShowChannel())); //路数

        helper.setVisible(R.id.img_my_share_camera_select, bean.equals(selectedChannel)); //勾选框

    }

    public void setSelectedChannel(LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean selectedChannel) {
        this.selectedChannel = selectedChannel;
        // Refreshes the whole list because the row that held the old mark is not tracked.
        notifyDataSetChanged();
    }
}
