/*
 * Shows a swipeable gallery of image files whose paths arrive in the launching Intent, with a page
 * counter and a time label for each image, and lets the user delete the current file. initContent
 * reads the extras, builds the pager and wires the views, and the page listener keeps the portrait
 * and landscape labels in step with the selected page. Orientation changes swap between a portrait
 * layout with title and bottom bars and a fullscreen landscape layout with its own title row.
 * Deleting removes the file from disk and from imageUrls, sends a broadcast, and rebuilds the
 * adapter so the pager shows the shorter list.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.fragment.ImageDetailFragment;
import com.megvii.cubelive.view.HackyViewPager;

import java.io.File;
import java.util.ArrayList;

public class ImagePagerActivity extends BaseActivity implements View.OnClickListener {
    private static final String SAVED_POSITION_KEY = "STATE_POSITION";
    public static final String EXTRA_IMAGE_INDEX = "image_index";
    public static final String EXTRA_IMAGE_URLS = "image_urls";
    /**
     * When true, the counter, the bottom bar and the landscape delete icon are hidden, both at
     * start and after returning to portrait.
     */
    public static final String EXTRA_IS_FROM_MSG = "isfrom_msg";
    private ArrayList<String> imageUrls;
    private HackyViewPager viewPager;
    private TextView indicator;
    private TextView landIndicator;
    private TextView timeText;
    private ImageView landBackButton;
    private ImageView landDeleteButton;
    private TextView landTimeText;
    /**
     * Page to open first. It comes from the Intent and is replaced by the saved position when the
     * activity is recreated.
     */
    private int imageIndex;
    private ImageView backButton;
    private LinearLayout deleteLayout;
    private RelativeLayout titleLayout;
    private RelativeLayout bottomLayout;
    private LinearLayout landShareLayout;
    private LinearLayout landDeleteLayout;
    private LinearLayout landModeLayout;
    private LinearLayout landTitleLayout;
    /**
     * Replaced by a new instance after each deletion.
     */
    private ImagePagerAdapter pagerAdapter;
    /**
     * Time labels read by the same index as imageUrls, so the list needs at least as many entries
     * as there are images.
     */
    private ArrayList<String> timeList;
    public boolean isFromMessage=false;

    // Notifies listeners that a media file has been deleted.
    private static void sendDeleteBroadcast() {
        // Receivers match on this action string alone, so it must stay identical to what they
        // register for.
        Intent intent = new Intent();
        intent.setAction("MP4PlayActivity_DEL_VIDEO_SUCCESS");
        MyApplication.app.sendBroadcast(intent);
    }

    /**
     * Switches to the landscape form: it hides the portrait title and bottom bars, shows the
     * landscape title row, goes fullscreen and pins the counter to the bottom of its parent.
     */
    private void switchToLandscape() {
        titleLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        landTitleLayout.setVisibility(View.VISIBLE);
        MyApplication.setFullscreen(this, true);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        // The one-argument addRule turns the bottom alignment on.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        indicator.setLayoutParams(lp);
    }

    /**
     * Switches back to the portrait form. isFromMessage is checked again so the bottom bar, which
     * the landscape form hid, only returns when deletion is offered.
     */
    private void switchToPortrait() {
        titleLayout.setVisibility(View.VISIBLE);
        landModeLayout.setVisibility(View.GONE);
        landTitleLayout.setVisibility(View.GONE);
        if(isFromMessage){
            indicator.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            landIndicator.setVisibility(View.GONE);
            landDeleteButton.setVisibility(View.INVISIBLE);
        }else{
            bottomLayout.setVisibility(View.VISIBLE);
        }
        MyApplication.setFullscreen(this, false);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        // A subject of 0 clears the bottom alignment that the landscape form added.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        indicator.setLayoutParams(lp);
    }

    // Makes the status bar translucent and draws a colored view behind it.
    private void setTranslucentStatusBar() {
        // Android accepts window features only before the content view is set, so this has to run
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup contentFrameLayout = (ViewGroup) getWindow().getDecorView();
            View tempView = new View(getWindow().getContext());
            // The added view is as tall as the status bar, pinned to the top of the decor view and
            // filled with the activity background color, so it shows through the translucent bar.
            int statusBarHeight = getStatusBarHeight(getWindow().getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
            layoutParams.gravity = Gravity.TOP;
            tempView.setLayoutParams(layoutParams);
            tempView.setBackgroundColor(getResources().getColor(R.color.activity_bg));
            contentFrameLayout.addView(tempView);
        }
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.image_detail_pager);
        imageIndex = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
        timeList = getIntent().getStringArrayListExtra("timeList");
        imageUrls=getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
        isFromMessage = getIntent().getBooleanExtra(EXTRA_IS_FROM_MSG,false);
        viewPager = (HackyViewPager) findViewById(R.id.pager);
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        indicator = (TextView) findViewById(R.id.indicator);
        landIndicator = (TextView) findViewById(R.id.indicator_land);
        // The counter starts at page 1 of the list size. The page listener replaces it if the
        // pager opens on another page.
        final String text = getString(R.string.viewpager_indicator, 1, imageUrls.size());
        timeText = (TextView) findViewById(R.id.tv_time);
        landTimeText = (TextView) findViewById(R.id.tv_time_land);
        setIndicatorText(text);
        // Entry 0 is read without a check, so the time list must not be empty.
        setTimeText(timeList.get(0));
        // The listener is added before setCurrentItem. Opening on a nonzero index therefore fires
        // onPageSelected, and both labels match that page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int pos) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pos) {
                // The counter is one-based: selecting page 0 of 5 formats the string with 1 and 5.
                final String text = getString(R.string.viewpager_indicator, pos + 1, imageUrls.size());
                setIndicatorText(text);
                setTimeText(timeList.get(pos));
            }
        });
        // After recreation the saved position takes priority over the Intent index.
        if (savedInstanceState != null) {
            imageIndex = savedInstanceState.getInt(SAVED_POSITION_KEY);
        }
        viewPager.setCurrentItem(imageIndex);
        backButton = (ImageView) findViewById(R.id.iv_left_back);
        backButton.setImageResource(R.drawable.top_back_left_selector);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without calling setResult, so this path returns no returnImageDetail
                // extra, unlike onBackPressed.
                ImagePagerActivity.this.finish();
            }
        });
        landBackButton = (ImageView) findViewById(R.id.iv_left_back_land);
        landDeleteButton = (ImageView) findViewById(R.id.land_img_del_photo);
        deleteLayout = (LinearLayout) findViewById(R.id.ll_del_photo);
        titleLayout = (RelativeLayout) findViewById(R.id.image_title);
        bottomLayout = (RelativeLayout) findViewById(R.id.fl_bottom);
        landShareLayout = (LinearLayout) findViewById(R.id.land_ll_share_photo);
        landDeleteLayout = (LinearLayout) findViewById(R.id.land_ll_del_photo);
        // This must come after the lookups above, because it uses bottomLayout and
        // landDeleteButton.
        if(isFromMessage){
            indicator.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            landIndicator.setVisibility(View.GONE);
            landDeleteButton.setVisibility(View.INVISIBLE);
        }
        landModeLayout = (LinearLayout) findViewById(R.id.land_fl_mode_change);
        landTitleLayout = (LinearLayout) findViewById(R.id.ll_title_land);
        deleteLayout.setOnClickListener(this);
        landShareLayout.setOnClickListener(this);
        landDeleteLayout.setOnClickListener(this);
        // onConfigurationChanged is not called at creation, so an activity that starts in
        // landscape applies the landscape form here.
        if (isLandscape()) {
            titleLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            landTitleLayout.setVisibility(View.VISIBLE);
            MyApplication.setFullscreen(this, true);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            indicator.setLayoutParams(lp);
        }
    }

    @Override
    public void initViews() {
    }

    /**
     * Returns true only when the current configuration is landscape. It starts nothing itself.
     */
    public boolean isLandscape() {
        int ori = getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void initData() {
        // Both views are looked up in initContent, so this has to run after it or the fields are
        // still null.
        landBackButton.setOnClickListener(this);
        landDeleteButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // The caller can recognise a normal return from this viewer by RESULT_OK with the
        // returnImageDetail extra.
        Intent intent = new Intent();
        intent.putExtra("returnImageDetail", true);
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The throttle check covers every id handled below, including the one that opens the
        // delete dialog.
        if (ClickThrottle.isRapidClick()) return;
        switch (v.getId()) {
            case R.id.iv_left_back_land:
                // The landscape back icon does not close the viewer. It only requests portrait
                // orientation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case R.id.ll_del_photo:
            case R.id.land_img_del_photo:
            case R.id.land_ll_del_photo:
                new AlertDialog.Builder(ImagePagerActivity.this).setMessage(R.string.my_file_management_delect_tip)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                // The position is read when OK is pressed, so it names the page
                                // showing at confirmation, not the page showing when the dialog
                                // opened.
                                int position = viewPager.getCurrentItem();
                                String parentPath = imageUrls.get(position);
                                if (parentPath != null) {
                                    deleteImageFile(parentPath);
                                    sendDeleteBroadcast();
                                    // remove(Object) drops the first entry equal to the path. That
                                    // is the current entry unless the same path appears at an
                                    // earlier index.
                                    imageUrls.remove(parentPath);
                                    timeList.remove(position);

                                    // Deleting the last remaining image closes the viewer instead
                                    // of leaving an empty pager.
                                    if (imageUrls.size() == 0) {
                                        ImagePagerActivity.this.finish();
                                        return;
                                    }

                                    // A fresh adapter makes the pager drop its existing fragments
                                    // and build pages again from the shortened list.
                                    pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
                                    viewPager.setAdapter(pagerAdapter);
                                    // Example: with 3 images, deleting position 2 leaves size 2,
                                    // so the counter gets 2 and 2 and the pager moves to index 1.
                                    // Deleting position 0 of 3 stays at index 0, which now shows
                                    // the former second image, and the counter gets 1 and 2.
                                    if (position == imageUrls.size()) {
                                        final String text = getString(R.string.viewpager_indicator, position, imageUrls.size());
                                        setIndicatorText(text);
                                        viewPager.setCurrentItem(position - 1);
                                    } else {
                                        final String text = getString(R.string.viewpager_indicator, (position + 1), imageUrls.size());
                                        setIndicatorText(text);
                                        viewPager.setCurrentItem(position);
                                    }
                                    setTimeText(timeList.get(viewPager.getCurrentItem()));

                                }
                                d.dismiss();
                            }
                        }).setNegativeButton(R.string.common_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                d.dismiss();
                            }
                        }).show();
                break;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only landscape is singled out. Every other orientation gets the portrait form.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switchToLandscape();
        } else {
            switchToPortrait();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in initContent as the starting page.
        outState.putInt(SAVED_POSITION_KEY, viewPager.getCurrentItem());
    }

    /**
     * Both counters are written so the layout for either orientation already shows the current
     * value when it becomes visible.
     */
    private void setIndicatorText(String text) {
        indicator.setText(text);
        landIndicator.setText(text);
    }

    private void setTimeText(String text) {
        timeText.setText(text);
        landTimeText.setText(text);
    }

    private static void deleteImageFile(String parentPath) {
        File deleteFilePath = new File(parentPath);
        // The boolean from delete is ignored. A failed delete still removes the list entry and
        // sends the broadcast.
        deleteFilePath.delete();
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            // A missing list yields zero pages.
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its own fragment built from the path at that index.
            // FragmentStatePagerAdapter may destroy and rebuild these fragments as the user
            // swipes.
            String url = imageUrls.get(position);
            return ImageDetailFragment.newInstance(url);
        }
    }

}
