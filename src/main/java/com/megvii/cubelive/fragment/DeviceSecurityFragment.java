/*
 * Changes one device's password. The form has masked fields for the old password, the new one and
 * its confirmation. The apply button calls modifyPassword, which checks the input, sends
 * modifyPwd through DevicesManage, shows a progress dialog that cannot be cancelled and asks the
 * handler to schedule a 15 s timeout check. The reply arrives as a RET_MODIFY_PWD broadcast to
 * resultReceiver, registered in initViews. On "ok" it stores the new password in DeviceInfo and
 * the database, broadcasts ACTION_SET_PASSWORD_SUCCESS and finishes the activity. Other results
 * only show a failure toast, and a timeout finishes the activity.
 */
package com.megvii.cubelive.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.db.DatabaseHelper;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.model.DeviceInfo;

/**
 * 设置属性页-密码设置
 */

public class DeviceSecurityFragment extends BaseFragment implements View.OnClickListener {

    private EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    /**
     * Copied from the inputs when apply is pressed; newPassword is what the receiver later saves,
     * so edits made after pressing apply are not stored.
     */
    private String oldPassword, newPassword, confirmPassword;
    private Button applyButton;

    /**
     * Must be set through setDeviceIndex before initViews looks up the device in FList.
     */
    private int deviceIndex;
    private DeviceInfo deviceInfo;
    private Activity hostActivity;

    /**
     * Sent through MyApplication.app after a successful change, with no extras.
     */
    public static final String ACTION_SET_PASSWORD_SUCCESS = "DeviceSecurityFragment_SET_PASSWORD_SUCCESS";

    private Dialog progressDialog;

    /**
     * what codes for the handler below.
     */
    private static final int MSG_TIMEOUT = 100;
    private static final int MSG_SHOW_WAIT = 101;

    /**
     * Checks the input before sending. The new password may have at most 20 characters and must
     * equal the confirmation exactly. The old password is not checked here, and an empty new
     * password passes if the confirmation is also empty. A failed check shows a short toast and
     * returns before any request or dialog.
     */
    private void modifyPassword() {

        oldPassword = oldPasswordInput.getText().toString();
        newPassword = newPasswordInput.getText().toString();
        confirmPassword = confirmPasswordInput.getText().toString();

        // length() counts UTF-16 chars: 20 passes and 21 is rejected.
        if(newPassword.length()>20){
            Toast.makeShort(getActivity(), getString(R.string.new_pwd_too_long)); return;
        }

        if(!confirmPassword.equals(newPassword)){
            Toast.makeShort(getActivity(), getString(R.string.pwd_inconsistence)); return;
        }

        // 修改设备密码
        DevicesManage.getInstance().modifyPwd(deviceInfo.getDid(), deviceInfo.getUserName(), oldPassword, newPassword);

        if(progressDialog == null){
            progressDialog = new Dialog(getActivity(), R.style.CommonDialogStyle);
            progressDialog.setContentView(R.layout.dialog_layout);
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            progressDialog.setCancelable(false);

        }
        progressDialog.show();
        // The dialog is already shown; MSG_SHOW_WAIT only schedules the timeout check.
        handler.sendEmptyMessage(MSG_SHOW_WAIT);
    }

    // 设置弹框超时
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // A timeout shows a toast, dismisses the dialog and closes the screen.
                case MSG_TIMEOUT:
                    ToastUtil.showToast(hostActivity, getString(R.string.channel_request_timeout));
                    AppHelper.dismissDialog(progressDialog);
                    hostActivity.finish();
                    break;
                case MSG_SHOW_WAIT:
                    // After 15 s, if the dialog is still showing (no reply dismissed it),
                    // MSG_TIMEOUT is sent. Each apply that passes the checks replaces any
                    // earlier pending check.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog.isShowing()){
                                handler.sendEmptyMessage(MSG_TIMEOUT);
                            }
                        }
                    }, 15000L);
                    break;
            }
        }
    };

    /**
     * 监听设备密码修改事件
     */

    private void registerReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hostActivity.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            hostActivity.registerReceiver(resultReceiver, filter);
        }
    }

    @Override
    protected void initViews() {
        // hostActivity must be set before registerReceiver and the handler use it.
        hostActivity = getActivity();
        applyButton.setOnClickListener(this);

        // Needs deviceIndex to be set already; the apply path reads the did and user name from
        // this object.
        deviceInfo = FList.getInstance().get(deviceIndex);
        registerReceiver();

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dev_security, container, false);
        oldPasswordInput = (EditText) view.findViewById(R.id.frag_dev_security_passwd_old);
        newPasswordInput = (EditText) view.findViewById(R.id.frag_dev_security_passwd_new);
        confirmPasswordInput = (EditText) view.findViewById(R.id.frag_dev_security_passwd_new2);
        applyButton = (Button) view.findViewById(R.id.frag_dev_security_apply);

        oldPasswordInput.setTypeface(Typeface.DEFAULT);
        newPasswordInput.setTypeface(Typeface.DEFAULT);
        confirmPasswordInput.setTypeface(Typeface.DEFAULT);

        // All three fields mask their characters regardless of the input type set in the layout.
        oldPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        return view;
    }

    public void setDeviceIndex(int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    /**
     * Only returns deviceIndex, which setDeviceIndex assigned.
     */
    public int getDeviceIndex() {
        return deviceIndex;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_dev_security_apply:
                modifyPassword();
                break;
        }
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String result = intent.getStringExtra("result");
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.RET_MODIFY_PWD":
                    // Dismissed for every result, so after a failure the form stays usable for
                    // another try.
                    AppHelper.dismissDialog(progressDialog);
                    if("ok".equals(result)) {
                      ToastUtil.showToast(hostActivity, getString(R.string.device_liveview_modify_success));// 设置成功

                        // The null check skips only the save and the broadcast; the activity still
                        // finishes.
                        if(deviceInfo != null){
                            deviceInfo.setPassWord(newPassword);
                            // update db
                            DatabaseHelper db = new DatabaseHelper(hostActivity);
                            // Writes the device row with key DBID, using the new password now held
                            // in deviceInfo together with its existing did, nickname, user name
                            // and notification value.
                            db.updateDevice(deviceInfo.DBID, deviceInfo.getDid(), deviceInfo.getNickName(), "", "", deviceInfo.getUserName(), deviceInfo.getPassWord(), deviceInfo.EventNotification, 0);

                            Intent intent1 = new Intent();
                            intent1.setAction(ACTION_SET_PASSWORD_SUCCESS);
                            MyApplication.app.sendBroadcast(intent1);
                        }
                        hostActivity.finish();
                    }else {
                        ToastUtil.showToast(hostActivity, getString(R.string.device_liveview_modify_fail));// 设置失败
                    }
                    break;
            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Undoes the registration made in registerReceiver.
        if (resultReceiver != null) {
            getActivity().unregisterReceiver(resultReceiver);
        }
    }

}
