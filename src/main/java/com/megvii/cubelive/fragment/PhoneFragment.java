/*
 * Lets the user enter a phone number and asks the server to send a verification code, either for
 * registration or for password recovery depending on the mode given to the constructor. Clicking
 * next checks the network, validates the number, shows a blocking progress dialog and starts
 * SendVerifyCodeTask with the country code and phone. The task posts JSON in the background, then
 * on the main thread reads the reply's code and data fields and either opens the code-entry screen
 * or shows a matching toast. The email link instead hands control to whichever host activity was
 * set through the setters.
 */
package com.megvii.cubelive.fragment;

import com.megvii.cubelive.network.http.ApiConfig;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.base.EchosoftBaseFragment;
import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.ForgetPasswordActivity;
import com.megvii.cubelive.activity.PasswordPhoneActivity;
import com.megvii.cubelive.activity.PhoneVerifyActivity;
import com.megvii.cubelive.activity.RegisterActivity;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.JsonFieldParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.WifiUtils;

import org.json.JSONObject;

/**
 * 手机注册/忘记密码功能
 */
public class PhoneFragment extends EchosoftBaseFragment implements View.OnClickListener {
    private static final String TAG = PhoneFragment.class.getSimpleName();
    /**
     * Chooses the request "type" value (2 when true, 1 otherwise), the title texts, the email link
     * text and which code-entry activity is opened; it is only set by the one-argument
     * constructor, which also keeps it in the arguments for a fragment that Android recreates.
     */
    private boolean isForgetPasswordMode = false;
    private ProgressDialog progressDialog;
    private TextView registerByEmailView;
    private TextView titleView;
    private TextView countryCodeView;
    private TextView nextButton;
    private EditText accountInput;
    private Context context;
    private RegisterActivity registerActivity;
    private ForgetPasswordActivity forgetPasswordActivity;
    private SharedPreferences preferences;
    /**
     * Guards the progress dialog so onPostExecute dismisses it at most once; sendVerifyCode sets
     * it back to true each time it shows a new dialog.
     */
    private boolean progressShowing = true;

    public PhoneFragment() {
    }
    @SuppressLint("ValidFragment")
    public PhoneFragment(boolean forgetPasswordMode) {
        this.isForgetPasswordMode = forgetPasswordMode;
        Bundle arguments = new Bundle();
        arguments.putBoolean("isForgetPasswordMode", forgetPasswordMode);
        setArguments(arguments);
    }

    /**
     * The email link asks registerActivity first and falls back to forgetPasswordActivity, so a
     * host should set only the one that matches the mode.
     */
    public void setRegisterActivity(RegisterActivity registerActivity) {
        this.registerActivity = registerActivity;
    }

    public void setForgetPasswordActivity(ForgetPasswordActivity forgetPasswordActivity) {
        this.forgetPasswordActivity = forgetPasswordActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mInflate = inflater.inflate(R.layout.fragment_register_phone, container, false);
        context = getActivity();
        if (getArguments() != null) {
            isForgetPasswordMode = getArguments().getBoolean("isForgetPasswordMode");
        }
        initViews(mInflate);
        return mInflate;
    }

    /**
     * 初始化视图
     */
    public void initViews(View view) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        registerByEmailView = view.findViewById(R.id.tv_email_register);
        nextButton = view.findViewById(R.id.next);
        accountInput = view.findViewById(R.id.account_name);
        countryCodeView = view.findViewById(R.id.count);
        titleView = view.findViewById(R.id.tv_title);


        // sendVerifyCode drops the first character of this text, so the value must keep its
        // leading sign for the digits to come out right.
        countryCodeView.setText("+86"); // 默认使用中国国名区号
        nextButton.setOnClickListener(this);
        registerByEmailView.setOnClickListener(this);
        if (isForgetPasswordMode) {
            titleView.setText(getResources().getString(R.string.account_retrieve_pwd));
            registerByEmailView.setText(getResources().getString(R.string.account_retrieve_pwd_by_email));
        }
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Empty input shows the idle button style and text colours; any input, even one
                // character, shows the active style, although the length rules are only enforced
                // on click.
                if (s.toString().length() < 1) {
                    nextButton.setBackground(getResources().getDrawable(R.drawable.register_get_code_bg));
                    nextButton.setTextColor(getResources().getColor(R.color.login_et_text_color));
                    countryCodeView.setTextColor(getResources().getColor(R.color.login_et_text_color));
                } else {
                    nextButton.setBackground(getResources().getDrawable(R.drawable.button_login_press));
                    nextButton.setTextColor(getResources().getColor(R.color.white));
                    countryCodeView.setTextColor(getResources().getColor(R.color.count_text_color));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A click that ClickThrottle reports as rapid is ignored, which keeps a double tap from
        // starting two requests.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()){
            case R.id.next:
                // The network is checked before validation, so with no connection the user sees
                // the network error even when the field is empty.
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(getContext(), MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                sendVerifyCode();
                break;
            case R.id.tv_email_register:
                //跳转邮箱注册
                if (registerActivity != null) {
                    registerActivity.showEmailPage();
                }else if(forgetPasswordActivity != null){
                    forgetPasswordActivity.showEmailPage();
                }
                break;
        }
    }

