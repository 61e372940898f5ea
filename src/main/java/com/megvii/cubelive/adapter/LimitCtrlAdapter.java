/*
 * Lists devices that can be picked for a linkage action, and each row can expand into a nested
 * LimitCtrlSelectAdapter of that device's pass-link channels. convert binds a row and wires two
 * clicks: the row click expands or collapses the row, after an AppHelper availability check when
 * it is collapsed, and the channel click builds a DevLinkCtrlChooseInfo and hands it to
 * ControlCallback. The current choice (chooseInfo) and a one-shot expandedDid live in this adapter
 * and are read on every bind, so callers set them and then refresh the list. A collapsed row whose
 * did is the chosen device gets a highlighted header.
 */
package com.megvii.cubelive.adapter;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.DevLinkCtrlChooseInfo;
import com.megvii.cubelive.bean.DevLinkCtrlGetInfo;
import com.megvii.cubelive.model.xmlconfig.LinkCtrlInfo;
import com.megvii.cubelive.util.AppHelper;

import java.util.List;

/**
 * 发起联动操作，选择摄像机
 */
public class LimitCtrlAdapter extends BaseQuickAdapter<DevLinkCtrlGetInfo, BaseViewHolder> {

    /**
     * Device id to expand automatically on the next bind that shows it; it is reset to empty once
     * used, so the expansion happens a single time.
     */
    private String          expandedDid   = "";
    /**
     * The current device and channel choice. The channel click never replaces it; it only reports
     * a new choice to ctrlListener, and the field changes through setChooseInfo.
     */
    private DevLinkCtrlChooseInfo chooseInfo;
    private ControlCallback ctrlListener;

    public LimitCtrlAdapter(List<DevLinkCtrlGetInfo> data) {
        super(R.layout.item_limit_ctrl, data);
    }

    public DevLinkCtrlChooseInfo getChooseInfo() {
        return chooseInfo;
    }

    /**
     * 设置需要展开的列表item的deviceId
     */
    public void setExpandedDid(String expandedDid) {
        this.expandedDid = expandedDid;
    }

