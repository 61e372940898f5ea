/*
 * Wraps an HTML5WebView in a FrameLayout that can be declared in XML. The constructor builds the
 * web view at once and adds its wrapper layout as the only child. It also exposes a JavaScript
 * object named welteren whose calls are forwarded as messages to handler_js. The mall account and
 * code getters and setters pass straight through to the web view.
 */
package com.welteren.module.customview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.welteren.core.utils.PublicFunction;

public class MyWebView extends FrameLayout {

	HTML5WebView mWebView;
	WebSettings webSettings;
	private int columnsType = -1;
	private String url;
	private Context context;
	private Handler handler_js;
	private  String videoPath;

	private int subColumnType = -1;

	/**
	 * initView runs here, before url, videoPath or the column types can be set. So no page loads
	 * yet, videoPath is null and columnsType is -1 when the web view is built.
	 */
	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}
	
	public void clearData() {
		mWebView.clearCache(true);
		mWebView.clearHistory();
		PublicFunction.clearCookies(context);
	}

	public Handler getHandler_js() {
		return handler_js;
	}

	public String getStrMallAccount() {
		return mWebView.getStrMallAccount();
	}

	public String getStrMallCode() {
		return mWebView.getStrMallCode();
	}

	public void initView() {
		mWebView = new HTML5WebView(context, videoPath, columnsType,
				new HTML5WebView.IreturnClick() {
					@Override
					public void setReturnClick(View view) {
						view.setOnClickListener(new ReturnClickListener());
					}
				}, subColumnType,"");
		webSettings = mWebView.getSettings();

		if (null != url && !"".equals(url))
			mWebView.loadUrl(url);
		// 供JS调用的本地接口，结果通过handler_js转发
		mWebView.addJavascriptInterface(new Object() {

			// Both methods post what 1, so a handler can tell them apart only by obj: order A100
			// with price 9.90 gives A100|9.90, while the other method sends raw JSON. Calls made
			// before setHandler_js are dropped.
			public void excueCallBack(String orderNo, String price) {
				if (handler_js != null) {
					Message message = handler_js.obtainMessage();
					message.what = 1;
					message.obj = orderNo + "|" + price;
					message.sendToTarget();
				}
			}
			
			public void excueWePay(String json) {
				if (handler_js != null) {
					Message message = handler_js.obtainMessage();
					message.what = 1;
					message.obj = json;
					message.sendToTarget();
				}
			}
			
		}, "welteren");
		
		addView(mWebView.getLayout());
	}

	public void loadData(String data, String mimeType, String encoding) {
		// Relative links in the data resolve against the placeholder base URL; the history URL is
		// left empty.
		mWebView.loadDataWithBaseURL("fake://not/needed", data, mimeType, encoding, "");
	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is the back key; a fullscreen video is closed instead of stepping back in
		// history.
		if ((keyCode == 4) && mWebView.inCustomView()) {
			mWebView.hideCustomView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onPause() {
		// onPause is called once reflectively and once directly before the load is stopped; any
		// exception is only printed.
		try {
			mWebView.getClass().getMethod("onPause")
					.invoke(mWebView, (Object[]) null);
			mWebView.onPause();
			mWebView.stopLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setHandler_js(Handler handler) {
		this.handler_js = handler;
	}

	public void setStrMallAccount(String account) {
		mWebView.setStrMallAccount(account);
	}

	public void setStrMallCode(String code) {
		mWebView.setStrMallCode(code);
	}

	class ReturnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Acts only in fullscreen, where type is 1; in the normal view a click on the title
			// bar does nothing.
			if (mWebView.isFullOrHalf() == 1) {
				mWebView.hideCustomView();
			} 
		}
	}

}
