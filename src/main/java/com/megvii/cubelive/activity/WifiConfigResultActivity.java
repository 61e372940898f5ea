/*
 * Shows the outcome of a Wi-Fi or AP-mode setup, as given by the "setWifiInfo", "isSetAP" and
 * "DID" extras. After a successful Wi-Fi setup while the "isLogin" preference is true,
 * AddDeviceTask posts the device to the server in the background and stores the returned database
 * id in FList. After a failed response it retries every three seconds. The confirm and back
 * buttons both broadcast SET_APDEVICE_SUCCESS with the DID and then finish; WifiConfigActivity
 * also closes on that broadcast.
 */
package com.megvii.cubelive.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.JsonFieldParser;
import com.megvii.cubelive.util.LanguageResolver;
import com.megvii.cubelive.util.LogUtil;

import org.json.JSONObject;

public class WifiConfigResultActivity extends BaseActivity implements View.OnClickListener {
	private TextView resultTextView;
	private TextView contentTextView;
	private TextView titleView;
	private Button confirmButton;
	private ImageView backButton;
	private ImageView rightBackButton;
	private boolean setWifiInfo;
	private String did;
	private boolean isSetAP;
	/**
	 * Default shared preferences read for "isLogin" and "serviceArea"; assigned in initContent and
	 * used by initData and AddDeviceTask.
	 */
	private SharedPreferences preferences;

	// 发送配置成功的广播并关闭界面
	private void broadcastSuccessAndFinish(){
		Intent intent = new Intent();
		intent.putExtra("DID", did);
		intent.setAction("SET_APDEVICE_SUCCESS");
		MyApplication.app.sendBroadcast(intent);
		finish();
	}

	@Override
	public void initData() {
		backButton.setImageResource(R.drawable.top_back_left_selector);
		backButton.setOnClickListener(this);
		rightBackButton.setVisibility(View.GONE);
		titleView.setText(getString(R.string.devicie_status));
		confirmButton.setOnClickListener(this);

		Intent intent = getIntent();
		if (intent != null) {
			setWifiInfo = intent.getBooleanExtra("setWifiInfo", false);
			did = intent.getStringExtra("DID");
			isSetAP = intent.getBooleanExtra("isSetAP", false);
		}
		// Four outcomes: Wi-Fi success or failure and AP-mode success or failure; every failure
		// hides the content text.
		if(!isSetAP){
			if (setWifiInfo) {
				resultTextView.setText(getString(R.string.set_wifi_success));
				// 如果已登录
				if(preferences.getBoolean("isLogin", false)){
					// The nickname FList holds for this DID becomes the alias sent to the server.
					DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(did);

					AddDeviceTask task = new AddDeviceTask(AccountStore.getAccount(),
							did, "admin", "", deviceInfo.getNickName());
					task.execute();
				}
			}else{
				resultTextView.setText(getString(R.string.set_wifi_failed));
				contentTextView.setVisibility(View.GONE);
			}
		}else{
			if(setWifiInfo){
				resultTextView.setText(getString(R.string.enter_ap_mode_successfully));
				contentTextView.setText(getString(R.string.dev_sta_tip));
			}else{
				resultTextView.setText(getString(R.string.enter_ap_mode_failed));
				contentTextView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void initViews() {
		backButton = (ImageView) findViewById(R.id.iv_left_back);
		rightBackButton = (ImageView)findViewById(R.id.iv_right_back);
		titleView = (TextView) findViewById(R.id.tv_top_title);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		resultTextView = (TextView) findViewById(R.id.tv_setWifiResult);
		contentTextView = (TextView) findViewById(R.id.tv_content);
	}

	@Override
	public void onClick(View v) {
		// Taps that ClickThrottle reports as rapid are ignored, so a double tap sends only one
		// broadcast.
		if(ClickThrottle.isRapidClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.btn_confirm:
			broadcastSuccessAndFinish();
			break;
		case R.id.iv_left_back:
			broadcastSuccessAndFinish();
			break;
			default:
                break;
		}
	}

	@Override
	public void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_wifi_config_result);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

    // 将设备添加到erp服务器中
	class AddDeviceTask extends AsyncTask{
		String account;
		String did;
		String username;
		String password;
		String alias;

		public AddDeviceTask(String account, String did , String username, String password, String alias){
			this.account = account;
			this.did = did;
			this.account = account;
			this.username = username;
			this.password = password;
			this.alias = alias;
		}

		/**
		 * Builds the addDevice URL and JSON body on a background thread and returns HttpHelper's
		 * response to onPostExecute.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			StringBuffer url = new StringBuffer();
			// The stored "serviceArea" wins; without one, Simplified Chinese devices use area 1
			// and others area 2. Areas 1 and 2 both append the addDevice path to ApiConfig's base
			// URL.
			int defaultArea = LanguageResolver.resolveLanguage(getApplicationContext())
					== LanguageResolver.Language.SIMPLIFIED_CHINESE ? 1 : 2;
			int serviceArea = preferences.getInt("serviceArea", defaultArea);
			if(serviceArea==1) {
				url.append(ApiConfig.getBaseUrl() + "/p6s/api/mgr/userDevice/addDevice");
			} else if (serviceArea == 2) {
                url.append(ApiConfig.getBaseUrl() + "/p6s/api/mgr/userDevice/addDevice");
            }
            // 拼成一个json协议
			JSONObject jsonObject = new JSONObject();
			// Each key is added once, so accumulate stores a plain value. The body holds the
			// account, an app key constant as "sn", the DID, the username, the password and the
			// alias.
			try {
				jsonObject.accumulate("account", this.account);
				jsonObject.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
				jsonObject.accumulate("did", this.did);
				jsonObject.accumulate("username", this.username);
				jsonObject.accumulate("pwd", this.password);
				jsonObject.accumulate("alias", alias);
			}catch (Exception e){
				LogUtil.reportException(e);
			}
			return HttpHelper.postJson(url.toString(),jsonObject.toString());
		}

		@Override
		protected void onPostExecute(Object response) {
			// A null or "-1" result counts as a failed request; anything else is taken as the JSON
			// response text.
			if (response != null && !"-1".equals(response)) {
				String jsonResult = (String) response;
				String result = JsonFieldParser.getCode(jsonResult);
				String dbid = JsonFieldParser.getData(jsonResult);
				// Code "0" means success; the data field is then parsed as a long and recorded in
				// FList as this DID's database id.
				if ("0".equals(result)) {
					long parseLong = Long.parseLong(dbid);
					FList.getInstance().setDBID(did, parseLong);
				}
			} else if (!isFinishing()) {
				// 如果没有成功就重试
				// Three seconds later, and only while this screen stays open.
				resultTextView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// A fresh task instance is needed because an AsyncTask can execute only
						// once.
						new AddDeviceTask(account, did , username, password, alias).execute();
					}
				}, 3000);
			}
		}
	}
}
