/*
 * Account page of the main screen. createView inflates the layout and binds its rows, initViews
 * wires their clicks and shows the account name, and onClick routes each row to a dialog, an
 * activity or a MainActivity page. Logout removes the login keys from the default preferences
 * before calling AppHelper.logout. Each time the page resumes or is shown again, loadShareToMyDevList
 * posts the account to the share endpoint, and updateShareCount shows the returned device count.
 * stopDpsService deletes the account record file and DPS_TOKEN and stops the DPS service.
 */
package com.megvii.cubelive.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.erp.constants.ErpConstants;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceSharingActivity;
import com.megvii.cubelive.activity.FaceLibraryActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.ModifyPasswordActivity;
import com.megvii.cubelive.bean.ShareToMyDevInfo;
import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.network.http.HttpCallback;
import com.megvii.cubelive.network.http.HttpPostTask;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LanguageResolver;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.RecordFileWriter;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class AccountManagerFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected void initViews() {
        setupNothing();
        // The host must be a MainActivity, or this cast throws ClassCastException.
        slidingMenu = ((MainActivity) activity).getSlidingMenu();

        // These fields are bound in createView, which must already have run.
        accountManagerButton.setOnClickListener(this);
        passwordChangeLayout.setOnClickListener(this);
        systemSetLayout.setOnClickListener(this);
        fileManagementLayout.setOnClickListener(this);
        faceLibraryLayout.setOnClickListener(this);
        deviceSharingLayout.setOnClickListener(this);
        hostActivity = getActivity();
        // Login state is kept in the default shared preferences, not in the UserPreferences file.
        prefs = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        account = AccountStore.getAccount();
        // Third-party logins show the stored display name, defaulting to 三方账号, and hide the
        // password change row.
        boolean isThirdPartyLogin = prefs.getBoolean("thirdPartyLogin", false);
        if (isThirdPartyLogin) {
            String thirdPartyName = prefs.getString("thirdPartyName", "三方账号");
            accountText.setText(thirdPartyName);// 三方账号登陆 登陆账号显示不是 account 是thirdPartyName
            passwordChangeLayout.setVisibility(View.GONE);
        } else {
            accountText.setText(account);
        }

        LanguageResolver.Language language =
                LanguageResolver.resolveLanguage(getActivity().getApplicationContext());
        if (language == LanguageResolver.Language.SIMPLIFIED_CHINESE) {
            prefs.getInt("serviceArea", 1);
        } else
            prefs.getInt("serviceArea", 2);
        prefs.getString("region", "");
    }

    @Override
    public void onClick(View view) {
        // Taps within ClickThrottle's window are ignored, so a double tap cannot open two dialogs
        // or activities.
        if (ClickThrottle.isRapidClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.btnAccountManager:
                new AlertDialog.Builder(getActivity()).setMessage(getText(R.string.my_system_set_logout_tip))
                        .setPositiveButton(getText(R.string.common_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Each key is removed with its own commit, so every
                                        // removal is written to disk before AppHelper.logout runs.
                                        prefs.edit().remove("user_id").commit();
                                        prefs.edit().remove("cid").commit();
                                        prefs.edit().remove("account").commit();
                                        prefs.edit().remove("password").commit();
                                        prefs.edit().remove("isLogin").commit();
                                        prefs.edit().remove("thirdPartyLogin").commit();
                                        prefs.edit().remove("thirdPartyName").commit();
                                        AppHelper.logout(getContext());
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getText(R.string.common_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create()
                        .show();
                break;
            case R.id.rl_password_change:
                startActivity(new Intent(getActivity(), ModifyPasswordActivity.class));
                break;
            case R.id.ll_system_set:
                ((MainActivity) getActivity()).switchPage(6);
                break;
            case R.id.ll_file_management:
                ((MainActivity) getActivity()).switchPage(4);
                break;
            case R.id.ll_face_library:
                startActivity(new Intent(getActivity(), FaceLibraryActivity.class));
                break;
            case R.id.ll_device_sharing:
                Intent intent33 =
                        new Intent(getActivity(),
                                DeviceSharingActivity.class);
                // This passes the visibility constant of the share count view, such as
                // View.VISIBLE or View.GONE, not the count itself.
                intent33.putExtra("str_data_req_content", shareCountText.getVisibility());
                startActivity(intent33);
                break;
        }
    }

    // 删除账号记录文件和 DPS_TOKEN，并停止 DPS 服务
    private void stopDpsService() {
        // The file name is RecordFileWriter.subTag, then the stored account, then .txt; a missing
        // file is skipped.
        File file =
                new File(
                        activity.getFilesDir(),
                        RecordFileWriter.subTag + AccountStore.getStoredAccount() + ".txt");
        if (file.exists()) {
            file.delete();
        }
        // Mode 0 is Context.MODE_PRIVATE; commit finishes the write before the service is stopped.
        activity.getSharedPreferences("CubeLive", 0).edit().remove("DPS_TOKEN").commit();
        Intent dpsAccountToken = new Intent();
        dpsAccountToken.setAction("com.torbemex.ppcs_api.DPS_Service.START_SERVICE");
        // Setting the package makes the intent resolve only inside this app.
        dpsAccountToken.setPackage(activity.getPackageName());
        activity.stopService(dpsAccountToken);
    }

    private void loadShareToMyDevList() {
        try {
            // The app key is added as a path segment after the share endpoint.
            String url = ApiConfig.shareToMyDevListUrl + "/" + ErpConstants.WELTEREN_APPKEY;
            String account = AccountStore.getAccount();
            JSONObject params = new JSONObject();
            params.accumulate("account", account);
            HttpPostTask httpPostTask = new HttpPostTask(url, params, 0, new HttpCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(Object responseText) {
                    // The response is parsed as a JSON list of ShareToMyDevInfo. A parse error
                    // here escapes onSuccess, because the outer try only covers building and
                    // starting the task.
                    List<ShareToMyDevInfo> shareDevices = JsonUtil.fromJson((String) responseText, new com.google.gson.reflect.TypeToken<List<ShareToMyDevInfo>>() {
                    }.getType());
                    updateShareCount(shareDevices);
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onFailure(String errorCode, String resultMessage, String responseText) {
                }
            });
            httpPostTask.execute();
        } catch (Exception exception) {
            LogUtil.reportException(exception);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragments toggled by hide and show get this callback rather than onResume, so the count
        // is refreshed on both paths.
        if (!hidden) {
            ((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.VISIBLE);
            loadShareToMyDevList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadShareToMyDevList();
    }

    private SlidingMenu slidingMenu;

    private void setupNothing() {
    }

    private LinearLayout accountManagerButton;
    private LinearLayout passwordChangeLayout;
    private LinearLayout systemSetLayout;
    private LinearLayout fileManagementLayout;
    private LinearLayout faceLibraryLayout;
    private LinearLayout deviceSharingLayout;
    private Activity hostActivity;
    private SharedPreferences prefs;
    private String account;
    private TextView accountText;
    private TextView shareCountText;// 共享设备数量

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment framework adds the view to the container.
        View view = inflater.inflate(R.layout.fragment_account_manager, container, false);
        accountManagerButton = (LinearLayout) view.findViewById(R.id.btnAccountManager);
        passwordChangeLayout = (LinearLayout) view.findViewById(R.id.rl_password_change);
        systemSetLayout = (LinearLayout) view.findViewById(R.id.ll_system_set);
        fileManagementLayout = (LinearLayout) view.findViewById(R.id.ll_file_management);
        faceLibraryLayout = (LinearLayout) view.findViewById(R.id.ll_face_library);
        deviceSharingLayout = (LinearLayout) view.findViewById(R.id.ll_device_sharing);
        accountText = (TextView) view.findViewById(R.id.account);
        shareCountText = (TextView) view.findViewById(R.id.tv_my_share_count);
        return view;
    }

    private void updateShareCount(List<ShareToMyDevInfo> shareDevices) {
        try {
            // The view update is posted to the UI thread. If the fragment is detached, getActivity
            // returns null, and the resulting exception is caught and reported.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: a list of 3 devices shows 3 and makes the view visible, while a
                    // null or empty list hides it.
                    if (shareDevices != null && shareDevices.size() > 0) {
                        shareCountText.setText(String.valueOf(shareDevices.size()));
                        shareCountText.setVisibility(View.VISIBLE);
                    } else {
                        shareCountText.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception ignored) {
            LogUtil.reportException(ignored);
        }
    }
}
