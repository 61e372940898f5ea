/*
 * Shows the About screen: fixed version labels, links that open policy pages in WebViewActivity,
 * an update-check entry, and a hidden internal version and date panel revealed by tapping the logo
 * six times within one second. When requestUpdateInfo runs, its worker thread posts the response
 * body to updateCheckHandler, which calls handleUpdateResponse on the main thread. The same
 * handler shows a non-cancelable progress dialog, dismisses it on a network error and enforces a
 * ten-second timeout. Update results are kept in default SharedPreferences under isNewVersion,
 * versionName and isNoPrompt, and initData reads isNewVersion back into a field.
 */
package com.megvii.cubelive.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.LanguageResolver;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.view.FavoriteDialog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private TextView versionText;
	private TextView titleText;
	private ImageView backButton;
	private LinearLayout statementLayout, privacyLayout, agreementLayout, checkUpdateLayout;
	private FrameLayout versionTextFrame, versionDateFrame;
	private TextView innerVersionText;
	private TextView innerVersionDateText;
	private ImageView logoImage;
    private SharedPreferences prefs;
    /**
     * Copied from the isNewVersion preference in initData; later writes by handleUpdateResponse go
     * to prefs only and do not refresh this field.
     */
    private boolean isNewVersion = false;
    /**
     * Message codes are spaced by ten from 100 (100, 110, 120, 130), so each what value handled by
     * updateCheckHandler is distinct.
     */
    private static final int MSG_UPDATE_INFO = 100;
    private static final int MSG_SHOW_DIALOG = MSG_UPDATE_INFO + 10;
    private static final int MSG_DIALOG_TIMEOUT = MSG_SHOW_DIALOG + 10;
    private static final int MSG_NETWORK_ERROR = MSG_DIALOG_TIMEOUT + 10;
    /**
     * Progress dialog created on the first MSG_SHOW_DIALOG and reused after that; the handler and
     * the background request both dismiss it.
     */
    private Dialog commonDialog;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it binds to
     * the main thread's looper and lets the worker in requestUpdateInfo hand results and errors
     * back for UI work.
     */
    private Handler updateCheckHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the blocking dialog and arms a 10000 ms timeout; a response or a network error
			// removes the pending timeout so it cannot fire after the request has finished.
			case MSG_SHOW_DIALOG:
				if(commonDialog == null) {
					commonDialog = new Dialog(AboutActivity.this, R.style.CommonDialogStyle);
					commonDialog.setContentView(R.layout.dialog_layout);
					commonDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
					commonDialog.setCancelable(false);
				}
				commonDialog.show();
				updateCheckHandler.sendEmptyMessageDelayed(MSG_DIALOG_TIMEOUT, 10000);
				break;
			case MSG_UPDATE_INFO:
				// obj carries the raw response body as a String, set only by requestUpdateInfo on
				// HTTP 200.
				String uri = (String) msg.obj;
				handleUpdateResponse(uri);
				break;
			case MSG_NETWORK_ERROR:
				AppHelper.dismissDialog(commonDialog);
				updateCheckHandler.removeMessages(MSG_DIALOG_TIMEOUT);
				ToastUtil.showToast(AboutActivity.this, getString(R.string.check_network));
				break;
			// Arrives only if no response or error removed it first; the isShowing check keeps an
			// already dismissed dialog from producing the timeout toast.
			case MSG_DIALOG_TIMEOUT:
				if(commonDialog.isShowing()){
					AppHelper.dismissDialog(commonDialog);
					ToastUtil.showToast(AboutActivity.this, getString(R.string.channel_request_timeout));
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}};

		/**
		 * Six timestamps must fall inside a 1000 ms window to reveal the hidden version panel.
		 */
		static final int MAX_CLICK_COUNT = 6;
		static final long CLICK_WINDOW_MS = 1000;
		/**
		 * Sliding record of the last six logo-click times, oldest at index 0; it starts as all
		 * zeros.
		 */
		long[] clickTimestamps = new long[MAX_CLICK_COUNT];
		private void handleLogoClick() {
		    // Shifts every entry one slot left, dropping the oldest, before the current uptime is
		    // stored in the last slot.
		    System.arraycopy(clickTimestamps, 1, clickTimestamps, 0, clickTimestamps.length-1);
		    clickTimestamps[clickTimestamps.length - 1] = SystemClock.uptimeMillis();

		    // Check if user performed 6 clicks in short succession.
		    if (clickTimestamps[0] >= SystemClock.uptimeMillis() - CLICK_WINDOW_MS) {
		        // Example: clicks at 0, 150, 300, 450, 600 and 750 ms leave 0 in slot 0, and 0 >=
		        // 750 - 1000, so the panel shows; replacing the array with zeros means another
		        // reveal needs six fresh clicks.
		        clickTimestamps = new long[MAX_CLICK_COUNT];
				versionTextFrame.setVisibility(View.VISIBLE);
				versionDateFrame.setVisibility(View.VISIBLE);
		    }
		}

		@Override
		public void onClick(View v) {
			// Drops the tap when ClickThrottle reports a rapid repeat, so a double tap does not
			// open two pages or start two upgrade checks.
			if(ClickThrottle.isRapidClick()){
				return;
			}

			switch (v.getId()) {
			// ll1 is the privacy layout, ll2 the statement and ll3 the user agreement; each opens
			// WebViewActivity with its page address in the url extra.
			case R.id.ll1:
				Intent i = new Intent(this, WebViewActivity.class);
				i.putExtra("url", "http://docs.vendor.example/privacy_policy.html");
				startActivity(i);
				break;
			case R.id.ll2:
				Intent j = new Intent(this, WebViewActivity.class);
				j.putExtra("url", "http://docs.vendor.example/statement.html");
				startActivity(j);
				break;
			case R.id.ll3:
				Intent k = new Intent(this, WebViewActivity.class);
				k.putExtra("url", "http://docs.vendor.example/user_agreement.html");
				startActivity(k);
				break;
			case R.id.ll_check_update:
				AppHelper.checkUpgrade(true, false);
				break;
			case R.id.iv_left_back:
				finish();
				break;
			}
		}
	@Override
	public void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_about);
		
		
	}
	@Override
	public void initViews() {
		// Must run after initContent has set the layout, since findViewById only finds views that
		// have been inflated.
		versionText = (TextView)findViewById(R.id.tv_version);
		backButton = (ImageView)findViewById(R.id.iv_left_back);
		titleText = (TextView)findViewById(R.id.tv_top_title);
		
		privacyLayout = (LinearLayout)findViewById(R.id.ll1);
		statementLayout = (LinearLayout)findViewById(R.id.ll2);
		agreementLayout = (LinearLayout)findViewById(R.id.ll3);
		checkUpdateLayout = (LinearLayout)findViewById(R.id.ll_check_update);
		versionTextFrame = (FrameLayout)findViewById(R.id.fl_text_ver);
		innerVersionText = (TextView)findViewById(R.id.tv_inner_ver);
		versionDateFrame = (FrameLayout)findViewById(R.id.fl_text_ver_date);
		innerVersionDateText = (TextView)findViewById(R.id.tv_inner_ver_date);
		logoImage = (ImageView)findViewById(R.id.img_about_logo);
	}
	@Override
	public void initData() {
		// Wires click handling to the views found in initViews, so it depends on initViews having
		// run first.
		backButton.setImageResource(R.drawable.top_back_left_selector);
		backButton.setOnClickListener(this);
		privacyLayout.setOnClickListener(this);
		statementLayout.setOnClickListener(this);
		agreementLayout.setOnClickListener(this);
		checkUpdateLayout.setOnClickListener(this);
		
		// The logo has its own listener and skips the ClickThrottle check in onClick, so quick
		// repeated taps all reach handleLogoClick.
		logoImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleLogoClick();
			}
		});
		
		titleText.setText(getString(R.string.my_system_set_about));
		versionText.setText("V2.0.2");
		innerVersionText.setText("v02.00.02.02");
		// The date label gets a _dev suffix when MyApplication.getDebug() is true and _pro
		// otherwise.
		String versionTail = MyApplication.getDebug() ? "_dev" : "_pro";
		innerVersionDateText.setText("20210112"+versionTail);
        // prefs must be set here before handleUpdateResponse runs, since that method reads and
        // writes through it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isNewVersion = prefs.getBoolean("isNewVersion", false);
	}

    /**
     * Runs on the shared cached thread pool from DevicesManage so the blocking HTTP call stays off
     * the main thread; UI effects go back through updateCheckHandler.
     */
    private void requestUpdateInfo(){
        DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {

            @Override
            public void run() {
            	// Stays 0 if the package lookup fails, and 0 is then sent as ApkVersion.
            	int versionCode = 0;
                String url;
                PackageManager manager = getPackageManager();
				try {
					PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
					versionCode = info.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					LogUtil.reportException(e);
				}
				// The two URLs differ only in ApkLanguage: zh for simplified Chinese, en for every
				// other language.
				if(LanguageResolver.resolveLanguage(getApplicationContext()) == LanguageResolver.Language.SIMPLIFIED_CHINESE){
                    url = ApiConfig.getBaseUrl() + "/api/mgr/userDevice/getAPPUpdateInfo?ApkPlatform="+"android&ApkId="+"p6sPro&ApkVersion="+versionCode+"&ApkLanguage="+"zh";
                }else {
                    url = ApiConfig.getBaseUrl() + "/api/mgr/userDevice/getAPPUpdateInfo?ApkPlatform="+"android&ApkId="+"p6sPro&ApkVersion="+versionCode+"&ApkLanguage="+"en";
                }
                //做get请求
                //DefaultHttpClient是android已经实现的一个api接口
                HttpGet httpGet = new HttpGet(url);
                DefaultHttpClient client = new DefaultHttpClient();
                Log.e("getAPKUrl", "url= " + url);
                try {
                    HttpResponse response = client.execute(httpGet);
                    int code = response.getStatusLine().getStatusCode();
                    // A response with any status closes the progress dialog and cancels the
                    // pending timeout; non-200 codes then end with no toast.
                    AppHelper.dismissDialog(commonDialog);
                    updateCheckHandler.removeMessages(MSG_DIALOG_TIMEOUT);
                    if(code == HttpStatus.SC_OK){
                        // The body is decoded as UTF-8 and forwarded unparsed; JSON parsing
                        // happens on the main thread in handleUpdateResponse.
                        String uri = EntityUtils.toString(response.getEntity(),"UTF-8");
                        Log.e("getAPKUrl", "uri= " + uri);
                        // 服务器已经收到并且返回
                        Message message = Message.obtain();
                        message.what = MSG_UPDATE_INFO;
                        message.obj = uri;
                        updateCheckHandler.sendMessage(message);
                    }
                } catch (IOException e) {
					LogUtil.reportException(e);
					// An IOException becomes the network-error toast through the handler.
					updateCheckHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
                } finally {
                    // Shuts down the per-request client's connection manager after success and
                    // failure alike.
                    client.getConnectionManager().shutdown();
                }
            }
        });
    }
	
	/**
	 * Treats the string 1 in update_available as an available update; any other value, or a
	 * missing key, clears isNewVersion and versionName.
	 */
	private void handleUpdateResponse(String uri) {
		StringBuilder sb = new StringBuilder();
		try {
			JSONObject obj = new JSONObject(uri);
			String available = obj.optString("update_available");
			if(available.equals("1")){
				final String versionName = obj.optString("apk_version");
				final String downloadUrl = obj.optString("download_url");
				// Each element's feature text is followed by a newline, giving one feature per
				// line in tv_version_feature; for example, features A and B become "A\nB\n".
				JSONArray arr = obj.optJSONArray("version_feature");
				int length = arr.length();
				for(int i=0;i<length;i++){
					JSONObject ver = arr.optJSONObject(i);
					String ft = ver.optString("feature");
					sb.append(ft).append("\n");
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("isNewVersion", true);
				editor.putString("versionName", versionName);
				// commit writes synchronously, so the stored flags are in place before the dialog
				// is built.
				editor.commit();
				// Read only to set the checkbox's initial state.
				final boolean noPrompt = prefs.getBoolean("isNoPrompt", false);
				final FavoriteDialog dialog = new FavoriteDialog(this, R.style.CommonDialogStyle, R.layout.dialog_version_update);
				// The dialog can be dismissed with the back key but not by touching outside it.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(true);
				dialog.show();
				dialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Opens downloadUrl with ACTION_VIEW, leaving the download to whichever
						// app handles the link.
						Uri uri = Uri.parse(downloadUrl);
				        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				        startActivity(intent);
					}
				});
				
				dialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				final CheckBox cb = (CheckBox) dialog.findViewById(R.id.cb_no_prompt);
				cb.setChecked(noPrompt);
				// Tapping the whole row flips isNoPrompt and the checkbox together, keeping the
				// stored flag and the visible state in step.
				dialog.findViewById(R.id.ll_no_prompt).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(cb.isChecked()) {
							prefs.edit().putBoolean("isNoPrompt", false).commit();
							cb.setChecked(false);
						}
						else {
							prefs.edit().putBoolean("isNoPrompt", true).commit();
							cb.setChecked(true);
						}
					}
				});
				
				TextView text = (TextView) dialog.findViewById(R.id.tv_version_feature);
				text.setText(sb.toString());
			} else {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("isNewVersion", false);
				editor.putString("versionName", "");
				editor.commit();
			}
		} catch (JSONException e1) {
			// A malformed body is only reported: the JSONObject constructor throws before any
			// preference is written or any dialog is shown.
			LogUtil.reportException(e1);
		}
	}
	
}
