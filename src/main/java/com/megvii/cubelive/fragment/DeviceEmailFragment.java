/*
 * Edits a device's SMTP email-alert settings. On setup it sends a GET for the current email config
 * and shows a blocking dialog; resultReceiver parses the reply and fills the form. On Apply or
 * save(), the form is validated and copied into emailConfig, serialized to XML and sent back as a
 * PUT; the Test button asks the device to send a test mail. Every request goes out through
 * DevicesManage.cmd902 and is answered by a broadcast, routed by the reply's XML root name and
 * echoed requestURL, with a 10-second dialog check raising MSG_TIMEOUT. emailConfig stays null
 * until the GET reply arrives, and nothing that writes to it may run before then.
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

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.evsatro.common.tools.data.DataType;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.EMAIL;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ConfigSaver so the hosting DeviceConfigActivity can call save(), which follows the
 * same validate, build and send path as the apply button.
 */
public class DeviceEmailFragment extends BaseFragment implements View.OnClickListener, DeviceConfigActivity.ConfigSaver {

    /**
     * The only message code timeoutHandler acts on; each of the three 10-second runnables sends it
     * when its dialog is still showing.
     */
    private static final int MSG_TIMEOUT = 0;
    private static final int MSG_SECONDARY = 1;
    /**
     * Matched with contains() against ResponseStatus.requestURL to tell a reply to the config PUT
     * from a reply to the test-mail request.
     */
    private static final String EMAIL_URL = "/Network/Email";
    private static final String SEND_TEST_URL = "/System/SendTestEmail";
    /**
     * Matched with contains() against the reply's root element name, so any root whose name
     * contains it is parsed as an email config.
     */
    private static final String EMAIL_TAG = "EMail";
    /**
     * Passed to cmd902 both as the command text and as its tag argument; for the config PUT, a
     * blank line and the XML body are appended first.
     */
    private static final String GET_EMAIL_CMD = "GET /Network/Email";
    private static final String PUT_EMAIL_CMD = "PUT /Network/Email";
    private static final String SEND_TEST_CMD = "PUT /System/SendTestEmail";

    private Spinner enableSpinner;
    private Spinner encryptSpinner;
    private Spinner picSpinner;
    private Spinner intervalSpinner;
    private EditText portEdit;
    private EditText serverEdit;
    private EditText senderEdit;
    private EditText pwdEdit;
    private EditText address1Edit;
    private EditText address2Edit;
    private EditText address3Edit;
    private EditText topicEdit;
    private EditText messageEdit;
    private Button testButton;
    private Button applyButton;
    private LinearLayout controlLayout;

    /**
     * Indexed by encryptSpinner position, so its order must match the spinner entries; the string
     * at the chosen index is sent as SMTPTLS.
     */
    private String[] encryptOptions = {"off", "on", "TLS", "STARTTLS"};
    // Encryption position the port field currently matches
    private int encryptPosition = -1;
    /**
     * Indexed by enableSpinner and picSpinner position: position 0 gives true and position 1 gives
     * false, the same mapping applyEmailToSpinners uses in reverse.
     */
    private boolean[] enableOptions = {true, false};
    // Interval choices in minutes
    private int[] intervalOptions = {1, 3, 5, 10};
    /**
     * The config parsed from the device's GET reply. applyFormToConfig writes the form into it and
     * buildConfigXml serializes it, so both need the reply to have arrived.
     */
    private EMAIL emailConfig;
    /**
     * Valid, non-empty receiver addresses collected in box order by applyFormToConfig; buildConfigXml
     * reads them and then clears the list.
     */
    private List<String> receivers;

