/*
 * Lists door limit entries followed by an add placeholder, which is recognised at bind time by its
 * empty name. For each named entry it checks whether the control channel's device or any related
 * channel is local through CloudDevFilter. Such entries are shown as not enabled, and the result
 * is recorded per position in checkedStates for isChecked.
 */
package com.megvii.cubelive.adapter;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.LimitDoorInfo;
import com.megvii.cubelive.util.CloudDevFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntellectLimitDoorAdapter extends BaseQuickAdapter<LimitDoorInfo, BaseViewHolder> {

    /**
     * Its empty name is what makes the bind draw the add row instead of a door entry.
     */
    private LimitDoorInfo addPlaceholder = new LimitDoorInfo("", null, null);

    public IntellectLimitDoorAdapter() {
        super(R.layout.item_limit_door);
    }

    @Override
    public void setNewData(@Nullable List<LimitDoorInfo> data) {
        List<LimitDoorInfo> list = data == null ? new ArrayList<>() : new ArrayList<>(data);
        list.add(addPlaceholder);
        super.setNewData(list);
    }

    /**
     * Maps adapter position to true when that entry is not enabled. Entries are written only when
     * named rows are bound, never for the placeholder.
     */
    private Map<Integer, Boolean> checkedStates = new HashMap<>();

    public boolean isChecked(int position) {
        // Call only for positions already bound with a named item. For any other position get
        // returns null, and unboxing it throws NullPointerException.
        return checkedStates.get(position);
    }

    @Override
    protected void convert(BaseViewHolder holder, LimitDoorInfo item) {
        if (holder == null) {
            return;
        }
        if (item == null) {
            return;
        }
        if (TextUtils.isEmpty(item.getName())) {
            holder.setText(R.id.tv_item_name, R.string.intellect_add_door_limit).setImageResource(R.id.img_item, R.drawable.add_limit_door);
        } else {
            holder.setText(R.id.tv_item_name, item.getName()).setImageResource(R.id.img_item, R.drawable.limit_door);
            boolean isCtrlChanLocal = CloudDevFilter.isLocalDevice(item.getCtrlChannel().getDid());
            boolean isRelLocal = CloudDevFilter.containsLocalDevice(item.getRelChannelInfoList());
            // An entry stays enabled only if neither its control channel nor any related channel
            // is local.
            boolean isEnable = !(isCtrlChanLocal || isRelLocal);
            //是否是可选的
            holder.setGone(R.id.fl_enable, isEnable);
            // Clicks on this view are turned off so it does not take taps on its own.
            holder.getView(R.id.fl_enable).setClickable(false);
            checkedStates.put(holder.getAdapterPosition(), !isEnable);
        }
    }
}