    /**
     * 发送验证码
     */
    private void sendVerifyCode() {
        String phone = accountInput.getText().toString();
        if (phone == null || "".equals(phone)) {
            Toast.makeShort(context, R.string.account_register_phone_num_empty_tip);
            return;
        }
        // Only lengths 6 to 15 inclusive pass: 5 characters or 16 characters are rejected, 11
        // characters go on. No check is made that the characters are digits.
        if (phone.length() < 6 || phone.length() > 15) {
            Toast.makeShort(context, R.string.phone_too_long);
            return;
        }
        progressShowing = true;
        // The dialog is indeterminate and not cancelable, so the screen stays blocked until
        // onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(context, null, getString(R.string.device_liveview_loading), true, false);
        String country = countryCodeView.getText().toString();
        SendVerifyCodeTask task = new SendVerifyCodeTask(
                country.substring(1,country.length()), phone);
        task.execute();

    }
    /**
     * Raw AsyncTask: doInBackground builds and sends the request off the main thread, and
     * onPostExecute handles the reply on the main thread using the enclosing fragment's mode,
     * context and dialog.
     */
    class SendVerifyCodeTask extends AsyncTask {
        String countryCode;
        String phone;

        public SendVerifyCodeTask(String countryCode, String phone) {
            this.countryCode = countryCode;
            this.phone = phone;
        }

        @Override
        protected Object doInBackground(Object... params) {
            StringBuffer sb = new StringBuffer();
            // The request URL is the base URL, then sendPhoneCodePath, a slash, and the app key.
            sb.append(ApiConfig.getBaseUrl()).append(ApiConfig.sendPhoneCodePath).append("/");
            sb.append(ErpConstants.WELTEREN_APPKEY);
            JSONObject json = new JSONObject();
            // accumulate on keys not yet present behaves like put; if it throws, the error is
            // reported and the request is still sent with whatever fields were added so far.
            try {
                json.accumulate("phone", phone);
                // 区分注册与找回密码
                if (isForgetPasswordMode) {
                    json.accumulate("type", 2);
                } else {
                    json.accumulate("type", 1);
                }
                json.accumulate("appName", "CUBELIVE");
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
            return HttpHelper.getJson(sb.toString(), json.toString());
        }
        @Override
        protected void onPostExecute(Object result) {
            // A reply that arrives after the fragment left its activity (rotated or closed) is
            // dropped: the dialog and the texts went with that window.
            if (getActivity() == null) {
                return;
            }
            // The dialog is dismissed before the result is examined, so every outcome below
            // unblocks the screen.
            if (progressShowing) {
                progressShowing = false;
                progressDialog.dismiss();
            }
            // A null result or the string "-1" is taken as a failed exchange and goes to the final
            // else; any other value is parsed as a JSON reply.
            if (result != null && !"-1".equals(result)) {
                String json = (String) result;
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                // 返回数据类型分析
                String data = JsonFieldParser.getData(json);
                String code = JsonFieldParser.getCode(json);
                // Code "1" means the server refused; data "1" to "7" each choose their own
                // message, data "3" has separate recovery and registration texts, and any other
                // data value gets the default message.
                if("1".equals(code)) { // 请求失败
                    if ("1".equals(data)) {
                        Toast.makeShort(context, getString(R.string.common_param_error));
                    } else if ("2".equals(data)) {
                        Toast.makeShort(context, getString(R.string.account_kscode_1_err_data_2));
                    } else if ("3".equals(data)) {
                        if (isForgetPasswordMode) {
                            Toast.makeShort(context, getString(R.string.account_kscode_2_err_data_3));
                        } else {
                            Toast.makeShort(context, getString(R.string.account_kscode_1_err_data_3));
                        }
                    } else if ("4".equals(data)) {
                        Toast.makeShort(context, getString(R.string.account_kscode_1_err_data_4));
                        // For data "4", after the toast, the code-entry screen still opens when
                        // MyApplication.timeout is above zero; since only a successful reply sets
                        // it to 180, this can only happen after an earlier success.
                        if(MyApplication.timeout > 0){
                            Intent i = null;
                            if (isForgetPasswordMode) {
                                i = new Intent(getActivity(), PasswordPhoneActivity.class);
                            }else {
                                i = new Intent(getActivity(), PhoneVerifyActivity.class);
                            }
                            i.putExtra("phone", phone);
                            i.putExtra("countryCode",countryCode); // 国家码
                            startActivity(i);
                        }
                    } else if ("5".equals(data)) {
                        Toast.makeShort(context, getString(R.string.get_verify_code_fail));
                    } else if ("6".equals(data)) {
                        Toast.makeShort(context, getString(R.string.login_third_send_again));
                    } else if ("7".equals(data)) {
                        Toast.makeShort(context, getString(R.string.account_kscode_1_err_data_7));
                    } else {
                        Toast.makeShort(context, getString(R.string.account_kscode_1_err_data_deault));
                    }
                } else if ("0".equals(code)) { // 请求成功
                    // The timeout is set to 180 before opening the code-entry screen, which is
                    // what later lets a data "4" reply reopen that screen.
                    MyApplication.timeout = 180;
                    // 跳转验证码界面
                    Intent i = null;
                    if (isForgetPasswordMode) {
                        i = new Intent(getActivity(), PasswordPhoneActivity.class);
                    }else {
                        i = new Intent(getActivity(), PhoneVerifyActivity.class);
                    }
                    i.putExtra("phone", phone);
                    i.putExtra("countryCode", countryCode); // 国家码
                    startActivity(i);
                } else { // 其他不明原因
                    // For an unknown code, a lost connection gets the network message instead of
                    // the generic error.
                    if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                        ToastUtil.showToast(context, MyApplication.getInstance().getString(R.string.common_net_error));
                    } else {
                        Toast.makeShort(getActivity(), getString(R.string.account_kscode_1_err_data_deault));
                    }
                }
            } else { // 发送短信失败
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(context, MyApplication.getInstance().getString(R.string.common_net_error));
                } else {
                    Toast.makeShort(getActivity(),getString(R.string.server_data_exception));
                }
            }
        }
    }
}
