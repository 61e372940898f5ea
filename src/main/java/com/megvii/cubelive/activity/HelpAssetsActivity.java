/*
 * Help menu with nine topic rows; each click opens HelpInformation with an index into titleList
 * and the matching title as extras. initViews binds the rows and their click listeners, then fills
 * titleList and locks the screen to portrait. titleList must be filled before any topic opens,
 * since openHelpPage reads a title by index. A list-item path maps positions to the same indexes,
 * skipping the first position; the refresh and long-click callbacks do nothing.
 */
package com.megvii.cubelive.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.widget.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 帮助
 *
 */
public class HelpAssetsActivity extends BaseActivity implements View.OnClickListener, XListView.XListViewListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ImageView leftBackIcon;
    private TextView titleText;
    private RelativeLayout announceLayout;
    private RelativeLayout liveLayout;
    private RelativeLayout iconLayout;
    private RelativeLayout playBackLayout;
    private RelativeLayout deviceLayout;
    private RelativeLayout pictureLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout systemLayout;
    private RelativeLayout accountLayout;
    /**
     * Indexes 0 to 8 hold, in order, announce, icon, device, live view, playback, image manager,
     * video manager, system settings and login manager.
     */
    private List<String> titleList = new ArrayList<>();

    @Override
    public void initData() {
    }

    /**
     * Called from initViews after bindViews, so the list is ready once the views are bound.
     */
    private void initListAndOrientation() {
        initTitleList();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void initTitleList() {
        String announceStr = getString(R.string.announce);
        String iconStr = getString(R.string.icon);
        String deviceStr = getString(R.string.device_equipment);
        String liveStr = getString(R.string.device_liveview);
        String playBackStr = getString(R.string.playback);
        String pictureStr = getString(R.string.image_manager);
        String videoStr = getString(R.string.video_manager);
        String systemStr = getString(R.string.my_system_set);
        String accountStr = getString(R.string.login_manager);
        // Titles are appended, not replaced; the topic indexes used in onClick assume exactly this
        // order and count.
        Collections.addAll(titleList, announceStr, iconStr, deviceStr, liveStr, playBackStr, pictureStr, videoStr, systemStr, accountStr);
    }

    private void bindViews() {
        leftBackIcon = (ImageView) findViewById(R.id.iv_left_back);
        titleText = (TextView) findViewById(R.id.tv_top_title);
        leftBackIcon.setImageResource(R.drawable.top_back_left_selector);
        titleText.setText(R.string.help);
        leftBackIcon.setOnClickListener(this);
        announceLayout = (RelativeLayout) findViewById(R.id.announce);
        liveLayout = (RelativeLayout) findViewById(R.id.live);
        iconLayout = (RelativeLayout) findViewById(R.id.icon);
        playBackLayout = (RelativeLayout) findViewById(R.id.playBack);
        deviceLayout = (RelativeLayout) findViewById(R.id.device);
        pictureLayout = (RelativeLayout) findViewById(R.id.picture);
        videoLayout = (RelativeLayout) findViewById(R.id.video);
        systemLayout = (RelativeLayout) findViewById(R.id.system);
        accountLayout = (RelativeLayout) findViewById(R.id.account);
        announceLayout.setOnClickListener(this);
        liveLayout.setOnClickListener(this);
        iconLayout.setOnClickListener(this);
        playBackLayout.setOnClickListener(this);
        deviceLayout.setOnClickListener(this);
        pictureLayout.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        systemLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        liveLayout.setOnClickListener(this);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_help_assets);
    }

    @Override
    public void initViews() {
        bindViews();
        initListAndOrientation();
    }

    @Override
    public void onClick(View v) {
        if (ClickThrottle.isRapidClick())
            return;

        // Each row passes its own index in titleList, so the live row passes 3 and the icon row
        // passes 1, even though the rows are bound in a different order. Rapid repeated clicks are
        // dropped by ClickThrottle before this switch.
        switch (v.getId()) {
            case R.id.iv_left_back:

                finish();

                break;
            case R.id.announce:
                openHelpPage(HelpInformation.class, 0);
                break;
            case R.id.live:
                openHelpPage(HelpInformation.class, 3);
                break;
            case R.id.icon:
                openHelpPage(HelpInformation.class, 1);
                break;
            case R.id.playBack:
                openHelpPage(HelpInformation.class, 4);
                break;
            case R.id.device:
                openHelpPage(HelpInformation.class, 2);
                break;
            case R.id.picture:
                openHelpPage(HelpInformation.class, 5);
                break;
            case R.id.video:
                openHelpPage(HelpInformation.class, 6);
                break;
            case R.id.system:
                openHelpPage(HelpInformation.class, 7);
                break;
            case R.id.account:
                openHelpPage(HelpInformation.class, 8);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is skipped and every other position p opens index p-1, so position 1 opens
        // the announcement. Positions above 9 fall outside the nine titles, and titleList.get
        // throws IndexOutOfBoundsException.
        if (position == 0) {
            return;
        }

        openHelpPage(HelpInformation.class, position - 1);
    }

    /**
     * The extras are "position", the index, and "positionTitle", the title string at that index;
     * HelpInformation reads both.
     */
    private void openHelpPage(Class targetClass, int positionIndex) {
        Intent intent = new Intent(this, targetClass);
        intent.putExtra("position", positionIndex);
        intent.putExtra("positionTitle", titleList.get(positionIndex));
        startActivity(intent);
    }

    /**
     * Returning false leaves the long press unconsumed, so no long-press action is taken here.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    public void releaseResources() {

    }
}
