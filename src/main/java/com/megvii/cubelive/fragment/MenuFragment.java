/*
 * Builds the side navigation list of eight entries and turns row clicks into
 * MainActivity.switchPage calls. The icon set is chosen by the "isLogin" flag in the default
 * SharedPreferences. selectedIndex records the checked row and outlives view recreation: initViews
 * restores it or defaults to row 1. The public select and refresh methods let other code move the
 * check and switch pages directly. Each of them casts the activity field to MainActivity.
 */
package com.megvii.cubelive.fragment;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.adapter.MenuAdapter;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.model.MenuModel;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * 选中项
     */
    private int selectedIndex = -1;
    /**
     * 标题集合
     */
    private String[] navTitles;
    /**
     * icon　集合
     */
    private TypedArray navIcons;
    /**
     * 模型集合
     */
    private List<MenuModel> menuModels;
    private ListView listView;
    private MenuAdapter menuAdapter;
    private boolean isLoggedIn = false;
    private SharedPreferences sp;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        listView = (ListView) view.findViewById(R.id.listview_left_menu);
        return view;
    }

    @Override
    protected void initViews() {
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read only in initViews, so a later login change shows in the icons only after the views
        // are built again.
        isLoggedIn = sp.getBoolean("isLogin", false);
        menuModels = new ArrayList<>(8);
        if (isLoggedIn) {
            // Both branches load the same titles; only the icon array depends on the login flag.
            navTitles = getResources().getStringArray(
                    R.array.nav_drawer_items);
            navIcons = getResources().obtainTypedArray(
                    R.array.nav_drawer_icons);
        } else {
            navTitles = getResources().getStringArray(
                    R.array.nav_drawer_items);
            navIcons = getResources().obtainTypedArray(
                    R.array.nav_drawer_icons_not_login);
        }
        // Reads exactly indices 0 to 7, so both arrays need at least eight entries; an icon
        // without a resource gives -1.
        menuModels.add(new MenuModel(navTitles[0], navIcons.getResourceId(0, -1)));
        menuModels.add(new MenuModel(navTitles[1], navIcons.getResourceId(1, -1)));
        menuModels.add(new MenuModel(navTitles[2], navIcons.getResourceId(2, -1)));
        menuModels.add(new MenuModel(navTitles[3], navIcons.getResourceId(3, -1)));
        menuModels.add(new MenuModel(navTitles[4], navIcons.getResourceId(4, -1)));
        menuModels.add(new MenuModel(navTitles[5], navIcons.getResourceId(5, -1)));
        menuModels.add(new MenuModel(navTitles[6], navIcons.getResourceId(6, -1)));
        menuModels.add(new MenuModel(navTitles[7], navIcons.getResourceId(7, -1)));
        // 最后别忘了 recycle
        navIcons.recycle();
        menuAdapter = new MenuAdapter(getActivity(), menuModels);
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(this);
        /**
         * 已有选中项则恢复，否则默认选中第 1 项
         */
        if (selectedIndex != -1) {
            listView.setItemChecked(selectedIndex, true);
            listView.setSelection(selectedIndex);
        } else {
            // On a first build with nothing selected, row 1 is checked, but no page switch is
            // requested here.
            selectedIndex = 1;
            listView.setItemChecked(1, true);
            listView.setSelection(1);
        }
    }

    /**
     * Checks row 1, requests page 1 and locks the activity to portrait.
     */
    public void selectDefaultItem() {
        listView.setItemChecked(1, true);
        listView.setSelection(1);
        selectedIndex = 1;
        ((MainActivity) activity).switchPage(1);
        // 锁定竖屏
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Checks row 2 but requests page 10, while refreshSecondItem checks the same row and requests
     * page 2.
     */
    public void selectSecondItem() {
        listView.setItemChecked(2, true);
        listView.setSelection(2);
        selectedIndex = 2;
        ((MainActivity) activity).switchPage(10);
    }

    public void selectThirdItem() {
        listView.setItemChecked(3, true);
        listView.setSelection(3);
        selectedIndex = 3;
        ((MainActivity) activity).switchPage(3);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ClickThrottle.isRapidClick()) return;//忽略快速重复点击
        // 重复点击当前项
        if (selectedIndex == position) {
            ((MainActivity) activity).toggleSlidingMenu();
            return;
        }
        // Row 0 while logged out still requests page 0 but puts the check back on the previous row
        // and leaves selectedIndex unchanged. For example, with row 3 selected, tapping row 0
        // switches to page 0 while row 3 stays checked. A later tap on row 3 then counts as a
        // repeat click.
        if (position == 0 && (!isLoggedIn)){
            listView.setItemChecked(selectedIndex, true);
            listView.setSelection(selectedIndex);
            ((MainActivity) activity).switchPage(position);
        } else {
            // Otherwise the checked row, the requested page and selectedIndex all follow the
            // clicked position.
            listView.setItemChecked(position, true);
            listView.setSelection(position);
            ((MainActivity) activity).switchPage(position);
            selectedIndex = position;
        }
    }

    public void refreshSecondItem() {
        // The null check allows a call before the views exist; selectedIndex is still set, so a
        // later initViews restores row 2.
        if (listView != null) {
            listView.setItemChecked(2, true);
            listView.setSelection(2);
        }
        selectedIndex = 2;
        ((MainActivity) activity).switchPage(2);
    }
}
