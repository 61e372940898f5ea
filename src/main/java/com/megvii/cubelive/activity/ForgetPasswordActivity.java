/*
 * Lets a user recover a password by phone verification code or by email, from a screen with phone
 * and email tabs that show one input panel at a time. On the phone path, PhoneCodeTask asks the
 * server to send a code and, on success, starts a 180-second resend lockout. The lockout is held
 * in the timeout field, counted down on each Timer tick and shown on the resend button
 * through a main-thread Handler. PhoneVerifyTask then checks the code and opens
 * PhoneVerifyActivity with the returned auth value. On the email path, EmailCodeTask requests a
 * recovery email and closes the screen on success. One lazily built progress dialog is shared by
 * all three requests, and a broadcast receiver closes the screen when the registerSuccessAction
 * broadcast arrives.
 */
package com.megvii.cubelive.activity;

import android.annotation.SuppressLint;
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
import android.text.TextUtils;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.evsatro.common.tools.data.DataType;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.MainFragmentAdapter;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.JsonFieldParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.WifiUtils;
import com.megvii.cubelive.fragment.EmailFragment;
import com.megvii.cubelive.fragment.PhoneFragment;

import com.megvii.cubelive.network.http.ApiConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The activity is its own click listener for the tabs and buttons and its own ViewPager page
 * listener, so every click and page callback is routed through the methods below.
 */
