/*
 * Runs the door-opening screen: it plays up to four live video channels picked on an earlier
 * screen and sends a link-control PUT to a device when the open-door button is tapped. Channel and
 * link-control data come in as JSON strings in the launching Intent. loadChannelVideos turns the
 * channels into monitorInfos, initMonitorViews binds each entry to a Monitor from MonitorView, and
 * startMonitoring opens the streams and starts a Timer that posts status messages to uiHandler.
 * The link-control config is fetched with a GET through cmd902, checked against the chosen config
 * in onCmdReceived, and the PUT's outcome arrives in resultReceiver as a broadcast.
 */
package com.megvii.cubelive.activity;

import com.google.gson.internal.LinkedTreeMap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.RecvCmdBean;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.DevLinkCtrlChooseInfo;
import com.megvii.cubelive.bean.LimitDoorInfo;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.fragment.PlayBackFragment;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.model.xmlconfig.LINK_CTRL_GET;
import com.megvii.cubelive.model.xmlconfig.LinkCtrlInfo;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.ResponseStatusInfo;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.view.ChannelGroup;
import com.megvii.cubelive.view.TitleBarViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 限时开门
 */
public class LimitDoorOpenActivity extends BaseActivity implements View.OnClickListener {

    private static final int MSG_CHECK_STREAM_START = 130;
    private static final int MSG_CHECK_STREAM_STOP = 140;
    /**
     * uiHandler message: arg1 is a window index whose offline state should be shown.
     */
    private static final int MSG_CHECK_OFFLINE = 160;
    /**
     * Posted by MonitorRefreshTask when a playing window has gone more than 20 ticks without data;
     * arg1 is the window index.
     */
    private static final int MSG_NO_DATA_TIMEOUT = 170;
    /**
     * Posted by MonitorRefreshTask on every tick for each playing window that is not offline; arg1
     * is the window index.
     */
    private static final int MSG_REFRESH_STATUS = 180;
    /**
     * Posted when a window has frame data but its loading view is still visible; the handler then
     * hides that view.
     */
    private static final int MSG_SHOW_FRAME = 190;
    private static final int MSG_DELAY_SHORT = 11000;
    private static final int MSG_DELAY_LONG = 12000;
    /**
     * Makes uiHandler resize monitorContainer for the current full-screen state.
     */
    private static final int MSG_RELAYOUT = 14000;
    private static final String LOG_TAG = "LimitDoorOpenActivity";
    private RelativeLayout titleBar;
    private FrameLayout fullOpenDoorView;
    private ImageView landBackView;
    private FrameLayout showHideTitleView;
    private FrameLayout bottomBar;
    private LinearLayout landBackLayout;
    private LinearLayout monitorContainer;
    private FrameLayout openDoorView;
    private MonitorView monitorView;
    /**
     * Container height in pixels outside full screen: three quarters of the window width in
     * portrait and of the height in landscape, set in initMonitorViews.
     */
    private int screenSize;
    private NetworkStateHelper helper;
    private SharedPreferences prefs;
    /**
     * Non-null only while a MonitorRefreshTask is scheduled; startMonitoring creates it once, and
     * stopMonitoring cancels it and sets it back to null.
     */
    private Timer timer;
    // 直播
    private int monitorCount = 4;
    private int columnIndex = 0;
    private boolean hasPendingLayout = false;
    /**
     * One entry per video window, in window order; loadChannelVideos always adds at least
     * monitorCount entries, which startMonitoring needs because it reads indexes 0 to 3.
     */
    private ArrayList<MonitorInfo> monitorInfos = new ArrayList<>(monitorCount);
    /**
     * Snapshot of liveWindowInfos taken in onLiveViewsLoaded; initMonitorViews gives its first
     * entries the same Monitor objects as monitorInfos.
     */
    private ArrayList<MonitorInfo> lastMonitors = new ArrayList<>(monitorCount);
    private boolean isFullScreen = false;
    /**
     * Window indexes waiting for an offline check; MSG_CHECK_OFFLINE removes each index once it
     * has been handled.
     */
    private List<Integer> offlineChannels = new ArrayList<>();
    //设备ID
    private String deviceId = "";
    // 当前设备的活动视图
    private ArrayList<MonitorInfo> liveWindowInfos = new ArrayList<>(16);
    /**
     * Windows whose streams were opened; MonitorRefreshTask polls them and stopMonitoring closes
     * each one.
     */
    private ArrayList<MonitorInfo> playingInfos = new ArrayList<>(16);
    // 联动控制信息
    private DevLinkCtrlChooseInfo linkInfo;
    /**
     * Title from the launching Intent. An empty title skips the config GET and the loaded/modified
     * checks in onClick.
     */
    private String title;
    private TextView titleText;
    // 配置已被修改时禁止点击开门
    private boolean modified = false;
    // 联动控制配置信息加载状态
    private boolean infoLoaded = false;

