/*
 * Shows one help topic: the title comes from the "positionTitle" extra, and the body is a bundled
 * HTML page loaded into a WebView with JavaScript off. The page depends on the "position" extra
 * and on the app language. The language is resolved in onCreate after initViews and before
 * loadContent, which reads it.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.LanguageResolver;

/**
 * 帮助
 *
 */
public class HelpInformation extends Activity implements View.OnClickListener {

    private ImageView leftBackIcon;
    private TextView titleText;
    private WebView webView;
    private LanguageResolver.Language language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_information);
        initViews();
        language = LanguageResolver.resolveLanguage(getApplicationContext());
        loadContent();
    }

    private void loadContent() {
        webView.getSettings().setJavaScriptEnabled(false);
        if (getIntent() != null) {
            // A missing "position" extra defaults to 0, the announcement page.
            int position = getIntent().getIntExtra("position", 0);
            String positionTitle = getIntent().getStringExtra("positionTitle");
            titleText.setText(positionTitle);

            // Both Simplified and Traditional Chinese use the html_zh folder, and every other
            // language uses html_en. Only position 0, the announcement, loads a page; other
            // positions show the title over an empty WebView.
            if (language == LanguageResolver.Language.SIMPLIFIED_CHINESE || language == LanguageResolver.Language.TRADITIONAL_CHINESE) {
                if (position == 0) {
                    webView.loadUrl("file:///android_asset/html_zh/announce.html");
                }
            } else {
                if (position == 0) {
                    webView.loadUrl("file:///android_asset/html_en/announce_en.html");
                }
            }

        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void initViews() {
        leftBackIcon = (ImageView) findViewById(R.id.iv_left_back);
        titleText = (TextView) findViewById(R.id.tv_top_title);
        leftBackIcon.setImageResource(R.drawable.top_back_left_selector);
        leftBackIcon.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.activity_webview);
    }

    @Override
    public void onClick(View v) {
        if (ClickThrottle.isRapidClick())
            return;
        switch (v.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            default:
                break;
        }
    }
}
