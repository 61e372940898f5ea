/*
 * Switches which fragment is visible in one container by adding each fragment once under a string
 * tag and then toggling show and hide. addFragment must register a tag before showFragment can
 * display it. The tag map, together with the current fragment and tag, is the state the two
 * methods share.
 */
package com.megvii.cubelive.util;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 切换fragment
 */
public class FragmentSwitcher {
    private FragmentManager fragmentManager;
    private Map<String,Fragment> fragments;
    private int containerId;
    private Fragment currentFragment;
    private String currentTag;

    public FragmentSwitcher(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.fragments = new HashMap<>();
    }

    /**
     * 添加fragment
     */
    public void addFragment(String tag,Fragment fragment) {
        if (fragment == null || TextUtils.isEmpty(tag))
            return;

        // A duplicate tag is ignored, so the first fragment registered under a tag is the one
        // kept.
        if (fragments.containsKey(tag)){
            return;
        }

        FragmentTransaction fts = fragmentManager.beginTransaction();
        fragments.put(tag,fragment);
        fts.add(containerId, fragment);
        fts.commitAllowingStateLoss();
    }

    /**
     * 显示fragment
     * @param tag
     */
    public void showFragment(String tag) {
        if (TextUtils.isEmpty(tag))
            return;
        if (!fragments.containsKey(tag))
            return;

        // On the first show nothing is current yet, so every registered fragment except the target
        // is hidden, leaving exactly one visible.
        if (currentFragment == null) {
            FragmentTransaction fts = fragmentManager.beginTransaction();
            Iterator<String> keyItr = fragments.keySet().iterator();
            String key;
            while (keyItr.hasNext()) {
                key = keyItr.next();
                if (tag.equals(key)) {
                    fts.show(fragments.get(key));
                    currentFragment = fragments.get(key);
                } else {
                    fts.hide(fragments.get(key));
                }
            }
            fts.commitAllowingStateLoss();
            currentFragment = fragments.get(tag);
            currentTag = tag;
        } else {

            // Showing the tag that is already current does nothing.
            if (tag.equals(currentTag)) {
                return;
            }
            FragmentTransaction fts = fragmentManager.beginTransaction();
            Fragment fragment = fragments.get(tag);
            // Later switches only hide the previous fragment and show the new one, and this path
            // uses commit rather than commitAllowingStateLoss.
            fts.hide(currentFragment).show(fragment).commit();
            currentFragment = fragment;
            currentTag = tag;
        }
    }

    public void clear() {
        if (fragments != null) {
            // Only the tag map is emptied; added fragments stay in the FragmentManager, and
            // currentFragment and currentTag keep their values.
            fragments.clear();
        }
    }
}
