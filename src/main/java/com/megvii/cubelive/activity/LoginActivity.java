/*
 * Drives the sign-in screen: it restores saved credentials and may sign in at once, checks the
 * typed account and password, posts them as JSON through HttpHelper, and handles the reply in a
 * Handler that stores the session in shared preferences and opens MainActivity. onCreate must run
 * initViews, then initHandler, then initData, because initData reads the input fields and may call
 * attemptLogin, which needs both the handler and the preferences. Before registration or password
 * reset opens, a receiver is registered that closes this screen when the register-success
 * broadcast arrives. The back key asks for confirmation, then broadcasts the login-success action
 * and finishes.
 */
package com.megvii.cubelive.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.push.db.PushInfoDb;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.JsonFieldParser;
import com.megvii.cubelive.util.LanguageResolver;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.PreferenceListStore;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.WifiUtils;
import com.megvii.cubelive.view.AccountPopupWindow;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.megvii.cubelive.network.http.ApiConfig;

public class LoginActivity extends Activity implements View.OnClickListener {
	public static final String LOGIN_SUCCESS_ACTION = "LOGIN_SUCCESS";
	private static final String TAG = LoginActivity.class.getSimpleName();
	private static final int REQUEST_LOGIN = 101;

	private static final int REQUEST_REGISTER = 102;
	private Handler handler;
	private Button loginButton;
	private TextView forgetPasswordText;
	private EditText accountInput;
	private EditText passwordInput;
	private SharedPreferences preferences;
	private Dialog exitDialog;
	/**
	 * Both flags come from the launching intent's "logOut" and "logIn" extras: loggedOutFlag true
	 * skips the Wi-Fi check and auto sign-in in initData, and loggedInFlag true hands the back key
	 * to the default behaviour.
	 */
	boolean loggedOutFlag = false, loggedInFlag = false;
	private Dialog loginDialog;
	@SuppressWarnings("deprecation")
	private boolean receiverRegistered = false;
	private final String registerSuccessAction = "RRGISTER_SUCCESS";
	private LanguageResolver.Language serviceHandle;
	/**
	 * When true, attemptLogin keeps the account and password already held in the fields instead of
	 * reading the inputs, and a successful reply marks the account in preferences rather than
	 * adding it to the history list.
	 */
	private boolean thirdPartyLogin = false;
	private String thirdPartyName = "";
	/**
	 * Last credentials loaded or attempted; onResume checks them, and the success handler stores
	 * them.
	 */
	private String account;
	private String password;
	private ProgressDialog progressDialog;
	/**
	 * Loaded in initData and capped at 10 entries by the success handler, which drops index 0
	 * first.
	 */
	private List<String> accountHistory;
	private LinearLayout clearAccountButton;
	private ImageView dropdownArrow;
	private AccountPopupWindow accountListPopup;
	private boolean passwordVisible = false;
	private LinearLayout passwordVisibleButton;
	private ImageView passwordVisibleIcon;

