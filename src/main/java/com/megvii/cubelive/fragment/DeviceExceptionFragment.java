/*
 * Lets the user view and change a device's alarm actions for four exception types (HddError,
 * IilegalAccess, Brokenline, HddFull as the config fields name them), each with beep, notify and
 * mail switches. initData sends a GET over DevicesManage.cmd902 and shows a blocking dialog with a
 * 10-second timeout. The broadcast receiver parses the reply into exceptionConfig, then wires the
 * spinner and draws the first type. Each switch's on state lives only in the visibility of its
 * ImageView: showExceptionType writes the config to those views, onClick toggles them, and
 * applySelectionToConfig reads them back before the PUT is sent. The same receiver reports the PUT
 * result as a toast, while a timeout or an unsupported reply finishes the host activity.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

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
import com.megvii.cubelive.model.xmlconfig.EXCEPTION;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;

/**
 * Serves DeviceConfigActivity as a ConfigSaver. createView must run before initData,
 * because initData attaches listeners to the views found there. exceptionConfig stays null until
 * the first GET reply is parsed.
 */
public class DeviceExceptionFragment extends BaseFragment implements View.OnClickListener, DeviceConfigActivity.ConfigSaver {
    /**
     * Spinner position drawn once the config arrives; position 0 maps to the HddError fields in
     * both showExceptionType and applySelectionToConfig.
     */
    private static final int ZERO_INDEX = 0;
    private static final String GET_EXCEPTION_URL = "GET /System/Exception";
    /**
     * Matched case-sensitively with contains() against the reply's root element name to recognise
     * the GET reply.
     */
    private static final String EXCEPTION_KEY = "exception";
    private static final String PUT_EXCEPTION_URL = "PUT /System/Exception";
    /**
     * Substring checked against the requestURL of a ResponseStatus reply, so only results for this
     * endpoint produce a toast.
     */
    private static final String EXCEPTION_URL = "/System/Exception";

    private Spinner typeSpinner;
    private RelativeLayout voiceLayout, ftpLayout, emailLayout;
    private ImageView voiceIv, ftpIv, emailIv;
    private Button saveButton;
    /**
     * Position in FList of the device to configure; it must be set through setDeviceIndex before
     * initData looks the device up with it.
     */
    private int deviceIndex;
    private Dialog progressDialog;
    private DeviceInfo deviceInfo;
    private EXCEPTION exceptionConfig;
    /**
     * Filled from DeviceInfo in initData and passed to the channel picker as a string.
     */
    private int channelSize = 0;
    /**
     * One-based channel number kept as a string; the picker receives it minus one, so the default
     * "1" opens at index 0.
     */
    private String channelIndex = "1";
    /**
     * Cached in initData and used by the receiver and the timeout handler for toasts, registration
     * and finishing.
     */
    private Activity activity;

