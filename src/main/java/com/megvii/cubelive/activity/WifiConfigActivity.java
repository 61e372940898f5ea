/*
 * Lets the user pick a Wi-Fi network for the device named by the "did" intent extra and send it
 * that network's password. Device replies arrive as broadcasts on resultReceiver. initData asks
 * for the network configuration, and its wireless MAC triggers a Wi-Fi info request that returns
 * the random value. initData also asks for the nearby access point list, which is deduplicated,
 * marked with saved passwords and sorted by signal. Tapping a network opens a password dialog that
 * sends the SSID, MAC, random and encoded password, and the reply opens WifiConfigResultActivity.
 * wifiHandler shows a progress dialog and closes it with a toast if no reply clears it within 10
 * seconds.
 */
package com.megvii.cubelive.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.WifiListAdapter;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.Base64Utils;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.PreferenceListStore;
import com.megvii.cubelive.view.InputDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 快捷wifi配置界面
 */
public class WifiConfigActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Message codes for wifiHandler: this one shows the progress dialog and arms the timeout, and
     * MSG_TIMEOUT closes it.
     */
    private static final int MSG_SHOW_DIALOG = 130;
    private static final int MSG_TIMEOUT = 140;
    // 返回
    private ImageView backButton;
    private ImageView rightBackButton;
    // 当前界面标题
    private TextView titleView;
    // 刷新按钮
    private ImageView refreshButton;
    // 附近可用的wifi
    private ListView apListView;

    // wifi列表适配器
    private WifiListAdapter adapter;
    // wifi信息列表
    private List<APListVO> apList;
    // 进度条
    private Dialog progressDialog;
    // 当前选中的wifi名称
    private String selectedSsid;
    // 当前选中的wifi密码
    private String wifiPassword;
    // 设备Id(DID)
    private String deviceDid;
    // 设备的Mac地址
    private String deviceMac;
    /**
     * Returned by the device with its Wi-Fi info; it is prefixed to the password before encoding
     * and must be echoed in the set reply for success to be reported.
     */
    private String random;
    // 保存的wifi列表
    private List<String> savedWifiList;
    /**
     * Parallel to savedWifiList: index i holds the SSID part of savedWifiList entry i, so indexOf
     * here locates the matching "ssid_apwifipassword" entry; every add, replace and removal
     * touches both lists together.
     */
    private List<String> savedSsids;

    /**
     * One case per device reply action; a reply whose "result" extra is not "ok" is ignored,
     * except the set-Wi-Fi reply, which then reports failure.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,  Intent intent) {
            String action = intent.getAction();
            String result = intent.getStringExtra("result");
            switch (action) {
                case "com.welteren.gcd10000.RET_GET_AP_LIST":// 设备周围可用wifi列表
                    if ("ok".equals(result)) {
                        String did = intent.getStringExtra("DID");
                        // A list for another device is dropped, leaving the dialog and its timeout
                        // running.
                        if (!did.equals(deviceDid)) {//不是指定设备
                            return;
                        }
                        AppHelper.dismissDialog(progressDialog);
                        // Cancels the pending 10-second timeout so it cannot fire after this reply
                        // has arrived.
                        wifiHandler.removeCallbacks(dialogTimeoutRunnable);
                        ArrayList<APListVO> list = (ArrayList<APListVO>) intent
                                .getSerializableExtra("apList");//设备附近可以连上的wifi列表
                        // Passing through a HashSet drops entries that APListVO's equals and
                        // hashCode treat as equal, but loses the device's order, which the sort
                        // below replaces with signal order.
                        Set<APListVO> wifiSet = new HashSet<APListVO>();
                        wifiSet.addAll(list);
                        apList.clear();
                        apList.addAll(wifiSet);
                        for (APListVO AP : apList) {
                            String ssid = AP.getSsid();
                            if (savedSsids.contains(ssid)) {// 如果连接过此wifi，默认保存密码
                                AP.setSavePassword(true);
                            }
                        }
                        // Strongest first: signals "80", "45" and "62" end up ordered 80, 62, 45.
                        Collections.sort(apList, new SignalComparator());//按照信号强度排序
                        adapter.notifyDataSetChanged();
                        if (apList.size() == 0) {
                            Toast.makeText(WifiConfigActivity.this, R.string.no_get_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(WifiConfigActivity.this, R.string.get_wifi_success, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_WIFI_INFO":// 获取当前已连接的wifi
                    if ("ok".equals(result)) {
                        // Kept for the next set request and compared against the random echoed in
                        // its reply.
                        random = intent.getStringExtra("random");// 用于密码加密
                    }
                    break;
                case "com.welteren.gcd10000.RET_SET_WIFI_INFO":// 设置新 wifi
                    if ("ok".equals(result)) {
                        AppHelper.dismissDialog(progressDialog);
                        wifiHandler.removeCallbacks(dialogTimeoutRunnable);
                        String mac = intent.getStringExtra("mac");
                        String ssid = intent.getStringExtra("ssid");
                        String retRandom = intent.getStringExtra("random");
                        // 如果mac、ssid和random相符合
                        if (mac.equals(deviceMac) && ssid.equals(selectedSsid) && retRandom.equals(random)) {
                            // Example: SSID "Home" with password "abc" is stored as
                            // "Home_apwifiabc".
                            String wifi = selectedSsid + "_apwifi" + wifiPassword;
                            // An identical entry means this SSID and password are already saved,
                            // so the lists and preferences are left untouched.
                            if (!savedWifiList.contains(wifi)) {
                                if (savedSsids.contains(selectedSsid)) {//此wifi已经保存过但更新了密码
                                    // Replacing at the SSID's own index keeps both lists aligned
                                    // and keeps the entry's position in the eviction order.
                                    savedWifiList.set(savedSsids.indexOf(selectedSsid), wifi);
                                } else {
                                    // At most 10 networks are kept: when full, index 0, the oldest
                                    // insertion, is removed from both lists before appending.
                                    if (savedWifiList.size() >= 10) {
                                        savedWifiList.remove(0);
                                        savedSsids.remove(0);
                                    }
                                    savedWifiList.add(wifi);
                                    savedSsids.add(selectedSsid);
                                }
                                // Writes the whole updated list back to preferences.
                                PreferenceListStore.saveWifiList(getApplicationContext(), savedWifiList);
                            }
                            startResultActivity(true, false);//成功
                        } else {
                            startResultActivity(false, false);//失败
                        }
                    } else {
                        startResultActivity(false, false);//失败
                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_NETCFG":// 获取设备的无线网卡MAC
                    if ("ok".equals(result)) {
                        ArrayList<NetworkVO> networkList = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                        for (NetworkVO networkVO : networkList) {
                            // The first interface of type "wireless" supplies the MAC, and the
                            // break ignores any later match.
                            if (networkVO.getType().equals("wireless")) {
                                deviceMac = networkVO.getMac();
                                // Chains the Wi-Fi info request, whose reply delivers the random
                                // needed to set a password.
                                DevicesManage.getInstance().getWifiInfo(deviceDid, deviceMac);//获取当前已连接的wifi
                                break;
                            }
                        }
                    }
                    break;
                // Sent by WifiConfigResultActivity when the user leaves it, so this screen closes
                // too.
                case "SET_APDEVICE_SUCCESS":
                    finish();
                    break;
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it handles messages on the thread that created
     * the activity. MSG_SHOW_DIALOG and MSG_TIMEOUT keep showing the dialog and timing it out in
     * one place.
     */
    private Handler wifiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_DIALOG:
                    progressDialog.show();
                    // Each show arms a fresh 10-second timeout; reply handlers cancel it with
                    // removeCallbacks.
                    wifiHandler.postDelayed(dialogTimeoutRunnable, 10000);
                    break;
                case MSG_TIMEOUT:
                    // The timeout toast appears only while the screen is still open and no reply
                    // has closed the dialog.
                    if(WifiConfigActivity.this!=null
                            &&!WifiConfigActivity.this.isFinishing()
                            && progressDialog.isShowing()) {
                        AppHelper.dismissDialog(progressDialog);
                        Toast.makeText(WifiConfigActivity.this, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Posted 10000 ms after the dialog appears, and only forwards to MSG_TIMEOUT if the dialog is
     * still visible then.
     */
    private Runnable dialogTimeoutRunnable = new Runnable() {
        @Override public void run() {
            if (progressDialog.isShowing() ) {
                wifiHandler.sendEmptyMessage(MSG_TIMEOUT);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Taps that ClickThrottle reports as rapid are ignored, so a double tap does not send two
        // list requests.
        if(ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
        case R.id.iv_left_back:
            finish();
            break;
        case R.id.iv_wifiRefresh://刷新
            // The dialog and its timeout are armed before the request goes out.
            wifiHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
            DevicesManage.getInstance().getAPList(deviceDid);//获取指定设备周围的wifi列表
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog and stops receiving device replies before the activity is torn down.
        AppHelper.dismissDialog(progressDialog);
        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
        }
        super.onDestroy();
    }

    // 列表上的点击item
    @Override
    public void onItemClick(AdapterView<?> parent, View views, int position, long id) {
        //获取点击的数据对象
        APListVO apListVO = apList.get(position);
        selectedSsid = apList.get(position).getSsid();//当前选中的wifi名称
        // 如果当前选中过此wifi 且 保存了密码
        if(apListVO.isSavePassword()){
            // A network flagged isSavePassword has its SSID in savedSsids, so indexOf finds its
            // entry. For "Home_apwifiabc" the marker starts at 4, and adding its 7 characters
            // gives 11, so substring(11) yields "abc".
            String targetWifi = savedWifiList.get(savedSsids.indexOf(selectedSsid));
            // wifi密码
            wifiPassword = targetWifi.substring(targetWifi.indexOf("_apwifi") + "_apwifi".length());
            showWifiPasswordDialog(selectedSsid, wifiPassword);//展示密码的对话框
        }else{
            // 如果没有保存密码
            showWifiPasswordDialog(selectedSsid,"");
        }
    }

    // 注册设备结果的广播
    private void registerReceivers(){
        // Covers the four device reply actions plus the close signal from the result screen.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
        filter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
        filter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("SET_APDEVICE_SUCCESS");
        registerReceiver(resultReceiver, filter);
    }

    @Override
    public void initData() {
        backButton.setImageResource(R.drawable.top_back_left_selector);
        backButton.setOnClickListener(this);
        // 右边的返回键去掉，只保留一个
        rightBackButton.setVisibility(View.GONE);
        // 设置标题
        titleView.setText(getString(R.string.dev_wifi_set));
        refreshButton.setOnClickListener(this);

        // Registered before any request below is sent, so replies have a receiver.
        registerReceivers();

        // 初始化一个新的列表
        apList = new ArrayList<APListVO>();
        // wifi列表适配器
        adapter = new WifiListAdapter(this, apList);
        // 绑定适配器
        apListView.setAdapter(adapter);
        // 为list列表添加点击事件
        apListView.setOnItemClickListener(this);

        // The dialog cannot be cancelled by the user; only a reply handler or the timeout closes
        // it.
        if(progressDialog==null){
            // 添加进度条
            progressDialog = new Dialog(this, R.style.CommonDialogStyle);
            progressDialog.setContentView(R.layout.dialog_layout);
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            progressDialog.setCancelable(false);
        }

        Intent intent = getIntent();
        if (intent != null) {
            deviceDid = intent.getStringExtra("did");//设备的DID
            // 设备id不为空
            if(deviceDid!=null){
                // With no "did" extra, no list is requested and no dialog appears; otherwise the
                // dialog and its timeout are armed before the request.
                wifiHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
                // 通过DID拿WIfi列表
                DevicesManage.getInstance().getAPList(deviceDid);
            }
        }
        // 初始化后，就通过设备去获取网络
        DevicesManage.getInstance().getNetcfg(deviceDid);

        // 获取当前保存的wifi列表
        savedWifiList = PreferenceListStore.loadWifiList(getApplicationContext());
        // Rebuilds the SSID list by cutting each saved entry at its first "_apwifi" marker,
        // keeping the same order as savedWifiList.
        savedSsids = new ArrayList<>();
        for (String savedWifi : savedWifiList) {
            // 已保存wifi密码的wifi必然添加了特定标记
            savedSsids.add(savedWifi.substring(0, savedWifi.indexOf("_apwifi")));
        }
    }

    @Override
    public void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_left_back);
        rightBackButton = (ImageView)findViewById(R.id.iv_right_back);
        titleView = (TextView) findViewById(R.id.tv_top_title);
        refreshButton = (ImageView)findViewById(R.id.iv_wifiRefresh);
        apListView = (ListView) findViewById(R.id.lv_wifi_info);
    }

    // 初始化内容区域
    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wifi_setting);
    }

    // 按信号强度从强到弱排序
    public static class SignalComparator implements Comparator<APListVO> {
        // 信号强度比较
        @Override
        public int compare(APListVO lhs, APListVO rhs) {
            // Each signal string is parsed as an int; a higher value sorts earlier and equal
            // values compare as 0, so lhs "70" against rhs "55" returns -1.
            if(Integer.parseInt(lhs.getSignal()) > Integer.parseInt(rhs.getSignal())){
                return -1;
            }
            if (Integer.parseInt(lhs.getSignal()) == Integer.parseInt(rhs.getSignal())) {
                return 0;
            }
            return 1;

        }
    }

    // 创建输入密码的dialog
    public void showWifiPasswordDialog(String title,String desData) {
        // desData pre-fills the password field when the tapped network has a saved password.
        final InputDialog.Builder builder = new InputDialog.Builder(this);
        final String ssid=title;//wifi名称
        builder.setTitle(ssid);
        builder.setMessage(getString(R.string.input_wifi_password));
        builder.setPositiveButton(R.string.common_ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface,int which) {
                wifiPassword = builder.getInputText();//wifi密码
                // A null or empty input shows a toast and sends nothing; dismiss is called only
                // when a password was typed.
                if(wifiPassword != null && !wifiPassword.equals("")){
                    dialogInterface.dismiss();

                    // random + ":" + wifi的密码
                    String paramStr = random + ":" + wifiPassword;
                    // The payload is random and password joined by a colon, then Base64-encoded
                    // from the platform default charset bytes; random "r1" with password "abc"
                    // gives "r1:abc" before encoding.
                    paramStr = Base64Utils.encode(paramStr.getBytes());
                    // deviceMac and random come from the earlier netcfg and Wi-Fi info replies,
                    // and selectedSsid was set by onItemClick.
                    DevicesManage.getInstance().setWifiInfo(deviceDid, deviceMac, selectedSsid, random, paramStr);//设置当前设备需要连接的wifi
                    // The set reply or the 10-second timeout closes this dialog.
                    wifiHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
                }else {
                    Toast.makeText(WifiConfigActivity.this, R.string.wifi_input_password,  Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.common_cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface,int which) {
                dialogInterface.dismiss();
            }
        });
        Dialog inputDialog = builder.create();
        // The saved password is written into the builder after create and before show.
        if (!desData.equals("")) {//如果已保存密码
            builder.setInputText(desData);
        }
        inputDialog.show();
        // The soft keyboard is requested 150 ms after the dialog appears, from a Timer thread that
        // cancels its Timer after the single run.
        final Timer softInputTimer = new Timer();
        softInputTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                builder.showSoftInput();
                softInputTimer.cancel();
            }
        },150);
    }

    // wifi配置结果
    private void startResultActivity(Boolean setResult, boolean isSetAP) {
        // Every call from this screen passes false for isSetAP; DID lets the result screen
        // register the device.
        Intent intent = new Intent(this, WifiConfigResultActivity.class);
        intent.putExtra("setWifiInfo", setResult);
        intent.putExtra("isSetAP", isSetAP); //是否为APSET配网
        intent.putExtra("DID", deviceDid);
        startActivity(intent);
    }
}
