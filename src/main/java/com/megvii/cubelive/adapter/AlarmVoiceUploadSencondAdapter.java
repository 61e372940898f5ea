/*
 * Draws the scene rows for one device. The single row at selectedPosition gets the selected icon
 * and blue text, while the other rows get grey text. The upload indicator depends on whether the
 * scene has a file name, and its icon colour follows the same selected state. The scene type
 * string is turned into a label from string resources.
 */
package com.megvii.cubelive.adapter;

import android.text.TextUtils;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.model.xmlconfig.Audio_Upload_ScenesInfo;

import java.util.List;

public class AlarmVoiceUploadSencondAdapter extends BaseQuickAdapter<Audio_Upload_ScenesInfo.ScenesListBean.SceneInfoBean, BaseViewHolder> {
    /**
     * -1 is below any list index, so no scene is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public AlarmVoiceUploadSencondAdapter(List<Audio_Upload_ScenesInfo.ScenesListBean.SceneInfoBean> data) {
        super(R.layout.item_alarm_upload_second, data);
    }

    /**
     * Redraws every row because both the old and the new selected row must change appearance.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged(); // 通知 RecyclerView 数据已更改
    }

    @Override
    protected void convert(BaseViewHolder holder, Audio_Upload_ScenesInfo.ScenesListBean.SceneInfoBean item) {
        if (holder == null) {
            return;
        }
        if (item == null) {
            return;
        }
        TextView tvDevScensName = holder.getView(R.id.tv_dev_scens_name);
        if (selectedPosition == holder.getAdapterPosition()) {
            holder.setVisible(R.id.img_select, true); // 选中状态
            tvDevScensName.setTextColor(getContext().getResources().getColor(R.color.color_3A99F1)); // 设置选中颜色

            // TextUtils.isEmpty treats both a null and an empty file name as nothing uploaded.
            if (TextUtils.isEmpty(item.getFileName())) {
                holder.setGone(R.id.img_has_upload, true); //未上传
            } else {
                holder.setGone(R.id.img_has_upload, false); // 已上传
                holder.setImageResource(R.id.img_has_upload, R.drawable.sound_blue);
            }

        } else {
            holder.setVisible(R.id.img_select, false); // 未选中状态
            tvDevScensName.setTextColor(getContext().getResources().getColor(R.color.color_BABABB)); // 设置未选中颜色

            if (TextUtils.isEmpty(item.getFileName())) {
                holder.setGone(R.id.img_has_upload, true); //未上传
            } else {
                holder.setGone(R.id.img_has_upload, false); // 已上传
                holder.setImageResource(R.id.img_has_upload, R.drawable.sound_grey);
            }
        }
        setTypeText(tvDevScensName, item.getType());
    }

    /**
     * Types '0' to '4' get their own labels and any other number gets the unknown label; a null or
     * non-numeric string makes Integer.valueOf throw NumberFormatException, which is not caught
     * here.
     */
    private void setTypeText(TextView tvDevScensName, String typeString) {
        switch (Integer.valueOf(typeString)) {
            case 0:
                tvDevScensName.setText(getContext().getString(R.string.intellect_audio_upload_type_warn));
                break;
            case 1:
                tvDevScensName.setText(getContext().getString(R.string.intellect_audio_upload_type_attendance));
                break;
            case 2:
                tvDevScensName.setText(getContext().getString(R.string.intellect_audio_upload_type_doorlimit));
                break;
            case 3:
                tvDevScensName.setText(getContext().getString(R.string.intellect_audio_upload_type_vip));
                break;
            case 4:
                tvDevScensName.setText(getContext().getString(R.string.intellect_audio_upload_type_notice));
                break;
            default:
                tvDevScensName.setText(getContext().getString(R.string.intellect_audio_upload_type_unkonw));
                break;
        }
    }
}