    public void setDeviceIndex(int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    /**
     * Built with the no-argument constructor, so messages are handled on the looper of the thread
     * that creates the fragment; what 0 is the only message acted on.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A timeout dismisses the dialog and also finishes the whole host activity.
            if (msg.what == 0) {
                ToastUtil.showToast(activity, getString(R.string.channel_request_timeout));
                AppHelper.dismissDialog(progressDialog);
                activity.finish();
            }
        }
    };
    // Fires the timeout message if the device has not answered while the dialog is still showing
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            // The dialog is dismissed whenever a matching reply arrives, so this check turns a
            // late run into a no-op once the device has answered.
            if (progressDialog.isShowing()) {
                timeoutHandler.sendEmptyMessage(0);
            }
        }
    };
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the GET_SET_CONFIG_BY_HTTP action is registered, so any other action falls
            // through the switch and is ignored.
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String extraData = intent.getStringExtra("http");
                    String deviceId = intent.getStringExtra("deviceId");
                    // Replies for every device share this action, so anything whose deviceId
                    // differs from this device's did is dropped before parsing.
                    if (deviceId == null || !deviceId.equals(deviceInfo.getDid()))
                        return;
                    if (!HttpResponseParser.isSuccessResponse(extraData)) {
                        AppHelper.dismissDialog(progressDialog);
                        ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                        activity.finish();
                        return;
                    }
                    String body = HttpResponseParser.extractBody(extraData);
                    String rootElement = HttpResponseParser.parseRootElementName(body);
                    // A body with no parsable root element leaves the dialog and the pending
                    // timeout in place.
                    if (rootElement == null) break;
                    // A root name containing exception is taken as the GET reply. The HTTP status
                    // must be exactly 200 and the body must parse; otherwise the unsupported toast
                    // is shown and the activity finishes.
                    if (rootElement.contains(EXCEPTION_KEY)) {
                        AppHelper.dismissDialog(progressDialog);
                        if (200 == HttpResponseParser.parseStatusCode(extraData)) {
                            LogUtil.logLong("dev_", extraData);
                            exceptionConfig = XmlConfigParser.parseException(HttpResponseParser.extractBody(extraData));
                            if (exceptionConfig == null) {
                                ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                                activity.finish();
                            } else {
                                // The listener is attached only after exceptionConfig is set, so
                                // spinner callbacks never reach showExceptionType with a null
                                // config.
                                initSpinnerListener();
                                showExceptionType(ZERO_INDEX);
                            }
                        } else {
                            ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                            activity.finish();
                        }
                    } else if (rootElement.contains("ResponseStatus")) {
                        AppHelper.dismissDialog(progressDialog);
                        RESPONSESTATUS response = XmlConfigParser.parseResponseStatus(HttpResponseParser.extractBody(extraData));
                        if (response.requestURL.contains(EXCEPTION_URL)) {
                            if ("0".equals(response.statusCode)) {
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                            } else {
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                            }
                        }
                    }
                    break;
            }
        }
    };
    private void initSpinnerListener(){
        // Each selection redraws the switches from exceptionConfig, so toggles made on one type
        // and not saved are discarded when another type is picked.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showExceptionType(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    /**
     * Registered on the host activity in initData and removed in onDestroy; the two calls must
     * stay paired.
     */
    private void registerConfigReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        activity.registerReceiver(configReceiver, intentFilter);
    }

