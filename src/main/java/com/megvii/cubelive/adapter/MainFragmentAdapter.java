/*
 * Feeds a fixed list of fragments to a ViewPager through FragmentPagerAdapter, one page per list
 * entry in list order.
 */
package com.megvii.cubelive.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 主页的fragment适配器
 */
public class MainFragmentAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private FragmentManager fragmentManager;

    public MainFragmentAdapter(FragmentManager manager, List<Fragment> list) {
        super(manager);
        fragmentManager = manager;
        fragments = list;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages.
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

}
