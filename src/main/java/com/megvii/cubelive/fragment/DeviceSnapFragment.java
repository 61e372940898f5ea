/*
 * Loads a device's timed-capture settings into two interval fields and two enable spinners, and
 * writes them back when Save is pressed. initViews finds the device, registers configReceiver,
 * sends the GET command through DevicesManage.cmd902 and shows a loading dialog. The reply comes
 * back as a broadcast. It is filtered by device id, parsed into captureConfig and copied into the
 * views by showCaptureConfig. saveCaptureConfig validates the fields, writes them into that same
 * captureConfig and sends the PUT command. The ResponseStatus reply then shows a success or
 * failure toast, and a ten-second timer dismisses the dialog if no reply arrives.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.CAPTURE;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;

/**
 * 设备中心-设置-定时抓拍
 */
public class DeviceSnapFragment extends BaseFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

    private Button saveButton;
    private Spinner sdSpinner, ftpSpinner;
    private EditText sdIntervalEdit, ftpIntervalEdit;
    /**
     * Message code that timeoutRunnable sends to timeoutHandler. It is the only case the handler
     * acts on.
     */
    private static final int TIMEOUT_WHAT = 0;

    private Dialog loadingDialog;

    //定时抓拍配置
    private static final String TIMED_CAPTURE_CONFIG_KEY = "TimedCaptureConfig";
    /**
     * Sent both as the request and as its tag. The reply is recognised by its body root element,
     * not by this tag.
     */
    private static final String GET_CAPTURE_CMD = "GET /Snapshot/TimedCaptureCfg";
    private static final String PUT_CAPTURE_CMD = "PUT /Snapshot/TimedCaptureCfg";
    /**
     * Matched by substring against a ResponseStatus requestURL, so that only replies to this
     * fragment's save produce a toast here.
     */
    private static final String CAPTURE_CFG_PATH = "/Snapshot/TimedCaptureCfg";

    private DeviceInfo device;
    /**
     * Index into FList. It must be set through setPosition before initViews runs, because
     * initViews reads it to find the device.
     */
    private int position;

    private Activity activity;

    /**
     * Stays null until a GET reply with status 200 parses. saveCaptureConfig then edits it in place
     * and passes it to PutXMLString.getCaptureXml to build the PUT body.
     */
    private CAPTURE captureConfig;

    /**
     * Handles every GET_SET_CONFIG_BY_HTTP broadcast while the fragment is alive. It works out
     * from the reply's root element whether the reply answers the load or the save.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String http = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");

                    String deviceId = intent.getStringExtra("deviceId");
                    // A broadcast without a deviceId is still processed. Only a reply that names
                    // another device is dropped.
                    if (deviceId != null && !deviceId.equals(device.getDid()))
                        return;


                    // A reply that is not a success closes the dialog, shows an "unsupported"
                    // toast and finishes the host activity.
                    if (!HttpResponseParser.isSuccessResponse(http)) {
                        AppHelper.dismissDialog(loadingDialog);
                        ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                        activity.finish();
                        return;
                    }

                    String bodyString = HttpResponseParser.extractBody(http);
                    // The name of the XML body's root element decides which request this reply
                    // answers. A body with no root element is ignored.
                    String rootElement = HttpResponseParser.parseRootElementName(bodyString);
                    if (rootElement == null) {
                        return;
                    }

                    // This is a substring match. Any root element name containing
                    // TimedCaptureConfig is treated as the answer to the GET.
                    if (rootElement.contains(TIMED_CAPTURE_CONFIG_KEY)) {
                        //定时抓拍
                        AppHelper.dismissDialog(loadingDialog);
                        // The parsed status code must also be 200. Any other code is treated as
                        // unsupported and closes the screen.
                        if (200 == HttpResponseParser.parseStatusCode(http)) {
                            captureConfig = XmlConfigParser.parseTimedCapture(bodyString);
                            if (captureConfig == null) {
                                ToastUtil.showToast(activity,getString(R.string.common_param_error));
                                activity.finish();
                                return;
                            } else {
                                showCaptureConfig();
                            }

                        } else {
                            ToastUtil.showToast(activity,getString(R.string.mirror_toast_unsupport));
                            activity.finish();
                            return;
                        }
                    } else if (rootElement.contains("ResponseStatus")) {
                        AppHelper.dismissDialog(loadingDialog);
                        //设置
                        RESPONSESTATUS response = XmlConfigParser.parseResponseStatus(bodyString);
                        // A ResponseStatus for another path still dismisses the dialog, but shows
                        // no toast.
                        if (response.requestURL.contains(CAPTURE_CFG_PATH)) {
                            // The device reports an accepted change with statusCode "0". Anything
                            // else, null included, shows the failure toast.
                            if ("0".equals(response.statusCode)) {
                                ToastUtil.showToast(activity,getString(R.string.device_liveview_modify_success));
                            } else {
                                ToastUtil.showToast(activity,getString(R.string.device_liveview_modify_fail));
                            }
                        }
                    }
                    break;
            }
        }
    };

    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIMEOUT_WHAT:
                    ToastUtil.showToast(activity, getString(R.string.channel_request_timeout));
                    AppHelper.dismissDialog(loadingDialog);
                    break;
            }
        }

    };

    //超时操作
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The timeout only fires while the dialog is still showing. If a reply has already
            // dismissed it, the late timer does nothing.
            if (loadingDialog.isShowing()) {
                timeoutHandler.sendEmptyMessage(TIMEOUT_WHAT);
            }
        }
    };

    /**
     * Copies captureConfig into the form. The enable flag maps to spinner position 0 only for the
     * exact string "true"; "TRUE", null or anything else selects position 1.
     */
    private void showCaptureConfig() {
        sdIntervalEdit.setText(captureConfig.TimedCaptureSD_TimeInterval);
        ftpIntervalEdit.setText(captureConfig.TimedCaptureFTP_TimeInterval);
        if ("true".equals(captureConfig.TimedCaptureSD_Enable)) {
            sdSpinner.setSelection(0);
        } else {
            sdSpinner.setSelection(1);
        }
        if ("true".equals(captureConfig.TimedCaptureFTP_Enable)) {
            ftpSpinner.setSelection(0);
        } else {
            ftpSpinner.setSelection(1);
        }
    }

    private void saveCaptureConfig() {
        // Saving is refused until a configuration has been loaded, because the PUT body is built
        // from captureConfig.
        if(captureConfig== null){
            ToastUtil.showToast(activity,getString(R.string.mirror_toast_unsupport));
            return;
        }
        if(sdIntervalEdit.getText().toString().trim().length() == 0 || ftpIntervalEdit.getText().toString().trim().length() == 0){
            ToastUtil.showToast(activity,getString(R.string.common_param_error));
            return;
        }

        // Both intervals must lie between 5 and 86400 inclusive. For example, "4" is rejected,
        // while "5" and "86400" pass.
        try {
            if(Integer.parseInt(sdIntervalEdit.getText().toString().trim()) > 86400 || Integer.parseInt(sdIntervalEdit.getText().toString().trim()) < 5 || Integer.parseInt(ftpIntervalEdit.getText().toString().trim()) > 86400 || Integer.parseInt(ftpIntervalEdit.getText().toString().trim()) < 5 ){
                ToastUtil.showToast(activity,getString(R.string.common_param_error));
                return;
            }
        } catch (NumberFormatException e) {
            ToastUtil.showToast(activity,getString(R.string.common_param_error));
            return;
        }

        captureConfig.TimedCaptureSD_TimeInterval = sdIntervalEdit.getText().toString().trim();
        captureConfig.TimedCaptureFTP_TimeInterval = ftpIntervalEdit.getText().toString().trim();

        // This mirrors showCaptureConfig: position 0 writes "true" and any other position writes
        // "false".
        if(sdSpinner.getSelectedItemPosition() == 0){
            captureConfig.TimedCaptureSD_Enable = "true";
        }else {
            captureConfig.TimedCaptureSD_Enable = "false";
        }

        if(ftpSpinner.getSelectedItemPosition() == 0){
            captureConfig.TimedCaptureFTP_Enable = "true";
        }else {
            captureConfig.TimedCaptureFTP_Enable = "false";
        }


        // The command is built like an HTTP message: the request line, an empty line, then the XML
        // body.
        String xmlStr = PUT_CAPTURE_CMD + "\r\n" + "\r\n"
                + PutXMLString.getCaptureXml(captureConfig);

        DevicesManage.getInstance().cmd902(device.getDid(),xmlStr,PUT_CAPTURE_CMD);

        loadingDialog.show();
        // Clears any pending timer first, so that repeated saves leave only one ten-second timeout
        // running.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
    }

    private void registerConfigReceiver() {
        IntentFilter filger = new IntentFilter();
        filger.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // From Android 13 the call takes an export flag. RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(this.configReceiver, filger, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(this.configReceiver, filger);
        }
    }

    @Override
    protected void initViews() {
        // The activity is stored first, because the receiver, the dialog and the toasts all use
        // it.
        activity = getActivity();
        registerConfigReceiver();

        device = FList.getInstance().get(position);

        saveButton.setOnClickListener(this);

        // The GET is sent before the dialog exists. This is harmless, because broadcasts are
        // delivered on the main thread only after initViews returns.
        DevicesManage.getInstance().cmd902(device.getDid(),GET_CAPTURE_CMD,GET_CAPTURE_CMD);

        // The dialog is built once and reused by every later save. It cannot be cancelled, so only
        // a reply or the timeout closes it.
        if(loadingDialog == null){
            loadingDialog = new Dialog(activity,R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }

        loadingDialog.show();
        timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.frag_snap_save:
                saveCaptureConfig();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // configReceiver is assigned at its declaration, so this always unregisters. It relies on
        // the activity still being attached.
        if (configReceiver != null) {
            getActivity().unregisterReceiver(configReceiver);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_snap, container, false);
        sdSpinner = (Spinner) view.findViewById(R.id.dev_snap_sd_sp);
        ftpSpinner = (Spinner) view.findViewById(R.id.dev_snap_ftp_sp);
        sdIntervalEdit = (EditText) view.findViewById(R.id.frag_snap_sd_et);
        ftpIntervalEdit = (EditText) view.findViewById(R.id.frag_snap_ftp_et);
         saveButton = (Button) view.findViewById(R.id.frag_snap_save);
        return view;
    }

    /**
     * 设置设备的position，作为与基类的初始化参数
     *
     * @param position
     */
    public void setPosition(int position) {
        // Must be called before the fragment's views are initialised.
        this.position = position;
    }
}