    @Override
    public void save() {
        // Opens the channel picker with request code 1, which onActivityResult matches; e.g.
        // channelIndex "3" is sent as index 2.
        Intent intent = new Intent(activity, HVRChannelsActivity.class);
        intent.putExtra("channelSize", "" + channelSize);
        intent.putExtra("index", Integer.parseInt(channelIndex) - 1);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 1 and a non-null Intent are read.
        if (requestCode == 1) {
            if (data != null) {
                Bundle bl = data.getExtras();
                Integer tempIndex = (Integer) bl.get("channel");
                // Only positive channel numbers are accepted, so 0 or a negative value keeps the
                // current index. Example: a returned 4 turns channelIndex into "4".
                if (0 < tempIndex) {
                    if (!channelIndex.equals("" + tempIndex)) {
                        channelIndex = "" + tempIndex;
                    }
                }
            }
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views here; listeners, the receiver and the first request are set up later
        // in initData.
        View view = inflater.inflate(R.layout.fragment_set_exception, container, false);
        typeSpinner = (Spinner) view.findViewById(R.id.dev_exce_type);
        voiceLayout = (RelativeLayout) view.findViewById(R.id.dev_exce_voice_layout);
        ftpLayout = (RelativeLayout) view.findViewById(R.id.dev_exce_ftp_layout);
        emailLayout = (RelativeLayout) view.findViewById(R.id.dev_exce_email_layout);
        voiceIv = (ImageView) view.findViewById(R.id.dev_exce_voice_iv);
        ftpIv = (ImageView) view.findViewById(R.id.dev_exce_ftp_iv);
        emailIv = (ImageView) view.findViewById(R.id.dev_exce_email_iv);
        saveButton = (Button) view.findViewById(R.id.dev_exce_save);
        return view;
    }

    // Shows the switches of the selected exception type; the mail option is hidden for broken line
    private void showExceptionType(int index) {
        // Everything is reset first so that switches and the hidden mail row of the previously
        // shown type do not carry over.
        voiceIv.setVisibility(View.GONE);
        ftpIv.setVisibility(View.GONE);
        emailIv.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
        // Position 1 reads the IilegalAccess fields, 2 Brokenline, 3 HddFull, and any other
        // position, including 0, HddError. Only the exact string "true" turns a switch on, so null
        // or "TRUE" shows it off.
        if (1 == index) {
            if ("true".equals(exceptionConfig.IilegalAccess_BeepAlert)) {
                voiceIv.setVisibility(View.VISIBLE);
            }
            if ("true".equals(exceptionConfig.IilegalAccess_Notify)) {
                ftpIv.setVisibility(View.VISIBLE);
            }
            if ("true".equals(exceptionConfig.IilegalAccess_Mail)) {
                emailIv.setVisibility(View.VISIBLE);
            }
        } else if (2 == index) {
            if ("true".equals(exceptionConfig.Brokenline_BeepAlert)) {
                voiceIv.setVisibility(View.VISIBLE);
            }
            if ("true".equals(exceptionConfig.Brokenline_Notify)) {
                ftpIv.setVisibility(View.VISIBLE);
            }
            if ("true".equals(exceptionConfig.Brokenline_Mail)) {
                emailIv.setVisibility(View.VISIBLE);
            }
            // For Brokenline the mail icon still follows the config, but its row is hidden, so the
            // user cannot toggle it.
            emailLayout.setVisibility(View.GONE);
        } else if (3 == index) {
            if ("true".equals(exceptionConfig.HddFull_BeepAlert)) {
                voiceIv.setVisibility(View.VISIBLE);
            }
            if ("true".equals(exceptionConfig.HddFull_Notify)) {
                ftpIv.setVisibility(View.VISIBLE);
            }
            if ("true".equals(exceptionConfig.HddFull_Mail)) {
                emailIv.setVisibility(View.VISIBLE);
            }
        } else {
            if ("true".equals(exceptionConfig.HddError_BeepAlert)) {
                voiceIv.setVisibility(View.VISIBLE);
            }
            if ("true".equals(exceptionConfig.HddError_Notify)) {
                ftpIv.setVisibility(View.VISIBLE);
            }
            if ("true".equals(exceptionConfig.HddError_Mail)) {
                emailIv.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void initData() {
        activity = getActivity();
        voiceLayout.setOnClickListener(this);
        ftpLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // The receiver is registered before the GET is sent, so the reply cannot arrive
        // unobserved.
        registerConfigReceiver();
        // deviceIndex must be valid for FList here; the device's did addresses the outgoing
        // command and filters incoming broadcasts.
        deviceInfo = FList.getInstance().get(deviceIndex);
        channelSize = deviceInfo.getChannelSize();
        // The GET request text is passed as both the request and the key argument.
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), GET_EXCEPTION_URL, GET_EXCEPTION_URL);
        // The dialog is built once and reused for the save request; it cannot be cancelled, so the
        // user waits for a reply or the timeout.
        if (null == progressDialog) {
            progressDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            progressDialog.setContentView(R.layout.dialog_layout);
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        // Ten seconds (10000 ms) after showing, timeoutRunnable checks whether the dialog is still
        // up.
        timeoutHandler.postDelayed(timeoutRunnable, 10000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dev_exce_voice_layout:
                // Each row toggles its icon's visibility, which is the only place the on/off state
                // is kept until save.
                if (voiceIv.getVisibility() == View.VISIBLE) {
                    voiceIv.setVisibility(View.GONE);
                } else {
                    voiceIv.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.dev_exce_ftp_layout:
                if (ftpIv.getVisibility() == View.VISIBLE) {
                    ftpIv.setVisibility(View.GONE);
                } else {
                    ftpIv.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.dev_exce_email_layout:
                if (emailIv.getVisibility() == View.VISIBLE) {
                    emailIv.setVisibility(View.GONE);
                } else {
                    emailIv.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.dev_exce_save:
                applySelectionToConfig();
                // The request is the request line, an empty line (two CRLF pairs), then the XML
                // built from the whole config and the selected spinner position.
                String exceptionXml="PUT /System/Exception"+"\r\n"+"\r\n"+PutXMLString.getExceptionXml(exceptionConfig,typeSpinner.getSelectedItemPosition());
                DevicesManage.getInstance().cmd902(deviceInfo.getDid(),exceptionXml,PUT_EXCEPTION_URL);
                progressDialog.show();
                // Any earlier pending timeout is removed before reposting, so the save has a
                // single fresh 10-second timeout.
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, 10000);
                break;
        }
    }

    @Override
    public void onDestroy() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.removeMessages(0);
        AppHelper.dismissDialog(progressDialog);
        super.onDestroy();
        // configReceiver is set at field initialisation and never reassigned, so this always
        // unregisters, relying on initData having registered it.
        if (configReceiver != null) {
            getActivity().unregisterReceiver(configReceiver);
        }
    }

    // Writes the current switch states back into the config of the selected exception type
    private void applySelectionToConfig(){
        // Uses the same position mapping as showExceptionType: 0 HddError, 1 IilegalAccess, 2
        // Brokenline, 3 HddFull; any other position changes nothing. Example: at position 3 with
        // only the beep icon visible, HddFull_BeepAlert becomes "true" and HddFull_Notify and
        // HddFull_Mail become "false".
        int index=typeSpinner.getSelectedItemPosition();
        if(index==0){
            if (voiceIv.getVisibility() == View.VISIBLE) {
                exceptionConfig.HddError_BeepAlert="true";
            }else{
                exceptionConfig.HddError_BeepAlert="false";
            }
            if (ftpIv.getVisibility() == View.VISIBLE) {
                exceptionConfig.HddError_Notify="true";
            }else{
                exceptionConfig.HddError_Notify="false";
            }
            if (emailIv.getVisibility() == View.VISIBLE) {
                exceptionConfig.HddError_Mail="true";
            }else{
                exceptionConfig.HddError_Mail="false";
            }
        }else if(index==1){
            if (voiceIv.getVisibility() == View.VISIBLE) {
                exceptionConfig.IilegalAccess_BeepAlert="true";
            }else{
                exceptionConfig.IilegalAccess_BeepAlert="false";
            }
            if (ftpIv.getVisibility() == View.VISIBLE) {
                exceptionConfig.IilegalAccess_Notify="true";
            }else{
                exceptionConfig.IilegalAccess_Notify="false";
            }
            if (emailIv.getVisibility() == View.VISIBLE) {
                exceptionConfig.IilegalAccess_Mail="true";
            }else{
                exceptionConfig.IilegalAccess_Mail="false";
            }
        }else if(index==2){
            if (voiceIv.getVisibility() == View.VISIBLE) {
                exceptionConfig.Brokenline_BeepAlert="true";
            }else{
                exceptionConfig.Brokenline_BeepAlert="false";
            }
            if (ftpIv.getVisibility() == View.VISIBLE) {
                exceptionConfig.Brokenline_Notify="true";
            }else{
                exceptionConfig.Brokenline_Notify="false";
            }
            // For Brokenline the mail row is hidden, so this copies back whatever visibility
            // showExceptionType set from the stored value.
            if (emailIv.getVisibility() == View.VISIBLE) {
                exceptionConfig.Brokenline_Mail="true";
            }else{
                exceptionConfig.Brokenline_Mail="false";
            }
        }else if(index==3){
            if (voiceIv.getVisibility() == View.VISIBLE) {
                exceptionConfig.HddFull_BeepAlert="true";
            }else{
                exceptionConfig.HddFull_BeepAlert="false";
            }
            if (ftpIv.getVisibility() == View.VISIBLE) {
                exceptionConfig.HddFull_Notify="true";
            }else{
                exceptionConfig.HddFull_Notify="false";
            }
            if (emailIv.getVisibility() == View.VISIBLE) {
                exceptionConfig.HddFull_Mail="true";
            }else{
                exceptionConfig.HddFull_Mail="false";
            }
        }
    }
}
