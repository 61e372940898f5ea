/*
 * Shows a demo web page in a WebView for the app's language, with a title bar that toggles the
 * sliding menu and reloads the page. The language is resolved in initViews. The first load runs
 * there, and if getNetworkType returns 2 and MainActivity has not marked isLoaded, a
 * non-cancelable dialog asks before loading. A load error sets needsReload, and the next time the
 * fragment is shown it repeats the same prompt-or-load decision once. A progress dialog follows
 * page progress until it reaches 100.
 */
package com.megvii.cubelive.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.LanguageResolver;
import com.megvii.cubelive.util.NetworkStateHelper;

public class DemonstratFragment extends BaseFragment implements View.OnClickListener {

  private WebView webView;
  private ImageView leftBackImage;
  private TextView titleText;
  private ImageView rightBackImage;

  private SlidingMenu slidingMenu;
  private NetworkStateHelper networkHelper;

  private ProgressDialog progressDialog = null;

  /**
   * Defaults to simplified Chinese until initViews resolves the real language.
   */
  private LanguageResolver.Language language = LanguageResolver.Language.SIMPLIFIED_CHINESE;
  /**
   * Set only by webClient on a load error and cleared in onHiddenChanged before retrying, so each
   * error causes one retry.
   */
  private boolean needsReload = false;

  /**
   * English loads one page and both Chinese variants load another. Any other language loads
   * nothing, and the WebView keeps whatever it showed.
   */
  private void loadDemoPage() {
    if (language == LanguageResolver.Language.ENGLISH_K) {
      webView.loadUrl(ApiConfig.getBaseUrl() + "/en/app");
    } else if (language == LanguageResolver.Language.SIMPLIFIED_CHINESE
            || language == LanguageResolver.Language.TRADITIONAL_CHINESE) {
      webView.loadUrl(ApiConfig.getBaseUrl() + "/app");
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Visible again after a failed load. The flag is reset first, so a new error during this retry
    // arms it again.
    if (!hidden && needsReload) {
      needsReload = false;
      if (2 == networkHelper.getNetworkType()) {
        // Confirming loads the page and sets isLoaded on MainActivity, so later loads in either
        // fragment skip the prompt. Cancel leaves the page unloaded and does not re-arm
        // needsReload.
        if (!((MainActivity) activity).isLoaded) {
          new AlertDialog.Builder(activity)
                  .setTitle(getString(R.string.common_connect_network_title))
                  .setMessage(getString(R.string.common_connect_network_msg))
                  .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      loadDemoPage();
                      ((MainActivity) activity).isLoaded = true;
                    }
                  })
                  .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                  })
                  .setCancelable(false)
                  .show();
        } else {
          loadDemoPage();
        }
      } else {
        loadDemoPage();
      }
    }
  }

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_demonstart, container, false);

    leftBackImage = (ImageView) view.findViewById(R.id.iv_left_back);
    titleText = (TextView) view.findViewById(R.id.tv_top_title);
    rightBackImage = (ImageView) view.findViewById(R.id.iv_right_back);

    leftBackImage.setBackgroundResource(R.drawable.top_menu_left_selector);
    rightBackImage.setBackgroundResource(R.drawable.title_refresh_selector);

    leftBackImage.setOnClickListener(this);
    rightBackImage.setOnClickListener(this);

    webView = (WebView) view.findViewById(R.id.activity_webview);

    return view;
  }

  @Override
  protected void initViews() {
    titleText.setText(getString(R.string.demonstrat_center));
    // Must run before any load, because loadDemoPage picks the page from this value.
    language = LanguageResolver.resolveLanguage(getActivity().getApplicationContext());

    slidingMenu = ((MainActivity) activity).getSlidingMenu();

    configureWebSettings(webView.getSettings());
    // webClient is a field initializer, so it already exists when this runs.
    webView.setWebViewClient(webClient);
    webView.setWebChromeClient(new WebChromeClient() {
      private void dismissProgress(int newProgress) {
        // Dialog is dropped once progress reaches 100, so the next load creates a fresh one.
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
          progressDialog = null;
        }
      }

      private void showProgress(int newProgress) {
        // Built on the first progress below 100 and then only updated. The horizontal style shows
        // the 0 to 100 value.
        if (progressDialog == null) {
          progressDialog = new ProgressDialog(getActivity());
          progressDialog.setTitle(getString(R.string.device_liveview_loading));
          progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          progressDialog.setProgress(newProgress);
          progressDialog.show();
        } else {
          progressDialog.setProgress(newProgress);
        }
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress == 100) {
          dismissProgress(newProgress);
        } else {
          showProgress(newProgress);
        }
        super.onProgressChanged(view, newProgress);
      }
    });

    networkHelper = new NetworkStateHelper(activity);
    // Same rule as in onHiddenChanged: value 2 with isLoaded unset prompts first, and any other
    // value loads at once.
    if (2 == networkHelper.getNetworkType()) {
      if (!((MainActivity) activity).isLoaded) {
        new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.common_connect_network_title))
                .setMessage(getString(R.string.common_connect_network_msg))
                .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    loadDemoPage();
                    ((MainActivity) activity).isLoaded = true;
                  }
                })
                .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                  }
                })
                .setCancelable(false)
                .show();
      } else {
        loadDemoPage();
      }
    } else {
      loadDemoPage();
    }
  }

  @SuppressLint("NewApi")
  private void configureWebSettings(WebSettings webSetting) {
    // JavaScript stays off, while DOM storage and database storage are enabled.
    webSetting.setJavaScriptEnabled(false);
    webSetting.setBuiltInZoomControls(true);
    webSetting.setDisplayZoomControls(false);
    webSetting.setSupportZoom(true);
    webSetting.setDomStorageEnabled(true);
    webSetting.setDatabaseEnabled(true);
    // Wide viewport together with overview mode starts the page zoomed out to fit the screen
    // width. Pinch zoom works while the on-screen zoom buttons stay hidden.
    webSetting.setLoadWithOverviewMode(true);
    webSetting.setUseWideViewPort(true);
  }

  @Override
  public void onClick(View v) {
    // Ignores taps that ClickThrottle reports as too rapid, so double taps do not toggle the menu
    // twice or reload twice.
    if (ClickThrottle.isRapidClick()) {
      return;
    }

    switch (v.getId()) {
      case R.id.iv_left_back:
        // Branches on the sliding menu's isMenuShowing() to call showContent() or showMenu() on the menu
        // obtained in initViews.
        if (slidingMenu.isMenuShowing()) {
          slidingMenu.showContent();
        } else {
          slidingMenu.showMenu();
        }
        break;
      case R.id.iv_right_back:
        // Clears back history before reloading the language page from scratch.
        webView.clearHistory();
        loadDemoPage();
        break;
    }
  }

  WebViewClient webClient = new WebViewClient() {
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description,
                                String failingUrl) {
      // Only records the failure; the reload waits until the fragment is next shown, through
      // onHiddenChanged.
      needsReload = true;
    }
  };
}
