/*
 * Shows alarm type codes as toggleable tags, named through AppHelper.getAlarmTypeName.
 * selectedTypes holds the chosen codes; each tap flips one code and redraws only that tag.
 */
package com.megvii.cubelive.adapter;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件记录筛选类型列表
 */
public class MsgFilterTypeAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    private List<Integer> selectedTypes = new ArrayList<>();

    public MsgFilterTypeAdapter(List<Integer> data) {
        super(R.layout.item_msg_filter_type, data);
    }

    /**
     * Returns the live list, which later taps keep changing.
     */
    public List<Integer> getSelectedTypes() {
        return selectedTypes;
    }

    public void clearSelectedTypes() {
        selectedTypes.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the list by reference and redraws every tag against it.
     */
    public void setSelectedTypes(List<Integer> selectedTypes) {
        this.selectedTypes = selectedTypes;
        this.notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, final Integer type) {
        if (helper == null) {
            return;
        }

        if (type == null) {
            return;
        }
        TextView textTypeView = helper.getView(R.id.tv_msg_type);
        textTypeView.setText(AppHelper.getAlarmTypeName(type));
        textTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTypes.contains(type)) {
                    // type is an Integer, so this calls remove(Object) and deletes the code
                    // itself, not the element at that index.
                    selectedTypes.remove(type);
                } else {
                    selectedTypes.add(type);
                }
                // Redraws only the tapped tag's position so its colours swap.
                notifyItemChanged(getItemPosition(type));
            }
        });

        // Both branches set both the text colour and the border, so a recycled tag drops its
        // earlier look.
        if (selectedTypes != null && selectedTypes.contains(type)) {
            textTypeView.setTextColor(getContext().getResources().getColor(R.color.color_3A99F1));
            textTypeView.setBackgroundResource(R.drawable.border_msg_type);
        } else {
            textTypeView.setTextColor(getContext().getResources().getColor(R.color.color_BABABB));
            textTypeView.setBackgroundResource(R.drawable.border_msg_type_normal);
        }
    }
}