    /**
     * Handles results sent as broadcasts. Only the stream-open and HTTP-config actions have cases;
     * the other registered actions are ignored.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.RET_OPENSTREAM":
                    String result = intent.getStringExtra("result");
                    if ("ok".equals(result)) {
                        String returnChannel = intent.getStringExtra("channel");
                        String returnDID = intent.getStringExtra("DID");
                    }
                    break;
                // Reply to a config request made through cmd902; it carries the raw HTTP response
                // and the device id it came from.
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    try {
                        String response = intent.getStringExtra("http");
                        String mdeviceID = intent.getStringExtra( "deviceId");
                        // Drops replies from any device other than the one in linkInfo.
                        if(!mdeviceID.equals(linkInfo.getDid())) return;
                        // Parses the XML body of the HTTP response into a status object whose
                        // request URL shows which request this reply answers.
                        ResponseStatusInfo rsp = JsonUtil.parseXml(HttpResponseParser.extractBody(response),
                                new com.google.gson.reflect.TypeToken<ResponseStatusInfo>(){}.getType());
                        if (rsp == null) {
                            break;
                        }
                        if (rsp.getResponseStatus() == null) return;
                        // Only the linkControl reply is handled here; this is what ends the
                        // loading dialog that onClick shows before its PUT.
                        if (rsp.getResponseStatus().getRequestURL().contains("/ISAPI/AIScreen/linkControl")) {
                            dismissLoadingDialog();
                            // 设置成功
                            if ("ok".equalsIgnoreCase(rsp.getResponseStatus().getStatusString())) {
                                ToastUtil.showToast(LimitDoorOpenActivity.this, getString(R.string.intellect_doorlimit_open_success));
                            } else {//设置失败
                                // A failed status with this particular sub-status code shows the
                                // open-fail message; any other failure shows the unsupported
                                // message.
                                if ("-2146762718".equals(rsp.getResponseStatus().getSubStatusCode())) {
                                    ToastUtil.showToast(LimitDoorOpenActivity.this, getString(R.string.intellect_doorlimit_open_fail));
                                } else {
                                    ToastUtil.showToast(LimitDoorOpenActivity.this, getString(R.string.mirror_toast_unsupport));
                                }
                            }

                        }
                    } catch (Exception e) {
                        LogUtil.reportException(e);
                    }

                    break;
            }
        }
    };

    /**
     * Called from onResume: rebuilds the windows and restarts playback from whatever channel list
     * FList holds.
     */
    private void refreshLiveViews() {
        onLiveViewsLoaded(FList.getInstance().getLiveViewLists());
    }

    /**
     * Creates a new MonitorView in the emptied container, fills monitorInfos, and attaches each
     * created Monitor to its entry by index. If MonitorView returns a different number of monitors
     * than there are entries, none are attached, and startMonitoring then skips every window
     * because it has no monitor.
     */
    private void initMonitorViews() {
        monitorContainer.removeAllViews();
        monitorView = new MonitorView(this);
        // 设置监视窗口
        loadChannelVideos();
        List<Monitor> monitors = monitorView.createFourMonitorNoSelect(monitorContainer, monitorInfos, 0,
                monitorCount);
        if (monitors.size() == monitorInfos.size()) {
            int oldSize = lastMonitors.size();
            for (int i = 0; i < monitorCount; i++) {
                monitorInfos.get(i).monitor = monitors.get(i);
                if (i < oldSize) {
                    lastMonitors.get(i).monitor = monitors.get(i);
                }
            }
        }
        // Orientation is left to the system again; img_land_back locks it to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        helper = new NetworkStateHelper(LimitDoorOpenActivity.this);
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
        deviceId = AccountStore.getAccount();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: a 1080 x 2340 portrait window gives screenSize = 1080*3/4 = 810 px.
        if(PlayBackFragment.isPortrait(this)){
            screenSize = metrics.widthPixels*3/4;
        }else {
            screenSize = metrics.heightPixels*3/4;
        }
        // The relayout runs on uiHandler, after the current call returns, so it sees the fields
        // set just above.
        uiHandler.sendEmptyMessage(MSG_RELAYOUT);
    }

