/*
 * Runs the verification-code step for the address passed in the "phone" extra. It asks the server
 * to email a code, then submits the code the user typed. Code requests go through
 * HttpHelper.requestAsync and their replies come back on codeHandler. Submissions run in
 * VerifyCodeTask and are handled in its onPostExecute. A shared countdown field, lowered by a
 * Timer whose ticks are posted to countdownHandler, blocks new code requests until it reaches
 * zero. A successful submit opens SetPasswordActivity, and this screen closes only when the
 * register-success broadcast arrives.
 */
package com.megvii.cubelive.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.JsonFieldParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.WifiUtils;

import com.megvii.cubelive.network.http.ApiConfig;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Handles clicks on both the get-code and submit buttons; the back arrow has its own listener.
 */
public class PasswordEmailActivity extends Activity implements OnClickListener {
    private static final String TAG = PhoneVerifyActivity.class.getSimpleName();
    /**
     * Length of the resend lockout in seconds; a full run posts 181 ticks, 180 down to 0, one
     * second apart.
     */
    private static final int COUNTDOWN_SECONDS = 180;

    private String phone;
    private Context context;

    private Dialog loadingDialog;

    private EditText verifyCodeInput;
    private Button registerButton;
    private Button getCodeButton;

    private Timer countdownTimer;
    /**
     * Seconds left before another code may be requested. It starts at 180, so the lockout is
     * already running when the screen opens.
     */
    private int countdown = COUNTDOWN_SECONDS;

    /**
     * Both handlers are created on the main thread in initHandlers, so timer ticks and network
     * replies posted to them update the UI there.
     */
    private Handler countdownHandler;
    private Handler codeHandler;

    private ImageView backImage;

    /**
     * Action of the broadcast that closes this screen; registerFinishReceiver filters on it.
     */
    private String registerSuccessAction = "RRGISTER_SUCCESS";

