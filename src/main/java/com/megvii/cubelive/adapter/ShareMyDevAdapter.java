/*
 * Lists the user's devices, each with a share count. A row first shows getShareNumber() from the
 * device, then posts a request for that device's share-user list. When the reply arrives, the text
 * is replaced with the size of that list. Both values go through shareCountText, so the wording
 * rule is the same either way.
 */
package com.megvii.cubelive.adapter;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.ShareUserListInfo;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.model.DeviceInfo;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.network.http.HttpCallback;
import com.megvii.cubelive.network.http.HttpPostTask;

public class ShareMyDevAdapter extends BaseQuickAdapter<DeviceInfo, BaseViewHolder> {


    public ShareMyDevAdapter(List<DeviceInfo> deviceInfoList) {
        super(R.layout.item_share_my_devlist, deviceInfoList);
    }

    /**
     * Positive counts fill my_device_share_num, so 2 is written into that string. Zero or negative
     * counts give my_device_share_no_share.
     */
    private String shareCountText(int shareCount) {
        return shareCount > 0 ?
                String.format(getContext().getString(R.string.my_device_share_num), shareCount)
                : getContext().getString(R.string.my_device_share_no_share);
    }


    @Override
    protected void convert(BaseViewHolder holder, final DeviceInfo device) {
        if (holder == null) {
            return;
        }

        if (device == null) {
            return;
        }

        holder.setText(R.id.tv_share_dev_name, device.getNickName());
        final TextView countView = holder.getView(R.id.tv_share_user_count);
        final ProgressBar progressBar = holder.getView(R.id.progressBar_share_loading);

        countView.setText(shareCountText(device.getShareNumber()));
        countView.setTag(R.id.tv_share_user_count, device.getDid());

        // Posted onto countView rather than run inline, and queued again on every fill, so a row
        // that is filled again sends another request.
        countView.post(new Runnable() {
            @Override
            public void run() {
                loadShareUsers(device.getDid(), countView, progressBar);
            }
        });
    }


    private void loadShareUsers(final String did, final TextView countView, final ProgressBar progressBar) {

        try {
            String url = ApiConfig.shareListUrl;
            JSONObject params = new JSONObject();
            // did is the only request parameter. On a fresh JSONObject, accumulate simply puts it.
            params.accumulate("did", did);

            new HttpPostTask(url, params, 0, new HttpCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(Object jsonObject) {

                    // The reply is read as a JSON array of share users. A null result, or an empty
                    // list, counts as zero.
                    String json = (String) jsonObject;
                    final List<ShareUserListInfo> userListInfos =
                            JsonUtil.fromJson(json, new TypeToken<List<ShareUserListInfo>>() {
                            }.getType());

                    // View.post moves the text update onto the UI thread, because this callback's
                    // thread is not fixed by the shown code.
                    countView.post(new Runnable() {
                        @Override
                        public void run() {
                            Object boundDid = countView.getTag(R.id.tv_share_user_count);
                            if (!Objects.equals(did, boundDid)) {
                                return;
                            }
                            int count = 0;
                            if (userListInfos != null && userListInfos.size() > 0) {
                                count = userListInfos.size();
                            }

                            countView.setText(shareCountText(count));
                        }
                    });

                }

                @Override
                public void onFailure(String status, String type, String errorMessage) {

                }

                @Override
                public void onFinish() {

                }
            }).execute();

        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

}