public class ForgetPasswordActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = ForgetPasswordActivity.class.getSimpleName();
    private Context context;
    private Dialog dialog;
    private ImageView ivLeftBack;
    private LinearLayout llPhone;
    private LinearLayout llEmail;
    private TextView tvPhone;
    private TextView tvEmail;
    private View vPhoneLine;
    private View vEmailLine;
    private LinearLayout llPhoneFind;
    private LinearLayout llEmailFind;
    private EditText etPhoneFind;
    private EditText etEmailFind;
    private ViewPager viewPager;
    private EditText etVerifyCode;
    private Button btnResendCode;
    private Button btnPhoneNext;
    private Button btnEmailNext;
    private TextView tvCountryName;
    private TextView tvCountryCode;
    private List<Fragment> fragments;
    private PhoneFragment phoneFragment;
    private EmailFragment emailFragment;
    private FragmentManager fragmentManager;
    /**
     * Each request sets this to true before it starts, and the email and verify callbacks stop
     * early when it is false; the shown code never sets it to false.
     */
    private boolean active = true;
    /**
     * Seconds left before another phone code may be requested; a value of zero or below means
     * resend is allowed. It is read and changed only on the main thread; the timer thread just
     * posts ticks to the handler.
     */
    private int timeout = 0;
    private Timer timer;
    private Handler handler;
    /**
     * The receiver only reacts to this exact action string, so any screen that wants this one
     * closed must broadcast the same value.
     */
    private String registerSuccessAction = "RRGISTER_SUCCESS";
    /**
     * Records whether the receiver was registered, so that onDestroy unregisters it only when
     * registration actually happened.
     */
    private boolean registeSuccessReceiverIsRegister = false;


    /**
     * Finishes this screen when the register-success broadcast arrives, so it is closed together
     * with the screen that sent it.
     */
    private BroadcastReceiver registeSuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(registerSuccessAction)) {
                // 关闭邮箱操作箱，关闭注册页面
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects requestWindowFeature once
        // content has been set.
        setStatusBar();
        setContentView(R.layout.activity_forget_password);
        this.context = this;
        // initView must come before initData, since initData reads the views it fills in, such as
        // the resend button and the email panel.
        initView();

        initData();
        initViewPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // The flag is cleared before unregistering, so a second pass through this code cannot
        // unregister the same receiver twice.
        if (registeSuccessReceiverIsRegister) {
            registeSuccessReceiverIsRegister = false;
            unregisterReceiver(registeSuccessReceiver);
        }
    }

    private void setStatusBar() {
        // 透明状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // From KitKat on, the status bar is made translucent so content draws under it. A plain
        // view exactly as tall as the status bar is pinned to the top of the decor view to paint
        // the activity background behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup mContentView = (ViewGroup) getWindow().getDecorView();
            View mTopView = new View(getWindow().getContext());
            int statusBarHeight = BaseActivity.getStatusBarHeight(getWindow().getContext());
            FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            lParams.gravity = Gravity.TOP;
            mTopView.setLayoutParams(lParams);
            mTopView.setBackgroundColor(getResources().getColor(R.color.activity_bg));
            mContentView.addView(mTopView);
        }
    }

    protected void initView() {
        ivLeftBack = (ImageView) findViewById(R.id.iv_left_back);
        llPhone = (LinearLayout) findViewById(R.id.ll_phone);
        llEmail = (LinearLayout) findViewById(R.id.ll_email);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvEmail = (TextView) findViewById(R.id.tv_email);
        vPhoneLine = findViewById(R.id.v_phone_line);
        vEmailLine = findViewById(R.id.v_email_line);
        llPhoneFind = (LinearLayout) findViewById(R.id.ll_phone_find);
        llEmailFind = (LinearLayout) findViewById(R.id.ll_email_find);
        llPhone.setOnClickListener(this);
        llEmail.setOnClickListener(this);

        etPhoneFind = (EditText) findViewById(R.id.et_phone_find);
        etEmailFind = (EditText) findViewById(R.id.et_email_find);
        etVerifyCode = (EditText) findViewById(R.id.et_verify_code);
        btnResendCode = (Button) findViewById(R.id.btn_resend_code);
        btnPhoneNext = (Button) findViewById(R.id.btn_phone_next);
        btnEmailNext = (Button) findViewById(R.id.btn_email_next);

        tvCountryName = (TextView) findViewById(R.id.name);
        tvCountryCode = (TextView) findViewById(R.id.count);
        // The country defaults to +86. The code that sends it strips the leading character with
        // substring(1), so this label must always begin with the plus sign.
        tvCountryCode.setText("+86");
        tvCountryName.setText(getString(R.string.china));
        btnResendCode.setOnClickListener(this);
        btnPhoneNext.setOnClickListener(this);
        btnEmailNext.setOnClickListener(this);
    }

    @SuppressLint("HandlerLeak")
    protected void initData() {
        ivLeftBack.setImageResource(R.drawable.top_back_left_selector);
        ivLeftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        registerSuccessReceiver();
        // Built on the main thread, so handleMessage runs on the UI thread even though the Timer
        // posts from its own thread. Each tick shows the current timeout and then lowers it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int sec = timeout--;
                // A value of zero or below restores the original button label and clamps timeout
                // back to 0, because every tick decrements it even when no countdown is running.
                if (sec <= 0) {
                    timeout = 0;
                    btnResendCode.setText(getString(R.string.account_register_get_code));
                } else {
                    btnResendCode.setText(sec + " s");
                }
            }
        };

        // The timer starts when the screen is created and ticks for the screen's whole life, not
        // only after a code has been sent.
        timer = new Timer("timer_verify_code");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                // The handler shows the current value and then lowers it on the main thread. After
                // a successful send sets 180, the ticks show "180 s", "179 s" … "1 s", and the
                // following tick reaches 0, which restores the label.
                handler.sendMessage(msg);
            }
        };
        // Zero delay and a 1000 ms period give one tick per second, starting at once.
        timer.schedule(task, 0, 1000);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A caller may prefill the account; isPhone chooses which panel gets it, and an empty
        // account leaves the default phone tab untouched.
        Intent intent = getIntent();
        if (null != intent) {
            String account = intent.getStringExtra("account");
            if (!TextUtils.isEmpty(account)) {
                boolean isPhone = intent.getBooleanExtra("isPhone", false);
                // For a non-phone account the email tab is selected and its panel shown, the same
                // steps a click on the email tab performs.
                if (isPhone) {
                    etPhoneFind.setText(account);
                } else {
                    // 邮箱页面
                    resetPhoneTab();
                    selectEmailTab();
                    llPhoneFind.setVisibility(View.GONE);
                    llEmailFind.setVisibility(View.VISIBLE);
                    etEmailFind.setText(account);
                }
            }
        }
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        // The fragment list order sets the page indexes: PhoneFragment is page 0 and EmailFragment
        // is page 1, which showPhonePage and showEmailPage rely on.
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        // 2.准备数据源
        fragments = new ArrayList<Fragment>();
        // Both fragments get a reference back to this activity, so they can call its public
        // methods.
        phoneFragment = new PhoneFragment(true);
        phoneFragment.setForgetPasswordActivity(this);
        emailFragment = new EmailFragment(true);
        emailFragment.setForgetPasswordActivity(this);
        fragments.add(phoneFragment);
        fragments.add(emailFragment);
        // 3.初始化适配器
        fragmentManager = getSupportFragmentManager();
        MainFragmentAdapter mainFragmentAdapter = new MainFragmentAdapter(fragmentManager, fragments);
        // 4.绑定适配器
        viewPager.setAdapter(mainFragmentAdapter);
    }

    /**
     * Index 0 is the PhoneFragment added first in initViewPager.
     */
    public void showPhonePage() {
        viewPager.setCurrentItem(0);
    }

    public void showEmailPage() {
        viewPager.setCurrentItem(1);
    }

    /**
     * The reset and select helpers only change colours. Switching tabs takes one select plus the
     * opposite reset, plus the panel visibility change done by the caller.
     */
    void resetPhoneTab() {
        tvPhone.setTextColor(getResources().getColor(R.color.custom));
        vPhoneLine.setBackgroundColor(getResources().getColor(R.color.white));
    }

    void selectPhoneTab() {

        tvPhone.setTextColor(getResources().getColor(R.color.colorPrimary));
        vPhoneLine.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

    }

    void resetEmailTab() {
        tvEmail.setTextColor(getResources().getColor(R.color.custom));
        vEmailLine.setBackgroundColor(getResources().getColor(R.color.white));

    }

    void selectEmailTab() {

        tvEmail.setTextColor(getResources().getColor(R.color.colorPrimary));
        vEmailLine.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_phone:

                selectPhoneTab();
                resetEmailTab();
                llPhoneFind.setVisibility(View.VISIBLE);
                llEmailFind.setVisibility(View.GONE);
                break;
            case R.id.ll_email:
                resetPhoneTab();
                selectEmailTab();
                llPhoneFind.setVisibility(View.GONE);
                llEmailFind.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_resend_code:
                // Ignored while a lockout is running, so taps during the countdown send nothing.
                if (timeout > 0) {
                    return;
                }
                // Each network action checks connectivity first and shows the same network-error
                // toast instead of starting a task.
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(ForgetPasswordActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                sendPhoneCode();
                break;
            case R.id.btn_phone_next:
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(ForgetPasswordActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                submitPhoneCode();

                break;
            case R.id.btn_email_next:
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(ForgetPasswordActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                sendEmailCode();
                break;
            default:
                break;
        }
    }

    /**
     * 向手机发送验证码
     */
    private void sendPhoneCode() {
        // Created once and reused by every request. Because it cannot be cancelled, it stays up
        // until the task's onPostExecute or a validation failure dismisses it.
        if (dialog == null) {
            dialog = new Dialog(this, R.style.CommonDialogStyle);
            dialog.setContentView(R.layout.dialog_layout);
            dialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            dialog.setCancelable(false);
        }
        // Unlike the other two flows, the dialog is shown before validation, so each early return
        // below must dismiss it itself.
        dialog.show();
        final String phone = etPhoneFind.getText().toString();
        if (phone == null || "".equals(phone)) {
            AppHelper.dismissDialog(dialog);
            Toast.makeShort(context, R.string.account_register_phone_num_empty_tip);
            return;
        }
        // The length must be between 6 and 15 characters inclusive: "12345" is rejected and a
        // 15-digit number passes.
        if (phone.length() < 6 || phone.length() > 15) {
            AppHelper.dismissDialog(dialog);
            Toast.makeShort(context, R.string.phone_too_long);
            return;
        }

        final String countryCode = tvCountryCode.getText().toString();
        // With the default label "+86", substring(1, length) gives "86".
        new PhoneCodeTask(countryCode.substring(1, countryCode.length()), phone).execute();

    }

    /**
     * 提交验证码
     */
    private void submitPhoneCode() {
        // Validation runs before the dialog is shown, so the failure paths here need not dismiss
        // it.
        final String code = tvCountryCode.getText().toString();
        String phone = etPhoneFind.getText().toString();
        String vcode = etVerifyCode.getText().toString();
        if (phone == null || "".equals(phone)) {
            Toast.makeShort(context, R.string.account_register_phone_num_empty_tip);
            return;
        }
        if (phone.length() < 6 || phone.length() > 15) {
            Toast.makeShort(context, R.string.phone_too_long);
            return;
        }
        // After the length check, AppHelper.isValidPhone applies its own format rule, and its
        // failure uses a separate message.
        if (!AppHelper.isValidPhone(phone)) {
            Toast.makeShort(context, R.string.account_kscode_1_err_data_2);
            return;
        }

        if (DataType.isEmpty(vcode)) {
            Toast.makeShort(context, R.string.verify_code_null);
            return;
        }

        final String countryCode = code.substring(1, code.length());

        active = true;
        if (dialog == null) {
            dialog = new Dialog(this, R.style.CommonDialogStyle);
            dialog.setContentView(R.layout.dialog_layout);
            dialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            dialog.setCancelable(false);
        }
        dialog.show();

        new PhoneVerifyTask(countryCode, phone, vcode).execute();
    }

    /**
     * doInBackground runs off the main thread and only builds and sends the request. onPostExecute
     * runs on the main thread and handles the dialog, the toasts and the countdown.
     */
    class PhoneCodeTask extends AsyncTask<Object,Object,Object> {
        String number;
        String phone;

        public PhoneCodeTask(String number, String phone) {
            this.number = number;
            this.phone = phone;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The endpoint is the base URL, then the send-code path, then a slash and the app key.
            String url = new StringBuffer().append(ApiConfig.getBaseUrl()).append(ApiConfig.sendPhoneCodePath).append("/")
                    .append(ErpConstants.WELTEREN_APPKEY).toString();

            JSONObject sendJson = new JSONObject();
            try {
                sendJson.accumulate("phone", phone);
                sendJson.accumulate("type", 2);
                sendJson.accumulate("appName", "CUBELIVE");
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
            // The raw response is handed to onPostExecute. A null result is treated as failure
            // there.
            return HttpHelper.getJson(url, sendJson.toString());
        }

        @Override
        protected void onPostExecute(Object response) {
            // Dismissed first, so every outcome below, including errors, removes the progress
            // dialog.
            AppHelper.dismissDialog(dialog);
            if (null == response) {
                // A null response becomes a network-error message when the device is offline, and
                // a server-data error otherwise.
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(ForgetPasswordActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                Toast.makeShort(context, getString(R.string.server_data_exception));
                return;
            }
            Message msg = new Message();
            msg.what = 1;
            msg.obj = response;

            // The reply is reduced to a status string by JsonFieldParser.getData. The checks use
            // constant.equals(data), so a null status matches none of them and nothing happens.
            String data = JsonFieldParser.getData((String) response);
            if ("2".equals(data)) {
                Toast.makeShort(context, getString(R.string.account_kscode_1_err_data_2));
                return;
            }
            if ("3".equals(data)) {
                Toast.makeShort(context, getString(R.string.phone_not_exist));
                return;
            }
            if ("4".equals(data)) {
                Toast.makeShort(context, getString(R.string.phone_minute_sended));
                return;
            }
            if ("5".equals(data)) {
                Toast.makeShort(context, getString(R.string.get_phone_code_too_times));
                return;
            }

            if ("7".equals(data)) {
                Toast.makeShort(context, getString(R.string.get_verify_code_fail));
                return;
            }
            // Only status "1" starts the lockout, at 3 × 60 = 180 seconds. The handler then counts
            // it down on the button.
            if ("1".equals(data)) {
                //开始计时
                timeout = 60 * 3;
            }

        }
    }

    /**
     * 向邮箱发送验证码
     */
    private void sendEmailCode() {
        // Validation runs before the dialog is created or shown, so the early returns here need no
        // dismiss.
        final String email = etEmailFind.getText().toString();
        if (email == null || "".equals(email)) {
            Toast.makeShort(context, R.string.account_register_email_empty_tip);
            return;
        }
        if (!AppHelper.isValidEmail(email)) {
            Toast.makeShort(context, R.string.account_sendCode_1_err_data_2);
            return;
        }
        active = true;
        if (dialog == null) {
            dialog = new Dialog(this, R.style.CommonDialogStyle);
            dialog.setContentView(R.layout.dialog_layout);
            dialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            dialog.setCancelable(false);
        }
        dialog.show();
        new EmailCodeTask(email).execute();
    }

    /**
     * 向邮箱发送验证码
     */
    class EmailCodeTask extends AsyncTask<Object, Object, Object> {
        private String email;

        public EmailCodeTask(String email) {
            this.email = email;
        }

        @Override
        protected Object doInBackground(Object... params) {
            String url = new StringBuffer().append(ApiConfig.getBaseUrl()).append(ApiConfig.retrievePasswordByEmailPath).append("/").append(ErpConstants.WELTEREN_APPKEY).toString();
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.accumulate("email", email);
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
            return HttpHelper.getJson(url, sendJson.toString());
        }

        @Override
        protected void onPostExecute(Object response) {
            // The result is dropped without dismissing the dialog when active is false.
            if (!active) {
                return;
            }
            AppHelper.dismissDialog(dialog);
            // Besides null, the literal response "-1" is also treated as a failed request.
            if (null == response || "-1".equals(response)) {
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(ForgetPasswordActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                Toast.makeShort(context, getString(R.string.server_data_exception));
                return;
            }
            Message msg = new Message();
            msg.what = 1;
            msg.obj = response;
            String data = JsonFieldParser.getData((String) response);

            if ("2".equals(data)) {
                Toast.makeShort(context, getString(R.string.account_sendCode_1_err_data_2));
                return;
            }
            if ("3".equals(data)) {
                Toast.makeShort(context, getString(R.string.email_exist));
                return;
            }
            if ("4".equals(data)) {
                Toast.makeShort(context, getString(R.string.email_time_limit_30));
                return;
            }
            // Status "1" means the email was sent. The screen then closes, because the rest of the
            // recovery continues from the email.
            if ("1".equals(data)) {
                Toast.makeShort(context, getString(R.string.account_retrieve_pwd_sent_email));
                finish();
            }
        }
    }


    /**
     * The page-change callbacks do nothing. Tab state here is driven only by clicks and the
     * intent.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // 滚动中
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    // 选中页面
    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Checks the entered code for the phone. The country code given to the constructor is not sent
     * in the request; it is only forwarded to the next screen.
     */
    class PhoneVerifyTask extends AsyncTask<Object, Object, Object> {
        private String phone;
        private String number;
        private String code;

        public PhoneVerifyTask(String number, String phone, String code) {
            this.number = number;
            this.phone = phone;
            this.code = code;

        }

        @Override
        protected Object doInBackground(Object... params) {

            // The endpoint is built the same way as for sending a code, but with the verify path.
            String url = new StringBuffer().append(ApiConfig.getBaseUrl()).append(ApiConfig.verifyPhoneCodePath).append("/").append(ErpConstants.WELTEREN_APPKEY).toString();
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.accumulate("phone", phone);
                sendJson.accumulate("code", code);
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
            return HttpHelper.getJson(url, sendJson.toString());
        }

        @Override
        protected void onPostExecute(Object response) {

            if (!active) {
                return;
            }
            AppHelper.dismissDialog(dialog);

            if (null == response) {
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(ForgetPasswordActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                Toast.makeShort(context, getString(R.string.server_data_exception));
                return;
            }
            Message msg = new Message();
            msg.what = 1;
            msg.obj = response;

            // The status codes mean different things here than for sending: "4" and "5" are code
            // errors. A success is recognized by length, not by a fixed value.
            String data = JsonFieldParser.getData((String) response);
            if ("2".equals(data)) {
                Toast.makeShort(context, getString(R.string.account_kscode_1_err_data_2));
                return;
            }
            if ("3".equals(data)) {
                Toast.makeShort(context, getString(R.string.phone_exist));
                return;
            }
            if ("4".equals(data)) {
                Toast.makeShort(context, getString(R.string.vfcode_timeout));
                return;
            }
            if ("5".equals(data)) {
                Toast.makeShort(context, getString(R.string.vfcode_error));
                return;
            }

            // Any 36-character status is taken as the auth value. It is passed on with the phone,
            // the stripped country code and isForgetPassword true, and this screen stays open.
            if (null != data && data.length() == 36) {
                Intent intent = new Intent(context, PhoneVerifyActivity.class);
                intent.putExtra("auth", data);
                intent.putExtra("phone", phone);
                intent.putExtra("countryCode", number);
                intent.putExtra("isForgetPassword", true);
                startActivity(intent);
            }
        }
    }


    /**
     * Called once from initData. The flag is set before registering so that onDestroy unregisters
     * it exactly once.
     */
    public void registerSuccessReceiver() {
        registeSuccessReceiverIsRegister = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(registerSuccessAction);
        registerReceiver(registeSuccessReceiver, intentFilter);
    }
}
