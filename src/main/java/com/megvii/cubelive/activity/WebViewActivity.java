/*
 * Shows a web page inside a WebView, taking its address from the launching intent's "url" extra,
 * with a back button and a title header. initContent inflates the layout and finds the header
 * views, initViews configures and loads the WebView, and initData wires the back button. The
 * WebViewClient shows a loading indicator when a page starts and dismisses it when the page
 * finishes. The WebChromeClient copies each received page title into the header, and currentUrl
 * keeps the latest address any callback reported.
 */
package com.megvii.cubelive.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.callback.FinishCallback;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {
	private WebView webView;
	private ImageView backButton;
	private TextView titleView;
	private String currentUrl = "";

	/**
	 * Enables JavaScript and DOM and database storage, allows pinch zoom while hiding the
	 * on-screen zoom buttons, and uses a wide viewport with overview mode so pages open scaled to
	 * the screen width.
	 */
	private void initWebSettings(){
		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true); //在这里进行个性化设置
		settings.setBuiltInZoomControls(true);   // 设置显示缩放按钮
		settings.setDisplayZoomControls(false);
		settings.setSupportZoom(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		//增加对webview支持放大缩小
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		// Runs inside initWebSettings, which initViews calls before loadUrl, so the named bridge
		// objects are gone before the page loads.
		clearJavascriptInterfaces(webView);
	}

	@Override
	public void initData() {
		backButton.setOnClickListener(this);
	}

	@Override
	public void initViews() {
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		webView = (WebView) findViewById(R.id.login_web);
		initWebSettings();
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				currentUrl = url;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dismissLoadingDialog();
				currentUrl = url;
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The callback is empty; the indicator is closed by dismissLoadingDialog in
				// onPageFinished.
				showLoading(
						new FinishCallback() {
							@Override
							public void onFinished() {
							}
						});
				currentUrl = url;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		WebChromeClient webChromeClient = new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleView.setText(title);
			}
		};
		webView.setWebChromeClient(webChromeClient);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_iv_left:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_webview);
		backButton = (ImageView)findViewById(R.id.top_iv_left);
		titleView = (TextView) findViewById(R.id.top_tv);
	}

	/**
	 * Any Throwable raised while removing is caught and only printed, so WebView setup continues.
	 */
	private static final void clearJavascriptInterfaces(WebView webView) {
		try {
			//移除一些有风险的 js 接口
			webView.removeJavascriptInterface("accessibility");
			webView.removeJavascriptInterface("accessibilityTraversal");
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}
}
