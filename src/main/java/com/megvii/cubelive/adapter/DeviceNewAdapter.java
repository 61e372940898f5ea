/*
 * Binds each DeviceInfo to a device list row: snapshot image, nickname, channel count, a type
 * badge and a status badge. Any status other than 1 dims the play icon and the snapshot with a
 * shared colour filter. The status switch picks the text, background and text colour for each
 * known status code. The connecting, online and offline labels are read once on the first bind
 * and reused for every row.
 */
package com.megvii.cubelive.adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.ImageLoadUtils;

import java.util.Formatter;

public class DeviceNewAdapter extends BaseQuickAdapter<DeviceInfo, BaseViewHolder> {

    private final static String CHANNEL_FORMAT = "%s %d";
    private int lastChannelSize;
    private int lastStatus;
    private int lastPosition;

    private boolean isSelectMode;
    private boolean isEditMode;

    // 设备不在线时的遮罩色
    private final PorterDuffColorFilter overlayFilter = new PorterDuffColorFilter(Color.parseColor("#77000000"), PorterDuff.Mode.SRC_ATOP);

    private String connectingText;
    private String onlineText;
    private String offlineText;
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder);

    public DeviceNewAdapter() {
        super(R.layout.item_listview_dev);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, DeviceInfo item) {
        if (baseViewHolder == null) {
            return;
        }
        if (item == null) {
            return;
        }
        if (connectingText == null) {
            connectingText = getContext().getText(R.string.device_list_connecting).toString();
            onlineText = getContext().getText(R.string.device_list_online).toString();
            offlineText = getContext().getText(R.string.device_list_offline).toString();
        }
        int mPosition = baseViewHolder.getAdapterPosition();
        // The flag passed for ll_top is true only for the first row, position 0.
        baseViewHolder.setGone(R.id.ll_top, (0 == mPosition));

        ImageView imgDevSnapshot = baseViewHolder.getView(R.id.item_device_snapshot);
        ImageLoadUtils.loadWithPlaceholder(getContext(), item.imagePath, imgDevSnapshot, R.drawable.device_bg_default);
        baseViewHolder.setText(R.id.tv_dev_title, item.getNickName()); //设备昵称

        int size = item.getChannelSize();
        //通道数量
        baseViewHolder.setText(R.id.tv_channel_size, "" + size);
        if (size > 0) {
            formatter.format(CHANNEL_FORMAT, getContext().getText(R.string.channel_count).toString(),
                    item.getChannelSize()).toString();
            // Resetting the length empties the shared builder, so the next format call starts from
            // nothing instead of appending to earlier text.
            formatBuilder.setLength(0);
        }

        //设备类型
        if (item.isIPC()) {
            baseViewHolder.setText(R.id.tv_dev_type, "IPC");
            baseViewHolder.setBackgroundResource(R.id.tv_dev_type, R.drawable.ipc_bg);
            baseViewHolder.setGone(R.id.tv_dev_type, false);
            baseViewHolder.setTextColor(R.id.tv_dev_type, getContext().getResources().getColor(R.color.ipc_tv));
        } else if ("NVR".equals(item.getDevType())) {
            baseViewHolder.setText(R.id.tv_dev_type, "NVR");
            baseViewHolder.setBackgroundResource(R.id.tv_dev_type, R.drawable.nvr_bg);
            baseViewHolder.setGone(R.id.tv_dev_type, false);
            baseViewHolder.setTextColor(R.id.tv_dev_type, getContext().getResources().getColor(R.color.nvr_tv));
        } else {
            baseViewHolder.setGone(R.id.tv_dev_type, true);
        }

        ImageView ivPlay = baseViewHolder.getView(R.id.ivPlay);

        int status = item.getStatus();
        // Setting the filter to null for online rows matters because recycled image views keep a
        // filter that was set for an earlier offline row.
        if (status != 1) {
            ivPlay.setColorFilter(overlayFilter);
            imgDevSnapshot.setColorFilter(overlayFilter);
        } else {
            ivPlay.setColorFilter(null);
            imgDevSnapshot.setColorFilter(null);
        }
        // Statuses 0 and 1 pass false for rl_channel_size and every other status passes true;
        // statuses 5 and 7 take their text from string resources instead of the cached labels.
        switch (status) {
            case 0:
                //正在连接
                baseViewHolder.setGone(R.id.rl_channel_size, false);
                baseViewHolder.setText(R.id.tv_dev_status, connectingText);
                baseViewHolder.setBackgroundResource(R.id.tv_dev_status, R.drawable.statusconnecting);
                baseViewHolder.setTextColor(R.id.tv_dev_status, getContext().getResources().getColor(R.color.statusConnecting_tv));
                break;
            case 1:
                //在线
                baseViewHolder.setGone(R.id.rl_channel_size, false);
                baseViewHolder.setText(R.id.tv_dev_status, onlineText);
                baseViewHolder.setBackgroundResource(R.id.tv_dev_status, R.drawable.statusconnected);
                baseViewHolder.setTextColor(R.id.tv_dev_status, getContext().getResources().getColor(R.color.statusconnected_tv));
                break;
            case 2:
                //离线
                baseViewHolder.setGone(R.id.rl_channel_size, true);
                baseViewHolder.setText(R.id.tv_dev_status, offlineText);
                baseViewHolder.setBackgroundResource(R.id.tv_dev_status, R.drawable.statusdisconnect);
                baseViewHolder.setTextColor(R.id.tv_dev_status, getContext().getResources().getColor(R.color.statusConnecting_tv));
                break;
            case 7:
                baseViewHolder.setGone(R.id.rl_channel_size, true);
                baseViewHolder.setText(R.id.tv_dev_status, R.string.device_list_connect_max);
                baseViewHolder.setBackgroundResource(R.id.tv_dev_status, R.drawable.statusconnecting);
                baseViewHolder.setTextColor(R.id.tv_dev_status, getContext().getResources().getColor(R.color.statusConnecting_tv));
                break;
            case 5:
                baseViewHolder.setGone(R.id.rl_channel_size, true);
                baseViewHolder.setText(R.id.tv_dev_status, R.string.tips_wifi_wrongpassword);
                baseViewHolder.setBackgroundResource(R.id.tv_dev_status, R.drawable.statusconnecting);
                baseViewHolder.setTextColor(R.id.tv_dev_status, getContext().getResources().getColor(R.color.statusConnecting_tv));
                break;
            default:
                //其他状态按离线显示
                baseViewHolder.setGone(R.id.rl_channel_size, true);
                baseViewHolder.setText(R.id.tv_dev_status, offlineText);
                baseViewHolder.setBackgroundResource(R.id.tv_dev_status, R.drawable.statusdisconnect);
                baseViewHolder.setTextColor(R.id.tv_dev_status, getContext().getResources().getColor(R.color.statusConnecting_tv));
                break;
        }
    }

}
