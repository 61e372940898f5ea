/*
 * Lets the user change one device's alias or admin password, chosen by the "isPassword" intent
 * extra, and saves the change on the server. initViews takes the device from FList at the
 * "position" extra and pre-fills the field. The save button goes through onClick's network check
 * into checkAndSave, which checks the length and shows the loading dialog. An alias is sent
 * straight away by ModifyDeviceTask. A password is first checked on the device by verifyPassword;
 * the device's answer arrives in onCmdReceived, which starts the task only while waitingVerify is
 * set. The task's onPostExecute updates FList and returns 200, or logs the user out when the
 * result is "-10".
 */
package com.megvii.cubelive.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.core.global.CmdBean.AuthV1Info;
import com.welteren.gcd10000.core.global.CmdBean.CmdResult;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.RecvCmdBean;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.JsonFieldParser;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.WifiUtils;
import com.megvii.cubelive.model.DeviceInfo;

import com.megvii.cubelive.network.http.ApiConfig;

import org.json.JSONObject;

public class ModifyDeviceActivity extends BaseActivity implements View.OnClickListener {

    private ImageView leftBackView;
    private TextView titleView;
    private TextView saveView;
    private EditText contentEdit;
    /**
     * Device being edited, looked up once in initViews by position; its DID filters device replies
     * and supplies the unchanged fields of each request.
     */
    private DeviceInfo device;
    private int position;
    private SharedPreferences preferences;
    /**
     * Read once from the intent. It decides which field is edited, which length limits apply, and
     * whether the save goes through device verification first.
     */
    private boolean isPassword;
    private LinearLayout pwdVisibleLayout;
    private ImageView pwdVisibleIcon;
    private boolean pwdVisible;
    /**
     * Set only by verifyPassword just before the request goes out, and cleared by the first
     * matching code 11 reply. Without it, an unrelated or late reply for the same DID would start
     * a save.
     */
    private boolean waitingVerify = false;

    /**
     * Checks the trimmed text before sending. An alias must be 1 to 20 characters, so a
     * 21-character alias shows str118 and nothing is sent. A password only has the 31-character
     * upper limit, so an empty password passes this check. The loading dialog shown here is later
     * dismissed by onPostExecute or by a failed verification.
     */
    private void checkAndSave() {
        String content = contentEdit.getText().toString().trim();
        //为假 且content的长度是 0
        if (!isPassword && content.length() == 0) {
            Toast.makeText(this, getText(R.string.str52), Toast.LENGTH_SHORT).show();
            return;
        } //长度是大于20
        if (!isPassword && content.length() > 20) {
            Toast.makeText(this, getText(R.string.str118), Toast.LENGTH_SHORT).show();
            return;
        }

        //长度已经是大于 31
        if (isPassword && content.length() > 31) {
            Toast.makeText(this, getText(R.string.str117), Toast.LENGTH_SHORT).show();
            return;
        }
        this.showLoading(new FinishCallback() {
            @Override
            public void onFinished() {
            }
        });
        String account = AccountStore.getAccount();
        // For an alias, the stored password is sent unchanged and the new text goes in the alias
        // slot. For a password, the task is deferred until the device accepts it.
        if (isPassword)
            verifyPassword(content);
        else
            //alias 为输入的内容
            new ModifyDeviceTask(account, device.getDid(), device.getUserName(), device.getPassWord(), content).execute();
    }

