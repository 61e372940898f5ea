/*
 * Shows one existing share: the target account as the title and, read-only, the permissions it
 * holds. The share arrives as JSON in the intent and is kept in shareUser. Edit opens
 * MyDevShareEditActivity with that JSON, and on an OK result the returned share replaces shareUser
 * and the list is redrawn. Cancel asks for confirmation, then posts the share id to the delete
 * endpoint and closes on success.
 */
package com.megvii.cubelive.activity;

import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.network.http.HttpCallback;
import com.megvii.cubelive.network.http.HttpPostTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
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
import java.util.List;

import org.json.JSONObject;

/**
 * 分享详情
 */
public class MyDevShareDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the edit screen, matched in onActivityResult.
     */
    private static final int REQUEST_EDIT = 1001;

    private LinearLayout ll_share_edit;
    private LinearLayout ll_share_cancel;

    private RecyclerView rv_permission_list;

    private MyDevShareAddAdapter permissionAdapter;
    /**
     * Parsed share. The title, the permission list and the id used for deletion all come from it,
     * and it is replaced after a successful edit.
     */
    private ShareUserListInfo shareUser;

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_dev_share_detail);
        // Must be parsed here, because initViews reads shareUser for the title. getExtras()
        // assumes the intent carries an extras bundle.
        shareUser = JsonUtil.fromJson(getIntent().getExtras().getString("str_data_req_content"), new TypeToken<ShareUserListInfo>(){}.getType());
    }

    @Override
    public void initData() {
        // Relies on initViews having already assigned both layouts.
        ll_share_edit.setOnClickListener(this);
        ll_share_cancel.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        TitleBarViews.getTopTitle(this).setText(shareUser.getAccount());
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);

        ll_share_edit = findViewById(R.id.ll_share_edit);
        ll_share_cancel = findViewById(R.id.ll_share_cancel);

        rv_permission_list = findViewById(R.id.rv_has_permission_list);
        rv_permission_list.setLayoutManager(new LinearLayoutManager(this));
        permissionAdapter = new MyDevShareAddAdapter();
        rv_permission_list.setAdapter(permissionAdapter);

        // Display only: permissions on this screen cannot be toggled.
        permissionAdapter.setEditable(false);

        bindPermissionData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the edit screen that carries data replaces the current share.
        if (requestCode ==  REQUEST_EDIT && resultCode == Activity.RESULT_OK && data != null) {
            String shareUserStr = data.getExtras().getString("str_data_req_content");
            shareUser = JsonUtil.fromJson(shareUserStr, new TypeToken<ShareUserListInfo>() {
            }.getType());
            // Redraws from the returned object, so the list matches the saved permissions without
            // another request.
            bindPermissionData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_share_edit:
                Intent intent = new Intent(MyDevShareDetailActivity.this, MyDevShareEditActivity.class);
                // The current share is sent as JSON under the same key the edit screen uses for
                // its result.
                intent.putExtra("str_data_req_content", JsonUtil.toJson(shareUser, 1));
                startActivityForResult(intent, REQUEST_EDIT);
                MyDevShareDetailActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.ll_share_cancel:
                // Opens the confirmation dialog; the share is deleted only from its positive
                // button.
                showDeleteDialog();
                break;
        }
    }

    /**
     * 确认弹框
     */
    private void showDeleteDialog() {
        AlertDialog dialog = new AlertDialog.Builder(MyDevShareDetailActivity.this)
                .setTitle(getText(R.string.my_device_share_cancel_tip))
                .setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the delete request and closes the dialog at once; progress is
                        // then shown by the loading view.
                        deleteShare();
                        dialog.dismiss();
                    }
                }).setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    /**
     * 删除借看设备
     */
    private void deleteShare() {
        try {
            String url = ApiConfig.shareDeleteUrl;
            // Only the share id is sent to identify the share to delete.
            int id = shareUser.getId();
            JSONObject jsonObjectData = new JSONObject();
            jsonObjectData.accumulate("id", id);
            HttpPostTask postTask = new HttpPostTask(url, jsonObjectData, 2, new HttpCallback() {
                @Override
                public void onSuccess(Object object) {
                    ToastUtil.showToast(MyDevShareDetailActivity.this, getString(R.string.my_device_share_delect_success));
                    // Closes without setting a result for the screen that opened this one.
                    finish();
                }

                @Override
                public void onStart() {
                    MyDevShareDetailActivity.this.runOnUiThread(new Runnable() {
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
                    // Every failure shows the server message as is; errCode is not mapped here,
                    // unlike in the add screen.
                    ToastUtil.showToast(MyDevShareDetailActivity.this, message);
                }

                @Override
                public void onFinish() {
                    MyDevShareDetailActivity.this.dismissLoadingDialog();
                }
            });
            postTask.execute();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * 绑定权限数据
     */
    private void bindPermissionData() {
        // Filters the full permission list down to entries whose id appears in shareUser's
        // permission list, keeping the full list's order. For example, ids 1 to 5 with a held list
        // of [3, 1] show entries 1 and 3, in that order.
        List<SharePermissionInfo> permissionInfos = AppHelper.getSharePermissions();
        List<SharePermissionInfo> addPermissionInfos = new ArrayList<>();
        for (SharePermissionInfo info : permissionInfos) {
            if (shareUser.getPermissionList().contains(info.getId())) {
                addPermissionInfos.add(info);
            }
        }
        permissionAdapter.setList(addPermissionInfos);
    }

}
