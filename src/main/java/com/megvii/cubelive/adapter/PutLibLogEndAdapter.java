/*
 * Builds rows for a finished import log: library and device names, a face image fetched from the
 * item's image path, and a success or failure label whose string and color follow inputTips.
 */
package com.megvii.cubelive.adapter;

import android.text.TextUtils;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.PutInLibLogInfo;
import com.megvii.cubelive.util.ImageLoadUtils;

import java.util.List;

public class PutLibLogEndAdapter extends BaseQuickAdapter<PutInLibLogInfo, BaseViewHolder> {

    public PutLibLogEndAdapter(List<PutInLibLogInfo> data) {
        super(R.layout.item_face_put_end_log, data);
    }


    @Override
    protected void convert(BaseViewHolder helper, PutInLibLogInfo item) {
        if (helper == null) {
            return;
        }

        if (item == null) {
            return;
        }

        helper.setText(R.id.tv_put_lib_name, item.getLibname()) //名字
                .setText(R.id.tv_put_lib_name2, item.getDevname())
                .setText(R.id.tv_put_lib_time, item.getInputTips());

        // The view under img_face_log must be an ImageView, or the cast throws. The image is
        // requested again every time the row is filled, using that item's getImagePath().
        ImageLoadUtils.loadUrl(getContext(), item.getImagePath(), (ImageView) helper.getView(R.id.img_face_log));

        // There is no fail-reason view in this layout. Only the label string and its color switch,
        // on the same empty-inputTips test as the other log lists.
        if (TextUtils.isEmpty(item.getInputTips())) {  //成功
            helper.setText(R.id.tv_put_lib_ret, getContext().getString(R.string.intellect_face_into_storage_success));
            helper.setTextColor(R.id.tv_put_lib_ret, getContext().getResources().getColor(R.color.color_8DCC4E));
        }else { //失败
            helper.setText(R.id.tv_put_lib_ret, getContext().getString(R.string.intellect_face_into_storage_fail));
            helper.setTextColor(R.id.tv_put_lib_ret, getContext().getResources().getColor(R.color.color_FE475C));
        }

    }
}
