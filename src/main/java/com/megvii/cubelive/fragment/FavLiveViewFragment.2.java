/*
 * Shows live video from favourite devices in the slots of a MonitorView and keeps each slot's
 * state in step with device broadcasts and network changes. A BroadcastReceiver reads replies for
 * stream opening, image quality, presets and HTTP-style config requests. It updates the matching
 * MonitorInfo in playingMonitors or monitorSlots, along with the slot titles and quality icons. A
 * Handler runs UI work by message code: a loading dialog with a timeout, rollback of slots that
 * failed to connect, stopping a slot, bitrate text and container resizing. The two share
 * pendingPositions, selectedMonitor, currentIndex and loadingDialog, so a request usually shows
 * the dialog through message 130 and its reply dismisses it.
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
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.model.xmlconfig.CAP_ALARM;
import com.megvii.cubelive.model.xmlconfig.IRCUT;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener and IAVListener, so view clicks and audio/video callbacks both
 * land on this instance.
 */
public class FavLiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    private RelativeLayout topBar, bottomBar;
    /**
     * kbText is filled only by handler message 180 with the string carried in msg.obj.
     */
    private TextView nameText, kbText;
    /**
     * Its height is switched by handler message 14000 between filling the parent and
     * containerHeight.
     */
    private LinearLayout monitorContainer;
    /**
     * Used as title suffixes per quality band: cachedUserName for qualities 0, 4 and 5,
     * cachedPassword for 1 to 3, and cachedDeviceUid for 6.
     */
    private String cachedDeviceUid, cachedUserName, cachedPassword;
    private MonitorView monitorView;
    private Dialog loadingDialog;
    /**
     * Height the monitor container gets outside full screen; message 14000 applies it when
     * isFullScreen is false.
     */
    private int containerHeight;
    private boolean isFullScreen = false;

    /**
     * Only its getNetworkType() is used here; a value of 2 makes a reconnect ask the user before
     * offline monitors are resumed.
     */
    private NetworkStateHelper channelPopup;
    /**
     * Last light-filling settings read from the device; a failed PUT reverts the tab highlight to
     * its Mode, so a mode query must have filled it first.
     */
    private IRCUT ircutConfig;

    /**
     * Slot positions waiting for a connection result; each is added at most once and removed by
     * message 160 when its 15 s timeout fires.
     */
    private List<Integer> pendingPositions = new ArrayList<Integer>();
    /**
     * Monitor of the selected slot; config replies are accepted only for its DID, and quality-set
     * replies rebuild its title.
     */
    private MonitorInfo selectedMonitor;

    private LinearLayout.LayoutParams layoutParams;
    /**
     * Monitors being played; the receiver walks this list to stop online ones when the network
     * drops and to re-mark offline ones when it returns.
     */
    private ArrayList<MonitorInfo> playingMonitors;

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While the fragment is hidden every broadcast is ignored, network changes included,
            // so no slot is stopped or re-marked in that state.
            if (hidden) {
                return;
            }
            switch (intent.getAction()) {
                case "android.net.conn.CONNECTIVITY_CHANGE":// 网络状况改变
                    ConnectivityManager connectivityManager = (ConnectivityManager) activity
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Both radios exist: playback stops only when neither is connected, and any
                    // connection re-marks offline monitors.
                    if (gprs != null && wifi != null) {
                        if (!gprs.isConnected() && !wifi.isConnected()) {
                            // gprs和wifi连接都断开
                            ToastUtil2.showToast(activity, getString(R.string.network_change));
                            // 将在线的停掉
                            for (MonitorInfo info : playingMonitors) {
                                // Only online monitors are stopped; offline ones keep isOffLine
                                // set, which is how the reconnect branch finds them again.
                                if (!info.isOffLine) {
                                    stopMonitor(info);
                                }
                            }
                        } else {
                            // gprs或者wifi已经连接上
                            if (playingMonitors.size() > 0) {
                                // On network type 2 the user must confirm once; after OK sets
                                // MainActivity.isLoaded, later changes mark offline monitors
                                // without asking.
                                if (2 == channelPopup.getNetworkType()) {
                                    if (!((MainActivity) activity).isLoaded) {
                                        // Not cancelable, so the user must choose; Cancel marks
                                        // nothing and offline monitors wait for the next
                                        // connectivity change.
                                        new AlertDialog.Builder(activity)
                                                .setTitle(getString(R.string.common_connect_network_title))
                                                .setMessage(getString(R.string.common_connect_network_msg))
                                                .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // Offline monitors are marked first, then isLoaded
                                                        // is set, so this dialog is not shown on later
                                                        // reconnects.
                                                        for (MonitorInfo info : playingMonitors) {
                                                            if (info.isOffLine) {
                                                                markPendingPosition(info);
                                                            }
                                                        }
                                                        ((MainActivity) activity).isLoaded = true;
                                                    }

                                                }).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                            }
                                        }).setCancelable(false).show(); // 弹出对话框
                                    } else {
                                        // Already confirmed once, so offline monitors are
                                        // re-marked straight away.
                                        for (MonitorInfo info : playingMonitors) {
                                            if (info.isOffLine) {
                                                markPendingPosition(info);
                                            }
                                        }
                                    }
                                } else {
                                    // Any other network type resumes offline monitors without
                                    // asking.
                                    for (MonitorInfo info : playingMonitors) {
                                        if (info.isOffLine) {
                                            markPendingPosition(info);
                                        }
                                    }
                                }
                            }

                        }
                    } else if (gprs == null && wifi != null) {
                        // No mobile radio reported: only the wifi state counts, and reconnecting
                        // never shows the confirmation dialog.
                        if (!wifi.isConnected()) {
                            // wifi断开
                            ToastUtil2.showToast(activity, getString(R.string.network_change));
                            for (MonitorInfo info : playingMonitors) {
                                if (!info.isOffLine) {
                                    stopMonitor(info);
                                }
                            }
                        } else {
                            // 重新连接
                            if (playingMonitors.size() > 0) {
                                for (MonitorInfo info : playingMonitors) {
                                    if (info.isOffLine) {
                                        markPendingPosition(info);
                                    }
                                }
                            }

                        }
                    }
                    break;
                case "com.welteren.gcd10000.GET_DEVICES_STATE":// 设备状态改变
                    break;
                case "com.welteren.gcd10000.RET_AUTH":// 设备验证返回
                case "com.welteren.gcd10000.RET_AUTHV2":// 设备验证返回
                    if (!"ok".equals(intent.getStringExtra("result"))) {
                        return;
                    }
                    break;
                case "com.welteren.gcd10000.RET_OPENSTREAM":// 开启流返回
                    // canRecord follows the latest stream-open reply of any channel: ok marks that
                    // DID's channel as used and allows recording, any other result forbids it.
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        String channel = intent.getStringExtra("channel");
                        String did = intent.getStringExtra("DID");
                        markChannelsUsed(did, channel);
                        canRecord = true;
                    } else {
                        canRecord = false;
                    }
                    break;
                case "com.welteren.gcd10000.RET_PTZ_NORMAL":// PTZ操作返回
                    break;
                case "com.welteren.gcd10000.RET_PTZ_PRESET":// 预置点操作结果返回
                    // Dismissed before the result is checked so the dialog closes on both success
                    // and failure.
                    AppHelper.dismissDialog(loadingDialog);
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        ToastUtil2.showToast(activity,
                                getString(R.string.device_liveview_modify_success));
                    } else {
                        ToastUtil2.showToast(activity,
                                getString(R.string.device_liveview_modify_fail));
                    }
                    intent.getStringExtra("json");
                    break;

                case "com.welteren.gcd10000.RET_GET_DEVICEQUALITY":// 获取设备图像质量返回
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        String did = intent.getStringExtra("DID");
                        String channel = intent.getStringExtra("channel");
                        ImageQualityVO imageQuality = (ImageQualityVO) intent
                                .getExtras().get("imageQuality");
                        if (imageQuality != null) {
                            if (imageQuality.getVideo() != null) {
                                int quality = Integer.valueOf(imageQuality
                                        .getVideo().getQuality());
                                // The channel extra is zero-based text compared with
                                // MonitorInfo.getChannel(); a reply whose channel and DID match no
                                // playing monitor is dropped.
                                int at = Integer.parseInt(channel);
                                MonitorInfo info = null;
                                for (MonitorInfo i : playingMonitors) {
                                    if (i.getChannel() == at
                                            && i.getDid().equals(did)) {
                                        info = i;
                                        break;
                                    }
                                }
                                if (info == null) {
                                    return;
                                }
                                // Title is the nickname, then a one-based channel number when the
                                // device has more than one channel, then a suffix chosen by
                                // quality. Example: nickname Cam, four channels, channel 1,
                                // quality 6 gives Cam-2- followed by cachedDeviceUid. The capacity
                                // is only a starting size; StringBuilder grows as needed.
                                StringBuilder builder = new StringBuilder(info.getNickName().length() + cachedUserName.length() + 4);
                                builder.append(info.getNickName());
                                // Quality is stored on the monitor before any UI change, so later
                                // reads of getQuality() see the device's value.
                                info.setQuality(quality);
                                // The tab highlight follows only the slot at currentIndex; other
                                // slots just get their stored quality and title.
                                if (info.getPosition() == currentIndex) {
                                    // 设置界面状态显示
                                    updateTabColors(quality);
                                }
                                if (info.getChannelSize() > 1) {// 设备通道大于1，显示序号
                                    builder.append("-");
                                    builder.append(at + 1);
                                }
                                // Quality values outside 0 to 6 match no band, so the icons stay
                                // as they were and the title carries no quality suffix.
                                if (quality == 5
                                        || quality == 4
                                        || quality == 0) {
                                    builder.append("-");
                                    builder.append(cachedUserName);
                                    qualityIcon.setBackgroundResource(R.drawable.quality_smooth);
                                    imageSignalSeven.setBackgroundResource(R.drawable.quality_smooth);
                                } else if (quality == 3
                                        || quality == 2
                                        || quality == 1) {
                                    builder.append("-");
                                    builder.append(cachedPassword);
                                    qualityIcon.setBackgroundResource(R.drawable.quality_distinct);
                                    imageSignalSeven.setBackgroundResource(R.drawable.quality_distinct);
                                } else if (quality == 6) {
                                    builder.append("-");
                                    builder.append(cachedDeviceUid);
                                    qualityIcon.setBackgroundResource(R.drawable.quality_hd);
                                    imageSignalSeven.setBackgroundResource(R.drawable.quality_hd);
                                }
                                monitorView.setTextTitle(info.getPosition(), builder.toString());
                            }
                        }
                    }
                    break;
                case "com.welteren.gcd10000.RET_SET_DEVICEQUALITY":// 设置设备图像质量返回
                    // The pending timeout message 140 is removed only while the dialog is still
                    // up; after a timeout it has already fired.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        AppHelper.dismissDialog(loadingDialog);
                        uiHandler.removeMessages(140);
                    }
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        // Uses the quality already stored in selectedMonitor, not a value from the
                        // reply; the title is built the same way as for the quality query reply.
                        updateTabColors(selectedMonitor.getQuality());

                        StringBuilder builder = new StringBuilder(selectedMonitor.getNickName().length() + cachedUserName.length() + 4);
                        builder.append(selectedMonitor.getNickName());
                        if (selectedMonitor.getChannelSize() > 1) {// 设备通道大于1，显示序号
                            builder.append("-");
                            builder.append(selectedMonitor.getChannel() + 1);
                        }
                        int q = selectedMonitor.getQuality();
                        if (q == 5
                                || q == 4
                                || q == 0) {
                            builder.append("-");
                            builder.append(cachedUserName);
                            qualityIcon.setBackgroundResource(R.drawable.quality_smooth);
                            imageSignalSeven.setBackgroundResource(R.drawable.quality_smooth);
                        } else if (q == 3
                                || q == 1
                                || q == 2) {
                            builder.append("-");
                            builder.append(cachedPassword);
                            qualityIcon.setBackgroundResource(R.drawable.quality_distinct);
                            imageSignalSeven.setBackgroundResource(R.drawable.quality_distinct);
                        } else if (q == 6) {
                            builder.append("-");
                            builder.append(cachedDeviceUid);
                            qualityIcon.setBackgroundResource(R.drawable.quality_hd);
                            imageSignalSeven.setBackgroundResource(R.drawable.quality_hd);
                        }
                        monitorView.setTextTitle(selectedMonitor.getPosition(), builder.toString());
                        // With audio on, the audio stream for the selected device and channel is
                        // opened again once the quality change succeeds.
                        if (audioActive) {
                            String did = selectedMonitor.getDid();
                            String ch = Integer.toString(selectedMonitor.getChannel());
                            DevicesManage.getInstance().openAudioStream(did, ch);
                        }
                    } else {
                        ToastUtil2.showToast(activity, getText(
                                R.string.set_quality_failed).toString());
                    }
                    break;
                case "MonitorView_RECORD_DEVICE_SUCCESS":
                    // -1 marks a missing position extra, so nothing happens without one.
                    int pos = intent.getIntExtra("position", -1);
                    if (pos != -1) {
                        // 设置显示为正在连接中
                        MonitorInfo info = monitorSlots.get(pos);
                        String did = info.getDid();
                        DevicesManage.getInstance().checkStatus(did);
                        monitorView.setViewVisibility(
                                19000,
                                View.GONE, pos);
                        monitorView.setViewVisibility(
                                16000,
                                View.VISIBLE, pos);
                        // contains and add autobox pos, so a repeated success for one slot keeps a
                        // single entry yet still schedules another 160 message.
                        if (!pendingPositions.contains(pos)) {
                            pendingPositions.add(pos);
                        }
                        // After 15000 ms message 160 checks whether this slot is still offline
                        // and, if so, swaps the two views back.
                        Message message = Message.obtain();
                        message.what = 160;
                        message.arg1 = pos;
                        uiHandler.sendMessageDelayed(message,
                                15000L);

                        // The old index is saved before setCurrentIndex so the comparison shows
                        // whether the selection moved; only a change sets isSwitchingChannel.
                        lastClickIndex = currentIndex;
                        setCurrentIndex(pos);
                        if (lastClickIndex != currentIndex) {
                            isSwitchingChannel = true;
                        }
                        // 更改选中通道
                        selectedMonitor = monitorSlots.get(currentIndex);
                        onChannelSwitched(currentIndex);
                    }
                    break;
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String did = intent.getStringExtra("deviceId");
                    // Replies for any device other than the selected one are ignored.
                    if (selectedMonitor != null && did.equals(selectedMonitor.getDid())) {
                        String json = intent.getStringExtra("http");
                        String tag = intent.getStringExtra("tag");
                        // Tags containing & are dropped before any tag is compared.
                        if (tag.contains("&")) {
                            return;
                        }
                        // Light filling is queried in two steps, capability first and then the
                        // mode, each tagged with this fragment's name so the reply is routed back
                        // here.
                        if ("GET /System/DeviceCapFavLiveViewFragment".equals(tag)) {
                            lastPlayedIndex = selectedMonitor.getPosition();
                            // Only an HTTP 200 whose body sets both IntelligentNight and
                            // LightFilling leads to the mode query; every other outcome shows the
                            // unsupported toast.
                            if (200 == HttpResponseParser
                                    .parseStatusCode(json)) {
                                String body = HttpResponseParser.extractBody(json);
                                CAP_ALARM capAlarm = XmlConfigParser.parseCapAlarm(body);
                                if ((capAlarm != null) && capAlarm.IntelligentNight && capAlarm.LightFilling) {
                                    // 设备支持灯光显示
                                    DevicesManage.getInstance().cmd902(selectedMonitor.getDid(),
                                            "GET /Pictures/1/LightFillingMode",
                                            "GET /Pictures/1/LightFillingModeFavLiveViewFragment");
                                } else {
                                    // 设备不支持灯光显示
                                    ToastUtil2.showToast(activity, getString(R.string.mirror_toast_unsupport));
                                    AppHelper.dismissDialog(loadingDialog);
                                    // operationState goes back to 20, its initial value, before
                                    // the layout is refreshed.
                                    operationState = 20;
                                    updateLayoutForMode();
                                }
                            } else {
                                // 设备不支持灯光显示
                                ToastUtil2.showToast(activity, getString(R.string.mirror_toast_unsupport));
                                AppHelper.dismissDialog(loadingDialog);
                                operationState = 20;
                                updateLayoutForMode();
                            }
                        } else if ("GET /Pictures/1/LightFillingModeFavLiveViewFragment".equals(tag)) {
                            lastPlayedIndex = selectedMonitor.getPosition();
                            AppHelper.dismissDialog(loadingDialog);
                            try {
                                ircutConfig = XmlConfigParser
                                        .parseIrCut(HttpResponseParser.extractBody(json));
                                if (ircutConfig != null) {
                                    // currentUrl receives the mode string; Warning maps to tab 1,
                                    // AlwayLight to tab 2 and any other mode to tab 0.
                                    currentUrl = ircutConfig.Mode;
                                    if ("Warning".equals(ircutConfig.Mode)) {
                                        updateTabColors2(1);
                                    } else if ("AlwayLight".equals(ircutConfig.Mode)) {
                                        updateTabColors2(2);
                                    } else {
                                        updateTabColors2(0);
                                    }
                                }
                            } catch (Exception e1) {
                                // Any exception while parsing is reported and handled like a
                                // device without light filling.
                                LogUtil.reportException(e1);
                                // 设备不支持灯光显示
                                ToastUtil2.showToast(activity, getString(R.string.mirror_toast_unsupport));
                                operationState = 20;
                                updateLayoutForMode();
                            }
                        } else if ("PUT /Pictures/1/LightFillingMode".equals(tag)) {
                            AppHelper.dismissDialog(loadingDialog);
                            String cml = HttpResponseParser.extractBody(json);
                            RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(cml);
                            // Success means statusCode "0" in the parsed body; otherwise the tabs
                            // revert to the mode last read into ircutConfig.
                            if (status != null && "0".equals(status.statusCode)) {
                                ToastUtil2.showToast(activity, getString(R.string.device_liveview_modify_success));
                            } else {
                                if ("Warning".equals(ircutConfig.Mode)) {
                                    updateTabColors2(1);
                                } else if ("AlwayLight".equals(ircutConfig.Mode)) {
                                    updateTabColors2(2);
                                } else {
                                    updateTabColors2(0);
                                }
                                ToastUtil2.showToast(activity, getString(R.string.device_liveview_modify_fail));
                            }
                        } else if ("PUT /PTZ/1/Presets/Goto".equals(tag) ||
                                "PUT /PTZ/1/Presets/Set".equals(tag)) {
                            AppHelper.dismissDialog(loadingDialog);
                            String cml = HttpResponseParser.extractBody(json);
                            RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(cml);
                            // Goto and Set preset replies count as success only with both HTTP 200
                            // and statusCode "0".
                            if (200 == HttpResponseParser
                                    .parseStatusCode(json)
                                    && status != null
                                    && "0".equals(status.statusCode)) {
                                ToastUtil2.showToast(activity, getString(R.string.device_liveview_modify_success));
                            } else {
                                ToastUtil2.showToast(activity, getString(R.string.device_liveview_modify_fail));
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
     * Checked first in onReceive; while true every broadcast is ignored.
     */
    private boolean hidden = false;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the fragment.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 160:
                    // 设置显示为连接失败
                    if (!pendingPositions.isEmpty()) {
                        int pos = msg.arg1;
                        MonitorInfo info = monitorSlots.get(pos);
                        if (info.isOffLine) {
                            monitorView.setViewVisibility(
                                    19000,
                                    View.VISIBLE, pos);
                            monitorView.setViewVisibility(
                                    16000,
                                    View.GONE, pos);
                        }
                        if (pendingPositions.contains(pos)) {
                            // indexOf finds where the value sits and remove(int) then removes that
                            // index; passing pos directly would remove by index, so with [3, 0]
                            // and pos 0 it would drop 3.
                            pendingPositions.remove(pendingPositions.indexOf(pos));
                        }
                    }
                    break;
                case 130:
                    // 显示加载对话框
                    if (loadingDialog == null) {
                        loadingDialog = new Dialog(activity, R.style.CommonDialogStyle);
                        loadingDialog.setContentView(R.layout.dialog_layout);
                        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                        loadingDialog.setCancelable(false);
                    }
                    loadingDialog.show();
                    uiHandler.sendEmptyMessageDelayed(
                            140, 10000);
                    break;
                case 140:
                    // 请求超时
                    if (loadingDialog.isShowing()) {
                        ToastUtil2.showToast(activity, getString(R.string.channel_request_timeout));
                        AppHelper.dismissDialog(loadingDialog);
                    }
                    break;
                case 170:
                    // 停止该位置的监控
                    int position = msg.arg1;
                    // arg1 must be a valid index into monitorSlots, or get throws.
                    MonitorInfo monitorInfo = monitorSlots.get(position);
                    stopMonitor(monitorInfo);
                    break;
                case 180:
                    int pos1 = msg.arg1;
                    // obj carries the text shown in kbText; arg1 is read but not applied.
                    String level = (String) msg.obj;
                    kbText.setText(level);
                    break;
                case 190:
                    // arg1 is the slot position whose view 16000 is hidden.
                    monitorView.setViewVisibility(16000, View.GONE, msg.arg1);
                    break;
                case 14000:
                    // 根据是否全屏重设monitorContainer的大小
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) monitorContainer.getLayoutParams();
                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    if (isFullScreen) {
                        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        params.height = containerHeight;
                    }
                    monitorContainer.setLayoutParams(params);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Holds the Mode string of the last light-filling read.
     */
    private String currentUrl = "";
    private boolean isSwitchingChannel = false;
    private int lastClickIndex = 0;
    /**
     * Set from the latest RET_OPENSTREAM reply.
     */
    private boolean canRecord = false;
    /**
     * Starts at 20 and is reset to 20 whenever light filling turns out unsupported.
     */
    private int operationState = 20;
    /**
     * When true, a successful quality change reopens the audio stream of the selected monitor.
     */
    private boolean audioActive = false;
    private long audioPlayerId = -1L;
    private ImageView qualityIcon, imageSignalSeven;
    /**
     * Indexed by slot position; positions from broadcasts and handler messages are looked up here.
     * 16 is only the initial capacity, not a limit.
     */
    private ArrayList<MonitorInfo> monitorSlots = new ArrayList<MonitorInfo>(16);
    private int currentIndex = 0;
    /**
     * Starts at -1 and is set to the selected monitor's position on each light-filling config
     * reply.
     */
    private int lastPlayedIndex = -1;
    private enum SplitMode {ONE, FOUR, NINE, HEX}


}
