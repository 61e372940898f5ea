/*
 * Lets the user choose favourite device channels and, on confirm, saves the choice and rebuilds
 * the live-view list from it. The previous selection is loaded from user preferences in
 * initContent and handed to the adapter, which lists the known devices. The save button then reads
 * that same list, turns each entry into a ChannelInfo, stores the list back as JSON and flags
 * FavLiveViewFragment to refresh.
 */
package com.megvii.cubelive.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welteren.gcd10000.global.FList;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.FavChannelChooseAdapter;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.fragment.FavLiveViewFragment;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.view.TitleBarViews;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加常用设备通道的逻辑
 */

public class FavChannelChooseActivity extends BaseActivity {
    private final static String TAG = "FavChannelChooseActivity";

    private List<CollectDevListInfo> selectedChannels;

    private FavChannelChooseAdapter adapter;

    private RecyclerView recyclerView;

    /**
     * Loads the saved selection. It returns an empty list, never null, when nothing is stored or
     * the JSON does not parse, so the adapter and the save handler can iterate it directly.
     */
    private List<CollectDevListInfo> loadSelectedChannels() {
        String historyData = UserPreferences.getInstance().getScopedString("str_data_collect_dev_info");
        List<CollectDevListInfo> datas = new ArrayList<>();
        if (!TextUtils.isEmpty(historyData)) {
            datas = JsonUtil.fromJson(historyData, new TypeToken<List<CollectDevListInfo>>() {
            }.getType());
            if (null == datas) {
                datas = new ArrayList<>();
            }
        }
        return datas;
    }

    //此刻初始化视图
    @Override
    public void initViews() {
        TextView topTitle = TitleBarViews.getTopTitle(this);
        topTitle.setText(R.string.str76);
        ImageView topBack = TitleBarViews.showLeftImageBack(this);
        topBack.setImageResource(R.drawable.top_back_left_selector);

        TextView saveBtn = TitleBarViews.getRightSaveText(this);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setText(R.string.common_ok);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String jsonSelected = JsonUtil.toJson(selectedChannels, 1);
                FList fList = FList.getInstance();
                // Live views are replaced as a whole, not merged: the old ones are cleared, then
                // one is added per selected channel in list order.
                fList.clearLiveViews();
                String channel_strOld = getString(R.string.device_mycollect_channel);
                for (CollectDevListInfo info : selectedChannels) {
                    DeviceInfo deviceInfo = fList.getDeviceInfoById(info.getDid());
                    if (deviceInfo == null) {
                        continue;
                    }
                    // Channels are zero-based in the data but shown one-based, so channel 0 of a
                    // device nicknamed Door gets the label "<channel string> 1 Door".
                    String viewName = String.format("%s %d %s", channel_strOld,
                            (info.getChannel() + 1), deviceInfo.getNickName());
                    ChannelInfo channelInfo = new ChannelInfo(info.getDid(), info.getChannel(),
                            false, viewName, deviceInfo.getNickName(), deviceInfo.getChannelSize(), true);
                    fList.addLiveViewData(channelInfo);
                }
                // Set before finishing so the favourite live view reloads the list just rebuilt.
                FavLiveViewFragment.resumeRefresh = true;
                UserPreferences.getInstance().putStringCommit("str_data_collect_dev_info", jsonSelected);
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.rv_choose_channel);
        LinearLayoutManager layoutManageList = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManageList);
        adapter = new FavChannelChooseAdapter(FList.getInstance().getKnowTypeDevLists());
        recyclerView.setAdapter(adapter);
        recyclerView.setFocusableInTouchMode(false);
        // The adapter gets the same list object that the save button later serializes and stores.
        adapter.setSelectedChannels(selectedChannels);
    }

    @Override
    public void initData() {
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fav_channel_choose);
        selectedChannels = loadSelectedChannels();
    }

}
