/*
 * Lists devices other users shared with this user, showing the alias and the sharer's host. The
 * confirm label takes taps only while the share is unconfirmed.
 */
package com.megvii.cubelive.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.ShareToMyDevInfo;

public class ShareToMyDevAdapter extends BaseQuickAdapter<ShareToMyDevInfo, BaseViewHolder> {
    public ShareToMyDevAdapter() {
        super(R.layout.item_share_to_my_devlist);
    }

    /**
     * Walks every entry of the list from getData() and returns true at the first unconfirmed one. An
     * empty list gives false.
     */
    public boolean hasUnconfirmed() {
        for (ShareToMyDevInfo item : getData()) {
            if (!item.isConfirm()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void convert(BaseViewHolder holder, final ShareToMyDevInfo item) {
        if (holder == null) {
            return;
        }

        if (item == null) {
            return;
        }

        holder.setImageResource(R.id.img_dev_type, R.drawable.img_type_nvr);
        holder.setText(R.id.tv_share_dev_name, item.getAlias());
        holder.setText(R.id.tv_share_user_from, String.format(getContext()
                .getString(R.string.my_device_share_from), item.getHost()));

        // The holder is captured by the click listener below, so a tap reports the position the
        // row has at tap time.
        final BaseViewHolder clickHolder = holder;

        TextView tv = holder.getView(R.id.tv_share_confirm);
        if (item.isConfirm()) {
            tv.setText(getContext().getString(R.string.my_device_share_received));
            tv.setTextColor(getContext().getResources().getColor(R.color.color_6A6A6B));
            // Clearing the listener is needed because a reused holder from an unconfirmed row
            // would otherwise still react to taps.
            tv.setOnClickListener(null);
        } else {
            tv.setText(getContext().getString(R.string.my_device_share_to_be_received));
            tv.setTextColor(getContext().getResources().getColor(R.color.color_3A99F1));
            // Only unconfirmed rows get this listener, which passes the tapped view and the
            // position read at tap time to e.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = clickHolder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    setOnItemChildClick(view, position);
                }
            });
        }
    }


}
