/*
 * Shows the settings screen from which the user opens the language, about, FAQ and help pages,
 * goes back, or logs out. createView inflates the layout, stores the views and hides the host
 * MainActivity's bottom tab bar; initViews then wires the click listeners and sets the title.
 * Every click goes through onClick, which ignores rapid repeats and dispatches on the view id.
 * Logging out, after the user confirms, clears stored account and login values and calls
 * AppHelper.logout.
 */
package com.megvii.cubelive.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.AboutActivity;
import com.megvii.cubelive.activity.LanguageActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.WebViewActivity;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.prefs.UserPreferences;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
    private final int pageType = 1;
    private LinearLayout languageLayout; //系统语言
    private LinearLayout aboutLayout; //关于
    private LinearLayout faqLayout; //常见问题
    private LinearLayout helpLayout; //帮助
    private TextView titleView;
    private ImageView backButton, rightBackIcon;
    private TextView logoutView;
    private SharedPreferences preferences;

    /**
     * Every field used here is assigned in createView, so this must run after it; the right-hand
     * back icon is hidden so only the left one works.
     */
    private void setListeners(){
        rightBackIcon.setVisibility(View.GONE); // 不需要第二个返回键
        languageLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        faqLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        logoutView.setOnClickListener(this);
    }
    @Override
    protected void initViews() {
        // Depends on the views found in createView, and on the activity field of BaseFragment
        // being set, for the default preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        setListeners();
        backButton.setImageResource(R.drawable.top_back_left_selector); // 左返回按钮
        titleView.setText(R.string.my_system_set);
        preferences.getBoolean("isNewVersion",false);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onClick(View v) {
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()){
            //语言
            case R.id.rl_system_setting:
               openActivity(LanguageActivity.class);
                break;
            //关于
            case R.id.rl_about:
                openActivity(AboutActivity.class);
                break;
            //常见问题
            case R.id.ll_setting_faq:
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", "http://app.product.example/faq.html");
                startActivity(intent);
                break;
            //帮助
            case R.id.ll_setting_help:
                Intent intent1 = new Intent(getActivity(), WebViewActivity.class);
                intent1.putExtra("url", "http://app.product.example/help.html");
                startActivity(intent1);
                break;
            case R.id.iv_left_back:
                // Back is handled by passing KEYCODE_BACK and a null event to the host activity's
                // onKeyDown, so the host must accept a null KeyEvent.
                getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
                break;
            case R.id.tv_logout:
                new AlertDialog.Builder(getActivity()).setMessage(getText(R.string.my_system_set_logout_tip))
                        .setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Seven keys are removed, each with its own edit and commit, so
                                // each removal is written synchronously before the next; the
                                // dialog is dismissed only after all clearing and AppHelper.logout
                                // have run.
                                preferences.edit().remove("user_id").commit();
                                preferences.edit().remove("cid").commit();
                                preferences.edit().remove("account").commit();
                                preferences.edit().remove("password").commit();
                                preferences.edit().remove("isLogin").commit();
                                preferences.edit().remove("thirdPartyLogin").commit();
                                preferences.edit().remove("thirdPartyName").commit();
                                // After the stored keys are gone, the token is blanked and the
                                // user account is replaced with a fixed marker value before
                                // AppHelper.logout is called.
                                MyApplication.token = "";
                                UserPreferences.getInstance().setUserAccount("sharedpreference_logout");
                                AppHelper.logout(getContext());
                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create().show();
                break;
        }
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            MainActivity activity = (MainActivity) getActivity();
            activity.bottomTabLayout.setVisibility(View.GONE);
        }
    }
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be MainActivity, or this cast throws; the tab bar is hidden before
        // inflating so it stays hidden on this screen.
        MainActivity activity = (MainActivity) getActivity();
        activity.bottomTabLayout.setVisibility(View.GONE);
        View mInflate = inflater.inflate(R.layout.fragment_setting, container, false);
        languageLayout = mInflate.findViewById(R.id.rl_system_setting);
        aboutLayout = mInflate.findViewById(R.id.rl_about);
        faqLayout = mInflate.findViewById(R.id.ll_setting_faq);
        helpLayout = mInflate.findViewById(R.id.ll_setting_help);
        backButton = mInflate.findViewById(R.id.iv_left_back);
        rightBackIcon = mInflate.findViewById(R.id.iv_right_back);
        titleView = mInflate.findViewById(R.id.tv_top_title);
        logoutView = mInflate.findViewById(R.id.tv_logout);

        return mInflate;
    }

    private void openActivity(Class activity) {
        Intent requestAddVoiceData = new Intent(getActivity(), activity);
        startActivity(requestAddVoiceData);
    }

}
