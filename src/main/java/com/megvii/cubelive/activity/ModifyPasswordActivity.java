/*
 * Changes the signed-in account's login password. onCreate tints the status bar before setting the
 * layout, then initViews wires the save button and two show/hide toggles. On save, onClick checks
 * both fields against PASSWORD_REGEX and requires the old and new passwords to differ. It then
 * shows a non-cancelable progress dialog and runs ModifyPasswordTask, which posts the account, old
 * password and new password. onPostExecute closes the dialog once through the loadingShown flag,
 * then handles a null result, "-10", "-7777" and the code/data JSON; on success it stores the new
 * credentials, removes user_id and logs out.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.WifiUtils;

import com.megvii.cubelive.network.http.ApiConfig;

import org.json.JSONObject;

public class ModifyPasswordActivity extends Activity implements View.OnClickListener {
    /**
     * Accepts 8 to 20 ASCII letters or digits, and the lookaheads reject strings of only digits or
     * only letters. For example, "abcd1234" passes, while "12345678", "abcdefgh" and "abc_1234"
     * fail.
     */
    public static final String PASSWORD_REGEX = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,20}$";
    private static final String TAG = ModifyPasswordActivity.class.getSimpleName();
    Context context;
    private EditText oldPwdEdit;
    EditText newPwdEdit;
    String oldPassword;
    String newPassword;
    SharedPreferences preferences;
    private TextView saveView;
    private ImageView rightBackIcon;
    private TextView titleView;
    private ImageView backButton;
    private Dialog progressDialog;
    /**
     * Set true before each dialog show and false when a task closes the dialog, so the dialog is
     * dismissed at most once per request.
     */
    boolean loadingShown = true;
    private RelativeLayout oldPwdVisibleLayout;
    private RelativeLayout newPwdVisibleLayout;
    private boolean oldPwdVisible = false;
    private boolean newPwdVisible = false;
    private ImageView oldPwdVisibleIcon;
    private ImageView newPwdVisibleIcon;

    /**
     * Must run before setContentView, because the platform rejects requestWindowFeature once
     * content has been added. On KitKat and later it makes the status bar translucent and adds a
     * status-bar-high view, coloured activity_bg, at the top of the decor view.
     */
    private void setStatusBarTint() {
        //去除ActionBar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //4.4设置状态栏颜色 TRANSLUCENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置自己想要的颜色
            ViewGroup contentView = ((ViewGroup) this.getWindow().getDecorView());
            View statusBarTint = new View(this.getWindow().getContext());
            int statusBarHeight = BaseActivity.getStatusBarHeight(this.getWindow().getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
            lp.gravity = Gravity.TOP;
            statusBarTint.setLayoutParams(lp);
            statusBarTint.setBackgroundColor(this.getResources().getColor(R.color.activity_bg));
            contentView.addView(statusBarTint);
        }
    }

    @Override
    public void onClick(View v) {
        // The throttle covers every button here, so rapid taps on the show/hide toggles are also
        // dropped.
        if (ClickThrottle.isRapidClick()) return;
        switch (v.getId()) {
            case R.id.tv_right_save:
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(ModifyPasswordActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                // The text is kept untrimmed. Trimming is used only for the emptiness check, so
                // "abcd1234 " with a trailing space fails the regex.
                oldPassword = oldPwdEdit.getText().toString();
                newPassword = newPwdEdit.getText().toString();
                if ("".equals(oldPassword.trim())) {//旧密码不能为空
                    Toast.makeShort(this.context, getString(R.string.str99));
                    return;
                }
                if ("".equals(newPassword.trim())) {
                    Toast.makeShort(this.context, getString(R.string.str100));
                    return;
                }
                if (!newPassword.matches(PASSWORD_REGEX)) {
                    Toast.makeShort(this.context, R.string.my_modify_pwd_new_format_err);
                    return;
                }
                // Compares the untrimmed strings, after the regex has already passed.
                if (oldPassword.equals(newPassword)) {
                    Toast.makeShort(this.context, R.string.my_modify_pwd_duplicate);
                    return;
                }
                loadingShown = true;
                // The dialog is created on the first save and reused after that; it cannot be
                // cancelled, so only the task closes it.
                if (progressDialog == null) {
                    progressDialog = new Dialog(this, R.style.CommonDialogStyle);
                    progressDialog.setContentView(R.layout.dialog_layout);
                    progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                    progressDialog.setCancelable(false);
                }
                progressDialog.show();
                String account = AccountStore.getAccount();
                // The task gets its own copies of the account and both passwords; onPostExecute
                // later reads newPassword from the task.
                new ModifyPasswordTask(account, oldPassword, newPassword).execute();
                break;
            case R.id.modify_rl_oldpwd_visible:
                //原始密码显示事件
                oldPwdVisible = !oldPwdVisible;
                oldPwdVisibleIcon.setSelected(oldPwdVisible);
                if (oldPwdVisible) {
                    //显示密码
                    oldPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    //隐藏密码
                    oldPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                oldPwdEdit.setSelection(oldPwdEdit.getText().length());
                break;
            case R.id.modify_rl_newpwd_visible:
                //新密码显示事件
                newPwdVisible = !newPwdVisible;
                newPwdVisibleIcon.setSelected(newPwdVisible);
                if (newPwdVisible) {
                    //显示密码
                    newPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    //隐藏密码
                    newPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                newPwdEdit.setSelection(newPwdEdit.getText().length());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, as requestWindowFeature requires.
        setStatusBarTint();
        setContentView(R.layout.activity_modify_password);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        context = this;
        initViews();
    }

    public void initViews() {
        oldPwdEdit = (EditText) findViewById(R.id.et_oldpwd);
        oldPwdVisibleIcon = (ImageView) findViewById(R.id.modify_iv_oldpwd_visible);
        newPwdVisibleIcon = (ImageView) findViewById(R.id.modify_iv_newpwd_visible);
        saveView = (TextView) findViewById(R.id.tv_right_save);
        newPwdEdit = (EditText) findViewById(R.id.et_newpwd);
        oldPwdEdit.setTypeface(Typeface.DEFAULT);
        newPwdEdit.setTypeface(Typeface.DEFAULT);
        oldPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        saveView.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.iv_left_back);
        rightBackIcon = (ImageView) findViewById(R.id.iv_right_back);
        titleView = (TextView) findViewById(R.id.tv_top_title);
        //原始密码显示
        oldPwdVisibleLayout = (RelativeLayout) findViewById(R.id.modify_rl_oldpwd_visible);
        oldPwdVisibleLayout.setOnClickListener(this);
        //新密码显示
        newPwdVisibleLayout = (RelativeLayout) findViewById(R.id.modify_rl_newpwd_visible);
        newPwdVisibleLayout.setOnClickListener(this);

        rightBackIcon.setVisibility(View.GONE);
        titleView.setText(getString(R.string.my_modify_pwd));
        backButton.setImageResource(R.drawable.top_back_left_selector);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Locks this screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        saveView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs one password-change request. The background step posts the form; onPostExecute maps the
     * reply to a toast, a logout or a save of the new credentials.
     */
    class ModifyPasswordTask extends AsyncTask {
        String account;
        String oldPassword;
        String newPassword;

        public ModifyPasswordTask(String account, String oldPassword, String newPassword) {
            this.account = account;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        @Override
        protected Object doInBackground(Object... params) {
            StringBuffer url = new StringBuffer();
            // Here the app key is appended to the URL path, whereas the device edit sends it in
            // the body as "sn".
            url.append(ApiConfig.getBaseUrl()).append(ApiConfig.modifyPasswordPath).append("/").append(ErpConstants.WELTEREN_APPKEY);
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.accumulate("account", account);//账号
                jsonObject.accumulate("pwd", oldPassword);// 原始密码
                jsonObject.accumulate("npwd", newPassword);// 新密码
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
            // Returns the raw reply of HttpHelper.postJsonWithRefresh to onPostExecute.
            return HttpHelper.postJsonWithRefresh(url.toString(), jsonObject.toString(), account);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Closes the dialog before any result handling, so every path below leaves it closed.
            if (loadingShown) {
                loadingShown = false;
                AppHelper.dismissDialog(progressDialog);
            }
            // With no result, the toast depends on the current network state: a network error when
            // offline, otherwise a server data error.
            if (result == null) {
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(context, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                Toast.makeShort(context, getString(R.string.server_data_exception));
                return;
            }
            // Clears the same login keys and token as the device screen, then logs out.
            if ("-10".equals(result)) {
                preferences.edit().remove("user_id").commit();
                preferences.edit().remove("cid").commit();
                preferences.edit().remove("account").commit();
                preferences.edit().remove("password").commit();
                preferences.edit().remove("isLogin").commit();
                preferences.edit().remove("thirdPartyLogin").commit();
                preferences.edit().remove("thirdPartyName").commit();
                MyApplication.token = "";
                AppHelper.logout(context);
                return;
            }
            try {
                // "-7777" is checked before JSON parsing. Other non-JSON strings make the parse
                // below throw, and that is only reported, with no toast.
                if ("-7777".equals(result)) {
                    Toast.makeShort(context, getString(R.string.common_param_error));
                    return;
                }
                JSONObject jsonObject = new JSONObject(result.toString());
                // getString throws when a key is missing, which also ends in the catch below.
                String data = jsonObject.getString("data");
                String code = jsonObject.getString("code");
                // Code "1" with data "1" means a parameter error, code "1" with data "2" shows
                // err_data_2, and only code "0" with data "1" counts as success.
                if ("1".equals(code) && "1".equals(data)) {
                    Toast.makeShort(context, getString(R.string.common_param_error));
                    return;
                } else if ("1".equals(code) && "2".equals(data)) {
                    Toast.makeShort(context, getString(R.string.my_modify_pwd_modifypwd_err_data_2));
                    return;
                } else if ("0".equals(code) && "1".equals(data)) {
                    Toast.makeShort(context, getString(R.string.my_modify_pwd_success));
                    //保存账号密码
                    AccountStore.saveCredentials(AccountStore.getAccount(), newPassword);
                    preferences.edit().remove("user_id").commit();
                    //退出登录
                    AppHelper.logout(ModifyPasswordActivity.this);
                } else {
                    // Any other code/data pair falls back to the network check and then a server
                    // data error.
                    if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                        ToastUtil.showToast(context, MyApplication.getInstance().getString(R.string.common_net_error));
                        return;
                    }
                    //获取不到数据处理异常
                    Toast.makeShort(context, getString(R.string.server_data_exception));
                    return;
                }
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
        }
    }
}
