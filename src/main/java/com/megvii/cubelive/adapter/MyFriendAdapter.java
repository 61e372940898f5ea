/*
 * Lists friends with name and last time, and marks every row whose name equals the one given to
 * setSelectedName.
 */
package com.megvii.cubelive.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.MyFriendInfo;

import java.util.List;

public class MyFriendAdapter extends BaseQuickAdapter<MyFriendInfo, BaseViewHolder> {

    /**
     * Null until setSelectedName is called, and then no row is marked.
     */
    private String selectedName;

    public MyFriendAdapter(List<MyFriendInfo> data) {
        super(R.layout.item_my_friend_select, data);
    }


    @Override
    protected void convert(BaseViewHolder holder, MyFriendInfo item) {


        if (holder == null) {
            return;
        }

        if (item == null) {
            return;
        }

        holder.setText(R.id.tv_myfriend_name, item.getName());
        holder.setText(R.id.tv_myfriend_devnum, String.format(getContext().getString(R.string.my_device_share_last_time),
                item.getLasttime()));


        // Matching is by exact name string, and getName() must not be null. The else branch passes
        // false for img_select, so a reused holder does not keep a mark from an earlier row.
        if (item.getName().equals(selectedName)) {
            holder.setVisible(R.id.img_select, true);
        }else {
            holder.setVisible(R.id.img_select, false);
        }
    }

    /**
     * Only stores the name. Nothing here triggers a redraw, so the mark shows only when rows are
     * filled again.
     */
    public void setSelectedName(String selectedName) {
        this.selectedName = selectedName;
    }
}