	/**
	 * Posted by onResume 2000 ms after the screen shows when no stored credentials exist; it calls
	 * AppHelper.checkUpgrade(false, true).
	 */
	private Runnable hideLoadingRunnable = new Runnable() {
		@Override
		public void run() {
			AppHelper.checkUpgrade(false, true);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		// 防止重复点击事件
		if (ClickThrottle.isRapidClick()) {
			return;
		}
		int viewId = view.getId();
		// Login and register both need a network and show common_net_error without one; the
		// forget-password path does not check.
		if (viewId == R.id.btn_login) {
			if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
				ToastUtil.showToast(LoginActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
				return;
			}
			attemptLogin();
		} else if (viewId == R.id.register_new_user) {
			if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
				ToastUtil.showToast(LoginActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
				return;
			}
			// Registered first so that a register-success broadcast sent later finishes this
			// screen.
			registerSuccessReceiver();
			openRegister();
		} else if (viewId == R.id.forget_Password) {// 忘记密码
			registerSuccessReceiver();
			Intent intent = new Intent(this, ForgetPasswordActivity.class);
			startActivity(intent);
		} else if (viewId == R.id.login_ll_pwd_visible) { // 显示或隐藏密码
			passwordVisible = !passwordVisible;
			passwordVisibleIcon.setSelected(passwordVisible);
			if (passwordVisible) {
				passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			// Moves the cursor back to the end of the text after the transformation change.
			passwordInput.setSelection(passwordInput.getText().length());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupStatusBar calls requestWindowFeature, which Android requires before setContentView
		// adds content.
		this.setupStatusBar();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_login);
		initViews();
		initHandler();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiverRegistered) {
			// Cleared before unregistering so a second onDestroy pass does not unregister again.
			receiverRegistered = false;
			unregisterReceiver(registerSuccessBroadcastReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a screen not opened with the "logIn" extra intercepts back; otherwise the default
		// handling finishes it.
		if (!loggedInFlag) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setTitle(R.string.app_name).setIcon(android.R.drawable.ic_lock_power_off)
						.setMessage(getResources().getString(R.string.confirm_exit))
						.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (exitDialog == null) {
									exitDialog = new Dialog(LoginActivity.this, R.style.CommonDialogStyle);
									exitDialog.setContentView(R.layout.dialog_layout);
									exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
									exitDialog.setCancelable(false);
								}
								exitDialog.show();
								// After 500 ms the dialog closes, the same LOGIN_SUCCESS_ACTION
								// used after a real sign-in is broadcast, and the screen finishes.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										if (exitDialog != null) {
											exitDialog.dismiss();
											Intent loginIntent = new Intent();
											loginIntent.setAction(LOGIN_SUCCESS_ACTION);
											MyApplication.app.sendBroadcast(loginIntent);
											LoginActivity.this.finish();
										}
									}
								}, 500);
							}
						}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				// Consuming the key keeps the activity open until the dialog choice is made.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only when either credential is empty, so auto sign-in did not run; removing first keeps
		// repeated resumes from queueing more than one run, e.g. two resumes within 2 s give one
		// check.
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			if (handler != null) {
				handler.removeCallbacks(hideLoadingRunnable);
				handler.postDelayed(hideLoadingRunnable, 2000);
			}
		}
	}

	/**
	 * 注册用户
	 */
	private void openRegister() {
		Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
		startActivity(intent);
	}

	@SuppressLint("CommitPrefEdits")
	private void initData() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		loggedOutFlag = getIntent().getBooleanExtra("logOut", false);
		loggedInFlag = getIntent().getBooleanExtra("logIn", false);
		if (!loggedOutFlag) {
			String SSID = WifiUtils.getConnectionSsid(getApplicationContext());
			// An SSID starting with "ZWAP_" bypasses sign-in entirely: it broadcasts success,
			// opens MainActivity, records isLogin as false and finishes.
			if (!TextUtils.isEmpty(SSID) && SSID.startsWith("ZWAP_")) {
				Intent loginIntent = new Intent();
				loginIntent.setAction(LOGIN_SUCCESS_ACTION);
				MyApplication.app.sendBroadcast(loginIntent);
				Intent intentMainActivity = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intentMainActivity);
				preferences.edit().putBoolean("isLogin", false).commit();
				finish();
			} else {
				// The literal "sharedpreference_logout" is stored as the user account until a
				// successful reply replaces it with the real account.
				UserPreferences.getInstance().setUserAccount("sharedpreference_logout");
				// Credentials come from AccountStore when its encode flag is on, otherwise from
				// the plain "account" and "password" keys, which default to "".
				if (AccountStore.isEncodeEnabled()) {
					account = AccountStore.getAccount();
					password = AccountStore.getPassword();
				} else {
					account = preferences.getString("account", "");
					password = preferences.getString("password", "");
				}
				accountInput.setText(account);
				passwordInput.setText(password);
				// Both fields non-empty triggers an automatic sign-in with the restored values,
				// which attemptLogin reads back from the inputs.
				if (!"".equals(account) && !"".equals(password)) {
					attemptLogin();
				}
			}
		}
		// The back-key path also creates this dialog lazily, so both paths share one instance.
		if (exitDialog == null) {
			exitDialog = new Dialog(LoginActivity.this, R.style.CommonDialogStyle);
			exitDialog.setContentView(R.layout.dialog_layout);
			exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			exitDialog.setCancelable(false);
		}
		// The history read here backs the account popup and is extended by the success handler.
		accountHistory = PreferenceListStore.consumeLoginList(getApplicationContext());
		clearAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accountInput.setText("");
			}
		});
		accountInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while the account field holds text.
				if (s.toString().length() < 1) {
					clearAccountButton.setVisibility(View.GONE);
				} else {
					clearAccountButton.setVisibility(View.VISIBLE);
				}
			}
		});
		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Likewise the visibility toggle is hidden while the password field is empty.
				if (s.toString().length() < 1) {
					passwordVisibleButton.setVisibility(View.GONE);
				} else {
					passwordVisibleButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * 初始化消息处理handler
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Receives the reply of HttpHelper.requestAsync from attemptLogin; msg.obj is the response
		// string, and null or "-1" is treated as a network failure.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Dismissed first so every outcome, including a thrown exception, closes the
					// loading dialog.
					AppHelper.dismissDialog(loginDialog);
					if (msg.obj == null || "-1".equals(msg.obj)) {
						ToastUtil.showToast(LoginActivity.this, getString(R.string.check_network));
					} else {
						String response = (String) msg.obj;
						final String data = JsonFieldParser.getData(response);
						String resultCode = JsonFieldParser.getCode(response);
						// Success needs code "0" and data longer than one character; data "1" with
						// code "0" falls through to the default error toast. The real work is then
						// deferred 500 ms on a new Handler.
						if ("0".equals(resultCode) && data != null && data.length() > 1) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										JSONObject resultJSON = new JSONObject(data);
										String userId = resultJSON.getString("userId");
										String cid = resultJSON.getString("cid");
										MyApplication.token = resultJSON.getString("token");
										SharedPreferences.Editor edit = preferences.edit();
										// tokenTime records when the token was received, and
										// tokenLifetime is set to 900 alongside it.
										MyApplication.tokenTime = System.currentTimeMillis();
										MyApplication.tokenLifetime = 900;
										edit.putString("user_id", userId);
										edit.putString("cid", cid);
										edit.putBoolean("bool_encode", true);
										// The stored mid is always the fixed constant, which
										// attemptLogin later reads back as the request's mid.
										edit.putString("mid", ErpConstants.WELTEREN_MID);
										edit.putBoolean("isLogin", true);
										edit.putString("region", resultJSON.getString("country"));
										if (thirdPartyLogin) {
											edit.putBoolean("thirdPartyLogin", true);
											edit.putString("thirdPartyName", thirdPartyName.length() > 0 ? thirdPartyName : "");
											edit.putBoolean(account, true);
										} else {
											// A boolean preference keyed by the account string
											// itself decides whether the account enters the
											// history; e.g. with 10 saved accounts a new one drops
											// the first and the list stays at 10, then the list is
											// passed to PreferenceListStore.clearLoginList.
											boolean loginBefore = preferences.getBoolean(account, false);
											if (!loginBefore && !accountHistory.contains(account)) {
												if (accountHistory.size() >= 10) {
													accountHistory.remove(0);
												}
												accountHistory.add(account);
												PreferenceListStore.clearLoginList(LoginActivity.this.getApplicationContext(),
														accountHistory);
											}
										}
										// commit writes all keys synchronously before credentials
										// are saved and MainActivity starts.
										edit.commit();
										AccountStore.saveCredentials(account, password);

										// Push session state is reset before the new account is
										// recorded and success is broadcast.
										PushInfoDb.resetUserSession();
										// 存储用户账号到个人信息工具类
										UserPreferences.getInstance().setUserAccount(account);
										Intent loginIntent = new Intent();
										loginIntent.setAction(LOGIN_SUCCESS_ACTION);
										MyApplication.app.sendBroadcast(loginIntent);
										AppHelper.dismissDialog(loginDialog);
										// FList's shared list is cleared before MainActivity opens
										// for the new user.
										FList.getInstance().clear();
										Intent intent = new Intent(LoginActivity.this, MainActivity.class);
										if (getIntent() != null) {
											boolean isFromMsg = getIntent().getBooleanExtra("bool_isgotomessage", false);
											LogUtil.logDebug("vcLog_push", "222 isFromMsg:" + isFromMsg);
											// When launched with bool_isgotomessage true, every
											// extra of the launching intent is copied onto the
											// MainActivity intent.
											if (isFromMsg) {
												intent.putExtras(getIntent().getExtras());
											}
										}
										startActivity(intent);
										LoginActivity.this.finish();
									} catch (Exception e1) {
										LogUtil.reportException(e1);
									}
								}
							}, 500);
						} else if ("1".equals(resultCode)) {
							// Code "1" picks a toast from the data field: "1" is a parameter
							// error, "2" and "3" share one message, and any other data shows
							// nothing.
							if ("1".equals(data)) {
								ToastUtil.showToast(LoginActivity.this, getString(R.string.common_param_error));
							} else if ("2".equals(data)) {
								ToastUtil.showToast(LoginActivity.this, getString(R.string.account_loginVerify_err_data_2));
							} else if ("3".equalsIgnoreCase(data)) {
								ToastUtil.showToast(LoginActivity.this, getString(R.string.account_loginVerify_err_data_2));
							}
						} else {
							// 判断网络是否可用
							if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
								ToastUtil.showToast(LoginActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
							} else {
								ToastUtil.showToast(LoginActivity.this, getString(R.string.account_loginVerify_err_data_deault));
							}
						}
					}
				} catch (Exception e) {
					LogUtil.reportException(e);
				}
			}
		};
	}

	/**
	 * Builds the history popup over accountHistory, so it needs initData to have loaded the list;
	 * choosing an item fills the account field, and dismissal resets the arrow icon.
	 */
	private void initAccountPopup() {
		accountListPopup = new AccountPopupWindow(this, accountHistory, accountItemClickListener);
		accountListPopup.setOnDismissListener(popupDismissListener);
	}

	/**
	 * 初始化控件
	 *
	 */
	private void initViews() {
		loginButton = (Button) findViewById(R.id.btn_login);
		forgetPasswordText = (TextView) findViewById(R.id.forget_Password);
		accountInput = (EditText) findViewById(R.id.et_login);
		passwordInput = (EditText) findViewById(R.id.et_password);
		passwordInput.setTypeface(Typeface.DEFAULT);
		passwordVisibleIcon = (ImageView) findViewById(R.id.login_iv_pwd_visible);
		passwordVisibleButton = (LinearLayout) findViewById(R.id.login_ll_pwd_visible);
		loginButton.setOnClickListener(this);
		forgetPasswordText.setOnClickListener(this);
		passwordVisibleButton.setOnClickListener(this);
		findViewById(R.id.register_new_user).setOnClickListener(this);
		clearAccountButton = (LinearLayout) findViewById(R.id.ll_down_arrow);
		dropdownArrow = (ImageView) findViewById(R.id.down_arrow);
		// The resolved language is kept in serviceHandle.
		serviceHandle = LanguageResolver.resolveLanguage(getApplicationContext());
	}

	/**
	 * 检查用户输入的合法性
	 *
	 */
	private void attemptLogin() {
		// For third-party sign-in the stored account and password are used as they are.
		if (!thirdPartyLogin) {
			account = accountInput.getText().toString();
			password = passwordInput.getText().toString();
		}
		if (TextUtils.isEmpty(account)) {
			ToastUtil.showToast(LoginActivity.this, getString(R.string.account_login_account_empty_tip));
			return;
		}
		// The account must pass either the phone or the email check, so "abc" is rejected while a
		// valid address passes.
		if (!AppHelper.isValidPhone(account) && !AppHelper.isValidEmail(account)) {
			ToastUtil.showToast(LoginActivity.this, getString(R.string.account_login_account_format_tip));
			return;
		}
		if (TextUtils.isEmpty(password)) {
			ToastUtil.showToast(LoginActivity.this, getString(R.string.account_login_pwd_empty_tip));
			return;
		}
		// Passwords over 20 characters are refused before any request, e.g. a 21-character one.
		if (password.length() > 20) {
			ToastUtil.showToast(LoginActivity.this, getString(R.string.account_login_pwd_too_long));
			return;
		}
		// Created once and non-cancelable; only the handler dismisses it when the reply arrives.
		if (loginDialog == null) {
			loginDialog = new Dialog(LoginActivity.this, R.style.CommonDialogStyle);
			loginDialog.setContentView(R.layout.dialog_login_layout);
			loginDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			loginDialog.setCancelable(false);
		}
		loginDialog.show();
		JSONObject params = new JSONObject();
		try {
			params.accumulate("account", account);
			params.accumulate("password", password);
			// A mid saved by an earlier sign-in is preferred; otherwise the fixed constant is
			// sent.
			String mid = preferences.getString("mid", null);
			if (mid == null) {
				mid = ErpConstants.WELTEREN_MID;
				params.accumulate("mid", mid);
			} else {
				params.accumulate("mid", mid);
			}
		} catch (JSONException e) {
			// On a JSON error the request is still sent with whatever fields were added.
			LogUtil.reportException(e);
		}
		String serviceUrl = ApiConfig.getBaseUrl();
		// The URL joins the base URL, loginPath, a slash and the app key; the reply reaches
		// handler.
		String requestUrl = serviceUrl + ApiConfig.loginPath + "/" + ErpConstants.WELTEREN_APPKEY;
		HttpHelper.requestAsync(handler, requestUrl, 1, params.toString());
	}

	/**
	 * 设置全透明状态栏
	 */
	private void setupStatusBar() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 判断是否是4.4以上
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// 设置透明状态栏
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// On API 19 and later a view of status-bar height, tinted activity_bg and pinned to
			// the top, is added to the decor view so the translucent status bar shows that colour.
			ViewGroup contentView = (ViewGroup) this.getWindow().getDecorView();
			View statusBarView = new View(this.getWindow().getContext());
			int statusBarHeight = BaseActivity.getStatusBarHeight(this.getWindow().getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
			params.gravity = Gravity.TOP;
			statusBarView.setLayoutParams(params);
			statusBarView.setBackgroundColor(getResources().getColor(R.color.activity_bg));
			contentView.addView(statusBarView);
		}
	}

	private AdapterView.OnItemClickListener accountItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			accountListPopup.dismiss();
			// The position indexes accountHistory directly, matching the popup's list order.
			accountInput.setText(accountHistory.get(position));
		}
	};

	private PopupWindow.OnDismissListener popupDismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			dropdownArrow.setBackgroundResource(R.drawable.arraw_down);
		}
	};

	@SuppressWarnings("deprecation")
	public void registerSuccessReceiver() {
		// The same receiver instance is registered with a filter for the register-success action
		// only.
		receiverRegistered = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(registerSuccessAction);
		registerReceiver(registerSuccessBroadcastReceiver, intentFilter);
	}

	private BroadcastReceiver registerSuccessBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only the register-success action closes this screen.
			if (action.equals(registerSuccessAction)) {
				finish();
			}
		}
	};

	/**
	 * Registers an account on a background thread: the constructor shows a non-cancelable progress
	 * dialog at once, doInBackground posts the account as both account and email with source "1",
	 * and onPostExecute handles the reply.
	 */
	class RegisterTask extends AsyncTask<Object, Object, Object> {
		String account;
		String password;

		public RegisterTask(String user, String pwd) {
			progressDialog = ProgressDialog.show(LoginActivity.this, null, getString(R.string.automatic_register), true, false);
			this.account = user;
			this.password = pwd;
		}

		@Override
		protected Object doInBackground(Object... params) {
			String requestUrl = ApiConfig.getBaseUrl() + "/p6s/api/mgr/terminal/register/" + ErpConstants.WELTEREN_APPKEY;
			JSONObject postData = new JSONObject();
			try {
				postData.accumulate("account", account);
				postData.accumulate("email", account);
				postData.accumulate("pwd", password);
				postData.accumulate("source", "1");
			} catch (Exception e) {
				LogUtil.reportException(e);
			}

			return HttpHelper.postJson(requestUrl, postData.toString());
		}

		@Override
		protected void onPostExecute(Object response) {
			progressDialog.dismiss();
			// The result is taken from the reply's data field, not its code.
			final String resultCode = JsonFieldParser.getData((String) response);
			if (response == null || "-1".equals(response)) {
				// 判断网络是否可用
				if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
					ToastUtil.showToast(LoginActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
				} else {
					ToastUtil.showToast(LoginActivity.this, getString(R.string.server_data_exception));
				}
			} else {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = response;
				try {
					// Data "2", "3" and "0" each show an error; any other value counts as success,
					// saves the task's account with the activity's password field and calls
					// attemptLogin.
					if ("2".equals(resultCode)) {
						ToastUtil.showToast(LoginActivity.this, getString(R.string.enterprise_serial_error));
					} else if ("3".equals(resultCode)) {
						ToastUtil.showToast(LoginActivity.this, getString(R.string.account_sendCode_1_err_data_3));
					} else if ("0".equals(resultCode)) {
						ToastUtil.showToast(LoginActivity.this, getString(R.string.account_vcode_err_data_default));
					} else {
						ToastUtil.showToast(LoginActivity.this, getString(R.string.email_registe_success));
						AccountStore.saveCredentials(account, LoginActivity.this.password);
						attemptLogin();
					}
				} catch (Exception e) {
					LogUtil.reportException(e);
				}
			}
		}
	}

}
