/*
 * Shows the user's devices in a pull-to-refresh list and keeps each entry's connection state,
 * snapshot and push subscription current. initViews fills the shared FList singleton from the
 * local SQLite "device" table and registers a broadcast receiver. onResume and onRefresh run
 * DeviceListTask, which fetches the cloud list, merges it into FList, drops local entries missing
 * from the cloud and then requests push subscriptions. SDK callbacks (onConnectStateChanged,
 * onDeviceCmd) and broadcasts change DeviceInfo objects in place and redraw single rows through
 * refreshListItem. Three Handlers bring timeouts, list refreshes, push results and Wi-Fi shake
 * discoveries back to the main thread, and the static cloudDeviceList is shared beyond this
 * fragment.
 */
package com.megvii.cubelive.fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.core.global.CmdBean.CmdResult;
import com.welteren.gcd10000.core.global.CmdBean.DeviceInfoV2;
import com.welteren.gcd10000.core.global.CmdBean.DeviceInfo_200;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.RecvCmdBean;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.global.FList;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceAddActivity;
import com.megvii.cubelive.activity.DeviceAddTypeActivity;
import com.megvii.cubelive.activity.DevicevEditActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.ScanActivity;
import com.megvii.cubelive.bean.CloudDevListInfo;
import com.megvii.cubelive.bean.LocalDeviceInfoBean;
import com.megvii.cubelive.db.DatabaseHelper;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.CloudDevCache;
import com.megvii.cubelive.util.CollectDevCache;
import com.megvii.cubelive.util.CollectionUtils;
import com.megvii.cubelive.util.DeviceListStore;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.ImageLoadUtils;
import com.megvii.cubelive.util.JsonFieldParser;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LanguageResolver;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.util.RecordFileWriter;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.WifiUtils;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.common.task.PushTask;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.CAP_ALARM;
import com.megvii.cubelive.model.xmlconfig.CAP_NVR;
import com.megvii.cubelive.util.push.PushSubscribeHelper;
import com.megvii.cubelive.util.push.WipnPushClient;
import com.megvii.cubelive.widget.XListView;
import com.tencent.bugly.crashreport.CrashReport;
import com.velleno.pushcore.PushCommandV2;
import com.velleno.pushcore.PushManager;

import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.network.http.HttpCallback;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：设备界面,显示设备列表
 */
