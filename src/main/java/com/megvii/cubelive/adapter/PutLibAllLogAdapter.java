/*
 * Renders face-into-library log entries with face, device, library name and time, plus a result
 * line. The result line's text, color and fail-reason view depend only on whether inputTips is
 * empty.
 */
package com.megvii.cubelive.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.PutInLibLogInfo;

public class PutLibAllLogAdapter extends BaseQuickAdapter<PutInLibLogInfo, BaseViewHolder> {


    public PutLibAllLogAdapter() {
        super(R.layout.item_face_putlog_detail_all);
    }

    @Override
    protected void convert(BaseViewHolder helper, PutInLibLogInfo item) {
        if (helper == null) {
            return;
        }

        if (item == null) {
            return;
        }

        helper.setText(R.id.tv_put_lib_name, item.getFacename()) //名字
                .setText(R.id.tv_put_lib_name2, item.getDevname())
                .setText(R.id.tv_put_lib_time, item.getTime());

        helper.setText(R.id.tv_put_lib_name3, item.getLibname());

        // TextUtils.isEmpty treats null and "" alike, so both count as success. Any other text
        // counts as failure, and that text is the reason written to tv_put_lib_fail_resp.
        if (TextUtils.isEmpty(item.getInputTips())) {  //成功
            helper.setText(R.id.tv_put_lib_ret, getContext().getString(R.string.intellect_face_into_storage_success));
            helper.setTextColor(R.id.tv_put_lib_ret, getContext().getResources().getColor(R.color.color_8DCC4E));
            // The fail-reason view gets true here and false in the failure branch. Both branches
            // set it so that a reused holder never keeps the previous row's state.
            helper.setGone(R.id.tv_put_lib_fail_resp, true);
        }else { //失败
            helper.setText(R.id.tv_put_lib_ret, getContext().getString(R.string.intellect_face_into_storage_fail));
            helper.setTextColor(R.id.tv_put_lib_ret, getContext().getResources().getColor(R.color.color_FE475C));
            helper.setGone(R.id.tv_put_lib_fail_resp, false);
            helper.setText(R.id.tv_put_lib_fail_resp, item.getInputTips());
        }

    }
}
