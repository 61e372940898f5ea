/*
 * Lets a user finish registering a new account or set a new password for a phone number passed in
 * by the launching Intent. The presence of the "auth" extra chooses the mode: without it, a
 * verification-code field and a resend countdown are shown; with it, the code field is hidden.
 * Button clicks build a JSON request and hand it to HttpHelper together with one of three
 * Handlers, which close the shared progress dialog and turn the response codes into toasts. The
 * resend countdown lives in the static MyApplication.timeout, so it is shared with the rest of the
 * app and outlives this screen.
 */
package com.megvii.cubelive.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.evsatro.common.tools.data.DataType;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.JsonFieldParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.WifiUtils;
import com.megvii.cubelive.network.http.ApiConfig;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PhoneVerifyActivity extends Activity implements View.OnClickListener {
    private final static String TAG = PhoneVerifyActivity.class.getSimpleName();
    /**
     * Start value for MyApplication.timeout after a code is sent; the timer lowers it once per
     * second.
     */
    private static final int COUNTDOWN_SECONDS = 180;
    private Context context;

    private String countryCode;
    private String phone;
    private String auth;

    private ImageView agreementSelectView;
    private EditText verifyCodeEdit;
    private EditText pwdEdit;
    private Button registerButton;
    private Button verifyCodeButton;
    private ImageView backButton;
    private TextView privacyText;

    /**
     * Action of the broadcast sent after a successful register or reset, so receivers elsewhere
     * can react.
     */
    private String registerSuccessAction = "RRGISTER_SUCCESS";
    /**
     * Progress dialog created on first use by register() or sendVerifyCode() and reused; both
     * response handlers dismiss it.
     */
    private Dialog dialog;

    private TextView agreementText;

    /**
     * Ticks the resend countdown; it is cancelled when the count reaches zero and in onDestroy.
     */
    private Timer timer;

    private LinearLayout verifyCodeLayout;
    private ImageView pwdVisibleIcon;
    private LinearLayout pwdVisibleLayout;
    /**
     * Whether the password is shown as plain text; toggled by the eye control in onClick.
     */
    private boolean pwdVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requestWindowFeature is rejected once content
        // has been added.
        setupStatusBar();
        setContentView(R.layout.activity_phone_verify);
        context = this;
        Intent intent = getIntent();
        // The extras are read before initListeners, which uses countryCode, phone and auth to
        // choose between register and reset mode.
        countryCode = intent.getStringExtra("countryCode");
        phone = intent.getStringExtra("phone");
        auth = intent.getStringExtra("auth");
        initViews();
        initHandlers();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the TimerTask from posting to countdownHandler after the views are
        // gone; MyApplication.timeout keeps its current value.
        if (timer != null) {
            timer.cancel();
        }
    }

    @SuppressLint("HandlerLeak")
    private void initHandlers() {
        // Handles the register or reset-password response on the main thread. A null or "-1"
        // object means the request got no usable reply, and the message then depends on whether
        // the network is up. Otherwise state "1" is an error whose data field picks the toast;
        // codes other than 1 to 5 show nothing. State "0" is success.
        registerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AppHelper.dismissDialog(dialog);
                if (msg.obj == null || "-1".equals(msg.obj)) {
                    if (WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                        Toast.makeShort(context,
                                getString(R.string.server_data_exception));
                    } else {
                        ToastUtil
                                .showToast(context, MyApplication.getInstance()
                                        .getString(R.string.common_net_error));
                    }
                    return;
                }

                String data = (String) msg.obj;
                String errorCode = JsonFieldParser.getData(data);
                String state = JsonFieldParser.getCode(data);

                if ("1".equals(state)) {// 错误
                    if ("1".equals(errorCode)) {
                        Toast.makeShort(context,
                                getString(R.string.common_param_error));
                    } else if ("2".equals(errorCode)) {
                        Toast.makeShort(
                                context,
                                getString(R.string.account_vcode_err_data_2));
                    } else if ("3".equals(errorCode)) {
                        Toast.makeShort(
                                context,
                                getString(R.string.account_vcode_err_data_3));
                    } else if ("4".equals(errorCode)) {
                        Toast.makeShort(
                                context,
                                getString(R.string.account_vcode_err_data_4));
                    } else if ("5".equals(errorCode)) {
                        Toast.makeShort(
                                context,
                                getString(R.string.account_vcode_err_data_5));
                    }
                } else if ("0".equals(state)) {// 成功
                    // The same handler serves both modes, so auth chooses the success text: empty
                    // means a new account, otherwise a changed password.
                    int resId = DataType.isEmpty(auth) ? R.string.account_register_success : R.string.my_modify_pwd_success;
                    Toast.makeShort(context,
                            getString(resId));
                    Intent broadcast = new Intent();
                    broadcast.setAction(registerSuccessAction);
                    // Notifies other components of the success before AppHelper.logout runs.
                    MyApplication.app.sendBroadcast(broadcast);
                    AppHelper.logout(context);
                } else if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil
                            .showToast(context, MyApplication.getInstance()
                                    .getString(R.string.common_net_error));

                } else {
                    Toast.makeShort(context,
                            getString(R.string.server_data_exception));
                }
            }
        };
        // Handles the send-verification-code response. It follows the same null, "-1", state and
        // data rules as registerHandler, but the data codes 1 to 7 map to code-sending messages.
        // On success it starts a fresh countdown.
        sendCodeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AppHelper.dismissDialog(dialog);
                if (msg.obj == null || "-1".equals(msg.obj)) {
                    if (WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                        Toast.makeShort(context,
                                getString(R.string.server_data_exception));
                    } else {
                        ToastUtil
                                .showToast(context, MyApplication.getInstance()
                                        .getString(R.string.common_net_error));
                    }
                    return;
                }

                String data = (String) msg.obj;
                String errorCode = JsonFieldParser.getData(data);
                String state = JsonFieldParser.getCode(data);

                if ("1".equals(state)) {// 错误
                    if ("1".equals(errorCode)) {
                        Toast.makeShort(context,
                                getString(R.string.common_param_error));
                    } else if ("2".equals(errorCode)) {
                        Toast.makeShort(
                                context,
                                getString(R.string.account_kscode_1_err_data_2));
                    } else if ("3".equals(errorCode)) {
                        Toast.makeShort(
                                context,
                                getString(R.string.account_kscode_1_err_data_3));
                    } else if ("4".equals(errorCode)) {
                        Toast.makeShort(
                                context,
                                getString(R.string.account_kscode_1_err_data_4));
                    } else if ("5".equals(errorCode)) {
                        Toast.makeShort(context,
                                getString(R.string.get_verify_code_fail));
                    } else if ("6".equals(errorCode)) {
                        Toast.makeShort(context,
                                getString(R.string.login_third_send_again));
                    } else if ("7".equals(errorCode)) {
                        Toast.makeShort(
                                context,
                                getString(R.string.account_kscode_1_err_data_7));
                    }

                } else if ("0".equals(state)) {// 成功
                    // Clears the button background and greys its text while the countdown runs;
                    // countdownHandler restores both at zero.
                    verifyCodeButton.setBackground(null);
                    verifyCodeButton.setTextColor(getResources().getColor(R.color.login_et_text_color));
                    Toast.makeShort(context,
                            getString(R.string.get_verify_code_suc));
                    // Sets the shared counter before the timer starts, so the first tick, which
                    // runs at once with zero delay, shows 180.
                    MyApplication.timeout = COUNTDOWN_SECONDS;
                    timer = new Timer("timer_verify_code");
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message m = new Message();
                            // what takes the value before the decrement: ticks send 180, 179, …
                            // down to 0, and at 0 countdownHandler stops the timer.
                            m.what = MyApplication.timeout--;
                            countdownHandler.sendMessage(m);
                        }
                    }, 0, 1000);
                } else if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil
                            .showToast(context, MyApplication.getInstance()
                                    .getString(R.string.common_net_error));

                } else {
                    Toast.makeShort(context,
                            getString(R.string.server_data_exception));
                }
            }
        };
        // Runs on the main thread for each timer tick, because the TimerTask runs on the Timer's
        // own thread and cannot touch views directly.
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    // Sets the counter to 0 explicitly because the tick that sent 0 has already
                    // decremented it to -1. Zero lets sendVerifyCode accept the next request.
                    MyApplication.timeout = 0;
                    verifyCodeButton.setText(getString(R.string.account_register_get_code));
                    verifyCodeButton.setBackground(getResources().getDrawable(R.drawable.button_login_press));
                    verifyCodeButton.setTextColor(getResources().getColor(R.color.white));
                    timer.cancel();
                } else {
                    // For example, a tick with what 57 shows "57" followed by the resend-seconds
                    // text.
                    verifyCodeButton.setText(msg.what + getString(R.string.account_register_resend_second));
                }
            }
        };
    }

    /**
     * Checks the inputs in order (password present, code present, password format) and shows one
     * toast for the first failure. It then shows the progress dialog and posts the request.
     * registerHandler receives the reply.
     */
    private void register() {
        String password = pwdEdit.getText().toString();
        String verificationCode = verifyCodeEdit.getText().toString();

        if (password == null || "".equals(password)) {
            Toast.makeShort(context,
                    R.string.inputpassword);
            return;
        }
        // In reset mode the code field is hidden and the code was checked before (auth).
        if (DataType.isEmpty(auth) && (verificationCode == null || "".equals(verificationCode))) {
            Toast.makeShort(context,
                    R.string.account_register_verification_code_empty_tip);
            return;
        }
        // See PASSWORD_REGEX: "abc12345" passes, while "12345678" and "abcdefgh" are rejected.
        if (!password.matches(PASSWORD_REGEX)) {
            Toast.makeShort(context,
                    R.string.account_register_pwd_format_tip);
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(this, R.style.CommonDialogStyle);
            dialog.setContentView(R.layout.dialog_layout);
            dialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            // Not cancelable, so the user cannot dismiss it; only the response handler closes it.
            dialog.setCancelable(false);
        }
        dialog.show();
        StringBuffer sb = new StringBuffer();
        JSONObject param = new JSONObject();
        try {
            // Register mode sends phone, password and code to the register path. Reset mode sends
            // the auth value and the new password to the reset path. Both URLs end in "/" plus the
            // app key.
            if (DataType.isEmpty(auth)) {
                sb.append(ApiConfig.getBaseUrl()).append(ApiConfig.registerPath).append("/")
                        .append(ErpConstants.WELTEREN_APPKEY);
                param.accumulate("phone", phone);
                param.accumulate("password", String.valueOf(password));
                param.accumulate("code", String.valueOf(verificationCode));
            } else {
                sb.append(ApiConfig.getBaseUrl()).append(ApiConfig.resetPwdPath).append("/")
                        .append(ErpConstants.WELTEREN_APPKEY);
                param.accumulate("auth", auth);
                param.accumulate("password", password);
            }
        } catch (Exception e) {
            // On a JSON error the request is still sent with whatever fields were added before the
            // failure.
            LogUtil.reportException(e);
        }
        HttpHelper.requestAsync(registerHandler, sb.toString(),
                1,
                param.toString());
    }

    /**
     * Does nothing while a countdown is still running. Because MyApplication.timeout is static, a
     * countdown started on another screen also blocks this one. sendCodeHandler receives the
     * reply.
     */
    private void sendVerifyCode() {
        if (MyApplication.timeout > 0) {
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(this, R.style.CommonDialogStyle);
            dialog.setContentView(R.layout.dialog_layout);
            dialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            dialog.setCancelable(false);
        }
        dialog.show();
        StringBuffer url = new StringBuffer();
        url.append(ApiConfig.getBaseUrl()).append(ApiConfig.sendPhoneCodePath)
                .append("/").append(ErpConstants.WELTEREN_APPKEY);

        JSONObject param = new JSONObject();
        try {
            param.accumulate("phone", phone);
            // Request parameters sent with the phone number: type 1 and the app name.
            param.accumulate("type", 1);
            param.accumulate("appName", "CUBELIVE");
        } catch (Exception e) {
            LogUtil.reportException(e);
        }

        HttpHelper.requestAsync(sendCodeHandler, url.toString(),
                1,
                param.toString());
    }

    /**
     * On KitKat and later the status bar becomes translucent, so content would draw under it. A
     * plain View as tall as the status bar, in the activity background colour, is added at the top
     * of the decor view to fill that strip.
     */
    private void setupStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup contentView = (ViewGroup) getWindow().getDecorView();
            View statusBar = new View(getWindow().getContext());
            int statusBarHeight = BaseActivity
                    .getStatusBarHeight(getWindow().getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            lp.gravity = Gravity.TOP;
            statusBar.setLayoutParams(lp);
            statusBar.setBackgroundColor(getResources().getColor(R.color.activity_bg));
            contentView.addView(statusBar);
        }
    }

    // 初始化监听器
    protected void initListeners() {
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(PhoneVerifyActivity.this, WebViewActivity.class);
                it.putExtra("url", "http://app.provider.example/user_agreement.html");
                startActivity(it);
            }
        });

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PhoneVerifyActivity.this, WebViewActivity.class);
                i.putExtra("url", "http://app.provider.example/privacy_policy.html");
                startActivity(i);
            }
        });

        backButton.setImageResource(R.drawable.top_back_left_selector);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        String phoneLabel = "+" + countryCode + " " + phone;

        // With no auth this is register mode, and the countdown starts at once from the current
        // MyApplication.timeout. If that is already 0, the first tick sends 0 and countdownHandler
        // resets the button and cancels the timer straight away.
        if (DataType.isEmpty(auth)) {
            timer = new Timer("timer_verify_code");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message m = new Message();
                    m.what = MyApplication.timeout--;
                    countdownHandler.sendMessage(m);
                }
            }, 0, 1000);
        } else {
            // Reset mode needs no verification code, so the code row is hidden and the button is
            // relabelled.
            verifyCodeLayout.setVisibility(View.GONE);
            registerButton.setText(getString(R.string.common_ok));
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // 初始化界面控件
    protected void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_left_back);
        agreementText = findViewById(R.id.tv1);
        privacyText = findViewById(R.id.tv2);
        verifyCodeLayout = findViewById(R.id.ll_verify_code);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        // Sets the password field's font explicitly to the default typeface.
        pwdEdit.setTypeface(Typeface.DEFAULT);
        verifyCodeEdit = (EditText) findViewById(R.id.et_verify_code);
        registerButton = (Button) findViewById(R.id.btn_register);
        verifyCodeButton = (Button) findViewById(R.id.btn_verify_code);
        pwdVisibleIcon = (ImageView) findViewById(R.id.iv_pwd_visible);
        pwdVisibleLayout = (LinearLayout) findViewById(R.id.login_ll_pwd_visible);
        agreementSelectView = (ImageView) findViewById(R.id.img_agreement_select);

        registerButton.setOnClickListener(this);
        verifyCodeButton.setOnClickListener(this);
        pwdVisibleLayout.setOnClickListener(this);
        agreementSelectView.setOnClickListener(this);
        // Stays disabled until the agreement image is tapped; onClick uses this enabled state as
        // the agreement checkbox.
        registerButton.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // Drops clicks that ClickThrottle reports as too rapid, before any branch runs, so a
        // double tap cannot send two requests.
        if (ClickThrottle.isRapidClick()) {
            return;
        }

        if (v.getId() == R.id.img_agreement_select) {
            // There is no separate checkbox field: the register button's enabled state is the
            // agreement state, and each tap flips it and swaps the image.
            boolean isAgreeen = registerButton.isEnabled();
            if (isAgreeen) {
                registerButton.setEnabled(false);
                agreementSelectView.setImageResource(R.drawable.img_agreement_no);
            } else {
                registerButton.setEnabled(true);
                agreementSelectView.setImageResource(R.drawable.img_agreement_yes);
            }
        }

        switch (v.getId()) {
            case R.id.btn_register:
                // Both network actions check connectivity first and show the network-error toast
                // without opening the progress dialog.
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                register();
                break;
            case R.id.btn_verify_code:
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                sendVerifyCode();
                break;
            case R.id.login_ll_pwd_visible:
                pwdVisible = !pwdVisible;
                pwdVisibleIcon.setSelected(pwdVisible);
                if (pwdVisible) {
                    pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the text.
                pwdEdit.setSelection(pwdEdit.getText().length());
                break;
        }
    }

    private Handler registerHandler;
    private Handler sendCodeHandler;
    private Handler countdownHandler;

    /**
     * Allows 8 to 20 ASCII letters and digits. The two lookaheads reject input made only of digits
     * or only of letters, so at least one of each is needed.
     */
    public static final String PASSWORD_REGEX = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,20}$";
}
