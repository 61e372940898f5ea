/*
 * Renders a log list passed in at construction. Each row has library name, device name and time,
 * and a success or failure result driven by inputTips. Unlike the all-log list, this one has no
 * face-name or separate library-name slot.
 */
package com.megvii.cubelive.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.PutInLibLogInfo;

import java.util.List;

public class PutLibLogAdapter extends BaseQuickAdapter<PutInLibLogInfo, BaseViewHolder> {


    public PutLibLogAdapter(List<PutInLibLogInfo> data) {
        super(R.layout.item_face_putlog_detail_one, data);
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
                .setText(R.id.tv_put_lib_time, item.getTime());

        // The choice rests only on inputTips: "" or null gives the success string with
        // color_8DCC4E. A value such as "timeout" gives the failure string with color_FE475C and
        // puts "timeout" into tv_put_lib_fail_resp.
        if (TextUtils.isEmpty(item.getInputTips())) {  //成功
            helper.setText(R.id.tv_put_lib_ret, getContext().getString(R.string.intellect_face_into_storage_success));
            helper.setTextColor(R.id.tv_put_lib_ret, getContext().getResources().getColor(R.color.color_8DCC4E));
            // Each branch sets the fail-reason view's flag, true here and false below. The failure
            // branch also writes the reason text, so rows filled later follow the current item.
            helper.setGone(R.id.tv_put_lib_fail_resp, true);
        }else { //失败
            helper.setText(R.id.tv_put_lib_ret, getContext().getString(R.string.intellect_face_into_storage_fail));
            helper.setTextColor(R.id.tv_put_lib_ret, getContext().getResources().getColor(R.color.color_FE475C));
            helper.setGone(R.id.tv_put_lib_fail_resp, false);
            helper.setText(R.id.tv_put_lib_fail_resp, item.getInputTips());
        }

    }
}