    @Override
    protected void convert(BaseViewHolder helper, final DevLinkCtrlGetInfo info) {
        if (helper == null) {
            return;
        }

        if (info == null) {
            return;
        }
        //item选择图标
        helper.setImageResource(R.id.img_dev_type, info.isIPC() ? R.drawable.img_type_ipc : R.drawable.img_type_nvr);
        helper.setText(R.id.tv_select_dev_name, info.getDevname()); //文字名称

        final RecyclerView    recyclerView = helper.getView(R.id.rv_select_dev);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Taken at bind time, so the click reports this captured value rather than the row's
        // position at click time.
        final int position = helper.getAdapterPosition();
        helper.itemView.setOnClickListener(new View.OnClickListener() { //整个列表的点击

            @Override
            public void onClick(View v) {
                // Only expanding a collapsed row needs AppHelper.checkDeviceAvailable to pass;
                // collapsing is never blocked.
                if (recyclerView.getVisibility() == View.GONE) { //收缩状态
                    if (!AppHelper.checkDeviceAvailable(getContext(), info.getDid(), "6")) {
                        return;
                    }
                }
                //有通道数据，或已展开且无回调时，切换展开状态
                if ((info.getBean() != null && info.getBean().getPassLinkChannel() != null)
                        || recyclerView.getVisibility() != View.GONE && ctrlListener == null) {
                    toggleExpand(helper.getView(R.id.ll_select_dev_name), helper.getView(R.id.img_arr), recyclerView);
                    updateItemBackground(recyclerView, helper.getView(R.id.ll_select_dev_name), info.getDid());
                    return;
                }
                // Rows without channel data do not expand; their bound position is reported to the
                // listener instead.
                ctrlListener.onSelectPosition(position); //需要回调给外部
            }
        });

        // Reapplied on every bind because recycled views can still carry another row's tint.
        updateItemBackground(recyclerView, helper.getView(R.id.ll_select_dev_name), info.getDid());

        //设置数据
        if (info.getBean() != null && info.getBean().getPassLinkChannel() != null) {
            // A fresh nested adapter is built on each bind, so the channel mark below has to be
            // restored from chooseInfo every time.
            LimitCtrlSelectAdapter selectAdapter = new LimitCtrlSelectAdapter(info.getBean().getPassLinkChannel());
            recyclerView.setAdapter(selectAdapter);

            //列表item的点击
            selectAdapter.setOnItemClickListener(new OnItemClickListener() {//点击其中一项
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    // Checked again here because a row opened through expandedDid never went
                    // through the row-click check.
                    if (!AppHelper.checkDeviceAvailable(getContext(), info.getDid(), "6")) {
                        return;
                    }

                    LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean passLinkChannelBean = (LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean) adapter.getData().get(position);

                    DevLinkCtrlChooseInfo tempInfo = new DevLinkCtrlChooseInfo(info.getDid(), info.getDevname(), passLinkChannelBean);
                    if (ctrlListener != null) {
                        ctrlListener.onChooseInfoChanged(tempInfo);
                    }
                }
            });

            // Only the row whose did equals the chosen device marks a channel; every other row
            // passes null, so a recycled row never keeps an old mark.
            if (chooseInfo != null && info.getDid().equals(chooseInfo.getDid())) {
                selectAdapter.setSelectedChannel(chooseInfo.getBean());
            } else {
                selectAdapter.setSelectedChannel((LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean) null);
            }

            // expandedDid is cleared before toggling, so a later rebind of the same row does not
            // toggle it a second time.
            if (info.getDid().equals(expandedDid)) { //如果存在变量中的，在列表中展开
                expandedDid = "";
                //改展开的列表为展开
                toggleExpand(helper.getView(R.id.ll_select_dev_name), helper.getView(R.id.img_arr), recyclerView);
                updateItemBackground(recyclerView, helper.getView(R.id.ll_select_dev_name), info.getDid());
            }
        }
    }

    /**
     * Uses the selected colour only while the list is collapsed and did equals chooseInfo's did; an
     * expanded row always gets the normal colour, because its channel mark then shows the choice.
     */
    private void updateItemBackground(RecyclerView recyclerView, View background, String did) {
        //若列表收起，且当前选中的摄像机 == 该DID的摄像机，则将背景设置为选中色
        if (recyclerView.getVisibility() == View.GONE && chooseInfo != null && did.equals(chooseInfo.getDid())) {
            background.setBackgroundColor(getContext().getResources().getColor(R.color.color_101F30));
        } else {
            background.setBackgroundColor(getContext().getResources().getColor(R.color.color_18181E));
        }
    }

    // 展开收起item
    private void toggleExpand(View layout, ImageView view, RecyclerView recyclerView) {
        // The arrow turns to 0 degrees on expand and to -90 on collapse, over 200 ms with
        // deceleration.
        if (recyclerView.getVisibility() == View.GONE) { //为收缩状态
            recyclerView.setVisibility(View.VISIBLE);
            ViewCompat.animate(view).setDuration(200).setInterpolator(new DecelerateInterpolator())
                    .rotation(0).start();
        } else { //收缩
            recyclerView.setVisibility(View.GONE);
            ViewCompat.animate(view).setDuration(200).setInterpolator(new DecelerateInterpolator())
                    .rotation(-90).start();
        }

    }

    /**
     * Does not refresh the list; call notifyDataSetChanged afterwards so the tints and channel
     * marks are redrawn.
     */
    public void setChooseInfo(DevLinkCtrlChooseInfo chooseInfo) {
        this.chooseInfo = chooseInfo;
    }

    public void setCtrlListener(ControlCallback ctrlListener) {
        this.ctrlListener = ctrlListener;
    }

    /**
     * onSelectPosition receives the bound position of a row without channel data;
     * onChooseInfoChanged receives a new choice built from a tapped channel.
     */
    public interface ControlCallback {

        void onSelectPosition(int position);

        void onChooseInfoChanged(DevLinkCtrlChooseInfo info);
    }
}
