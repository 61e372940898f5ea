/*
 * Screen that finishes email-based registration or password change: the email (kept in phone), an
 * optional auth token and a forget-password flag come from the launching intent, and the user
 * enters a password and a verification code. onCreate must run initViews, then initHandlers, then
 * initListeners, because listeners touch the views and the first countdown posts to
 * countdownHandler. A Timer ticks every second on its own thread and hands the remaining seconds
 * to countdownHandler, which updates the resend button on the main thread; sendVerifyCode does
 * nothing while countdown is above zero. Server replies are split into code and data fields and
 * mapped to toasts; on success a broadcast is sent and the user is logged out.
 */
package com.megvii.cubelive.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.evsatro.common.tools.data.DataType;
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

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class EmailVerifyActivity extends Activity implements OnClickListener {
	// 密码匹配的正则表达式，必须包含数字和字母，8-20个字符
	public static final String PASSWORD_PATTERN = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,20}$";
	private static final String TAG = PhoneVerifyActivity.class.getSimpleName();
	private EditText passwordEdit;
	private Button registerButton;
	private Button verifyCodeButton;
	private LinearLayout pwdVisibleLayout;
	private ImageView pwdVisibleIcon;
	private LinearLayout verifyCodeLayout;
	private EditText verifyCodeEdit;
	/** 保存用户输入的电话号码或邮箱 */
	private String phone;
	/**
	 * A non-empty value switches the screen to password-change mode: the code row is hidden, no
	 * initial countdown starts, and the success toast uses the modify-password text.
	 */
	private String authToken;
	/**
	 * Lock time in seconds before another code can be requested; copied into countdown each time a
	 * code is sent.
	 */
	private static final int COUNTDOWN_SECONDS = 180;
	/**
	 * Created lazily by whichever of submitRegister or sendVerifyCode runs first, then reused; the
	 * reply handlers dismiss it.
	 */
	private Dialog progressDialog;
	private Context context;
	/**
	 * Replaced each time a code is sent; cancelled by countdownHandler when the tick reaches zero
	 * and again in onDestroy.
	 */
	private Timer countdownTimer;

	/**
	 * Decremented on the timer thread and read on the main thread. Starting at 180 means
	 * sendVerifyCode returns early until a running countdown has reached zero.
	 */
	private int countdown = COUNTDOWN_SECONDS;

	/** 接收邮箱验证码的 */
	private Handler codeHandler;
	/** 通过邮箱验证码注册的 */
	private Handler registerHandler;

	private ImageView backButton;

	private TextView agreementText, privacyText;
	/**
	 * Action of the broadcast sent after a successful registration or password change; the literal
	 * must match whatever receivers listen for.
	 */
	private String registerSuccessAction = "RRGISTER_SUCCESS";
	private ImageView agreementSelect;
	/**
	 * When true, submitRegister skips the empty-code check.
	 */
	private boolean isForgetPassword = false;
	/**
	 * 用于监听计时器
	 */
	private Handler countdownHandler;
	private boolean pwdVisible = false;

	@Override
	public void onClick(View v) {
		// Drops taps that ClickThrottle reports as too close together, so one double tap cannot
		// send two requests.
		if (ClickThrottle.isRapidClick()) {
			return;
		}
		// The agreement icon acts as a checkbox whose state is the register button's enabled flag.
		// The button starts disabled, so the user must tick it before submitting. This check runs
		// before the switch, which falls to default for this id.
		if (v.getId() == R.id.img_agreement_select) {
			if (registerButton.isEnabled()) {
				registerButton.setEnabled(false);
				agreementSelect.setImageResource(R.drawable.img_agreement_no);
			} else {
				registerButton.setEnabled(true);
				agreementSelect.setImageResource(R.drawable.img_agreement_yes);
			}
		}
		switch (v.getId()) {
		// 确认注册
		case R.id.btn_register:
			submitRegister();
			break;
		// 发送邮箱验证码
		case R.id.btn_verify_code:
			sendVerifyCode();
			break;
		case R.id.login_ll_pwd_visible:
			pwdVisible = !pwdVisible;
			pwdVisibleIcon.setSelected(pwdVisible);
			if (pwdVisible) {
				passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			// Puts the cursor back at the end of the text after the transformation is changed.
			passwordEdit.setSelection(passwordEdit.getText().length());
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTranslucentStatusBar();

		setContentView(R.layout.activity_phone_verify);

		context = this;

		// 获取参数
		Intent intent = getIntent();
		if (intent.hasExtra("phone")) {
			phone = intent.getStringExtra("phone");
		}
		if (intent.hasExtra("auth")) {
			authToken = intent.getStringExtra("auth");
		}
		// Defaults to false when the extra is missing.
		isForgetPassword = intent.getBooleanExtra("isForgetPassword", false);
		// Order matters: views must exist before listeners are attached, and handlers must exist
		// before initListeners starts the first timer.
		initViews();
		// 初始化handler
		initHandlers();
		// 设置监听器
		initListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread so it no longer posts ticks after the activity is destroyed.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
	}

	/**
	 * All three handlers are created here on the main thread, so their handleMessage runs on the
	 * UI thread even when posted from the Timer thread.
	 */
	@SuppressLint("HandlerLeak")
	private void initHandlers() {
		// 接收邮箱验证码，来注册账号的
		registerHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				AppHelper.dismissDialog(progressDialog);
				String responce = (String) msg.obj;
				// A null reply or "-1" is treated as a transport failure; the network check
				// decides between a network-error and a server-error toast.
				if (responce == null || "-1".equals(responce)) {
					if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
						ToastUtil.showToast(EmailVerifyActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
					} else {
						Toast.makeShort(EmailVerifyActivity.this, getString(R.string.server_data_exception));
					}
					return;
				}
				String data = JsonFieldParser.getData(responce);
				String code = JsonFieldParser.getCode(responce);
				// Code "1" is a failure whose detail sits in data: values 1 to 5 each have their
				// own message, and anything else falls back to the network or server message.
				if ("1".equals(code)) {
					if ("1".equals(data)) {
						Toast.makeShort(context, getString(R.string.common_param_error));
					} else if ("2".equals(data)) {
						Toast.makeShort(context, getString(R.string.str30));
					} else if ("3".equals(data)) {
						Toast.makeShort(context, getString(R.string.account_sendCode_1_err_data_3));
					} else if ("4".equals(data)) {
						Toast.makeShort(context, getString(R.string.str32));
					} else if ("5".equals(data)) {
						Toast.makeShort(context, getString(R.string.str33));
					} else {
						if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
							ToastUtil.showToast(EmailVerifyActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
						} else {
							Toast.makeShort(EmailVerifyActivity.this, getString(R.string.server_data_exception));
						}
					}
				} else if ("0".equals(code)) {
					// Code "0" counts as success only when data is non-empty; empty data is
					// reported like a failure.
					if (!TextUtils.isEmpty(data)) {
						int tip;
						if (!DataType.isEmpty(authToken)) {
							tip = R.string.my_modify_pwd_success;
						} else {
							tip = R.string.account_register_success;
						}
						Toast.makeShort(context, getString(tip));

						Intent intent = new Intent();
						intent.setAction(registerSuccessAction);
						// Broadcasts the success through the application context before logging
						// out, so the broadcast is sent even though this screen's session ends.
						MyApplication.app.sendBroadcast(intent);

						AppHelper.logout(context);
					} else {
						if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
							ToastUtil.showToast(EmailVerifyActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
						} else {
							Toast.makeShort(EmailVerifyActivity.this, getString(R.string.server_data_exception));
						}
					}
				} else {
					if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
						ToastUtil.showToast(EmailVerifyActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
					} else {
						Toast.makeShort(EmailVerifyActivity.this, getString(R.string.server_data_exception));
					}
				}
			};
		};

		// 发送邮箱验证码，用来提交邮箱验证码的
		codeHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				AppHelper.dismissDialog(progressDialog);
				// Compares against msg.obj directly; "-1".equals accepts any object, so the cast
				// is done only after this check.
				if (msg.obj == null || "-1".equals(msg.obj)) {
					if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
						ToastUtil.showToast(EmailVerifyActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
					} else {
						Toast.makeShort(EmailVerifyActivity.this, getString(R.string.server_data_exception));
					}
					return;
				}
				String result = (String) msg.obj;
				String data = JsonFieldParser.getData(result);
				String code = JsonFieldParser.getCode(result);
				// Unlike the registration reply, a code "1" with data outside 1 to 5 shows no
				// toast here.
				if ("1".equals(code)) {
					if ("1".equals(data)) {
						Toast.makeShort(context, getString(R.string.common_param_error));
					} else if ("2".equals(data)) {
						Toast.makeShort(context, getString(R.string.account_sendCode_1_err_data_2));
					} else if ("3".equals(data)) {
						Toast.makeShort(context, getString(R.string.account_sendCode_1_err_data_3));
					} else if ("4".equals(data)) {
						Toast.makeShort(context, getString(R.string.account_sendCode_1_err_data_4));
					} else if ("5".equals(data)) {
						Toast.makeShort(context, getString(R.string.login_third_email_fail));
					}
				} else if ("0".equals(code)) {
					// While the countdown runs, the button loses its background and takes the gray
					// text color; countdownHandler restores both at zero.
					verifyCodeButton.setBackground(null);
					verifyCodeButton.setTextColor(getResources().getColor(R.color.login_et_text_color));
					Toast.makeShort(context, getString(R.string.get_verify_code_suc));
					// 倒计时
					countdown = COUNTDOWN_SECONDS;
					countdownTimer = new Timer("timer_verify_code");
					countdownTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							Message message = new Message();
							// Post-decrement: each message carries the value before it drops, so
							// ticks post 180, 179, …, 0, which is 181 ticks over about 180
							// seconds.
							message.what = countdown--;
							countdownHandler.sendMessage(message);
						}
					}, 0, 1000);
				} else {
					if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
						ToastUtil.showToast(EmailVerifyActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
					} else {
						Toast.makeShort(context, getString(R.string.server_data_exception));
					}
				}
			}
		};
		/** 计时线程使用的 */
		countdownHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				int second = msg.what;
				// At zero the timer thread has already moved countdown to -1, so it is forced back
				// to 0; this keeps the check in sendVerifyCode aligned with the restored button.
				if (second == 0) {
					countdown = 0;
					verifyCodeButton.setText(getString(R.string.account_register_get_code));
					verifyCodeButton.setBackground(getResources().getDrawable(R.drawable.button_login_press));
					verifyCodeButton.setTextColor(getResources().getColor(R.color.white));
					countdownTimer.cancel();
				} else {
					// Shows the remaining seconds followed by the resend suffix, e.g. 179 plus the
					// suffix text.
					verifyCodeButton.setText(second + getString(R.string.account_register_resend_second));
				}
			};
		};
	}

	/**
	 * 校验输入后提交邮箱注册
	 */
	private void submitRegister() {
		// Checks run in this order: empty password, then empty code (unless in forget-password
		// mode), then the password pattern; the first failure shows a toast and stops.
		final String password = passwordEdit.getText().toString();
		String verifyCode = verifyCodeEdit.getText().toString();
		if (password == null || "".equals(password)) {
			Toast.makeShort(context, R.string.inputpassword);
			return;
		}
		if (!isForgetPassword && ((verifyCode == null || "".equals(verifyCode)))) {
			Toast.makeShort(context, R.string.str107);
			return;
		}
		// 密码格式必须是数字和字母组合，长度8-20
		if (!password.matches(PASSWORD_PATTERN)) {
			Toast.makeShort(context, R.string.account_register_pwd_format_tip);
			return;
		}

		// Not cancelable, so the user cannot dismiss it while the request is in flight; only a
		// reply dismisses it.
		if (progressDialog == null) {
			progressDialog = new Dialog(this, R.style.CommonDialogStyle);
			progressDialog.setContentView(R.layout.dialog_layout);
			progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		// A new task is built on every submit because an AsyncTask instance can execute only once.
		new EmailRegisterTask(verifyCode, password).execute();
	}

	/**
	 * 向邮箱发送验证码
	 */
	private void sendVerifyCode() {
		// In password-change mode no timer is started, so countdown stays at 180 and this always
		// returns; the code row is hidden in that mode.
		if (countdown > 0) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = new Dialog(this, R.style.CommonDialogStyle);
			progressDialog.setContentView(R.layout.dialog_layout);
			progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();

		// URL is base URL, then the send-email-code path, then "/" and the app key.
		StringBuilder url = new StringBuilder().append(ApiConfig.getBaseUrl()).append(ApiConfig.sendEmailCodePath).append("/").append(ErpConstants.WELTEREN_APPKEY);
		JSONObject json = new JSONObject();
		try {
			// The address stored in phone is sent as the email field.
			json.accumulate("email", phone);
			json.accumulate("type", "1");
			json.accumulate("mode", "CubeLive");
		} catch (Exception e) {
			// Only logs; the request is still sent with whatever fields were added before the
			// exception.
			LogUtil.reportException(e);
		}
		// The reply string, or null/"-1" on failure, is delivered to codeHandler.
		HttpHelper.requestAsync(codeHandler, url.toString(), 1, json.toString());
	}

	private void setupTranslucentStatusBar() {
		// requestWindowFeature must be called before setContentView, which is why onCreate calls
		// this method first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = this.getWindow();
			// 透明状态栏
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// With a translucent status bar the content draws underneath it, so a view of the
			// status bar's height is added at the top of the decor view and painted with
			// activity_bg.
			ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
			View statusView = new View(getWindow().getContext());
			int statusBarHeight = BaseActivity.getStatusBarHeight(getWindow().getContext());
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
			layoutParams.gravity = Gravity.TOP;
			statusView.setLayoutParams(layoutParams);
			statusView.setBackgroundColor(getResources().getColor(R.color.activity_bg));
			decorView.addView(statusView);
		}
	}

	protected void initListeners() {
		// Both links open WebViewActivity, passing the page address in the "url" extra.
		agreementText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EmailVerifyActivity.this, WebViewActivity.class);
				intent.putExtra("url", "http://portal.example/ksuserAgreement.html ");
				startActivity(intent);
			}
		});
		privacyText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EmailVerifyActivity.this, WebViewActivity.class);
				intent.putExtra("url", "http://portal.example/ksprivacyPolicy.html");
				startActivity(intent);
			}
		});
		backButton.setImageResource(R.drawable.top_back_left_selector);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// With no auth token the 180-second lock starts as soon as the screen opens, so resend
		// stays locked until it reaches zero. With a token the code row is hidden and the submit
		// button is relabeled.
		if (DataType.isEmpty(authToken)) {
			// 第一次计时
			countdownTimer = new Timer("timer_verify_code");
			countdownTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					Message message = new Message();
					message.what = countdown--;
					countdownHandler.sendMessage(message);
				}
			}, 0, 1000);
		} else {
			verifyCodeLayout.setVisibility(View.GONE);
			registerButton.setText(getString(R.string.common_ok));
		}
		// Locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	protected void initViews() {
		backButton = (ImageView) findViewById(R.id.iv_left_back);
		agreementText = (TextView) findViewById(R.id.tv1);
		privacyText = (TextView) findViewById(R.id.tv2);
		verifyCodeLayout = (LinearLayout) findViewById(R.id.ll_verify_code);
		passwordEdit = (EditText) findViewById(R.id.et_pwd);
		// 设置密码输入框字体的样式
		passwordEdit.setTypeface(Typeface.DEFAULT);
		verifyCodeEdit = (EditText) findViewById(R.id.et_verify_code);
		registerButton = (Button) findViewById(R.id.btn_register);
		verifyCodeButton = (Button) findViewById(R.id.btn_verify_code);
		pwdVisibleIcon = (ImageView) findViewById(R.id.iv_pwd_visible);
		pwdVisibleLayout = (LinearLayout) findViewById(R.id.login_ll_pwd_visible);
		agreementSelect = (ImageView) findViewById(R.id.img_agreement_select);
		registerButton.setOnClickListener(this);
		verifyCodeButton.setOnClickListener(this);
		pwdVisibleLayout.setOnClickListener(this);
		agreementSelect.setOnClickListener(this);
		// Stays disabled until the agreement icon is tapped; see onClick.
		registerButton.setEnabled(false);
	}

	/**
	 * Raw AsyncTask: doInBackground builds the JSON body and posts it off the main thread, and
	 * onPostExecute handles the reply on the main thread, where it can touch the dialog and show
	 * toasts.
	 */
	class EmailRegisterTask extends AsyncTask {
		String emailCode;
		String password;

		public EmailRegisterTask(String emailCode, String password) {
			this.emailCode = emailCode;
			this.password = password;
		}

		@Override
		protected Object doInBackground(Object... params) {
			StringBuffer url1 = new StringBuffer();
			JSONObject json = new JSONObject();
			try {
				// The same phone value fills both the account and email fields below.
				url1.append(ApiConfig.getBaseUrl()).append(ApiConfig.emailRegisterPath);
				// SN
				json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
				// 用户注册账号
				json.accumulate("account", phone);
				// 用户邮箱
				json.accumulate("email", phone);
				// 邮箱验证码
				json.accumulate("emailCode", emailCode);
				// 密码
				json.accumulate("pwd", password);
				// 来源
				json.accumulate("source", 1);
			} catch (Exception e) {
				// Only logs; the post still goes out with whatever fields were added.
				LogUtil.reportException(e);
			}
			// Blocking call, allowed here because it runs on the task's worker thread; the string
			// returned becomes onPostExecute's argument.
			return HttpHelper.postJson(url1.toString(), json.toString());
		}

		@Override
		protected void onPostExecute(Object responce) {
			AppHelper.dismissDialog(progressDialog);
			// The argument is typed Object, so toString is used for the "-1" check before the
			// cast.
			if (responce == null || "-1".equals(responce.toString())) {
				if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
					ToastUtil.showToast(EmailVerifyActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
				} else {
					Toast.makeShort(EmailVerifyActivity.this, getString(R.string.server_data_exception));
				}
				return;
			}
			String result = (String) responce;
			String data = JsonFieldParser.getData(result);
			String code = JsonFieldParser.getCode(result);
			// Data values 3 to 5 use email-registration messages. Other code "1" data show
			// account_vcode_err_data_default when the network is up.
			if ("1".equals(code)) {
				if ("1".equals(data)) {
					Toast.makeShort(context, getString(R.string.common_param_error));
				} else if ("2".equals(data)) {
					Toast.makeShort(context, getString(R.string.str30));
				} else if ("3".equals(data)) {
					Toast.makeShort(context, getString(R.string.account_emailRegister_err_data_3));
				} else if ("4".equals(data)) {
					Toast.makeShort(context, getString(R.string.account_emailRegister_err_data_4));
				} else if ("5".equals(data)) {
					Toast.makeShort(context, getString(R.string.account_emailRegister_err_data_5));
				} else {
					if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
						ToastUtil.showToast(EmailVerifyActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
					} else {
						Toast.makeShort(EmailVerifyActivity.this, getString(R.string.account_vcode_err_data_default));
					}
				}
			} else if ("0".equals(code)) {
				if (!TextUtils.isEmpty(data)) {
					int tip;
					// The auth token chooses between the password-changed and registered toasts,
					// as in registerHandler.
					if (!DataType.isEmpty(authToken)) {
						tip = R.string.my_modify_pwd_success;
					} else {
						tip = R.string.account_register_success;
					}
					Toast.makeShort(context, getString(tip));

					Intent intent = new Intent();
					intent.setAction(registerSuccessAction);
					MyApplication.app.sendBroadcast(intent);

					AppHelper.logout(context);
				} else {
					if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
						ToastUtil.showToast(EmailVerifyActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
					} else {
						Toast.makeShort(EmailVerifyActivity.this, getString(R.string.server_data_exception));
					}
				}
			} else {
				if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
					ToastUtil.showToast(EmailVerifyActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
				} else {
					Toast.makeShort(EmailVerifyActivity.this, getString(R.string.server_data_exception));
				}
			}
		}
	}
}
