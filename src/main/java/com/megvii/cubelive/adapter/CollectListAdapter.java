/*
 * Binds each collected camera to a row with its device name, a type icon, a channel label and a
 * status badge. The badge is looked up by device id in FList each time a row is bound, so it
 * reflects the status at bind time.
 */
package com.megvii.cubelive.adapter;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.LogUtil;

public class CollectListAdapter extends BaseQuickAdapter<CollectDevListInfo, BaseViewHolder> {


    public CollectListAdapter() {
        super(R.layout.item_collect_list);
    }

    @Override
    protected void convert(BaseViewHolder viewHolder, CollectDevListInfo item) {
        if (viewHolder == null) {
            return;
        }
        if (item == null) {
            return;
        }
        int resId;
        String channelName;
        //ipc
        if (item.isIPC()) {
            resId = R.drawable.img_type_ipc;
            channelName = getContext().getString(R.string.collection_type_ipc);
        } else {
            resId = R.drawable.nvr_icon;
            // Channels are shown counting from 1, with the camera name appended directly; for
            // example, channel 0 named 'Lobby' gives the channel label followed by '1Lobby'.
            channelName = getContext().getString(R.string.device_mycollect_channel) + (item.getChannel() + 1) + item.getCameraName();
        }
        viewHolder.setText(R.id.tv_collect_nvr_name, item.getNvrName());
        viewHolder.setImageResource(R.id.img_dev_type, resId);
        viewHolder.setText(R.id.tv_collect_camera_name, channelName);

        setDeviceStatus((TextView) viewHolder.getView(R.id.tv_collect_dev_status), item.getDid());
    }

    /**
     * Starts from the offline text with the connecting-style background and colour, then overrides
     * by status: 0 changes only the text, 1 also switches to the connected style, and 5 and 7
     * change only the text. An unknown status or a device missing from FList keeps the offline
     * defaults; exceptions are reported and leave whatever was already set.
     */
    private void setDeviceStatus(TextView mDeviceStatus, String did) {
        try {
            mDeviceStatus.setText(getContext().getString(R.string.device_list_offline));
            mDeviceStatus.setBackground(getContext().getResources().getDrawable(R.drawable.statusconnecting));
            mDeviceStatus.setTextColor(getContext().getResources().getColor(R.color.statusConnecting_tv));
            DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(did);
            if (deviceInfo != null) {
                switch (deviceInfo.getStatus()) {
                    case 0:
                        mDeviceStatus.setText(getContext().getString(R.string.device_list_connecting));
                        break;
                    case 1:
                        mDeviceStatus.setText(getContext().getString(R.string.device_list_online));
                        mDeviceStatus.setBackground(getContext().getResources().getDrawable(R.drawable.statusconnected));
                        mDeviceStatus.setTextColor(getContext().getResources().getColor(R.color.statusconnected_tv));
                        break;
                    case 5:
                        mDeviceStatus.setText(getContext().getString(R.string.tips_wifi_wrongpassword));
                        break;
                    case 7:
                        mDeviceStatus.setText(getContext().getString(R.string.device_list_connect_max));
                        break;
                }
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }
}
