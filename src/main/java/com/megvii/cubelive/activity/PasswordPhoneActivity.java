/*
 * Runs the verification-code step of a phone password flow: it takes a phone number from the
 * launching intent, lets the user request an SMS code, and submits the typed code to the server. A
 * code request goes through HttpHelper.requestAsync to responseHandler, which turns the server's
 * code and data fields into toasts and, on success, starts a one-second Timer. That timer drives
 * countdownHandler from the shared MyApplication.timeout counter. Submitting runs
 * VerifyCodeTask off the main thread, and a "0" code opens SetPasswordActivity. A receiver
 * registered in onCreate closes the screen on registerSuccessAction, and onDestroy cancels the
 * timer and unregisters the receiver.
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
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.JsonFieldParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.WifiUtils;

import java.util.Timer;
import java.util.TimerTask;

import com.megvii.cubelive.network.http.ApiConfig;

import org.json.JSONObject;

/**
 * Serves as the click listener for the register and get-code buttons; the back arrow gets its own
 * listener in initUi.
 */
public class PasswordPhoneActivity extends Activity implements View.OnClickListener {
    private static final String TAG = PhoneVerifyActivity.class.getSimpleName();

    private ImageView backButton;//回退按钮
    private EditText verifyCodeInput;//输入验证码框
    private Button verifyCodeButton;//获取验证码按钮
    private Button registerButton;//注册按钮

    private Dialog loadingDialog;
    private Context activityContext;

    private String phone;//手机号
    private Timer countdownTimer;//获取验证码倒计时3分钟定时器

    private Handler responseHandler;//获取服务器返回信息handler
    private Handler countdownHandler;//获取验证码倒计时3分钟Handler

    private static final int COUNTDOWN_SECONDS = 180;


