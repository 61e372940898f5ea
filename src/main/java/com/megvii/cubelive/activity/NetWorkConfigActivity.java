/*
 * Lets the user choose a Wi-Fi network for the device whose ID arrives in the "did" extra and send
 * its password to it, or switch the device into AP mode. initData fires asynchronous requests
 * through DevicesManage for the nearby AP list, netcard info and network configuration. Each
 * answer comes back as a broadcast handled by resultReceiver, which refills apList, updates the
 * network labels, or uses the wireless MAC to request Wi-Fi info that supplies randomKey and
 * connectedSsid. Tapping a network opens a password dialog whose confirmation sends the encoded
 * password. The set result is checked against mac, ssid and random before WifiConfigResultActivity
 * opens. Waiting requests show loadingDialog through handler, and a 10-second timeoutRunnable ends
 * them if no reply comes.
 */
package com.megvii.cubelive.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.WifiListAdapter;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.Base64Utils;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.PreferenceListStore;
import com.megvii.cubelive.util.WifiUtils;
import com.megvii.cubelive.view.InputDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 配置wifi
 */
public class NetWorkConfigActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView leftBackButton;
    private ImageView rightBackButton;
    private TextView titleText;
    private ImageView refreshButton;

    private ListView wifiListView;
    private TextView networkTypeText;
    private TextView networkModeText;

    private Button apModeButton;
    private LinearLayout apModeLayout;

    /**
     * Entries of the form ssid + "_apwifi" + password, at most ten, persisted with
     * PreferenceListStore and index-aligned with savedSsidList.
     */
    private List<String> savedWifiList;
    /**
     * SSID part of the savedWifiList entry at the same index; lookups go through this list, so
     * both lists must always be added to, removed from or replaced together.
     */
    private List<String> savedSsidList;
    /**
     * Backing list handed to wifiAdapter; replies clear and refill this same object so the adapter
     * keeps seeing it.
     */
    private List<APListVO> apList;
    private WifiListAdapter wifiAdapter;

    private Dialog loadingDialog;

    private String deviceId;
    private String deviceMac;
    /**
     * SSID picked in onItemClick; the set-Wi-Fi reply must echo it back or the attempt counts as
     * failed.
     */
    private String selectedSsid;
    /**
     * Last password loaded from the saved list or typed in the dialog; it is stored with
     * selectedSsid when the device confirms the change.
     */
    private String wifiPassword;
    private String connectedSsid;
    /**
     * Value from the Wi-Fi info reply; it prefixes the password before encoding and must match the
     * random echoed by the set-Wi-Fi reply.
     */
    private String randomKey;

    /**
     * Handler message codes: 130 shows the loading dialog and arms the timeout, 140 reports that
     * the timeout expired.
     */
    private static final int MSG_SHOW_DIALOG = 130;
    private static final int MSG_TIMEOUT = 140;
    /**
     * Sent by broadcastSuccessAndFinish and also in this activity's own filter, so any registered
     * instance that receives it finishes.
     */
    public static final String ACTION_SET_AP_DEVICE_SUCCESS = "SET_APDEVICE_SUCCESS";

    /**
     * Registered in initData and unregistered in onDestroy; it dispatches on the action of each
     * device reply and only acts on "ok" results except for the AP-mode reply.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String result = intent.getStringExtra("result");
            switch (action) {
                case "com.welteren.gcd10000.RET_GET_AP_LIST":
                    if ("ok".equals(result)) {
                        String deviceID = intent.getStringExtra("DID");
                        // Replies for another device are ignored, leaving the loading dialog and
                        // its timeout running.
                        if (!deviceID.equals(deviceId)) {
                            return;
                        }
                        AppHelper.dismissDialog(loadingDialog);
                        handler.removeCallbacks(timeoutRunnable);
                        ArrayList<APListVO> apListData = (ArrayList<APListVO>) intent.getSerializableExtra("apList");
                        // 用Set去掉重复的

                        Set<APListVO> set = new HashSet<>();
                        set.addAll(apListData);
                        apList.clear();
                        apList.addAll(set);

                        // Flags networks whose SSID has a stored password so onItemClick can
                        // prefill the dialog.
                        for (APListVO apListVO : apList) {
                            String ssid = apListVO.getSsid();
                            // 曾经该wifi保存过密码
                            if (savedSsidList.contains(ssid)) {
                                apListVO.setSavePassword(true);
                            }
                        }
                        // Reorders with WifiConfigActivity.SignalComparator, since HashSet
                        // iteration order is arbitrary.
                        Collections.sort(apList, new WifiConfigActivity.SignalComparator());
                        wifiAdapter.notifyDataSetChanged();
                        // Re-applies the connected mark to the newly built objects, in case the
                        // Wi-Fi info reply arrived before this list.
                        markConnectedWifi();
                        if (apList.size() == 0) {
                            Toast.makeText(NetWorkConfigActivity.this, R.string.no_get_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(NetWorkConfigActivity.this, R.string.get_wifi_success, Toast.LENGTH_LONG).show();
                        }

                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_WIFI_INFO":
                    if ("ok".equals(result)) {
                        // The device's random key and current SSID; the SSID is marked in the list
                        // if the AP list is already present.
                        randomKey = intent.getStringExtra("random");
                        connectedSsid = intent.getStringExtra("ssid");
                        markConnectedWifi();
                    }
                    break;
                case "com.welteren.gcd10000.RET_SET_WIFI_INFO":

                    if ("ok".equals(result)) {

                        AppHelper.dismissDialog(loadingDialog);
                        handler.removeCallbacks(timeoutRunnable);
                        String mac = intent.getStringExtra("mac");
                        String ssid = intent.getStringExtra("ssid");
                        String rand = intent.getStringExtra("random");
                        // Any mismatch of mac, ssid or random against what was sent is reported as
                        // failure even though the device answered "ok".
                        if (!mac.equals(deviceMac) || !ssid.equals(selectedSsid) || !rand.equals(randomKey)) {
                            openResultPage(false, false);
                        } else {
                            // Example: SSID "Home" with password "abc123" gives
                            // "Home_apwifiabc123".
                            String settedWifiString = selectedSsid + "_apwifi" + wifiPassword;

                            // 该SSID保存过密码则更新，否则追加
                            if (!savedWifiList.contains(settedWifiString)) {

                                if (!savedSsidList.contains(selectedSsid)) {
                                    // New SSID with ten entries stored: index 0, the oldest, is
                                    // dropped from both lists first, keeping them aligned and
                                    // capped at ten.
                                    if (savedWifiList.size() >= 10) {
                                        savedWifiList.remove(0);
                                        savedSsidList.remove(0);
                                    }
                                    savedWifiList.add(settedWifiString);
                                    savedSsidList.add(selectedSsid);

                                } else {
                                    // Known SSID with a different password: the entry at the same
                                    // index is replaced, so list size and order stay unchanged.
                                    int idx = savedSsidList.indexOf(selectedSsid);
                                    savedWifiList.set(idx, settedWifiString);
                                }
                                PreferenceListStore.saveWifiList(getApplicationContext(), savedWifiList);
                            }
                            openResultPage(true, false);
                        }

                    } else {
                        openResultPage(false, false);
                    }
                    break;
                // The loading state ends whatever the result; the result page gets isSetAP = true.
                case "com.welteren.gcd10000.RET_ENTER_AP_MODE":
                    AppHelper.dismissDialog(loadingDialog);
                    handler.removeCallbacks(timeoutRunnable);
                    if ("ok".equals(result)) {
                        openResultPage(true, true);
                    } else {
                        openResultPage(false, true);
                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_NETWORK_INFO":
                    if ("ok".equals(result)) {
                        String netcardType = intent.getStringExtra("netcardType");
                        String apMode = intent.getStringExtra("apMode");
                        // "wifi" and "wired1" map to localized labels; any other value is shown as
                        // received.
                        if (netcardType.equals("wifi")) {
                            networkTypeText.setText(getString(R.string.wireless));
                        } else if (netcardType.equals("wired1")) {
                            networkTypeText.setText(getString(R.string.dev_info_type_wire));
                        } else {
                            networkTypeText.setText(netcardType);
                        }
                        // "AP" and "unknown" get their own labels; every other value is shown as
                        // station mode.
                        if (apMode.equals("AP")) {
                            networkModeText.setText(getString(R.string.wifi_type_ap));
                        } else if (apMode.equals("unknown")) {
                            networkModeText.setText(getText(R.string.dev_ap_unknown));
                        } else {
                            networkModeText.setText(getString(R.string.wifi_type_sta));
                        }
                    }
                    break;

                // 获取配置列表的返回结果
                case "com.welteren.gcd10000.RET_GET_NETCFG":
                    if ("ok".equals(result)) {
                        // Only the first "wireless" entry is used; its MAC is kept for the set
                        // request and drives the Wi-Fi info query. Without such an entry deviceMac
                        // stays unset.
                        ArrayList<NetworkVO> networkList = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                        for (NetworkVO vo : networkList) {
                            if (vo.getType().equals("wireless")) {
                                deviceMac = vo.getMac();
                                DevicesManage.getInstance().getWifiInfo(deviceId, deviceMac);
                                break;
                            }
                        }
                    }
                    break;
                // 成功，关闭当前页面
                case ACTION_SET_AP_DEVICE_SUCCESS:
                    finish();

                    break;
                default:
                    break;

            }
        }
    };

    /**
     * MSG_SHOW_DIALOG shows the loading dialog and schedules timeoutRunnable in 10 s; reply
     * handlers cancel that runnable with removeCallbacks so a timely answer never triggers
     * MSG_TIMEOUT.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_DIALOG:
                    loadingDialog.show();
                    handler.postDelayed(timeoutRunnable, 10000);
                    break;
                case MSG_TIMEOUT:
                    // Re-checks visibility, because a reply may have closed the dialog between the
                    // runnable posting and this message running.
                    if (loadingDialog.isShowing()) {
                        AppHelper.dismissDialog(loadingDialog);
                        Toast.makeText(NetWorkConfigActivity.this, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;

            }
        }
    };
    /**
     * Posts MSG_TIMEOUT only while the loading dialog is still up.
     */
    private Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (loadingDialog.isShowing()) {
                handler.sendEmptyMessage(MSG_TIMEOUT);
            }
        }
    };

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_net_work_config);

    }

    @Override
    public void initViews() {
        leftBackButton = (ImageView) findViewById(R.id.iv_left_back);
        rightBackButton = (ImageView) findViewById(R.id.iv_right_back);
        titleText = (TextView) findViewById(R.id.tv_top_title);
        refreshButton = (ImageView) findViewById(R.id.iv_wifiRefresh); // 刷新
        wifiListView = (ListView) findViewById(R.id.lv_wifi_info);

        networkTypeText = (TextView) findViewById(R.id.tv_network_type);
        networkModeText = (TextView) findViewById(R.id.tv_network_mode);

        apModeButton = (Button) findViewById(R.id.btn_setAPMode);
        apModeLayout = (LinearLayout) findViewById(R.id.ll_setAPMode);

    }

    @Override
    public void initData() {
        // 绑定返回按钮事件
        leftBackButton.setImageResource(R.drawable.top_back_left_selector);
        leftBackButton.setOnClickListener(this);
        rightBackButton.setVisibility(View.GONE);
        titleText.setText(getString(R.string.dev_wifi_set));
        refreshButton.setOnClickListener(this);

        // Registration happens before any device request is issued below, so their replies have a
        // receiver.
        registerReceivers();
        apList = new ArrayList<>();

        wifiAdapter = new WifiListAdapter(this, apList);
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(this);

        apModeButton.setOnClickListener(this);
        // Not cancelable, so the dialog closes only on a matching reply or on the timeout.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }
        // 获取从前面一个页面传递过来的设备ID
        Intent intent = getIntent();
        if (intent != null) {
            deviceId = intent.getStringExtra("did");
            // Without a device ID the loading dialog and AP-list request are skipped.
            if (deviceId != null) {
                handler.sendEmptyMessage(MSG_SHOW_DIALOG);
                // 获取周围WiFi列表
                DevicesManage.getInstance().getAPList(deviceId);
            }
        }

        // 获取手机当前的SSID，检查是否以ZWAP_开头（结果未使用）
        String ssid = WifiUtils.getConnectionSsid(getApplicationContext());
        if (!TextUtils.isEmpty(ssid)) {
            ssid.startsWith("ZWAP_");
        }

        // 查询设备当前网络配置
        DevicesManage.getInstance().getNetcardInfo(deviceId);
        DevicesManage.getInstance().getNetcfg(deviceId);

        // 获取已保存到配置
        savedWifiList = PreferenceListStore.loadWifiList(getApplicationContext());
        savedSsidList = new ArrayList<>();
        for (String wifi : savedWifiList) {
            int idx = wifi.indexOf("_apwifi");
            String ssid1 = wifi.substring(0, idx);
            savedSsidList.add(ssid1);
        }

    }

    /**
     * One filter covers all six device reply actions plus ACTION_SET_AP_DEVICE_SUCCESS.
     */
    private void registerReceivers() {
        // 获取周围ap列表的结果
        // 获取wifi配置信息的结果
        // 设置wifi配置信息的结果
        // 进入AP模式的结果
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
        filter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
        filter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
        filter.addAction("com.welteren.gcd10000.RET_ENTER_AP_MODE");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");

        filter.addAction(ACTION_SET_AP_DEVICE_SUCCESS);
        this.registerReceiver(resultReceiver, filter);
    }

    /**
     * Needs both connectedSsid from the Wi-Fi info reply and apList from the AP-list reply, so
     * both replies call it. Only the first matching SSID is marked, and marks are never cleared
     * here. The step is skipped while the mode label text reads "AP".
     */
    private void markConnectedWifi() {

        if (connectedSsid != null && !networkModeText.getText().toString().equals("AP")) {
            for (APListVO apVo : apList) {
                if (apVo.getSsid().equals(connectedSsid)) {
                    apVo.setSelected(true);
                    break;
                }
            }
            wifiAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Presses that ClickThrottle treats as rapid are dropped, preventing duplicate requests.
     */
    @Override
    public void onClick(View v) {
        // 快速点击不做任何处理
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left_back:
                this.finish();
                break;

            case R.id.iv_wifiRefresh: // wifi 刷新
                // The refreshed list replaces the current one when the AP-list reply arrives.
                handler.sendEmptyMessage(MSG_SHOW_DIALOG);
                DevicesManage.getInstance().getAPList(deviceId);
                break;
            case R.id.btn_setAPMode:

                AlertDialog.Builder builder = new AlertDialog.Builder(NetWorkConfigActivity.this);
                builder.setMessage(getText(R.string.tips_switch_ap_confirm)).setTitle(getText(R.string.tips_ap_setting));
                builder.setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Loading dialog and timeout start before the AP-mode request, whose reply
                        // opens the result page.
                        handler.sendEmptyMessage(MSG_SHOW_DIALOG);
                        DevicesManage.getInstance().enterAPMode(deviceId);
                    }
                });
                builder.setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in initData so it stops receiving replies after
        // destruction.
        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
        }
        super.onDestroy();
    }

    /**
     * Broadcasts ACTION_SET_AP_DEVICE_SUCCESS with the device ID through the application context,
     * then finishes this page.
     */
    private void broadcastSuccessAndFinish() {
        // 发广播让前面的页面关闭掉
        Intent intent = new Intent();
        intent.putExtra("DID", deviceId);
        intent.setAction(ACTION_SET_AP_DEVICE_SUCCESS);
        MyApplication.app.sendBroadcast(intent);
        this.finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        APListVO apListVO = apList.get(position);
        selectedSsid = apList.get(position).getSsid();
        // Tapping the network already marked as connected only shows a toast.
        if (apListVO.isSelected()) {
            Toast.makeText(this, R.string.wireSelected, Toast.LENGTH_LONG).show();
        } else {
            if (apListVO.isSavePassword()) {
                // Prefills the saved password. Example: "Home_apwifiabc123" has "_apwifi" at 4,
                // and 4 + 7 (its length) = 11 yields "abc123".
                int idx = savedSsidList.indexOf(selectedSsid);
                String savedWifi = savedWifiList.get(idx);
                int idx1 = savedWifi.indexOf("_apwifi");
                wifiPassword = savedWifi.substring(idx1 + 7);
                showPasswordDialog(selectedSsid, wifiPassword);
            } else {
                showPasswordDialog(selectedSsid, "");
            }

        }

    }

    /**
     * Show dialog
     */
    public void showPasswordDialog(final String ssid, final String password) {
        final InputDialog.Builder builder = new InputDialog.Builder(this);
        builder.setTitle(ssid);
        builder.setHint(getString(R.string.input_wifi_password));
        builder.setPositiveButton(R.string.common_ok, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                wifiPassword = builder.getInputText();
                if (wifiPassword == null || wifiPassword.equals("")) {
                    Toast.makeText(NetWorkConfigActivity.this, R.string.wifi_input_password, Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    // 发送配置信息
                    String wifiString = randomKey + ":" + wifiPassword;
                    DevicesManage
                            .getInstance()
                            .setWifiInfo(deviceId, deviceMac, selectedSsid, randomKey,
                                    Base64Utils.encode(wifiString.getBytes()));
                    // The loading dialog and timeout wait for the set-Wi-Fi reply, which compares
                    // its echo with selectedSsid and randomKey.
                    handler.sendEmptyMessage(MSG_SHOW_DIALOG);

                }

            }
        });
        builder.setNegativeButton(R.string.common_cancel, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // 关闭对话框
                dialog.dismiss();
            }
        });
        Dialog dlg = builder.create();

        // The prefill is applied after create and before show.
        if (!password.equals("")) {
            builder.setInputText(password);
        }
        dlg.show();
        // 对话框显示后稍作延迟再处理输入框
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                builder.showSoftInput();
            }
        }, 150);
    }

    /**
     * Opens the result page with isOk as "setWifiInfo", t as "isSetAP" and the device ID; this
     * page stays open beneath it.
     */
    private void openResultPage(Boolean isOk, boolean t) {
        Intent i = new Intent(this, WifiConfigResultActivity.class);
        i.putExtra("setWifiInfo", isOk);
        i.putExtra("isSetAP", t);
        i.putExtra("DID", deviceId);
        startActivity(i);

    }
}
