/*
 * Lets the user set a new password, authorised by the "auth" string passed in the launching
 * intent. The typed password is checked locally against PASSWORD_PATTERN and then posted as JSON
 * with auth and password through HttpHelper.requestAsync. The reply arrives as a Message on
 * resultHandler, which hides the loading dialog and turns the response code into a toast. On code
 * "0" it broadcasts registerSuccessAction and calls AppHelper.logout. onCreate must bind the views
 * before wiring the back button and handler, because both use those fields.
 */
package com.megvii.cubelive.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.JsonFieldParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.WifiUtils;

import com.megvii.cubelive.network.http.ApiConfig;

import org.json.JSONObject;

public class SetPasswordActivity extends Activity implements OnClickListener {
    private ImageView backButton;
    /**
     * Built in onCreate; it receives the HTTP reply, whose obj is the raw response string, or null
     * or "-1" on failure.
     */
    private Handler resultHandler;
    private EditText passwordEdit;
    private TextView registerButton;
    private Dialog loadingDialog;
    private ImageView passwordVisibleIcon;
    private LinearLayout passwordVisibleToggle;
    /**
     * Receivers must register this exact action string, spelled as it stands here.
     */
    private String registerSuccessAction = "RRGISTER_SUCCESS";
    private boolean passwordVisible = false;
    /**
     * 8–20 letters or digits, not all digits and not all letters: "abc12345" passes, while
     * "12345678", "abcdefgh" and "ab1" fail.
     */
    public static final String PASSWORD_PATTERN = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,20}$";
    /**
     * Filled from the intent extra "auth"; if the extra is absent it becomes null and is sent as
     * such.
     */
    private String authToken = "";

    @SuppressLint("HandlerLeak")
    private void initResultHandler() {
        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Dismissed first on every path, so the non-cancelable dialog never outlives the
                // reply.
                AppHelper.dismissDialog(loadingDialog);
                // 数据求取失败
                if (msg.obj == null || "-1".equals(msg.obj)) {
                    // A failed reply is reported as a network error when there is no connection,
                    // and otherwise as a server data error.
                    if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                        ToastUtil.showToast(SetPasswordActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                        return;
                    } else {
                        Toast.makeShort(SetPasswordActivity.this, getString(R.string.server_data_exception));
                    }
                } else {
                    String stringMsg = (String) msg.obj;
                    // The code is read from the reply; with code "1", data is a sub-code: "1" is a
                    // parameter error, "2" a verification error, and anything else falls back to
                    // the network or server message.
                    String data = JsonFieldParser.getData(stringMsg);
                    String result = JsonFieldParser.getCode(stringMsg);
                    if ("1".equals(result)) {
                        if ("1".equals(data)) {
                            Toast.makeShort(SetPasswordActivity.this, getString(R.string.common_param_error));
                        } else if ("2".equals(data)) {
                            Toast.makeShort(SetPasswordActivity.this, getString(R.string.account_loginVerify_err_data_3));
                        } else {
                            if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                                ToastUtil.showToast(SetPasswordActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                                return;
                            } else {
                                Toast.makeShort(SetPasswordActivity.this, getString(R.string.server_data_exception));
                            }
                        }
                        return;
                    } else if ("0".equals(result)) {
                        Toast.makeShort(SetPasswordActivity.this, getString(R.string.my_modify_pwd_success));
                        Intent sendbroadcast = new Intent();
                        sendbroadcast.setAction(registerSuccessAction);
                        MyApplication.app.sendBroadcast(sendbroadcast);

                        AppHelper.logout(SetPasswordActivity.this);
                    } else {
                        // Any code other than "0" or "1" is handled like a failed request.
                        if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                            ToastUtil.showToast(SetPasswordActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                            return;
                        } else {
                            Toast.makeShort(SetPasswordActivity.this, getString(R.string.server_data_exception));
                        }
                    }
                }
            }
        };
    }

    /**
     * Empty input gets a prompt, and input that breaks the pattern gets the format tip. Otherwise
     * the loading dialog is shown, the URL is built as base + resetPwdPath + "/" + app key,
     * and the request is sent asynchronously, with the reply going to resultHandler.
     */
    private void submitRegister() {
        String pwdValue = passwordEdit.getText().toString();
        // getText().toString() gives "" for an empty field, so this branch is the empty-input
        // check.
        if (pwdValue != null && !"".equals(pwdValue)) {
            if (!pwdValue.matches(PASSWORD_PATTERN)) {
                Toast.makeShort(this, R.string.account_register_pwd_format_tip);
                return;
            } else {
                // Created once and reused; it can't be cancelled, so the user waits until the
                // handler dismisses it.
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(this, R.style.CommonDialogStyle);
                    loadingDialog.setContentView(R.layout.dialog_layout);
                    loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                    loadingDialog.setCancelable(false);
                }
                loadingDialog.show();

                StringBuffer strBuffer = new StringBuffer();
                JSONObject paramsObj = new JSONObject();
                try {

                    strBuffer.append(ApiConfig.getBaseUrl()).append(ApiConfig.resetPwdPath).append("/").append(ErpConstants.WELTEREN_APPKEY);
                    // accumulate on a fresh JSONObject stores a single value for each key.
                    paramsObj.accumulate("auth", authToken);
                    paramsObj.accumulate("password", pwdValue);
                } catch (Exception e) {
                    LogUtil.reportException(e);
                }

                HttpHelper.requestAsync(resultHandler, strBuffer.toString(), 1, paramsObj.toString());
            }
        } else {
            Toast.makeShort(this, R.string.inputpassword);
        }
    }

    /**
     * Adds a top view of status-bar height coloured activity_bg on KitKat+; requestWindowFeature
     * here is why onCreate calls this before setContentView.
     */
    private void setTransparentStatusBar() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= 19) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup content = (ViewGroup) this.getWindow().getDecorView();
            View fakeStatusBar = new View(this.getWindow().getContext());
            int statusBarHeight = BaseActivity.getStatusBarHeight(this.getWindow().getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            lp.gravity = Gravity.TOP;
            fakeStatusBar.setLayoutParams(lp);
            fakeStatusBar.setBackgroundColor(getResources().getColor(R.color.activity_bg));
            content.addView(fakeStatusBar);
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated rapid taps are dropped, so a double tap can't send two requests.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_register) {
            // The network is checked before the password is validated, so offline users see the
            // network message first.
            if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                ToastUtil.showToast(this, MyApplication.getInstance().getString(R.string.common_net_error));
                return;
            }
            submitRegister();

        } else if (id == R.id.login_ll_pwd_visible) {
            // The icon's selected state mirrors the flag; switching the transformation re-renders
            // the text, so the cursor is put back at the end.
            passwordVisible = !passwordVisible;
            passwordVisibleIcon.setSelected(passwordVisible);
            if (passwordVisible) {
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            passwordEdit.setSelection(passwordEdit.getText().length());

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView because it requests a window feature.
        setTransparentStatusBar();
        this.setContentView(R.layout.activity_set_password);
        initViews();
        // 初始化结果响应Handler
        initResultHandler();
        // 设置返回按钮
        initBackButton();

        // Also locks the screen to portrait.
        readIntentAuth();
    }

    private void readIntentAuth() {
        Intent intentget = getIntent();
        authToken = intentget.getStringExtra("auth");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_left_back);
        passwordEdit = (EditText) findViewById(R.id.et_pwd);
        // Sets the default typeface on the password field.
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordVisibleIcon = (ImageView) findViewById(R.id.iv_pwd_visible);
        passwordVisibleToggle = (LinearLayout) findViewById(R.id.login_ll_pwd_visible);
        registerButton = (TextView) findViewById(R.id.btn_register);
        passwordVisibleToggle.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        // Only restyles the button between empty and non-empty input; the button stays clickable,
        // and submitRegister handles empty input.
        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() < 1) {
                    registerButton.setBackground(getResources().getDrawable(R.drawable.register_get_code_bg));
                    registerButton.setTextColor(getResources().getColor(R.color.login_et_text_color));
                } else {
                    registerButton.setBackground(getResources().getDrawable(R.drawable.button_login_press));
                    registerButton.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });


    }

    /**
     * Relies on initViews having bound backButton first.
     */
    public void initBackButton() {
        backButton.setImageResource(R.drawable.top_back_left_selector);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