    /**
     * 注册成功后通知关闭activity
     */
    private boolean receiverRegistered = false;
    /**
     * The IntentFilter is built from this string, so the broadcast that closes the screen must use
     * exactly this action.
     */
    private String registerSuccessAction = "RRGISTER_SUCCESS";
    private BroadcastReceiver registerSuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter from listenForRegisterSuccess admits only this action, so this check
            // always passes for delivered intents.
            if (intent.getAction().equals(registerSuccessAction)) {

                //关闭注册输入密码界面
                finish();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // A tap that ClickThrottle reports as too quick is dropped, so a double tap cannot send
        // two code requests or start two VerifyCodeTask runs.
        if (ClickThrottle.isRapidClick()) return;
        switch (v.getId()) {
            case R.id.btn_register:
                //提交验证码
                submitVerifyCode();
                break;

            case R.id.btn_verify_code:
                //获取验证码
                requestVerifyCode();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects requestWindowFeature once
        // content has been added.
        setupStatusBar();
        setContentView(R.layout.activity_password_phone);
        // The handlers and the task use this reference for their toasts.
        this.activityContext = this;

        phone = getIntent().getStringExtra("phone");

        // 注册注册成功的通知
        listenForRegisterSuccess();

        // bindViews and initHandlers must run before initUi. The timer initUi starts fires with
        // zero delay and touches both countdownHandler and verifyCodeButton.
        bindViews();//获取控件
        initHandlers();
        initUi();
    }

    /**
     * 销毁cancel定时器
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling stops ticks from posting to a handler whose screen is gone. Only the timer
        // held in this field is cancelled.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // The flag keeps the receiver from being unregistered twice; unregisterReceiver throws for
        // a receiver that is not registered.
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(registerSuccessReceiver);
        }
    }

    @SuppressLint("HandlerLeak")
    private void initHandlers() {

        // Receives the reply to the get-code request on the main thread. msg.obj holds the
        // response string, while null or "-1" is treated as failure.
        responseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AppHelper.dismissDialog(loadingDialog);
                if (msg.obj != null && !"-1".equals(msg.obj)) {
                    String strResponse = (String) msg.obj;
                    String data = JsonFieldParser.getData(strResponse);
                    String code = JsonFieldParser.getCode(strResponse);

                    // Code "1" is a rejection, and data picks the message: code 1 with data 6
                    // shows login_third_send_again. Data outside 1 to 7 shows nothing.
                    if ("1".equals(code)) {
                        if ("1".equals(data)) {
                            Toast.makeShort(activityContext, getString(R.string.common_param_error));
                        } else if ("2".equals(data)) {
                            Toast.makeShort(activityContext, getString(R.string.account_kscode_1_err_data_2));
                        } else if ("3".equals(data)) {
                            Toast.makeShort(activityContext, getString(R.string.account_loginVerify_err_data_3));
                        } else if ("4".equals(data)) {
                            Toast.makeShort(activityContext, getString(R.string.account_kscode_1_err_data_4));
                        } else if ("5".equals(data)) {
                            Toast.makeShort(activityContext, getString(R.string.get_verify_code_fail));
                        } else if ("6".equals(data)) {
                            Toast.makeShort(activityContext, getString(R.string.login_third_send_again));
                        } else if ("7".equals(data)) {
                            Toast.makeShort(activityContext, getString(R.string.account_kscode_1_err_data_7));
                        }
                    } else if ("0".equals(code)) {
                        Toast.makeShort(activityContext, getString(R.string.get_verify_code_suc));
                        // The counter lives on MyApplication, so a countdown started here keeps
                        // its value if the screen is left and reopened, and initUi then resumes
                        // it.
                        MyApplication.timeout = 180;
                        // Delay 0 and period 1000 mean the first tick posts 180 at once and later
                        // ticks post 179, 178 and so on, so 0 arrives after 180 seconds.
                        countdownTimer = new Timer("timer_verify_code");
                        countdownTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                // The post-decrement sends the current value and then lowers it,
                                // so the counter always sits one below the shown number.
                                msg.what = MyApplication.timeout--;
                                countdownHandler.sendMessage(msg);
                            }
                        }, 0, 1000);

                        // The greyed look is only visual. The counter check in requestVerifyCode
                        // is what blocks another request during the countdown.
                        verifyCodeButton.setBackground(null);
                        verifyCodeButton.setTextColor(getResources().getColor(R.color.login_et_text_color));
                    } else {
                        // Any code other than "0" or "1" counts as a failure. The network check
                        // separates a missing connection from a bad server reply.
                        if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                            ToastUtil.showToast(PasswordPhoneActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                        } else {
                            Toast.makeShort(activityContext, getString(R.string.server_data_exception));
                        }
                    }
                } else {
                    if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                        ToastUtil.showToast(PasswordPhoneActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                    } else {
                        Toast.makeShort(PasswordPhoneActivity.this, getString(R.string.server_data_exception));
                    }
                }
            }
        };
        // Made on the main thread in onCreate, so view updates sent from the Timer thread run here
        // rather than on the timer's own thread.
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int count = msg.what;
                // When 0 arrives the task has already lowered the counter to -1. Writing 0 back
                // lets requestVerifyCode pass its check again.
                if (count == 0) {
                    //到0 结束循环
                    MyApplication.timeout = 0;
                    verifyCodeButton.setText(getString(R.string.account_register_get_code));
                    verifyCodeButton.setBackground(getResources().getDrawable(R.drawable.button_login_press));
                    verifyCodeButton.setTextColor(getResources().getColor(R.color.white));
                    countdownTimer.cancel();
                } else {
                    // Shows the seconds left, for example "179s".
                    verifyCodeButton.setText(count + "s");
                }
            }
        };
    }

    /**
     * 提交验证码
     */
    private void submitVerifyCode() {
        String verifyCode = verifyCodeInput.getText().toString();
        // An empty code is stopped here with a toast, before any dialog or request.
        if (verifyCode == null || "".equals(verifyCode)) {
            Toast.makeShort(activityContext, R.string.account_register_verification_code_empty_tip);
            return;
        }
        // The dialog is made once and shared with requestVerifyCode. It is not cancelable, so it
        // stays up until responseHandler or onPostExecute dismisses it.
        if (loadingDialog == null) {
            // 载入进度条
            loadingDialog = new Dialog(PasswordPhoneActivity.this, R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
        // A new task is made per submit because an AsyncTask instance can be executed only once.
        VerifyCodeTask verifyCodeTask = new VerifyCodeTask(phone, verifyCode);
        verifyCodeTask.execute();
    }

    /**
     * 获取验证码
     */
    private void requestVerifyCode() {
        // A positive counter means a code was sent less than 180 seconds ago, so the tap does
        // nothing.
        if (MyApplication.timeout > 0) {
            return;
        }
        if (loadingDialog == null) {
            // 载入进度条
            loadingDialog = new Dialog(PasswordPhoneActivity.this, R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
        String url = ApiConfig.getBaseUrl() + ApiConfig.sendPhoneCodePath + "/" + ErpConstants.WELTEREN_APPKEY;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("phone", phone);
            jsonObject.accumulate("type", "2");
            jsonObject.accumulate("appName", "CUBELIVE");
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        HttpHelper.requestAsync(responseHandler, url.toString(), 1, jsonObject.toString());
    }

    private void setupStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // From KitKat the translucent status bar lets content draw under it. A view of status-bar
        // height in activity_bg is pinned to the top of the decor view to paint that strip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup contentView = (ViewGroup) getWindow().getDecorView();

            View inserView = new View(getWindow().getContext());
            int statusBarHeight = BaseActivity.getStatusBarHeight(getWindow().getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
            params.gravity = Gravity.TOP;
            inserView.setLayoutParams(params);
            inserView.setBackgroundColor(getResources().getColor(R.color.activity_bg));
            contentView.addView(inserView);
        }
    }

    /**
     * 注册注册成功的通知
     */
    public void listenForRegisterSuccess() {
        // The flag is set together with registration so onDestroy knows the receiver must be
        // removed.
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(registerSuccessAction);
        registerReceiver(registerSuccessReceiver, filter);
    }


    protected void initUi() {
        //顶部工具条
        backButton.setImageResource(R.drawable.top_back_left_selector);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // A timer starts on every open. With the counter at 0 the first tick posts 0, which resets
        // the button and cancels the timer at once; with 95 left from an earlier visit it
        // continues from 95.
        countdownTimer = new Timer("timer_verify_code");
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = MyApplication.timeout--;
                countdownHandler.sendMessage(msg);
            }
        }, 0, 1000);
        // Keeps the screen in portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    protected void bindViews() {
        backButton = (ImageView) findViewById(R.id.iv_left_back);
        verifyCodeInput = (EditText) findViewById(R.id.et_verify_code);
        registerButton = (Button) findViewById(R.id.btn_register);
        verifyCodeButton = (Button) findViewById(R.id.btn_verify_code);
        registerButton.setOnClickListener(this);
        verifyCodeButton.setOnClickListener(this);
        // The watcher only changes the register button's look while the field is empty. The button
        // stays clickable, and submitVerifyCode repeats the empty check.
        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // An empty field gets the register_get_code_bg look, and any text gets the
                // pressed-button look.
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
     * Checks the phone and code pair on a worker thread and handles the reply in onPostExecute on
     * the main thread, where it can reach the outer screen's dialog and context.
     */
    class VerifyCodeTask extends AsyncTask {
        private String phone;
        private String code;

        public VerifyCodeTask(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Built from verifyPhoneCodePath, while the get-code request in requestVerifyCode uses
            // sendPhoneCodePath.
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append(ApiConfig.getBaseUrl())
                    .append(ApiConfig.verifyPhoneCodePath)
                    .append("/").append(ErpConstants.WELTEREN_APPKEY);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.accumulate("phone", this.phone);
                jsonObject.accumulate("code", this.code);
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
            // 发送请求获取返回信息
            return HttpHelper.getJson(urlBuffer.toString(), jsonObject.toString());
        }

        @Override
        protected void onPostExecute(Object json) {
            // The dialog is dismissed first, so every branch below ends with the loading dialog
            // gone.
            AppHelper.dismissDialog(loadingDialog);
            if (json == null) {
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(PasswordPhoneActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                } else {
                    Toast.makeShort(activityContext, getString(R.string.server_data_exception));
                }
                return;
            }
            Message msg = new Message();
            msg.what = 1;
            msg.obj = json;
            // Both fields are read from the result cast to String, so the response must be a
            // string.
            String data = JsonFieldParser.getData((String) json);
            String code = JsonFieldParser.getCode((String) json);
            // Code "1" maps data 1 to 5 to messages, and other data values show nothing.
            if ("1".equals(code)) {
                if ("1".equals(data)) {
                    Toast.makeShort(PasswordPhoneActivity.this.activityContext, getString(R.string.common_param_error));
                } else if ("2".equals(data)) {
                    Toast.makeShort(PasswordPhoneActivity.this.activityContext, getString(R.string.account_kscode_1_err_data_2));
                } else if ("3".equals(data)) {
                    Toast.makeShort(PasswordPhoneActivity.this.activityContext, getString(R.string.account_loginVerify_err_data_3));
                } else if ("4".equals(data)) {
                    Toast.makeShort(PasswordPhoneActivity.this.activityContext, getString(R.string.phone_verification_code_expired));
                } else if ("5".equals(data)) {
                    Toast.makeShort(PasswordPhoneActivity.this.activityContext, getString(R.string.str120));
                }
            } else if ("0".equals(code)) {
                //验证码检验通过,跳到设置密码界面
                Intent intent = new Intent(PasswordPhoneActivity.this.activityContext, SetPasswordActivity.class);
                // On success the data field is passed on as the "auth" extra, together with the
                // phone number.
                intent.putExtra("auth", data);
                intent.putExtra("phone", phone);
                startActivity(intent);

            } else {
                // Same fallback as responseHandler: an unknown code shows the network error when
                // offline and the server-data error otherwise.
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(PasswordPhoneActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                } else {
                    Toast.makeShort(activityContext, getString(R.string.server_data_exception));
                }
            }
        }
    }
}
