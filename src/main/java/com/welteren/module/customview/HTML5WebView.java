/*
 * Builds a browser view that can show HTML5 video fullscreen. init inflates a layout, places this
 * WebView in its content frame and wraps everything in an outer FrameLayout, which callers add to
 * the screen through getLayout. The inner chrome client moves a playing video into a separate
 * container and back again. It also switches the activity between landscape and portrait and
 * records the state in type, which isFullOrHalf exposes. The page client removes a loading cover,
 * injects the stored mall account and code into pages on the first page's host, and loads every
 * followed link in this same view.
 */
package com.welteren.module.customview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.welteren.module.R;
import com.welteren.core.utils.HttpOperate;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class HTML5WebView extends WebView {

	/**
	 * 1 while a video is shown fullscreen by onShowCustomView, 2 otherwise; onHideCustomView sets
	 * it back to 2.
	 */
	private int type = 2;

	private Context mContext;

	private MyWebChromeClient mWebChromeClient;

	private FrameLayout mContentView;

	private FrameLayout mCustomViewContainer;

	/**
	 * Set together with mCustomView in onShowCustomView; onHideCustomView notifies it after
	 * removing the video.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	private View mCustomView;

	/**
	 * Outer wrapper returned by getLayout; it holds the inflated layout, which in turn holds this
	 * view.
	 */
	private FrameLayout mLayout;

	/**
	 * Title bar of the inflated layout. It is shown in init for usable video paths and whenever a
	 * video goes fullscreen, and it is handed to IreturnClick so the creator can attach a back
	 * handler.
	 */
	private FrameLayout fullscreen_custom_title;

	private IreturnClick Ireturn;

	private int subColumnType = 0;

	private ImageView iv_collection;

	private ZoomButtonsController zoomButtons;// 缩放

	/**
	 * Callback through which init hands the title bar to the code that created this view.
	 */
	public static interface IreturnClick {
		void setReturnClick(View view);
	}

	private View include_title;

	private View rl_white_return;

	private View myMenu;

	private RelativeLayout mBrowserFrameLayout;

	private Activity activity;

	/**
	 * Account and code passed to the page's login_function after each load on the starting host; a
	 * null value reaches the script as the text null.
	 */
	private String strMallAccount;
	private String strMallCode;

	static final String LOGTAG = "tag";

	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT);

	/**
	 * Becomes true when progress first reaches 100, so the loading cover is removed only once.
	 */
	private boolean flag = false;

	/**
	 * Only this constructor runs init; the two attribute-set constructors leave the view
	 * unconfigured and without a wrapper layout.
	 */
	public HTML5WebView(Context context, String videoPath, int columnsType, IreturnClick returnClick,
			int subColumnType, String title) {
		super(context);
		init(context, videoPath, columnsType, returnClick, subColumnType, title);
	}

	public HTML5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HTML5WebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The context must be an Activity, because it is cast for the orientation, title and progress
	 * calls.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context context, String videoPath, int columnsType, IreturnClick returnClick,
			int subColumnType, String title) {
		this.mContext = context;
		activity = (Activity) mContext;
		this.subColumnType = subColumnType;
		this.mLayout = new FrameLayout(context);
		this.mBrowserFrameLayout = (RelativeLayout) LayoutInflater.from(activity)
				.inflate(R.layout.custom_screen, null);
		this.mContentView = ((FrameLayout) this.mBrowserFrameLayout.findViewById(R.id.main_content));
		this.mCustomViewContainer = ((FrameLayout) this.mBrowserFrameLayout.findViewById(R.id.fullscreen_custom_content));
		this.fullscreen_custom_title = ((FrameLayout) this.mBrowserFrameLayout.findViewById(R.id.fullscreen_custom_title));
		this.include_title = this.mBrowserFrameLayout.findViewById(R.id.iclude);
		((TextView) this.mBrowserFrameLayout.findViewById(R.id.tv_page_title)).setText(title);
		// A usable video path must be non-null, non-empty and not the literal text null. With
		// columnsType 2 the bar is still handed over below, but it is not made visible.
		if (videoPath != null && !"".equals(videoPath) && !"null".equals(videoPath) && columnsType != 2) {
			this.fullscreen_custom_title.setVisibility(View.VISIBLE);
			returnClick.setReturnClick(this.fullscreen_custom_title);
		}
		if (null != iv_collection) {
			if (-1 != subColumnType)
				iv_collection.setVisibility(View.VISIBLE);
			else
				iv_collection.setVisibility(View.GONE);
		}

		if (columnsType == 2) {
			returnClick.setReturnClick(this.fullscreen_custom_title);
		}

		// The inflated layout fills the wrapper, and this WebView sits inside main_content, so
		// callers must add getLayout rather than this view.
		this.mLayout.addView(this.mBrowserFrameLayout, COVER_SCREEN_PARAMS);

		this.mWebChromeClient = new MyWebChromeClient();
		setWebChromeClient(mWebChromeClient);
		setWebViewClient(new MyWebViewClient());

		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);// 不保存密码
		webSettings.setSaveFormData(false);// 保存表单数据
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDefaultTextEncodingName("utf-8");

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// 缩放
		webSettings.setBuiltInZoomControls(true);
		// From API 11 on, the on-screen zoom buttons are hidden while pinch zoom stays. Before
		// that, the controller is fetched reflectively so onTouchEvent can hide it; any failure
		// leaves zoomButtons null.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			getSettings().setDisplayZoomControls(false);
		} else {
			try {
				zoomButtons = (ZoomButtonsController) getClass().getMethod("getZoomButtonsController")
						.invoke(this);
			} catch (Exception e) {
			}
		}
		// 播放插件
		webSettings.setPluginState(WebSettings.PluginState.ON);

		webSettings.setPluginState(WebSettings.PluginState.ON);// 支持insert播放

		webSettings.setLoadWithOverviewMode(true);// 适应屏幕
		webSettings.setUseWideViewPort(true);

		this.mContentView.addView(this);
		View view = LayoutInflater.from(mContext).inflate(R.layout.activity_loding, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The loading cover becomes a child of this WebView, and onProgressChanged removes it at
		// index 0 once the first load completes.
		addView(view);
	}

	/**
	 * Reads an asset as text and joins its lines with no separator, so lines a and b give ab. The
	 * reader is closed by try-with-resources; any failure prints the trace and returns an empty
	 * string.
	 */
	public String getFromAssets(String fileName)
      {
		try (BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(getResources().getAssets()
					.open(fileName)))) {
			String str = "";
			while (true) {
				fileName = localBufferedReader.readLine();
				if (fileName == null)
					break;
				str = new StringBuilder(String.valueOf(str)).append(fileName).toString();
			}

			return str;
		} catch (Exception localException) {
			localException.printStackTrace();
			return "";
		}
	}

	public FrameLayout getLayout() {
		return this.mLayout;
	}

	public String getStrMallAccount() {
		return this.strMallAccount;
	}

	public String getStrMallCode() {
		return this.strMallCode;
	}

	public void hideCustomView() {
		this.mWebChromeClient.onHideCustomView();
	}

	/**
	 * True between onShowCustomView and onHideCustomView; MyWebView uses it to route the back key.
	 */
	public boolean inCustomView() {
		return this.mCustomView != null;
	}

	public void initReturnClick(IreturnClick returnClick) {
		this.Ireturn = returnClick;
	}

	public int isFullOrHalf() {
		return this.type;
	}

	/**
	 * 返回键时网页后退
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// History steps back only when no video is fullscreen and a previous page exists;
		// otherwise the default key handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.mCustomView == null && canGoBack()) {
			goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = super.onTouchEvent(ev);
		// Set only on devices below API 11; each touch hides again the controller that built-in
		// zoom would show.
		if (zoomButtons != null) {
			zoomButtons.setVisible(false);
			zoomButtons.getZoomControls().setVisibility(View.GONE);
		}
		return ret;
	}

	public void setStrMallAccount(String mallAccount) {
		this.strMallAccount = mallAccount;
	}

	public void setStrMallCode(String mallCode) {
		this.strMallCode = mallCode;
	}

	/**
	 * Applies the same settings as init to the given object and also turns on DOM storage, which
	 * init does not change.
	 */
	public void setWebConfig(WebSettings webSettings) {
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); 
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// 缩放
		webSettings.setBuiltInZoomControls(true);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			getSettings().setDisplayZoomControls(false);
		} else {
			try {
				zoomButtons = (ZoomButtonsController) getClass().getMethod("getZoomButtonsController").invoke(this);
			} catch (Exception e) {
			}
		}
		// 播放插件
		webSettings.setPluginState(WebSettings.PluginState.ON);

		webSettings.setPluginState(WebSettings.PluginState.ON);// 支持insert播放

		webSettings.setLoadWithOverviewMode(true);// 适应屏幕
		webSettings.setUseWideViewPort(true);

		webSettings.setDomStorageEnabled(true);
	}

	// 转义后放入JS单引号字符串
	private static String escapeJs(String value) {
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again; for example it's becomes it\'s. Null returns the bare word null,
		// which the caller still wraps in quotes.
		if (value == null)
			return "null";
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Moves HTML5 fullscreen video into mCustomViewContainer and back, and passes progress and
	 * title on to the hosting activity.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;

		/**
		 * Decoded once and cached; WebView uses it as the poster for videos that have none.
		 */
		public Bitmap getDefaultVideoPoster() {
			if (this.mDefaultVideoPoster == null)
				this.mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.video_play);
			return this.mDefaultVideoPoster;
		}

		public View getVideoLoadingProgressView() {
			if (this.mVideoProgressView == null)
				this.mVideoProgressView = LayoutInflater.from(HTML5WebView.this.mContext).inflate(
						R.layout.video_loading_progress, null);
			return this.mVideoProgressView;
		}

		/**
		 * Returns early when nothing is shown, so the callback below is reached only after
		 * onShowCustomView has stored it. Only a landscape request is switched back to portrait.
		 */
		public void onHideCustomView() {
			if (HTML5WebView.this.mCustomView == null)
				return;

			if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {// 横屏时切回竖屏
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			HTML5WebView.this.mCustomView.setVisibility(View.GONE);
			HTML5WebView.this.mCustomViewContainer.removeView(HTML5WebView.this.mCustomView);
			HTML5WebView.this.mCustomView = null;
			HTML5WebView.this.mCustomViewContainer.setVisibility(View.GONE);
			HTML5WebView.this.mCustomViewCallback.onCustomViewHidden();

			HTML5WebView.this.setVisibility(View.VISIBLE);
			if (myMenu != null)
				myMenu.setVisibility(View.VISIBLE);
			type = 2;
		}

		/**
		 * Window progress runs from 0 to 10000, so multiplying the percentage by 100 maps 50
		 * percent to 5000. At the first 100 the loading cover at child index 0 is removed, and
		 * flag stops later loads from removing another child.
		 */
		public void onProgressChanged(WebView view, int newProgress) {
			((Activity) HTML5WebView.this.mContext).getWindow().setFeatureInt(2, newProgress * 100);
			if (!flag && newProgress == 100) {
				flag = true;
				HTML5WebView.this.removeViewAt(0);
			}
		}

		public void onReceivedTitle(WebView view, String title) {
			((Activity) HTML5WebView.this.mContext).setTitle(title);
		}

		/**
		 * A second video while one is already shown is refused by telling its callback it is
		 * hidden at once. Otherwise the video fills the container, the title bar appears, and type
		 * becomes 1, so the return click and isFullOrHalf see fullscreen.
		 */
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				// 当前不是横屏，将其转换为横屏
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			// 隐藏界面其他控件
			HTML5WebView.this.setVisibility(View.GONE);
			if (myMenu != null)
				myMenu.setVisibility(View.GONE);
			if (HTML5WebView.this.mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			HTML5WebView.this.mCustomViewContainer.addView(view);
			HTML5WebView.this.mCustomView = view;
			HTML5WebView.this.mCustomViewCallback = callback;
			HTML5WebView.this.mCustomViewContainer.setVisibility(View.VISIBLE);

			HTML5WebView.this.fullscreen_custom_title.setVisibility(View.VISIBLE);
			type = 1;
		}
	}

	/**
	 * Handles page events: closing the loading indicator, login injection, the error page and link
	 * routing.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Dismisses the HttpOperate loading indicator for the context each time a page
			// finishes.
			HttpOperate.closeLoading(mContext);

			// The mall login goes only to pages on the host of the first page this view loaded, so a
			// link followed to another site gets no account or code.
			WebBackForwardList history = view.copyBackForwardList();
			// Index 0 of the back-forward list is its oldest entry. TextUtils.equals also counts
			// two null hosts as equal.
			if (history.getSize() > 0 && TextUtils.equals(Uri.parse(url).getHost(),
					Uri.parse(history.getItemAtIndex(0).getUrl()).getHost())) {
				// Account and code are escaped so that quotes or backslashes in them cannot end
				// the single-quoted script arguments early.
				view.loadUrl("javascript: login_function('"+escapeJs(strMallAccount)+"','"+escapeJs(strMallCode)+"')");
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error replaces the page with the bundled index.html asset.
			view.loadUrl("file:///android_asset/index.html");

		}
		
		@Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			  // Every link is loaded in this same view and true is returned, so no outside app
			  // handles it.
			  Log.i(LOGTAG, "shouldOverrideUrlLoading: " + url);
			  view.loadUrl(url);
			  return true;
	    }

	}
}
