/*
 * Shows one row per shared user, with the user's account and a permission count formatted into a
 * string resource.
 */
package com.megvii.cubelive.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.ShareUserListInfo;

public class MyDevShareListAdapter extends BaseQuickAdapter<ShareUserListInfo, BaseViewHolder> {

    public MyDevShareListAdapter() {
        super(R.layout.item_share_user);
    }

    @Override
    protected void convert(BaseViewHolder holder, ShareUserListInfo item) {
        // A null holder or item returns at once, leaving the row as it was.
        if (holder == null) {
            return;
        }
        if (item == null) {
            return;
        }

        holder.setText(R.id.tv_share_user_name, item.getAccount());
        // The number is the size of getPermissionList(), which must not be null; a user holding
        // three permissions puts 3 into my_device_share_select_permission_num.
        holder.setText(R.id.tv_share_permission_count, String.format(getContext()
                .getString(R.string.my_device_share_select_permission_num),
                item.getPermissionList().size()));
    }


}
