/*
 * Shows a device's model, firmware version, nickname and network settings. initViews registers a
 * receiver for three broadcast actions, asks DevicesManage for device info, netcard info and
 * network config, and shows a loading dialog with a 10-second timeout that closes the activity.
 * The device-info reply fills model and version and dismisses the dialog. The netcard reply
 * records in networkType whether the device is on wifi, and the netcfg reply then shows the
 * interface entry of that type. Because networkType is shared between two receiver branches, a
 * netcfg reply handled before the netcard reply shows the wired entry until the netcard reply
 * arrives, after which that netcfg reply is shown again.
 */
package com.megvii.cubelive.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.model.DeviceInfo;

import java.util.List;

public class DeviceInfoFragment extends BaseFragment implements View.OnClickListener {


    private TextView modelText;
    private TextView versionText;
    private TextView ipText;
    private TextView macText;
    private TextView nameText;
    private TextView typeText;
    private TextView maskText;
    private TextView gatewayText;
    private TextView dnsText;
    private LinearLayout ipMacLayout;

    private Dialog loadingDialog;
    /**
     * This is the FList position read in initViews, and it is set through setIndex.
     */
    private int index;
    // 点击的那个设备对象
    private DeviceInfo deviceInfo;
    private Activity hostActivity;

    private boolean loaded = true;
    /**
     * Starts empty, which the netcfg branch treats the same as wired.
     */
    private String networkType = "";  //记录网络类型
    private Intent pendingNetcfg;

    private static final String RESULT_OK = "ok";
    private static final String RESULT_NEED_REBOOT = "need_reboot";
    private static final String RESULT_OTHER_ERROR = "other error";

    private static final String NET_TYPE_WIRE = "wire";
    private static final String NET_TYPE_WIRELESS = "wireless";

