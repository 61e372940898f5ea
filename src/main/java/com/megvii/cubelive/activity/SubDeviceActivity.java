/*
 * Shows one row per camera device from the shared device list and lets the user turn push
 * notifications on or off for each device. When the user subscribes, a GET /Network/P2PV2 request
 * goes out through DevicesManage. configReceiver checks the reply and starts a PushRegisterThread,
 * and the outcome is handled by the activity's Handler in its MSG_SUB_SUCCESS and MSG_SUB_FAILED
 * cases. Subscription state lives in ChannelAdapter.subscribedMap and is mirrored to a per-account
 * record file of did&1 lines, which is read at start-up. A push token comes from preferences or
 * from a background thread, and when country is 1 a one-time chain of power-whitelist guide
 * dialogs runs; a shared timeout task closes the loading dialog if no reply arrives.
 */
package com.megvii.cubelive.activity;


import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.torbemex.ppcs_api.DPS_API;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.PowerWhitelistIntent;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.RecordFileWriter;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.push.WipnPushClient;
import com.megvii.cubelive.view.FavoriteDialog;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.MOVE;
import com.megvii.cubelive.model.xmlconfig.P2PV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubDeviceActivity extends Activity {

    private static final String TAG = "SubDeviceActivity";

    /**
     * Serves both as the handler's message code for a timed-out request and as the timeout in
     * seconds: MSG_TIMEOUT * 1000 gives the 10,000 ms delay used when posting timeoutTask.
     */
    private static final int MSG_TIMEOUT = 10;

    /**
     * Sent through cmd902 with itself as the tag; configReceiver compares the reply's tag extra
     * with it to route the reply to the motion branch.
     */
    private static final String CMD_GET_MOTION = "GET /Pictures/1/Motion";

    /**
     * Also used as the tag of the reply broadcast, which configReceiver uses to pick the P2P
     * branch of the subscribe flow.
     */
    private static final String CMD_GET_P2P = "GET /Network/P2PV2";
    private Dialog loadingDialog;
    private ChannelAdapter adapter;
    private ListView listView;
    private ImageView backView;
    private TextView topTitleView;
    private SharedPreferences prefs;
    private int country;
    /**
     * Last motion configuration parsed from a motion reply; its push field decides which follow-up
     * dialog appears after a subscribe.
     */
    private MOVE moveConfig;
    /**
     * Whitelist intents that can resolve on this device, filled by checkPushPermissions and walked
     * from the end towards index 0 through permissionIndex.
     */
    private List<PowerWhitelistIntent> permissionIntents;

    private static final int MSG_SHOW_LOADING = 7;

    private static final int MSG_HIDE_LOADING = 8;

    public static final int MSG_SUB_FAILED = 1;

    public static final int MSG_SUB_SUCCESS = 2;

    /**
     * Device id of the row last clicked; reply handling, record file updates and the config screen
     * all work on this id, so a second click before a reply arrives redirects them.
     */
    private String currentDid = "";

    /**
     * Non-null only between onPause and onPostResume, so acquireWakeLock can tell whether a lock
     * is already held.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * One placeholder entry per distinct device id, with channel -1; this list is the adapter's
     * data, so its order is the row order.
     */
    private List<ChannelInfo> deviceList = new ArrayList<>();

    /**
     * Gets one list of per-channel entries for each valid device; an offline device gets an empty
     * list.
     */
    private List<List<ChannelInfo>> channelLists = new ArrayList<>();

    /**
     * Keyed by row position, not device id; getView records here whether the device shown at that
     * position has status 1.
     */
    private Map<Integer, Boolean> onlineMap = new HashMap<Integer, Boolean>();


    public static final int UNSET = -1000;

    public static String prefsName = "CubeLive";

    /**
     * Static, so it outlives the activity. onCreate reloads it from the DPS_TOKEN preference, and
     * TokenFetchThread fills it when it is empty. While it is empty, row clicks only show a token
     * failure toast.
     */
    public static String pushToken = "";
    /**
     * Set false by a subscribe click and true again when the motion reply is handled; P2P and
     * motion replies that arrive while it is true are ignored.
     */
    private boolean subRequestDone = true;
    /**
     * First counts the resolvable whitelist intents, then serves as a countdown index into
     * permissionIntents and as the suffix of the isSetPermission preference keys.
     */
    private int permissionIndex = 0;
    /**
     * Picks the image and texts of the next guide dialog; it advances 0, 1, 2 and then stays at 2.
     */
    private int guideStep = 0;
    private boolean playServicesAvailable = true;
    /**
     * Either "sub" or "unSub", set on click; MSG_SUB_FAILED uses it to choose between the
     * subscribe and unsubscribe failure dialogs.
     */
    private String subAction = "";

    /**
     * Bound to the main thread, so background threads send messages here instead of touching
     * dialogs and the adapter themselves.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SUB_FAILED:
                    AppHelper.dismissDialog(loadingDialog);

                    // A failed subscribe shows a titled dialog that the user must close. A failed
                    // unsubscribe shows a message that also closes itself after 5 * 1000 = 5,000
                    // ms.
                    if (subAction.equalsIgnoreCase("sub")) {
                        new AlertDialog.Builder(SubDeviceActivity.this)
                                .setTitle(getString(R.string.push_sub_failed))
                                .setMessage(getResources().getString(R.string.push_sub_error))
                                .setNegativeButton(SubDeviceActivity.this.getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                    } else {
                        final AlertDialog alertDialog = new AlertDialog.Builder(SubDeviceActivity.this)
                                .setMessage(getResources().getString(R.string.push_unsub_fail_msg))
                                .setNegativeButton(SubDeviceActivity.this.getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).create();
                        alertDialog.show();
                        // The delayed task checks isShowing because the user may already have
                        // closed the dialog.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                            }
                        }, 5 * 1000);
                    }
                    break;

                case MSG_SUB_SUCCESS:
                    AppHelper.dismissDialog(loadingDialog);
                    // Removes every line that starts with the id plus "&", so the file keeps at
                    // most one record per device; the trailing "&" stops id "AB" from matching a
                    // line "ABC&1".
                    RecordFileWriter.removeLinesWithPrefix(SubDeviceActivity.this, RecordFileWriter.subTag + AccountStore.getStoredAccount() + ".txt", currentDid + "&");
                    // A device already marked 1 was being unsubscribed, so this success flips it
                    // to 0; any other value means the success completes a subscribe.
                    if (adapter.subscribedMap.get(currentDid) != null && adapter.subscribedMap.get(currentDid) == 1) {
                        adapter.subscribedMap.put(currentDid, 0);
                        adapter.notifyDataSetChanged();
                        final AlertDialog alertDialog1 = new AlertDialog.Builder(SubDeviceActivity.this)
                                .setMessage(getResources().getString(R.string.push_unsub_success_msg))
                                .setNegativeButton(SubDeviceActivity.this.getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).create();
                        alertDialog1.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (alertDialog1 != null && alertDialog1.isShowing()) {
                                    alertDialog1.dismiss();
                                }
                            }
                        }, 5 * 1000);
                    } else {
                        adapter.subscribedMap.put(currentDid, 1);
                        adapter.notifyDataSetChanged();
                        ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.push_sub_success));
                        // Re-adds "did&1" after the removal above; loadSubscriptions reads this
                        // line on the next start to restore the switch.
                        RecordFileWriter.appendLine(SubDeviceActivity.this, RecordFileWriter.subTag + AccountStore.getStoredAccount() + ".txt", currentDid + "&1");

                        DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(currentDid);
                        // A device with more than one channel only gets an info dialog. A
                        // single-channel device has its motion config fetched so its push flag can
                        // be checked, and subRequestDone stays false until that reply arrives.
                        if (deviceInfo.getChannelSize() > 1) {
                            new AlertDialog.Builder(SubDeviceActivity.this)
                                    .setMessage(getResources().getString(R.string.push_sub_success_msg3))
                                    .setNegativeButton(SubDeviceActivity.this.getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).show();
                        } else {
                            loadingDialog.show();
                            // Removing the pending task first keeps only one timeout active, so an
                            // older, longer timeout cannot fire in the middle of this request.
                            handler.removeCallbacks(timeoutTask);
                            handler.postDelayed(timeoutTask, MSG_TIMEOUT * 1000);
                            DevicesManage.getInstance().cmd902(currentDid, CMD_GET_MOTION, CMD_GET_MOTION);
                        }

                    }


                    break;

                case MSG_SHOW_LOADING:
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                    break;

                case MSG_HIDE_LOADING:
                    AppHelper.dismissDialog(loadingDialog);
                    break;

                // Sent only by timeoutTask. It checks isShowing again, so a reply that closed the
                // dialog in the meantime suppresses the toast.
                case MSG_TIMEOUT:
                    if (loadingDialog.isShowing()) {
                        AppHelper.dismissDialog(loadingDialog);
                        ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.channel_request_timeout));
                    }
                    break;
            }
        }
    };


    /**
     * Receives config replies for device commands broadcast with this action; the tag extra tells
     * which request a reply belongs to.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String http = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");

                    if (CMD_GET_MOTION.equals(tag)) {
                        AppHelper.dismissDialog(loadingDialog);
                        // Motion replies are acted on only during a subscribe. Setting
                        // subRequestDone here ends that flow, so a repeated reply shows no second
                        // dialog.
                        if (!subRequestDone) {//push
                            subRequestDone = true;
                            moveConfig = XmlConfigParser.parseMove(HttpResponseParser.extractBody(http));
                            if (moveConfig.push != null && moveConfig.push.length() > 0) {
                                // "true" means motion push is already on, so only a confirmation
                                // appears; "false" offers to open the device's motion settings. An
                                // empty or other value shows nothing.
                                if ("true".equals(moveConfig.push)) {
                                    new AlertDialog.Builder(SubDeviceActivity.this)
                                            .setTitle(getString(R.string.push_sub_success))
                                            .setMessage(getString(R.string.push_sub_success_msg2))
                                            .setNegativeButton(SubDeviceActivity.this.getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            }).show();
                                } else if ("false".equals(moveConfig.push)) {
                                    new AlertDialog.Builder(SubDeviceActivity.this)
                                            .setTitle(getString(R.string.push_sub_success))
                                            .setMessage(getString(R.string.push_sub_success_msg1))
                                            .setPositiveButton(getString(R.string.push_setting), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Intent intent = new Intent(SubDeviceActivity.this, DeviceConfigActivity.class);
                                                    intent.putExtra("tag", "tag_move");
                                                    intent.putExtra("did", currentDid);

                                                    // The device's position in FList is passed along; if
                                                    // the id is not found, no position extra is added.
                                                    for (int i = 0; i < FList.getInstance().list().size(); i++) {
                                                        if (FList.getInstance().list().get(i).getDid().equals(currentDid)) {
                                                            intent.putExtra("position", i);
                                                            break;
                                                        }
                                                    }
                                                    startActivity(intent);
                                                }
                                            }).setNegativeButton(SubDeviceActivity.this.getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).show();
                                }
                            }
                        }
                    } else if (CMD_GET_P2P.equals(tag)) {
                        if (HttpResponseParser.parseStatusCode(http) == 200) {
                            // A reply that arrives after the subscribe flow has ended, or when
                            // none was started, is dropped.
                            if (subRequestDone) {
                                return;
                            }
                            P2PV2 mip = null;
                            List<P2PV2> p2plist = XmlConfigParser.parseP2pList(HttpResponseParser.extractBody(http));

                            // The loop has no break, so if several entries have id "1" the last
                            // one wins.
                            for (int i = 0; i < p2plist.size(); i++) {
                                if ("1".equals(p2plist.get(i).id)) {
                                    mip = p2plist.get(i);
                                }
                            }
                            // Only an entry whose uuid contains "#" lets registration go ahead,
                            // with a 15 s timeout; otherwise a did_error dialog ends the attempt.
                            if (mip != null && mip.uuid != null && mip.uuid.contains("#")) {
                                handler.removeCallbacks(timeoutTask);
                                handler.postDelayed(timeoutTask, 15 * 1000);
                                new PushRegisterThread(currentDid, true).start();
                            } else {
                                new AlertDialog.Builder(SubDeviceActivity.this)
                                        .setTitle(getString(R.string.push_sub_failed))
                                        .setMessage(getResources().getString(R.string.did_error))
                                        .setNegativeButton(SubDeviceActivity.this.getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).show();
                                AppHelper.dismissDialog(loadingDialog);
                            }
                        } else {
                            // Any status other than 200 is shown as the device not supporting the
                            // feature, and the flow stops.
                            ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.mirror_toast_unsupport));
                            AppHelper.dismissDialog(loadingDialog);
                        }
                    }
                    break;
            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0x1111 continues the guide chain by asking whether the step just shown was
        // completed.
        if (requestCode == 0x1111) {
            showPushPermissionDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dps_activity_main);
        SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
        pushToken = sp.getString("DPS_TOKEN", "");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        country = prefs.getInt("country", 1);

        // Order matters here. loadDevices fills deviceList before initViews builds the adapter
        // over it. initViews must run before loadSubscriptions, which writes into
        // adapter.subscribedMap and would hit a null adapter otherwise.
        loadDevices();
        initViews();
        loadSubscriptions();

        // dialog
        if (loadingDialog == null) {
            // The dialog is created after initViews, so MSG_SHOW_LOADING checks for null before
            // showing it. The back key can cancel it, but an outside touch cannot.
            loadingDialog = new Dialog(this, R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(true);
        }

        // With country 1 and a stored token, the DPS services start at once and the permission
        // guide may run; without a token, both wait for TokenFetchThread.
        if (country == 1) {
            if(pushToken.length()>0) {
                startDpsServices();
                WipnPushClient.getInstance().token = pushToken;
                checkPushPermissions();
            }
        }
        // agentId is "DPS" for country 1 and "FCM" for any other value, matching the token source
        // that TokenFetchThread uses for each case.
        if (country == 1) {
            WipnPushClient.getInstance().agentId = "DPS";
        } else {
            WipnPushClient.getInstance().agentId = "FCM";
        }
        // Does nothing when pushToken was already loaded from preferences.
        new TokenFetchThread().start();

        registerConfigReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
        // The receiver is always registered in onCreate, so unregistering it here balances that
        // call.
        if (configReceiver != null) {
            unregisterReceiver(configReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        acquireWakeLock();//防止处于后台时休眠
        LogUtil.logWarning("onPause", "onPause");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Releasing on resume limits the lock to the time the activity spends in the background.
        releaseWakeLock();
        LogUtil.logWarning("onPostResume", "onPostResume");
    }

    /**
     * 切换到后台long时间后cpu会进入休眠状态. 以下获得唤醒锁使cpu一直保持正常运行状态
     */
    private void acquireWakeLock() {
        // A lock is created only when none exists, so repeated pauses do not stack acquisitions.
        // acquire has no timeout, so the lock is held until releaseWakeLock.
        if (wakeLock == null) {
            // PowerManager 电源管理服务
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // PowerManager.PARTIAL_WAKE_LOCK 该锁用于保持CPU运行。
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE,
                    SubDeviceActivity.class.getCanonicalName());
            if (wakeLock != null) {
                LogUtil.logInfo("PM", "call acquireWakeLock");
                wakeLock.acquire();
            }
        }
    }

    /**
     * Skips "cloudDevice", "localDevice", empty ids, and entries for which deviceList.contains
     * already finds an equal placeholder, so two FList entries with id X give one row.
     */
    private void loadDevices() {
        for (int i = 0; i < FList.getInstance().size(); i++) {
            DeviceInfo info = FList.getInstance().get(i);
            if (info.getDid().equals("cloudDevice") || info.getDid().equals("localDevice")
                    || deviceList.contains(new ChannelInfo(info.getDid(), -1, false, info.getDid())) || info.getDid().equals("")) {//重复剔除
                continue;
            }
            deviceList.add(new ChannelInfo(info.getDid(), -1, false, info.getDid()));
            if (info != null && info.bIsValid) {
                List<ChannelInfo> list = new ArrayList<>();
                int channels;
                // An offline device (status other than 1) gets no channel entries. An online one
                // gets getChannelSize entries with 1-based numbers in the title: index 0 becomes
                // "<channel label> 1".
                if (info.getStatus() != 1) {
                    channels = 0;
                } else {
                    channels = info.getChannelSize();
                }

                for (int j = 0; j < channels; j++) {
                    String title = String
                            .format("%s %d", getString(R.string.device_mycollect_channel), j + 1);
                    ChannelInfo ci = new ChannelInfo(info.getDid(), j, false, title, info.getNickName(),
                            info.getChannelSize());

                    list.add(ci);
                }
                channelLists.add(list);
            }
        }
    }

    /**
     * 解析是否已经订阅
     */
    private void loadSubscriptions() {
        // Each line of the per-account record file has the form "did&flag", and only flag "1"
        // marks a subscription. "ABC&1" puts ABC→1, while "ABC" alone or "ABC&0" is skipped.
        String str = RecordFileWriter.readAll(this, RecordFileWriter.subTag + AccountStore.getStoredAccount() + ".txt");
        String[] subDid = str.split("\n");
        if (subDid != null && subDid.length > 0) {
            for (int i = 0; i < subDid.length; i++) {
                String[] item = subDid[i].split("&");
                if (item != null && item.length > 1) {
                    if (item[1] != null && "1".equals(item[1])) {
                        adapter.subscribedMap.put(item[0], 1);
                    }
                }
            }
        }

    }

    /**
     * The receiver is the only path by which cmd902 replies reach this activity, so a subscribe
     * started before registration would never get its reply.
     */
    private void registerConfigReceiver() {
        IntentFilter configFilter = new IntentFilter();
        configFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        registerReceiver(configReceiver, configFilter);
    }


    /**
     * 防止处于后台时休眠，关闭唤醒锁
     */
    private void releaseWakeLock() {// 释放唤醒锁
        if (wakeLock != null && wakeLock.isHeld()) {
            LogUtil.logInfo("PM", "call releaseWakeLock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Runs at most once per preferences file, because subPermission is set to true before any
     * dialog shows. The second call, from onCreate and then from TokenFetchThread, therefore does
     * nothing.
     */
    private void checkPushPermissions() {
        if (country == 1) {
            if (!prefs.getBoolean("subPermission", false)) {
                prefs.edit().putBoolean("subPermission", true).commit();
                if (!prefs.getBoolean("isSetAllPermission", false)) {
                    permissionIntents = new ArrayList<PowerWhitelistIntent>();
                    // permissionIndex only grows here and is never reset; the subPermission guard
                    // above is what keeps this loop from running twice.
                    for (PowerWhitelistIntent intent : PowerWhitelistIntent.shortcuts) {
                        if (intent.canResolve()) {
                            permissionIndex++;
                            permissionIntents.add(intent);
                        }
                    }
                    boolean isSetAll = true;
                    // Example: with three resolvable intents, permissionIndex is 3 and keys
                    // isSetPermission0 to isSetPermission2 are checked. Any missing key drops the
                    // index to 2, and the guide starts with permissionIntents.get(2).
                    for (int i = 0; i < permissionIndex; i++) {
                        if (!prefs.getBoolean("isSetPermission" + i, false)) {
                            isSetAll = false;
                            break;
                        }
                    }
                    if (permissionIndex > 0 && !isSetAll) {
                        permissionIndex--;
                        showPermissionGuide(permissionIntents.get(permissionIndex));
                    } else {
                        // When nothing resolves, or every step was already confirmed,
                        // isSetAllPermission makes later checks skip all of this.
                        prefs.edit().putBoolean("isSetAllPermission", true).commit();
                    }
                }
            }
        }
    }


    /**
     * Runs on DevicesManage's shared pool. Both services are addressed by action and limited to
     * this app's own package.
     */
    private void startDpsServices() {
        DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction("com.torbemex.ppcs_api.DPS_Service.START_SERVICE");
                intent.setPackage(getPackageName());
                startService(intent);

                Intent intent2 = new Intent();
                intent2.setAction("com.torbemex.ppcs_api.Deamon_Service.START_SERVICE");
                intent2.setPackage(getPackageName());
                startService(intent2);


            }
        });
    }


    /**
     * Calls updateSubscription off the main thread with the activity's handler, where the
     * MSG_SUB_FAILED and MSG_SUB_SUCCESS cases are handled; subscribe is true to subscribe and
     * false to unsubscribe.
     */
    private class PushRegisterThread extends Thread {
        private String deviceId;
        private boolean subscribe;

        public PushRegisterThread(String deviceId, boolean subscribe) {
            this.deviceId = deviceId;
            this.subscribe = subscribe;
        }

        public void run() {
            WipnPushClient.getInstance().updateSubscription(handler, deviceId, subscribe);
        }
    }

    /**
     * Fetches a token only when pushToken is empty. It runs off the main thread, so it shows and
     * hides the loading dialog through handler messages.
     */
    private class TokenFetchThread extends Thread {
        public void run() {
            if (pushToken == null || pushToken.length() == 0) {
                handler.sendEmptyMessage(MSG_SHOW_LOADING);
                if (country == 1) {
                    String token = WipnPushClient.getInstance().acquireToken();
                    // A non-empty token hides the loading dialog and is committed as DPS_TOKEN, so
                    // the next onCreate finds it and skips this fetch.
                    if (token.length() > 0) {
                        handler.sendEmptyMessage(MSG_HIDE_LOADING);
                        pushToken = token;
                        SharedPreferences.Editor edit = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
                        edit.putString("DPS_TOKEN", pushToken);
                        edit.commit();
                        LogUtil.logError("TAG", "Acquired new DPS_Token");
                        DPS_API.DPS_DeInitialize();
                        // start dps services again
                        startDpsServices();
                        WipnPushClient.getInstance().token = pushToken;
                        // checkPushPermissions shows dialogs, so it is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkPushPermissions();
                            }
                        });
                    }
                } else {
                    try {
                        GoogleApiAvailability googleApiHelper = GoogleApiAvailability.getInstance();
                        int result = googleApiHelper.isGooglePlayServicesAvailable(SubDeviceActivity.this);
                        // A nonzero result sets playServicesAvailable to false; after that, every
                        // row click only shows a toast.
                        if (result != 0) {
                            googleApiHelper.isUserResolvableError(result);
                            playServicesAvailable = false;
                        }

                        // The success callback hides the loading dialog and stores the token in
                        // pushToken and on WipnPushClient, but unlike the country 1 path it does
                        // not write it to preferences.
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnSuccessListener(SubDeviceActivity.this, new OnSuccessListener<InstanceIdResult>() {
                                    @Override
                                    public void onSuccess(InstanceIdResult result) {
                                        handler.sendEmptyMessage(MSG_HIDE_LOADING);
                                        pushToken = result.getToken();
                                        WipnPushClient.getInstance().token = pushToken;
                                    }
                                });
                    } catch (Exception e) {
                        // Any exception here is only reported and logged; no failure message
                        // reaches the user.
                        LogUtil.reportException(e);
                        LogUtil.logError("dev_", "google service error");
                    }
                }
            }
        }
    }

    /**
     * Either answer records isSetPermission<index> as true or false, then moves to the next lower
     * index until index 0 is recorded. Starting from index 2: key 2 is recorded and guide 1 shows,
     * then key 1 and guide 0, then key 0 and the chain stops.
     */
    public void showPushPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setIcon(android.R.drawable.ic_lock_power_off)
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.confirm_push_permission))
                .setPositiveButton(R.string.push_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        prefs.edit().putBoolean("isSetPermission" + permissionIndex, true).commit();
                        if (permissionIndex > 0) {
                            permissionIndex--;
                            showPermissionGuide(permissionIntents.get(permissionIndex));
                        }
                    }
                }).setNegativeButton(R.string.push_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                prefs.edit().putBoolean("isSetPermission" + permissionIndex, false).commit();
                if (permissionIndex > 0) {
                    permissionIndex--;
                    showPermissionGuide(permissionIntents.get(permissionIndex));
                }
            }
        }).show();
    }

    private class ChannelAdapter extends BaseAdapter {
        /**
         * Maps a device id to 1 when subscribed; a missing entry or 0 means not subscribed.
         * loadSubscriptions fills it, and the handler's success case updates it.
         */
        public Map<String, Integer> subscribedMap = new HashMap<String, Integer>();
        private LayoutInflater inflater;

        public ChannelAdapter(Context c) {
            inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Each bind looks the device up in FList again by id, so the name and online status
            // match the current device state.
            DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(deviceList.get(position).getDid());
            final String did = deviceInfo.getDid();

            if (convertView == null) {
                vh = new ViewHolder();

                // The row is inflated once and then reused through the ViewHolder stored as the
                // view's tag.
                convertView = inflater.inflate(R.layout.item_listview_sub, null);
                vh.titleView = (TextView) convertView.findViewById(R.id.item_lv_sub_tv);
                vh.switchView = (Switch) convertView.findViewById(R.id.sb_alarm_move);
                vh.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_lv_sub_layout);
                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.titleView.setText(deviceInfo.getNickName());
            // The switch only mirrors subscribedMap and is redrawn on notifyDataSetChanged; it
            // gets no listener here, and clicks are handled on itemLayout.
            if (subscribedMap.get(did) != null && subscribedMap.get(did) == 1) {
                vh.switchView.setChecked(true);
            } else {
                vh.switchView.setChecked(false);
            }
            if (deviceInfo.getStatus() != 1) {
                onlineMap.put(position, false);
                vh.titleView.setTextColor(getResources().getColor(R.color.gray_bg));
            } else {
                onlineMap.put(position, true);
                vh.titleView.setTextColor(getResources().getColor(R.color.black));
            }

            vh.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in this order: play services, unsupported id patterns, missing
                    // token, offline device; only after all of them pass does the toggle start.
                    if (!playServicesAvailable) {
                        ToastUtil.showToast(SubDeviceActivity.this, "google play is not installed or not supported");
                        return;
                    }

                    if (did.startsWith("p6s---") || did.contains("KYPTPP")) {
                        ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.mirror_toast_unsupport));
                    } else {
                        if (pushToken != null && pushToken.length() != 0) {
                            WipnPushClient.getInstance().token = pushToken;
                            if (deviceInfo.getStatus() != 1) {
                                ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.tips_wifi_disconnect));
                                return;
                            }
                            currentDid = did;
                            // Unsubscribe goes straight to PushRegisterThread with a 15 s timeout.
                            // Subscribe first queries the P2P settings with a 10 s timeout and
                            // continues in configReceiver.
                            if (subscribedMap.get(did) != null && subscribedMap.get(did) == 1) {//unsubscribe
                                // 退订阅
                                subAction = "unSub";
                                loadingDialog.show();
                                handler.removeCallbacks(timeoutTask);
                                handler.postDelayed(timeoutTask, 15 * 1000);
                                new PushRegisterThread(currentDid, false).start();
                            } else {
                                subAction = "sub";
                                // Marks a subscribe as in progress so configReceiver accepts the
                                // P2P and motion replies.
                                subRequestDone = false;
                                // 订阅push
                                DevicesManage.getInstance().cmd902(currentDid, CMD_GET_P2P, CMD_GET_P2P);
                                loadingDialog.show();
                                handler.removeCallbacks(timeoutTask);
                                handler.postDelayed(timeoutTask, MSG_TIMEOUT * 1000);
                                //订阅
                            }
                        } else {
                            ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.subscription_token_obtained_failed));
                        }
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            public Switch switchView;
            public TextView titleView;
            public LinearLayout itemLayout;
        }
    }

    /**
     * Creates the adapter that loadSubscriptions and the handler write into, and makes the back
     * arrow finish the activity.
     */
    public void initViews() {
        listView = (ListView) findViewById(R.id.acti_sub_lv);
        adapter = new ChannelAdapter(this);
        listView.setAdapter(adapter);
        backView = (ImageView) findViewById(R.id.iv_left_back);
        topTitleView = (TextView) findViewById(R.id.tv_top_title);
        backView.setImageResource(R.drawable.top_back_left_selector);
        topTitleView.setText(getString(R.string.device_info_push_setting));
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Decodes the bytes before the first zero as UTF-8. For a six-byte array with a zero at index
     * 4, bytes 0 to 3 become the string.
     */
    public static String bytesToUtf8String(byte[] bytes) {
        // The whole array is decoded when no terminating zero is found
        int length = bytes.length;
        int end = length;
        for (int i = 0; i < length; i++) {
            if (bytes[i] == 0) {
                end = i;
                break;
            }
        }
        try {
            return new String(bytes, 0, end, "UTF-8");
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return null;
    }

    /**
     * Counts bytes up to the first zero or the end of the array; null or empty input gives 0. {65,
     * 66, 0, 67} gives 2, and {65, 66} also gives 2.
     */
    public static int cStringLength(byte[] arr) {
        int strLen = 0;
        if (arr != null && arr.length != 0) {
            while (strLen < arr.length && arr[strLen] != 0) {
                ++strLen;
            }
            return strLen;
        } else {
            return strLen;
        }
    }

    /**
     * Posted after each request and sends MSG_TIMEOUT only while the loading dialog is still
     * showing, so a reply that closed the dialog turns it into a no-op.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog.isShowing()) {
                handler.sendEmptyMessage(MSG_TIMEOUT);
            }
        }
    };

    /**
     * 申请后台启动权限 等功能
     */
    public void showPermissionGuide(final PowerWhitelistIntent intent) {
        // The suffix is size - permissionIndex - 1. With three intents, index 2 gives 0 and shows
        // "(important)", index 1 gives "(important 1)", and index 0 gives "(important 2)".
        String moreNotify = "";
        if (permissionIntents.size() - permissionIndex - 1 == 0) {
            moreNotify = "(" + getString(R.string.push_important) + ")";
        } else {
            moreNotify = "(" + getString(R.string.push_important) + " " + (permissionIntents.size() - permissionIndex - 1) + ")";
        }
        final FavoriteDialog dialog = new FavoriteDialog(SubDeviceActivity.this, R.style.CommonDialogStyle, R.layout.dialog_dps_set);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        ImageView iv = (ImageView) dialog.findViewById(R.id.dialog_dps_iv);
        TextView tv1 = (TextView) dialog.findViewById(R.id.dialog_dps_title);
        TextView tv2 = (TextView) dialog.findViewById(R.id.dialog_dps_msg);
        TextView btn = (TextView) dialog.findViewById(R.id.dialog_dps_set);
        // Steps 0 and 1 each switch the image and advance. Step 2 changes the title and message
        // and never advances, so every later dialog looks the same.
        if (guideStep == 0) {
            guideStep++;
            iv.setImageResource(R.drawable.dps_set1);
        } else if (guideStep == 1) {
            tv1.setText("请手动管理应用的启动权限，如下图");
            guideStep++;
            iv.setImageResource(R.drawable.dps_set2);
        } else if (guideStep == 2) {
            tv1.setText("重要");
            tv2.setText("电池优化会导致推送服务无法在后台运行，请允许忽略电池优化");
        }
        // The button closes the dialog and launches the intent. In this code the chain goes on
        // only when a result with request code 0x1111 reaches onActivityResult.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                intent.launch(SubDeviceActivity.this);
            }
        });
    }
}