    /**
     * Host activity captured in initViews and used for toasts, registering the receiver, setting
     * the result and finishing.
     */
    private Activity hostActivity;
    /**
     * Looked up from FList by deviceIndex; its id addresses every command and filters incoming
     * broadcasts.
     */
    private DeviceInfo deviceInfo;
    /**
     * One non-cancelable progress dialog per request type; whichever one is showing tells
     * timeoutHandler which request ran out of time.
     */
    private Dialog queryDialog;
    private Dialog applyDialog;
    private Dialog testDialog;
    /**
     * Set by setDeviceIndex, which must run before initViews reads it.
     */
    private int deviceIndex;

    /**
     * Checks the dialogs in the order query, apply, test and closes only the first one showing, so
     * each timeout ends just the request that is still pending.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_TIMEOUT) {
                ToastUtil.showToast(hostActivity, getString(R.string.channel_request_timeout));
                // A timed-out query also finishes the activity, since no config was loaded to
                // edit.
                if (queryDialog.isShowing()) {
                    AppHelper.dismissDialog(queryDialog);
                    hostActivity.finish();
                } else if (applyDialog.isShowing()) {
                    AppHelper.dismissDialog(applyDialog);
                } else if (testDialog.isShowing()) {
                    AppHelper.dismissDialog(testDialog);
                }
            }
        }
    };

    /**
     * Receives every config-reply broadcast from the device layer; only replies whose deviceId
     * matches this device are acted on.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP": {
                    String response = intent.getStringExtra("http");
                    intent.getStringExtra("tag");
                    String deviceId = intent.getStringExtra("deviceId");
                    // The broadcast is shared by all devices, so a reply without an id or for
                    // another device is dropped here.
                    if (deviceId == null || !deviceId.equals(deviceInfo.getDid())) {
                        return;
                    }
                    // A reply that is not a success closes the query dialog, reports the feature
                    // as unsupported and finishes the activity.
                    if (!HttpResponseParser.isSuccessResponse(response)) {
                        AppHelper.dismissDialog(queryDialog);
                        ToastUtil.showToast(hostActivity, getString(R.string.mirror_toast_unsupport));
                        hostActivity.finish();
                        return;
                    }
                    // Strips the HTTP envelope down to the XML body; its root element name decides
                    // whether this is the config returned by the GET or a ResponseStatus for a
                    // PUT.
                    String xml = HttpResponseParser.extractBody(response);
                    String rootName = HttpResponseParser.parseRootElementName(xml);
                    // No parseable root means nothing to route, so the reply is ignored.
                    if (rootName == null) return;
                    if (rootName.contains(EMAIL_TAG)) {
                        AppHelper.dismissDialog(queryDialog);
                        // emailConfig is set here before showEmailConfig runs, which matters
                        // because filling pwdEdit fires the watcher that writes
                        // emailConfig.senderPwd.
                        emailConfig = XmlConfigParser.parseEmail(xml);
                        if (emailConfig != null) showEmailConfig(emailConfig);
                    } else if (rootName.contains("ResponseStatus")) {
                        RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(xml);
                        // Status replies are told apart by the request URL they echo back, because
                        // the config PUT and the test-mail PUT both answer with a ResponseStatus
                        // root.
                        if (status.requestURL.contains(EMAIL_URL)) {
                            AppHelper.dismissDialog(applyDialog);
                            // Status code "0" counts as success; any other code shows a failure
                            // toast and keeps the screen open so the user can retry.
                            if ("0".equals(status.statusCode)) {
                                ToastUtil.showToast(hostActivity, getString(R.string.device_liveview_modify_success));
                                Intent ii = new Intent();
                                // Returns the saved enable flag to whoever started the activity
                                // before it closes.
                                ii.putExtra("email_enable", emailConfig.enable);
                                hostActivity.setResult(Activity.RESULT_OK, ii);
                                hostActivity.finish();
                            } else {
                                ToastUtil.showToast(hostActivity, getString(R.string.device_liveview_modify_fail));
                            }
                        } else if (status.requestURL.contains(SEND_TEST_URL)) {
                            AppHelper.dismissDialog(testDialog);
                            if ("0".equals(status.statusCode)) {
                                ToastUtil.showToast(hostActivity, getString(R.string.dev_email_sendersuc));
                            } else {
                                ToastUtil.showToast(hostActivity, getString(R.string.dev_email_sendererror));
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Registers resultReceiver on the host activity for the config-reply action; onDestroy
     * unregisters it.
     */
    private void registerConfigReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        hostActivity.registerReceiver(resultReceiver, intentFilter);
    }

    /**
     * Expects createView to have bound every view field, because the listeners below use them. It
     * then registers for replies, sends the GET and shows the query dialog with a 10-second limit.
     */
    @Override
    protected void initViews() {
        hostActivity = getActivity();
        // The receiver is registered before the GET is sent so that a fast reply is not lost.
        registerConfigReceiver();
        // deviceIndex must already be set through setDeviceIndex.
        deviceInfo = FList.getInstance().get(deviceIndex);
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), GET_EMAIL_CMD, GET_EMAIL_CMD);
        // Each dialog is built only once, so running initViews again reuses the existing ones.
        if (queryDialog == null) {
            queryDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            queryDialog.setContentView(R.layout.dialog_layout);
            queryDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            queryDialog.setCancelable(false);
        }
        if (applyDialog == null) {
            applyDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            applyDialog.setContentView(R.layout.dialog_layout);
            applyDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            applyDialog.setCancelable(false);
        }
        if (testDialog == null) {
            testDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            testDialog.setContentView(R.layout.dialog_layout);
            testDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            testDialog.setCancelable(false);
        }
        queryDialog.show();
        // After 10 s the runnable only checks the dialog; if the reply has already closed it,
        // nothing happens. It signals through MSG_TIMEOUT so all timeouts share one handler.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queryDialog.isShowing()) {
                    timeoutHandler.sendEmptyMessage(MSG_TIMEOUT);
                }
            }
        }, 10 * 1000);

        enableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 maps to false in enableOptions, so the detailed settings are hidden
                // while alerts are off.
                if (position == 1) {
                    controlLayout.setVisibility(View.GONE);
                } else {
                    controlLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        applyButton.setOnClickListener(this);
        testButton.setOnClickListener(this);

        // Created here so applyFormToConfig always has a list to fill, even on the first apply.
        receivers = new ArrayList<>();
    }

    /**
     * Replaces the five XML special characters with entities so user text cannot break the
     * hand-built XML. String.valueOf turns a null argument into the text "null". Example: a&b<c
     * becomes a&amp;b&lt;c.
     */
    static String escapeXml(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the request body in this order: EMail with the enable and SMTP fields, an optional
     * password, snapshot, interval, topic, message, TLS mode, a three-slot ReceiverList and a
     * fixed Schedule. It reads emailConfig and receivers, so applyFormToConfig must have succeeded
     * first.
     */
    private String buildConfigXml() {

        String nameLists = "";
        // The device always gets three Receiver entries with IDs 1 to 3. Collected addresses fill
        // them in order and the rest stay empty. Example: addresses only in the second and third
        // boxes give a list of size 2, which goes into IDs 1 and 2.
        if (receivers.size() <= 0) {
            nameLists = "<ReceiverList Version=\"1.0\">\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>1</ID>\n" +
                    "<EmailAddress></EmailAddress>\n" +
                    "</Receiver>\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>2</ID>\n" +
                    "<EmailAddress></EmailAddress>\n" +
                    "</Receiver>\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>3</ID>\n" +
                    "<EmailAddress></EmailAddress>\n" +
                    "</Receiver>\n" +
                    "</ReceiverList>";
        } else if (receivers.size() == 1) {
            nameLists = "<ReceiverList Version=\"1.0\">\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>1</ID>\n" +
                    "<EmailAddress>" + escapeXml(receivers.get(0)) + "</EmailAddress>\n" +
                    "</Receiver>\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>2</ID>\n" +
                    "<EmailAddress></EmailAddress>\n" +
                    "</Receiver>\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>3</ID>\n" +
                    "<EmailAddress></EmailAddress>\n" +
                    "</Receiver>\n" +
                    "</ReceiverList>";
        } else if (receivers.size() == 2) {
            nameLists = "<ReceiverList Version=\"1.0\">\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>1</ID>\n" +
                    "<EmailAddress>" + escapeXml(receivers.get(0)) + "</EmailAddress>\n" +
                    "</Receiver>\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>2</ID>\n" +
                    "<EmailAddress>" + escapeXml(receivers.get(1)) + "</EmailAddress>\n" +
                    "</Receiver>\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>3</ID>\n" +
                    "<EmailAddress></EmailAddress>\n" +
                    "</Receiver>\n" +
                    "</ReceiverList>";
        } else if (receivers.size() == 3) {
            nameLists = "<ReceiverList Version=\"1.0\">\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>1</ID>\n" +
                    "<EmailAddress>" + escapeXml(receivers.get(0)) + "</EmailAddress>\n" +
                    "</Receiver>\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>2</ID>\n" +
                    "<EmailAddress>" + escapeXml(receivers.get(1)) + "</EmailAddress>\n" +
                    "</Receiver>\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>3</ID>\n" +
                    "<EmailAddress>" + escapeXml(receivers.get(2)) + "</EmailAddress>\n" +
                    "</Receiver>\n" +
                    "</ReceiverList>";
        }
        // Cleared so the next applyFormToConfig starts from empty; otherwise a second apply would
        // append more addresses and the size cases above would no longer match.
        receivers.clear();

        String pwd = "";
        // The password element is left out entirely when the stored password is empty.
        if (emailConfig.senderPwd.length() > 0) {
            pwd = String.format("<SenderEmailPassword>%1$s</SenderEmailPassword>",
                    escapeXml(emailConfig.senderPwd));
        }
        // Enable is written as true or false, and the auth method is always LOGIN.
        String enable = String.format("<EMail Version=\"1.0\">\n" +
                        "<Enable>%1$s</Enable>\n" +
                        "<SMTPServer>%2$s</SMTPServer>\n" +
                        "<SMTPPort>%3$s</SMTPPort>\n" +
                        "<SMTPAuthMethod>LOGIN</SMTPAuthMethod>\n" +
                        "<SenderEmailAddress>%4$s</SenderEmailAddress>\n",
                emailConfig.enable, escapeXml(emailConfig.smtpServer), escapeXml(emailConfig.smtpPort),
                escapeXml(emailConfig.senderAdd));
        // interval is already in seconds when it gets here, and img is written as true or false.
        String pic = String.format("<AttachedSnapshot>%1$s</AttachedSnapshot>\n" +
                        "<RefreshIntervals>%2$s</RefreshIntervals>\n" +
                        "<Topic>%3$s</Topic>\n" +
                        "<Message>%4$s</Message>\n" +
                        "<SMTPTLSConfig Version=\"1.0\">\n" +
                        "<SMTPTLS>%5$s</SMTPTLS>\n" +
                        "</SMTPTLSConfig>\n",
                emailConfig.img, emailConfig.interval, escapeXml(emailConfig.topic),
                escapeXml(emailConfig.message), escapeXml(emailConfig.smtpTLS));

        // The schedule is fixed whatever the form says: AllDay is true and every day index from 0
        // to 6 gets the same constant block.
        String temp = "<Schedule Version=\"1.0\">\n" +
                "<AllDay>true</AllDay>\n" +
                "<TimeBlockList Version=\"1.0\">\n" +
                "<TimeBlock_0>000000000000000000000000000000000000000000000000</TimeBlock_0>\n" +
                "<TimeBlock_1>000000000000000000000000000000000000000000000000</TimeBlock_1>\n" +
                "<TimeBlock_2>000000000000000000000000000000000000000000000000</TimeBlock_2>\n" +
                "<TimeBlock_3>000000000000000000000000000000000000000000000000</TimeBlock_3>\n" +
                "<TimeBlock_4>000000000000000000000000000000000000000000000000</TimeBlock_4>\n" +
                "<TimeBlock_5>000000000000000000000000000000000000000000000000</TimeBlock_5>\n" +
                "<TimeBlock_6>000000000000000000000000000000000000000000000000</TimeBlock_6>\n" +
                "</TimeBlockList>\n" +
                "</Schedule>\n" +
                "</EMail>";
        // The order of the pieces matters: the password sits between SenderEmailAddress and
        // AttachedSnapshot, and the closing EMail tag is inside temp.
        return enable + pwd + pic + nameLists + temp;
    }

    /**
     * Copies the form into emailConfig and validates the addresses. Empty address boxes are
     * skipped, not rejected. On the first bad address it shows a toast and returns false; by then
     * the spinner, port, server, topic and message fields are already written, but the sender and
     * receivers are not. The password is never read here.
     */
    public boolean applyFormToConfig() {
        if (emailConfig == null) {
            return false;
        }
        emailConfig.enable = enableOptions[enableSpinner.getSelectedItemPosition()];
        emailConfig.smtpTLS = encryptOptions[encryptSpinner.getSelectedItemPosition()];
        emailConfig.img = enableOptions[picSpinner.getSelectedItemPosition()];
        // Stored in seconds
        emailConfig.interval = intervalOptions[intervalSpinner.getSelectedItemPosition()] * 60;
        emailConfig.smtpPort = portEdit.getText().toString().trim();
        emailConfig.smtpServer = serverEdit.getText().toString().trim();
        emailConfig.topic = topicEdit.getText().toString().trim();
        emailConfig.message = messageEdit.getText().toString().trim();
        String senderAdd = senderEdit.getText().toString().trim();
        String add1 = address1Edit.getText().toString().trim();
        String add2 = address2Edit.getText().toString().trim();
        String add3 = address3Edit.getText().toString().trim();
        // The sender is checked for format and for a 64-character limit only when it is non-empty,
        // so an empty sender passes.
        if (!DataType.isEmpty(senderAdd) && senderAdd.length() >0){
            if (!AppHelper.isValidEmail(senderAdd)) {
                ToastUtil.showToast(getActivity(), getString(R.string.account_sendCode_1_err_data_2));
                return false;
            }
            if (senderAdd.length() > 64) {
                ToastUtil.showToast(getActivity(), getString(R.string.account_register_email_too_long));
                return false;
            }
        }
        if (!DataType.isEmpty(add1) && add1.length() >0){
            if (!AppHelper.isValidEmail(add1)) {
                ToastUtil.showToast(getActivity(), getString(R.string.account_sendCode_1_err_data_2));
                // Clearing drops the addresses already added from earlier boxes, so a rejected
                // attempt leaves nothing behind for the next one.
                receivers.clear();
                return false;
            }
            if (add1.length() > 64) {
                ToastUtil.showToast(getActivity(), getString(R.string.account_register_email_too_long));
                receivers.clear();
                return false;
            }
            // Accepted addresses are appended in box order; this order sets which receiver ID each
            // one gets.
            receivers.add(add1);
        }
        if (!DataType.isEmpty(add2) && add2.length() >0){
            if (!AppHelper.isValidEmail(add2)) {
                ToastUtil.showToast(getActivity(), getString(R.string.account_sendCode_1_err_data_2));
                receivers.clear();
                return false;
            }
            if (add2.length() > 64) {
                ToastUtil.showToast(getActivity(), getString(R.string.account_register_email_too_long));
                receivers.clear();
                return false;
            }
            receivers.add(add2);
        }
        if (!DataType.isEmpty(add3) && add3.length() >0){
            if (!AppHelper.isValidEmail(add3)) {
                ToastUtil.showToast(getActivity(), getString(R.string.account_sendCode_1_err_data_2));
                receivers.clear();
                return false;
            }
            if (add3.length() > 64) {
                ToastUtil.showToast(getActivity(), getString(R.string.account_register_email_too_long));
                receivers.clear();
                return false;
            }
            receivers.add(add3);
        }
        // The sender and receiver fields are stored only after every check has passed.
        emailConfig.senderAdd = senderAdd;
        emailConfig.receiver1 = add1;
        emailConfig.receiver2 = add2;
        emailConfig.receiver3 = add3;
        return true;
    }

    /**
     * Apply runs the same validate, build, send and 10-second timeout path as save(). Test sends
     * the test-mail command with no body and neither validates nor sends the form.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.frag_dev_email_apply) {
            if (!applyFormToConfig()) {
                return;
            }

            // The command line, a blank line made of two CRLFs, then the XML body, in the shape of
            // an HTTP request.
            String cmds = PUT_EMAIL_CMD + "\r\n\r\n";
            cmds += buildConfigXml();
            DevicesManage.getInstance().cmd902(deviceInfo.getDid(), cmds, PUT_EMAIL_CMD);
            applyDialog.show();
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (applyDialog.isShowing()) {
                        timeoutHandler.sendEmptyMessage(MSG_TIMEOUT);
                    }
                }
            }, 10 * 1000);
        } else if (id == R.id.frag_dev_email_test) {
            // The command text is also its tag; the reply is recognized in resultReceiver by
            // SEND_TEST_URL in its requestURL.
            DevicesManage.getInstance().cmd902(deviceInfo.getDid(), SEND_TEST_CMD, SEND_TEST_CMD);
            timeoutHandler.removeCallbacksAndMessages(null);
            testDialog.show();
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (testDialog.isShowing()) {
                        timeoutHandler.sendEmptyMessage(MSG_TIMEOUT);
                    }
                }
            }, 10 * 1000);
        }
    }

    /**
     * Pairs with the registerReceiver call in registerConfigReceiver; it goes through getActivity(), so
     * the fragment must still be attached to its activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (resultReceiver != null) {
            getActivity().unregisterReceiver(resultReceiver);
        }
    }

    /**
     * Binds every view field that initViews and the other methods use. It also adds a password
     * watcher and an encryption listener that sets a default port.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dev_email, container, false);
        enableSpinner = (Spinner) view.findViewById(R.id.frag_dev_email_set_sp);
        encryptSpinner = (Spinner) view.findViewById(R.id.frag_dev_email_encript_sp);
        picSpinner = (Spinner) view.findViewById(R.id.frag_dev_email_pic_sp);
        intervalSpinner = (Spinner) view.findViewById(R.id.frag_dev_email_interval_sp);
        portEdit = (EditText) view.findViewById(R.id.frag_dev_email_port_tv);
        serverEdit = (EditText) view.findViewById(R.id.frag_dev_mail_server_tv);
        senderEdit = (EditText) view.findViewById(R.id.frag_dev_mail_sender_tv);
        pwdEdit = (EditText) view.findViewById(R.id.frag_dev_mail_pwd_tv);
        topicEdit = (EditText) view.findViewById(R.id.frag_dev_mail_topic_tv);
        messageEdit = (EditText) view.findViewById(R.id.frag_dev_mail_message_tv);
        address1Edit = (EditText) view.findViewById(R.id.frag_dev_mail_address1);
        address2Edit = (EditText) view.findViewById(R.id.frag_dev_mail_address2);
        address3Edit = (EditText) view.findViewById(R.id.frag_dev_mail_address3);
        testButton = (Button) view.findViewById(R.id.frag_dev_email_test);
        applyButton = (Button) view.findViewById(R.id.frag_dev_email_apply);
        controlLayout = (LinearLayout) view.findViewById(R.id.dev_set_email_control);
        // Mirrors every change to the password field into emailConfig.senderPwd. applyFormToConfig
        // does not read pwdEdit, so this watcher is the only way the password reaches the config;
        // it needs emailConfig to be set.
        pwdEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                emailConfig.senderPwd = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        // Default SMTP port for the selected encryption mode
        encryptSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow encryptOptions: 1 gives 465, 2 and 3 give 587, anything else
                // gives 25. Any change of encryption mode overwrites the port field, including a
                // port the user typed.
                if (position == encryptPosition) {
                    return;
                }
                encryptPosition = position;
                if (position == 1) {
                    portEdit.setText("465");
                } else if (position == 2) {
                    portEdit.setText("587");
                } else if (position == 3) {
                    portEdit.setText("587");
                } else {
                    portEdit.setText("25");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }

    /**
     * Must be called before initViews, which uses the index to find the device in FList.
     */
    public void setDeviceIndex(int index) {
        deviceIndex = index;
    }

    /**
     * Fills the text fields from a parsed config, then the spinners. The password field is never
     * filled from the config; it is cleared only when there is no sender, and clearing it also
     * empties emailConfig.senderPwd through the watcher.
     */
    public void showEmailConfig(EMAIL config) {
        portEdit.setText(config.smtpPort);
        serverEdit.setText(config.smtpServer);
        senderEdit.setText(config.senderAdd);
        if(config.senderAdd == null || config.senderAdd.length() == 0) {
            pwdEdit.setText("");
        }
        topicEdit.setText(config.topic);
        messageEdit.setText(config.message);
        address1Edit.setText(config.receiver1);
        address2Edit.setText(config.receiver2);
        address3Edit.setText(config.receiver3);
        applyEmailToSpinners(config);
    }

    /**
     * Maps the config back to spinner positions, the reverse of applyFormToConfig: true selects 0 and
     * false selects 1, the TLS mode is chosen by name, and the interval is converted from seconds
     * to minutes.
     */
    public void applyEmailToSpinners(EMAIL config) {
        if (config.enable) {
            enableSpinner.setSelection(0);
        } else {
            enableSpinner.setSelection(1);
        }
        // A missing or unrecognized TLS name falls back to position 0.
        if ("SSL".equals(config.smtpTLS)) {
            encryptSpinner.setSelection(1);
        } else if ("TLS".equals(config.smtpTLS)) {
            encryptSpinner.setSelection(2);
        } else if ("STARTTLS".equals(config.smtpTLS)) {
            encryptSpinner.setSelection(3);
        } else {
            encryptSpinner.setSelection(0);
        }
        encryptPosition = encryptSpinner.getSelectedItemPosition();
        if (config.img) {
            picSpinner.setSelection(0);
        } else {
            picSpinner.setSelection(1);
        }
        // Example: 300 s gives 5, which selects position 2. Any value other than 3, 5 or 10
        // minutes, such as 120 s giving 2, falls back to position 0, which is 1 minute.
        int temp = config.interval / 60;
        if (temp == 3) {
            intervalSpinner.setSelection(1);
        } else if (temp == 5) {
            intervalSpinner.setSelection(2);
        } else if (temp == 10) {
            intervalSpinner.setSelection(3);
        } else {
            intervalSpinner.setSelection(0);
        }
    }

    /**
     * Called by the host activity through ConfigSaver. It takes the same path as the apply button:
     * validate, build the XML, send the PUT and wait up to 10 seconds for the status reply.
     */
    @Override
    public void save() {
        if (!applyFormToConfig()) {
            return;
        }
        String cmds = PUT_EMAIL_CMD + "\r\n\r\n";
        cmds += buildConfigXml();
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), cmds, PUT_EMAIL_CMD);
        applyDialog.show();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (applyDialog.isShowing()) {
                    timeoutHandler.sendEmptyMessage(MSG_TIMEOUT);
                }
            }
        }, 10 * 1000);
    }
}