    @Override
    public void initData() {
        //返回
        leftBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //修改完成
        saveView.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        leftBackView = (ImageView) findViewById(R.id.iv_left_back);
        titleView = (TextView) findViewById(R.id.tv_top_title);
        saveView = (TextView) this.findViewById(R.id.tv_right_save);
        contentEdit = (EditText) findViewById(R.id.et_content);
        pwdVisibleLayout = (LinearLayout) findViewById(R.id.login_ll_pwd_visible);
        pwdVisibleIcon = (ImageView) findViewById(R.id.login_iv_pwd_visible);
        //显示 修改
        saveView.setVisibility(View.VISIBLE);
        leftBackView.setImageResource(R.drawable.top_back_left_selector);
        // A missing extra gives 0, so the first device in FList is edited.
        position = getIntent().getIntExtra("position", 0);
        device = FList.getInstance().get(position);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isPassword = getIntent().getBooleanExtra("isPassword", false);

        pwdVisibleLayout.setOnClickListener(this);

        if (isPassword) {
            //hint设置设备密码
            contentEdit.setHint(getResources().getString(R.string.device_add_pwd_tip));
            //显示密码眼睛
            pwdVisibleLayout.setVisibility(View.VISIBLE);
            //设置密码
            contentEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            //设置管理员密码
            titleView.setText(getString(R.string.device_add_admin_pwd));
            // Pre-filled with the current password, shown masked because of the transformation set
            // above.
            contentEdit.setText(device.getPassWord());
        } else {
            //设备名称
            titleView.setText(getString(R.string.device_add_name));
            contentEdit.setText(device.getNickName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_right_save:
                // The network check runs before validation, so an offline user sees the network
                // error even when the input is invalid.
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                checkAndSave();
                break;
            case R.id.login_ll_pwd_visible:
                // Each tap flips the flag. The selected state of the icon and the masking method
                // follow it.
                pwdVisible = !pwdVisible;
                pwdVisibleIcon.setSelected(pwdVisible);
                //显示密码
                if (pwdVisible) {
                    this.contentEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    this.contentEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                //当设置了 AfterText Selection失效
                contentEdit.setSelection(contentEdit.getText().length());
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // The flag is set true on every resume and false only when the activity is destroyed, not
        // on pause.
        AppHelper.setFlag(false);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppHelper.setFlag(true);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_modify_device);
    }

    @Override
    public void onCmdReceived(RecvCmdBean recvCmdBean) {
        try {
            if (recvCmdBean == null) {
                return;
            }
            int cmd = recvCmdBean.getiCmdCode();
            if (cmd == 11) {
                if (!device.getDid().equals(recvCmdBean.getIn_strDID())) {
                    return;
                }
                if (!waitingVerify) {
                    return;
                }
                waitingVerify = false;
                JSONObject jsonObject = new JSONObject(recvCmdBean.getTmp_strResult());
                // The raw result string is parsed, re-serialized through JsonUtil.toJson, then
                // read into CmdResult<AuthV1Info> with a Gson TypeToken. The fields are taken from
                // getNameValuePairs.
                String jsonStr = JsonUtil.toJson(jsonObject, 1);
                com.welteren.gcd10000.core.global.CmdBean.CmdResult<AuthV1Info> r = JsonUtil.fromJson(jsonStr, new com.google.gson.reflect.TypeToken<CmdResult<AuthV1Info>>() {
                }.getType());
                // A null parse closes the dialog and returns. waitingVerify is already
                // false, so later replies are ignored.
                if (r == null) {
                    dismissLoadingDialog();
                    ToastUtil.showToast(ModifyDeviceActivity.this, getString(R.string.server_data_exception));
                    return;
                }

                AuthV1Info result = r.getNameValuePairs();
                //密码验证判断
                boolean success = device.isSupporShare() ?
                        "1".equals(result.getIs_pwd_correct()) : "ok".equals(result.getAuth());
                // Devices that support sharing report success as is_pwd_correct "1"; other devices
                // report auth "ok".
                if (success) {
                    String account = AccountStore.getAccount();
                    // The text is read again at reply time, so the request sends whatever the
                    // field holds then.
                    String content = contentEdit.getText().toString().trim();
                    // The password path sends the new password and keeps the current nickname as
                    // the alias.
                    new ModifyDeviceTask(account, device.getDid(), device.getUserName(), content, device.getNickName()).execute();
                } else {
                    dismissLoadingDialog();
                    ToastUtil.showToast(ModifyDeviceActivity.this, getString(R.string.device_add_admin_pwd_wrong));
                }
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
            dismissLoadingDialog();
            ToastUtil.showToast(ModifyDeviceActivity.this, getString(R.string.server_data_exception));
        }
    }

    //验证密码
    private void verifyPassword(String password) {
        // Verification is sent only when the device is online or its status is 5. Otherwise the
        // dialog is closed and the offline message is shown.
        if (device.isOnline() || 5 == device.getStatus()) {
            waitingVerify = true;
            DevicesManage.getInstance().verification(device.getDid(), device.getUserName(), password);
        } else {
            dismissLoadingDialog();
            ToastUtil.showToast(ModifyDeviceActivity.this, getString(R.string.device_playback_device_offline));
        }
    }

    /**
     * Holds one edit. All values are captured at construction and used on the background thread
     * and then in onPostExecute.
     */
    class ModifyDeviceTask extends AsyncTask {
        String account;
        String did;
        String username;
        String password;
        String alias;
        String newDid = null;
        long reserved;

        public ModifyDeviceTask(String account, String did, String username, String password, String alias) {
            this.account = account;
            this.did = did;
            this.username = username;
            this.password = password;
            this.alias = alias;
        }

        @Override
        protected Object doInBackground(Object... params) {
            StringBuffer url = new StringBuffer();
            url.append(ApiConfig.getBaseUrl()).append(ApiConfig.modifyDevicePath);
            JSONObject jsonObject = new JSONObject();
            try {

                jsonObject.accumulate("account", account);
                jsonObject.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
                jsonObject.accumulate("did", did);
                jsonObject.accumulate("username", username);
                jsonObject.accumulate("pwd", password);
                jsonObject.accumulate("alias", alias);
                if (null != newDid)
                    jsonObject.accumulate("newDid", newDid);
            } catch (Exception e) {
                // A failure while building the body is only reported; the request is still posted
                // with whatever keys were added.
                LogUtil.reportException(e);
            }
            return HttpHelper.postJsonWithRefresh(url.toString(), jsonObject.toString(), account);

        }

        @Override
        protected void onPostExecute(Object result) {
            dismissLoadingDialog();
            if (result != null && !"-1".equals(result)) {
                // 重新登录
                if ("-10".equals(result)) {
                    //如果服务器返回：重新登录
                    preferences.edit().remove("user_id").commit();
                    preferences.edit().remove("cid").commit();
                    preferences.edit().remove("account").commit();
                    preferences.edit().remove("password").commit();
                    preferences.edit().remove("isLogin").commit();
                    preferences.edit().remove("thirdPartyLogin").commit();
                    preferences.edit().remove("thirdPartyName").commit();
                    MyApplication.token = "";
                    AppHelper.logout(ModifyDeviceActivity.this);
                    return;
                }
                String resultStr = result.toString();
                String code = JsonFieldParser.getCode(resultStr);
                String data = JsonFieldParser.getData(resultStr);
                if ("0".equals(code)) {
                    // FList is updated with the same values that were sent, so the device list
                    // shows the change without reloading.
                    FList.getInstance().setDevNewInfo(did, alias, username, password);
                    ToastUtil.showToast(ModifyDeviceActivity.this, getText(R.string.device_liveview_modify_success).toString());
                    Intent intent = new Intent();
                    // Returns result code 200, with the alias under "nickname", to the caller
                    // before finishing.
                    setResult(200, intent);
                    //当修改后 传递过去的值
                    intent.putExtra("nickname", alias);
                    finish();
                } else if ("1".equals(code)) {
                    // Code "1" with data "1" is reported as a parameter error. Any other code "1"
                    // is treated as a network or server problem.
                    if ("1".equals(data)) {
                        //参数错误
                        ToastUtil.showToast(ModifyDeviceActivity.this, getText(R.string.common_param_error).toString());
                        return;
                    }
                    if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                        ToastUtil.showToast(ModifyDeviceActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                        return;
                    }
                    //获取不到数据处理异常
                    com.welteren.core.utils.Toast.makeShort(ModifyDeviceActivity.this, getString(R.string.server_data_exception));
                } else {
                    // Any code other than "0" or "1" is shown as a server data error.
                    com.welteren.core.utils.Toast.makeShort(ModifyDeviceActivity.this, getString(R.string.server_data_exception));
                }
            } else {
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(ModifyDeviceActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                //获取不到数据处理异常
                ToastUtil.showToast(ModifyDeviceActivity.this, getString(R.string.server_data_exception));
            }
        }
    }

}
