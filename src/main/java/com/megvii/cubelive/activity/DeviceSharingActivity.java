/*
 * Shows two tabs, the user's own devices and devices shared to the user, each as a fragment in
 * fl_share_container. initViews adds a ShareMyDevFragment under the tag MY_DEVICE. Tab clicks call
 * selectTab, which looks fragments up by their TAB_TAGS tag, adds any that are missing and hides
 * the previous one, so each tab's fragment is created once and then kept. The int extra read in
 * initContent is used only as the badge's visibility, so initContent must run before initViews.
 */
package com.megvii.cubelive.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.megvii.cubelive.R;
import com.megvii.cubelive.fragment.ShareMyDevFragment;
import com.megvii.cubelive.fragment.ShareToMyDevFragment;
import com.megvii.cubelive.util.FragmentSwitcher;
import com.megvii.cubelive.view.TitleBarViews;

/**
 * 设备共享管理活动 <br/>
 * 包括我的设备和分享给我的设备两个标签
 *
 */
public class DeviceSharingActivity extends BaseActivity implements View.OnClickListener {

    private FrameLayout myDeviceTab;// 我的设备标签按钮
    private FrameLayout sharedToMeTab;// 分享给我的设备标签按钮
    private TextView myDeviceText;// 我的设备标签
    private TextView sharedToMeText;// 分享给我的设备标签
    private TextView hasShareBadge;// 提醒小图标
    private View myDeviceLine;// 我的设备标签 指示下划线
    private View sharedToMeLine;// 分享给我的设备标签 指示下划线

    private FragmentSwitcher fragmentSwitcher;
    /**
     * Indexed by the tab constants, so index 0 is MY_DEVICE and index 1 is MYSHARE_DEVICE. These
     * are the transaction tags used to find each fragment again.
     */
    private static final String[] TAB_TAGS = new String[]{
            "MY_DEVICE", "MYSHARE_DEVICE"
    };
    private final int TAB_MY_DEVICE = 0;// 我的设备
    private final int TAB_SHARED_TO_ME = 1;// 分享给我的设备
    private int currentTab = 0;// 当前显示的标签

    /**
     * The fragment now on screen. selectTab hides it before showing the next one, so it must
     * always point at an added fragment.
     */
    private Fragment currentFragment;
    private int initialTab = 0;

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_sharing);

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, and 0 is View.VISIBLE, so the badge shows
        // unless the caller passes another visibility value.
        if (extras != null) {
            initialTab = extras.getInt("str_data_req_content");
        }
    }


    /**
     * 处理标签按钮点击事件
     *
     * @param index 标签下标
     */
    private void selectTab(int index) {
        currentTab = index;
        updateTabStyle(index);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Looking the fragment up by tag first lets repeated clicks reuse it instead of adding a
        // duplicate.
        Fragment fragment = fm.findFragmentByTag(TAB_TAGS[index]);
        if (fragment == null) {
            switch (index) {
                case TAB_MY_DEVICE:
                    fragment = new ShareMyDevFragment();
                    break;
                case TAB_SHARED_TO_ME:
                    fragment = new ShareToMyDevFragment();
                    break;
            }
            if (!fragment.isAdded()) {
                // commitAllowingStateLoss lets the switch go through even after the state has been
                // saved, though the change may then be lost on restore.
                transaction.hide(currentFragment).add(R.id.fl_share_container, fragment,
                        TAB_TAGS[index]).commitAllowingStateLoss();
            } else {
                transaction.hide(currentFragment).show(fragment).commitAllowingStateLoss();
            }
        } else {
            // Reselecting the current tab hides and shows the same fragment in one transaction,
            // which leaves it visible.
            if (fragment.isAdded()) {
                transaction.hide(currentFragment).show(fragment).commitAllowingStateLoss();
            }
        }
        currentFragment = fragment;
    }

    /**
     * 更新标签的显示样式
     *
     * @param index 标签下标
     */
    private void updateTabStyle(int index) {
        // The selected tab gets white text and its underline. The other tab gets color_BABABB text
        // and loses its underline.
        if (index == TAB_SHARED_TO_ME) {
            myDeviceText.setTextColor(getResources().getColor(
                    R.color.color_BABABB));
            sharedToMeText.setTextColor(getResources().getColor(R.color.white));
            myDeviceLine.setVisibility(View.GONE);
            sharedToMeLine.setVisibility(View.VISIBLE);
        } else {
            sharedToMeText.setTextColor(getResources().getColor(
                    R.color.color_BABABB));
            myDeviceText.setTextColor(getResources().getColor(R.color.white));
            sharedToMeLine.setVisibility(View.GONE);
            myDeviceLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initViews() {
        TitleBarViews.getTopTitle(this).setText(R.string.my_device_share);
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);
        myDeviceTab = (FrameLayout) findViewById(R.id.fl_share_mydevice);
        sharedToMeTab = (FrameLayout) findViewById(R.id.fl_share_mydevice_to);
        myDeviceText = (TextView) findViewById(R.id.tv_share_mydevice);
        sharedToMeText = (TextView) findViewById(R.id.tv_share_mydevice_to);
        hasShareBadge = (TextView) findViewById(R.id.tv_has_share);
        myDeviceLine = findViewById(R.id.view_share_mydevice_bottom);
        sharedToMeLine = findViewById(R.id.view_share_mydevice_bottom_to);

        setHasShareVisible(initialTab);
        currentTab = TAB_MY_DEVICE;
        updateTabStyle(currentTab);
        // The first fragment is added under the MY_DEVICE tag, so the first
        // selectTab(TAB_MY_DEVICE) finds it rather than creating a second one.
        currentFragment = new ShareMyDevFragment();
        fragmentSwitcher = new FragmentSwitcher(getSupportFragmentManager(), R.id.fl_share_container);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_share_container, currentFragment, TAB_TAGS[currentTab]);
        transaction.commit();
    }

    @Override
    public void initData() {
        myDeviceTab.setOnClickListener(this);
        sharedToMeTab.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_share_mydevice_to:// 分享给我的
                selectTab(TAB_SHARED_TO_ME);
                break;
            case R.id.fl_share_mydevice:// 我的设备
                selectTab(TAB_MY_DEVICE);
                break;
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. The argument goes straight to
     * setVisibility, so it must be View.VISIBLE, INVISIBLE or GONE.
     */
    public void setHasShareVisible(final int isVisible) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hasShareBadge.setVisibility(isVisible);
            }
        });
    }

}