    /**
     * MSG_SHOW_DIALOG shows the dialog and arms its own 10-second check, the same as the one
     * posted in initViews.
     */
    private static final int MSG_TIMEOUT = 0;
    private static final int MSG_SHOW_DIALOG = 1;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The timeout is reached only if the dialog is still showing. That happens when no
                // matching device-info reply arrived, because only that branch dismisses it.
                case MSG_TIMEOUT:
                    ToastUtil.showToast(hostActivity, getString(R.string.channel_request_timeout));
                    AppHelper.dismissDialog(loadingDialog);
                    hostActivity.finish();
                    break;
                case MSG_SHOW_DIALOG:
                    loadingDialog.show();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                handler.sendEmptyMessage(MSG_TIMEOUT);
                            }
                        }
                    }, 10 * 1000);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read before the switch, but only the netcfg branch uses it.
            String result = intent.getStringExtra("result");

            switch (intent.getAction()) {
                //设备信息
                case "com.welteren.gcd10000.RET_DEVICEINFO":
                    String did = intent.getStringExtra("DID");
                    // A null deviceInfo accepts any device's reply. Otherwise only the clicked
                    // device's DID is shown.
                    if (deviceInfo == null || did.equals(deviceInfo.getDid())) {
                        AppHelper.dismissDialog(loadingDialog);
                        //版本
                        String version = intent.getStringExtra("version");
                        //型号
                        String model = intent.getStringExtra("model");
                        modelText.setText(model);
                        versionText.setText(version);
                    }

                    break;
                //获取网络接口列表
                case "com.welteren.gcd10000.RET_GET_NETCFG":
                    // Each matching entry overwrites the same fields, so the last entry of the
                    // chosen type in the list wins. A result other than "ok" hides the IP and MAC
                    // section.
                    if ("".equals(networkType)) {
                        pendingNetcfg = intent;
                    }
                    if (RESULT_OK.equals(result)) {
                        List<NetworkVO> list = (List<NetworkVO>) intent.getSerializableExtra("network");
                        if (list == null) return;
                        for (NetworkVO vo : list) {
                            // For example, with networkType "wireless" only entries typed
                            // "wireless" are shown; with "" or "wire" only entries typed "wire"
                            // are shown.
                            if (NET_TYPE_WIRELESS .equals(networkType)) {
                                if (NET_TYPE_WIRELESS .equals(vo.getType())) {
                                    String ip = vo.getIp();
                                    String mac = vo.getMac();
                                    ipText.setText(ip);
                                    macText.setText(mac);
                                    typeText.setText(getString(R.string.dev_info_type_wireless));
                                    maskText.setText(vo.getNetmask());
                                    gatewayText.setText(vo.getGw());
                                    dnsText.setText(vo.getDns1());
                                }
                            } else {
                                if (NET_TYPE_WIRE .equals(vo.getType())) {
                                    String ip = vo.getIp();
                                    String mac = vo.getMac();
                                    ipText.setText(ip);
                                    macText.setText(mac);
                                    typeText.setText(getString(R.string.dev_info_type_wire));
                                    maskText.setText(vo.getNetmask());
                                    gatewayText.setText(vo.getGw());
                                    dnsText.setText(vo.getDns1());

                                }
                            }
                        }
                    } else {
                        ipMacLayout.setVisibility(View.GONE);
                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_NETWORK_INFO":
                    String netcardType = intent.getStringExtra("netcardType");
                    // Any netcard type other than "wifi" counts as wired. A reply without this
                    // extra throws NullPointerException here.
                    if (netcardType.equals("wifi")) {
                        networkType = NET_TYPE_WIRELESS ;
                    } else {
                        networkType = NET_TYPE_WIRE ;
                    }
                    if (pendingNetcfg != null) {
                        Intent pending = pendingNetcfg;
                        pendingNetcfg = null;
                        onReceive(context, pending);
                    }
                    break;
            }
        }
    };

    /**
     * Registers the BroadcastReceiver for the three reply actions. On API 33 and above it uses
     * RECEIVER_NOT_EXPORTED, so other apps' broadcasts are not delivered.
     */
    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        if (Build.VERSION.SDK_INT >= 33) {
            hostActivity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            hostActivity.registerReceiver(receiver, filter);
        }
    }


    @Override
    protected void initViews() {
        // The receiver is registered before any request is sent, so no reply can be missed. The
        // netcard request is issued before the netcfg request because the netcfg branch reads the
        // networkType that the netcard reply sets.
        hostActivity = getActivity();
        registerBroadcastReceiver();
        deviceInfo = FList.getInstance().get(index);

        DevicesManage.getInstance().getDeviceInfo(deviceInfo.getDid());
        DevicesManage.getInstance().getNetcardInfo(deviceInfo.getDid());
        DevicesManage.getInstance().getNetcfg(deviceInfo.getDid());
        // The nickname comes from the local device record, not from a device reply.
        nameText.setText(deviceInfo.getNickName());

        if (loadingDialog == null) {
            loadingDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();

        // Acts only if the dialog is still showing after 10 seconds, so a device-info reply that
        // dismissed it in time makes this a no-op.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog.isShowing()) {
                    handler.sendEmptyMessage(MSG_TIMEOUT);
                }
            }
        }, 10 * 1000);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views; all of them are filled later by the receiver, except the name,
        // which initViews sets.
        View view = inflater.inflate(R.layout.fragment_dev_info, container, false);
        modelText = (TextView) view.findViewById(R.id.frag_dev_info_model);
        versionText = (TextView) view.findViewById( R.id.frag_dev_info_version);
        ipText = (TextView) view.findViewById( R.id.frag_dev_info_ip);
        macText = (TextView) view.findViewById( R.id.frag_dev_info_mac);
        nameText = (TextView) view.findViewById(R.id.frag_dev_info_name);
        typeText = (TextView) view.findViewById( R.id.frag_dev_info_type);
        maskText = (TextView) view.findViewById(R.id.frag_dev_info_mask);
        gatewayText = (TextView) view.findViewById(R.id.frag_dev_info_gateway);
        dnsText = (TextView) view.findViewById( R.id.frag_dev_info_dns);
        ipMacLayout = (LinearLayout) view.findViewById(R.id.frag_info_ip_mac_layout);
        return view;
    }

    // 设置设备序号
    public void setIndex(int index) {
        // Must be called before initViews, which uses it to pick the device from FList.
        this.index = index;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }





}
