/*
 * Hosts the phone and email registration pages in a ViewPager and closes itself when a
 * registration-success broadcast arrives. onCreate must keep its order. The window feature and
 * translucent status bar are set before setContentView, and views are looked up after it.
 * initPages builds the fragment list before setupAdapter hands it to the pager adapter, starts
 * listening for the success action and locks portrait orientation. A flag records the receiver's
 * registration so that onDestroy unregisters it only if it was registered.
 */
package com.megvii.cubelive.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.MainFragmentAdapter;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.fragment.EmailFragment;
import com.megvii.cubelive.fragment.PhoneFragment;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private FragmentManager fragmentManager;
    private ImageView backButton;
    private List<Fragment> fragments;
    private ViewPager viewPager;
    private PhoneFragment phoneFragment;
    private EmailFragment emailFragment;
    /**
     * The receiver finishes this screen only for a broadcast carrying exactly this action string.
     */
    private String registerSuccessAction = "RRGISTER_SUCCESS";
    /**
     * Tracks whether registerSuccessReceiver is registered, because unregisterReceiver throws for
     * a receiver that is not registered.
     */
    private boolean receiverRegistered = false;

    @Override
    public void onClick(View v) {
        if (ClickThrottle.isRapidClick()) return;
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since requestWindowFeature fails once content has been
        // added.
        setupStatusBarPadding();
        setContentView(R.layout.activity_register);

        findBackButton();
        setBackClick();

        initPages();
        setupAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(registerSuccessReceiver);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the page shown in step with the page the user swiped to.
        showPage(position);
    }

    /**
     * Only positions 0 (phone) and 1 (email) exist; any other value is ignored.
     */
    private void showPage(int position) {
        switch (position) {
            case 0:
                showPhonePage();
                break;
            case 1:
                showEmailPage();
                break;
        }
    }

    private void setupAdapter() {
        fragmentManager = getSupportFragmentManager();
        MainFragmentAdapter adapter = new MainFragmentAdapter(fragmentManager, fragments);
        viewPager.setAdapter(adapter);
        showPhonePage();
        listenRegisterSuccess();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void initPages() {
        viewPager = findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);

        fragments = new ArrayList<>();
        phoneFragment = new PhoneFragment();
        // Each fragment gets this activity as its host before it is added. The list order sets the
        // page indices: phone at 0, email at 1.
        phoneFragment.setRegisterActivity(this);
        emailFragment = new EmailFragment();
        emailFragment.setRegisterActivity(this);
        fragments.add(phoneFragment);
        fragments.add(emailFragment);
    }

    private void setupStatusBarPadding() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // On KitKat and later the status bar is made translucent. A view with the status bar's
        // height and the activity background colour is added at the top of the decor view to fill
        // the space behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup contentParent = (ViewGroup) getWindow().getDecorView();
            View statusBarView = new View(getWindow().getContext());
            int statusBarHeight = BaseActivity.getStatusBarHeight(getWindow().getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            params.gravity = Gravity.TOP;
            statusBarView.setLayoutParams(params);
            statusBarView.setBackgroundColor(getResources().getColor(R.color.activity_bg));
            contentParent.addView(statusBarView);
        }
    }

    public void findBackButton() {
        backButton = findViewById(R.id.iv_left_back);
    }

    public void listenRegisterSuccess() {
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(registerSuccessAction);
        registerReceiver(registerSuccessReceiver, filter);
    }

    public void setBackClick() {
        backButton.setImageResource(R.drawable.top_back_left_selector);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Created as a field initializer, so it already exists when listenRegisterSuccess registers
     * it.
     */
    private BroadcastReceiver registerSuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the registration-success action finishes the screen; the filter already limits
            // deliveries to that action.
            if (action.equals(registerSuccessAction)) {
                finish();
            }
        }
    };

    public void showEmailPage() {
        viewPager.setCurrentItem(1);
    }

    public void showPhonePage() {
        viewPager.setCurrentItem(0);
    }
}
