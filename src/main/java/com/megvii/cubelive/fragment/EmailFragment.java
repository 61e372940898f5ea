/*
 * Collects an email address for either account registration or password recovery, checks it
 * locally, then posts it to the server in a background task and reacts to the reply code. A click
 * on next checks the network and calls sendCode, which shows a blocking progress dialog that
 * SendCodeTask's onPostExecute dismisses first. The isForgetPassword flag, fixed at construction,
 * picks the button texts, the request path and body, and how replies are handled. Whichever host
 * activity reference was set through its setter decides which activity switches to the phone page.
 */
package com.megvii.cubelive.fragment;

import com.megvii.cubelive.network.http.ApiConfig;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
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
import com.megvii.cubelive.activity.EmailVerifyActivity;
import com.megvii.cubelive.activity.ForgetPasswordActivity;
import com.megvii.cubelive.activity.RegisterActivity;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.JsonFieldParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.WifiUtils;

import org.json.JSONObject;

public class EmailFragment extends EchosoftBaseFragment implements View.OnClickListener {
    private static final String TAG = PhoneFragment.class.getSimpleName();
    private Context context;
    private TextView titleView;
    private EditText accountNameInput;
    private TextView nextButton;
    private RegisterActivity registerActivity;
    private ForgetPasswordActivity forgetPasswordActivity;
    private ProgressDialog progressDialog;
    /**
     * Chosen by the constructor, which also keeps it in the arguments, so a fragment that Android
     * recreates through the no-argument constructor reads it back in onCreateView.
     */
    private boolean isForgetPassword = false;
    private TextView registerTextView;

    /**
     * Lint is silenced because fragments need a no-argument constructor for recreation; the flag
     * passed here is saved into the fragment's arguments for it.
     */
    @SuppressLint("ValidFragment")
    public EmailFragment(boolean isForgetPassword){
        this.isForgetPassword = isForgetPassword;
        Bundle arguments = new Bundle();
        arguments.putBoolean("isForgetPassword", isForgetPassword);
        setArguments(arguments);
    }


    public EmailFragment(){
    }

    /**
     * onClick checks this reference before the forget-password one, so if both are set the
     * register activity handles the switch.
     */
    public void setRegisterActivity(RegisterActivity registerActivity) {
        this.registerActivity = registerActivity;
    }

    public void setForgetPasswordActivity(ForgetPasswordActivity forgetPasswordActivity) {
        this.forgetPasswordActivity = forgetPasswordActivity;
    }


