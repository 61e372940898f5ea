/*
 * Loads and edits the IP settings of the wired network interface for the device chosen by index.
 * On start it registers a receiver and asks the device for its network list. When that list
 * reports a wired entry, it sends a GET for interface 1's IPAddress resource, and the XML reply is
 * parsed into ipConfig and shown in the form. save copies the form back into ipConfig, turns it
 * into an IPAddress XML body and sends it as a PUT; a ResponseStatus reply for an /IPAddress URL
 * then reports success or failure. Each request shows a non-cancelable loading dialog and starts a
 * ten-second timeout.
 */
package com.megvii.cubelive.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.IPADDRESS;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;

import java.util.List;

/**
 * 系统设置ot网络配置
 */

public class DeviceNetworkFragment extends BaseFragment implements View.OnClickListener, DeviceConfigActivity.ConfigSaver {
    /**
     * Message code that the timeout runnable sends to timeoutHandler, and the only case
     * handleMessage acts on.
     */
    private static final int TIMEOUT_WHAT = 0;
    private Dialog loadingDialog;
    private int deviceIndex;
    private DeviceInfo deviceInfo;
    private EditText ipEdit, maskEdit, gatewayEdit, primaryDnsEdit, secondaryDnsEdit, macEdit;
    private Button saveButton;
    private Spinner typeSpinner;
    private Activity hostActivity;
    private String statusText = "";
    /**
     * Last IP configuration parsed from the device, null until the first IPAddress reply arrives,
     * and save does nothing while it is null. The form is written into this same object before a
     * PUT, so fields the form does not show (ipVersion, IPAdaptive, DHCP status, DNS enable) go
     * back exactly as the device reported them.
     */
    private IPADDRESS ipConfig;
    /**
     * Interface number used in the PUT path. It starts at 0 and is set to 1 when the network list
     * reports a wired entry, matching the interface the GET was sent for.
     */
    private int wireIndex = 0;
    /**
     * Handles two replies: HTTP config replies (the IPAddress GET result or a PUT status) and the
     * network list that starts the chain.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            switch (intent.getAction()) {
                //set config by http
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String http = intent.getStringExtra("http");
                    intent.getStringExtra("tag");
                    String responseDeviceID = intent.getStringExtra("deviceId");
                    // Replies with no device id, or for another device, are dropped here, so
                    // broadcasts for other devices never touch this form.
                    if (responseDeviceID == null) {
                        return;
                    }
                    if (!responseDeviceID.equals(deviceInfo.getDid())) {
                        return;
                    }
                    if (!HttpResponseParser.isSuccessResponse(http)) {
                        AppHelper.dismissDialog(loadingDialog);
                        ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                        activity.finish();
                        return;
                    }
                    // The reply is reduced to its body, and the root element name decides whether
                    // it is the fetched configuration or the result of a PUT.
                    http = HttpResponseParser.extractBody(http);
                    String rootName = HttpResponseParser.parseRootElementName(http);
                    if (rootName == null) {
                        return;
                    }
                    if (rootName.contains("IPAddress")) {
                        AppHelper.dismissDialog(loadingDialog);
                        // A body that cannot be parsed leaves nothing to edit, so the host
                        // activity is closed after the toast.
                        ipConfig = XmlConfigParser.parseIpAddress(http);
                        if (ipConfig != null) {
                            showConfigInForm();
                        } else {
                            ToastUtil.showToast(activity, getString(R.string.common_param_error));
                            hostActivity.finish();
                        }
                    } else if (rootName.contains("ResponseStatus")) {
                        RESPONSESTATUS response = XmlConfigParser.parseResponseStatus(http);
                        // Only status replies whose request URL contains /IPAddress belong to this
                        // screen; any other reply returns early and leaves the dialog open.
                        if (!response.requestURL.contains(IP_ADDRESS_PATH)) {
                            return;
                        }
                        AppHelper.dismissDialog(loadingDialog);
                        // Status code "0" means the change was accepted; any other code, including
                        // a missing one, shows the failure toast.
                        if ("0".equals(response.statusCode)) {
                            ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                        } else
                            ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_NETCFG":
                    // A non-ok result or a missing list closes the host activity, because no
                    // interface can be chosen.
                    if (OK_RESULT.equals(result)) {
                        List<NetworkVO> networks = (List<NetworkVO>) intent.getSerializableExtra("network");
                        if (networks == null) {
                            AppHelper.dismissDialog(loadingDialog);
                            ToastUtil.showToast(activity, getString(R.string.common_param_error));
                            hostActivity.finish();
                            return;
                        } else {
                            // Each entry of type "wire" triggers the GET. If no entry is wired, no
                            // request goes out and only the timeout dismisses the dialog.
                            for (NetworkVO network : networks) {
                                if (WIRE_TYPE.equals(network.getType())) {
                                    // the wired interface is always addressed as interface 1
                                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(), GET_INTERFACE_PREFIX + "1" + IP_ADDRESS_SUFFIX, IP_ADDRESS_PATH);
                                    wireIndex = 1;
                                }
                            }
                        }
                    } else {
                        AppHelper.dismissDialog(loadingDialog);
                        ToastUtil.showToast(activity, getString(R.string.common_param_error));
                        hostActivity.finish();
                    }
                    break;
            }
        }
    };
    /**
     * Runs when the timeout fires: shows a timeout toast and dismisses the dialog. Unlike a parse
     * failure, it leaves the activity open so the user can retry.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIMEOUT_WHAT:
                    ToastUtil.showToast(hostActivity, getString(R.string.channel_request_timeout));
                    AppHelper.dismissDialog(loadingDialog);
                    break;
            }
        }
    };

    /**
     * Copies the form into ipConfig before a PUT, so ipConfig must be non-null, which save checks
     * first. Spinner position 1 maps to DHCP "false" and any other position to "true", the reverse
     * of showConfigInForm. Every text is trimmed, so a blank field is sent as an empty element.
     */
    private void copyFormToConfig() {
        if (typeSpinner.getSelectedItemPosition() == 1) {
            ipConfig.DHCP_Enable = "false";
        } else {
            ipConfig.DHCP_Enable = "true";
        }
        ipConfig.ipAddress = ipEdit.getText().toString().trim();
        ipConfig.SubnetMask = maskEdit.getText().toString().trim();
        ipConfig.Gateway = gatewayEdit.getText().toString().trim();
        ipConfig.DNS_PrimaryDNS = primaryDnsEdit.getText().toString().trim();
        ipConfig.DNS_SecondaryDNS = secondaryDnsEdit.getText().toString().trim();
        ipConfig.MacAddress = macEdit.getText().toString().trim();
    }