    /**
     * Closes the screen when success is broadcast, since the submit path starts
     * SetPasswordActivity without finishing this one.
     */
    private BroadcastReceiver registerSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(registerSuccessAction)) {
                finish();
            }
        }
    };
    /**
     * Lets onDestroy unregister at most once; unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    @Override
    public void onClick(View v) {
        // A click that ClickThrottle reports as too quick is dropped, so a double tap doesn't
        // start two requests.
        if (ClickThrottle.isRapidClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_verify_code:
                // Without a network no request is sent and no loading dialog is shown.
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                requestVerifyCode();
                break;
            case R.id.btn_register:
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                submitRegistration();
                break;
        }
    }

    /**
     * 网络请求返回的结果
     */
    @SuppressLint("HandlerLeak")
    private void initHandlers() {
        // Receives the reply to the email code request. msg.obj carries the response text, and
        // null or "-1" counts as a failed request.
        codeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Dismissing first means every branch below, including the early returns, leaves
                // the screen usable.
                AppHelper.dismissDialog(loadingDialog);
                if (msg.obj != null && !"-1".equals(msg.obj)) {
                    String response = (String) msg.obj;
                    String data = JsonFieldParser.getData(response);

                    String code = JsonFieldParser.getCode(response);

                    // Code "1" means the server refused, with data naming the reason. Code "0"
                    // means the mail was sent, and any other code is treated as malformed data.
                    if ("1".equals(code)) {
                        if ("1".equals(data)) { // 参数错误
                            Toast.makeShort(context, getString(R.string.common_param_error));
                        } else if ("2".equals(data)) {
                            Toast.makeShort(context, getString(R.string.account_sendCode_1_err_data_2));
                        } else if ("3".equals(data)) {
                            Toast.makeShort(context, getString(R.string.account_loginVerify_err_data_3));
                        } else if ("5".equals(data)) { // 邮箱发送失败
                            Toast.makeShort(context, getString(R.string.login_third_email_fail));
                        } else { // 服务器返回数据异常
                            // An unknown reason is blamed on the network if it is down right now,
                            // otherwise on the server.
                            if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                                ToastUtil.showToast(PasswordEmailActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                                return;
                            }
                            Toast.makeShort(context, getString(R.string.server_data_exception));
                        }
                    } else if ("0".equals(code)) {
                        Toast.makeShort(context, getString(R.string.get_verify_code_suc));

                        // Restarts the lockout at 180. A new Timer is needed because the old one
                        // was cancelled at zero, and a cancelled Timer cannot schedule again.
                        countdown = COUNTDOWN_SECONDS;
                        countdownTimer = new Timer("timer_verify_code");
                        countdownTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                // Posts the current value and then lowers it, so the handler sees
                                // 180, 179, … 0. After the zero is posted, the field is -1 until
                                // countdownHandler sets it back to 0.
                                msg.what = countdown--;

                                countdownHandler.sendMessage(msg);
                            }
                        }, 0, 1 * 1000);
                    } else {
                        if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                            ToastUtil.showToast(PasswordEmailActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                            return;
                        }
                        Toast.makeShort(context, getString(R.string.server_data_exception));
                    }
                } else {
                    if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                        ToastUtil.showToast(PasswordEmailActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                        return;
                    }
                    Toast.makeShort(PasswordEmailActivity.this, getString(R.string.server_data_exception));
                }
            }
        };

        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Zero ends the lockout: the button gets its normal label and pressed style back,
                // and the timer stops, so no further ticks arrive.
                if (msg.what == 0) {
                    countdown = 0;
                    getCodeButton.setText(getString(R.string.account_register_get_code));
                    getCodeButton.setBackground(getResources().getDrawable(R.drawable.button_login_press));
                    getCodeButton.setTextColor(getResources().getColor(R.color.white));

                    countdownTimer.cancel();
                } else {
                    // Any other tick just shows the seconds left, for example "42s".
                    getCodeButton.setText(msg.what + "s");
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requestWindowFeature is rejected once content
        // has been set.
        setupStatusBar();
        setContentView(R.layout.activity_password_email);

        this.context = this;
        // This value is later sent as "email" when asking for a code and as "phone" when checking
        // it.
        phone = getIntent().getStringExtra("phone");

        // Registered before the views are bound, so the finish broadcast is caught for the whole
        // life of the screen.
        registerFinishReceiver();

        bindViews();
        // Handlers must exist before initViewState, because its timer posts to countdownHandler on
        // a first tick that runs at once.
        initHandlers();
        initViewState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops whichever lockout timer is current, so its thread stops posting to a destroyed
        // screen.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(registerSuccessReceiver);
        }
    }

    private void submitRegistration() {
        String verifyCode = verifyCodeInput.getText().toString();
        // An empty field stops here with a tip and no request. The text watcher only restyles the
        // register button and does not disable it.
        if (verifyCode == null || "".equals(verifyCode)) {
            Toast.makeShort(context, R.string.account_register_verification_code_empty_tip);
            return;
        }

        // 显示加载框
        if (loadingDialog == null) {
            // Built once, then reused by both the get-code and submit paths.
            loadingDialog = new Dialog(this, R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            // Not cancelable, so the back key cannot dismiss it while a request is in flight; only
            // the reply handlers dismiss it.
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
        // The task keeps its own copies of the address and code for the request it sends.
        new VerifyCodeTask(phone, verifyCode).execute();
    }

    private void requestVerifyCode() {
        // Ignores clicks while the lockout runs, so at most one code can be requested per
        // countdown.
        if (countdown > 0) {
            return;
        }

        // 显示加载框
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();

        // The address is the base URL, the email-code path, a slash and the app key.
        StringBuffer url = new StringBuffer(ApiConfig.getBaseUrl()).append(ApiConfig.sendEmailCodePath).append("/").append(ErpConstants.WELTEREN_APPKEY);

        JSONObject object = new JSONObject();
        try {
            // The target address goes under the key "email". If building the JSON fails, the error
            // is only reported and an empty body is sent.
            object.accumulate("email", phone);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        // The reply arrives later as a message on codeHandler, not as a return value.
        HttpHelper.requestAsync(codeHandler, url.toString(), 1, object.toString());
    }

    private void setupStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        // From API 19 the status bar is translucent. A view of the bar's height, filled with
        // activity_bg, is laid over the top of the decor view so the bar shows that colour.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            View statusBarView = new View(getWindow().getContext());
            int statusBarHeight = BaseActivity.getStatusBarHeight(getWindow().getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            params.gravity = Gravity.TOP;
            statusBarView.setLayoutParams(params);
            statusBarView.setBackgroundColor(getResources().getColor(R.color.activity_bg));
            decorView.addView(statusBarView);
        }
    }

    /**
     * 注册用于关闭页面的广播接收者
     */
    public void registerFinishReceiver() {
        // Set before registering; onDestroy reads it.
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(registerSuccessAction);
        registerReceiver(registerSuccessReceiver, filter);
    }

    protected void initViewState() {
        // The back arrow just closes the screen and is not throttled like the buttons in onClick.
        backImage.setImageResource(R.drawable.top_back_left_selector);
        backImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Starts the first lockout at once because countdown begins at 180, so the get-code button
        // stays locked for the screen's first 180 seconds.
        countdownTimer = new Timer("timer_verify_code");
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = countdown--;

                countdownHandler.sendMessage(msg);
            }
        }, 0, 1 * 1000);

        // 强制为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    protected void bindViews() {
        backImage = (ImageView) findViewById(R.id.iv_left_back);
        verifyCodeInput = (EditText) PasswordEmailActivity.this.findViewById(R.id.et_verify_code);
        registerButton = (Button) PasswordEmailActivity.this.findViewById(R.id.btn_register);
        getCodeButton = (Button) PasswordEmailActivity.this.findViewById(R.id.btn_verify_code);

        // Both buttons route to onClick, which tells them apart by view id.
        registerButton.setOnClickListener(PasswordEmailActivity.this);
        getCodeButton.setOnClickListener(PasswordEmailActivity.this);

        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Only toggles the styling: a greyed look for an empty field, and the pressed look
                // once any character is typed.
                if (str.length() < 1) {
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
     * 请求网络的异步任务
     */
    class VerifyCodeTask extends AsyncTask<Object, Void, Object> {
        /**
         * These shadow the activity's fields of the same names and are fixed at construction.
         */
        private String phone;
        private String code;

        public VerifyCodeTask(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Uses the same address scheme as the code request but with the verify path; the body
            // holds "phone" and "code".
            StringBuffer url = new StringBuffer().append(ApiConfig.getBaseUrl()).append(ApiConfig.verifyPhoneCodePath).append("/").append(ErpConstants.WELTEREN_APPKEY);
            JSONObject object = new JSONObject();
            try {
                object.accumulate("phone", phone);
                object.accumulate("code", code);
            } catch (Exception e) {
                LogUtil.reportException(e);
            }

            // The blocking HTTP call runs on the background thread; a null result is treated as
            // failure in onPostExecute.
            return HttpHelper.getJson(url.toString(), object.toString());
        }

        @Override
        protected void onPostExecute(Object jsonObject) {
            // onPostExecute runs on the main thread, so the dialog and toasts can be touched
            // directly.
            AppHelper.dismissDialog(loadingDialog);

            if (jsonObject == null) {
                if(!WifiUtils.isNetworkAvailable(MyApplication.getInstance())){
                    ToastUtil.showToast(PasswordEmailActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                Toast.makeShort(context, getString(R.string.server_data_exception));
            } else {
                // The Message is only a holder and is never sent. The reply is cast to String and
                // parsed for code and data, as in codeHandler.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = jsonObject;
                String response = (String) msg.obj;
                String data = JsonFieldParser.getData(response);

                String code = JsonFieldParser.getCode(response);
                // Code "1" with data 1 to 5 maps to a specific message, e.g. data "4" for an
                // expired code. Any other data falls back to the network or server message.
                if ("1".equals(code)) {
                    if ("1".equals(data)) { // 参数错误
                        Toast.makeShort(context, getString(R.string.common_param_error));
                    } else if ("2".equals(data)) {
                        Toast.makeShort(context, getString(R.string.account_kscode_1_err_data_2));
                    } else if ("3".equals(data)) {
                        Toast.makeShort(context, getString(R.string.account_loginVerify_err_data_3));
                    } else if ("4".equals(data)) { // 验证码已过期
                        Toast.makeShort(context, getString(R.string.phone_verification_code_expired));
                    } else if ("5".equals(data)) { // 验证码错误
                        Toast.makeShort(context, getString(R.string.vfcode_error));
                    } else { // 服务器返回数据异常
                        if(!WifiUtils.isNetworkAvailable(MyApplication.getInstance())){
                            ToastUtil.showToast(PasswordEmailActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                            return;
                        }
                        Toast.makeShort(context, getString(R.string.server_data_exception));
                    }
                } else if ("0".equals(code)) {
                    // On code "0", data carries an auth value that is passed to
                    // SetPasswordActivity with the address. The get-code button is restyled plain,
                    // but this screen stays open.
                    getCodeButton.setBackground(null);
                    getCodeButton.setTextColor(getResources().getColor(R.color.login_et_text_color));

                    Intent intent = new Intent(context, SetPasswordActivity.class);
                    intent.putExtra("auth", data);
                    intent.putExtra("phone", phone);
                    startActivity(intent);
                } else {
                    if(!WifiUtils.isNetworkAvailable(MyApplication.getInstance())){
                        ToastUtil.showToast(PasswordEmailActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                        return;
                    }
                    Toast.makeShort(context, getString(R.string.server_data_exception));
                }
            }
        }
    }
}
