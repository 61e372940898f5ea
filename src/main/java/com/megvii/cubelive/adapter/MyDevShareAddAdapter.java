/*
 * Lists share permissions with their name and description and, while editable, lets the user
 * toggle permission ids in and out of selectedPermissionIds. Taps on a permission whose
 * getConfigurable() is 0 are ignored. setEditable does not refresh the list, so a redraw must
 * follow it.
 */
package com.megvii.cubelive.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.SharePermissionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 新增分享
 */
public class MyDevShareAddAdapter extends BaseQuickAdapter<SharePermissionInfo, BaseViewHolder> {

    /**
     * Ids of the chosen permissions; the getter returns this same list.
     */
    private List<String> selectedPermissionIds = new ArrayList<>();
    private boolean editable = true;

    public MyDevShareAddAdapter() {
        super(R.layout.item_share_permission);
    }

    public List<String> getSelectedPermissionIds() {
        return selectedPermissionIds;
    }

    public void setSelectedPermissionIds(List<String> selectedPermissionIds) {
        this.selectedPermissionIds = selectedPermissionIds;
        notifyDataSetChanged();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    protected void convert(final BaseViewHolder helper, final SharePermissionInfo sp_info) {
        if (helper == null) {
            return;
        }

        if (sp_info == null) {
            return;
        }

        helper.setText(R.id.tv_share_permission_name, sp_info.getName());
        helper.setText(R.id.tv_share_permission_tips, sp_info.getDescription());
        // Only editable rows attach the toggle click and draw the mark; other rows pass true for
        // img_select and clear the click.
        if (editable) {
            helper.setGone(R.id.img_select, false);

            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sp_info.getConfigurable() == 0) { //不可配置的
                        return;
                    }

                    // Toggles membership: a tap on a listed id removes it, and the next tap adds
                    // it back.
                    if (selectedPermissionIds != null) {
                        if(selectedPermissionIds.contains(sp_info.getId())){
                            selectedPermissionIds.remove(sp_info.getId());
                        }else{
                            selectedPermissionIds.add(sp_info.getId());
                        }
                        // The position is read from the holder at click time, so it stays correct
                        // after other rows move.
                        notifyItemChanged(helper.getAdapterPosition());
                    }
                }
            });

            if(selectedPermissionIds.contains(sp_info.getId())){
                helper.setImageResource(R.id.img_select, R.drawable.channel_choose_ok);
            }else{
                helper.setImageResource(R.id.img_select, R.drawable.channel_choose_nor);
            }

        } else {
            helper.setGone(R.id.img_select, true);
            helper.itemView.setOnClickListener(null);
        }
    }

}
