/*
 * Screen for sharing the current device with another account. The user types or picks a phone
 * number or email, sees three permissions preselected, and confirms from the title bar. The device
 * id comes from the launching intent, and the friend picker returns a visitor string through
 * onActivityResult. On confirm the input is validated and posted with the device id to the
 * share-add endpoint. After success the visitor is written into a locally stored recent-visitor
 * list and the screen closes. Views are looked up in initViews, so initData must run after it.
 */
package com.megvii.cubelive.activity;

import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.network.http.HttpCallback;
import com.megvii.cubelive.network.http.HttpPostTask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welteren.erp.constants.ErpConstants;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.MyDevShareAddAdapter;
import com.megvii.cubelive.bean.MyFriendInfo;
import com.megvii.cubelive.bean.SharePermissionInfo;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.DateUtils;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.view.TitleBarViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 新建分享
 */
public class MyDevShareAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code sent with the friend-picker launch and matched in onActivityResult to recognise
     * that result.
     */
    private static final int REQUEST_FRIEND = 1001;

    private RecyclerView rv_permission_list;

    private MyDevShareAddAdapter permissionAdapter;

    private ImageView img_my_share_friend;
    private EditText et_share_visitor;
    /**
     * Device id read from the launching intent, or null if the extra is absent; sent as "did" in
     * the share request.
     */
    private String deviceId;

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_dev_share_add);
        // 当前设备编号
        deviceId = getIntent().getStringExtra("str_data_did_info");
    }

    @Override
    public void initData() {
        // Relies on initViews having already assigned img_my_share_friend; if it ran first this
        // would throw a NullPointerException.
        img_my_share_friend.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        TitleBarViews.getTopTitle(this).setText(R.string.my_device_share_add);
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);
        TitleBarViews.getRightSaveText(this).setText(R.string.common_ok);
        TitleBarViews.getRightSaveText(this).setVisibility(View.VISIBLE);
        // The title-bar confirm button is the only path to submitVisitor, which validates and then
        // sends the request.
        TitleBarViews.getRightSaveText(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVisitor();
            }
        });

        img_my_share_friend = findViewById(R.id.img_my_share_friend);
        et_share_visitor = findViewById(R.id.et_share_visitor);

        rv_permission_list = findViewById(R.id.rv_share_permission_list);
        rv_permission_list.setLayoutManager(new LinearLayoutManager(this));
        permissionAdapter = new MyDevShareAddAdapter();
        rv_permission_list.setAdapter(permissionAdapter);

        // The adapter must be created and attached before the permission list and the selected ids
        // are given to it.
        permissionAdapter.setList(getDefaultPermissions());
        selectDefaultPermissions();
    }


    /**
     * Returns the entries at indexes 0, 1 and 2 of AppHelper.getSharePermissions(). subList needs
     * at least three entries, and it returns a view backed by that list, not a new list.
     */
    private List<SharePermissionInfo> getDefaultPermissions() {
        return AppHelper.getSharePermissions().subList(0, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the friend picker that carries data is handled; a cancelled
        // picker leaves the typed text as it was.
        if (requestCode == REQUEST_FRIEND && resultCode == Activity.RESULT_OK && data != null) {
            Bundle b = data.getExtras();
            String userList = b.getString("str_data_friend_info");
            // Replaces the whole field with the returned string and moves the cursor to its end.
            et_share_visitor.setText(userList);
            et_share_visitor.setSelection(userList.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_my_share_friend:
                // The current trimmed input goes to the picker under the same key the picker uses
                // to return its result.
                String shareInfo = et_share_visitor.getText().toString().trim();
                Intent intent = new Intent(MyDevShareAddActivity.this, MyFriendActivity.class);
                intent.putExtra("str_data_friend_info", shareInfo);
                startActivityForResult(intent, REQUEST_FRIEND);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private void submitVisitor() {
        try {
            // Trimmed once, so validation, the request body and the saved record all use the same
            // value.
            final String visitor = et_share_visitor.getText().toString().trim();
            if (!validateVisitor(visitor)) {
                return;
            }

            // Endpoint is the share-add base URL, then "/", then the app key.
            String url = ApiConfig.shareAddUrl + "/" + ErpConstants.WELTEREN_APPKEY;
            JSONObject jsonObjectData = new JSONObject();
            // On a fresh JSONObject, accumulate simply sets each key; nothing is merged.
            jsonObjectData.accumulate("visitor", visitor);
            jsonObjectData.accumulate("did", deviceId);
            HttpPostTask postTask = new HttpPostTask(url, jsonObjectData, 0, new HttpCallback() {
                @Override
                public void onSuccess(Object object) {
                    ToastUtil.showToast(MyDevShareAddActivity.this, getString(R.string.my_device_share_success));
                    // The visitor record is written only after the server accepts the share, and
                    // only then does the screen close.
                    saveVisitorRecord(visitor, deviceId);
                    finish();
                }

                @Override
                public void onStart() {
                    // Posted through runOnUiThread so the loading view is created on the main
                    // thread, whichever thread calls onStart.
                    MyDevShareAddActivity.this.runOnUiThread(new Runnable() {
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
                    // When returnCode is "1", errCode values "1" to "7" each show their own
                    // localized text. Any other errCode, or any other returnCode, shows the
                    // server's message instead. For example, returnCode "1" with errCode "4" shows
                    // my_device_share_toshare_err_data_4.
                    if ("1".equals(returnCode)) {
                        switch (errCode) {
                            case "1":
                                ToastUtil.showToast(MyDevShareAddActivity.this, getString(R.string.common_param_error));
                                break;
                            case "2":
                                ToastUtil.showToast(MyDevShareAddActivity.this, getString(R.string.my_device_share_toshare_err_data_2));
                                break;
                            case "3":
                                ToastUtil.showToast(MyDevShareAddActivity.this, getString(R.string.my_device_share_toshare_err_data_3));
                                break;
                            case "4":
                                ToastUtil.showToast(MyDevShareAddActivity.this, getString(R.string.my_device_share_toshare_err_data_4));
                                break;
                            case "5":
                                ToastUtil.showToast(MyDevShareAddActivity.this, getString(R.string.my_device_share_toshare_err_data_5));
                                break;
                            case "6":
                                ToastUtil.showToast(MyDevShareAddActivity.this, getString(R.string.my_device_share_toshare_err_data_6));
                                break;
                            case "7":
                                ToastUtil.showToast(MyDevShareAddActivity.this, getString(R.string.my_device_share_toshare_err_data_7));
                                break;
                            default:
                                ToastUtil.showToast(MyDevShareAddActivity.this, message);
                                break;
                        }
                    } else {
                        ToastUtil.showToast(MyDevShareAddActivity.this, message);
                    }
                }

                @Override
                public void onFinish() {
                    // Hides the loading view opened in onStart.
                    MyDevShareAddActivity.this.dismissLoadingDialog();
                }
            });
            postTask.execute();
        } catch (Exception e) {
            // Any exception while building the request, such as a JSON error, is reported here,
            // and no request is sent.
            LogUtil.reportException(e);
        }
    }

    /**
     * Marks permission ids "1", "2" and "3" as selected. These string ids are fixed here and are
     * not read from the entries shown.
     */
    private void selectDefaultPermissions() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add("1");
        permissionList.add("2");
        permissionList.add("3");
        permissionAdapter.setSelectedPermissionIds(permissionList);

    }

    /**
     * Accepts only non-empty text that AppHelper treats as a phone number or an email. Empty text
     * and a bad format each show their own tip, and submitVisitor then stops. For example, ""
     * fails the first check and "abc" fails the second.
     */
    private boolean validateVisitor(String visitor) {
        if (TextUtils.isEmpty(visitor)) {
            ToastUtil.showToast(this, getString(R.string.my_device_share_user_empty_tip));
            return false;
        }
        if (!AppHelper.isValidPhone(visitor) && !AppHelper.isValidEmail(visitor)) {
            ToastUtil.showToast(this, getString(R.string.account_login_account_format_tip));
            return false;
        }
        return true;
    }

    /**
     * 保存借看人记录
     */
    private void saveVisitorRecord(String visitor, String deviceId) {
        // Loads the stored list, then either stamps the current time on the first entry whose name
        // equals the visitor, or appends a new entry. Either way the whole list is serialized
        // again and committed under "str_data_share_visitor".
        List<MyFriendInfo> localFriendList = loadVisitorRecords();
        if (localFriendList.size() > 0) {
            for (int i = 0; i < localFriendList.size(); i++) {
                if (localFriendList.get(i).getName().equals(visitor)) {
                    localFriendList.get(i).setLasttime(DateUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                    String infoStr = JsonUtil.toJson(localFriendList, 1);
                    UserPreferences.getInstance().putStringCommit("str_data_share_visitor", infoStr);
                    // Returning after the first match keeps an existing visitor from also being
                    // appended below.
                    return;
                }
            }
        }
        // A visitor not found in the list is appended at the end with the current time as its
        // last-use time.
        localFriendList.add(new MyFriendInfo(visitor, DateUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")));
        String infoStr = JsonUtil.toJson(localFriendList, 1);
        UserPreferences.getInstance().putStringCommit("str_data_share_visitor", infoStr);
    }

    /**
     * Reads the stored JSON list. A missing or empty value gives an empty list, and so does a
     * parse that returns null, so the caller can always add to the result.
     */
    private List<MyFriendInfo> loadVisitorRecords() {
        List<MyFriendInfo> mDataList = new ArrayList<>();
        String result = UserPreferences.getInstance().getScopedString("str_data_share_visitor");
        if (!TextUtils.isEmpty(result)) {
            mDataList = JsonUtil.fromJson(result, new TypeToken<List<MyFriendInfo>>() {
            }.getType());
            if (mDataList == null) {
                mDataList = new ArrayList<>();
            }
        }
        return mDataList;
    }
}
