/*
 * Gates app start-up behind a one-time privacy consent and runtime permission checks, then hands
 * off to the login screen. On first run the consent dialog is shown, and accepting it stores a
 * flag so later launches skip straight to the permission step. Permission checking repeats until
 * all three permissions are granted or the user cancels, cycling through the system settings page
 * if needed. Entering the app records a language-based country code in default preferences and,
 * after a short delay, launches the login activity, forwarding notification extras when the launch
 * came from a push message.
 */
package com.megvii.cubelive.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.coder.zzq.smartshow.dialog.DialogBtnClickListener;
import com.coder.zzq.smartshow.dialog.SmartDialog;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AppConfig;
import com.megvii.cubelive.util.LanguageResolver;
import com.megvii.cubelive.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动页
 */
public class SplashActivity extends BaseActivity {
    /**
     * Permissions checked on every pass of requestPermissions; entering the app requires all of
     * them to be granted.
     */
    private String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Rebuilt from scratch on each check so that only the permissions still missing are requested.
     */
    private List<String> deniedPermissions = new ArrayList<>();
    private static final int REQUEST_CODE_1 = 1001;
    private static final int REQUEST_CODE_2 = 1002;
    private static final int REQUEST_CODE_3 = 1003;
    private static final int REQUEST_CODE_4 = 1004;
    private static final int REQUEST_CODE_PERMISSIONS = 1005;
    private static final int REQUEST_CODE_SETTINGS = 1006;
    /**
     * Keeps the permission dialog from stacking when results arrive more than once within one
     * check round.
     */
    private boolean mIsShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the config is already initialised when the base class
        // sets up the activity.
        AppConfig.getInstance().init(1);
        super.onCreate(savedInstanceState);
    }

    /**
     * Always leaves this activity, whether or not the launch came from a notification, so the
     * splash never stays on the back stack.
     */
    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);

        if (getIntent() != null) {
            boolean isFromMsg = getIntent().getBooleanExtra("bool_isgotomessage", false);
            LogUtil.logDebug("vcLog_push", "111 isFromMsg:" + isFromMsg);
            // When opened from a push message, all notifications are cleared and the original
            // extras are copied so the login screen receives the push data.
            if (isFromMsg) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                intent.putExtras(getIntent().getExtras()); // 传递push信息
            }
        }
        startActivity(intent);

        finish();
        // Passing zero for both animations makes the switch to login appear instant.
        overridePendingTransition(0, 0);
    }

    /**
     * Runtime permissions exist only from Android 6.0, so older devices skip checking and enter
     * directly.
     */
    private void checkPermissions() {
        //6.0+ 一次性申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        } else {
            enterApp();
        }
    }

    /**
     * Can be reached from three paths: no missing permissions, all requested ones granted, or a
     * pre-6.0 device.
     */
    private void enterApp() {

        // This only schedules the launch. The preference write below runs first, about 500 ms
        // before startLoginActivity.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                startLoginActivity();
            }
        }, 500);
        // The country code is 1 when the resolved language is Simplified Chinese and 2 for any
        // other language. It is rewritten on every entry.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (LanguageResolver.resolveLanguage(this.getApplicationContext()) == LanguageResolver.Language.SIMPLIFIED_CHINESE) {
            editor.putInt("country",1);
        } else {
            editor.putInt("country",2);
        }
        // commit writes synchronously, so the value is stored before the delayed login launch
        // reads any preferences.
        editor.commit();
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initData() {
        // The flag becomes true only after the privacy dialog's accept branch, so declining leaves
        // it false and the dialog reappears next launch.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("bool_is_show_privacy", false)) {
            checkPermissions();
        } else {
            showPrivacyDialog();
        }
    }

    @Override
    public void initContent(Bundle savedInstanceState) {

    }

    /**
     * 6.0+检查权限
     */
    private void requestPermissions() {
        // Resetting here lets the permission dialog show again after the user comes back from
        // settings still missing a permission.
        mIsShow = false;
        deniedPermissions.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }
        //没有被授权的权限
        if (deniedPermissions.size() > 0) {
            // For example, if only audio is granted, the request carries just the two storage
            // permissions.
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), REQUEST_CODE_PERMISSIONS);
        } else {
            enterApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {

            // A single denial is enough to stop entry. An empty grantResults means the request
            // was interrupted, and is treated like a denial.
            if (grantResults.length == 0) {
                showPermissionDialog();
                return;
            }
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialog();
                    return;
                }
            }
            enterApp();
        }
    }

    private void showPermissionDialog() {
        if (!mIsShow) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permission_title))
                    .setMessage(getString(R.string.permission_content) + "\n" +
                            getString(R.string.permission_detail2) + "\n" +
                            getString(R.string.permission_detail3) + "\n" +
                            getString(R.string.permission_detail4))
                    .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancelling closes the splash without entering the app.
                            finish();
                        }
                    })
                    .setPositiveButton(getString(R.string.push_setting), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openAppSettings();
                        }
                    }).show();
            mIsShow = true;
        }
    }

    /**
     * Guards against opening the settings page twice before the first one returns.
     */
    private boolean mIsSettings = false;

    private void openAppSettings() {
        if (!mIsSettings) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI opens this app's own details page, where permissions can be toggled.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE_SETTINGS);
            mIsSettings = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SETTINGS) {
            // Returning from settings clears the guard and re-runs the full check, since the
            // result code says nothing about what the user changed.
            mIsSettings = false;
            //检查权限
            requestPermissions();
        }
    }

    /**
     * Builds the consent text with the two policy phrases coloured and clickable, each opening a
     * web page in WebViewActivity.
     */
    private void showPrivacyDialog() {
        String title = getString(R.string.common_user_agree_pracy);
        String content = getString(R.string.common_user_agree_pracy_tips);
        String cancel = getString(R.string.common_agree);
        String ok = getString(R.string.common_disagree);
        String userAgree = getResources().getString(R.string.account_register_user_agreement);
        String privacy = getResources().getString(R.string.account_register_privacy_policy);
        // The span offsets assume both phrases occur verbatim in the tips text of the current
        // locale.
        int indexUserAgree = content.indexOf(userAgree);
        int indexPrivacy = content.indexOf(privacy);

        SpannableString spannableString = new SpannableString(content);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_007AFF)),
                indexUserAgree, indexUserAgree + userAgree.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_007AFF)),
                indexPrivacy, indexPrivacy + privacy.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Tapping a phrase opens the page on top of the splash without closing the consent dialog.
        ClickableSpan agreeSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                final Intent intent = new Intent(SplashActivity.this, WebViewActivity.class);
                intent.putExtra("url", "http://app.example/user_agreement.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Removes the default link underline so the phrase is marked only by its colour.
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(agreeSpan, indexUserAgree, indexUserAgree + userAgree.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                final Intent intent = new Intent(SplashActivity.this, WebViewActivity.class);
                intent.putExtra("url", "http://app.example/privacy_policy.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(privacySpan, indexPrivacy, indexPrivacy + privacy.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The labels are passed with the disagree string before the agree string. The callback
        // below decides the outcome only by the button index.
        createDialogHelper().showSpannableConfirm(title, spannableString, ok, cancel, new DialogBtnClickListener() {
            @Override
            public void onBtnClick(SmartDialog dialog, int btn, Object obj) {
                dialog.dismiss();
                if (btn == 0) {
                    // Index 0 stores the consent flag synchronously and moves on to permission
                    // handling.
                    PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).edit().putBoolean("bool_is_show_privacy", true).commit();
                    checkPermissions();
                } else {
                    // Any other index finishes the activity and kills the whole process, so
                    // nothing in the app runs without consent.
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }

        });
    }

}