    /**
     * Rejects input in this order: empty, longer than 64 characters, then an invalid address. The
     * first failure shows one toast and returns, so a 70-character address stops at the length
     * check and the format check never runs.
     */
    private void sendCode() {
        String email = accountNameInput.getText().toString();

        if (TextUtils.isEmpty(email)) {
            Toast.makeShort(context, R.string.account_register_email_empty_tip);
            return;
        }
        if (email.length() > 64) {
            Toast.makeShort(context, R.string.account_register_email_too_long);
            return;
        }
        if (!AppHelper.isValidEmail(email)) {
            Toast.makeShort(context,getString(R.string.account_sendCode_1_err_data_2));
            return;
        }
        // The dialog is indeterminate and not cancelable, so the screen stays blocked until
        // onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(context, null,
                getString(R.string.device_liveview_loading), true, false);
        new SendCodeTask(email).execute();
    }

    @Override
    public void onClick(View v) {
        // 防止快速双击操作
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()){
            case R.id.next:
                // The network is checked before sendCode validates anything, so with no connection
                // even an empty field only gets the network message.
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(getContext(),MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                sendCode();
                break;
            // Switches the host to the phone page; if neither host reference was set, nothing
            // happens.
            case R.id.tv_email_register:
                if (registerActivity != null) {
                    registerActivity.showPhonePage();
                } else if (forgetPasswordActivity != null) {
                    forgetPasswordActivity.showPhonePage();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View localView = inflater.inflate(R.layout.fragment_register_email, container, false);
        // context must be set before initViews and before any toast, since sendCode and the task's
        // messages use it.
        this.context = getActivity();
        if (getArguments() != null) {
            isForgetPassword = getArguments().getBoolean("isForgetPassword");
        }
        initViews(localView);

        return localView;
    }

    private void initViews(View localView) {
        titleView = localView.findViewById(R.id.tv_title);
        registerTextView = localView.findViewById(R.id.tv_email_register);
        nextButton = localView.findViewById(R.id.next);
        accountNameInput = localView.findViewById(R.id.account_name);

        nextButton.setOnClickListener(this);
        registerTextView.setOnClickListener(this);

        // Only the look of the next button follows the text. The button stays clickable when the
        // field is empty, and sendCode rejects the empty input.
        accountNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().length() < 1) {
                        nextButton.setBackground(getResources().getDrawable(R.drawable.register_get_code_bg));
                        nextButton.setTextColor(getResources().getColor(R.color.login_et_text_color));
                    } else {
                        nextButton.setBackground(getResources().getDrawable(R.drawable.button_login_press));
                        nextButton.setTextColor(getResources().getColor(R.color.white));
                    }
                }
        });

        // Registration keeps the texts from the layout; recovery replaces the title, link and
        // button texts.
        if (isForgetPassword) {
            registerTextView.setText(getResources().getString(R.string.account_retrieve_pwd_by_phone));
            titleView.setText(getResources().getString(R.string.account_retrieve_pwd));
            nextButton.setText(getResources().getString(R.string.account_retrieve_pwd_reset_pwd));
        }
    }

    /**
     * Raw AsyncTask: doInBackground makes the HTTP call off the main thread and returns the
     * response, and onPostExecute handles it on the main thread, treating null and "-1" as a
     * failed request.
     */
    class SendCodeTask extends AsyncTask {

        /**
         * Holds the address as it was at the click, so later edits to the field change neither the
         * request nor the extra passed to EmailVerifyActivity.
         */
        String email;

        public SendCodeTask(String email) {
            this.email = email;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The URL is the base URL, the mode's path, a slash and the app key. Recovery uses the
            // retrieve-password path, and registration uses the send-code path.
            String requestUrl = isForgetPassword ? ApiConfig.getBaseUrl() + ApiConfig.retrievePasswordByEmailPath + "/"
                    + ErpConstants.WELTEREN_APPKEY : ApiConfig.getBaseUrl() + ApiConfig.sendEmailCodePath + "/"
                    + ErpConstants.WELTEREN_APPKEY;
            JSONObject jsonParam = new JSONObject();
            try {
                // accumulate on a new key stores a plain value. Recovery sends only email;
                // registration also adds type "1" and mode "CubeLive".
                jsonParam.accumulate("email", email);
                if (!isForgetPassword) {
                    jsonParam.accumulate("type", "1");
                    jsonParam.accumulate("mode", "CubeLive");
                }

            } catch (Exception e) {
                // A JSON error is only reported; the request still goes out with whatever fields
                // were added before it.
                LogUtil.reportException(e);
            }
            return HttpHelper.getJson(requestUrl,
                    jsonParam.toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            // A reply that arrives after the fragment left its activity (rotated or closed) is
            // dropped: the dialog and the texts went with that window.
            if (getActivity() == null) {
                return;
            }
            // Dismissed before any branch so the blocking dialog closes on every outcome,
            // including the early returns.
            progressDialog.dismiss();
            // A failed request is blamed on the network only if no network is available at this
            // moment; otherwise the server-data message is shown.
            if (result == null || ("-1").equals(result)) {
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(context,MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                Toast.makeShort(context, getString(R.string.server_data_exception));
                return;
            }

            String json = (String) result;

            // code marks success ("0") or error ("1"); for errors, data carries the reason number
            // handled below.
            String data = JsonFieldParser.getData(json);
            String code = JsonFieldParser.getCode(json);

            Message msg = new Message();
            msg.what = 1;
            msg.obj = result;

            try {
                // Error reasons 1 to 5 each map to a message, and reasons 3 and 4 depend on the
                // mode. Any other reason gets the default error message unless the network is
                // down.
                if ("1".equals(code)) {
                    if ("1".equals(data)) {
                        Toast.makeShort(context, getString((R.string.common_param_error)));
                    } else if ("2".equals(data)) {
                        Toast.makeShort(context, getString((R.string.account_sendCode_1_err_data_2)));
                    } else if ("3".equals(data)) {
                        if (isForgetPassword) {
                            Toast.makeShort(context, getString((R.string.account_sendmsg_err_data_3)));
                        } else {
                            Toast.makeShort(context, getString((R.string.account_sendCode_1_err_data_3)));
                        }
                    } else if ("4".equals(data)) {
                        if (isForgetPassword) {
                            Toast.makeShort(context, getString((R.string.server_data_exception)));
                        } else {
                            // In registration, reason 4 shows its message and then still opens the
                            // verification screen, the same way success does.
                            Toast.makeShort(context, getString((R.string.account_sendCode_1_err_data_4)));

                            Intent intent = new Intent(getActivity(), EmailVerifyActivity.class);
                            // The email is put under the extra key "phone", with isForgetPassword
                            // false because only registration reaches this branch.
                            intent.putExtra("phone", email);
                            intent.putExtra("isForgetPassword", false);
                            startActivity(intent);
                        }
                    } else if ("5".equals(data)) {
                        Toast.makeShort(context, getString(R.string.login_third_email_fail));
                    } else {
                        if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                            ToastUtil.showToast(context,MyApplication.getInstance().getString(R.string.common_net_error));
                            return;
                        }
                        Toast.makeShort(context, getString((R.string.account_sendCode_1_err_data_deault)));
                    }
                } else if ("0".equals(code)) {
                    // On success, recovery shows the sent-mail message and logs out; registration
                    // moves on to EmailVerifyActivity with the address.
                    if (isForgetPassword) {
                        Toast.makeShort(context, getString(R.string.account_retrieve_pwd_sent_email));
                        AppHelper.logout(getContext());
                    } else {
                        Intent intent = new Intent(getActivity(), EmailVerifyActivity.class);
                        intent.putExtra("phone", email);
                        intent.putExtra("isForgetPassword", false);
                        startActivity(intent);
                    }
                } else {
                    // An unknown code is handled like a failed request: the network message if
                    // offline, otherwise the server-data error.
                    if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                        ToastUtil.showToast(context,MyApplication.getInstance().getString(R.string.common_net_error));
                        return;
                    }
                    Toast.makeShort(context, getString(R.string.server_data_exception));
                }
            } catch (Exception e2) {
                // Failures from the message and navigation calls are reported here rather than
                // thrown, for example resource lookups after the fragment has detached.
                LogUtil.reportException(e2);
            }
        }
    }
}
