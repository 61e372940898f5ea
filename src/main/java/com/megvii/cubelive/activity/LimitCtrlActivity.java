/*
 * Lets the user pick a link-control channel on one of the known devices and returns that choice to
 * the calling screen as JSON. On start it lists every known device that is neither an IPC nor
 * fails isVersion318Later, then sends each one an HTTP-style GET for /ISAPI/AIScreen/linkControl
 * through cmd902. The replies come back as broadcasts, and the receiver parses each reply's body
 * into per-channel sensor-output entries and attaches them to the matching row of ctrlInfoList.
 * Tapping a row checks that the device is online, shows the loading dialog and queries that device
 * again. Picking a channel in the adapter ends the activity with result code 200.
 */
package com.megvii.cubelive.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.LimitCtrlAdapter;
import com.megvii.cubelive.bean.DevLinkCtrlChooseInfo;
import com.megvii.cubelive.bean.DevLinkCtrlGetInfo;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.LINK_CTRL_GET;
import com.megvii.cubelive.model.xmlconfig.LinkCtrlInfo;
import com.megvii.cubelive.util.Decoration.SpaceItemDecoration;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.view.TitleBarViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The shared list ctrlInfoList is filled in before the adapter is built and is then changed in
 * place by the receiver, so the adapter and the activity work on the same rows.
 */
public class LimitCtrlActivity extends BaseActivity {

    private static final String TAG = "LimitCtrlActivity";
    private RecyclerView recyclerView;
    /**
     * Holds one row per qualifying device. Its link-control bean stays null until that device's
     * reply has been parsed.
     */
    private List<DevLinkCtrlGetInfo> ctrlInfoList = new ArrayList<>();
    private LimitCtrlAdapter adapter;
    /**
     * Holds the current selection. It is decoded from the launching intent in initContent, handed
     * to the adapter in initViews, and replaced when the adapter reports a new choice.
     */
    private DevLinkCtrlChooseInfo chooseInfo;
    /**
     * Holds the did of the row the user last tapped. The receiver compares it with each reply's
     * device so that only that device's reply auto-selects a row or shows a toast.
     */
    private String selectedDid = "";

    /**
     * Rebuilds ctrlInfoList from the known-type device list and does nothing to the status bar.
     * When that list is null or empty, the old rows are kept because clear is never reached.
     */
    private void buildCtrlInfoList() {
        List<DeviceInfo> knowTypeDevLists = FList.getInstance().getKnowTypeDevLists();
        if (null != knowTypeDevLists && knowTypeDevLists.size() > 0) {
            ctrlInfoList.clear();
            for(DeviceInfo deviceInfo : knowTypeDevLists) {
                // Skips IPC devices and devices for which isVersion318Later is false, using the
                // same filter as queryAllDevices, so every row gets a query and every queried
                // device has a row.
                if (deviceInfo.isIPC() || !deviceInfo.isVersion318Later()) {
                    continue;
                }
                // The bean starts as null and is set only once a reply with at least one mode-1
                // channel arrives.
                DevLinkCtrlGetInfo ctrlInfo = new DevLinkCtrlGetInfo(deviceInfo.getDid(), deviceInfo.getNickName(), null);
                ctrlInfoList.add(ctrlInfo);
            }
        }
    }


    @Override
    public void initViews() {
        TitleBarViews.getTopTitle(this).setText(R.string.intellect_doorlimit_ctrl);
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);

        // Must run before the adapter is built so the adapter gets the filled list.
        buildCtrlInfoList();
        recyclerView = findViewById(R.id.rv_limt_ctrl);
        //线性布局
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is built from the field list itself, so later setBean calls in the receiver
        // change the rows it shows.
        adapter = new LimitCtrlAdapter(ctrlInfoList);

