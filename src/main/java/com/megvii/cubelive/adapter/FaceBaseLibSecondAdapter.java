/*
 * Shows one device's face libraries, each with its name and a picture count, marking the row whose
 * adapter position equals selectedPosition.
 */
package com.megvii.cubelive.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.model.xmlconfig.FaceBaseLibInfo;

import java.util.List;

public class FaceBaseLibSecondAdapter extends BaseQuickAdapter<FaceBaseLibInfo.FDLibraryListBean.FDLibraryInfoBean, BaseViewHolder> {

    /**
     * Defaults to 0, so until set the first row is marked. The setter does not refresh, so the
     * mark follows the value at bind time.
     */
    private int selectedPosition;

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public FaceBaseLibSecondAdapter(List<FaceBaseLibInfo.FDLibraryListBean.FDLibraryInfoBean> data) {
        super(R.layout.item_facebl_second);
        setNewData(data);
    }

    @Override
    protected void convert(BaseViewHolder holder, FaceBaseLibInfo.FDLibraryListBean.FDLibraryInfoBean bean) {
        if (holder == null) {
            return;
        }
        if (bean == null) {
            return;
        }
        // The resource string is used as the format pattern, with getPictureNumber as its only
        // argument.
        String num = String.format(getContext().getString(R.string.intellect_face_select_num_tip), bean.getPictureNumber());
        holder.setText(R.id.tv_face_baselib_name_tip, bean.getName()).setText(R.id.tv_baselib_count, num);

        holder.setVisible(R.id.img_select, selectedPosition == holder.getAdapterPosition());
    }
}
