/*
 * Loads and edits the OSD settings of one device channel: the name text, the name and time
 * positions, and whether each is shown. initViews registers the receiver and sends a GET for
 * /Pictures/<channel>/OSD, and the XML reply fills the form. The apply button checks the form and
 * sends a PUT with an OSD body; a ResponseStatus reply for an /OSD URL reports the result. save
 * opens a channel picker, whose result changes channelIndex and reloads the form. Each request
 * shows a non-cancelable dialog with a ten-second timeout that shows a toast and closes the host
 * activity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.activity.HVRChannelsActivity;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.OSD;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.view.SwitchButton;

public class DeviceOSDFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DeviceConfigActivity.ConfigSaver {
    /**
     * Tag passed with GET requests. Replies are told apart by their root element name; the tag
     * extra is read but its value is not used.
     */
    private static final String GET_OSD_CMD_PREFIX = "GET /Pictures/1/OSD";
    private static final String OSD_TAG = "OSD";
    private static final int TIMEOUT_WHAT = 0;
    private static final String PUT_OSD_CMD = "PUT /Pictures/1/OSD";
    private static final String OSD_PATH_SUFFIX = "/OSD";
    private EditText nameEdit, nameXEdit, nameYEdit, timeXEdit, timeYEdit;
    private Button applyButton;
    private SwitchButton nameSwitch, timeSwitch;
    private Dialog progressDialog;
    /**
     * channelSize comes from the device info and is handed to the channel picker; it stays 0 until
     * initViews runs.
     */
    private int deviceIndex, channelSize = 0;
    /**
     * One-based channel number kept as text and placed directly into the request path; it starts
     * at channel 1.
     */
    private String channelIndex = "1";
    private DeviceInfo deviceInfo;
    private Activity hostActivity;
    /**
     * Unlike the network screen, a timeout here also finishes the host activity.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIMEOUT_WHAT:
                    ToastUtil.showToast(hostActivity, getString(R.string.channel_request_timeout));
                    AppHelper.dismissDialog(progressDialog);
                    hostActivity.finish();
                    break;
            }
        }
    };
    /**
     * Handles HTTP config replies: either the OSD GET result or the status of an OSD PUT.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String http = intent.getStringExtra("http");
                    intent.getStringExtra("tag");
                    String responseDeviceID = intent.getStringExtra("deviceId");
                    // Replies with no device id, or for another device, are dropped, so they never
                    // change this form.
                    if (responseDeviceID == null) {
                        return;
                    }
                    if (!responseDeviceID.equals(deviceInfo.getDid())) {
                        return;
                    }
                    if (!HttpResponseParser.isSuccessResponse(http)) {
                        AppHelper.dismissDialog(progressDialog);
                        ToastUtil.showToast(hostActivity, getString(R.string.mirror_toast_unsupport));
                        hostActivity.finish();
                        return;
                    }
                    // The body is parsed separately from the raw reply, and its root name chooses
                    // between the OSD data and a PUT status.
                    String xml = HttpResponseParser.extractBody(http);
                    String rootName = HttpResponseParser.parseRootElementName(xml);
                    if (rootName == null) {
                        return;
                    }
                    // A reply with an OSD root is the GET result. Numbers are appended to an empty
                    // string to show them as text. Each switch is set to the reported value, which
                    // matters when reloading after a channel change.
                    if (rootName.contains(OSD_TAG)) {
                        AppHelper.dismissDialog(progressDialog);
                        OSD osd = XmlConfigParser.parseOsd(xml);
                        if (osd != null) {
                            nameEdit.setText(osd.displayName.name + "");
                            nameXEdit.setText(osd.displayName.posX + "");
                            nameYEdit.setText(osd.displayName.posY + "");
                            nameSwitch.setChecked("true".equals(osd.displayName.enable));
                            timeXEdit.setText(osd.displayTime.posX + "");
                            timeYEdit.setText(osd.displayTime.posY + "");
                            timeSwitch.setChecked("true".equals(osd.displayTime.enable));
                        } else {
                            ToastUtil.showToast(hostActivity, getString(R.string.mirror_toast_unsupport));
                            hostActivity.finish();
                        }
                    } else if (rootName.contains("ResponseStatus")) {
                        RESPONSESTATUS response = XmlConfigParser.parseResponseStatus(xml);
                        // Only status replies whose request URL contains /OSD are handled; any
                        // other reply returns early and leaves the dialog open.
                        if (!response.requestURL.contains(OSD_PATH_SUFFIX)) {
                            return;
                        }
                        AppHelper.dismissDialog(progressDialog);
                        // Status code "0" means the change was accepted; any other code shows the
                        // failure toast.
                        if ("0".equals(response.statusCode)) {
                            ToastUtil.showToast(hostActivity, getString(R.string.device_liveview_modify_success));
                        } else
                            ToastUtil.showToast(hostActivity, getString(R.string.device_liveview_modify_fail));
                    }
                    break;
            }
        }
    };

    /**
     * Checks the form and sends the PUT for the current channel. An empty coordinate field counts
     * as 0. Each limit is inclusive: nameX 703 is sent, while 704 shows the parameter error toast.
     * The first failing check stops the method, so nothing is sent and no dialog is shown.
     */
    private void applyOsdSettings() {
        String nameEnable = nameSwitch.isChecked() ? "true" : "false";
        String timeEnable = timeSwitch.isChecked() ? "true" : "false";
        int nameX = 0;
        if (nameXEdit.getText().toString().length() != 0) {
            nameX = Integer.parseInt(nameXEdit.getText().toString());
        }
        int nameY = 0;
        if (nameYEdit.getText().toString().length() != 0) {
            nameY = Integer.parseInt(nameYEdit.getText().toString());
        }
        int timeX = 0;
        if (timeXEdit.getText().toString().length() != 0) {
            timeX = Integer.parseInt(timeXEdit.getText().toString());
        }
        int timeY = 0;
        if (timeYEdit.getText().toString().length() != 0) {
            timeY = Integer.parseInt(timeYEdit.getText().toString());
        }
        // positions must stay inside the device's OSD area
        if (nameX > 703) {
            ToastUtil.showToast(hostActivity, getString(R.string.common_param_error));
            return;
        }
        if (nameY > 505) {
            ToastUtil.showToast(hostActivity, getString(R.string.common_param_error));
            return;
        }
        if (timeX > 703) {
            ToastUtil.showToast(hostActivity, getString(R.string.common_param_error));
            return;
        }
        if (timeY > 505) {
            ToastUtil.showToast(hostActivity, getString(R.string.common_param_error));
            return;
        }
        // The limit of 10 characters applies to the trimmed text, while the XML body gets the text
        // as typed.
        if (nameEdit.getText().toString().trim().length() > 10) {
            ToastUtil.showToast(hostActivity, getString(R.string.osd_name_too_long));
            return;
        }
        // For channel 3 the command is PUT /Pictures/3/OSD, a blank line and the XML body; the
        // fixed PUT_OSD_CMD is only passed as the tag.
        String cmd = "PUT /Pictures/" + channelIndex + OSD_PATH_SUFFIX + "\r\n\r\n" + buildOsdXml(nameEnable, nameX, nameY,
                nameEdit.getText().toString(), timeEnable, timeX, timeY);
        LogUtil.logError("dev_", cmd);
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), cmd, PUT_OSD_CMD);
        progressDialog.show();
        // Clearing the pending timeout first leaves only the countdown for this PUT.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
    }

    /**
     * Registers the receiver for HTTP config replies on the host activity. It needs hostActivity
     * to be set, and must run before the first GET so the reply is not missed.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        hostActivity.registerReceiver(resultReceiver, filter);
    }

    /**
     * Needs createView to have run, since listeners are attached to its views, and setDeviceIndex
     * to have been called. It sends the first GET for channel 1 and starts the timeout.
     */
    @Override
    protected void initViews() {
        hostActivity = getActivity();
        applyButton.setOnClickListener(this);
        nameSwitch.setOnCheckedChangeListener(this);
        timeSwitch.setOnCheckedChangeListener(this);
        registerResultReceiver();
        deviceInfo = FList.getInstance().get(deviceIndex);
        channelSize = deviceInfo.getChannelSize();
        String cmd = "GET /Pictures/" + channelIndex + OSD_PATH_SUFFIX;
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), cmd, GET_OSD_CMD_PREFIX);
        if (progressDialog == null) {
            progressDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            progressDialog.setContentView(R.layout.dialog_layout);
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
    }

    /**
     * Toggling a switch does nothing right away; its state is read only when the form is applied.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_dev_osd_apply:
                applyOsdSettings();
                break;
        }
    }

    /**
     * Handles the channel picker result, request code 1. The returned value is used as a one-based
     * channel: if the picker returns 3 while channelIndex is "1", channelIndex becomes "3" and GET
     * /Pictures/3/OSD is sent. A value of 0 or less, or the same channel, sends nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && data != null) {
            int position = (Integer) data.getExtras().get("channel");
            if (position > 0 && !channelIndex.equals(position + "")) {
                channelIndex = position + "";
                String cmd = "GET /Pictures/" + channelIndex + OSD_PATH_SUFFIX;
                DevicesManage.getInstance().cmd902(deviceInfo.getDid(), cmd, GET_OSD_CMD_PREFIX);
                progressDialog.show();
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
            }
        }
    }

    /**
     * Posted ten seconds after each request. It only signals a timeout while the dialog is still
     * showing, so a reply that has already dismissed the dialog cancels its effect.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog.isShowing()) {
                timeoutHandler.sendEmptyMessage(TIMEOUT_WHAT);
            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver field is always assigned, so this always unregisters from the activity it
        // was registered on, which must still be attached.
        if (resultReceiver != null) {
            getActivity().unregisterReceiver(resultReceiver);
        }
    }

    /**
     * Called by the host through ConfigSaver; here it opens the channel picker rather than writing
     * settings. The picker gets the channel count as a string and a zero-based index, so
     * channelIndex "1" is passed as 0.
     */
    @Override
    public void save() {
        Intent intent = new Intent(hostActivity, HVRChannelsActivity.class);
        intent.putExtra("channelSize", channelSize + "");
        intent.putExtra("index", Integer.parseInt(channelIndex) - 1);
        startActivityForResult(intent, 1);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dev_osd, container, false);
        nameEdit = (EditText) view.findViewById(R.id.frag_dev_osd_name);
        nameXEdit = (EditText) view.findViewById(R.id.frag_dev_osd_namex);
        nameYEdit = (EditText) view.findViewById(R.id.frag_dev_osd_namey);
        timeXEdit = (EditText) view.findViewById(R.id.frag_dev_osd_timex);
        timeYEdit = (EditText) view.findViewById(R.id.frag_dev_osd_timey);
        applyButton = (Button) view.findViewById(R.id.frag_dev_osd_apply);
        nameSwitch = (SwitchButton) view.findViewById(R.id.frag_dev_osd_name_enable);
        timeSwitch = (SwitchButton) view.findViewById(R.id.frag_dev_osd_time_enable);
        return view;
    }

    public void setDeviceIndex(int index) {
        deviceIndex = index;
    }

    /**
     * Fills the seven placeholders in order. The coordinate placeholders %2$d, %3$d, %6$d and %7$d
     * need whole-number arguments, or String.format throws.
     */
    private String buildOsdXml(String nameEnable, int nameX, int nameY,
                               String name, String timeEnable, int timeX, int timeY) {
        return String.format("<OSD Version=\"1.0\">\n<DisplayName Version=\"1.0\">\n   <Enable>%1$s</Enable>\n   <PosX>%2$d</PosX>\n   <PosY>%3$d</PosY>\n   <Name>%4$s</Name>\n</DisplayName>\n<DisplayTime Version=\"1.0\">\n   <Enable>%5$s</Enable>\n   <PosX>%6$d</PosX>\n   <PosY>%7$d</PosY>\n   </DisplayTime>\n   </OSD>\n",
                HttpResponseParser.nullToEmpty(nameEnable),
                HttpResponseParser.nonNegative(nameX),
                HttpResponseParser.nonNegative(nameY),
                HttpResponseParser.nullToEmpty(name),
                HttpResponseParser.nullToEmpty(timeEnable),
                HttpResponseParser.nonNegative(timeX),
                HttpResponseParser.nonNegative(timeY));
    }
}
