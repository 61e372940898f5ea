/*
 * Walks the user through adding a camera over its own Wi-Fi access point. A one-second Timer
 * counts down before the prompt becomes clickable. The first click starts ApSsidWatcher, which
 * polls the configured SSID every 500 ms and posts 1 or 2 to isConnectHandler. On the first
 * "ZWAP_" SSID seen while resumed, it starts a ShakeManager search that reports back to
 * shakeHandler. A found DID is stored by addDevice, then notifyDeviceResult registers
 * broadcastReceiver and broadcasts an update request; an online status opens WifiConfigActivity,
 * whose return finishes this screen with the DID. The watcher thread and the UI thread share
 * running, isResume, isShake and currentSsid.
 */
package com.megvii.cubelive.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.db.DatabaseHelper;
import com.megvii.cubelive.fragment.DeviceFragment;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.WifiUtils;
import com.megvii.cubelive.view.FavoriteDialog;
import com.megvii.cubelive.view.TimerCountdownView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 添加设备 AP方式
 */
public class DeviceAddTypeAPActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backBtn;
    private TextView topTitle;
    private FavoriteDialog timerDialog;
    private static final int DEFAULT_STATUS_CODE = 0;
    /**
     * Request code for WifiConfigActivity; onActivityResult finishes this screen on any result
     * carrying it.
     */
    private static final int REQUEST_CODE_WIFI_CONFIG = 1;
    // 需要更新的设备信息的广播
    private String deviceEditUpdateAction = "DevicevEditActivity_UPDATE_DEVICE_STATUS_SUCCESS";
    // 每个Device_item 被广播接收的类
    private String deviceFragmentUpdateAction = "DeviceFragment_RET_UPDATE_DEVICE_STATUS_SUCCESS";

    private LinearLayout lambWifiLayout, lambLayout, statusLayout;
    private TextView lambWifiText, apStatusText, apTipText, apWifiTipText;
    private ImageView lambImage, wifiConnImage,wifiIcon;

    /**
     * Seconds left in the start countdown. The Timer thread posts and then decrements it, so
     * messages 3, 2, 1, 0 arrive about one second apart and the prompt unlocks on the 0.
     */
    private int time = 3;
    /**
     * Set by the first click on the prompt so ApSsidWatcher is started only once; later clicks
     * open Wi-Fi settings or restart the screen.
     */
    private boolean first = false;
    /**
     * True after isConnectHandler has handled a "ZWAP_" connection and shown the timer dialog for
     * it; a status 2 message resets it so the next connection shows the dialog again.
     */
    private boolean second = false;
    /**
     * Read from preferences in initData; addDevice uses the cloud list when true and the local
     * database when false.
     */
    private boolean isLogin = false;

    private Handler countdownHandler;
    /**
     * Empty until shakeHandler accepts a DID; while it is empty no DID is returned to the caller.
     */
    private String deviceId = "";
    private SharedPreferences prefs;
    protected NetworkStateHelper networkStateHelpler = null;
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (deviceFragmentUpdateAction.equals(action)) {
                int status = intent.getIntExtra("status", -1);
                // Only the first online status is acted on: isActivate keeps repeated broadcasts
                // from starting a second WifiConfigActivity.
                if (status == 1 && !isFinishing() && !isActivate) {
                    ToastUtil.showToast(DeviceAddTypeAPActivity.this, getString(R.string.deviceonline));
                    AppHelper.dismissDialog(timerDialog);
                    isActivate = true;
                    // 设备上线后给设备配网
                    Intent intentWifi = new Intent(DeviceAddTypeAPActivity.this, WifiConfigActivity.class);
                    intentWifi.putExtra("did", deviceId);
                    startActivityForResult(intentWifi, REQUEST_CODE_WIFI_CONFIG);
                } else {
                    // Any other status, or one arriving after activation or while finishing,
                    // re-sends the update broadcast for deviceId.
                    notifyDeviceResult(deviceId);
                }
            }
        }
    };
    /**
     * 倒计时计时器
     */
    private Timer timer_ver_f;
    private Handler unHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DEFAULT_STATUS_CODE:
                    break;
            }
        }
    };


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_WIFI_CONFIG) {
            // A DID is returned only once shakeHandler has stored one; the screen finishes either
            // way.
            if (deviceId.length() > 0) {
                Intent intent = new Intent();
                intent.putExtra("DID", deviceId);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    /**
     * Builds the manual-entry dialog only once, since later calls see a non-null dialog. The
     * fields are prefilled with the username admin and a nickname from
     * AppHelper.getSecondSegment(deviceId), and the confirm button only dismisses the dialog.
     */
    private void showAddDialog() {
        if (dialog == null) {
            dialog = new FavoriteDialog(this, R.style.CommonDialogStyle, R.layout.dialog_ap_add);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            appAddNikeNameEt = (EditText) dialog.findViewById(R.id.app_add_nikename_et);
            apAddPwdEt = (EditText) dialog.findViewById(R.id.ap_add_pwd_et);
            apAddUsernameEt = (EditText) dialog.findViewById(R.id.ap_add_username_et);
            TextView apAddDeviceIdTv = (TextView) dialog.findViewById(R.id.app_add_did_tv);
            apAddDeviceIdTv.setText(deviceId);
            apAddUsernameEt.setText("admin");
            appAddNikeNameEt.setText(AppHelper.getSecondSegment(deviceId));
            dialog.findViewById(R.id.ap_add_sure).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

    }

    private FavoriteDialog dialog;
    private EditText appAddNikeNameEt;
    private EditText apAddUsernameEt, apAddPwdEt;

    /**
     * 显示连接倒计时对话框，超时后提示关闭移动网络
     */
    private void showTimerDialog() {

        // Shown each time isConnectHandler reports a new access-point connection. It can be
        // cancelled, and it is dismissed early when the device comes online or the Wi-Fi
        // connection drops.
        timerDialog = new FavoriteDialog(this, R.style.CommonDialogStyle, R.layout.dialog_timer);
        timerDialog.setCanceledOnTouchOutside(false);
        timerDialog.setCancelable(true);
        timerDialog.show();
        TimerCountdownView timerCountdownView = (TimerCountdownView) timerDialog.findViewById(R.id.dialog_timer_timer);
        final TextView timerTv = (TextView) timerDialog.findViewById(R.id.dialog_timer_tv);
        timerTv.setTextColor(getResources().getColor(R.color.login_button_background));
        // Passed to setMaxTime as the countdown length; onTimeUpdate writes each formatted value
        // into timerTv.
        double time = 0.5;
        timerCountdownView.setMaxTime(time);
        timerCountdownView.start();
        timerCountdownView.setCountdownListener(new TimerCountdownView.CountdownListener() {
            @Override
            public void onTimeUpdate(String s) {
                timerTv.setText(s);
            }

            @Override
            public void onFinish(boolean isTimerStop) {
                // Only a countdown that ran out (isTimerStop true) counts as a timeout; other
                // finish reports are ignored.
                if (isTimerStop) {
                    if (DeviceAddTypeAPActivity.this != null && !DeviceAddTypeAPActivity.this.isFinishing()) {
                        ToastUtil.showToast(DeviceAddTypeAPActivity.this, getString(R.string.channel_request_timeout));
                        AppHelper.dismissDialog(timerDialog);
                        // Once the user picks the "don't remind" button, notCheckAP stays true and
                        // this prompt never appears again.
                        boolean isChecked = prefs.getBoolean("notCheckAP", false);
                        if (!isChecked) {
                            // 判断移动网络是否打开，如果打开弹出提示框
                            if (networkStateHelpler.isNetworkConnected()) {
                                final FavoriteDialog mobileCloseTipsDialog = new FavoriteDialog(DeviceAddTypeAPActivity.this, R.style.CommonDialogStyle, R.layout.dialog_close_mobile);
                                mobileCloseTipsDialog.setCanceledOnTouchOutside(true);
                                mobileCloseTipsDialog.setCancelable(true);
                                mobileCloseTipsDialog.show();
                                mobileCloseTipsDialog.findViewById(R.id.mobile_set).setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Opens the system data roaming settings screen, then
                                        // closes the prompt.
                                        Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                                        startActivity(intent);
                                        AppHelper.dismissDialog(mobileCloseTipsDialog);
                                    }
                                });
                                mobileCloseTipsDialog.findViewById(R.id.mobile_not).setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // commit writes the flag synchronously, so the choice is
                                        // stored before the prompt closes.
                                        prefs.edit().putBoolean("notCheckAP", true).commit();
                                        AppHelper.dismissDialog(mobileCloseTipsDialog);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void initData() {
        backBtn.setOnClickListener(this);
        // Created on the main thread, so the countdown values posted from timer_ver_f's thread are
        // handled there.
        countdownHandler = new Handler() {
            public void handleMessage(Message msg) {
                int a = msg.what;
                // At zero the prompt text and colour change, the Timer is cancelled and the layout
                // becomes clickable; this is the only place lambWifiLayout gets its click
                // listener.
                if (a <= 0) {
                    time = 0;
                    lambWifiText.setText(getString(R.string.add_type_ap_alarm));
                    lambWifiText.setTextColor(getResources().getColor(R.color.login_button_background));
                    timer_ver_f.cancel();
                    lambWifiLayout.setEnabled(true);
                    lambWifiLayout.setOnClickListener(DeviceAddTypeAPActivity.this);
                } else {
                    lambWifiText.setText(getString(R.string.add_type_ap_alarm_no) + " " + a + " s");
                }
            }
        };
        // Receives the watcher's status every 500 ms: 1 means a "ZWAP_" SSID is configured while
        // resumed, 2 means it is not or the screen is paused.
        isConnectHandler = new Handler() {
            public void handleMessage(Message msg) {
                int a = msg.what;
                if (1 == a) {
                    // Without the second flag the dialog would be rebuilt every 500 ms for as long
                    // as the connection lasts.
                    if (!second) {
                        apStatusText.setText(currentSsid);
                        wifiConnImage.setBackgroundResource(R.drawable.ap_conn);
                        lambWifiText.setText(getString(R.string.ctxReconnect));
                        lambWifiText.setTextColor(getResources().getColor(R.color.login_button_background));
                        second = true;
                        if (!DeviceAddTypeAPActivity.this.isFinishing()) {
                            showTimerDialog();
                        }
                    }
                } else if (2 == a) {
                    // Net effect of this branch: the status texts always return to the
                    // disconnected state, the timer dialog is dismissed, and second ends false.
                    second = true;
                    if (second) {
                        apStatusText.setText(getString(R.string.tips_wifi_disconnect));
                        lambWifiText.setText(getString(R.string.add_type_ap_wifi_tip2));
                        lambWifiText.setTextColor(getResources().getColor(R.color.black));
                        AppHelper.dismissDialog(timerDialog);
                    }
                    second = false;
                }
            }
        };
        // Named Timer thread; the task first runs at once (delay 0) and then every 1000 ms until
        // the handler cancels it.
        timer_ver_f = new Timer("timer_verify_code");
        timer_ver_f.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                // Post-decrement sends the current value and then lowers it, e.g. time 3 sends 3
                // and leaves 2.
                msg.what = time--;
                countdownHandler.sendMessage(msg);
            }
        }, 0, 1000);
        // Loaded on the main thread before any handler message can be processed, so the callbacks
        // that read prefs and networkStateHelpler find them set.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        networkStateHelpler = new NetworkStateHelper(this);
        // Decides, for the life of this screen, whether addDevice writes to the cloud list or to
        // the local database.
        this.isLogin = prefs.getBoolean("isLogin", false);

    }

    private Handler isConnectHandler;
    /**
     * Set once the device is reported online, so WifiConfigActivity is started at most once.
     */
    private boolean isActivate = false;
    private boolean isResume = true; // 是否接受通信
    /**
     * Loop condition for ApSsidWatcher; cleared in onDestroy, after which the thread exits once
     * its current 500 ms sleep ends.
     */
    private boolean running = true;

    /**
     * Background poller, started once by the first prompt click; it posts to isConnectHandler and
     * never touches views itself.
     */
    private class ApSsidWatcher extends Thread {

        public void run() {
            while (running) {
                currentSsid = WifiUtils.getConfiguredSsid(getApplicationContext());
                // The SSID must be non-empty and start with "ZWAP_", and the screen must be
                // resumed. While paused it reports 2 even when connected, which resets the UI
                // state.
                if (!TextUtils.isEmpty(currentSsid) && currentSsid.startsWith("ZWAP_") && isResume) {
                    Message msg = new Message();
                    msg.what = 1;
                    isConnectHandler.sendMessage(msg);
                    // isShake is never cleared, so the search starts only once per screen, with a
                    // 20000 ms search time and shakeHandler receiving its results.
                    if (!isShake) {
                        ShakeManager.getInstance().setHandler(shakeHandler);
                        ShakeManager.getInstance().setSearchTime(20000L);
                        ShakeManager.getInstance().shaking();
                        isShake = true;
                    }

                } else {
                    Message msg = new Message();
                    msg.what = 2;
                    isConnectHandler.sendMessage(msg);
                }
                // An interrupt is logged and the loop carries on; only running stops it.
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    LogUtil.reportException(e);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if registerBroadcastReceiver actually registered, since unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        if (broadcastReceiver != null && isRegister) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        AppHelper.dismissDialog(timerDialog);
        // Lets ApSsidWatcher leave its loop, and an active shake search is stopped as well.
        running = false;
        if (ShakeManager.getInstance().isShaking()) {
            ShakeManager.getInstance().stopShaking();
        }
        ShakeManager.getInstance().setHandler(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // ApSsidWatcher checks this flag, so while paused it reports a disconnect and starts no
        // search.
        isResume = false;

    }

    @Override
    public void onResume() {
        super.onResume();
        isResume = true;
    }

    @Override
    public void initViews() {
        backBtn = (ImageView) findViewById(R.id.iv_left_back);
        topTitle = (TextView) findViewById(R.id.tv_top_title);
        apTipText = (TextView) findViewById(R.id.acti_ap_tip_tv);
        apStatusText = (TextView) findViewById(R.id.ap_status_tv);
        apWifiTipText = (TextView) findViewById(R.id.acti_ap_status_tv);
        lambLayout = (LinearLayout) findViewById(R.id.layout_lamb);
        statusLayout = (LinearLayout) findViewById(R.id.layout_status);
        lambWifiText = (TextView) findViewById(R.id.acti_add_ap_lamb_wifi_tv);
        lambWifiLayout = (LinearLayout) findViewById(R.id.acti_add_ap_lamb_wifi);
        lambImage = (ImageView) findViewById(R.id.acti_add_ap_lamb);
        lambImage.setImageResource(R.drawable.ap_lamb);
        wifiIcon =  (ImageView)findViewById(R.id.ap_wifi_iv);
        wifiConnImage = (ImageView) findViewById(R.id.acti_ap_conn);
        topTitle.setText(R.string.add_type_ap);
        backBtn.setImageResource(R.drawable.top_back_left_selector);
        // The ap_lamb drawable must be an AnimationDrawable, or this cast throws.
        AnimationDrawable drawable = (AnimationDrawable) lambImage.getDrawable();
        drawable.start();
        lambWifiText.setTextColor(getResources().getColor(R.color.gray_bg));
        // Appends a seconds suffix to the layout's prompt text; countdownHandler replaces
        // it with the counted value from the first tick on.
        lambWifiText.setText(lambWifiText.getText().toString() + " 5 s");
        // Stays disabled until the countdown reaches zero, when initData's handler enables it and
        // attaches the click listener.
        lambWifiLayout.setEnabled(false);

    }

    @Override
    public void onClick(View v) {
        if (ClickThrottle.isRapidClick()) {
            // 重复快速点击时直接返回
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left_back:
                // Back returns the found DID, if any, with RESULT_OK; without one the caller gets
                // no result data.
                if (deviceId.length() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("DID", deviceId);
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
            case R.id.acti_add_ap_lamb_wifi:
                // First click switches the screen to the Wi-Fi step and starts the SSID watcher.
                if (!first) {
                    lambLayout.setVisibility(View.GONE);
                    wifiIcon.setVisibility(View.VISIBLE);
                    apTipText.setText("");
                    apWifiTipText.setText(getString(R.string.add_type_ap_wifi_tip1));
                    apStatusText.setText(getString(R.string.tips_wifi_disconnect));
                    lambWifiText.setText(getString(R.string.add_type_ap_wifi_tip2));
                    lambWifiText.setTextColor(getResources().getColor(R.color.black));
                    first = true;
                    new ApSsidWatcher().start();
                } else {
                    // Not yet on the access point: open the system Wi-Fi settings so the user can
                    // join it. Already connected: relaunch this screen from scratch and close the
                    // current one.
                    if (!second) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(DeviceAddTypeAPActivity.this, DeviceAddTypeAPActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_device_ap_alarm);
    }

    private boolean isRegister = false;

    /**
     * Registration guarded by isRegister so repeated calls register only once; called from
     * notifyDeviceResult, so the receiver listens only after a device update has been requested.
     */
    public void registerBroadcastReceiver() {
        if (!isRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(deviceFragmentUpdateAction);
            registerReceiver(broadcastReceiver, intentFilter);
            isRegister = true;
        }
    }

    /**
     * 发送广播更新设备状态
     */
    private void notifyDeviceResult(String did) {
        // Nothing is registered or sent once the activity is finishing, which also ends the resend
        // cycle driven by broadcastReceiver.
        if (isFinishing())
            return;
        registerBroadcastReceiver();
        Intent data = new Intent();
        data.putExtra("DID", did);
        data.setAction(deviceEditUpdateAction);
        // Sent through the application context, carrying the DID extra and deviceEditUpdateAction.
        MyApplication.app.sendBroadcast(data);
    }

    /**
     * 添加设备
     */
    private void addDevice(String DID) {
        if (isFinishing())
            return;
        // 默认显示值
        String nikeName = AppHelper.getSecondSegment(DID);
        // Built from deviceId rather than DID; both callers pass deviceId, so the two hold the
        // same value.
        DeviceInfo mDeviceInfo = new DeviceInfo(1, nikeName, deviceId, "admin", "", 0, 3, 0, "");
        // Logged-in path: the new device goes only into the in-memory lists. When cloudDeviceList
        // is empty, a placeholder "cloudDevice" entry is put into FList ahead of the device.
        if (isLogin) {
            LogUtil.logError("dev_", "ap_isLogin");
            if (DeviceFragment.cloudDeviceList.size() > 0) {
                DeviceFragment.cloudDeviceList.add(mDeviceInfo);
                FList.getInstance().put(mDeviceInfo);
            } else {
                // 如果列表中没有设备，则需要新添加两个item
                DeviceInfo cloudDevice = new DeviceInfo(0, "cloudDevice", "cloudDevice", "", "", -1, -1, -1, "");
                DeviceFragment.cloudDeviceList.add(mDeviceInfo);
                FList.getInstance().put(cloudDevice);
                FList.getInstance().put(mDeviceInfo);
            }
            ToastUtil.showToast(this, getString(R.string.tips_add_camera_ok));
        } else {
            // Logged-out path: the device is saved with DatabaseHelper and appended to FList,
            // keeping the "localDevice" placeholder as the last entry.
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            databaseHelper.addDevice(nikeName, deviceId, "", "", "admin", "", 3, 0);
            ToastUtil.showToast(this, getString(R.string.tips_add_camera_ok));
            if (FList.getInstance().size() == 0) {
                DeviceInfo localDevice = new DeviceInfo(0, "localDevice", "localDevice", "", "", -1, -1, -1, "");
                FList.getInstance().add(mDeviceInfo);
                FList.getInstance().add(localDevice);
            } else {
                DeviceInfo localDevice = new DeviceInfo(0, "localDevice", "localDevice", "", "", -1, -1, -1, "");
                // An existing placeholder is removed and re-added after the new device so it stays
                // last, e.g. [A, localDevice] becomes [A, new, localDevice].
                if (FList.getInstance().list().contains(localDevice)) {
                    FList.getInstance().deleteCloudDevice(localDevice);
                }
                FList.getInstance().add(mDeviceInfo);
                FList.getInstance().add(localDevice);
            }
        }
        // Both paths then request a status update and stop the shake search.
        notifyDeviceResult(deviceId);
        if (ShakeManager.getInstance().isShaking()) {
            ShakeManager.getInstance().stopShaking();
        }
    }

    private Handler shakeHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 17 is ignored; only 18, whose obj holds a JSON string, is acted on.
                case 17:
                    break;
                case 18:
                    String jsonString = msg.obj.toString();
                    if (!TextUtils.isEmpty(jsonString)) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            // getString throws JSONException when ip or DID is absent; the catch
                            // below logs it and the result is dropped.
                            String ipStr = jsonObject.getString("ip");
                            String didStr = jsonObject.getString("DID");
                            if ((!TextUtils.isEmpty(didStr)) && (!TextUtils.isEmpty(ipStr))) {
                                //首先验证是否为摇一摇搜索的设备的厂商前缀
                                if ("ZWYZ".equals(didStr.substring(0, 4)) || didStr.substring(0, 5).equalsIgnoreCase("KYPTP") || didStr.substring(0, 6).equalsIgnoreCase("SZWAAA") || didStr.substring(0, 6).contains("NGLS") || didStr.substring(0, 6).contains("NGL") || didStr.substring(0, 6).contains("IOTB")) {
                                    boolean isLocalDevice = FList.getInstance().isLocalDevice(didStr);
                                    // 设备已存在
                                    if (isLocalDevice) {
                                        // A known local device is not added again, but its DID is
                                        // kept so the update broadcast and the returned result
                                        // still use it.
                                        deviceId = didStr;
                                        ToastUtil.showToast(DeviceAddTypeAPActivity.this, getString(R.string.dev_has_been_exist));
                                        notifyDeviceResult(deviceId);
                                        if (ShakeManager.getInstance().isShaking()) {
                                            ShakeManager.getInstance().stopShaking();
                                        }
                                        return;
                                    }
                                    // A 20-character DID, or an ip longer than 15 characters, is
                                    // dropped silently and the search keeps running.
                                    if (didStr.length() == 20)
                                        return;
                                    if (ipStr.length() > 15)
                                        return;
                                    // deviceId changes only here, so addDevice and the later
                                    // broadcasts see the accepted DID.
                                    deviceId = didStr;
                                    addDevice(deviceId);
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.reportException(e);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Set from ApSsidWatcher's thread once it starts the search.
     */
    private boolean isShake = false;
    /**
     * Written by the watcher thread and read by isConnectHandler on the main thread.
     */
    private String currentSsid = "";
}
