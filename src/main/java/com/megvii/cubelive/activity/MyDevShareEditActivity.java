/*
 * Edits the permissions of an existing share. Permissions already held are shown preselected in
 * one list, and the remaining ones, if any, are offered in a second list. Saving joins the
 * selected ids of both lists into a comma-separated attr2 and posts it to the update endpoint for
 * this share's id. On success the share JSON, with attr2 replaced, is returned as the OK result
 * that the detail screen reads.
 */
package com.megvii.cubelive.activity;

import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.network.http.HttpCallback;
import com.megvii.cubelive.network.http.HttpPostTask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.MyDevShareAddAdapter;
import com.megvii.cubelive.bean.SharePermissionInfo;
import com.megvii.cubelive.bean.ShareUserListInfo;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.view.TitleBarViews;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 修改编辑权限
 */
public class MyDevShareEditActivity extends BaseActivity {

    private LinearLayout ll_choose_permission;

    private RecyclerView rv_choose_permission_list;
    private RecyclerView rv_permission_list;

    /**
     * Lists the permissions the share does not hold yet, so the user can add them.
     */
    private MyDevShareAddAdapter chooseAdapter;
    /**
     * Lists the permissions the share already holds, preselected, so they can be kept or removed.
     */
    private MyDevShareAddAdapter choosedAdapter;

    private ShareUserListInfo shareUser;

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_dev_share_edit);
        // Must be parsed before initViews, which reads the account and the permission list.
        shareUser = JsonUtil.fromJson(getIntent().getExtras().getString("str_data_req_content"), new TypeToken<ShareUserListInfo>(){}.getType());
    }

    @Override
    public void initViews() {
        TitleBarViews.getTopTitle(this).setText(shareUser.getAccount());
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);
        TitleBarViews.getRightSaveText(this).setText(R.string.common_save);
        TitleBarViews.getRightSaveText(this).setVisibility(View.VISIBLE);
        // Saving goes through updateShare, which builds and sends the update request.
        TitleBarViews.getRightSaveText(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateShare();
            }
        });

        rv_permission_list = findViewById(R.id.rv_has_permission_list);
        rv_permission_list.setLayoutManager(new LinearLayoutManager(this));
        choosedAdapter = new MyDevShareAddAdapter();
        rv_permission_list.setAdapter(choosedAdapter);

        ll_choose_permission = findViewById(R.id.ll_choose_permission);
        rv_choose_permission_list = findViewById(R.id.rv_choose_permission_list);
        rv_choose_permission_list.setLayoutManager(new LinearLayoutManager(this));
        chooseAdapter = new MyDevShareAddAdapter();
        rv_choose_permission_list.setAdapter(chooseAdapter);

        // Both lists are filled only after both adapters and the choose section have been looked
        // up.
        bindPermissionData();
    }

    /**
     * Splits the full permission list in one pass by whether shareUser holds each id. For example,
     * ids 1 to 4 with [2] held put 2 in the held list and 1, 3 and 4 in the choose list. The
     * choose section is hidden when nothing is left to add.
     */
    private void bindPermissionData() {
        List<SharePermissionInfo> allPermissions = AppHelper.getSharePermissions();
        List<SharePermissionInfo> choosedPermissions = new ArrayList<>();
        List<SharePermissionInfo> choosePermissions = new ArrayList<>();
        for (SharePermissionInfo info : allPermissions) {
            if (shareUser.getPermissionList().contains(info.getId())) {
                choosedPermissions.add(info);
            } else {
                choosePermissions.add(info);
            }
        }
        choosedAdapter.setList(choosedPermissions);
        // Every held permission starts out selected, so saving without changes sends the same ids
        // back.
        choosedAdapter.setSelectedPermissionIds(shareUser.getPermissionList());
        if (choosePermissions.size() > 0) {
            chooseAdapter.setList(choosePermissions);
            chooseAdapter.notifyDataSetChanged();
            ll_choose_permission.setVisibility(View.VISIBLE);
        } else {
            ll_choose_permission.setVisibility(View.GONE);
        }
    }

    /**
     * Builds attr2 from the held list's selected ids first, then the added ones. No sorting or
     * deduplication is done.
     */
    private void updateShare() {
        try {
            String url = ApiConfig.shareUpdateUrl + "/" + shareUser.getId();
            String attr2 = "";
            Iterator permIterator = choosedAdapter.getSelectedPermissionIds().iterator();
            while (permIterator.hasNext()) {
                // Each id gets a trailing comma: selections ["1","2"] and ["4"] build "1,2,4,".
                attr2 += (String) permIterator.next() + ",";
            }
            permIterator = chooseAdapter.getSelectedPermissionIds().iterator();
            while (permIterator.hasNext()) {
                attr2 += (String) permIterator.next() + ",";
            }
            // Strips the final comma, so "1,2,4," becomes "1,2,4". With nothing selected in either
            // list the string is empty, substring(0, -1) throws, the catch below reports it, and
            // no request is sent.
            attr2 = attr2.substring(0, attr2.length() - 1);
            JSONObject jsonObjectData = new JSONObject();
            jsonObjectData.accumulate("attr2", attr2);
            // attr2 is reassigned above, so an effectively final copy is needed for the anonymous
            // callback to read it.
            String finalAttr = attr2;
            HttpPostTask postTask = new HttpPostTask(url, jsonObjectData, 0, new HttpCallback() {
                @Override
                public void onSuccess(Object object) {
                    ToastUtil.showToast(MyDevShareEditActivity.this, getString(R.string.my_device_share_modify_success));
                    // Updates the local copy with the value just saved before it is serialized for
                    // the caller.
                    shareUser.setAttr2(finalAttr);
                    Intent intent = new Intent();
                    intent.putExtra("str_data_req_content", JsonUtil.toJson(shareUser, 1));
                    // The detail screen reads this JSON under the same key and rebinds its list
                    // from it.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onStart() {
                    MyDevShareEditActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(new FinishCallback() {
                                @Override
                                public void onFinished() {
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailure(String returnCode, String errCode, String message) {
                    // On failure the screen stays open with the server message, and the selections
                    // are kept for another save.
                    ToastUtil.showToast(MyDevShareEditActivity.this, message);
                }

                @Override
                public void onFinish() {
                    MyDevShareEditActivity.this.dismissLoadingDialog();
                }
            });
            postTask.execute();

        } catch (Exception e) {
            LogUtil.reportException(e);
        }

    }

    /**
     * Listeners are all set in initViews, so nothing is needed here.
     */
    @Override
    public void initData() {

    }
}
