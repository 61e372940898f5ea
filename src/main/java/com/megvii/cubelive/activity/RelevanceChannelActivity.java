/*
 * Lets the user pick device channels for a door-access rule and returns the choice as JSON. The
 * device list comes from FList's known-type devices. Tapping a row toggles an entry of device id,
 * row position and nickname in selectedChannels, then refreshSelection pushes the selection to the
 * adapter and updates the count label. An earlier selection arrives as JSON in the
 * "str_data_select_limit_channel_video" extra and is restored after the adapter is attached. The
 * confirm button returns the selection with result code 200 only when it is non-empty.
 */
package com.megvii.cubelive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welteren.gcd10000.global.FList;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.RelevanceChannelAdapter;
import com.megvii.cubelive.bean.LimitDoorInfo;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.Decoration.SpaceItemDecoration;
import com.megvii.cubelive.view.TitleBarViews;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RelevanceChannelActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private RelevanceChannelAdapter adapter;
    private TextView selectNumView;
    private Button confirmButton;
    /**
     * The current selection drives the adapter's checked state, the count label and the returned
     * JSON. restoreSelection replaces this list with the parsed one.
     */
    private List<LimitDoorInfo.ChannelInfoBean> selectedChannels = new ArrayList<>();

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_relevance_channel);
    }

    @Override
    public void initViews() {
        TextView title = TitleBarViews.getTopTitle(this);
        title.setText(R.string.intellect_doorlimit_preview);

        ImageView back = TitleBarViews.showLeftImageBack(this);
        back.setImageResource(R.drawable.top_back_left_selector);

        selectNumView = findViewById(R.id.tv_select_num);
        confirmButton = findViewById(R.id.btn_select_ok);
        recyclerView = findViewById(R.id.rv_select_channel);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RelevanceChannelAdapter(getDeviceList());
        adapter.setChannelSelectListener(new RelevanceChannelAdapter.ChannelSelectListener() {
            @Override
            public void onChannelSelected(DeviceInfo deviceInfo, int position) {
                // The row position is passed as the channel number, so the channel stored for a
                // device is its row index in the list.
                toggleChannel(deviceInfo.getDid(), position, deviceInfo.getNickName());
                refreshSelection();
            }
        });
        recyclerView.setAdapter(adapter);
        int spacePx = getResources().getDimensionPixelSize(R.dimen.dp_12);
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, spacePx));


        Bundle extra = getIntent().getExtras();
        // Runs after setAdapter, so refreshSelection finds the adapter and refreshes it with the
        // restored selection.
        restoreSelection(extra.getString("str_data_select_limit_channel_video"));
    }

    @Override
    public void initData() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the tap is ignored, and the screen stays open without
                // setting a result.
                if (selectedChannels != null && selectedChannels.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("str_data_ret_content", getSelectedChannelsJson());
                    setResult(200, intent);
                    finish();
                }
            }
        });
    }

    public List<DeviceInfo> getDeviceList() {
        return FList.getInstance().getKnowTypeDevLists();
    }

    private void refreshSelection() {
        if (adapter != null) {
            // The full device list is fetched again on every refresh and passed to adapter.setNewData
            // together with the selection, then notifyDataSetChanged redraws all rows.
            adapter.setNewData(getDeviceList());
            adapter.setChannelInfos(selectedChannels);
            adapter.notifyDataSetChanged();
        }

        String select = String.valueOf(selectedChannels.size());
        String selectInfo = String.format(getString(R.string.intellect_doorlimit_selected), select);
        SpannableStringBuilder selectBuilder = new SpannableStringBuilder(selectInfo);
        // The colour span covers the count's characters wherever they appear in the formatted
        // label.
        int start = selectInfo.indexOf(select);
        if (start >= 0) {
            selectBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_3A99F1)), start,
                    start + select.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        selectNumView.setText(selectBuilder);
    }

    public String getSelectedChannelsJson() {
        // Serialises the current selection; the caller reads it back from the
        // "str_data_ret_content" extra.
        return JsonUtil.toJson(selectedChannels, 1);
    }

    /**
     * 恢复已选择的设备通道列表
     * @param strContent
     */
    public void restoreSelection(String strContent) {
        if (!TextUtils.isEmpty(strContent)) {
            Type deviceType = new TypeToken<List<LimitDoorInfo.ChannelInfoBean>>() {
            }.getType();
            List<LimitDoorInfo.ChannelInfoBean> channelInfoList = JsonUtil.fromJson(strContent, deviceType);
            selectedChannels = channelInfoList;
            refreshSelection();
        }
    }

    /**
     * 选中或取消选中设备通道
     * @param did
     * @param channel
     * @param deviceName
     */
    public void toggleChannel(String did, int channel, String deviceName) {
        LimitDoorInfo.ChannelInfoBean toggleInfo = new LimitDoorInfo.ChannelInfoBean(did, channel, deviceName);
        // Matching uses ChannelInfoBean.equals, so tapping the same row twice removes what the
        // first tap added. The method returns right after removing, so the loop never goes on over
        // a list it has just changed, which would throw ConcurrentModificationException.
        for (LimitDoorInfo.ChannelInfoBean info : selectedChannels) {
            if (toggleInfo.equals(info)) {
                selectedChannels.remove(toggleInfo);
                return;
            }
        }
        selectedChannels.add(toggleInfo);
    }

    /**
     * 获取对应门禁设备通道
     * @param did
     * @return
     */
    public List<String> getChannelNamesForDevice(String did) {
        // Collects one label per selected channel of the given device: the Cam string followed by
        // the channel number, so channel 2 gives that string with 2 appended. The did must be
        // non-null, and an unknown did yields an empty list.
        List<String> channelList = new ArrayList<>();
        for (LimitDoorInfo.ChannelInfoBean info : selectedChannels) {
            if (did.equals(info.getDid())) {
                channelList.add(getString(R.string.Cam) + info.getChannel());
            }
        }
        return channelList;
    }
}