    /**
     * Hides the title and bottom bars, makes the window full screen, and stretches the monitors.
     * The next MSG_RELAYOUT then gives the container MATCH_PARENT height.
     */
    private void enterFullScreen() {
        titleBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        isFullScreen = true;
        MyApplication.setFullscreen(this, isFullScreen);
        monitorView.fullScreenView(monitorCount, isFullScreen);
        landBackLayout.setVisibility(View.VISIBLE);
        // Keeps the back button above the video views that share its parent.
        landBackLayout.bringToFront();
        showHideTitleView.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses enterFullScreen. The next MSG_RELAYOUT gives the container its screenSize height
     * again.
     */
    private void exitFullScreen() {
        titleBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        landBackLayout.setVisibility(View.GONE);
        showHideTitleView.setVisibility(View.GONE);
        isFullScreen = false;
        MyApplication.setFullscreen(this, isFullScreen);
        monitorView.fullScreenView(monitorCount, isFullScreen);
    }

    /**
     * Must be balanced by the unregisterReceiver call in onDestroy.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        filter.addAction("MonitorView_RECORD_DEVICE_SUCCESS");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");
        registerReceiver(resultReceiver, filter);
    }

    /**
     * Reads the title, finds the views, builds the video windows and requests the link-control
     * config. initData uses the views found here, so it has to run after this method.
     */
    @Override
    public void initViews() {
        registerResultReceiver();
        // getExtras() is dereferenced, so the screen must be started with extras.
        title = getIntent().getExtras().getString("string_data_has_title", "");
        titleText = (TextView) findViewById(R.id.tv_land_title);
        if (TextUtils.isEmpty(title)) {
            TitleBarViews.getTopTitle(this).setText(R.string.intellect_doorlimit_test);
            titleText.setText(R.string.intellect_doorlimit_test);
        } else {
            TitleBarViews.getTopTitle(this).setText(title);
            titleText.setText(title);
        }
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);
        landBackView = (ImageView) findViewById(R.id.img_land_back);
        monitorContainer = (LinearLayout) findViewById(R.id.ll_limit_monitor);
        openDoorView = (FrameLayout) findViewById(R.id.fl_opendoor);
        titleBar = (RelativeLayout) findViewById(R.id.title_bar);
        bottomBar = (FrameLayout) findViewById(R.id.fl_bottom);
        landBackLayout = (LinearLayout) findViewById(R.id.land_iv_back);
        fullOpenDoorView = (FrameLayout) findViewById(R.id.fl_opendoor_full);
        showHideTitleView = (FrameLayout) findViewById(R.id.fl_show_hide_title);

        // Windows are built before the config request. onResume later rebuilds them from FList and
        // starts the streams.
        initMonitorViews();
        loadLinkControlConfig();
    }

    /**
     * 加载限时开门联动控制配置信息
     */
    public void loadLinkControlConfig() {
        // JSON for the link-control choice to be sent when opening. Without it linkInfo stays null
        // and the open-door buttons do nothing.
        String json = getIntent().getExtras().getString("str_data_select_limit_channel_ctrl");
        if (!TextUtils.isEmpty(json)) {
            linkInfo = JsonUtil.fromJson(json, new com.google.gson.reflect.TypeToken<DevLinkCtrlChooseInfo>() {}.getType());
            if (json != null && !TextUtils.isEmpty(title)) {
                // Both flags are cleared before the GET, so a tap made before the reply arrives is
                // refused as not loaded.
                infoLoaded = false;
                modified = false;
                // The request line is also passed as the second argument. onCmdReceived recognises
                // the reply by finding this GET line in the result string.
                DevicesManage.getInstance().cmd902(linkInfo.getDid(),
                        "GET /ISAPI/AIScreen/linkControl\r\n\r\n", "GET /ISAPI/AIScreen/linkControl\r\n\r\n");
            }
        }
    }

