/*
 * Draws the main screen's bottom navigation bar and routes taps to pages of MainActivity. Tab data
 * (tag, title, icons, selected flag) lives in TabInfo objects keyed by tag. rebuildTabs turns them
 * into views on construction and again on every measure pass, refreshing the tag-to-view maps each
 * time. selectTab and resetTabs recolor those views and flip the flags. The message tab also
 * carries a red-dot badge whose visibility is persisted in UserPreferences.
 */
package com.megvii.cubelive.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.megvii.cubelive.util.DensityUtil;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.util.FragmentSwitcher;
import com.megvii.cubelive.prefs.UserPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ButtomTabLayout extends LinearLayout implements View.OnClickListener {

    /*
     * 未选中状态的图标
     */
    private static int[] iconsNormal = new int[]{
            R.drawable.buttom_device,
            R.drawable.buttom_intellect,
            R.drawable.buttom_mine};

    /*
     * 选中状态的图标
     */
    private static int[] iconsSelected = new int[]{
            R.drawable.buttom_device_s,
            R.drawable.buttom_intellect_s,
            R.drawable.buttom_mine_s};

    private final String tag = ButtomTabLayout.class.getSimpleName();

    /*
     * tab的图标
     */
    private Map<String, ImageView> tabIcons = new HashMap<String, ImageView>();

    /*
     * tab的文字
     */
    private Map<String, TextView> tabTexts = new HashMap<String, TextView>();

    /*
     * tab的相关信息
     */
    private Map<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();

    /*
     * fragment是否被初始化
     */
    private Boolean initialized = false;

    /*
     * Fragment切换控制
     */
    private FragmentSwitcher fragmentControl;

    /*
     * tab标题
     */
    private String[] tabTitles;
    /*
     * 未读个数
     */
    private int unreadCount = 0;

    /*
     * 是否显示消息红点
     */
    private boolean redDotShown = false;

    /**
     * Must be set through setActivity before the first tap, since onClick dereferences it without
     * a check.
     */
    private MainActivity activity;

    /*
     * 当前选中的选项
     */
    private String currentTag = TabConfig.TAG_CAMERA;

    private Map<String, TextView> tabBadges = new HashMap<String, TextView>();

    /**
     * tab标签列表
     */
    private List<String> tabTags = getTabInfoList();

    private int selectedColor;
    private int normalColor;

    private final Context context;

    private SharedPreferences prefs;

    /**
     * Created only while building the message tab and replaced on every rebuild; the badge setters
     * skip work while it is null.
     */
    private TextView msgBadge;

    private RelativeLayout msgContainer;

    public ButtomTabLayout(Context context, AttributeSet attrs) {
        // Field initializers, including tabTags through getTabInfoList, run after super and before
        // this line, so getContext is usable there while context is not yet assigned.
        super(context, attrs);
        selectedColor = ContextCompat.getColor(context, R.color.buttom_tv_s);
        normalColor = ContextCompat.getColor(context, R.color.buttom_tv);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The badge starts in the state last persisted by setRedDot.
        redDotShown = UserPreferences.getInstance().getBoolean("str_data_red_dot");
        this.context = context;
        rebuildTabs();
    }

    @SuppressLint("ResourceType")
    private void rebuildTabs() {
        // Views are thrown away and recreated from TabInfo, so any state not held in TabInfo or
        // the fields below does not survive a rebuild.
        removeAllViews();
        ViewGroup.LayoutParams itemParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams optParams = new LinearLayout.LayoutParams(0,
                LayoutParams.MATCH_PARENT, 1);
        for (String tag : tabTags) {
            TabInfo tabInfo = tabInfos.get(tag);
            LinearLayout container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER);
            container.setTag(tabInfo.tag);
            container.setPadding(0, DensityUtil.dp2px(context, 5f), 0, DensityUtil.dp2px(context, 1.5f));
            container.setBackgroundColor(getResources().getColor(
                    R.color.main_buttom_bg));
            TextView title = new TextView(getContext());
            ImageView icon = new ImageView(getContext());
            title.setText(tabInfo.title);
            title.setTextSize(10);
            title.setTextColor(normalColor);
            // The final color comes from the selected flag, which lets a rebuild keep the current
            // highlight.
            title.setTextColor(tabInfo.selected ? selectedColor : normalColor);
            title.setPadding(0, DensityUtil.dp2px(context, 4.5f), 0, 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    DensityUtil.dp2px(context, 24f), DensityUtil.dp2px(context, 24f));
            icon.setImageResource(tabInfo.selected ? tabInfo.selectedIcon : tabInfo.normalIcon);
            icon.setLayoutParams(lp);
            // Only the message tab wraps its icon in a RelativeLayout so the badge can sit beside
            // it.
            if (TabConfig.TAG_MSG.equals(tag)) {
                msgContainer = new RelativeLayout(getContext());
                msgBadge = new TextView(getContext());
                msgBadge.setBackground(getResources().getDrawable(R.drawable.red_point_msg));
                msgBadge.setTextColor(getResources().getColor(R.color.white));
                if (redDotShown) {
                    msgBadge.setVisibility(VISIBLE);
                } else {
                    msgBadge.setVisibility(GONE);
                }
                msgBadge.setTextSize(10);
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(DensityUtil.dp2px(context, 24f), DensityUtil.dp2px(context, 24f));
                lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // The badge's RIGHT_OF rule below refers to this same id to place the badge right
                // of the icon.
                icon.setId(2184);
                icon.setLayoutParams(lp1);
                // 红点位于图标右侧
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(DensityUtil.dp2px(context, 10f), DensityUtil.dp2px(context, 10f));
                lp2.addRule(RelativeLayout.RIGHT_OF, 2184);
                lp2.leftMargin = DensityUtil.dp2px(context, 10f);
                msgBadge.setLayoutParams(lp2);
                msgContainer.addView(icon);
                msgContainer.addView(msgBadge);
                container.addView(msgContainer, itemParams);
            } else {
                container.addView(icon, itemParams);
            }


            container.addView(title, itemParams);
            addView(container, optParams);
            container.setOnClickListener(this);
            // Each map entry is overwritten with the freshly built views, so selectTab and
            // resetTabs always act on the views currently shown.
            tabInfos.put(tabInfo.tag, tabInfo);
            tabTexts.put(tabInfo.tag, title);
            tabIcons.put(tabInfo.tag, icon);
        }
    }

    /*
     * 创建tab信息列表
     */
    private List<String> getTabInfoList() {
        // The number of titles fixes the number of tabs at three, with titles, tags and icon
        // arrays matched by index.
        tabTitles = new String[]{
                getContext().getString(R.string.device),
                getContext().getString(R.string.intellect),
                getContext().getString(R.string.my)};

        TabConfig tagCfg = new TabConfig();

        int tab_count = tabTitles.length;
        List<String> list = new ArrayList<String>(tab_count);
        for (int i = 0; i < tab_count; i++) {
            TabInfo info = new TabInfo();
            info.title = tabTitles[i];
            // With three titles only tags 0 to 2 are used: camera, message and user; the fourth
            // entry of tags is never read.
            info.tag = tagCfg.tags[i];
            // The first tab starts selected, matching the default currentTag of the camera tab.
            if (i == 0) {
                info.selected = true;
            } else {
                info.selected = false;
            }
            info.normalIcon = iconsNormal[i];
            info.selectedIcon = iconsSelected[i];
            list.add(info.tag);
            // tabInfos is declared above tabTags, so it is already created when this runs during
            // field initialization.
            tabInfos.put(info.tag, info);
        }
        return list;
    }

    public void resetTabs() {
        // Clears the selection on every tab; selectTab relies on this so that exactly one tab ends
        // up highlighted.
        for (String tag : tabInfos.keySet()) {
            TextView title = tabTexts.get(tag);
            ImageView icon = tabIcons.get(tag);
            TabInfo tabInfo = tabInfos.get(tag);
            tabInfo.selected = false;
            title.setTextColor(normalColor);
            icon.setImageResource(tabInfo.normalIcon);
        }
    }

    public void selectTab(String tag) {
        resetTabs();
        // The tag must be one of the built tabs; an unknown tag gives null views here and a
        // NullPointerException.
        TextView title = tabTexts.get(tag);
        ImageView icon = tabIcons.get(tag);
        TabInfo info = tabInfos.get(tag);
        title.setTextColor(selectedColor);
        icon.setImageResource(info.selectedIcon);
        info.selected = true;
    }

    /*
     * 当点击tab时调用
     */
    @Override
    public void onClick(View v) {
        // The container's tag was set to the TabInfo tag in rebuildTabs.
        String tag = v.getTag().toString();
        currentTag = tag;
        // 切换页面
        if (TabConfig.TAG_USER_ALT.equals(tag)) {
            //切换到用户页面
            activity.switchPage(0);
        } else if (TabConfig.TAG_CAMERA.equals(tag)) {
            // The camera tab reopens page 9 when that was the activity's last page and otherwise
            // goes to page 1.
            if (activity.lastPage == 9) {
                activity.switchPage(9);
            } else {
                activity.switchPage(1);
            }
        } else if (TabConfig.TAG_MSG.equals(tag)) {
            activity.switchPage(5);
        }
        // Highlighting happens after the page switch, for every tab including ones with no page
        // branch.
        selectTab(tag);
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rebuilding on every measure pass keeps the views in line with TabInfo and redDotShown,
        // at the cost of new views each time.
        rebuildTabs();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /*
     * tab信息
     */
    class TabInfo {
        public String tag;
        public boolean selected;
        public String title;
        public int normalIcon;
        public int selectedIcon;
    }

    /*
     * TAG名称
     */
    public class TabConfig {

        public static final String TAG_USER_ALT = "tag_user";
        /**
         * Both user constants hold the same string, so the TAG_USER_ALT check in onClick matches
         * the third tab.
         */
        public static final String TAG_USER = "tag_user";
        /*实时TAG*/
        public static final String TAG_CAMERA = "tag_camera";
        /*消息TAG*/
        public static final String TAG_MSG = "tag_msg";

        /**
         * Four tags for three tabs; index order must match tabTitles and the icon arrays.
         */
        public String[] tags = new String[]{
                /*实时TAG*/
                TAG_CAMERA,
                /*消息TAG*/
                TAG_MSG,
                TAG_USER,
                TAG_USER_ALT
        };
    }

    public void setFragControl(FragmentSwitcher fragmentControl) {
        this.fragmentControl = fragmentControl;
    }

    public void switchFragment(String tag) {
        // Fragment setup runs at most once, on the first switch.
        if (!initialized) {
            initFragments();
            initialized = true;
        }
        // Needs setFragControl to have been called first, since fragmentControl is used without a
        // check.
        fragmentControl.showFragment(tag);
    }

    private void initFragments() {
    }


    public void setUnreadCount(int count) {
        // -1 adds one and -2 resets to zero, any other value replaces the count; from 3, a call
        // with -1 gives 4.
        if (count == -1) {
            unreadCount++;
        } else if (count == -2) {
            unreadCount = 0;
        } else {
            unreadCount = count;
        }
        // The badge shows no number; its visibility follows only redDotShown, not the count.
        if (msgBadge != null) {
            msgBadge.setVisibility(GONE);
            if (redDotShown) {
                msgBadge.setVisibility(VISIBLE);
            } else {
                msgBadge.setVisibility(GONE);
            }
        }
    }

    /**
     * 设置是否显示消息红点
     */
    public void setRedDot(boolean redDot) {
        // Nothing is stored until the badge exists, and a value equal to the current one is
        // ignored; a real change is persisted so the next constructor restores it.
        if (msgBadge != null) {
            if (redDotShown != redDot) {
                redDotShown = redDot;
                UserPreferences.getInstance().putBoolean("str_data_red_dot", redDotShown);
                msgBadge.setVisibility(GONE);
                if (redDotShown) {
                    msgBadge.setVisibility(VISIBLE);
                } else {
                    msgBadge.setVisibility(GONE);
                }
            }
        }
    }
}
