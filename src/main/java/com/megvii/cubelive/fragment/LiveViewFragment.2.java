/*
 * Drives a grid of live camera tiles by reacting to broadcast intents from the device library and
 * to messages posted on a main-thread Handler. Stream-quality replies rewrite a tile's title and
 * the quality icons. Tunneled HTTP replies run a light-filling capability check and then a mode
 * query. Connectivity changes stop or restart playback. The receiver and handler share
 * selectedMonitor, currentChannel2, monitorList, playingMonitors and one loadingDialog. Message
 * 130 shows that dialog and arms a 10-second timeout (140), record success arms a 15-second tile
 * timeout (160), and a self-reposting runnable retries offline channels.
 */
package com.megvii.cubelive.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.widget.MonitorView;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.model.xmlconfig.CAP_ALARM;
import com.megvii.cubelive.model.xmlconfig.IRCUT;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.util.XmlConfigParser;
import java.util.ArrayList;
import java.util.List;

public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    private enum SplitMode {
        ONE, FOUR, NINE, HEX
    }

    /**
     * Built on first use by message 130 and shared by every pending request. Any reply that
     * arrives dismisses it, so only one spinner is tracked at a time.
     */
    private Dialog loadingDialog;

    /**
     * Height given to monitorContainer by message 14000 when not in full screen; full screen uses
     * MATCH_PARENT instead.
     */
    private int fullHeight;

    private RelativeLayout contentLayout;
    private LinearLayout monitorContainer;
    private MonitorView monitorView;
    private LinearLayout.LayoutParams itemLayoutParams;
    private RelativeLayout bottomPanel;
    private LinearLayout controlBar;
    private TextView statusText;
    private TextView titleText;
    private ArrayList<MonitorInfo> newMonitorInfos = new ArrayList<>(16);
    /**
     * Indexed by tile position: positions from the record broadcast and from handler messages
     * index it directly, so each must be below its size or get() throws.
     */
    private ArrayList<MonitorInfo> monitorList = new ArrayList<>(16);
    /**
     * Has no initializer here, yet the quality reply, the connectivity branch and
     * reconnectRunnable all iterate it, so it must be non-null before those run.
     */
    private ArrayList<MonitorInfo> playingMonitors;
    /**
     * Last light-filling mode parsed from the device. A failed PUT uses it to restore the tab
     * colors, so its Mode is the state before the attempted change.
     */
    private IRCUT ircutConfig;
    /**
     * Target of quality and light-filling replies; HTTP replies from any other device are ignored
     * while it is set, and all are ignored while it is null.
     */
    private MonitorInfo selectedMonitor;
    private boolean isFullScreen = false;
    /**
     * While true, the receiver drops every broadcast, including connectivity changes.
     */
    private boolean isHidden = false;
    /**
     * Tile positions waiting on a 15-second load timeout (message 160); each position appears at
     * most once.
     */
    private List<Integer> loadingPositions = new ArrayList<>();
    /**
     * Set to true only when a record-success broadcast moves the selection to a different tile.
     */
    private boolean isPageBusy = false;
    /**
     * Holds the mode string from the last successful light-filling GET.
     */
    private String currentUrl = "";
    /**
     * Tracks the result of the last open-stream reply: true on "ok", false otherwise.
     */
    private boolean isRecording = false;

    /**
     * Dispatches on the intent action. Replies from the device library carry a "result" extra that
     * is compared with "ok".
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            // A hidden fragment ignores all traffic, so replies that arrive while hidden are lost,
            // not queued.
            if(isHidden) return;
            
            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.GET_DEVICES_STATE":

                    break;
                case "com.welteren.gcd10000.RET_AUTH":
                case "com.welteren.gcd10000.RET_AUTHV2":
                    // A failed auth reply returns early, and a successful one only breaks, so
                    // neither changes state.
                    if (!"ok".equals(intent.getStringExtra("result"))) {
                        return;
                    }
                    break;
                case "com.welteren.gcd10000.RET_OPENSTREAM":
                    // On success the channel given by "DID" and "channel" is marked used and
                    // isRecording becomes true.
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        String channelStr = intent.getStringExtra("channel");
                        String deviceId = intent.getStringExtra("DID");

                        markChannelsUsed(deviceId, channelStr);
                        isRecording = true;

                    } else {
                        isRecording = false;

                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_DEVICEQUALITY":
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        MonitorInfo monitorInfo = null;
                        String did = intent.getStringExtra("DID");

                        String channelString = intent.getStringExtra("channel");
                        Bundle bundle = intent.getExtras();
                        ImageQualityVO imageQualityVO = (ImageQualityVO) bundle.get("imageQuality");

                        int quality;

                        if (imageQualityVO != null && imageQualityVO.getVideo() != null) {
                            // The quality string is parsed as an int, and a non-numeric value
                            // throws NumberFormatException, which nothing here catches.
                            quality = Integer.valueOf(imageQualityVO.getVideo().getQuality());
                            int channelIndex = Integer.parseInt(channelString);
                            // The first playing monitor with the same channel index and DID gets
                            // the reply; if none matches, the reply is dropped without touching
                            // the UI.
                            for (MonitorInfo m : playingMonitors) {
                                if (m.getChannel() == channelIndex && m.getDid().equals(did)) {
                                    monitorInfo = m;
                                    break;
                                }
                            }

                            if (monitorInfo == null) {
                                return;
                            }

                            // Capacity is the nickname plus the longest-looking label plus 4 for
                            // the dashes and a channel digit; the builder grows if this is too
                            // small.
                            StringBuilder sb = new StringBuilder(monitorInfo.getNickName().length() + ldLabel.length() + 4);
                            sb.append(monitorInfo.getNickName());

                            monitorInfo.setQuality(quality);
                            // 如果是当前选中的通道，则需要变换tab的颜色
                            if (monitorInfo.getPosition() == currentChannel2) {
                                highlightTab(quality);
                            }
                            // The channel suffix is 1-based and is added only for multi-channel
                            // devices: channel 0 of a 4-channel device named Door gives Door-1.
                            if (monitorInfo.getChannelSize() > 1) {
                                sb.append("-").append(channelIndex + 1);
                            }

                            // Qualities 0, 4 and 5 get ldLabel, 1 to 3 get distinctLabel, and 6
                            // gets hdLabel. Example: quality 2 on Door channel 0 of 4 gives
                            // Door-1-distinctLabel. A value outside 0 to 6 leaves the title
                            // without a quality suffix and the icons unchanged.
                            switch (quality) {
                                case 5:
                                case 4:
                                case 0:
                                    sb.append("-").append(ldLabel);

                                    landQualityIcon.setBackgroundResource(R.drawable.quality_smooth);
                                    landQualityIcon2.setBackgroundResource(R.drawable.quality_smooth);
                                    break;

                                case 3:
                                case 2:
                                case 1:
                                    sb.append("-").append(distinctLabel);
                                    landQualityIcon.setBackgroundResource(R.drawable.quality_distinct);
                                    landQualityIcon2.setBackgroundResource(R.drawable.quality_distinct);
                                    break;
                                case 6:
                                    sb.append("-").append(hdLabel);
                                    landQualityIcon.setBackgroundResource(R.drawable.quality_hd);
                                    landQualityIcon2.setBackgroundResource(R.drawable.quality_hd);
                                    break;
                            }

                            monitorView.setTextTitle(monitorInfo.getPosition(), sb.toString());
                        }

                    }
                    break;
                case "com.welteren.gcd10000.RET_SET_DEVICEQUALITY":
                    // Removing message 140 with the dialog keeps the timeout toast from firing
                    // after the reply has already arrived.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        AppHelper.dismissDialog(loadingDialog);
                        messageHandler.removeMessages(140);
                    }
                    if ("ok".equals(intent.getStringExtra("result"))) {

                        // Uses the quality already stored on selectedMonitor, because this reply
                        // is not read for a quality value; the title is rebuilt by the same
                        // mapping as the get-quality reply.
                        highlightTab(selectedMonitor.getQuality());

                        StringBuilder sb = new StringBuilder(selectedMonitor.getNickName().length() + ldLabel.length() + 4);
                        sb.append(selectedMonitor.getNickName());

                        if (selectedMonitor.getChannelSize() > 1) {
                            sb.append("-").append(selectedMonitor.getChannel() + 1);

                        }
                        switch (selectedMonitor.getQuality()) {
                            case 5:
                            case 4:
                            case 0:
                                sb.append("-").append(ldLabel);
                                landQualityIcon.setBackgroundResource(R.drawable.quality_smooth);
                                landQualityIcon2.setBackgroundResource(R.drawable.quality_smooth);
                                break;

                            case 3:
                            case 1:
                            case 2:
                                sb.append("-").append(distinctLabel);
                                landQualityIcon.setBackgroundResource(R.drawable.quality_distinct);
                                landQualityIcon2.setBackgroundResource(R.drawable.quality_distinct);
                                break;
                            case 6:
                                sb.append("-").append(hdLabel);
                                landQualityIcon.setBackgroundResource(R.drawable.quality_hd);
                                landQualityIcon2.setBackgroundResource(R.drawable.quality_hd);
                                break;
                        }
                        monitorView.setTextTitle(selectedMonitor.getPosition(), sb.toString());
                        // When audio is on, its stream is opened again for the selected DID and
                        // channel after a successful change.
                        if (isAudioOn)
                            DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));

                    } else {
                        ToastUtil2.showToast(activity, getText(R.string.set_quality_failed).toString());
                    }
                    break;
                case "com.welteren.gcd10000.RET_PTZ_NORMAL":
                    break;
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":

                    String deviceId = intent.getStringExtra("deviceId");
                    // The device id is compared against selectedMonitor, so replies meant for a
                    // tile that is no longer selected are discarded.
                    if (selectedMonitor == null || !deviceId.equals(selectedMonitor.getDid())) {
                        return;
                    }

                    String httpResult = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");
                    // Any tag that contains "&" is dropped; only the exact tag strings below are
                    // handled.
                    if (tag.contains("&")) {
                        return;
                    }

                    // First step of the light-filling flow. Only HTTP 200 with a parsed capability
                    // that has both IntelligentNight and LightFilling sends the mode GET, whose
                    // tag is matched by the next branch. Every other outcome shows the unsupported
                    // toast, dismisses the dialog and resets controlMode to 20 before re-laying
                    // out.
                    if ("GET /System/DeviceCapLiveViewFragment".equals(tag)) {
                        currentChannel = selectedMonitor.getPosition();
                        int code = HttpResponseParser.parseStatusCode(httpResult);

                        boolean b = (200 == code);
                        if (b) {
                            String capString = HttpResponseParser.extractBody(httpResult);
                            CAP_ALARM capAlarm = XmlConfigParser.parseCapAlarm(capString);
                            if (capAlarm != null) {

                                if (capAlarm.IntelligentNight && capAlarm.LightFilling) {
                                    DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "GET /Pictures/1/LightFillingMode",
                                            "GET /Pictures/1/LightFillingModeLiveViewFragment");

                                } else {
                                    ToastUtil2.showToast(activity, getString(R.string.mirror_toast_unsupport));
                                    AppHelper.dismissDialog(loadingDialog);
                                    controlMode = 20;
                                    updateLayoutForMode();
                                }

                            } else {
                                ToastUtil2.showToast(activity, getString(R.string.mirror_toast_unsupport));
                                AppHelper.dismissDialog(loadingDialog);
                                controlMode = 20;
                                updateLayoutForMode();
                            }

                        } else {
                            ToastUtil2.showToast(activity, getString(R.string.mirror_toast_unsupport));
                            AppHelper.dismissDialog(loadingDialog);
                            controlMode = 20;
                            updateLayoutForMode();
                        }
                    } else if ("GET /Pictures/1/LightFillingModeLiveViewFragment".equals(tag)) {
                        currentChannel = selectedMonitor.getPosition();

                        AppHelper.dismissDialog(loadingDialog);

                        try {
                            String capString = HttpResponseParser.extractBody(httpResult);
                            ircutConfig = XmlConfigParser.parseIrCut(capString);

                            if (ircutConfig == null) return;
                            currentUrl = ircutConfig.Mode;

                            if ("Warning".equals(ircutConfig.Mode)) {
                                setQualityTabColors(1);
                            } else if ("AlwayLight".equals(ircutConfig.Mode)) {
                                setQualityTabColors(2);
                            } else {
                                setQualityTabColors(0);
                            }

                        } catch (Exception xmle) {
                            LogUtil.reportException(xmle);
                            ToastUtil2.showToast(activity, getString(R.string.mirror_toast_unsupport));

                            controlMode = 20;
                            updateLayoutForMode();
                            return;
                        }
                    } else if ("PUT /Pictures/1/LightFillingMode".equals(tag)) {

                        AppHelper.dismissDialog(loadingDialog);
                        String body = HttpResponseParser.extractBody(httpResult);
                        RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(body);
                        if (status != null && "0".equals(status.statusCode)) {
                            ToastUtil2.showToast(activity, getString(R.string.device_liveview_modify_success));
                        } else {

                            if ("Warning".equals(ircutConfig.Mode)) {
                                setQualityTabColors(1);
                            } else if ("AlwayLight".equals(ircutConfig.Mode)) {
                                setQualityTabColors(2);
                            } else {
                                setQualityTabColors(0);
                            }

                            ToastUtil2.showToast(activity, getString(R.string.device_liveview_modify_fail));
                        }
                    } else if ("PUT /PTZ/1/Presets/Goto".equals(tag) || "PUT /PTZ/1/Presets/Set".equals(tag)) {
                        AppHelper.dismissDialog(loadingDialog);
                        String body = HttpResponseParser.extractBody(httpResult);
                        RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(body);
                        int code = HttpResponseParser.parseStatusCode(httpResult);
                        boolean b = (200 == code);

                        // Preset success needs both HTTP 200 and a parsed status code of "0"; a
                        // missing body or any other code shows the failure toast.
                        if (b && status != null && "0".equals(status.statusCode)) {
                            ToastUtil2.showToast(activity, getString(R.string.device_liveview_modify_success));
                        } else {
                            ToastUtil2.showToast(activity, getString(R.string.device_liveview_modify_fail));
                        }

                    }
                    break;
                case "com.welteren.gcd10000.RET_PTZ_PRESET":

                    if (loadingDialog.isShowing()) {
                        AppHelper.dismissDialog(loadingDialog);
                    }

                    if ("ok".equals(intent.getStringExtra("result"))) {
                        ToastUtil2.showToast(activity, getString(R.string.device_liveview_modify_success));
                    } else {
                        ToastUtil2.showToast(activity, getString(R.string.device_liveview_modify_fail));
                    }

                    intent.getStringExtra("json");
                    break;
                // The position extra defaults to -1, so a broadcast without it is ignored.
                case "MonitorView_RECORD_DEVICE_SUCCESS":
                    int position = intent.getIntExtra("position", -1);
                    if (position == -1) return;

                    MonitorInfo recordedMonitor = monitorList.get(position);

                    DevicesManage.getInstance().checkStatus(recordedMonitor.getDid());
                    // Swaps the tile's two views (19000 hidden, 16000 shown) until the device
                    // loads or message 160 times out 15 seconds later.
                    monitorView.setViewVisibility(19000, View.GONE, position);
                    monitorView.setViewVisibility(16000, View.VISIBLE, position);

                    // Guarding against duplicates means the single removal in message 160 always
                    // clears the position.
                    if (!loadingPositions.contains(position)) loadingPositions.add(position);

                    Message msg = Message.obtain();
                    msg.what = 160;
                    msg.arg1 = position;

                    messageHandler.sendMessageDelayed(msg, 15 * 1000);// 15秒
                    // 超时

                    previousPosition = currentChannel2;
                    currentChannel2 = position;
                    if (previousPosition != currentChannel2) {
                        isPageBusy = true;
                    }

                    // selectedMonitor follows the new position, so later quality and HTTP replies
                    // apply to this tile.
                    selectedMonitor = monitorList.get(currentChannel2);

                    selectChannel(currentChannel2);

                    break;
                // When both network infos exist and neither is connected, every online monitor is
                // stopped; otherwise offline monitors are restarted. When only Wi-Fi info exists,
                // the same rule applies without a prompt. When Wi-Fi info is absent, nothing
                // happens.
                case ConnectivityManager.CONNECTIVITY_ACTION:

                    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    if (mobNetInfo != null && wifiNetInfo != null) {
                        if (!mobNetInfo.isConnected() && !wifiNetInfo.isConnected()) {
                            ToastUtil2.showToast(activity, getString(R.string.network_change));
                            for (MonitorInfo info : playingMonitors) {
                                if (info.isOffLine) continue;
                                stopPlay(info);
                            }
                        } else {
                            if (playingMonitors.size() > 0) {
                                // With network type 2 and MainActivity.isLoaded false, restarting
                                // waits for the user. OK restarts the offline monitors and sets
                                // isLoaded, so the prompt does not return; Cancel leaves them for
                                // reconnectRunnable.
                                if (2 == networkHelper.getNetworkType() && !((MainActivity) activity).isLoaded) {
                                    new AlertDialog.Builder(activity).setTitle(getString(R.string.common_connect_network_title))
                                     .setMessage(getString(R.string.common_connect_network_msg))
                                     .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {

                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {

                                             for (MonitorInfo m : playingMonitors) {
                                                 if (!m.isOffLine) continue;
                                                 startLoading(m);
                                             }
                                             ((MainActivity) activity).isLoaded = true;

                                         }
                                     }).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {

                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {

                                         }
                                     }).setCancelable(false).show();
                                } else {
                                    for (MonitorInfo m : playingMonitors) {
                                        if (!m.isOffLine) continue;
                                        startLoading(m);
                                    }
                                }
                            }
                        }
                    } else if (mobNetInfo == null && wifiNetInfo != null) {
                        if (!wifiNetInfo.isConnected()) {
                            ToastUtil2.showToast(activity, getString(R.string.network_change));
                            for (MonitorInfo info : playingMonitors) {
                                if (info.isOffLine) continue;
                                stopPlay(info);
                            }
                        } else {
                            if (playingMonitors.size() > 0) {
                                for (MonitorInfo m : playingMonitors) {
                                    if (!m.isOffLine) continue;
                                    startLoading(m);
                                }
                            }
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the thread that created it; codes 130 to 190 drive the dialog, tile timeouts and
     * status text, and 14000 resizes the container.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final int position;
            final MonitorInfo monitorInfo;
            switch (msg.what) {
                // The dialog is created once and is not cancelable, so only a reply or the
                // 10-second message 140 closes it.
                case 130:
                    if (loadingDialog == null) {
                        loadingDialog = new Dialog(activity, R.style.CommonDialogStyle);
                        loadingDialog.setContentView(R.layout.dialog_layout);
                        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                        loadingDialog.setCancelable(false);

                    }

                    loadingDialog.show();
                    messageHandler.sendEmptyMessageDelayed(140, 10 * 1000);

                    break;
                case 140:
                    // The toast appears only if the dialog is still open, so a dismissed dialog
                    // gives no false timeout.
                    if (loadingDialog.isShowing()) {
                        ToastUtil2.showToast(activity, getString(R.string.channel_request_timeout));
                        AppHelper.dismissDialog(loadingDialog);
                    }
                    break;
                // Stops playback of the tile whose position arrives in arg1.
                case 170:

                    position = msg.arg1;
                    monitorInfo = monitorList.get(position);

                    stopPlay(monitorInfo);

                    break;

                case 160:

                    // An empty pending list means every timeout has already been cleared, so the
                    // message is ignored.
                    if (loadingPositions.isEmpty()) break;

                    position = msg.arg1;
                    monitorInfo = monitorList.get(position);

                    // A tile still offline after 15 seconds gets its views swapped back: 19000 is
                    // shown again and 16000 is hidden.
                    if (monitorInfo.isOffLine) {
                        monitorView.setViewVisibility(19000, View.VISIBLE, position);
                        monitorView.setViewVisibility(16000, View.GONE, position);
                    }

                    // Removal goes through indexOf because remove on a List of Integer given an
                    // int removes by index; removing position 3 directly would drop the fourth
                    // entry, not the value 3.
                    if (loadingPositions.contains(position)) loadingPositions.remove(loadingPositions.indexOf(position));

                    break;
                case 180:
                    // The caller must put a String in obj, or the cast throws ClassCastException.
                    String text = (String) msg.obj;
                    statusText.setText(text);
                    break;
                case 190:
                    monitorView.setViewVisibility(16000, View.GONE, msg.arg1);
                    break;
                // Width always fills the parent, and height switches between MATCH_PARENT and
                // fullHeight depending on isFullScreen.
                case 14000: {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) monitorContainer.getLayoutParams();
                    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    if (isFullScreen) {
                        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        layoutParams.height = fullHeight;
                    }
                    monitorContainer.setLayoutParams(layoutParams);
                }
                    break;
            }
        }
    };

    private long lastClickTime = -1L;
    private boolean clickConsumed = false;
    final Handler reconnectHandler = new Handler();
    // Retries every offline channel every 20 seconds
    Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            for (MonitorInfo info : playingMonitors) {
                if (info.isOffLine) {
                    startLoading(info);
                }
            }
            // Reposting at the end keeps the loop alive; it stops only when this runnable is
            // removed from reconnectHandler.
            reconnectHandler.postDelayed(this, 20000L);
        }
    };
    /**
     * Starts at 20, and the light-filling flow sets it back to 20 whenever the device cannot
     * support that feature.
     */
    private int controlMode = 20;
    private boolean isTalkOn = false;
    private boolean isVideoRecording = false;
    private boolean isAudioOn = false;
    private boolean isPtzOn = false;
    private boolean isMirrorOn = false;
    /**
     * Position of the selected tile. The quality reply compares against it, and record success
     * replaces it with the recorded tile's position.
     */
    private int currentChannel2 = 0;
    private int splitCount = 4;

    /**
     * Quality labels used as the last title suffix; ldLabel's length also sizes the title
     * builders.
     */
    private String ldLabel;
    private String distinctLabel;
    private String hdLabel;
    private RelativeLayout channelTypeLayout;
    private NetworkStateHelper networkHelper;

    private int previousPosition = 0;
    /**
     * Starts at -1 and takes the selected tile's position when a light-filling reply arrives.
     */
    private int currentChannel = -1;
    /**
     * Both icons always receive the same drawable in every quality branch.
     */
    private ImageView landQualityIcon, landQualityIcon2;
}
