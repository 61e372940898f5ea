/*
 * Runs the app's main screen: a bottom tab bar, a left sliding menu and one container in which
 * page fragments are swapped by an integer page index. switchPage maps that index to a tag in
 * FRAGMENT_TAGS, reuses or creates the fragment and hides the previous one, while currentPage
 * records the visible page so onKeyDown can decide what back does. Launch intents handled in
 * onResume and onNewIntent can route straight to the message pages, and a message-list start
 * handled in initData opens live or playback channels for one device. A main-thread handler drives
 * a 15-second device status poll and parses update-server replies, while a broadcast receiver and
 * two bus callbacks set shared flags and the tab red dot.
 */
package com.megvii.cubelive.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.DevPushInfo;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.PowerWhitelistIntent;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.LanguageResolver;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.FragmentSwitcher;
import com.megvii.cubelive.fragment.AccountManagerFragment;
import com.megvii.cubelive.fragment.CollectFragment;
import com.megvii.cubelive.fragment.DeviceFragment;
import com.megvii.cubelive.fragment.FavLiveViewFragment;
import com.megvii.cubelive.fragment.FavoriteFragment;
import com.megvii.cubelive.fragment.FileManagerFragment;
import com.megvii.cubelive.fragment.IntellectModeFragment;
import com.megvii.cubelive.fragment.LiveViewFragment;
import com.megvii.cubelive.fragment.MenuFragment;
import com.megvii.cubelive.fragment.MonitoringMessageDetailFragment;
import com.megvii.cubelive.fragment.MonitoringMessageFragment;
import com.megvii.cubelive.fragment.PlayBackFragment;
import com.megvii.cubelive.fragment.SettingFragment;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.view.ButtomTabLayout;
import com.p2p.pppp_api.PPCS_APIs;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Received by messageReceiver: its boolean extra isImageTrue sets imageSetByDevice, which
     * makes the next back press close device image setting instead of navigating.
     */
    public static final String ACTION_SET_IMAGE_BY_DEVICE_TRUE = "FileManagerByDeviceFragment_SET_IMAGE_BY_DEVICE_TRUE";
    /**
     * Sent by dismissImageSetting through MyApplication.app when back closes device image setting.
     */
    public static final String ACTION_SET_IMAGE_BY_DEVICE_CLOSE = "MainActivity_SET_IMAGE_BY_DEVICE_CLOSE";
    /**
     * An UPDATE_ALARM_MSG carrying a non-empty alarm_did raises that device's stored alarm count,
     * and the receiver then sends SEND_UPDATE_ALARM_MSG with the same did.
     */
    public static final String ACTION_UPDATE_ALARM_MSG = "UPDATE_ALARM_MSG";
    public static final String ACTION_SEND_UPDATE_ALARM_MSG = "SEND_UPDATE_ALARM_MSG";

    /**
     * The array index is the page number used by switchPage, currentPage and findFragmentByIndex,
     * and the tag is how an already added page fragment is found again, so reordering entries
     * changes which page each number opens. Entry 1 must match the tag initSlidingMenu gives the
     * first DeviceFragment.
     */
    public static final String[] FRAGMENT_TAGS = {
            "ACCOUNT", // 0
            "DEVICE",  // 1
            "REALTIME",// 2
            "REMOTE",  // 3
            "ALARM",   // 4
            "FILE",    // 5
            "FAVO",    // 6
            "Demonstrat", // 7
            "SET",     // 8
            "Collect", // 9
            "FAVO_LIVE", // 10
            "MSG_LIST", // 11
            "MSG_DETAIL", // 12
    };

    /**
     * Tag of the MenuFragment placed in fl_left_menu, kept apart from the page tags so switchPage
     * never finds or hides it.
     */
    private static final String MENU_FRAGMENT_TAG = "MENU";

    private SlidingMenu slidingMenu;

    private MenuFragment menuFragment;

    public SharedPreferences prefs;
    /**
     * Both start at 1 because initSlidingMenu first puts DeviceFragment, page 1, into the
     * container. currentPage is written on every switchPage call that shows a page, while lastPage
     * is written only for pages 1, 9 and 12.
     */
    public int currentPage = 1;
    public int lastPage = 1;
    /**
     * Set by registerMessageReceiver and cleared in onDestroy, so messageReceiver is unregistered once,
     * and only if it was registered.
     */
    private boolean receiverRegistered = false;
    public boolean isLoaded = false;
    /**
     * Read from the default preferences in initViews with 1 as the default; the value 1 resets
     * subPermission in initData and allows the background services to start.
     */
    private int country;// 国家
    /**
     * While true, back closes device image setting through dismissImageSetting before any page
     * navigation is tried.
     */
    private boolean imageSetByDevice = false;
    private int tabState = 0;
    /** 是否是从消息点击进来 **/
    public boolean isFromMsg = false;
    /** 是否是从消息点击进来并跳转到直播回放 **/
    public boolean isFromMsgPlayback = false;
    /**
     * Decoded in initContent from the str_data_msg_choose_info extra and read by initData only
     * when isFromMsg is true.
     */
    public DevPushInfo chooseDevPushInfo;
    /**
     * Filled by handleLaunchIntent from str_message_push on a message-notification start; an empty
     * extra leaves the previous value.
     */
    public DevPushInfo messagePushInfo;

    /// Set when a home refresh event arrives on the bus.
    public boolean homeRefreshNeeded = false;
    /// Set when the activity is launched from a message notification.
    public boolean gotoMessage = false;
    public boolean pendingDevice = false;


    public ButtomTabLayout bottomTabLayout;

    /**
     * Built in initViews on the same main_frag_container that switchPage uses, and handed to
     * bottomTabLayout.
     */
    private FragmentSwitcher fragControl;

    /**
     * what code of the messages checkAppUpdate's worker thread posts to uiHandler; the obj is the
     * reply body as a String.
     */
    private static final int MSG_APP_UPDATE_INFO = 100;
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Requested together by requestLocationPermission under PERMISSION_REQUEST_CODE.
     */
    private static String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.VIBRATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
            Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_SETTINGS,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Currently shown fragment
     */
    private Fragment currentFragment;

    /**
     * Built on the first exit confirmation and reused afterwards; it cannot be cancelled, so it
     * stays up for the 500 ms before the process ends.
     */
    private Dialog exitDialog;
    /**
     * Results of the two RxBus observations made in initData, both passed to addSubscription.
     */
    private Disposable pushUpdateSubscription;
    private Disposable homeRefreshSubscription;

    // Marks offline devices and re-checks the status of every device with a channel
    private void checkDeviceStatus() {
        try {
            FList dManage = FList.getInstance();
            int i = 0;
            List<DeviceInfo> deviceList = dManage.list();
            // Example: a device with status 0 and channel index 2 gets state 0 and a checkStatus
            // call; one with status 1 and channel index 2 only gets checkStatus; status 1 with
            // channel index -1 is left alone.
            while (i < deviceList.size()) {
                if (deviceList.get(i).getStatus() != 1) {
                    dManage.setState(deviceList.get(i).getDid(), 0);
                    if (deviceList.get(i).getChannelIndex() != -1) {
                        DevicesManage.getInstance().checkStatus(deviceList.get(i).getDid());
                    }
                    ++i;
                    continue;
                }
                if (deviceList.get(i).getChannelIndex() != -1) {
                    DevicesManage.getInstance().checkStatus(deviceList.get(i).getDid());
                }
                ++i;
            }
        } catch (final Exception e) {
            // Any exception ends the pass for the remaining devices and is reported; the next tick
            // of statusCheckRunnable walks the list again.
            LogUtil.reportException(e);
        }
    }

    // Queries the update server and hands the response to uiHandler
    private void checkAppUpdate() {
        // Runs on the shared pool because Android rejects network I/O on the main thread.
        DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                PackageManager packageManager = getPackageManager();
                // If the package lookup fails the request still goes out with ApkVersion=0.
                int versionCode = 0;
                try {
                    versionCode = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.reportException(e);
                }
                // Only a resolved simplified-Chinese language selects ApkLanguage=zh; every other
                // language gets en.
                String url = LanguageResolver.resolveLanguage(getApplicationContext()) == LanguageResolver.Language.SIMPLIFIED_CHINESE
                        ? ApiConfig.getBaseUrl() + "/api/mgr/userDevice/getAPPUpdateInfo?ApkPlatform=android&ApkId=YOUR_APK_ID&ApkVersion="
                        + versionCode + "&ApkLanguage=zh"
                        : ApiConfig.getBaseUrl() + "/api/mgr/userDevice/getAPPUpdateInfo?ApkPlatform=android&ApkId=YOUR_APK_ID&ApkVersion="
                        + versionCode + "&ApkLanguage=en";
                HttpGet get = new HttpGet(url);
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    HttpResponse response = client.execute(get);
                    // Replies other than 200, and I/O failures, are dropped, so the stored update
                    // flags keep their previous values.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                        // Posting the body to uiHandler makes parseUpdateInfo run on the main
                        // thread, where prefs are also read by the rest of the activity.
                        Message msg = Message.obtain();
                        msg.what = MSG_APP_UPDATE_INFO;
                        msg.obj = body;
                        uiHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    LogUtil.reportException(e);
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        });
    }

    /**
     * Init left fragment menu
     */
    private void initSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(0);
        // With sliding disabled, touch gestures do not drag the menu open; it is driven from code.
        slidingMenu.setSlidingEnabled(false);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowDrawable(R.drawable.drawer_shadow);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setBehindScrollScale(1.0f);
        slidingMenu.setBehindOffsetRes(R.dimen.footer_height);

        slidingMenu.setFadeEnabled(true);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, 0);
        slidingMenu.setMenu(R.layout.frame_left_menu);

        // 打开菜单时锁定竖屏
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {
                // Closing restores free rotation only for live view (2), playback (3) and
                // favourite live view (10); every other page stays portrait.
                int i = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                if (currentPage == 2 || currentPage == 3 || currentPage == 10) {
                    i = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }
                setRequestedOrientation(i);
            }
        });

        // The first page goes in under FRAGMENT_TAGS[1], so switchPage(1) later finds and re-shows
        // it instead of building a second DeviceFragment; it is also currentFragment, which the
        // first switchPage hides.
        currentFragment = new DeviceFragment();
        menuFragment = new MenuFragment();
        FragmentManager fab = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fab.beginTransaction();
        fragmentTransaction.replace(R.id.fl_left_menu, menuFragment, MENU_FRAGMENT_TAG);
        fragmentTransaction.replace(R.id.main_frag_container , currentFragment, FRAGMENT_TAGS[1]);
        fragmentTransaction.commit();
    }

    private long addTime =0;
    /**
     * Accepts an intent only when more than 1000 ms have passed since the previous call, and the
     * timestamp moves on every call, accepted or not. Example: calls at 0 ms (accepted, first
     * call), 500 ms (rejected), 1200 ms (700 ms after the last, rejected), 2300 ms (accepted).
     */
    private Boolean shouldHandleIntent(){
        if(System.currentTimeMillis() - addTime >1000l){
            addTime = System.currentTimeMillis();
            return true;
        }else{
            addTime = System.currentTimeMillis();
            return false;
        }
    }

    /**
     * Consumes the from-message state once: both flags are cleared before switching to page 12, so
     * a later back press takes the normal path for whatever page is then shown.
     */
    private boolean returnToMonitorDetail() {
        if (isFromMsg) {
            isFromMsg = false;
            isFromMsgPlayback = false;
            switchPage(12);
            return true;
        }
        return false;
    }

    /**
     * The flag is cleared at once rather than waiting for a reply broadcast, so the next back
     * press navigates normally.
     */
    private void dismissImageSetting() {
        Intent intent = new Intent();
        intent.setAction(ACTION_SET_IMAGE_BY_DEVICE_CLOSE);
        MyApplication.app.sendBroadcast(intent);
        imageSetByDevice = false;
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it runs on the main
     * thread; update replies, the status poll and loadingRunnable all execute there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_APP_UPDATE_INFO:
                    String body = (String) msg.obj;
                    parseUpdateInfo(body);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void restartStatusCheck() {
        // Removing before posting keeps a single status chain: each handled launch intent restarts
        // the 15-second cycle after 100 ms instead of starting a parallel loop.
        uiHandler.removeCallbacks(statusCheckRunnable);
        uiHandler.postDelayed(statusCheckRunnable, 100);
    }

    private Runnable statusCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // When AppHelper.getFlag() returns true the device pass is skipped, but the reschedule
            // below still runs, so polling picks up again once it returns false.
            if (!AppHelper.getFlag()) {
                checkDeviceStatus();
            }
            // Reposts itself, so the loop runs until onDestroy or restartStatusCheck removes it.
            uiHandler.postDelayed(statusCheckRunnable, 15000);
        }
    };

    private Runnable loadingRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted 100 ms after each handled launch intent that is not a message start; earlier
            // pending posts are removed first.
            AppHelper.checkUpgrade(false, true);
        }
    };

    @Override
    public void initData() {
        // Reads prefs and country, which initViews sets, so initViews must have run before this.
        // For country 1, the default, subPermission is forced to false on every start.
        if (country == 1) {
            prefs.edit().putBoolean("subPermission", false).commit();
        }
        pushUpdateSubscription = com.megvii.cubelive.rxbus.RxBus.getInstance().observe("rxbus_push_update", Boolean.class)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean enabled) {
                        try {
                            // View changes from the push-update callback are posted to the UI
                            // thread; exceptions from that are reported instead of reaching the
                            // bus.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bottomTabLayout.setRedDot(enabled);
                                    // switchPage builds an IntellectModeFragment for index 5, so
                                    // while currentPage is 5 the cast of currentFragment holds.
                                    if (currentPage == 5) {
                                        IntellectModeFragment frag = (IntellectModeFragment) currentFragment;
                                        frag.updateRedDot();
                                    }
                                }
                            });
                        } catch (Exception err) {
                            LogUtil.reportException(err);
                        }
                    }
                });

        homeRefreshSubscription = com.megvii.cubelive.rxbus.RxBus.getInstance().observe("rxbus_home_refresh", String.class)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String t) {
                        homeRefreshNeeded = true;
                    }
                });

        addSubscription(pushUpdateSubscription);
        addSubscription(homeRefreshSubscription);

        LogUtil.logDebug("vcLog", "isFromMsg:"+isFromMsg);
        /**消息列表点击的过来**/
        if (isFromMsg) {
            // For an offline device only a toast is shown and the activity stays on the page it
            // already has.
            if (!chooseDevPushInfo.isOnline()) {
                ToastUtil.showToast(this, getString(R.string.device_playback_device_offline));
            } else {
                DeviceInfo deviceInfo = chooseDevPushInfo.getDeviceInfo();
                if (isFromMsgPlayback) {
                    // live2backDid and live2backChannel record the device and the event's channel
                    // before page 3 opens, and boo_data_req_isfrom_fav is set to false alongside
                    // them.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("live2backDid", deviceInfo.DID);
                    editor.putInt("live2backChannel", chooseDevPushInfo.getEventChannel());
                    editor.commit();
                    com.megvii.cubelive.prefs.UserPreferences.getInstance().putBoolean("boo_data_req_isfrom_fav",false);
                    openPlaybackChannels(deviceInfo.DID, deviceInfo.getChannelSize(),
                            deviceInfo.getNickName());
                } else {
                    openLiveChannels(deviceInfo.DID, deviceInfo.getChannelSize(),
                            deviceInfo.getNickName());
                }
            }
        }

    }

    @Override
    public void initViews() {
        bottomTabLayout = (ButtomTabLayout) findViewById(R.id.main_btm_layout);
        fragControl = new FragmentSwitcher(getSupportFragmentManager(), R.id.main_frag_container);
        bottomTabLayout.setFragControl(fragControl);
        bottomTabLayout.setActivity(this);
        // The camera tab is selected before initSlidingMenu adds the device page to the same
        // container.
        bottomTabLayout.switchFragment("tag_camera");
        initSlidingMenu();
        // prefs is assigned here; the receiver, switchPage and initData all read it, so none of
        // them may run earlier.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        country = prefs.getInt("country", 1);
        SharedPreferences accountPrefs = getSharedPreferences("CubeLive", Context.MODE_PRIVATE);
        String dpsToken = accountPrefs.getString("DPS_TOKEN", "");
        // registerMessageReceiver registers messageReceiver.
        registerMessageReceiver();
        // The two services start only for country 1 with a non-empty DPS_TOKEN, on a pool thread;
        // setPackage makes each intent explicit to this app, which startService requires.
        if (country == 1 && dpsToken.length() > 0) {
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction("com.torbemex.ppcs_api.DPS_Service.START_SERVICE");
                    intent.setPackage(getPackageName());
                    startService(intent);
                    Intent intent3 = new Intent();
                    intent3.setAction("com.torbemex.ppcs_api.Deamon_Service.START_SERVICE");
                    intent3.setPackage(getPackageName());
                    startService(intent3);
                }
            });
        }
    }

    /**
     * Returns the menu built in initSlidingMenu; it restarts nothing and is null before initViews
     * has run.
     */
    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A login success elsewhere closes this screen; onDestroy then unregisters this
            // receiver.
            if (action.equals("LOGIN_SUCCESS")) {
                LogUtil.logError("dev_", "main acti finish");
                finish();
            } else if (action.equals(ACTION_SET_IMAGE_BY_DEVICE_TRUE)) {
                imageSetByDevice = intent.getBooleanExtra("isImageTrue", false);
            } else if (action.equals(ACTION_UPDATE_ALARM_MSG)) {
                String did = intent.getStringExtra("alarm_did");
                if (did != null && did.length() > 0) {
                    // Example: if alarm_msgD1 holds 2, an alarm for did D1 stores 3 and then
                    // broadcasts SEND_UPDATE_ALARM_MSG with D1. A missing or empty did changes
                    // nothing.
                    int count = prefs.getInt("alarm_msg" + did, 0);
                    prefs.edit().putInt("alarm_msg" + did, count+1).commit();
                    Intent intent1 = new Intent();
                    intent1.setAction(ACTION_SEND_UPDATE_ALARM_MSG);
                    intent1.putExtra("alarm_did", did);
                    MyApplication.app.sendBroadcast(intent1);
                }
            }
        }
    };

    public void registerMessageReceiver() {
        // The flag is set before registering so onDestroy knows to unregister; calling this twice
        // would register the same receiver again.
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN_SUCCESS");
        filter.addAction(ACTION_SET_IMAGE_BY_DEVICE_TRUE);
        filter.addAction(ACTION_UPDATE_ALARM_MSG);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away; this app's own broadcasts
        // through MyApplication.app still arrive.
        ContextCompat.registerReceiver(this, messageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 横竖屏切换
     */
    public void toggleOrientation() {
        // Any orientation other than landscape, including the unspecified one set after the menu
        // closes, switches to landscape.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void toggleSlidingMenu() {
        // Does nothing until initSlidingMenu has created the menu.
        if (slidingMenu != null) {
            slidingMenu.toggle();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(messageReceiver);
        }
        // Stops the self-reposting status poll so it does not keep running after the activity is
        // gone.
        uiHandler.removeCallbacks(statusCheckRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back press is consumed by returning true, so the default handling that would
        // finish the activity never runs; the activity ends through the exit dialog, a
        // LOGIN_SUCCESS broadcast or an empty channel list.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.toggle();
            } else if (imageSetByDevice) {
                dismissImageSetting();
            } else {
                switch (currentPage) {
                    case 2:
                        LiveViewFragment liveVF = ((LiveViewFragment) currentFragment);
                        liveVF.isActive = false;
                        // A value of -2 in str_data_collect_dev_jump_info sends back to the
                        // collect page (9); openLiveChannels writes -1, so a live view opened from
                        // a message falls through to the message-detail check and the shared tail.
                        int jumpInfo = com.megvii.cubelive.prefs.UserPreferences.getInstance().getInt("str_data_collect_dev_jump_info",-1);
                        if(jumpInfo==-2){
                            switchPage(9);
                            return true;
                        }
                        if (returnToMonitorDetail()) {
                            return true;
                        }
                        break;

                    case 3:
                        ((PlayBackFragment) currentFragment).orientationToggled = false;
                        // Playback always consumes the press here: landscape only rotates back,
                        // and a portrait press either returns to message detail or re-registers
                        // the playback fragment's bus listener.
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else {
                            if (!returnToMonitorDetail()) {
                                ((PlayBackFragment) currentFragment).switchToLiveView();
                            }
                        }
                        return true;

                    case 10:
                        ((FavLiveViewFragment) currentFragment).isActive = false;
                        // Unlike page 2, orientation is checked before the jump flag, so a
                        // landscape press only rotates and never leaves the page.
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            return true;
                        }
                        int jumpInfoX = com.megvii.cubelive.prefs.UserPreferences.getInstance().getInt("str_data_collect_dev_jump_info",-1);
                        if(jumpInfoX==-2){
                            switchPage(9);
                            return true;
                        }
                        break;

                    case 4:
                    case 6:
                        // File manager (4) and settings (6) go back to account page 0, which
                        // switchPage shows only when isLogin is set; otherwise it opens
                        // LoginActivity.
                        switchPage(0);
                        return true;

                    case 11:
                        // The message list returns to page 5 and makes the tab bar visible again.
                        switchPage(5);
                        bottomTabLayout.setVisibility(View.VISIBLE);
                        return true;
                    case 12:
                        switchPage(11);
                        return true;
                    default:
                        // On all other pages the exit dialog appears only when
                        // ClickThrottle.isRapidClickWithin(2000) returns true; otherwise the press
                        // is swallowed with no action.
                        if (ClickThrottle.isRapidClickWithin(2000)) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.app_name)
                                    .setIcon(android.R.drawable.ic_lock_power_off)
                                    .setMessage(getResources().getString(R.string.confirm_exit))
                                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            NotificationManager messageNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                            // Clears this app's notifications before the process
                                            // ends.
                                            messageNM.cancelAll();
                                            if (exitDialog == null) {
                                                exitDialog = new Dialog(MainActivity.this, R.style.CommonDialogStyle);
                                                exitDialog.setContentView(R.layout.dialog_layout);
                                                exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                                                exitDialog.setCancelable(false);
                                            }
                                            exitDialog.show();
                                            final Handler handler = new Handler();
                                            // The 500 ms delay keeps the waiting dialog on screen
                                            // before the activity finishes and the process is
                                            // killed.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (exitDialog != null) {
                                                        AppHelper.dismissDialog(exitDialog);
                                                        MainActivity.this.finish();
                                                        Process.killProcess(Process.myPid());
                                                        System.exit(0);
                                                    }
                                                }
                                            }, 500);
                                        }
                                    }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                        return true;
                }

                // Live view (2) and favourite live view (10) continue here
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return true;
                }
                if (returnToMonitorDetail()) {
                    return true;
                }
                if (menuFragment != null) {
                    menuFragment.selectDefaultItem();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent does not replace getIntent(), so the onResume that follows still handles the
        // launching intent as well as this one.
        if(shouldHandleIntent())
            handleLaunchIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen restarts the status poll and, for
        // non-message starts, re-posts loadingRunnable.
        handleLaunchIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public Fragment findFragmentByIndex(int index) {
        // index must lie within 0 to 12, or the array access throws; the result is null when that
        // page has not been added yet.
        return getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAGS[index]);
    }

    public void switchPage(int pageIndex) {
        FragmentManager fb = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fb.beginTransaction();
        // Looking the tag up first keeps at most one fragment per page, reused with its state on
        // later visits.
        Fragment fragment = fb.findFragmentByTag(FRAGMENT_TAGS[pageIndex]);
        if (fragment == null) {
            switch (pageIndex) {
                case 1:
                    lastPage = pageIndex;
                    fragment = new DeviceFragment();
                    break;

                case 0:
                    fragment = new AccountManagerFragment();
                    break;

                case 2:
                    fragment = new LiveViewFragment();
                    break;

                case 3:
                    fragment = new PlayBackFragment();
                    break;

                case 4:
                    fragment = new FileManagerFragment();
                    break;

                case 5:
                    fragment = new IntellectModeFragment();
                    break;

                case 6:
                    fragment = new SettingFragment();
                    break;

                case 7:
                    fragment = new FavoriteFragment();
                    break;

                case 9:
                    lastPage = pageIndex;
                    fragment = new CollectFragment();
                    break;

                case 10:
                    fragment = new FavLiveViewFragment();
                    break;

                case 11:
                    fragment = new MonitoringMessageFragment();
                    break;

                case 12:
                    lastPage = pageIndex;
                    fragment = new MonitoringMessageDetailFragment();
                    break;
            }

            // A new fragment is added under its page tag and the previous page is hidden, not
            // replaced, so the hidden page keeps its views.
            if (!fragment.isAdded()) {
                if (pageIndex == 0) {
                    // Page 0 needs isLogin; without it LoginActivity opens with the logIn and
                    // logOut extras and currentFragment stays as it was.
                    if (prefs.getBoolean("isLogin", false)) {
                        fragmentTransaction.hide(currentFragment).add(R.id.main_frag_container, fragment , FRAGMENT_TAGS[pageIndex]).commitAllowingStateLoss();
                    } else {
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.putExtra("logIn", true);
                        intent.putExtra("logOut", true);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in,  android.R.anim.fade_out);
                        slidingMenu.showContent();
                        return;
                    }
                } else {
                    // commitAllowingStateLoss lets a switch made after onSaveInstanceState go
                    // through instead of throwing IllegalStateException.
                    fragmentTransaction.hide(currentFragment).add(R.id.main_frag_container, fragment, FRAGMENT_TAGS[pageIndex]).commitAllowingStateLoss();
                }
            } else {
                fragmentTransaction.hide(currentFragment).show(fragment).commitAllowingStateLoss();
            }
        } else if (fragment.isAdded()) {
            fragmentTransaction.hide(currentFragment).show(fragment).commitAllowingStateLoss();
        }
        currentPage = pageIndex;
        currentFragment = fragment;
        slidingMenu.showContent();
        // The collect page re-registers its bus listener every time it is shown, whether newly
        // created or reused.
        switch (pageIndex) {
            case 1:
            case 12:
                lastPage = pageIndex;
                break;

            case 9:
                lastPage = pageIndex;
                CollectFragment collectFragment = (CollectFragment) fragment;
                collectFragment.reloadCollectDevices();
                break;
        }
    }

    public void openPlaybackChannels(String did, int channelSize, String nickname) {
        // With zero channels the activity shows a toast and finishes instead of opening an empty
        // page.
        if (channelSize == 0) {
            ToastUtil.showToast(this, getString(R.string.no_used_equipment));
            finish();
            return;
        }
        FList fList = FList.getInstance();
        fList.clearLiveViews();
        final String CHANNEL = getString(R.string.device_mycollect_channel);
        int i = 0;
        // Channels are indexed from 0 but named from 1; for channelSize 3 the entries are 0, 1 and
        // 2, named with the label followed by 1, 2 and 3.
        while (i < channelSize) {
            String channelName = String.format("%s %d", CHANNEL, i + 1);
            fList.addLiveViewData(new ChannelInfo(did, i, false, channelName, nickname, channelSize));
            ++i;
        }
        // The list is filled completely before switchPage(3), so the playback page sees every
        // channel of this device.
        FList.setDeviceMenegment(true);
        switchPage(3);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        // Reads the launch extras so initData can act on them; without str_data_msg_choose_info,
        // chooseDevPushInfo is whatever JsonUtil returns for a missing string.
        setContentView(R.layout.activity_main);
        LogUtil.logError("dev_", "" + PPCS_APIs.PPCS_GetAPIVersion());
        isFromMsg = getIntent().getBooleanExtra("boo_data_req_isfrom_msg", false);
        isFromMsgPlayback = getIntent().getBooleanExtra("boo_data_req_isfrom_msg_playback", false);
        String msgChooseStr =getIntent().getStringExtra("str_data_msg_choose_info");
        chooseDevPushInfo = JsonUtil.fromJson(msgChooseStr,
                new com.google.gson.reflect.TypeToken<DevPushInfo>() {}.getType());

    }

    // 请求定位权限
    public void requestLocationPermission(Activity activity) {
        int check = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        // When fine location is not granted, REQUIRED_PERMISSIONS are requested together under
        // request code 1.
        if (check != PackageManager.PERMISSION_GRANTED) {
            //请求权限
            ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    private  List<PowerWhitelistIntent> itemList;

    private void handleLaunchIntent(Intent intent) {
        // 开始刷新状态
        restartStatusCheck();
        if (intent != null) {
            boolean isFromMsgStart = intent.getBooleanExtra("bool_isgotomessage", false);
            LogUtil.logDebug("vcLog_push", "333 isFromMsgStart:"+isFromMsgStart);
            // A message-notification start sets gotoMessage, selects the message tab and parses
            // the pushed info before switching pages.
            if (isFromMsgStart) {
                //从消息进来 要手动跳转
                gotoMessage = true;
                bottomTabLayout.selectTab("tag_msg");
                intent.removeExtra("bool_isgotomessage");
                String messageDevPushInfo = intent.getStringExtra("str_message_push");
                if (!TextUtils.isEmpty(messageDevPushInfo)) {
                    messagePushInfo = JsonUtil.fromJson(messageDevPushInfo, new com.google.gson.reflect.TypeToken<DevPushInfo>() {
                    }.getType());
                }
                // Page 5 is shown before 11 so it exists under its tag and back from the list
                // (case 11) has a page to return to.
                switchPage(5);
                switchPage(11);
                NotificationManager messageNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                messageNM.cancelAll();
                // Returning here skips loadingRunnable for message starts.
                return;
            }
            boolean isGoHome = intent.getBooleanExtra("bool_isgotohome", false);
            LogUtil.logDebug("vcLog_push", "333 isGoHome:"+isGoHome);
            if (isGoHome) {
                intent.removeExtra("bool_isgotohome");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // A go-home intent without isLogin logs out and skips both the page switch and
                // loadingRunnable.
                boolean isLogin = prefs.getBoolean("isLogin", false);
                if (!isLogin) {
                    AppHelper.logout(this);
                    return;
                }
                bottomTabLayout.selectTab("tag_camera");
                switchPage(1);
            }


            if (uiHandler != null) {
                // Removing before posting keeps only one pending loadingRunnable when resumes and
                // new intents arrive close together.
                uiHandler.removeCallbacks(loadingRunnable);
                uiHandler.postDelayed(loadingRunnable, 100);
            }
        }
    }

    private void parseUpdateInfo(String body) {
        JSONObject json;
        String apkVersion = "";
        String downloadURL = "";
        String verFeature = "";
        StringBuilder sb = new StringBuilder();
        try {
            json = new JSONObject(body);
            String updateAvailable = json.optString("update_available");
            // The flag is compared as the string "1", so a numeric 1 in the JSON also matches
            // through optString, while any other value clears the stored update state.
            if (updateAvailable.equals("1")) {
                apkVersion = json.optString("apk_version");
                downloadURL = json.optString("download_url");
                JSONArray verFeatureArray = json.optJSONArray("version_feature");
                int len = verFeatureArray.length();
                // Feature texts are joined one per line, each followed by a newline; for features
                // A and B the builder holds "A\nB\n".
                for (int i = 0; i < len; i++) {
                    JSONObject obj = verFeatureArray.optJSONObject(i);
                    verFeature = obj.optString("feature");
                    sb.append(verFeature);
                    sb.append("\n");
                }
                // isNewVersion and versionName are stored together so readers see a matching pair.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isNewVersion", true);
                editor.putString("versionName", apkVersion);
                editor.commit();
                //是否打开了不再提示
                boolean isNoPrompt = prefs.getBoolean("isNoPrompt", false);

            } else {
                // No update clears versionName to an empty string along with the flag.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isNewVersion", false);
                editor.putString("versionName", "");
                editor.commit();
            }
        } catch (JSONException e) {
            // Unparseable bodies are reported and leave the stored update flags unchanged.
            LogUtil.reportException(e);
        }
    }

    public void openLiveChannels(String did, int channelSize, String nickname) {
        // Zero channels finish the activity after a toast, matching openPlaybackChannels.
        if (channelSize == 0) {
            ToastUtil.showToast(this, getString(R.string.no_used_equipment));
            finish();
            return;
        }
        FList fList = FList.getInstance();
        fList.clearLiveViews();
        final String CHANNEL = getString(R.string.device_mycollect_channel);
        int i = 0;
        while (i < channelSize) {
            String channelName = String.format("%s %d", CHANNEL, i + 1);
            // Same naming and indexing as openPlaybackChannels, with an extra true passed to each
            // ChannelInfo.
            fList.addLiveViewData(new ChannelInfo(did, i, false, channelName, nickname, channelSize, true));
            ++i;
        }
        FList.setDeviceMenegment(true);
        switchPage(2);
        // Written after the switch to page 2, so back from this live view skips the collect-page
        // jump that -2 would trigger.
        com.megvii.cubelive.prefs.UserPreferences.getInstance().putInt("str_data_collect_dev_jump_info",-1);
    }

}
