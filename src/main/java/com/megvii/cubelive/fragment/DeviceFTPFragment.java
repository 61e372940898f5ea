/*
 * Edits a device's FTP upload settings through request and reply messages. initViews registers
 * configReceiver, sends a GET for /Network/FTP and shows loadingDialog; the broadcast reply is
 * parsed into ftpConfig and shown by showFtpConfig. Apply and save() copy the form back into
 * ftpConfig with applyFormToConfig, serialize it with buildFtpXml and send a PUT, while the test
 * button sends a PUT to /System/SendTestFTP. PUT replies are ResponseStatus bodies, routed by
 * request URL to close the matching dialog. createView must run before initViews, and each request
 * arms a 10-second timeout.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.FTP;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;

public class DeviceFTPFragment extends BaseFragment implements View.OnClickListener, DeviceConfigActivity.ConfigSaver {
    /**
     * The GET and test requests have no body, and the request line is also passed as cmd902's
     * third argument; PUT_FTP_REQUEST is followed by the XML body.
     */
    private static final String GET_FTP_REQUEST = "GET /Network/FTP";
    private static final String PUT_FTP_REQUEST = "PUT /Network/FTP";
    private static final String PUT_SEND_TEST_FTP_REQUEST = "PUT /System/SendTestFTP";
    /**
     * These substrings are matched against a ResponseStatus requestURL to tell an apply reply from
     * a test reply; FTP_TYPE is matched against the reply's root element name instead.
     */
    private static final String SEND_TEST_FTP_PATH = "/System/SendTestFTP";
    private static final String FTP_URL_PATH = "/Network/FTP";
    private static final String FTP_TYPE = "FTP";
    /**
     * The three dialogs share one layout, and which one is showing tells timeoutHandler which
     * request timed out.
     */
    private Dialog loadingDialog;
    private Dialog testDialog;
    private Dialog applyDialog;
    private Activity ownerActivity;
    private int deviceIndex;
    private DeviceInfo deviceInfo;
    private boolean[] enableOptions = new boolean[]{true, false};
    /**
     * These serve both as the Message.what of a timeout and as spinner positions. Position 0 means
     * enabled, Passive or mask 01, and position 1 means disabled, Active or mask 10.
     */
    private static final int FLAG_NONE = 0;
    private static final int FLAG_ONE = 1;
    /**
     * Assigned only by configReceiver from an FTP reply; applyFormToConfig, buildFtpXml and the
     * password watcher read or write it after that.
     */
    private FTP ftpConfig;
    private Spinner setSpinner,modelSpinner,contentSpinner;
    private EditText portEdit,serverEdit,userNameEdit,pwdEdit,fileEdit;
    private TextView statusText;
    private Button testButton, applyButton;
    private LinearLayout controlLayout;


    private Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // On a timeout, the dialogs are checked in the order loading, apply, test, and only
            // the first one showing is closed. A timed-out initial load also finishes the host
            // activity, because no config was ever loaded into the form.
            if ( msg.what == FLAG_NONE ){
                ToastUtil.showToast(ownerActivity,
                        getString(R.string.channel_request_timeout));
                if (loadingDialog.isShowing()) {
                    AppHelper.dismissDialog(loadingDialog);
                    ownerActivity.finish();
                }else if (applyDialog.isShowing()){
                    AppHelper.dismissDialog(applyDialog);
                }else if (testDialog.isShowing()){
                    AppHelper.dismissDialog(testDialog);
                }
            }
        }
    };



    /**
     * Registers configReceiver on the host activity for the GET_SET_CONFIG_BY_HTTP action;
     * onDestroy is the matching unregister.
     */
    private void registerConfigReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        ownerActivity.registerReceiver(configReceiver, intentFilter);
    }


    /**
     * Serializes ftpConfig as the PUT body. enable prints as true or false through %s, and the
     * other fields are inserted with XML special characters escaped, so a null field prints as the
     * text null.
     */
    private String buildFtpXml() {
        // The password element is only sent when a password was entered
        String pwd = "";
        if(ftpConfig.pwd != null && ftpConfig.pwd.length() > 0){
            pwd = String.format("<Password>%1$s</Password>", DeviceEmailFragment.escapeXml(ftpConfig.pwd));
        }
        return String.format("<FTP Version=\"1.0\" xmlns=\"http://www.vendor.example/ver10/XMLSchema\">\n    <Enable>%1$s</Enable>\n    <UserName>%2$s</UserName>\n",
                ftpConfig.enable, DeviceEmailFragment.escapeXml(ftpConfig.userName))
                + pwd
                + String.format("    <IPAddress>%1$s</IPAddress>\n    <Port>%2$s</Port>\n    <TransferContentTypeMask>%3$s</TransferContentTypeMask>\n    <FTPMode>%4$s</FTPMode>\n    <StorageDirectory>%5$s</StorageDirectory>\n    <Status>%6$s</Status>\n</FTP>\n",
                DeviceEmailFragment.escapeXml(ftpConfig.server), DeviceEmailFragment.escapeXml(ftpConfig.port),
                ftpConfig.contentMask, ftpConfig.mode,
                DeviceEmailFragment.escapeXml(ftpConfig.file), DeviceEmailFragment.escapeXml(ftpConfig.status));
    }



    @Override
    protected void initViews() {
        // The receiver is registered before the GET is sent so the reply has a listener, and
        // deviceInfo is looked up from deviceIndex before its did is used.
        ownerActivity = getActivity();
        registerConfigReceiver();
        deviceInfo = FList.getInstance().get(deviceIndex);
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), GET_FTP_REQUEST, GET_FTP_REQUEST);
        // Dialogs are created once and reused. setCancelable(false) stops the user from closing
        // them, so only a reply or the timeout closes them.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }
        if (applyDialog == null){
            applyDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            applyDialog.setContentView(R.layout.dialog_layout);
            applyDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            applyDialog.setCancelable(false);
        }
        if (testDialog == null){
            testDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            testDialog.setContentView(R.layout.dialog_layout);
            testDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            testDialog.setCancelable(false);
        }
        loadingDialog.show();
        // If the loading dialog is still open after 10000 ms, no FTP reply has closed it, so
        // timeoutHandler reports the timeout.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog.isShowing()){
                    timeoutHandler.sendEmptyMessage(FLAG_NONE);
                }
            }
        }, 10000L);
        setSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 of setSpinner is disabled, so the other FTP controls are hidden.
                // Their values stay in the form and applyFormToConfig still sends them.
                if (position == 1){
                    controlLayout.setVisibility(View.GONE);
                }else {
                    controlLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        applyButton.setOnClickListener(this);
        testButton.setOnClickListener(this);
    }


    /**
     * Copies the form into ftpConfig and always returns true, so callers always go on to send.
     * Mapping: setSpinner 0 gives enable true; contentSpinner 0, 1, 2 gives 01, 10, 11, and any
     * other position keeps the old mask; modelSpinner 0 gives Passive, anything else Active. Text
     * is trimmed. The password is not read here because the createView watcher already keeps
     * ftpConfig.pwd current. Relies on ftpConfig having been set by the GET reply.
     */
    public boolean applyFormToConfig() {
        if (setSpinner.getSelectedItemPosition() == FLAG_NONE){
            ftpConfig.enable = true;
        }else {
            ftpConfig.enable = false;
        }
        if (contentSpinner.getSelectedItemPosition() == FLAG_NONE){
            ftpConfig.contentMask = "01";
        }else if (contentSpinner.getSelectedItemPosition() == FLAG_ONE){
            ftpConfig.contentMask = "10";
        }else if (contentSpinner.getSelectedItemPosition() == 2){
            ftpConfig.contentMask = "11";
        }
        if (modelSpinner.getSelectedItemPosition() == FLAG_NONE){
            ftpConfig.mode = "Passive";
        }else {
            ftpConfig.mode = "Active";
        }
        ftpConfig.server = serverEdit.getText().toString().trim();
        ftpConfig.port = portEdit.getText().toString().trim();
        ftpConfig.userName = userNameEdit.getText().toString().trim();
        ftpConfig.file = fileEdit.getText().toString().trim();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Same sequence as save(): fill ftpConfig, build the XML, send it after the request
            // line, then open applyDialog with a 10-second timeout.
            case R.id.frag_dev_ftp_apply:
                if (!applyFormToConfig()){
                    return;
                }else {
                    String xml = buildFtpXml();
                    // The result is PUT /Network/FTP, then CRLF CRLF, then the FTP document, the
                    // same head and body split as an HTTP message.
                    String httpRequest = PUT_FTP_REQUEST + "\r\n\r\n" + xml;
                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(),
                            httpRequest, PUT_FTP_REQUEST);
                    applyDialog.show();
                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (applyDialog.isShowing()){
                                timeoutHandler.sendEmptyMessage(FLAG_NONE);
                            }
                        }
                    }, 10000L);
                }
                break;
            case R.id.frag_dev_ftp_test:
                // The test reply is a ResponseStatus whose requestURL contains
                // /System/SendTestFTP, and it closes testDialog.
                DevicesManage.getInstance().cmd902(deviceInfo.getDid(),
                        PUT_SEND_TEST_FTP_REQUEST, PUT_SEND_TEST_FTP_REQUEST);
                timeoutHandler.removeCallbacksAndMessages(null);
                testDialog.show();
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (testDialog.isShowing()){
                            timeoutHandler.sendEmptyMessage(FLAG_NONE);
                        }
                    }
                }, 10000L);
                break;
        }
    }

    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String result = intent.getStringExtra("http");
                    intent.getStringExtra("tag");
                    String did = intent.getStringExtra("deviceId");

                    // Every config broadcast arrives here; replies for other devices are dropped
                    // by comparing the deviceId extra with deviceInfo's did.
                    if ( did != null && did.equals(deviceInfo.getDid())) {
                        // A non-success reply closes the loading, apply and test dialogs, shows
                        // the unsupported message and finishes the activity.
                        if(!HttpResponseParser.isSuccessResponse(result)){
                            AppHelper.dismissDialog(loadingDialog);
                            AppHelper.dismissDialog(applyDialog);
                            AppHelper.dismissDialog(testDialog);
                            ToastUtil.showToast(ownerActivity, getString(R.string.mirror_toast_unsupport));
                            ownerActivity.finish();
                            return;
                        }
                        // The body's root element name picks the branch. An FTP element is the GET
                        // reply, a ResponseStatus element answers a PUT, and a body with no
                        // readable name is ignored.
                        String configType = HttpResponseParser.parseRootElementName(HttpResponseParser.extractBody(result));
                        if (configType == null){
                            return;
                        }
                        if (configType.contains(FTP_TYPE)){
                            AppHelper.dismissDialog(loadingDialog);
                            ftpConfig = XmlConfigParser.parseFtp(HttpResponseParser.extractBody(result));
                            showFtpConfig(ftpConfig);
                        }else if (configType.contains("ResponseStatus")){
                            RESPONSESTATUS responsestatus = XmlConfigParser.parseResponseStatus(HttpResponseParser
                                    .extractBody(result));
                            // A URL containing /Network/FTP is the apply reply. Status code 0
                            // returns RESULT_OK with the ftp_enable flag and closes the screen;
                            // any other code keeps the form open so the user can retry.
                            if (responsestatus.requestURL.contains(FTP_URL_PATH)){
                                AppHelper.dismissDialog(applyDialog);
                                if ("0".equals(responsestatus.statusCode)){
                                    ToastUtil.showToast(ownerActivity, getString(R.string.device_liveview_modify_success));
                                    Intent intent1 = new Intent();
                                    intent1.putExtra("ftp_enable",ftpConfig.enable);
                                    ownerActivity.setResult(Activity.RESULT_OK,intent1);
                                    ownerActivity.finish();
                                } else {
                                    ToastUtil.showToast(ownerActivity, getString(R.string.device_liveview_modify_fail));
                                }
                            }else if (responsestatus.requestURL.contains(SEND_TEST_FTP_PATH)){
                                // Test replies only close testDialog: code 0 shows the success
                                // text and anything else shows the error text; the form is left as
                                // it is.
                                AppHelper.dismissDialog(testDialog);
                                if ("0".equals(responsestatus.statusCode)){
                                    ToastUtil.showToast(ownerActivity, getString(R.string.dev_ftp_senderFTPsuc));
                                } else {
                                    ToastUtil.showToast(ownerActivity, getString(R.string.dev_ftp_senderFTPerror));
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that registerConfigReceiver registered from initViews; getActivity()
        // must still return the host at this point.
        if (configReceiver != null){
            getActivity().unregisterReceiver(configReceiver);
        }
    }

    /**
     * Reverses the mapping in applyFormToConfig. enable true selects 0, mode Active selects 1 and
     * anything else 0, and mask 01, 10, 11 selects 0, 1, 2. An unknown mask leaves contentSpinner
     * unchanged.
     */
    public void setSpinnerSelection(FTP ftpConfig){
        if(ftpConfig.enable){
            setSpinner.setSelection(0);
        }else {
            setSpinner.setSelection(1);
        }
        if("Active".equals(ftpConfig.mode)){
            modelSpinner.setSelection(1);
        } else {
            modelSpinner.setSelection(0);
        }
        if("01".equals(ftpConfig.contentMask)){
            contentSpinner.setSelection(0);
        } else if("10".equals(ftpConfig.contentMask)){
            contentSpinner.setSelection(1);
        } else if("11".equals(ftpConfig.contentMask)){
            contentSpinner.setSelection(2);
        }
    }

    /**
     * Called through DeviceConfigActivity.ConfigSaver, so saving from the host follows the same
     * path as the apply button.
     */
    @Override
    public void save() {

        if (!applyFormToConfig()){
            return;
        }else {
            String xml = buildFtpXml();
            String httpRequest = PUT_FTP_REQUEST + "\r\n\r\n" + xml;
            DevicesManage.getInstance().cmd902(deviceInfo.getDid(),
                    httpRequest, PUT_FTP_REQUEST);
            applyDialog.show();
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (applyDialog.isShowing()){
                        timeoutHandler.sendEmptyMessage(FLAG_NONE);
                    }
                }
            }, 10000L);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dev_ftp, container, false);
        setSpinner = (Spinner) view.findViewById(R.id.frag_dev_ftp_set_sp);
        modelSpinner = (Spinner) view.findViewById(R.id.frag_dev_ftp_model_sp);
        contentSpinner = (Spinner) view.findViewById(R.id.frag_dev_ftp_content_sp);
        portEdit = (EditText) view.findViewById(R.id.frag_dev_ftp_port_et);
        serverEdit = (EditText) view.findViewById(R.id.frag_dev_ftp_server_et);
        userNameEdit = (EditText) view.findViewById(R.id.frag_dev_ftp_mane_et);
        pwdEdit = (EditText) view.findViewById(R.id.frag_dev_ftp_pwd_et);
        fileEdit = (EditText) view.findViewById(R.id.frag_dev_ftp_file_et);
        statusText = (TextView) view.findViewById(R.id.frag_dev_ftp_status_tv);
        testButton = (Button) view.findViewById(R.id.frag_dev_ftp_test);
        applyButton = (Button) view.findViewById(R.id.frag_dev_ftp_apply);
        controlLayout = (LinearLayout) view.findViewById(R.id.dev_set_ftp_control);
        // Keeps ftpConfig.pwd in step with the field after every edit, trimmed, so buildFtpXml
        // always sees the latest password.
        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ftpConfig.pwd = s.toString().trim();

            }
        });
        return view;
    }

    /**
     * Must be set before initViews, which looks the device up in FList with this index.
     */
    public void setDeviceIndex(int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    /**
     * Fills the form from a parsed config. The password field is only cleared, when there is no
     * user name; that clear runs the watcher, which sets ftpConfig.pwd to an empty string, so the
     * next PUT leaves out the Password element.
     */
    public void showFtpConfig(FTP config){
        portEdit.setText(config.port);
        serverEdit.setText(config.server);
        userNameEdit.setText(config.userName);
        if(config.userName == null || config.userName.length() == 0){
            pwdEdit.setText("");
        }
        fileEdit.setText(config.file);
        // Only the exact status text not connect shows the disconnected message; any other value,
        // null included, shows connected.
        if ("not connect".equals(config.status)){
            statusText.setText(getString(R.string.tips_wifi_disconnect));
        }else {
            statusText.setText(getString(R.string.tips_wifi_connected));
        }
        // Changing setSpinner here lets its listener show or hide controlLayout to match the
        // loaded enable flag.
        setSpinnerSelection(config);
    }
}
