/*
 * Hosts a two-page ViewPager, with images at index 0 and videos at index 1, under two tab headers.
 * Tapping a tab only moves the pager, and onPageSelected then highlights the matching tab and
 * broadcasts ACTION_TYPE_CHANGE followed by the image or video action. Whenever the fragment is
 * shown again it returns to the image page, and initViews locks the activity to portrait.
 */
package com.megvii.cubelive.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.MainFragmentAdapter;
import com.megvii.cubelive.util.ClickThrottle;

import java.util.ArrayList;
import java.util.List;

/**
 * 按类型显示的文件管理
 *
 */

public class FileManagerByTypeFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Actions broadcast app-wide on every page switch, so other components can tell which media
     * type is on screen.
     */
    public static final String ACTION_TYPE_CHANGE = "FileManagerByTypeFragment_SET_TYPE_CHANGE_SUCCESS";
    public static final String ACTION_TYPE_IMAGE = "FileManagerByTypeFragment_SET_TYPE_CHANGED_TO_IMAGE";
    public static final String ACTION_TYPE_VIDEO = "FileManagerByTypeFragment_SET_TYPE_CHANGED_TO_VIDEO";

    private ViewPager viewPager;
    private LinearLayout imageTab;
    private LinearLayout videoTab;
    private View imageLine;
    private View videoLine;
    private ImageView imageIcon;
    private ImageView videoIcon;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_manager_by_type, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        imageTab = (LinearLayout) view.findViewById(R.id.ll_image);
        videoTab = (LinearLayout) view.findViewById(R.id.ll_video);
        imageIcon = (ImageView) view.findViewById(R.id.iv_imageManager);
        videoIcon = (ImageView) view.findViewById(R.id.iv_videoManager);
        imageLine = view.findViewById(R.id.v_image_line);
        videoLine = view.findViewById(R.id.v_video_line);

        return view;

    }

    @Override
    protected void initViews() {
        imageTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);

        setupPager();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The order in which fragments are added fixes the page indexes that onClick and switchTab
     * depend on: image at 0, video at 1. The pager adapter is built on this fragment's child
     * fragment manager.
     */
    private void setupPager() {
        viewPager.setOnPageChangeListener(this);
        List<Fragment> fragments = new ArrayList<>(2);
        FileImageFragment imageFragment = new FileImageFragment();
        FileVideoFragment videoFragment = new FileVideoFragment();
        fragments.add(imageFragment);
        fragments.add(videoFragment);
        FragmentManager fm = getChildFragmentManager();
        MainFragmentAdapter adapter = new MainFragmentAdapter(fm, fragments);
        viewPager.setAdapter(adapter);
    }

    private static void broadcastTypeChange() {
        Intent intent = new Intent();
        intent.setAction(ACTION_TYPE_CHANGE);
        MyApplication.app.sendBroadcast(intent);
    }

    private static void broadcastTypeImage() {
        Intent intent = new Intent();
        intent.setAction(ACTION_TYPE_IMAGE);
        MyApplication.app.sendBroadcast(intent);
    }

    private static void broadcastTypeVideo() {
        Intent intent = new Intent();
        intent.setAction(ACTION_TYPE_VIDEO);
        MyApplication.app.sendBroadcast(intent);
    }


    /**
     * Each tab has a reset and an activate state, which swap the icon drawable and set the
     * underline to white or to the primary colour.
     */
    void resetImageTab() {
        imageIcon.setBackgroundResource(R.drawable.file_picture);
        imageLine.setBackgroundColor(Color.WHITE);
    }

    void activateImageTab() {
        imageIcon.setBackgroundResource(R.drawable.file_picture2);
        imageLine.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
    }

    void resetVideoTab() {
        videoIcon.setBackgroundResource(R.drawable.file_playback);
        videoLine.setBackgroundColor(Color.WHITE);
    }

    void activateVideoTab() {
        videoIcon.setBackgroundResource(R.drawable.file_playback2);
        videoLine.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
    }

    /**
     * The tab highlight is updated before ACTION_TYPE_CHANGE and then the type-specific action are
     * sent.
     */
    private void selectImageTab() {
        activateImageTab();
        resetVideoTab();

        broadcastTypeChange();
        broadcastTypeImage();
    }

    private void selectVideoTab() {
        resetImageTab();
        activateVideoTab();

        broadcastTypeChange();
        broadcastTypeVideo();
    }

    @Override
    public void onClick(View v) {
        if (ClickThrottle.isRapidClick()) {
            return;
        }

        // Clicks on any other view id fall through and do nothing.
        switch (v.getId()) {
            case R.id.ll_image:
                viewPager.setCurrentItem(0);
                break;
            case R.id.ll_video:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        switchTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Positions other than 0 and 1 are ignored.
     */
    private void switchTab(int position) {
        switch (position) {
            case 0:
                selectImageTab();
                break;
            case 1:
                selectVideoTab();
                break;
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the fragment is shown on another page, moving to page 0 fires onPageSelected and
        // with it the full broadcast pair. When page 0 is already current, no page event fires, so
        // only the image action is sent again.
        if (!hidden) {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            } else {
                // 按类型显示页面，始终显示图片页面
                broadcastTypeImage();
            }
        }
        super.onHiddenChanged(hidden);
    }
}