public class DeviceFragment extends BaseFragment
                            implements AdapterView.OnItemClickListener,
                                    AdapterView.OnItemLongClickListener,
                                    View.OnClickListener,
                                    XListView.XListViewListener {
    private static final String TAG = "DeviceFragment";
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, so each must
     * stay distinct; REQUEST_LAN_DEVICE and the QR path both forward into REQUEST_ADD_DEVICE so
     * that their results end in onDeviceAdded.
     */
    private static final int REQUEST_ADD_DEVICE = 1000;
    private static final int REQUEST_EDIT_DEVICE = 1001;
    private static final int REQUEST_SCAN_QRCODE = 1002;
    private static final int REQUEST_LAN_DEVICE = 1003;
    /**
     * Message codes handled by uiHandler. MSG_STOP_REFRESH ends the pull-to-refresh animation and
     * MSG_NOTIFY_LIST redraws the whole adapter.
     */
    private static final int MSG_STOP_REFRESH = 1004;
    private static final int MSG_NOTIFY_LIST = 1005;
    private static final int MSG_RESERVED = 1006;
    private static final int MSG_NEED_RESUBSCRIBE = 1007;
    /**
     * Matches the LIMIT 9999 in the query in loadDevicesFromDb, which caps how many local rows are
     * read.
     */
    private static final int MAX_DEVICE_COUNT = 9999;
    /**
     * MSG_SHOW_LOADING shows connectingDialog and schedules MSG_LOADING_TIMEOUT ten seconds later;
     * the timeout only acts if the dialog is still showing at that point.
     */
    private static final int MSG_SHOW_LOADING = 100;
    private static final int MSG_LOADING_TIMEOUT = 120;
    public static final String LOCAL_DEVICE_KEY = "localDevice";
    public static final String CLOUD_DEVICE_KEY = "cloudDevice";
    private static final String DEFAULT_IMAGE_URI = "drawable://2131230979";
    /**
     * Static, so it outlives any single fragment instance and can be read by other screens. It is
     * rebuilt from scratch on every successful DeviceListTask, emptied on LOGIN_SUCCESS, and
     * shrunk when a device is deleted. The adapter uses its size to compute cloud and local
     * counts.
     */
    public static List<DeviceInfo> cloudDeviceList = new ArrayList();
    /**
     * Semi-transparent black drawn with SRC_ATOP over the snapshot and play icon, so rows whose
     * status is not 1 (connected) appear dimmed while keeping the image's shape.
     */
    private final PorterDuffColorFilter offlineFilter = new PorterDuffColorFilter(Color.parseColor("#77000000"),
            PorterDuff.Mode.SRC_ATOP);
    private XListView mLvDevice;
    private DeviceAdapter mAdapter;
    private LinearLayout emptyView;
    private TextView mTvDevList;
    private TextView mTvfavo;
    private ImageView mIvLeft;
    private ImageView mIvAdd;
    private NetworkStateHelper connectHelper;
    private String wifiName;
    private Dialog loading_Dialog;
    private String[] screenImgNameList;
    /**
     * The FList singleton holding every device shown. deviceInfoList is its list() taken once in
     * initViews; the adapter reads rows from deviceInfoList while getCount uses deviceList.size(),
     * and indexOf on deviceInfoList gives the row index that refreshListItem expects.
     */
    private FList deviceList;
    private SharedPreferences preferences;
    private String gAccount;
    private Dialog connectingDialog;
    private List<DeviceInfo> deviceInfoList;
    private long lastRequestTime = 0L;
    private boolean mIsLogin = false;
    /**
     * DID of a device whose status another screen is waiting for. The first status result for that
     * DID (from onConnectStateChanged, handleDeviceAuthResult or command 200) is sent back by
     * broadcast, and the field is then reset to null so the reply goes out only once.
     */
    private String currentDid = null;
    /**
     * Set from the AddSingleChannelActivity broadcast. While true, every device-info reply
     * (command 200) also sends the all-devices status broadcast.
     */
    private boolean isSigle = false;
    private boolean hasWifiShake = false;
    /**
     * The code sets this to true in onResume and when the fragment is un-hidden.
     * It becomes false in onPause, on hide, and when the edit screen is opened. onDeviceCmd only
     * processes replies while it is true, and refreshAllDeviceStatus only starts a Wi-Fi shake scan while
     * it is true.
     */
    private boolean isPageVisible = true;
    private File screenImgFile = null;
    /**
     * Kept in a field rather than a local because the background Runnable that removes the push
     * subscription reads it after the deletion code has returned.
     */
    private String mRemoveDid = "";
    private PopupWindow popupWindow;
    private SlidingMenu slidingMenu;
    private final ImageLoader mSdk = ImageLoader.getInstance();

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds the fragment, the main thread. All dialog and list updates posted from
     * background work therefore run on the UI thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_SHOW_LOADING:
                    // The dialog is built lazily on the first request and then reused. It is not
                    // cancelable, so it can only be closed by the timeout below or by
                    // RemoveDeviceTask.
                    if (DeviceFragment.this.connectingDialog == null) {
                        DeviceFragment.this.connectingDialog = new Dialog(DeviceFragment.this.getActivity(), R.style.CommonDialogStyle);
                        DeviceFragment.this.connectingDialog.setContentView(R.layout.dialog_layout);
                        DeviceFragment.this.connectingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                        DeviceFragment.this.connectingDialog.setCancelable(false);
                    }
                    DeviceFragment.this.connectingDialog.show();
                    // RemoveDeviceTask removes this pending message when it closes the dialog
                    // early. Without that, the timeout toast would still appear ten seconds after
                    // the request had already finished.
                    DeviceFragment.this.uiHandler.sendEmptyMessageDelayed(MSG_LOADING_TIMEOUT, 10000);
                    break;
                case MSG_LOADING_TIMEOUT:
                    // connectingDialog cannot be null here, because MSG_LOADING_TIMEOUT is only
                    // sent right after the MSG_SHOW_LOADING branch has created the dialog.
                    if (DeviceFragment.this.connectingDialog.isShowing()) {
                        AppHelper.dismissDialog(DeviceFragment.this.connectingDialog);
                        ToastUtil.showToast(DeviceFragment.this.getActivity(),
                                DeviceFragment.this.getString(R.string.channel_request_timeout));
                    }
                    break;
                case MSG_NEED_RESUBSCRIBE:
                    String did = (String) message.obj;
                    // The DID is put in front of a fixed notice text so the user can tell which
                    // device the message is about.
                    ToastUtil.showToast(DeviceFragment.this.getActivity(), did + " \u9700\u8981\u91cd\u65b0\u8ba2\u9605");
                    break;
                // Sent 1200 ms after every onRefresh no matter whether DeviceListTask has
                // finished, so the header animation always stops. The refresh stamp uses
                // Locale.CHINA so that the digits and format stay the same on every device locale.
                case MSG_STOP_REFRESH:
                    DeviceFragment.this.mLvDevice.stopRefresh();
                    DeviceFragment.this.mLvDevice.stopLoadMore();
                    DeviceFragment.this.mLvDevice.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                            Locale.CHINA).format(new Date()));
                    break;
                case MSG_NOTIFY_LIST:
                    DeviceFragment.this.notifyAdapter();
                    break;
                default:
                    break;
            }
            super.handleMessage(message);
        }
    };


    /**
     * Sent through the application context, so any registered receiver gets it even while this
     * fragment is hidden. onDeviceCmd calls it after each device-info reply while isSigle is true.
     */
    private static final void sendAllDeviceStatusBroadcast() {
        Intent intent = new Intent();
        intent.setAction("DeviceFragment_RET_UPDATE_ALLDEVICE_STATUS_SUCCESS");
        MyApplication.app.sendBroadcast(intent);
    }


    /**
     * Registers pushHandler as the callback for push-library results, so this must run before any
     * subscribe or check call. initViews calls it first for that reason. The last call names the
     * service that receives subscription replies.
     */
    private void initPush() {// 初始化推送
        // 设置通知栏通知的回调处理Handler
        PushManager.getInstance().init(getActivity(), this.pushHandler);
        PushManager.getInstance().setNotiImgRes(R.mipmap.ic_launcher); // 设置通知栏图标
        PushManager.getInstance().setNotiTitleRes(R.string.app_name);
        PushManager.getInstance().setNotiContentRes(R.string.app_name);
        // 设置接收订阅返回消息的service
        PushManager.getInstance()
                .setReceiveService("com.megvii.cubelive.util.push.CustomService","com.megvii.cubelive.util.push.CustomService_START_SERVICE");

    }

    /**
     * Null-safe so that broadcasts and handler messages arriving before initViews has created the
     * adapter are simply ignored.
     */
    private void notifyAdapter() {
        if (this.mAdapter != null) {
            this.mAdapter.notifyDataSetChanged();
        }
    }

    private final void loadSnapshots() {// 重新加载设备截图
        for (DeviceInfo deviceInfo : this.deviceInfoList) {
            deviceInfo.imagePath = null;
        }
        // Built once and reused on later calls. If the directory does not exist, list() returns
        // null and no device gets an image.
        if (this.screenImgFile == null) {
            this.screenImgFile = new File(MediaManager.screenshotByDeviceDir);
        }

        StringBuilder stringBuilder = new StringBuilder(105);
        stringBuilder.append("file://");

        this.screenImgNameList = this.screenImgFile.list();
        if (this.screenImgNameList != null && this.screenImgNameList.length > 0) {
            for (String imgFileName : this.screenImgNameList) {
                if (imgFileName != null && imgFileName.length() != 0) {
                    int index = imgFileName.indexOf("_snapshot");
                    // An index of 0 means the name starts with "_snapshot" and would give an empty
                    // DID, so such files are skipped. When several files share a DID, the one
                    // listed last wins, and File.list gives no guaranteed order.
                    if (index != -1 && index != 0) {
                        String did = imgFileName.substring(0, index);
                        stringBuilder.setLength(7);
                        stringBuilder.append(MediaManager.screenshotByDeviceDir);
                        stringBuilder.append(imgFileName);
                        DeviceInfo deviceInfo2 = this.deviceList.getDeviceInfoById(did);
                        if (deviceInfo2 != null) {
                            deviceInfo2.imagePath = stringBuilder.toString();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the request code is switched on first. Add results go straight to onDeviceAdded
        // whatever the result code; edit results are then split by resultCode.
        switch (requestCode) {
            case REQUEST_ADD_DEVICE:
                onDeviceAdded(intent);
                return;
            case REQUEST_EDIT_DEVICE:
                // Result 10008 means the device was edited. A non-cancelable loading dialog is
                // shown for 1.2 s while the device is put back to state 0 (connecting) and its
                // status is queried again, so the row shows "connecting" until the SDK reports
                // back.
                if (resultCode == 10008) {//修改设备信息后从新连接该设备
                    this.loading_Dialog.show();
                    this.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppHelper.dismissDialog(DeviceFragment.this.loading_Dialog);
                        }
                    }, 1200);

                    if (intent != null) {
                        String strDid = (String) intent.getExtras().get("DID");
                        if (strDid != null && strDid.length() > 0) {
                            this.deviceList.setState(strDid, 0);
                            this.deviceList.getDeviceInfoById(strDid);
                            updateDeviceStatus(this.deviceList.getDeviceInfoById(strDid));
                            notifyAdapter();
                            return;
                        }
                        return;
                    }
                    return;
                } else if (resultCode == 200) {//删除设备
                    if (intent == null) {
                        return;
                    }

                    int position = intent.getIntExtra("position", 0);
                    DeviceInfo deviceInfo = this.deviceList.get(position);
                    this.mRemoveDid = deviceInfo.getDid();
                    this.deviceList.delete(deviceInfo, position);
                    cloudDeviceList.remove(deviceInfo);
                    cloudDeviceList.size();
                    // The empty view is first forced GONE (8), then shown again only when both the
                    // local and cloud lists are empty, so its final state depends only on the
                    // counts.
                    if (this.emptyView != null) {
                        if (this.emptyView.getVisibility() != 8) {
                            this.emptyView.setVisibility(8);
                        }
                        if (this.deviceList.size() <= 0 && cloudDeviceList.size() == 0) {
                            this.emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    notifyAdapter();
                    DevicesManage.getInstance().disconnectDevice(deviceInfo.getDid());
                    // Only subscribed devices have a "did&" line in the account's record file.
                    // That line is removed, and the push unsubscribe runs on the SDK's thread pool
                    // because it does network work.
                    if (isSubscribedDevice(this.mRemoveDid)) {
                        RecordFileWriter.removeLinesWithPrefix(getActivity()
                                , RecordFileWriter.subTag
                                        + AccountStore.getStoredAccount()
                                        + ".txt"
                                , this.mRemoveDid + "&");
                        DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                WipnPushClient.getInstance().updateSubscription(DeviceFragment.this.uiHandler
                                        , DeviceFragment.this.mRemoveDid, false);
                            }
                        });
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // A non-empty "content" extra (raw scan text) wins over "DID". Content opens the
            // manual add screen prefilled with the text. A DID alone means the scanner already
            // added the device. Neither gives a failure toast.
            case REQUEST_SCAN_QRCODE:
                if (intent != null) {
                    String contents = intent.getStringExtra("content");
                    String did = intent.getStringExtra("DID");
                    if (!TextUtils.isEmpty(contents)) {
                        openAddDeviceWithDid(contents);
                        return;
                    } else if (!TextUtils.isEmpty(did)) {
                        onDeviceAdded(intent);
                        return;
                    } else {
                        ToastUtil.showToast(this.activity, getString(R.string.dev_add_failed));
                        return;
                    }
                }
                return;
            // A DID picked from the LAN search is forwarded with its IP to DeviceAddActivity under
            // REQUEST_ADD_DEVICE. Its result then comes back through onDeviceAdded; without a DID
            // only the failure toast appears.
            case REQUEST_LAN_DEVICE:
                if (intent != null) {
                    String did = intent.getStringExtra("DID");
                    String ip = intent.getStringExtra("ip");
                    if (!TextUtils.isEmpty(did)) {
                        Intent intent2 = new Intent(this.activity, DeviceAddActivity.class);
                        intent2.putExtra("DID", did);
                        intent2.putExtra("ip", ip);
                        startActivityForResult(intent2, REQUEST_ADD_DEVICE);
                        this.activity.overridePendingTransition(17432576, 17432577);
                        return;
                    }
                    ToastUtil.showToast(this.activity, getString(R.string.dev_add_failed));
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onClick(View view) {
        // Every click on the header, the empty view and the popup items goes through the same
        // throttle, so rapid double taps cannot open two screens.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_left_back:
                // Toggles the side menu: the branch taken depends on isMenuShowing().
                if (this.slidingMenu.isMenuShowing()) {
                    this.slidingMenu.showContent();
                    return;
                } else {
                    this.slidingMenu.showMenu();
                    return;
                }
            case R.id.iv_right_back:

                // Both popup entries call back into this method, and each of them dismisses the
                // popup after starting its screen.
                showAddPopup(view);
                return;

            case R.id.ll_manually_add:
                startActivityForResult(new Intent(getActivity(), DeviceAddActivity.class), REQUEST_ADD_DEVICE);
                if (this.popupWindow != null) {
                    this.popupWindow.dismiss();
                    return;
                }
                return;
            // The empty-state view is clickable, so tapping it retries the cloud fetch when no
            // devices are shown.
            case R.id.ll_nothing://刷新
                onRefresh();
                return;
            case R.id.ll_qrcode_add:
                Intent intent = new Intent(this.activity, ScanActivity.class);
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                startActivityForResult(intent, REQUEST_SCAN_QRCODE);
                this.activity.overridePendingTransition(17432576, 17432577);
                if (this.popupWindow != null) {
                    this.popupWindow.dismiss();
                    return;
                }
                return;
            case R.id.tv_top_title_collect:
                ((MainActivity) getActivity()).switchPage(9);
                return;
            // Re-selecting the device-list title re-checks every device: refreshAllDeviceStatus puts
            // non-connected devices back into the connecting state, queries them all, and may
            // start a Wi-Fi shake scan. The 1.2 s dialog covers that restart.
            case R.id.tv_top_title_devlist:
                this.loading_Dialog.show();
                this.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.dismissDialog(DeviceFragment.this.loading_Dialog);
                    }
                }, 1200);
                this.lastRequestTime = System.currentTimeMillis();
                refreshAllDeviceStatus();
                return;
            default:
                return;
        }
    }

    /**
     * The receiver registered in initViews must be unregistered here, or the activity would leak
     * it. FList is a singleton, so this disconnects every device known to the app, not only the
     * rows drawn here.
     */
    @Override
    public void onDestroy() {
        this.pushHandler.removeCallbacks(this.pushTimerTask);
        if (this.statusReceiver != null) {
            getActivity().unregisterReceiver(this.statusReceiver);
        }
        for (DeviceInfo deviceInfo : this.deviceList.list()) {
            DevicesManage.getInstance().disconnectDevice(deviceInfo.getDid());
        }
        super.onDestroy();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding only clears the flag. Showing restores the bottom tab bar on the camera tab and
        // re-checks device states. It also runs one refresh if MainActivity asked for it; the flag
        // is cleared before onRefresh so the refresh happens only once.
        if (hidden) {
            this.isPageVisible = false;
        } else {
            ((MainActivity) getActivity()).bottomTabLayout.selectTab("tag_camera");
            ((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.VISIBLE);
            this.isPageVisible = true;
            this.lastRequestTime = System.currentTimeMillis();
            refreshAllDeviceStatus();
            if (((MainActivity) getActivity()).homeRefreshNeeded) {
                ((MainActivity) getActivity()).homeRefreshNeeded = false;
                onRefresh();
            }
        }
        super.onHiddenChanged(hidden);
    }

    //点击单个设备
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // XListView's refresh header takes list position 0, so device rows start at position 1 and
        // position - 1 indexes deviceList. A tap on the header itself (position == 0) does nothing.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        if (position != 0) {
            DeviceInfo deviceInfo = this.deviceList.get(position - 1);
            if (deviceInfo == null) {
                return;
            }
            // Copied into finals because the dialog listeners below run later and can only capture
            // effectively final locals.
            final String did = deviceInfo.getDid();
            final int channelCount = deviceInfo.getChannelSize();
            final String nick_name = deviceInfo.getNickName();
            //设备已连接
            if (deviceInfo.getStatus() == 1) {
                //该设备通道数量>0
                if (deviceInfo.getChannelSize() > 0) {
                    // On network type 2, the user is asked once before video starts, unless
                    // MainActivity.isLoaded shows they already agreed. OK opens the channels and
                    // sets isLoaded so later taps skip the prompt; Cancel leaves everything as it
                    // is.
                    if (2 == this.connectHelper.getNetworkType() && !((MainActivity) this.activity).isLoaded) {//当前为流量上网, 提示用户当前是否连接
                        new AlertDialog.Builder(this.activity).setTitle(getString(R.string.common_connect_network_title)).setMessage(getString(R.string.common_connect_network_msg)).setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                DeviceFragment.this.openChannelList(did, channelCount, nick_name);
                                ((MainActivity) DeviceFragment.this.activity).isLoaded = true;
                            }
                        }).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).setCancelable(false).show();
                    } else {
                        openChannelList(deviceInfo.getDid(), deviceInfo.getChannelSize(), deviceInfo.getNickName());
                    }
                } else {
                    // A connected device without channels is either full (too many clients, toast
                    // only) or has an unknown channel count. In the second case its status is
                    // queried again, so a later device-info reply can fill in the channel count.
                    if (deviceInfo.isTooManyClient()) {
                        ToastUtil.showToast(this.activity, getText(R.string.device_list_connect_max).toString());
                    } else if (deviceInfo.getChannelSize() <= 0 ) {//通道数量为0
                        updateDeviceStatus(deviceInfo);
                        ToastUtil.showToast(this.activity, getText(R.string.unkonw_channel).toString());
                    } else if (2 == this.connectHelper.getNetworkType() && !((MainActivity) this.activity).isLoaded) {//当前为流量上网, 提示用户当前是否连接
                        new AlertDialog.Builder(this.activity).setTitle(getString(R.string.common_connect_network_title)).setMessage(getString(R.string.common_connect_network_msg)).setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                DeviceFragment.this.openChannelList(did, channelCount, nick_name);
                                ((MainActivity) DeviceFragment.this.activity).isLoaded = true;
                            }
                        }).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).setCancelable(false).show();
                    } else {
                        openChannelList(deviceInfo.getDid(), deviceInfo.getChannelSize(), deviceInfo.getNickName());
                    }
                }
            } else if (deviceInfo.getStatus() == 0) {//设备正在连接
                // Status codes used throughout: 0 connecting, 2 offline, 3 unknown device, 4
                // timeout, 5 wrong password, 6 connection failure, 7 too many clients. Any other
                // value gets the generic unusable-device toast, and no navigation happens for any
                // of them.
                ToastUtil.showToast(this.activity, getString(R.string.device_list_connecting));
            } else if (deviceInfo.getStatus() == 2) {//离线
                ToastUtil.showToast(this.activity, getString(R.string.device_list_offline));
            } else if (deviceInfo.getStatus() == 3) {//未知设备
                ToastUtil.showToast(this.activity, getString(R.string.device_list_unkonw_device));
            } else if (deviceInfo.getStatus() == 4) {
                ToastUtil.showToast(this.activity, getString(R.string.device_list_connect_timeout));
            } else if (deviceInfo.getStatus() == 5) {
                ToastUtil.showToast(this.activity, getString(R.string.device_list_wrong_pwd));
            } else if (deviceInfo.getStatus() == 6) {
                ToastUtil.showToast(this.activity, getString(R.string.device_list_connect_fail));
            } else if (deviceInfo.getStatus() == 7) {
                ToastUtil.showToast(this.activity, getString(R.string.device_list_connect_max));
            } else {
                ToastUtil.showToast(this.activity, getString(R.string.no_used_equipment));
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Returning false leaves long presses unconsumed; no long-press action exists for device
        // rows.
        return false;
    }

    @Override
    public void onLoadMore() {// 加载更多(上拉加载)
    }

    @Override
    public void onPause() {
        super.onPause();
        this.isPageVisible = false;
    }

    @Override
    public void onRefresh() {// 刷新(下拉刷新)
        // A new DeviceListTask is created each time because an AsyncTask instance can only be
        // executed once. The stop-refresh message is queued first, so the spinner ends after 1.2 s
        // even when the request hangs.
        this.lastRequestTime = System.currentTimeMillis();
        this.uiHandler.sendEmptyMessageDelayed(MSG_STOP_REFRESH, 1200);
        try {
            new DeviceListTask(this.gAccount).execute(new Object[0]);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    @Override
    public void onResume() {// 打开界面时
        super.onResume();
        // Marks the fragment as in the foreground again so that onDeviceCmd resumes processing
        // replies. The cloud list is then re-fetched on every resume.
        if (!this.isPageVisible) {
            this.isPageVisible = true;
        }
        this.lastRequestTime = System.currentTimeMillis();
        try {
            new DeviceListTask(this.gAccount).execute(new Object[0]);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    // 定时同步推送订阅状态
    Runnable pushTimerTask = new Runnable() {
        @Override
        public void run() {
            PushSubscribeHelper.syncSubscriptionStatus(pushHandler);
            pushHandler.postDelayed(this, 1800000);
        }
    };

    /**
     * Receives push-library results by message code. 1002 carries sub_did, bool_issub and
     * sub_token in its Bundle, and 1005 carries the server's comma-separated sub_list. Everything
     * runs inside a catch, so a malformed message is reported instead of crashing the main thread.
     */
    private Handler pushHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            try {
                switch (message.what) {
                    case 1001:
                        LogUtil.logInfo("vcLog_push", "sub fail");
                        break;
                    case 1002:
                        LogUtil.logInfo("vcLog_push", "sub success");
                        final String subDid = message.getData().getString("sub_did");
                        boolean isSub = message.getData().getBoolean("bool_issub");
                        final String token = message.getData().getString("sub_token");

                        LogUtil.logDebug("vcLog_push", "checkSubscribe success isSub:" + isSub + "\ttoken:" + token + "\tsub_did1:" + subDid);
                        // When subscribed, the device is first registered with the app server. The
                        // flag and token are saved only on server success, while onFinish restarts
                        // the 30-minute sync either way. Unsubscribed results are saved
                        // immediately and restart the sync directly.
                        if(isSub){
                            PushSubscribeHelper.subscribeDevice(subDid, token, new HttpCallback() {
                                @Override
                                public void onFinish() {
                                    restartPushSync();
                                }

                                @Override
                                public void onFailure(String code, String msg, String url) {

                                }

                                @Override
                                public void onSuccess(Object result) {
                                    // Keys are the DID followed by a fixed suffix. onDeviceAdded
                                    // and checkNeedResubscribe read the same keys, so the suffixes
                                    // must match exactly.
                                    UserPreferences.getInstance().putBoolean(subDid + "str_data_dev_push_info:", isSub);
                                    UserPreferences.getInstance().putStringCommit(subDid + "str_data_dev_push_token:", token);
                                }

                                @Override
                                public void onStart() {

                                }
                            });
                        }else{
                            UserPreferences.getInstance().putBoolean(subDid + "str_data_dev_push_info:", isSub);
                            UserPreferences.getInstance().putStringCommit(subDid + "str_data_dev_push_token:", token);

                            restartPushSync();
                        }

                        message.getData().getString("sub_ag_name");
                        // Attaches the push token to crash reports, so crashes can be matched to a
                        // push registration.
                        CrashReport.putUserData(MyApplication.getInstance().getApplicationContext(), "zw_push_token", token);
                        break;
                    case 1003:
                        LogUtil.logInfo("vcLog_push", "init success");
                        break;
                    case 1004:
                        LogUtil.logInfo("vcLog_push", "init fail");
                        break;
                    case 1005:
                        String subList;
                        LogUtil.logDebug("vcLog_push","checkSubscribe CHK_SUCCESS");
                        subList = message.getData().getString("sub_list");
                        LogUtil.logDebug("vcLog_push","checkSubscribe CHK_SUCCESS sublist:"+subList);

                        // The server's list of subscribed DIDs is compared with local flags on a
                        // background thread, and any device that is missing gets subscribed again.
                        checkNeedResubscribe(subList);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
        }
    };

    //抖动wifi配置
    private Handler shakeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 18:
                    String objStr = message.obj.toString();
                    if (!TextUtils.isEmpty(objStr)) {
                        String ip;
                        String did;
                        try {
                            JSONObject jsonObject = new JSONObject(objStr);
                            ip = jsonObject.getString("ip");
                            did = jsonObject.getString("DID");
                            if (!TextUtils.isEmpty(did) && !TextUtils.isEmpty(ip)) {
                                // 只处理指定前缀的设备
                                if ("ZWYZ".equals(did.substring(0, 4))
                                        || did.substring(0, 5)
                                        .equalsIgnoreCase("KYPTP")
                                        || did.substring(0,
                                        6).equalsIgnoreCase("SZWAAA")
                                        || did.substring(0,
                                        6)
                                        .contains("NGLS")
                                        || did.substring(0,
                                        6)
                                        .contains("NGL")
                                        || did.substring(0,
                                        6)
                                        .contains("IOTB")) {
                                    if (!FList.getInstance().isLocalDevice(did)) {
                                        if (did.length() != 20) {
                                            if(ip.length() > 15){
                                                return ;
                                            }
                                            addLocalDevice(did);
                                        }
                                    } else if (ShakeManager.getInstance().isShaking()) {
                                        ShakeManager.getInstance().stopShaking();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            LogUtil.reportException(e);
                        }
                    }
            }
        }
    };

    private void openChannelList(String did, int chN, String nick) {
        // A zero channel count cannot open a view, so the user gets a toast instead.
        if (chN == 0) {
            ToastUtil.showToast(this.activity, getString(R.string.no_used_equipment));
            return;
        }
        //列表显示
        this.deviceList.clearLiveViews();
        String string = getString(R.string.device_mycollect_channel);

        for (int i = 0; i < chN; i++) {
            String name = String.format("%s %d", new Object[]{string, Integer.valueOf(i + 1)});
            this.deviceList.addLiveViewData(new ChannelInfo(did, i, false, name, nick, chN));
        }

        // Switches FList into device-management mode. The side menu is then asked to rebuild its
        // second item from the live views just added, and the favourite selection is reset to
        // "NONE".
        FList.setDeviceMenegment(true);
        MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");
        if (menuFragment != null) {
            menuFragment.refreshSecondItem();
            this.preferences.edit().putString("favo_name", "NONE").commit();
            ((MainActivity) getActivity()).isFromMsg = false;
        }

        // -1 clears any pending jump to a collected device, so the next screen does not open a
        // favourite instead of these channels.
        UserPreferences.getInstance().putInt("str_data_collect_dev_jump_info", -1);
    }

    //显示添加设备的方式(popupwindow)
    private void showAddPopup(View view) {
        // The display width is read but the popup position depends only on the anchor view and the
        // x8 dimension.
        DisplayMetrics outMetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        // Built once with wrap_content in both directions (-2). Both item views send their clicks
        // to this fragment's onClick, which closes the popup.
        if (this.popupWindow == null) {
            View contentView = LayoutInflater.from(this.activity).inflate(R.layout.add_dev_popupwindow, null);
            this.popupWindow = new PopupWindow(contentView, -2, -2);
            this.popupWindow.setBackgroundDrawable(new ColorDrawable(16777215));
            this.popupWindow.setFocusable(true);
            this.popupWindow.setAnimationStyle(R.style.AnimationPreview);
            contentView.findViewById(R.id.ll_manually_add).setOnClickListener(this);
            contentView.findViewById(R.id.ll_qrcode_add).setOnClickListener(this);
        }
        // A second tap on the add icon closes the open popup instead of showing it again.
        if (this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
            return;
        }
        this.popupWindow.getContentView().measure(0, 0);
        this.popupWindow.getContentView().getMeasuredWidth();
        // Placed below the anchor, shifted left by the x8 dimension and 10 px down.
        this.popupWindow.showAsDropDown(view, -((int) getResources().getDimension(R.dimen.x8)), 10);
    }

    /**
     * Asks the SDK for a fresh status only when the channel index is not -1. The result arrives
     * later through onConnectStateChanged or onDeviceCmd, not as a return value.
     */
    private static final void updateDeviceStatus(DeviceInfo deviceInfo) {
        if (deviceInfo.getChannelIndex() != -1) {
            DevicesManage.getInstance().checkStatus(deviceInfo.getDid());
        }
    }

    /**
     * Rebinds one visible row without a full notifyDataSetChanged. Because the header is child 0,
     * data index k sits at child (k - first) + 1. For example, with first = 0 and last = 5,
     * indexes 0 to 4 pass and map to children 1 to 5. An index of -1 from indexOf is rejected
     * because first is never negative.
     */
    private void refreshListItem(int listPosition) {
        try {
            int firstPosition = this.mLvDevice.getFirstVisiblePosition();
            int lastPosition = this.mLvDevice.getLastVisiblePosition() - 1;
            if (listPosition >= firstPosition && listPosition <= lastPosition) {
                View view = this.mLvDevice.getChildAt((listPosition - firstPosition) + 1);
                if (this.mAdapter != null) {
                    // The returned view is discarded on purpose: passing the existing child as
                    // convertView makes the adapter rewrite that view in place.
                    this.mAdapter.getView(listPosition, view, null);
                }
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * Reads the account's record file, one "did&flag" per line. A device counts as subscribed only
     * when the second field is exactly "1" and the DID matches ignoring case. So "AB&1" matches
     * "ab", while "AB&0" or a bare "AB" do not. An empty file splits to a single empty line and
     * gives false.
     */
    private boolean isSubscribedDevice(String did) {
        String strAll = RecordFileWriter.readAll(getActivity(), RecordFileWriter.subTag + AccountStore.getStoredAccount() + ".txt");
        String[] lineArr = strAll.split("\n");
        if (lineArr != null && lineArr.length > 0) {
            for (int i = 0; i < lineArr.length; i++) {
                String[] lkbData = lineArr[i].split("&");
                if (lkbData != null && lkbData.length > 1 && lkbData[1] != null && "1".equals(lkbData[1])) {
                    if (did.equalsIgnoreCase(lkbData[0])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void initViews() {
        // Push must be initialised before anything can send push results to pushHandler.
        initPush();
        //侧拉菜单
        this.slidingMenu = ((MainActivity) this.activity).getSlidingMenu();
        // FList must be taken before the adapter is built, and preferences before
        // loadDevicesFromDb, which reads "isLogin". The list views used below come from
        // createView, which must already have run.
        this.deviceList = FList.getInstance();
        this.deviceInfoList = this.deviceList.list();
        registerStatusReceiver();
        // 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, so the device list always shows in
        // portrait.
        getActivity().setRequestedOrientation(1);
        this.mAdapter = new DeviceAdapter(this.activity);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        loadDevicesFromDb();
        this.mLvDevice.setPullRefreshEnable(true);//允许下拉刷新
        this.mLvDevice.setPullLoadEnable(false);

        this.mLvDevice.setAutoLoadEnable(false);
        this.mLvDevice.setXListViewListener(this);
        this.mLvDevice.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        this.mLvDevice.setAdapter(this.mAdapter);
        this.mLvDevice.setOnItemClickListener(this);
        this.mLvDevice.setOnItemLongClickListener(this);
        this.mIvLeft.setOnClickListener(this);
        this.mIvAdd.setOnClickListener(this);
        this.mTvDevList.setOnClickListener(this);
        this.mTvfavo.setOnClickListener(this);
        this.emptyView.setOnClickListener(this);
        this.connectHelper = new NetworkStateHelper(this.activity);
        this.wifiName = WifiUtils.getConnectionSsid(this.activity.getApplicationContext());
        // When the phone is joined to a device hotspot whose SSID starts with "ZWAP_", a shake
        // scan with a 5000 ms search time starts. Discovered devices come back to shakeHandler.
        if (!TextUtils.isEmpty(this.wifiName) && this.wifiName.startsWith("ZWAP_")) {
            this.hasWifiShake = true;
            ShakeManager.getInstance().setHandler(this.shakeHandler);
            ShakeManager.getInstance().setSearchTime(5000);
            ShakeManager.getInstance().shaking();//wifi抖动扫描
        }

        // Created once and reused by the edit and title-click paths. Each of them dismisses it
        // with a 1.2 s delayed Runnable.
        if (this.loading_Dialog == null) {
            this.loading_Dialog = new Dialog(this.activity, R.style.CommonDialogStyle);
            this.loading_Dialog.setContentView(R.layout.dialog_layout);
            this.loading_Dialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            this.loading_Dialog.setCancelable(false);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.VISIBLE);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View inflate = inflater.inflate(R.layout.fragment_device_manager, viewGroup, false);
        this.mLvDevice = (XListView) inflate.findViewById(R.id.lv_dev_manager);
        this.emptyView = (LinearLayout) inflate.findViewById(R.id.ll_nothing);
        this.mIvLeft = (ImageView) inflate.findViewById(R.id.iv_left_back);
        this.mIvAdd = (ImageView) inflate.findViewById(R.id.iv_right_back);
        this.mTvDevList = (TextView) inflate.findViewById(R.id.tv_top_title_devlist);
        this.mTvfavo = (TextView) inflate.findViewById(R.id.tv_top_title_collect);
        return inflate;
    }

    //查遍所有已添加的设备
    private void loadDevicesFromDb() {
        // Rows are read newest first (_id desc) and appended to FList in that order. Only columns
        // 0, 1, 2, 5, 6, 7 and 8 are used: dev_uid becomes the DID and camera_channel the channel
        // count. Every device then starts with a status query.
        DatabaseHelper dbhelper = new DatabaseHelper(getActivity());
        SQLiteDatabase database = dbhelper.openDatabase();
        Cursor cursor = database.query("device", new String[]{"_id", "dev_nickname", "dev_uid", "dev_name", "dev_pwd", "view_acc", "view_pwd", "event_notification", "camera_channel", "snapshot", "ask_format_sdcard"}, null, null, null, null, "_id desc LIMIT 9999");
        // The empty view is decided from the raw row count before any cloud merge. DeviceListTask
        // and the deletion paths decide it again later.
        if (cursor.getCount() <= 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }

        while (cursor.moveToNext()) {
            long dbId = cursor.getLong(0);
            String nickName = cursor.getString(1);
            String did = cursor.getString(2);
            String viewPass = cursor.getString(5);
            String oldViewPassWord = cursor.getString(6);
            int eventNotification = cursor.getInt(7);
            int channelCounts = cursor.getInt(8);
            DeviceInfo device = new DeviceInfo(dbId, nickName, did, viewPass, oldViewPassWord, 0, eventNotification, channelCounts, "");
            this.deviceList.put(device);
            updateDeviceStatus(device);
        }
        cursor.close();
        database.close();
        this.mIsLogin = this.preferences.getBoolean("isLogin", false);
        this.gAccount = AccountStore.getAccount();
        // An empty stored account becomes null, so later code only needs a null check.
        if (TextUtils.isEmpty(this.gAccount)) {
            this.gAccount = null;
        }
        // A logged-in user's snapshots are loaded after DeviceListTask has merged the cloud list,
        // so they are skipped here. A guest gets them now from the local list alone.
        if (this.mIsLogin && this.gAccount != null) {
            return;
        }
        loadSnapshots();
    }

    /**
     * These actions all reach statusReceiver. The registration is on the activity, which is why
     * onDestroy must unregister it there.
     */
    private final void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("LOGIN_SUCCESS");
        filter.addAction("DevicevEditActivity_UPDATE_DEVICE_STATUS_SUCCESS");
        filter.addAction("AddSingleChannelActivity_UPDATE_ALLDEVICE_STATUS_SUCCESS");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        filter.addAction("SET_APDEVICE_SUCCESS");
        filter.addAction("SAVE_DEVICE_SNAPSHOT_SUCCESS");
        filter.addAction("com.welteren.gcd10000.RET_SCREENSHOT_BY_HTTP");
        getActivity().registerReceiver(this.statusReceiver, filter);
    }

    /**
     * Runs on the main thread for every registered action. Device entries are found by the "DID"
     * extra, and the local named strPtzSupport holds that DID in every branch below.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {//状态广播接收

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.getStringExtra("result");
            intent.getStringExtra("DID");
            String strPtzSupport;
            DeviceInfo deviceInfo;
            switch (action) {
                case "com.welteren.gcd10000.RET_DEVICECAP":
                    String strResSupport = intent.getStringExtra("support_mask_for_realstream");
                    String strWifiSupport = intent.getStringExtra("wifi");
                    String strMicSupport = intent.getStringExtra("ptz");
                    String strSDSupport = intent.getStringExtra("sd");
                    String strAudioSupport = intent.getStringExtra("audio");
                    String strTwoWayAudio = intent.getStringExtra("two_way_audio");

                    // Each capability flag set to "yes" turns the matching FList property on for
                    // that DID. Flags that are absent or "no" leave earlier values untouched, so
                    // capabilities are only ever switched on here.
                    if ("yes".equals(strAudioSupport)) {
                        strPtzSupport = intent.getStringExtra("DID");
                        deviceList.setAudio(strPtzSupport, true);
                    }
                    if ("yes".equals(strSDSupport)) {
                        strPtzSupport = intent.getStringExtra("DID");
                        deviceList.setSD(strPtzSupport, true);
                    }
                    if ("yes".equals(strMicSupport)) {
                        strPtzSupport = intent.getStringExtra("DID");
                        deviceList.setPTZ(strPtzSupport, true);
                    }
                    if ("yes".equals(strResSupport)) {
                        strPtzSupport = intent.getStringExtra("DID");
                        deviceList.setOpenMask(strPtzSupport, true);
                    }
                    // Marks the device as a hotspot (AP) device and redraws only its row. If the
                    // DID is unknown, the method returns before the two-way audio check below.
                    if ("yes".equals(strWifiSupport)) {
                        strPtzSupport = intent.getStringExtra("DID");
                        deviceInfo = deviceList.getDeviceInfoById(strPtzSupport);
                        if (deviceInfo == null) {
                            return;
                        }
                        deviceInfo.isAPDevice = true;
                        refreshListItem(deviceInfoList.indexOf(deviceInfo));
                    }
                    if ("yes".equals(strTwoWayAudio)) {
                        strPtzSupport = intent.getStringExtra("DID");
                        deviceList.setTwoWayAudio(strPtzSupport, true);
                    }
                    break;
                // After the device's AP setup succeeds it is shown offline (2) and no longer as an
                // AP device, until a later status query reports it again.
                case "SET_APDEVICE_SUCCESS":
                    String did = intent.getStringExtra("DID");
                    if (!TextUtils.isEmpty(did)) {
                        lastRequestTime = System.currentTimeMillis();
                        deviceInfo = deviceList.getDeviceInfoById(did);
                        if (deviceInfo == null) {
                            return;
                        }
                        deviceInfo.setStatus(2);
                        deviceInfo.isAPDevice = false;
                        refreshListItem(deviceInfoList.indexOf(deviceInfo));
                    }
                    break;
                // A new login empties both the local and cloud lists, so the next DeviceListTask
                // can rebuild them for the new account.
                case "LOGIN_SUCCESS":
                    deviceList.clear();
                    cloudDeviceList.clear();
                    break;
                // Remembers which device the edit screen is waiting on, then re-queries every
                // device so that a status reply for it will be broadcast back.
                case "DevicevEditActivity_UPDATE_DEVICE_STATUS_SUCCESS":
                    currentDid = intent.getStringExtra("DID");
                    lastRequestTime = System.currentTimeMillis();
                    refreshAllDeviceStatus();
                    break;
                case "AddSingleChannelActivity_UPDATE_ALLDEVICE_STATUS_SUCCESS":
                    isSigle = intent.getBooleanExtra("isSendStatus", false);
                    if (isSigle) {
                        lastRequestTime = System.currentTimeMillis();
                        refreshAllDeviceStatus();
                    }
                    break;
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    if (!isPageVisible) {
                        return;
                    }
                    break;
                // Both snapshot actions rescan the screenshot folder and redraw through uiHandler,
                // so the images update without a network fetch.
                case "SAVE_DEVICE_SNAPSHOT_SUCCESS":
                    loadSnapshots();
                    uiHandler.sendEmptyMessage(MSG_NOTIFY_LIST);
                    break;
                case "com.welteren.gcd10000.RET_SCREENSHOT_BY_HTTP":
                    loadSnapshots();
                    uiHandler.sendEmptyMessage(MSG_NOTIFY_LIST);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The empty view is hidden only when the DID is already in FList. The status query needs an
     * FList entry for that DID.
     */
    private void onDeviceAdded(Intent intent) {// 设备添加成功后的处理
        if (intent != null) {
            ToastUtil.showToast(getContext(), getString(R.string.device_add_success));
            String did = (String) intent.getExtras().get("DID");
            if (this.deviceList.isLocalDevice(did)) {
                this.emptyView.setVisibility(8);
            }
            updateDeviceStatus(this.deviceList.getDeviceInfoById(did));
            notifyAdapter();
            this.wifiName = WifiUtils.getConnectionSsid(this.activity.getApplicationContext());
            // Unlike initViews, this only installs the shake handler and search time; it does not
            // start a scan.
            if (!TextUtils.isEmpty(this.wifiName) && this.wifiName.startsWith("ZWAP_")) {
                this.hasWifiShake = true;
                ShakeManager.getInstance().setHandler(this.shakeHandler);
                ShakeManager.getInstance().setSearchTime(5000);
            }

            // A stored push flag for a re-added DID is set to false and the device is unsubscribed
            // on a background thread. A re-added device therefore starts without push until it is
            // subscribed again.
            if (UserPreferences.getInstance().getBoolean(did + "str_data_dev_push_info:")) {
                UserPreferences.getInstance().putBoolean(did + "str_data_dev_push_info:", false);
                DevicesManage.getInstance().cachedThreadPool.execute(new Runnable(){

                    @Override
                    public void run() {
                        subscribePush(did, false);
                    }
                });
            }
        }
    }
    //获取云设备列表
    class DeviceListTask extends AsyncTask {
        /**
         * Account sent with each request; it may be null when nobody is logged in.
         */
        String account;

        public DeviceListTask(String account) {
            this.account = account;
        }

        @Override
        protected Object doInBackground(Object... strings) {
            StringBuilder sb = new StringBuilder();
            sb.append(ApiConfig.getBaseUrl()).append(ApiConfig.deviceListPath);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.accumulate("account", this.account);
                jsonObject.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
            return HttpHelper.getJsonWithRefresh(sb.toString(), jsonObject.toString(), this.account);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null or "-1" result retries after 3 s, but only while the fragment is attached and
            // Fragment.isHidden() is false. That method is separate from the isPageVisible field, so a
            // long network failure keeps retrying every three seconds.
            if (result == null || "-1".equals(result)) {
                if (DeviceFragment.this.getActivity() == null) {
                    return;
                }
                DeviceFragment.this.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!DeviceFragment.this.isHidden()) {
                            new DeviceListTask(DeviceListTask.this.account).execute(new Object[0]);
                        }
                    }
                }, 3000);
            } else if ("-10".equals(result)) {
                // A guest (no sign-in, as on a device hotspot) has no token to expire and stays.
                if (!DeviceFragment.this.mIsLogin) {
                    return;
                }
                DeviceFragment.this.preferences.edit().remove("user_id").commit();
                DeviceFragment.this.preferences.edit().remove("cid").commit();
                DeviceFragment.this.preferences.edit().remove("account").commit();
                DeviceFragment.this.preferences.edit().remove("password").commit();
                DeviceFragment.this.preferences.edit().remove("isLogin").commit();
                DeviceFragment.this.preferences.edit().remove("thirdPartyLogin").commit();
                DeviceFragment.this.preferences.edit().remove("thirdPartyName").commit();
                MyApplication.token = "";
                AppHelper.logout(DeviceFragment.this.activity);
            } else {
                String resultJson = (String) result;
                String code = JsonFieldParser.getCode(resultJson);
                JsonFieldParser.getData(resultJson);
                // Only code "0" rebuilds the lists. Any other code leaves FList and
                // cloudDeviceList as they were, but push subscription below is still requested.
                if ("0".equals(code)) {
                    try {
                        // The raw response is cached before parsing, so other code can rebuild the
                        // cloud list without a network call.
                        UserPreferences.getInstance()
                                .putStringCommit("str_data_cloud_devlist_info", resultJson);

                        DeviceFragment.cloudDeviceList.clear();
                        Type type = new TypeToken<CloudDevListInfo>() {
                        }.getType();
                        CloudDevListInfo cloudDevListInfo = JsonUtil.fromJson(resultJson, type);
                        if(cloudDevListInfo != null && cloudDevListInfo.getData() != null && cloudDevListInfo.getData().size() > 0){
                            for(CloudDevListInfo.CloudDevBean cloudBean : cloudDevListInfo.getData()){
                                String dev_nickname = cloudBean.getAlias();
                                String did = cloudBean.getDid();
                                String strUserName = cloudBean.getUsername();
                                // Both a missing username and the literal text "null" mean the
                                // default "admin" account.
                                if(strUserName == null || strUserName.equals("null")){
                                    strUserName = "admin";
                                }
                                String strUserPassWord = cloudBean.getPwd();
                                int channels = 0;
                                long _id = cloudBean.getId();
                                DeviceInfo deviceInfo = new DeviceInfo(_id, dev_nickname, did, strUserName, strUserPassWord, 0, 3, channels, cloudBean.getAttr1());
                                fillCloudInfo(deviceInfo, cloudBean);
                                // If the DID is already in FList, that entry is updated in place
                                // from the bean. Otherwise the new cloud DeviceInfo is added to
                                // FList, so the same object then sits in both lists.
                                syncCloudAndLocalDev(deviceInfo, cloudBean);
                                DeviceFragment.cloudDeviceList.add(deviceInfo);
                                DeviceFragment.updateDeviceStatus(deviceInfo);
                            }
                        }
                        // Runs after all cloud entries are merged. If the server returns code 0
                        // with no devices, every local entry is removed.
                        removeCloudMissingDevices();

                        int deviceListSize = DeviceFragment.this.deviceList.size();//所有已添加设备的个数
                        if (deviceListSize > 0) {
                            if (DeviceFragment.this.emptyView.getVisibility() != 8) {
                                DeviceFragment.this.emptyView.setVisibility(8);
                            }
                        } else {
                            // With no devices left, cached collected (favourite) devices are
                            // cleared as well, so favourites cannot point at deleted devices.
                            CollectDevCache.clearCollectDevices();
                            DeviceFragment.this.emptyView.setVisibility(0);
                        }
                        DeviceFragment.this.loadSnapshots();
                        DeviceFragment.this.notifyAdapter();

                    } catch (Exception e) {
                        LogUtil.reportException(e);
                    }
                }

                // Runs after every non-sentinel reply. When the request completes, restartPushSync
                // syncs subscription state and restarts the 30-minute timer.
                PushSubscribeHelper.requestSubscribe(new PushTask.PushTaskCallback() {
                    @Override
                    public void onFinish() {
                        restartPushSync();
                    }
                });
            }
        }
    }

    /**
     * Compares DIDs with a nested loop, in O(local × cloud) time. Missing devices are collected
     * first and deleted in one batch after the loop, because removing entries while iterating
     * FList's list would break the iteration. The same DIDs are then removed from the local device
     * store.
     */
    private void removeCloudMissingDevices() {
        try {
            if(this.deviceList.size() > 0){
                boolean isInDeviceList = false;
                List<LocalDeviceInfoBean> localDeviceInfoBeans = new ArrayList();
                List<DeviceInfo> removeDeviceInfos = new ArrayList();
                // 移除云端列表中不存在的设备
                for(DeviceInfo localDev : this.deviceList.list()){
                    isInDeviceList = false;
                    for(DeviceInfo cloundInfo : cloudDeviceList){
                        if (localDev.getDid().equals(cloundInfo.getDid())) {
                            isInDeviceList = true;
                            break;
                        }
                    }

                    if(!isInDeviceList){
                        LogUtil.logDebug("vcLog", "==== removeCloudNoDev 111 ==== " + localDev.getDid());
                        removeDeviceInfos.add(localDev);
                        localDeviceInfoBeans.add(new LocalDeviceInfoBean(localDev.getDid()));
                    }
                }

                if(!CollectionUtils.isEmpty(removeDeviceInfos)){
                    LogUtil.logDebug("vcLog", "==== removeCloudNoDev 222 ==== " + removeDeviceInfos.size());
                    this.deviceList.deleteList(removeDeviceInfos);
                    DeviceListStore.removeLocalDevices(localDeviceInfoBeans);
                }
            }

        }catch (Exception e) {
            LogUtil.reportException(e);
        }

    }

    /**
     * Keeps the local DeviceInfo object when one exists, so rows, rendering state and connection
     * flags survive a refresh while the cloud fields are overwritten.
     */
    private void syncCloudAndLocalDev(DeviceInfo cloudInfo, CloudDevListInfo.CloudDevBean cloudBean) {
        try {
            DeviceInfo deviceInfo = this.deviceList.getDeviceInfoById(cloudInfo.getDid());
            if(deviceInfo != null){
                LogUtil.logDebug("vcLog", "==== syncCloudAndLocalDev 111 ==== " + cloudInfo.getDid() + " creatime"+deviceInfo.getCreateTime());
                fillCloudInfo(deviceInfo, cloudBean);
                LogUtil.logDebug("vcLog", "==== syncCloudAndLocalDev 11111 ==== " + cloudInfo.getDid() + " creatime"+deviceInfo.getCreateTime());
            }else{
                this.deviceList.add(cloudInfo);
                LogUtil.logDebug("vcLog", "==== syncCloudAndLocalDev 222 ==== " + cloudInfo.getDid() + " creatime"+cloudInfo.getCreateTime());
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * The bean id is used for both the database id and the share id. The username default matches
     * DeviceListTask, so both paths store "admin" for missing names.
     */
    private void fillCloudInfo(DeviceInfo deviceInfo, CloudDevListInfo.CloudDevBean cloudBean) {
        deviceInfo.setDBID(cloudBean.getId());
        deviceInfo.setNickName(cloudBean.getAlias());
        String strUserName = cloudBean.getUsername();
        if(strUserName == null || strUserName.equals("null")){
            strUserName = "admin";
        }
        deviceInfo.setUserName(strUserName);
        deviceInfo.setPassWord(cloudBean.getPwd());
        deviceInfo.setShare_attr1Info(cloudBean.getAttr1());
        deviceInfo.setAttr2(cloudBean.getAttr2());
        deviceInfo.setAttr3(cloudBean.getAttr3());
        deviceInfo.setAttr5(cloudBean.getAttr5());
        deviceInfo.setCreateTime(cloudBean.getCreateTime());
        deviceInfo.setHost(cloudBean.getHost());
        deviceInfo.setSharAccount(cloudBean.getAccount());
        deviceInfo.setShareDevType(cloudBean.getDtype());
        deviceInfo.setShareID(cloudBean.getId());
        deviceInfo.setShareSN(cloudBean.getSn());
        deviceInfo.setShareNumber(cloudBean.getShareNumber());
    }

    @Override
    public void onConnectStateChanged(String did, int status) {
        // Status 1 (connected) is ignored here; the row becomes connected only when a device-info
        // reply arrives and the password is valid. Every other state answers a waiting edit screen
        // once and redraws the row.
        if (1 != status) {
            if (this.currentDid != null && did.equals(this.currentDid)) {
                sendDeviceStatusBroadcast(status);
                this.currentDid = null;
            }
            refreshListItem(this.deviceInfoList.indexOf(this.deviceList.getDeviceInfoById(did)));
        }
    }

    /**
     * Carries the numeric status back to whichever screen set currentDid through the edit
     * broadcast.
     */
    private static final void sendDeviceStatusBroadcast(int status) {
        Intent intent = new Intent();
        intent.putExtra("status", status);
        intent.setAction("DeviceFragment_RET_UPDATE_DEVICE_STATUS_SUCCESS");
        MyApplication.app.sendBroadcast(intent);
    }


    /**
     * Removing the pending timer first keeps only one 30-minute loop running. A sync is done at
     * once and the next one is scheduled.
     */
    private void restartPushSync() {
        if (this.pushHandler != null) {
            this.pushHandler.removeCallbacks(this.pushTimerTask);
            PushSubscribeHelper.syncSubscriptionStatus(this.pushHandler);
            this.pushHandler.postDelayed(this.pushTimerTask, 1800000);
        }
    }

    private final void refreshAllDeviceStatus() {

        // 连接的是设备热点时开始抖动扫描
        this.wifiName = WifiUtils.getConnectionSsid(this.activity.getApplicationContext());
        // The shake scan starts only when the SSID begins with "ZWAP_" and isPageVisible is
        // true; otherwise hasWifiShake is cleared.
        if (TextUtils.isEmpty(this.wifiName) || !this.wifiName.startsWith("ZWAP_") || !this.isPageVisible) {
            this.hasWifiShake = false;
        } else {
            this.hasWifiShake = true;
            ShakeManager.getInstance().setHandler(this.shakeHandler);
            ShakeManager.getInstance().setSearchTime(5000);
            ShakeManager.getInstance().shaking();//wifi抖动
        }

        //更新所有设备在线状态
        for (DeviceInfo device : this.deviceInfoList) {
            if (device.getStatus() != 1) {
                this.deviceList.setState(device.getDid(), 0);
                updateDeviceStatus(device);
            } else {
                updateDeviceStatus(device);
            }
        }
        // Posted with the current uptime rather than run directly, so the redraw happens after the
        // work already queued on the main thread.
        Message m = Message.obtain();
        m.what = MSG_NOTIFY_LIST;
        this.uiHandler.sendMessageAtTime(m, SystemClock.uptimeMillis());
    }

    /**
     * Runs on the SDK thread pool and reads the cached cloud list. Devices without a stored token
     * are skipped, and a check is sent only when the text before the first "-" of the DID differs
     * from the previous device's. For example AAA-1, AAA-2, BBB-1 gives checks for AAA-1 and
     * BBB-1, while AAA-1, BBB-1, AAA-2 gives three.
     */
    private void checkSubscriptions() {
        try {
            if (this.pushHandler != null) {
                DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        String token;
                        CloudDevListInfo cloudDevListInfo = CloudDevCache.getCloudDevListInfo();
                        if(cloudDevListInfo != null && cloudDevListInfo.getData() != null && cloudDevListInfo.getData().size() > 0){
                            String strHead = "";
                            for(CloudDevListInfo.CloudDevBean cloudBean : cloudDevListInfo.getData()){
                                token = UserPreferences.getInstance().getScopedString(cloudBean.getDid()
                                        + "str_data_dev_push_token:");
                                LogUtil.logDebug("vcLog_push","checkSubscribe did:"+cloudBean.getDid()+"\ttoken:"+token);
                                if(TextUtils.isEmpty(token)){
                                    continue;
                                }

                                if(TextUtils.isEmpty(strHead) || !strHead.equals(cloudBean.getDid().split("-")[0]))
                                {
                                    strHead = cloudBean.getDid().split("-")[0];
                                    LogUtil.logDebug("vcLog_push","checkSubscribe did:"+cloudBean.getDid()+"\ttoken:"+token+"\nstrHead:"+strHead);
                                    PushCommandV2.getInstance().checkSubscribe(pushHandler, PushCommandV2.getInstance().AG_Name, "CubeLive", token, cloudBean.getDid());
                                }


                            }
                        }
                    }
                });

                // Re-schedules itself every 30 minutes on pushHandler, so once started it keeps
                // running while that handler's thread is alive.
                this.pushHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkSubscriptions();
                    }
                }, 30*60*1000);
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    private void openAddTypeActivity() {
        startActivityForResult(new Intent(this.activity, DeviceAddTypeActivity.class), REQUEST_ADD_DEVICE);
        this.activity.overridePendingTransition(17432576, 17432577);
    }

    /**
     * The scanned text is passed unchanged as the DID to prefill the manual add screen.
     */
    private void openAddDeviceWithDid(String contents) {
        Intent intent = new Intent(this.activity, DeviceAddActivity.class);
        intent.putExtra("DID", contents);
        startActivityForResult(intent, REQUEST_ADD_DEVICE);
        this.activity.overridePendingTransition(17432576, 17432577);
    }

    /**
     * The too-many-clients flag is cleared first. An "ok" result marks the password valid and asks
     * for device info, whose reply (command 200) later sets status 1. For DIDs starting with
     * "p6s---", result codes 21 or 22 mean wrong credentials (5) and others mean failure (6);
     * every other DID gets 5.
     */
    private void handleDeviceAuthResult(Intent data) {
        String did = data.getStringExtra("DID");
        String rstStr = data.getStringExtra("result");
        this.deviceList.setTooMany(did, false);
        if ("ok".equals(rstStr)) {
            this.deviceList.setValidPwd(did, true);
            DevicesManage.getInstance().getDeviceInfo(did);
        } else if (did.startsWith("p6s---")) {
            int ret = data.getIntExtra("resultCode", -1);
            if (ret == 21 || ret == 22) {//admin用户名或密码错误
                this.deviceList.setValidPwd(did, false);
                this.deviceList.setState(did, 5);
                DeviceInfo deviceInfo = this.deviceList.getDeviceInfoById(did);
                if (deviceInfo == null) {
                    return;
                } else {
                    refreshListItem(this.deviceInfoList.indexOf(deviceInfo));
                }
            } else {
                this.deviceList.setValidPwd(did, false);
                this.deviceList.setState(did, 6);
                DeviceInfo device = this.deviceList.getDeviceInfoById(did);
                if (device == null) {
                    return;
                } else {
                    refreshListItem(this.deviceInfoList.indexOf(device));
                }
            }

            // Only the failure branches reply to a waiting edit screen here; the success case
            // replies from the device-info handler in onDeviceCmd.
            if (this.currentDid != null && did.equals(this.currentDid)) {
                sendDeviceStatusBroadcast(this.deviceList.getDeviceInfoById(did).getStatus());
                this.currentDid = null;
            }
        } else {
            this.deviceList.setValidPwd(did, false);
            this.deviceList.setState(did, 5);
            DeviceInfo deviceInfo = this.deviceList.getDeviceInfoById(did);
            if (deviceInfo == null) {
                return;
            } else {
                refreshListItem(this.deviceInfoList.indexOf(deviceInfo));
            }

            if (this.currentDid != null && did.equals(this.currentDid)) {
                sendDeviceStatusBroadcast(this.deviceList.getDeviceInfoById(did).getStatus());
                this.currentDid = null;
            }
        }
    }

    @Override
    public void onDeviceCmd(final RecvCmdBean recvCmdBean) {
        // Replies are processed while the list is in front (isPageVisible is true) and while
        // an edit screen waits for the status of currentDid.
        if (this.isPageVisible || this.currentDid != null) {
            if (recvCmdBean != null) {
                try {
                    switch (recvCmdBean.getiCmdCode()) {
                        case 200:// 设备信息
                            // The raw result is parsed as JSON, normalised through toJson and
                            // mapped to CmdResult<DeviceInfo_200>. A channel value that is not a
                            // number makes parseInt throw, which the outer catch reports.
                            CmdResult cmdResult = JsonUtil.fromJson(JsonUtil.toJson(new JSONObject(recvCmdBean.getTmp_strResult()), 1), new TypeToken<CmdResult<DeviceInfo_200>>() {
                            }.getType());
                            if (cmdResult != null) {
                                DeviceInfo_200 deviceInfo_200 = (DeviceInfo_200) cmdResult.getNameValuePairs();
                                if (deviceInfo_200 != null) {
                                    String strChannel = deviceInfo_200.getChannel();
                                    String did = recvCmdBean.getIn_strDID();
                                    String dev_type = deviceInfo_200.getDev_type();
                                    String device_version = deviceInfo_200.getVersion();
                                    String model = deviceInfo_200.getModel();
                                    if (strChannel == null) {
                                        return;
                                    }
                                    int channels = Integer.parseInt(strChannel);
                                    final DeviceInfo deviceInfo = this.deviceList.getDeviceInfoById(did);
                                    if (deviceInfo == null) {
                                        return;
                                    }
                                    // Status 1 is set only when the password was accepted, so a
                                    // device with wrong credentials never appears online even
                                    // though it answered.
                                    if (deviceInfo.validPwd) {
                                        deviceInfo.setStatus(1);//已连接
                                    }
                                    this.deviceList.setChannelAndDevType(did, channels, dev_type, device_version, model);
                                    refreshListItem(this.deviceInfoList.indexOf(deviceInfo));
                                    DevicesManage.getInstance().getDeviceCap(did);
                                    // Single-channel devices get a capability request only while
                                    // no capability flag is known yet, plus a snapshot request
                                    // when protocolType is 0. Multi-channel devices ask for
                                    // channel 1's capabilities until isGetCap is set by the reply.
                                    if (channels == 1) {
                                        if (this.isPageVisible) {
                                            if (!(deviceInfo.isGetCap || deviceInfo.isDoubleIrcut || deviceInfo.isFastPlayback)) {
                                                DevicesManage.getInstance().cmd902(did,
                                                        "GET /System/DeviceCap", "");
                                            }
                                            if (deviceInfo.protocolType == 0) {
                                                DevicesManage.getInstance().cmd902(did,
                                                        "GET /Snapshot/1/1/RemoteImageCaptureV2?ImageFormat=jpg HTTP/1.1", "");
                                            }
                                        }
                                    } else if (channels > 1) {
                                        if (this.isPageVisible && !deviceInfo.isGetCap) {
                                            DevicesManage.getInstance().cmd902(did,
                                                    "GET /System/DeviceCap/1", "");
                                        }
                                    }
                                    // The algorithm version is requested only once: after the
                                    // reply stores it, it is no longer empty.
                                    if (TextUtils.isEmpty(deviceInfo.getAlgorithmVersion()) && deviceInfo.isVersion318Later()) {// 判断版本是否高于318
                                        DevicesManage.getInstance().cmd902(did,
                                                "GET /ISAPI/System/deviceInfo\r\n\r\n", "GET /ISAPI/System/deviceInfo\r\n\r\n");
                                    }

                                    if(this.isSigle){
                                        sendAllDeviceStatusBroadcast();
                                    }

                                    if (this.currentDid != null && did.equals(this.currentDid)) {
                                        sendDeviceStatusBroadcast(1);
                                        this.currentDid = null;
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        // Replies to cmd902 requests are told apart by searching the raw text. The
                        // ISAPI request string is checked first, so its replies are never parsed
                        // as capability XML; anything else containing "Device" is parsed as
                        // capability XML.
                        case 902://该回调是http请求
                            DeviceInfoV2 deviceInfoV2;
                            String tmp_strResult = recvCmdBean.getTmp_strResult();
                            String did = recvCmdBean.getIn_strDID();
                            String body = HttpResponseParser.extractBody(tmp_strResult);
                            if (tmp_strResult.contains("GET /ISAPI/System/deviceInfo\r\n\r\n")) {// 获取DeviceInfo
                                deviceInfoV2 = JsonUtil.parseXml(body, new TypeToken<DeviceInfoV2>() {
                                }.getType());
                                this.deviceList.setDeviceInfoV2(did, deviceInfoV2);
                                DeviceInfo deviceInfo = this.deviceList.getDeviceInfoById(did);
                                if (deviceInfo == null) {
                                    return;
                                }
                                deviceInfo.setAlgorithmVersion(deviceInfoV2.getDeviceInfo().getAlgorithmVersion());
                                // The face limit is parsed only when present; a non-numeric value
                                // throws to the outer catch after the algorithm version has
                                // already been stored.
                                if (!TextUtils.isEmpty(deviceInfoV2.getDeviceInfo().getMaxFaceNum())) {
                                    deviceInfo.setMaxFaceNum(Integer.parseInt(deviceInfoV2.getDeviceInfo().getMaxFaceNum()));
                                    return;
                                }
                                return;
                            } else if (tmp_strResult.contains("Device")) {
                                DeviceInfo deviceInfo = this.deviceList.getDeviceInfoById(did);
                                if (deviceInfo == null) {
                                    return;
                                }
                                // Any parsed alarm capability sets isGetCap, which stops repeated
                                // capability requests, and turns on colour and intelligent night.
                                // IR-cut needs both IntelligentNight and LightFilling, and only
                                // that change redraws the row.
                                CAP_ALARM capAlarm = XmlConfigParser.parseCapAlarm(body);
                                if (capAlarm != null) {
                                    deviceInfo.isGetCap = true;
                                    this.deviceList.setColorNight(did, true);
                                    this.deviceList.setIntelligentNight(did, true);
                                    if (capAlarm.IntelligentNight) {
                                        if (capAlarm.LightFilling) {
                                            this.deviceList.setIrcutDeicice(did, true);
                                            refreshListItem(this.deviceInfoList.indexOf(deviceInfo));
                                        }
                                    }
                                    if (capAlarm.fastPlayback) {
                                        deviceInfo.isFastPlayback = capAlarm.fastPlayback;
                                    }
                                }
                                CAP_NVR capNvr = XmlConfigParser.parseCapNvr(body);
                                if (capNvr != null) {
                                    deviceInfo.isGetSub = false;
                                    // History-stream support requires the exact text "TRUE"; any
                                    // other value leaves the flag untouched.
                                    if (capNvr.SubHistoryStreamSupport.equals("TRUE")) {
                                        deviceInfo.isHistoryStreamSupport = true;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            } else {
                                return;
                            }
                        default:
                            return;
                    }
                } catch (Exception e) {
                    LogUtil.reportException(e);
                }
            }
        }
    }

    /**
     * The nickname is the DID's second segment. The device is stored in the database with user
     * "admin" and an empty password, the empty view is hidden and the shake scan is stopped
     * because its target has been found.
     */
    private void addLocalDevice(String did) {
        String nick_name = AppHelper.getSecondSegment(did);
        long id = new DatabaseHelper(getActivity()).addDevice(nick_name, did, "", "", "admin", "", 3, 0);
        this.deviceList.put(new DeviceInfo(id, nick_name, did, "admin", "", 0, 3, 0, ""));
        if (this.emptyView.getVisibility() != 8) {
            this.emptyView.setVisibility(8);
        }
        if (ShakeManager.getInstance().isShaking()) {
            ShakeManager.getInstance().stopShaking();
        }
        notifyAdapter();
    }

    private void subscribePush(String did, boolean isSub) {

        if (this.pushHandler != null) {
            // Uses the application context so the push call does not hold on to this fragment's
            // activity. The result comes back to pushHandler.
            PushManager.getInstance().subOrUnSub(MyApplication.getInstance().getApplicationContext()
                    , this.pushHandler, "CubeLive", did, isSub, "");
        }
    }
    /**
     * Runs on the SDK thread pool. An empty or literal "null" list means the server has nothing
     * subscribed. For example, with sub_list "A,B" and device C flagged locally and reported
     * subscribed, C is subscribed again; A and B are left alone.
     */
    private void checkNeedResubscribe(final String subList) {
        try {
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    List<String> dids_sublist = new ArrayList();

                    if(!TextUtils.isEmpty(subList) && !"null".equals(subList)){
                        String[] dids = subList.split(",");
                        for (int i = 0; i < dids.length; i++) {
                            dids_sublist.add(dids[i]);
                        }
                    }

                    CloudDevListInfo cloudDevListInfo = CloudDevCache.getCloudDevListInfo();
                    if(cloudDevListInfo != null && cloudDevListInfo.getData() != null && cloudDevListInfo.getData().size() > 0){
                        for(CloudDevListInfo.CloudDevBean cloudBean : cloudDevListInfo.getData()){
                            LogUtil.logDebug("vcLog_push", "checkIsNeedReSub 111 checkSubscribe did:"+cloudBean.getDid());
                            if(UserPreferences.getInstance().getBoolean(cloudBean.getDid()+"str_data_dev_push_info:")){
                                LogUtil.logDebug("vcLog_push", "checkIsNeedReSub 222 checkSubscribe did:"+cloudBean.getDid());

                                if(PushSubscribeHelper.isSubscribed(cloudBean.getDid()) && !dids_sublist.contains(cloudBean.getDid())){
                                    LogUtil.logDebug("vcLog_push", "checkIsNeedReSub 333 need checkSubscribe did:"+cloudBean.getDid());
                                    subscribePush(cloudBean.getDid(), true);
                                }
                            }
                        }
                    }

                }
            });

        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    class RemoveDeviceTask extends AsyncTask {// 删除设备
        /**
         * deviceId is the server-side id added to the remove path; position is the adapter row
         * removed after the server confirms.
         */
        long deviceId;
        int position;

        public RemoveDeviceTask(long deviceId, int position) {
            this.deviceId = deviceId;
            this.position = position;
        }

        @Override
        protected Object doInBackground(Object... strings) {
            StringBuilder sb = new StringBuilder();
            int serviceArea;
            // The default service area depends on the app language: 1 for Simplified Chinese,
            // otherwise 2. An area stored in preferences overrides it, and any value other than 1
            // or 2 leaves the URL empty.
            if (LanguageResolver.resolveLanguage(DeviceFragment.this.getActivity().getApplicationContext()) == LanguageResolver.Language.SIMPLIFIED_CHINESE) {
                serviceArea = DeviceFragment.this.preferences.getInt("serviceArea", 1);
            } else {
                serviceArea = DeviceFragment.this.preferences.getInt("serviceArea", 2);
            }
            if (serviceArea == 1) {
                sb.append(ApiConfig.getBaseUrl() + "/p6s/api/mgr/userDevice/remove");
                sb.append("/").append(this.deviceId);
            } else if (serviceArea == 2) {
                sb.append(ApiConfig.getBaseUrl() + "/p6s/api/mgr/userDevice/remove");
                sb.append("/").append(this.deviceId);
            }
            JSONObject jsonObject = new JSONObject();
            return HttpHelper.getJson(sb.toString(), jsonObject.toString());
        }

        @Override
        protected void onPostExecute(Object response) {
            // Closing the dialog here also cancels the pending 10-second timeout, so no timeout
            // toast follows a finished request.
            if (DeviceFragment.this.connectingDialog != null && DeviceFragment.this.connectingDialog.isShowing()) {
                AppHelper.dismissDialog(DeviceFragment.this.connectingDialog);
                DeviceFragment.this.uiHandler.removeMessages(MSG_LOADING_TIMEOUT);
            }
            String result = (String) response;
            // Failure toasts depend on the network: the check-network text when a network is
            // available, the generic network error otherwise.
            if (response == null || "-1".equals(response)) {
                if (WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(DeviceFragment.this.getActivity(), DeviceFragment.this.getString(R.string.check_network));
                } else {
                    ToastUtil.showToast(DeviceFragment.this.getActivity(), MyApplication.getInstance().getString(R.string.common_net_error));
                }
            } else {
                String String_code = JsonFieldParser.getCode(result);
                String string_data = JsonFieldParser.getData(result);
                // The device is removed locally only when the server answers code "0" with data
                // "1"; the removal then matches the edit screen's delete result.
                if ("0".equals(String_code) && "1".equals(string_data)) {
                    DeviceInfo delDevice = DeviceFragment.this.deviceList.get(this.position);
                    DeviceFragment.this.mRemoveDid = delDevice.getDid();
                    DeviceFragment.this.deviceList.delete(delDevice, this.position);
                    DeviceFragment.cloudDeviceList.remove(delDevice);
                    DeviceFragment.cloudDeviceList.size();
                    if (DeviceFragment.this.emptyView != null) {
                        if (DeviceFragment.this.emptyView.getVisibility() != 8) {
                            DeviceFragment.this.emptyView.setVisibility(8);
                        }
                        if (DeviceFragment.this.deviceList.size() <= 0 && DeviceFragment.cloudDeviceList.size() == 0) {
                            DeviceFragment.this.emptyView.setVisibility(0);
                        }
                    }
                    DeviceFragment.this.notifyAdapter();
                    DevicesManage.getInstance().disconnectDevice(delDevice.getDid());
                    if (DeviceFragment.this.isSubscribedDevice(DeviceFragment.this.mRemoveDid)) {
                        //从订阅的文件内容中删除指定内容
                        RecordFileWriter.removeLinesWithPrefix(DeviceFragment.this.getActivity(), RecordFileWriter.subTag + AccountStore.getStoredAccount() + ".txt", DeviceFragment.this.mRemoveDid+"&");
                        DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                WipnPushClient.getInstance().updateSubscription(DeviceFragment.this.uiHandler, DeviceFragment.this.mRemoveDid, false);
                            }
                        });
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Builds one row per FList entry. Row state comes from the DeviceInfo objects that the
     * fragment changes in place, so a redraw through notifyDataSetChanged or refreshListItem is
     * enough to show updates.
     */
    private class DeviceAdapter extends BaseAdapter {//设备列表适配器
        private LayoutInflater inflater;
        private String connecting_str;
        private String online_str;
        private String offline_str;
        /**
         * formatBuilder and formatter are shared by every getView call, so the buffer must be
         * emptied after each use.
         */
        private final StringBuilder formatBuilder;
        private final Formatter formatter;
        private static final String FORMAT = "%s %d";
        private int totalCount;
        private int cloudCount;
        private int localDevicesCount;
        private boolean hasCloudDevice;
        private boolean hasLocalDevice;

        public DeviceAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.connecting_str = context.getText(R.string.device_list_connecting).toString();
            this.online_str = context.getText(R.string.device_list_online).toString();
            this.offline_str = context.getText(R.string.device_list_offline).toString();
            this.formatBuilder = new StringBuilder();
            this.formatter = new Formatter(this.formatBuilder);

        }

        @Override
        public int getCount() {
            // getCount reads FList while getView reads deviceInfoList, so both must refer to the
            // same list for positions to line up.
            return DeviceFragment.this.deviceList.size();
        }


        @Override
        public Object getItem(int position) {
            return DeviceFragment.this.deviceList.get(position);
        }


        @Override
        public long getItemId(int position) {
            // Positions double as ids; the adapter reports no stable ids.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder viewHolder;
            View deviceListView = convertView;
            try {
                // The counts are recomputed on every bind because the lists change between
                // redraws. For example, 5 devices with 2 from the cloud give localDevicesCount = 5
                // - (2 + 1) = 2.
                DeviceInfo deviceInfo = DeviceFragment.this.deviceInfoList.get(position);
                this.totalCount = DeviceFragment.this.deviceInfoList.size();
                this.cloudCount = DeviceFragment.cloudDeviceList.size();
                this.localDevicesCount = this.totalCount - (cloudCount + 1);
                this.hasCloudDevice = this.cloudCount > 0;
                this.hasLocalDevice = this.localDevicesCount > 0;
                DeviceInfo currentDevice = deviceInfo;
                // A newly inflated row stores its looked-up views in a holder tag, so recycled
                // rows skip findViewById.
                if (convertView == null) {
                    deviceListView = this.inflater.inflate(R.layout.item_listview_dev, null);
                    viewHolder = new DeviceViewHolder();
                    viewHolder.titleText = (TextView) deviceListView.findViewById(R.id.tv_dev_title);
                    viewHolder.statusText = (TextView) deviceListView.findViewById(R.id.tv_dev_status);
                    viewHolder.typeText = (TextView) deviceListView.findViewById(R.id.tv_dev_type);
                    viewHolder.eventLayout = (FrameLayout) deviceListView.findViewById(R.id.eventLayout);
                    viewHolder.channelText = (TextView) deviceListView.findViewById(R.id.tv_channel_size);
                    viewHolder.snapshotView = (ImageView) deviceListView.findViewById(R.id.item_device_snapshot);
                    viewHolder.playView = (ImageView) deviceListView.findViewById(R.id.ivPlay);
                    viewHolder.topLayout = (LinearLayout) deviceListView.findViewById(R.id.ll_top);
                    viewHolder.shareFromLayout = (LinearLayout) deviceListView.findViewById(R.id.ll_share_frome);
                    viewHolder.shareView = (ImageView) deviceListView.findViewById(R.id.img_dev_share);
                    viewHolder.channelLayout = (RelativeLayout) deviceListView.findViewById(R.id.rl_channel_size);
                    deviceListView.setTag(viewHolder);
                } else {
                    viewHolder = (DeviceViewHolder) convertView.getTag();
                    // A recycled view without a complete holder is looked up again and re-tagged
                    // instead of crashing on a null field.
                    if (viewHolder == null || viewHolder.topLayout == null) {
                        LogUtil.logDebug("vcLog","viewHolder == "+viewHolder);
                        viewHolder = new DeviceViewHolder();
                        viewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_dev_title);
                        viewHolder.statusText = (TextView) convertView.findViewById(R.id.tv_dev_status);
                        viewHolder.typeText = (TextView) convertView.findViewById(R.id.tv_dev_type);
                        viewHolder.eventLayout = (FrameLayout) convertView.findViewById(R.id.eventLayout);
                        viewHolder.channelText = (TextView) convertView.findViewById(R.id.tv_channel_size);
                        viewHolder.snapshotView = (ImageView) convertView.findViewById(R.id.item_device_snapshot);
                        viewHolder.playView = (ImageView) convertView.findViewById(R.id.ivPlay);
                        viewHolder.topLayout = (LinearLayout) convertView.findViewById(R.id.ll_top);
                        viewHolder.shareFromLayout = (LinearLayout) convertView.findViewById(R.id.ll_share_frome);
                        viewHolder.shareView = (ImageView) convertView.findViewById(R.id.img_dev_share);
                        viewHolder.channelLayout = (RelativeLayout) convertView.findViewById(R.id.rl_channel_size);
                        convertView.setTag(viewHolder);
                    }
                }
                // The first row hides its top layout; every other row shows it.
                if (position != 0) {
                    viewHolder.topLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.topLayout.setVisibility(View.GONE);
                }

                if (currentDevice.isGuest()) {
                    viewHolder.shareFromLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.shareFromLayout.setVisibility(View.GONE);
                }

                // A null imagePath (no snapshot file found by loadSnapshots) shows the default
                // device background.
                ImageLoadUtils.loadSourceCache(DeviceFragment.this.getContext(), currentDevice.imagePath, viewHolder.snapshotView, R.drawable.device_bg_default);


                viewHolder.titleText.setText(currentDevice.getNickName(), TextView.BufferType.NORMAL);
                viewHolder.channelText.setText("" + currentDevice.getChannelSize());
                int channel_size = currentDevice.getChannelSize();
                // The formatted count is not used, but setLength(0) still clears the shared buffer
                // so text does not pile up across rows.
                if (channel_size > 0) {
                    this.formatter.format(FORMAT, DeviceFragment.this.activity.getText(R.string.channel_count).toString(), Integer.valueOf(currentDevice.getChannelSize())).toString();
                    this.formatBuilder.setLength(0);
                }

                // The IPC check comes first, so a device passing isIPC gets the IPC badge even if
                // its type text is NVR; devices matching neither hide the badge.
                if (currentDevice.isIPC()) {
                    viewHolder.typeText.setText("IPC");
                    viewHolder.typeText.setBackground(DeviceFragment.this.getResources().getDrawable(R.drawable.ipc_bg));
                    viewHolder.typeText.setVisibility(0);
                    viewHolder.typeText.setTextColor(DeviceFragment.this.getResources().getColor(R.color.ipc_tv));
                } else if ("NVR".equals(currentDevice.getDevType())) {
                    viewHolder.typeText.setText("NVR");
                    viewHolder.typeText.setBackground(DeviceFragment.this.getResources().getDrawable(R.drawable.nvr_bg));
                    viewHolder.typeText.setVisibility(0);
                    viewHolder.typeText.setTextColor(DeviceFragment.this.getResources().getColor(R.color.nvr_tv));
                } else {
                    viewHolder.typeText.setVisibility(8);
                }
                int status = currentDevice.getStatus();

                // Every state other than connected is dimmed with offlineFilter; clearing the
                // filter for connected rows matters because recycled views keep the previous row's
                // filter.
                if (status != 1) {
                    viewHolder.playView.setColorFilter(offlineFilter);
                    viewHolder.snapshotView.setColorFilter(offlineFilter);
                } else {
                    viewHolder.playView.setColorFilter(null);
                    viewHolder.snapshotView.setColorFilter(null);
                }
                // The channel count is visible only for status 1. Statuses 3, 4 and 6, and any
                // other value, share the offline text and style.
                if (status == 0) {
                    viewHolder.channelLayout.setVisibility(8);
                    viewHolder.statusText.setText(this.connecting_str, TextView.BufferType.NORMAL);
                    viewHolder.statusText.setBackground(DeviceFragment.this.getResources().getDrawable(R.drawable.statusconnecting));
                    viewHolder.statusText.setTextColor(DeviceFragment.this.getResources().getColor(R.color.statusConnecting_tv));
                } else if (status == 1) {
                    viewHolder.channelLayout.setVisibility(0);
                    viewHolder.statusText.setText(this.online_str, TextView.BufferType.NORMAL);
                    viewHolder.statusText.setBackground(DeviceFragment.this.getResources().getDrawable(R.drawable.statusconnected));
                    viewHolder.statusText.setTextColor(DeviceFragment.this.getResources().getColor(R.color.statusconnected_tv));
                } else if (status == 2) {
                    viewHolder.channelLayout.setVisibility(8);
                    viewHolder.statusText.setText(this.offline_str, TextView.BufferType.NORMAL);
                    viewHolder.statusText.setBackground(DeviceFragment.this.getResources().getDrawable(R.drawable.statusdisconnect));
                    viewHolder.statusText.setTextColor(DeviceFragment.this.getResources().getColor(R.color.statusConnecting_tv));
                } else if (status == 5) {
                    viewHolder.channelLayout.setVisibility(8);
                    viewHolder.statusText.setText(DeviceFragment.this.getText(R.string.tips_wifi_wrongpassword).toString());
                    viewHolder.statusText.setBackground(DeviceFragment.this.getResources().getDrawable(R.drawable.statusconnecting));
                    viewHolder.statusText.setTextColor(DeviceFragment.this.getResources().getColor(R.color.statusConnecting_tv));
                } else if (status == 7) {
                    viewHolder.channelLayout.setVisibility(8);
                    viewHolder.statusText.setText(DeviceFragment.this.getText(R.string.device_list_connect_max).toString());
                    viewHolder.statusText.setBackground(DeviceFragment.this.getResources().getDrawable(R.drawable.statusconnecting));
                    viewHolder.statusText.setTextColor(DeviceFragment.this.getResources().getColor(R.color.statusConnecting_tv));
                } else {
                    viewHolder.channelLayout.setVisibility(8);
                    viewHolder.statusText.setText(this.offline_str, TextView.BufferType.NORMAL);
                    viewHolder.statusText.setBackground(DeviceFragment.this.getResources().getDrawable(R.drawable.statusdisconnect));
                    viewHolder.statusText.setTextColor(DeviceFragment.this.getResources().getColor(R.color.statusConnecting_tv));
                }

                //设备编辑
                viewHolder.eventLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(DeviceFragment.this.getActivity(), DevicevEditActivity.class);
                        intent.putExtra("position", position);
                        intent.putExtra("channel_count", DeviceFragment.this.deviceList.get(position).getChannelSize());
                        intent.putExtra("channel_connected", DeviceFragment.this.deviceList.get(position).getStatus());
                        intent.putExtra("mList_count", DeviceAdapter.this.cloudCount);
                        DeviceFragment.this.startActivityForResult(intent, REQUEST_EDIT_DEVICE);
                        DeviceFragment.this.isPageVisible = false;
                    }
                });


            } catch (Exception e) {
            }
            // When binding throws, the exception is dropped and whatever view was set up so far is
            // returned, so one bad entry does not stop the list from drawing.
            return deviceListView;
        }

        /**
         * Caches the row's child views. getView rebuilds it when a recycled view lacks one.
         */
        private class DeviceViewHolder {// 列表项视图
            TextView channelText;
            TextView statusText;
            TextView titleText;
            TextView typeText;
            FrameLayout eventLayout;
            ImageView playView;
            ImageView shareView;
            ImageView snapshotView;
            LinearLayout shareFromLayout;
            LinearLayout topLayout;
            RelativeLayout channelLayout;
        }
    }
}