        recyclerView.setAdapter(adapter);
        recyclerView.setFocusableInTouchMode(false);
        // Selecting a channel ends the screen. Tapping a device row only starts a fresh query for
        // that device.
        adapter.setCtrlListener(new LimitCtrlAdapter.ControlCallback() {
            @Override
            public void onChooseInfoChanged(DevLinkCtrlChooseInfo chooseInfoChanged) {
                // The choice is stored and pushed to the adapter first, and then returned to the
                // caller.
                chooseInfo = chooseInfoChanged;
                if (adapter != null){
                    adapter.setChooseInfo(chooseInfo);
                    adapter.notifyDataSetChanged();

                    // The caller reads this JSON from the extra "str_data_ret_content", and the
                    // result code 200 marks a real choice.
                    String str_data_ret_content = JsonUtil.toJson(chooseInfoChanged, 1);
                    Intent intent = new Intent();
                    intent.putExtra("str_data_ret_content", str_data_ret_content);
                    setResult(200, intent);
                    finish();
                }

            }

            @Override
            public void onSelectPosition(int position) {
                // Looks the row's did up again in FList, so the online check uses the current
                // device state rather than the row.
                String did = adapter.getItem(position).getDid();
                DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(did);
                // An offline device gets a toast, no query is sent, and selectedDid keeps its old
                // value.
                if (!deviceInfo.isOnline()){
                    ToastUtil.showToast(LimitCtrlActivity.this, getString(R.string.device_playback_device_offline));
                    return;
                }
                // selectedDid is set before the query goes out, so the receiver can match the
                // reply to this tap.
                LimitCtrlActivity.this.selectedDid = did;
                LimitCtrlActivity.this.showLoading(new FinishCallback() {
                    @Override
                    public void onFinished() {

                    }
                });

                // The third argument comes back as the broadcast's "tag" extra, and the receiver
                // uses it to pick out replies to this request.
                DevicesManage.getInstance().cmd902(did, "GET /ISAPI/AIScreen/linkControl\r\n\r\n", "/ISAPI/AIScreen/linkControl");
            }
        });
        // Passes on the selection decoded in initContent, which ran earlier, so the previously
        // chosen channel appears selected.
        adapter.setChooseInfo(chooseInfo);
        int margin13  = getResources().getDimensionPixelSize(R.dimen.dp_12);
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, margin13));

    }

    /**
     * Sends the link-control GET to every qualifying device. It is used for the first load and as
     * the retry action on the empty view. Sending depends only on the device list and does not
     * check whether a device is online.
     */
    private void queryAllDevices() {
        List<DeviceInfo> knowTypeDevLists = FList.getInstance().getKnowTypeDevLists();
        if (null != knowTypeDevLists && knowTypeDevLists.size() > 0) {
            beforeQueryAll();
            for(DeviceInfo deviceInfo : knowTypeDevLists) {
                if (deviceInfo.isIPC() || !deviceInfo.isVersion318Later()) {
                    continue;
                }
                DevicesManage.getInstance().cmd902(deviceInfo.getDid(), "GET /ISAPI/AIScreen/linkControl\r\n\r\n", "/ISAPI/AIScreen/linkControl");
            }
        }
    }

    private View createLoadingView() {
        return getLayoutInflater().inflate(R.layout.list_loading_view, recyclerView,false);
    }

    /**
     * Builds the empty-list view from list_empty_view. Tapping it
     * queries all devices again.
     */
    private View createEmptyView() {
        View inflate = getLayoutInflater().inflate(R.layout.list_empty_view, recyclerView,false);
        inflate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LimitCtrlActivity.this.queryAllDevices();
            }
        });
        TextView tvEmpty = inflate.findViewById(R.id.tv_empty_tip);
        tvEmpty.setText(R.string.intellect_doorlimit_no_channel);
        return inflate;
    }


    /**
     * Handles the replies to cmd902. Only the GET_SET_CONFIG_BY_HTTP action is acted on. Any
     * exception while parsing one reply is reported and ends handling of that reply only.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action){
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    try {
                        String did = intent.getStringExtra("deviceId");
                        String response = intent.getStringExtra("http");
                        String str_cmd = intent.getStringExtra("tag");
                        // Tags that contain "&" are ignored. This check runs before the exact path
                        // match below.
                        if (str_cmd.contains("&")){
                            return;
                        }

                        if ("/ISAPI/AIScreen/linkControl".equals(str_cmd)){
                            // Read before dismissLoadingDialog, because it shows whether this
                            // reply answers a row tap (loading shown) or the first load.
                            boolean loadingShowing = isLoadingShowing();

                            if (did.equals(LimitCtrlActivity.this.selectedDid)) {
                                dismissLoadingDialog();
                            }
                            // A fresh empty view is set on every matching reply. It is only shown
                            // when the adapter has no rows.
                            adapter.setEmptyView(createEmptyView());
                            int statusCode = HttpResponseParser.parseStatusCode(response);
                            // Replies with any other status code are dropped with no message.
                            if(200 == statusCode) {
                                DeviceInfo info = FList.getInstance().getDeviceInfoById(did);

                                String nickName = info.getNickName();
                                List<LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean> passLinkChannel = new ArrayList<>();
                                String body = HttpResponseParser.extractBody(response);
                                // The body is treated as XML and mapped to LINK_CTRL_GET. A null
                                // result leaves passLinkChannel empty, so the reply is then
                                // handled as having no configured channel.
                                LINK_CTRL_GET link_ctrl_get = JsonUtil.parseXml(body, new TypeToken<LINK_CTRL_GET>() {
                                }.getType());
                                if (link_ctrl_get != null) {
                                    List<LINK_CTRL_GET.LinkControlListBean.PassLinkChannelBean> tmpList = link_ctrl_get.getLinkControlList().getPassLinkChannel();

                                    // Each channel can give entries from both its IPC and its NVR
                                    // sensor outputs, and both kinds go into the same
                                    // passLinkChannel list.
                                    for (LINK_CTRL_GET.LinkControlListBean.PassLinkChannelBean bean1 : tmpList) {
                                        if (bean1.hasIpcType()) {
                                            List<String> ipcStateArr = new ArrayList<>();
                                            LinkedTreeMap ipcSensorOut = (LinkedTreeMap) bean1.getIpcSensorOut();
                                            String ipcMode = "";
                                            // The map is generic, so values come back as strings
                                            // through toString. The id is either a list or a
                                            // single value, and mode is cut to its first
                                            // character.
                                            Set<String> strings = ipcSensorOut.keySet();
                                            for (Object key : strings) {
                                                String value = ipcSensorOut.get(key).toString();
                                                if ("id".equals(key.toString())) {
                                                    /**
                                                     * [
                                                     *                                             "1",
                                                     *                                             "2",
                                                     *                                             "3",
                                                     *                                             "4"
                                                     *                                         ]
                                                     */
                                                    if (value.contains("[")) {
                                                        // For example, "[1, 2, 3, 4]" loses its brackets to
                                                        // become "1, 2, 3, 4", and splitting on ", " gives
                                                        // the ids 1, 2, 3 and 4.
                                                        value = value.substring(1, value.length() - 1);
                                                        String[] split = value.split(", ");
                                                        // Arrays.asList gives a fixed-size list backed by
                                                        // the split array.
                                                        ipcStateArr = Arrays.asList(split);
                                                    } else {
                                                        ipcStateArr.add(value);
                                                    }
                                                }
                                                if ("mode".equals(key.toString())) {
                                                    // Keeps only the first character, so "1.0" and "1"
                                                    // both become mode "1".
                                                    value = value.substring(0, 1);
                                                    ipcMode = value;
                                                }
                                            }

                                            // Only mode "1" adds entries. Any other mode, or a
                                            // missing mode key, leaves this channel's IPC outputs
                                            // out.
                                            if ("1".equals(ipcMode)) {
                                                for (String idi : ipcStateArr) {
                                                    // Each id loses any decimal part. The channel
                                                    // bean carries the IPC output and a null NVR output.
                                                    LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean.IpcSensorOutBean ipcSensorOutBean = new LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean.IpcSensorOutBean(intPart(idi), ipcMode);
                                                    LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean passLinkChannelBean = new LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean(bean1.getChannle(), ipcSensorOutBean, null);
                                                    passLinkChannel.add(passLinkChannelBean);
                                                }
                                            }
                                        }

                                        // The NVR side is parsed the same way as the IPC side
                                        // above, with the same bracket stripping, first-character
                                        // mode and mode-"1" filter.
                                        if (bean1.hasNvrType()) {
                                            List<String> nvrStateArr = new ArrayList<>();
                                            LinkedTreeMap nvrSensorOut = (LinkedTreeMap) bean1.getNvrSensorOut();
                                            String nvrMode = "";
                                            Set<? extends Object> nvrStrings = nvrSensorOut.keySet();
                                            for (Object key : nvrStrings) {
                                                String value = nvrSensorOut.get(key).toString();
                                                if ("id".equals(key.toString())) {
                                                    /**
                                                     * [
                                                     *                                             "1",
                                                     *                                             "2",
                                                     *                                             "3",
                                                     *                                             "4"
                                                     *                                         ]
                                                     */
                                                    if (value.contains("[")) {
                                                        value = value.substring(1, value.length() - 1);
                                                        String[] split = value.split(", ");
                                                        nvrStateArr = Arrays.asList(split);
                                                    } else {
                                                        nvrStateArr.add(value);
                                                    }

                                                }
                                                if ("mode".equals(key.toString())) {
                                                    value = value.substring(0, 1);
                                                    nvrMode = value;
                                                }
                                            }

                                            if ("1".equals(nvrMode)) {
                                                for (String idi : nvrStateArr) {
                                                    // The NVR bean goes in the third argument, with the
                                                    // IPC slot left null, which mirrors the IPC case.
                                                    LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean.NvrSensorOutBean nvrSensorOutBean = new LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean.NvrSensorOutBean(intPart(idi), nvrMode);
                                                    LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean passLinkChannelBean = new LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean(bean1.getChannle(), null, nvrSensorOutBean);
                                                    passLinkChannel.add(passLinkChannelBean);
                                                }
                                            }
                                        }


                                    }

                                }

                                // An empty result leaves the row's bean as it was and falls
                                // through to the "not configured" toast check.
                                if (passLinkChannel.size() > 0) {
                                    for(int i = 0; i < ctrlInfoList.size(); i++) {
                                        if (did.equals(ctrlInfoList.get(i).getDid())) {
                                            // The bean is set on the first row with this did. A
                                            // reply for a device that has no row changes no row,
                                            // but the adapter is still refreshed.
                                            ctrlInfoList.get(i).setBean(new LinkCtrlInfo.LinkControlListBean(passLinkChannel));
                                            break;
                                        }
                                    }
                                    adapter.setNewData(ctrlInfoList);
                                    // A row is auto-selected only when this reply answers the
                                    // user's own tap. Replies from the first load only fill in
                                    // data.
                                    if (loadingShowing) {
                                        if (did.equals(LimitCtrlActivity.this.selectedDid)) {
                                            adapter.setExpandedDid(did);
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                    return;
                                }
                                // The toast appears only for the device the user tapped, and only
                                // when the reply gave no mode-1 entries. Replies with a non-200
                                // status skip this check.
                                if (loadingShowing && did.equals(LimitCtrlActivity.this.selectedDid)) {
                                    ToastUtil.showToast(LimitCtrlActivity.this, getString(R.string.intellect_doorlimit_no_configured));
                                }

                            }

                        }

                    }catch (Exception e){
                        // Errors are reported but not shown to the user, and the loading dialog
                        // may already have been dismissed by then.
                        LogUtil.reportException(e);
                    }

                break;
            }
        }
    };

    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        filter.addAction("MonitorView_RECORD_DEVICE_SUCCESS");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");
        // The receiver is not exported, so only broadcasts from inside the app reach it. Of the
        // actions listed, only GET_SET_CONFIG_BY_HTTP is handled.
        ContextCompat.registerReceiver(this, this.receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    private void beforeQueryAll() {
    }

    static String intPart(String id) {
        int dot = id.indexOf('.');
        return dot >= 0 ? id.substring(0, dot) : id;
    }

    @Override
    public void initData() {
        // Queries all devices when the screen opens, so rows get their channels without being
        // tapped.
        queryAllDevices();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that registerResultReceiver registered in initContent.
        if (this.receiver != null) {
            this.unregisterReceiver(this.receiver);
        }
        super.onDestroy();
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView( R.layout.activity_limit_ctrl);
        Bundle extras = getIntent().getExtras();
        // The extras bundle is read directly, so this screen expects to be started with extras.
        // The selection string itself may be missing or empty.
        String chooseInfoString = extras.getString("str_data_select_limit_channel_ctrl");
        setChooseInfo(chooseInfoString);
        registerResultReceiver();
    }

    /**
     * Decodes the caller's previous selection from JSON. A null or empty string leaves chooseInfo
     * unchanged.
     */
    public void setChooseInfo(String chooseInfoString) {
        if (TextUtils.isEmpty(chooseInfoString)){
            return;
        }
        // The decoded object replaces chooseInfo but is not passed to the adapter here. initViews
        // does that after this method has run.
        chooseInfo = JsonUtil.fromJson(chooseInfoString, new TypeToken<DevLinkCtrlChooseInfo>() {
        }.getType());
    }
}
