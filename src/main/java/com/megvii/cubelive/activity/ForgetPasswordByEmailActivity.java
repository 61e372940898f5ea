/*
 * Lets a user request a password-reset email. The next button validates the typed address, shows a
 * modal loading dialog and runs SendEmailTask. That task posts the address as JSON off the main
 * thread, then dismisses the dialog and shows a toast for the reply code. onCreate must run
 * initViews before initTitleBar, because initTitleBar prefills the email field and loads the
 * preferences the task later reads. A broadcast receiver registered in initTitleBar closes the
 * screen when the registration-success action arrives, and onDestroy unregisters it.
 */
package com.megvii.cubelive.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.LanguageResolver;
import com.megvii.cubelive.util.JsonFieldParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.WifiUtils;

import org.json.JSONObject;

/**
 * 忘记密码
 */
public class ForgetPasswordByEmailActivity extends Activity implements View.OnClickListener {

    private static final String TAG = ForgetPasswordByEmailActivity.class.getSimpleName();
    private Context context;
    private LinearLayout emailLayout;
    private EditText emailInput;
    private Button nextButton;
    private Dialog loadingDialog;
    private SharedPreferences preferences;

    private ImageView leftBackIcon;
    private ImageView rightBackIcon;
    private TextView titleText;

    /**
     * Gate for onPostExecute: when false the reply is ignored, and the dialog and toasts are left
     * untouched. It is set to true before each send.
     */
    private boolean active = true;
    private String registerSuccessAction = "RRGISTER_SUCCESS";
    /**
     * Tracks whether finishReceiver is registered, so onDestroy unregisters it at most once;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean isRegister = false;
    /**
     * 收到注册成功广播时关闭当前界面
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(registerSuccessAction)) {
                finish();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the next button is handled here; the email row is also wired to this listener but
        // falls through to default and does nothing.
        switch (v.getId()) {
            case R.id.btn_email_next:
                checkAndSendEmail();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password_email);
        context = this;
        initViews();
        initTitleBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(finishReceiver);
        }
    }

    /**
     * Checks run in the order empty, format, length, so each input gets only the first failing
     * message. For example, a 70-character address that passes AppHelper.isValidEmail is still
     * rejected by the 64-character limit.
     */
    private void checkAndSendEmail() {
        final String email = emailInput.getText().toString();
        if (email == null || "".equals(email)) {
            Toast.makeShort(context, R.string.account_register_email_empty_tip);
            return;
        }

        if (!AppHelper.isValidEmail(email)) {
            Toast.makeShort(context, R.string.account_sendCode_1_err_data_2);
            return;
        }

        if (email.length() > 64) {
            Toast.makeShort(context, R.string.account_register_email_too_long);
            return;
        }

        active = true;
        // The dialog is built once and reused across sends; it is not cancelable, so it stays up
        // until onPostExecute dismisses it.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();

        // Each send creates a new task, since an AsyncTask instance can be executed only once.
        SendEmailTask sendEmailTask = this.new SendEmailTask(email);
        sendEmailTask.execute();
    }
  
    protected void initViews() {
        leftBackIcon = (ImageView) findViewById(R.id.iv_left_back);
        rightBackIcon = (ImageView) findViewById(R.id.iv_right_back);
        titleText = (TextView) findViewById(R.id.tv_top_title);

        emailLayout = (LinearLayout) findViewById(R.id.ll_email);
        emailLayout.setOnClickListener(this);
        emailInput = (EditText) findViewById(R.id.et_email_find);
        nextButton = (Button) findViewById(R.id.btn_email_next);
        nextButton.setOnClickListener(this);
    }

    /**
     * Called from initTitleBar during onCreate; sets isRegister first so onDestroy knows to
     * unregister.
     */
    public void registerFinishReceiver() {
        // 注册广播
        isRegister = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(registerSuccessAction);
        registerReceiver(finishReceiver, filter);
    }

    @SuppressLint("HandlerLeak")
    protected void initTitleBar() {
        leftBackIcon.setImageResource(R.drawable.top_back_left_selector);
        leftBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightBackIcon.setVisibility(View.GONE);
        titleText.setText(getString(R.string.forget_pwd));

        registerFinishReceiver();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = getIntent();
        if (intent != null) {
            // A non-empty "account" extra prefills the field, which requires initViews to have run
            // already.
            String account = intent.getStringExtra("account");
            if (!TextUtils.isEmpty(account)) {
                emailInput.setText(account);
            }
        }
        // Must be assigned before any send, because doInBackground reads serviceArea from these
        // preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * doInBackground runs on a worker thread and returns the HTTP reply, which onPostExecute
     * receives on the main thread; the email is fixed at construction.
     */
    class SendEmailTask extends AsyncTask {
        private String email;

        public SendEmailTask(String email) {
            this.email = email;
        }

        @Override
        protected Object doInBackground(Object... params) {
            StringBuffer strUrl = new StringBuffer();
            int area;
            // A stored serviceArea always wins; only when it is absent does the default depend on
            // language: 1 for Simplified Chinese and 2 otherwise.
            if (LanguageResolver.resolveLanguage(getApplicationContext())==LanguageResolver.Language.SIMPLIFIED_CHINESE)
                area = preferences.getInt("serviceArea", 1);
            else
                area = preferences.getInt("serviceArea", 2);

            // Areas 1 and 2 each append the sendmsg path plus the app key to
            // ApiConfig.getBaseUrl(); any other stored value leaves the buffer empty.
            if (area == 1) {
                strUrl.append(ApiConfig.getBaseUrl() + "/p6s/api/mgr/terminal/sendmsg" + "/" + ErpConstants.WELTEREN_APPKEY);
            } else if (area == 2) {
                strUrl.append(ApiConfig.getBaseUrl() + "/p6s/api/mgr/terminal/sendmsg" + "/" + ErpConstants.WELTEREN_APPKEY);
            }
            JSONObject object = new JSONObject();
            // If accumulate fails, the exception is reported and the body is sent without the
            // email field.
            try {
                object.accumulate("email", email);
            } catch (Exception e) {
                LogUtil.reportException(e);
            }

            return HttpHelper.getJson(strUrl.toString(), object.toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!active)
                return;

            // Every path past the active check dismisses the dialog first, including the early
            // returns below.
            AppHelper.dismissDialog(loadingDialog);
            // A null or "-1" reply counts as failure, and the message depends on connectivity:
            // with no network the user gets the network error toast, otherwise a server data
            // exception toast.
            if (result == null || "-1".equals(result)) {
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(ForgetPasswordByEmailActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                Toast.makeShort(context, getString(R.string.server_data_exception));
            } else {
                Message mes = new Message();
                mes.what = 1;
                mes.obj = result;
                // The parsed reply code picks the outcome: "2" reports an invalid email, "3" an
                // existing email, and "1" confirms the email was sent and closes the screen. Any
                // other code shows nothing and leaves the screen open.
                String code = JsonFieldParser.getData((String) result);
                if ("2".equals(code)) {
                    Toast.makeShort(context, getString(R.string.account_sendCode_1_err_data_2));
                    return;
                } else if ("3".equals(code)) {
                    Toast.makeShort(context, getString(R.string.email_exist));
                    return;
                } else if ("1".equals(code)) {
                    Toast.makeShort(context, getString(R.string.account_retrieve_pwd_sent_email));
                    finish();
                }
            }
        }
    }
}