    /**
     * Fills the form from ipConfig. Only a DHCP value of exactly "false" moves the spinner to
     * position 1; any other value leaves the spinner where it is. The MAC field is made read-only,
     * so the value copied back on save is the one the device reported.
     */
    private void showConfigInForm() {
        if ("false".equals(ipConfig.DHCP_Enable)) {
            typeSpinner.setSelection(1);
        }
        ipEdit.setText(ipConfig.ipAddress);
        maskEdit.setText(ipConfig.SubnetMask);
        gatewayEdit.setText(ipConfig.Gateway);
        primaryDnsEdit.setText(ipConfig.DNS_PrimaryDNS);
        secondaryDnsEdit.setText(ipConfig.DNS_SecondaryDNS);
        macEdit.setText(ipConfig.MacAddress);
        macEdit.setEnabled(false);
    }

    /**
     * Must be registered before any request is sent, or the reply could be missed. It is
     * registered on the host activity, which is why initViews assigns hostActivity first and
     * onDestroy unregisters through the activity.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        hostActivity.registerReceiver(resultReceiver, filter);
    }

    /**
     * Builds the PUT body from ipConfig with eleven positional placeholders, so the argument order
     * must match %1$s to %11$s; for example, the seventh argument, DHCP_Enable, lands in
     * DHCP/Enable. String.format writes a null field as the text null.
     */
    private String buildIpAddressXml() {
        return String.format("<IPAddress Version=\"1.0\">\n<ipVersion>%1$s</ipVersion>\n<ipAddress>%2$s</ipAddress>\n<SubnetMask>%3$s</SubnetMask>\n<Gateway>%4$s</Gateway>\n<MacAddress>%5$s</MacAddress>\n<IPAdaptive>%6$s</IPAdaptive>\n<DHCP Version=\"1.0\">\n<Enable>%7$s</Enable>\n<Status>%8$s</Status>\n</DHCP>\n<DNS Version=\"1.0\">\n<Enable>%9$s</Enable>\n<PrimaryDNS>%10$s</PrimaryDNS>\n<SecondaryDNS>%11$s</SecondaryDNS>\n</DNS>\n</IPAddress>",
                ipConfig.ipVersion,
                ipConfig.ipAddress,
                ipConfig.SubnetMask,
                ipConfig.Gateway,
                ipConfig.MacAddress,
                ipConfig.IPAdaptive,
                ipConfig.DHCP_Enable,
                ipConfig.DHCP_Status,
                ipConfig.DNS_Enable,
                ipConfig.DNS_PrimaryDNS,
                ipConfig.DNS_SecondaryDNS);
    }