    /**
     * Replaces FList's live-view list with the channels chosen in the Intent, then fills
     * monitorInfos with monitorCount windows, padding with empty entries (channel -1) when fewer
     * channels are known.
     */
    public void loadChannelVideos() {
        FList.getInstance().clearLiveViews();
        List<LimitDoorInfo.ChannelInfoBean> list = new ArrayList<>();
        String video = getIntent().getExtras().getString("str_data_select_limit_channel_video");
        if (!TextUtils.isEmpty(video)) {
            list = JsonUtil.fromJson(video, new com.google.gson.reflect.TypeToken<List<LimitDoorInfo.ChannelInfoBean>>() {
            }.getType());
        }
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                // Channels whose device FList does not know are skipped, so they leave no window.
                DeviceInfo info = FList.getInstance().getDeviceInfoById(list.get(i).getDid());
                if (info != null) {
                    FList.getInstance().addLiveViewData(new ChannelInfo(info.getDid(), list.get(i).getChannel(), false, list.get(i).getNickName(), info.getNickName(), info.getChannelSize()));
                }
            }
        } else {
            for (int i = 0; i < monitorCount; i++) {
                monitorInfos.add(new MonitorInfo("", -1, "", i));
            }
        }
        List<ChannelInfo> channelInfos = FList.getInstance().getLiveViewLists();
        // Example: two known channels give windows 0 and 1 with their did, channel and name, and
        // empty windows 2 and 3.
        for (int i = monitorInfos.size(); i < monitorCount; i++) {
            if (channelInfos.size() > i) {
                monitorInfos.add(new MonitorInfo(channelInfos.get(i).getDid(), channelInfos.get(i).getChannel(), channelInfos.get(i).getName(), i));
            } else {
                monitorInfos.add(new MonitorInfo("", -1, "", i));
            }
        }
    }


    /**
     * Both open-door views send the same PUT. The back button only forces portrait, and the title
     * area toggles the back button.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.fl_opendoor:
            case R.id.fl_opendoor_full:
                if (linkInfo != null) {
                    try {
                        // Stops early when AppHelper reports that the device cannot be used; any
                        // message shown is AppHelper's own.
                        if (!AppHelper.checkDeviceAvailable(this, linkInfo.getDid(), "6")) {
                            return;
                        }

                        // 有标题时才校验配置的加载与修改状态
                        if (!TextUtils.isEmpty(title)) {
                            // 信息加载失败, 禁止点击
                            if (!infoLoaded) {
                                ToastUtil.showToast(LimitDoorOpenActivity.this, getString(R.string.intellect_doorlimit_getinfo_fail));
                                return;
                            }
                            // 禁止点击开门
                            if (modified) {
                                ToastUtil.showToast(LimitDoorOpenActivity.this, getString(R.string.intellect_doorlimit_has_been_modify));
                                return;
                            }
                        }

                        // The dialog is dismissed by resultReceiver when the linkControl reply
                        // arrives; its finish callback does nothing.
                        showLoading(new FinishCallback() {
                            @Override
                            public void onFinished() {
                            }
                        });

                        // The request line, a blank line and the XML built from linkInfo form the
                        // command body. The tagged second argument marks the request as coming
                        // from this screen.
                        String putCmd = "PUT /ISAPI/AIScreen/linkControl\r\n\r\n" + PutXMLString.getlinkControlXML(linkInfo);
                        DevicesManage.getInstance().cmd902(linkInfo.getDid(), putCmd, "PUT /ISAPI/AIScreen/linkControl\r\n\r\nLimitDoorOpenActivity");
                    } catch (Exception e) {
                        ToastUtil.showToast(LimitDoorOpenActivity.this, getString(R.string.intellect_doorlimit_open_fail));
                    }
                }
                break;
            // Forcing portrait brings a configuration change, and onConfigurationChanged answers a
            // portrait change with exitFullScreen.
            case R.id.img_land_back:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            // In full screen a tap on this overlay shows or hides the back button.
            case R.id.fl_show_hide_title:
                if (landBackLayout.getVisibility() == View.GONE) {
                    landBackLayout.setVisibility(View.VISIBLE);
                } else {
                    landBackLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Landscape means full screen and portrait means normal layout. Other orientation values only
     * trigger the relayout.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int ot = newConfig.orientation;
        switch (ot) {
            case Configuration.ORIENTATION_LANDSCAPE:
                this.enterFullScreen();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                this.exitFullScreen();
                break;
        }
        // Sent for every configuration change, so the container height always follows
        // isFullScreen.
        uiHandler.sendEmptyMessage(MSG_RELAYOUT);
    }

    @Override
    protected void onDestroy() {
        // Closes streams, listeners and the timer while the views still exist, before the activity
        // is torn down.
        stopMonitoring(true, false);
        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen tears down and reopens the streams.
        refreshLiveViews();
    }

    /**
     * 使用Handler处理UI消息
     */
    private Handler uiHandler = new Handler() {
        // Runs on the thread that created the activity, which is the UI thread, so
        // MonitorRefreshTask posts here instead of touching views from its Timer thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 检查设备是否断开
                case MSG_CHECK_OFFLINE:
                    // With no pending offline checks the message is ignored.
                    if (offlineChannels.isEmpty()) {
                        return;
                    } else {
                        final int index = msg.arg1;
                        MonitorInfo monitorInfo = monitorInfos.get(index);
                        if (monitorInfo.isOffLine) {
                            // 显示离线视图(19000), 隐藏加载视图(16000)
                            monitorView.setViewVisibility(19000, View.VISIBLE, index);
                            monitorView.setViewVisibility(16000, View.GONE, index);
                        }
                        if (offlineChannels.contains(index)) {
                            // The index is found by value first, because List.remove(int) removes
                            // by position and would drop the wrong element for an Integer list.
                            final int position = offlineChannels.indexOf(index);
                            offlineChannels.remove(position);
                        }
                    }
                    break;
                case MSG_SHOW_FRAME:{
                    int index = msg.arg1;
                    // 已有画面, 隐藏加载视图
                    monitorView.setViewVisibility(16000, View.GONE, index);
                }
                break;
                // monitorContainer's parent must be a RelativeLayout, since its layout params are
                // cast to that type.
                case MSG_RELAYOUT:
                    RelativeLayout.LayoutParams containerParams
                            = (RelativeLayout.LayoutParams) monitorContainer.getLayoutParams();
                    containerParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    if (isFullScreen) {
                        containerParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        // Outside full screen the height is fixed, e.g. 810 px on a 1080 px wide
                        // portrait window, and the width still fills the parent.
                        containerParams.height = screenSize;
                    }
                    monitorContainer.setLayoutParams(containerParams);
                    break;
            }
        }
    };

    /**
     * Rebuilds all windows from a channel list and starts playback; an empty or null list leaves
     * the current state untouched.
     */
    private void onLiveViewsLoaded(List<ChannelInfo> liveViewLists) {
        if (liveViewLists == null || liveViewLists.size() == 0) {
            return;
        }
        stopMonitoring(false, false);
        liveWindowInfos.clear();
        monitorInfos.clear();
        synchronized (playingInfos) {
            playingInfos.clear();
        }
        lastMonitors.clear();
        // Both the snapshot and the single-channel check must be taken before clearLiveViews,
        // because the list passed in comes from FList and may be the one that call empties.
        buildMonitorInfos(liveViewLists);
        lastMonitors.addAll(liveWindowInfos);
        boolean isSingle = FList.getInstance().getLiveViewsSize() == 1;
        FList.getInstance().clearLiveViews();
        // initMonitorViews refills FList and monitorInfos from the Intent, so the windows always
        // match the original channel choice.
        initMonitorViews();
        // monitorInfos now has at least four entries, which startMonitoring's fixed loop needs.
        startMonitoring(isSingle);
    }

    /**
     * Inflates the layout that initViews later searches, and keeps the screen awake while video
     * plays.
     */
    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_limit_door_open);
        AppHelper.keepScreenOn(this);
    }

    /**
     * Relies on the view fields set in initViews; calling it earlier would hit null views.
     */
    @Override
    public void initData() {
        fullOpenDoorView.setOnClickListener(this);
        openDoorView.setOnClickListener(this);
        landBackView.setOnClickListener(this);
        showHideTitleView.setOnClickListener(this);
    }

    /**
     * 获取限时开门联动控制配置信息
     */
    @Override
    public void onCmdReceived(final RecvCmdBean cmdBean) {
        // Only replies with code 902 that contain the GET line are handled. The chosen linkInfo
        // counts as unmodified only if the device's config contains an identical pass-link entry.
        try {
            if (cmdBean == null) {
                return;
            }
            switch (cmdBean.getiCmdCode()) {
                case 902: {
                    String response = cmdBean.getTmp_strResult();
                    final String did = cmdBean.getIn_strDID();
                    // xml格式
                    String respData = HttpResponseParser.extractBody(response);
                    // The PUT reply contains only the PUT line, so it is not mistaken for the
                    // config reply.
                    if(response.contains("GET /ISAPI/AIScreen/linkControl\r\n")){
                        List<LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean> passLinks = new ArrayList<>();
                        LINK_CTRL_GET linkControlGet = JsonUtil.parseXml(respData,
                                new com.google.gson.reflect.TypeToken<LINK_CTRL_GET>(){}.getType());
                        if(linkControlGet != null){
                            List<LINK_CTRL_GET.LinkControlListBean.PassLinkChannelBean> passLinkLists = linkControlGet.getLinkControlList().getPassLinkChannel();
                            for(LINK_CTRL_GET.LinkControlListBean.PassLinkChannelBean passLinkChannel : passLinkLists){
                                    // For an IPC sensor output, the entries are read by key: "id"
                                    // gives the output ids and "mode" gives the mode.
                                    if(passLinkChannel.hasIpcType()){
                                        LinkedTreeMap ipcSensorOut = (LinkedTreeMap) passLinkChannel.getIpcSensorOut();
                                        Set<Object> keySet = ipcSensorOut.keySet();
                                        Iterator<Object> iterator = keySet.iterator();
                                        List<String> ids = new ArrayList<String>();
                                        String mode = "";
                                        while (iterator.hasNext()){
                                            Object iterKey = iterator.next();
                                            // Each value is read through its string form, whatever
                                            // its stored type.
                                            String iterValue = ipcSensorOut.get(iterKey).toString();
                                            if("id".equals(iterKey.toString())){
                                                // A value that prints as a list, such as "[1, 2]",
                                                // is stripped of its brackets and split on ", " into
                                                // "1" and "2"; any other value is taken as a single
                                                // id.
                                                if(iterValue.contains("[")){
                                                    String trim = iterValue.substring(1, iterValue.length() - 1);
                                                    ids = Arrays.asList(trim.split(", "));
                                                }else {
                                                    ids.add(iterValue);
                                                }
                                            }
                                            // Only the first character of the mode is kept; for
                                            // example "1x" becomes "1".
                                            if("mode".equals(iterKey.toString())){
                                                mode = iterValue.substring(0,1);
                                            }
                                        }
                                        // Only outputs whose mode starts with "1" become entries;
                                        // other modes add nothing to passLinks.
                                        if("1".equals(mode)){
                                            for(String id : ids){
                                                // Each id is cut at its decimal point before it is
                                                // compared, so "12.0" becomes "12".
                                                id = LimitCtrlActivity.intPart(id);
                                                LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean.IpcSensorOutBean ipcBean = new LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean.IpcSensorOutBean(id, mode);
                                                LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean bean = new LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean(passLinkChannel.getChannle(), ipcBean, null);
                                                passLinks.add(bean);
                                            }
                                        }
                                    }
                                    // Same parsing as the IPC branch, but the entry fills the NVR
                                    // slot. A channel with both types yields separate entries.
                                    if(passLinkChannel.hasNvrType()){
                                        LinkedTreeMap nvrSensorOut = (LinkedTreeMap) passLinkChannel.getNvrSensorOut();
                                        Set<Object> keySet = nvrSensorOut.keySet();
                                        List<String> ids = new ArrayList<String>();
                                        String mode = "";
                                        Iterator<Object> iterator = keySet.iterator();
                                        while (iterator.hasNext()){
                                            Object iterKey = iterator.next();
                                            String iterValue = nvrSensorOut.get(iterKey).toString();
                                            if("id".equals(iterKey.toString())){
                                                if(iterValue.contains("[")){
                                                    String trim = iterValue.substring(1, iterValue.length() - 1);
                                                    ids = Arrays.asList(trim.split(", "));
                                                }else {
                                                    ids.add(iterValue);
                                                }
                                            }
                                            if("mode".equals(iterKey.toString())){
                                                mode = iterValue.substring(0,1);
                                            }
                                        }
                                        if("1".equals(mode)){
                                            for(String id : ids){
                                                id = LimitCtrlActivity.intPart(id);
                                                LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean.NvrSensorOutBean nvrBean = new LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean.NvrSensorOutBean(id, mode);
                                                LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean bean = new LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean(passLinkChannel.getChannle(), null, nvrBean);
                                                passLinks.add(bean);
                                            }
                                        }
                                    }
                            }
                        }
                        // Set once the reply has been read without error. A body that cannot be
                        // parsed leaves passLinks empty, and modified becomes true below.
                        infoLoaded = true;
                        // 判断当前联动配置与请求到的数据是否一致,不一致 不让点开门
                        if (passLinks.size() > 0) {
                            // A match with the chosen bean, judged by the beans' equals, returns
                            // with modified still false, which lets the door be opened.
                            for (LinkCtrlInfo.LinkControlListBean.PassLinkChannelBean bean : passLinks) {
                                if (bean.equals(this.linkInfo.getBean())) {
                                    return;
                                }
                            }
                        }
                        // Reached when no entry matches or none was parsed. onClick then refuses
                        // to open the door until the config is loaded again.
                        modified = true;

                    }
                }
                break;
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * 开始请求直播
     * @param isSingle 是否只有一个通道
     */
    private void startMonitoring(boolean isSingle) {
        // Only the first four windows are considered, matching the four monitors MonitorView
        // creates.
        final int count = 4;
        List<MonitorInfo> usedChannels = new ArrayList<MonitorInfo>(count);
        for (int i = 0; i < count; i++) {
            final MonitorInfo info = monitorInfos.get(i);
            final Monitor monitor = info.monitor;
            final String did = monitor == null ? null : monitor.getDID();
            // Windows are used only if they have a Monitor with a non-empty device id; padded
            // empty windows fail this test.
            if (monitor != null && !TextUtils.isEmpty(did)) {
                // 隐藏就绪视图(15000), 显示加载视图(16000)
                monitorView.setViewVisibility(15000, View.GONE, info.getPosition());
                monitorView.setViewVisibility(16000, View.VISIBLE, info.getPosition());
                // 注册AVListener
                DevicesManage.getInstance().regAVListener(did, monitor.getMchannel(),
                        monitor);
                // Only windows whose listener was registered here are opened, marked playing and
                // later closed by stopMonitoring.
                usedChannels.add(info);
            }
        }
        if (!usedChannels.isEmpty()) {
            // 按设备分组通道
            List<ChannelGroup> groups = new ArrayList<ChannelGroup>(1);
            // usedChannels holds at most four entries, so channelIndex / 4 is always 0 in this
            // loop and every window is grouped.
            int channelIndex = 0;
            for (MonitorInfo monitorInfo : usedChannels) {
                ChannelGroup group = new ChannelGroup();
                final String did = monitorInfo.getDid();
                final DeviceInfo deviceInfo = monitorInfo.getDeviceInfo();
                final int chnnel = monitorInfo.monitor.getMchannel();
                group.did = did;
                group.size = deviceInfo.getChannelSize();
                group.channels.add(chnnel);
                group.isMask = deviceInfo.isOpenMask();
                if (channelIndex / 4 == 0) {
                    // Channels of an existing group, as judged by ChannelGroup's equals, are
                    // merged into it, so each group has one device and its channel list.
                    if (groups.contains(group)) {
                        groups.get(groups.indexOf(group)).channels.add(chnnel);
                    } else {
                        groups.add(group);
                    }
                }
                channelIndex++;
            }
            for (ChannelGroup group : groups) {
                // Masked devices get one open call for all their channels. Other devices get one
                // open call per channel.
                if (group.isMask) {
                    String mask = "0";
                    // A single-channel device opens with mask "0". Otherwise, for example channels
                    // [0, 2] on a 4-channel device give "mask1010".
                    if (group.size > 1) {
                        mask = buildMaskString(group.channels, group.size);
                    }
                    openStreamAsync(group.did, mask, 5);
                } else {
                    for (int chnnel : group.channels) {
                        openStreamAsync(group.did, Integer.toString(chnnel), 5);
                    }
                }
            }
            synchronized (playingInfos) {
                for (MonitorInfo monitorInfo : usedChannels) {
                    monitorInfo.setPlaying(true);
                    playingInfos.add(monitorInfo);
                }
            }
        }
        // The timer is created only when none is running, so repeated calls do not stack refresh
        // tasks. It first runs after 1 s and then every 1.5 s.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new MonitorRefreshTask(), 1000, 1500);
        }
    }

    /**
     * Adds one MonitorInfo per channel to liveWindowInfos. Its position is the channel's index in
     * the list.
     */
    private final void buildMonitorInfos(List<ChannelInfo> channelInfos) {
        for (ChannelInfo info : channelInfos) {
            final String key = info.getDid();
            final int channel = info.getChannel();
            final String name = info.getName();
            final String nickname = info.getNickName();
            final int size = info.getChannelSize();
            // indexOf returns the first equal element, so two entries that ChannelInfo's equals
            // treats as equal get the same position.
            final int index = channelInfos.indexOf(info);
            final boolean isPlay = info.isPlay();
            liveWindowInfos.add(new MonitorInfo(key, channel, name, index, nickname, size, isPlay));
        }
    }

    /**
     * Produces "mask" plus one digit per channel, 0 to size-1, where 1 means the channel is in the
     * list. Example: [1] with size 3 gives "mask010"; channel numbers at or above size are
     * ignored.
     */
    private static String buildMaskString(List<Integer> openChannles, int size) {
        StringBuilder sb = new StringBuilder(size + 4);
        sb.append("mask");
        for (int i = 0; i < size; i++) {
            if (openChannles.contains(i)) {
                sb.append("1");
            } else {
                sb.append("0");
            }
        }
        return sb.toString();
    }

    /**
     * The open call runs on DevicesManage's cached thread pool, off the calling thread. mediaType
     * is passed to it as a decimal string.
     */
    private final void openStreamAsync(final String did, final String channel, final int mediaType) {
        DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                DevicesManage.getInstance().openVideoStream(did, channel, Integer.toString(mediaType), null);
            }
        });
    }

    /**
     * Runs on the Timer thread every 1.5 s. It only posts messages to uiHandler, apart from the
     * no-data counter it increments on each Monitor.
     */
    private class MonitorRefreshTask extends TimerTask {
        private StringBuilder builder = new StringBuilder();
        private Message message;

        @Override
        public void run() {
            // Holds the playingInfos lock while walking the list and posting messages for each
            // entry.
            synchronized (playingInfos) {
                for (MonitorInfo monitorInfo : playingInfos) {
                    if (monitorInfo.isOffLine) {
                        continue;
                    }
                    builder.setLength(0);
                    final int index = monitorInfo.getPosition();
                    message = Message.obtain();
                    message.what = MSG_REFRESH_STATUS;
                    message.arg1 = index;
                    message.obj = builder.toString();
                    uiHandler.sendMessageAtTime(message, SystemClock.uptimeMillis());
                    // The counter goes up once per tick. Counting from zero with nothing else
                    // resetting it, it passes 20 on the 21st tick, about 31 s after the timer
                    // starts, and then a timeout message is posted on every tick after that.
                    monitorInfo.monitor.NotDataTime++;
                    if (monitorInfo.monitor.NotDataTime > 20) {
                        message = Message.obtain();
                        message.what = MSG_NO_DATA_TIMEOUT;
                        message.arg1 = index;
                        uiHandler.sendMessageAtTime(message, SystemClock.uptimeMillis());
                    }
                    // 有画面数据且加载视图(16000)仍显示
                    if (monitorInfo.monitor.m_yuvDatas != null && monitorView.getViewVisibility(16000, index) == 0) {
                        // The visibility read above returns 0 for View.VISIBLE, so a window is
                        // reported only while its loading view is still showing.
                        message = Message.obtain();
                        message.what = MSG_SHOW_FRAME;
                        message.arg1 = index;
                        uiHandler.sendMessageAtTime(message, SystemClock.uptimeMillis());
                    }
                }
            }
        }
    }

    /**
     * Stops the refresh timer first, so no more status messages are posted. It then closes every
     * playing window and resets the lists; removeViews also empties the container and
     * monitorInfos.
     */
    private void stopMonitoring(boolean removeViews, boolean fullScreen) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // For each window opened by startMonitoring: remove its listener, close its stream and
        // mark its channel unused in FList.
        synchronized (playingInfos) {
            for (MonitorInfo info : playingInfos) {
                final String did = info.getDid();
                final int channel = info.getChannel();
                // 注销AVListener
                DevicesManage.getInstance().unregAVListener(did, channel, info.monitor);
                // 关闭视频流
                DevicesManage.getInstance().closeVideoStream(did, Integer.toString(channel));
                // 标记通道未使用
                FList.getInstance().setChannelIsUsed(did, channel, false);
                // Clears the entry after its listener and stream are released, since those calls read
                // its did, channel and monitor.
                info.clear();
            }
            // Done only on final teardown. Views are kept otherwise, and initMonitorViews replaces
            // them on the next rebuild.
            if (removeViews) {
                monitorCount = 4;
                monitorInfos.clear();
                monitorContainer.removeAllViews();
            }
            // Emptied after the loop, so the next startMonitoring begins with no playing windows.
            playingInfos.clear();
        }
        lastMonitors.clear();
        liveWindowInfos.clear();
    }
}