    /**
     * Needs setDeviceIndex to have been called first, because the device is looked up in FList by
     * that index. It then registers the receiver, asks for the network list and shows the dialog
     * with a 1000 * 10 ms timeout.
     */
    @Override
    protected void initViews() {
        hostActivity = getActivity();
        deviceInfo = FList.getInstance().get(deviceIndex);
        registerResultReceiver();
        DevicesManage.getInstance().getNetcfg(deviceInfo.getDid());
        // The dialog is created once and reused for every later request.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
        timeoutHandler.postDelayed(timeoutRunnable, 1000 * 10);
    }

    /**
     * Returns the index passed to setDeviceIndex.
     */
    public int getDeviceIndex() {
        return deviceIndex;
    }

    @Override
    public void onClick(View v) {

        // The save button asks for the network list again, which leads to a fresh GET and refills
        // the form. The old timeout is removed first so that only one ten-second countdown is
        // pending.
        switch (v.getId()) {
            case R.id.frag_net_save:
                DevicesManage.getInstance().getNetcfg(deviceInfo.getDid());
                timeoutHandler.removeCallbacks(timeoutRunnable);
                loadingDialog.show();
                timeoutHandler.postDelayed(timeoutRunnable, 1000 * 10);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver field is always assigned, so this always unregisters. getActivity must
        // still return the activity it was registered on.
        if (resultReceiver != null) {
            getActivity().unregisterReceiver(resultReceiver);
        }
    }

    /**
     * Called by the host activity through ConfigSaver, and does nothing until a configuration has
     * been loaded. With wireIndex 1, the command is the request line PUT
     * /Network/Interfaces/1/IPAddress, a blank line, then the XML body; the PUT prefix is passed
     * as the tag.
     */
    @Override
    public void save() {
        if (ipConfig == null) {
            return;
        }
        copyFormToConfig();
        String cmd = PUT_INTERFACE_PREFIX + wireIndex + IP_ADDRESS_SUFFIX + "\r\n\r\n" + buildIpAddressXml();
        Log.e("put", cmd);
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), cmd, PUT_INTERFACE_PREFIX);
        // Removing the pending timeout before posting a new one stops an earlier request's
        // countdown from ending this request early.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        loadingDialog.show();
        timeoutHandler.postDelayed(timeoutRunnable, 1000 * 10);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_network, container, false);
        ipEdit = (EditText) view.findViewById(R.id.frag_dev_net_ip_et);
        maskEdit = (EditText) view.findViewById(R.id.frag_dev_net_mask_et);
        gatewayEdit = (EditText) view.findViewById(R.id.frag_dev_net_gateway_et);
        primaryDnsEdit = (EditText) view.findViewById(R.id.frag_dev_net_pridns_et);
        secondaryDnsEdit = (EditText) view.findViewById(R.id.frag_dev_net_secdns_et);
        macEdit = (EditText) view.findViewById(R.id.frag_dev_net_mac_et);
        typeSpinner = (Spinner) view.findViewById(R.id.frag_dev_net_type_sp);
        saveButton = (Button) view.findViewById(R.id.frag_net_save);
        saveButton.setOnClickListener(this);
        // Position 0 disables the address, mask and gateway fields and position 1 enables them;
        // the DNS fields stay editable in both.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    ipEdit.setEnabled(false);
                    maskEdit.setEnabled(false);
                    gatewayEdit.setEnabled(false);
                } else {
                    ipEdit.setEnabled(true);
                    maskEdit.setEnabled(true);
                    gatewayEdit.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return view;
    }

    /**
     * Must be called before initViews runs, since initViews reads deviceIndex.
     */
    public void setDeviceIndex(int index) {
        deviceIndex = index;
    }

    private static final String OK_STATUS = "ok";
    private static final String GET_INTERFACES_CMD = "GET /Network/Interfaces";
    /**
     * Request lines are built as prefix + interface number + IP_ADDRESS_SUFFIX, for example GET
     * /Network/Interfaces/1/IPAddress.
     */
    private static final String GET_INTERFACE_PREFIX = "GET /Network/Interfaces/";
    private static final String PUT_INTERFACE_PREFIX = "PUT /Network/Interfaces/";

    private static final String IP_ADDRESS_SUFFIX = "/IPAddress";
    private static final String IP_ADDRESS_TAG = "IPAddress";
    /**
     * Passed as the tag of the GET, and matched against the request URL of ResponseStatus replies.
     */
    private static final String IP_ADDRESS_PATH = "/IPAddress";
    private static final String WIRE_TYPE = "wire";
    private static final String WIRELESS_TYPE = "wireless";
    private static final String OK_RESULT = "ok";
    /**
     * Posted ten seconds after each request. It only signals a timeout if the dialog is still
     * showing, so a reply that has already dismissed the dialog cancels its effect.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog.isShowing()) {
                timeoutHandler.sendEmptyMessage(TIMEOUT_WHAT);
            }

        }
    };
}
