/*
 * Collects a hand-typed channel definition (UID or IP and port, protocol, username and security
 * code), checks it, and sends it as a one-element JSON array to the device named by the "mydid"
 * extra through DevicesManage.setChanelList. The protocol picked in the popup sets the input mode:
 * TUTK and ZWP2P use the UID row with a fixed port, and P6S uses the IP row with the typed port.
 * NVR and HVR types offer only P6S. After a submit, the handler shows a non-cancelable loading
 * dialog and schedules a timeout. The receiver registered in initViews and removed in onDestroy
 * turns the device's reply into a toast or, on "ok", a relayed broadcast and finish. In onCreate,
 * views must be found before initViews and setupProtocolPopup use them, and handleIntentData runs
 * last so its protocol text wins.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.view.SpinnerPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddChannalByHandActivity extends Activity implements View.OnClickListener {

    private ImageView ivLeftBack;
    private ImageView ivRightBack;
    private TextView tvTitle;

    private EditText nameEdit;
    private EditText uidEdit;
    private EditText ipEdit;
    private EditText portEdit;
    private EditText userNameEdit;
    private EditText securityCodeEdit;

    private TextView protocolText;
    private TextView modeText;

    /**
     * What codes for the handler: one shows the loading dialog and starts the timeout, the other
     * ends it with a toast if no reply came first.
     */
    private static final int MSG_SHOW_DIALOG = 100;//显示LoadingDialog
    private static final int MSG_DIALOG_TIMEOUT = 120;//加载myDialog超时
    /**
     * Backs the protocol popup, so the position passed to protocolItemListener indexes straight
     * into this list.
     */
    private List<String> protocolList;
    private Context context;

    /**
     * Taken from the "ch" extra as a string, it feeds the default channel name and the JSON "ch"
     * field, which becomes "0" when the extra is absent.
     */
    private String channel;//频道

    private LinearLayout uidLayout;
    private LinearLayout ipLayout;

    public static final int ADD_CHANNEL_REQUEST_CODE = 10007;

    public static final String TYPE_TUTK = "TUTK";
    public static final String TYPE_ZWP2P = "ZWP2P";
    public static final String TYPE_P6S = "P6S";

    /**
     * True means IP/port entry. It picks the validation branch in submitChannel and is passed to
     * applyInputMode whenever the protocol changes.
     */
    private boolean ipMode = false;
    /**
     * Target device for sendChannelList, read from the "mydid" extra. submitChannel also refuses a
     * UID equal to it.
     */
    private String myDid;
    private Dialog loadingDialog;
    private TextView didLabel;

    @Override
    public void onClick(View view) {
        // Taps that ClickThrottle reports as rapid are dropped, so a quick double tap on submit
        // does not run submitChannel twice.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            case R.id.iv_right_back:
                submitChannel();//提交频道信息
                break;
            default:
                break;
        }
    }

    private SpinnerPopupWindow<String> protocolPopup;
    private SpinnerPopupWindow<String> dropPopup;

    private View.OnClickListener protocolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.edts) {
                // The popup width is matched to the protocol field so the list lines up under it.
                // The arrow flips up here and popupDismissListener flips it back down.
                protocolPopup.setWidth(protocolText.getWidth());
                protocolPopup.showAsDropDown(protocolText);
                setProtocolDrawable(R.drawable.icon_up);
            }
        }
    };

    private AdapterView.OnItemClickListener protocolItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            protocolPopup.dismiss();
            protocolText.setText(protocolList.get(position));
            // Choosing TUTK or ZWP2P switches to UID entry and choosing P6S switches to IP entry.
            // For example, picking P6S hides the UID row, shows the IP row and presets the port to
            // 6060. Both UID branches set the same label text.
            if (protocolText.getText().toString().trim().equals(TYPE_TUTK) || protocolText.getText().toString().trim().equals(TYPE_ZWP2P)) {
                ipMode = false;
                applyInputMode(ipMode);
                if (protocolText.getText().toString().trim().equals(TYPE_TUTK)) {
                    didLabel.setText(getString(R.string.device_add_did));
                } else if (protocolText.getText().toString().trim().equals(TYPE_ZWP2P)) {
                    didLabel.setText(getString(R.string.device_add_did));
                }
            } else if (protocolText.getText().toString().trim().equals(TYPE_P6S)) {
                ipMode = true;
                applyInputMode(ipMode);
            }
        }
    };

    private PopupWindow.OnDismissListener popupDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setProtocolDrawable(R.drawable.icon_down);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_channal_by_hand);
        findViews();
        initViews();
        setupProtocolPopup();
        handleIntentData();//获取传递过来的did
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(resultReceiver);
        }
    }

    private void setupProtocolPopup() {
        protocolList = new ArrayList<>();
        // For NVR or HVR only P6S is offered. Otherwise all three are listed, so popup position 0
        // is TUTK and position 2 is P6S.
        if ("NVR".equals(getIntent().getStringExtra("type")) || "HVR".equals(getIntent().getStringExtra("type"))) {
            protocolList.add(TYPE_P6S);

        } else {
            protocolList.add(TYPE_TUTK);
            protocolList.add(TYPE_ZWP2P);
            protocolList.add(TYPE_P6S);
        }

        protocolText.setOnClickListener(protocolClickListener);
        protocolPopup = new SpinnerPopupWindow<String>(this, protocolList, protocolItemListener);
        protocolPopup.setOnDismissListener(popupDismissListener);

        // Forces IP mode for these types, overriding the UID mode that initViews already applied.
        if ("NVR".equals(getIntent().getStringExtra("type")) || "HVR".equals(getIntent().getStringExtra("type"))) {
            ipMode = true;
            applyInputMode(ipMode);
        }
    }

    private void findViews() {
        ivLeftBack = (ImageView) findViewById(R.id.iv_left_back);
        ivRightBack = (ImageView) findViewById(R.id.iv_right_back);
        tvTitle = (TextView) findViewById(R.id.tv_top_title);
        modeText = (TextView) findViewById(R.id.mode);

        protocolText = (TextView) findViewById(R.id.edts);
        nameEdit = (EditText) findViewById(R.id.edtNickName);
        uidEdit = (EditText) findViewById(R.id.edtUID);
        ipEdit = (EditText) findViewById(R.id.edtIp);
        portEdit = (EditText) findViewById(R.id.edtPort);
        userNameEdit = (EditText) findViewById(R.id.edtUserName);
        securityCodeEdit = (EditText) findViewById(R.id.edtSecurityCode);
        // Kept for the handler, which builds the dialog and shows toasts outside the activity's
        // own methods.
        context = this;
        uidLayout = (LinearLayout) findViewById(R.id.liner_uid);
        ipLayout = (LinearLayout) findViewById(R.id.liner_ip);
        didLabel = (TextView) findViewById(R.id.textViewtxtDID);
    }

    /**
     * 提交添加的频道
     */
    private void submitChannel() {
        String name = nameEdit.getText().toString();
        String uid = uidEdit.getText().toString().trim();
        String ip = ipEdit.getText().toString().trim();
        String port = portEdit.getText().toString().trim();
        // Mode and protocol are lowercased, so the JSON carries for example "tutk". The
        // comparisons below therefore use equalsIgnoreCase.
        String mode = modeText.getText().toString().trim().toLowerCase();
        String proto = protocolText.getText().toString().trim().toLowerCase();
        String userName = userNameEdit.getText().toString().trim();
        String secCode = securityCodeEdit.getText().toString().trim();

        // The protocol overrides what the fields say. ZWP2P sends port "6060" and TUTK sends
        // "10000", both with mode "uid". P6S keeps the typed port with mode "ip". If the text
        // matches none of these, the mode view's text and the typed port are sent as they are.
        if (proto.equalsIgnoreCase(TYPE_ZWP2P)) {
            port = "6060";
            mode = "uid";
        } else if (proto.equalsIgnoreCase(TYPE_TUTK)) {
            port = "10000";
            mode = "uid";
        } else if (proto.equalsIgnoreCase(TYPE_P6S)) {
            port = portEdit.getText().toString().trim();
            mode = "ip";
        }

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(AddChannalByHandActivity.this, getText(R.string.device_add_device_name_empty_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        // Which fields are checked depends on ipMode, not on the protocol text. In UID mode a
        // ZWP2P id must be 17 or 19 characters and split on "-" into exactly three parts, so
        // "ABCDEF-123456-ABCDE" passes and "ABC-DEF" fails. A TUTK id must be exactly 20
        // characters.
        if (!ipMode) {
            if (TextUtils.isEmpty(uid)) {
                Toast.makeText(AddChannalByHandActivity.this, getText(R.string.device_add_did_empty_tip), Toast.LENGTH_SHORT).show();
                return;
            } else if (proto.equalsIgnoreCase(TYPE_ZWP2P) && ((uid.length() != 19 && uid.length() != 17) || uid.split("-").length != 3)) {
                Toast.makeText(AddChannalByHandActivity.this, R.string.chnnel_did_error, Toast.LENGTH_SHORT).show();
                return;
            } else if (proto.equalsIgnoreCase(TYPE_TUTK) && uid.length() != 20) {
                Toast.makeText(AddChannalByHandActivity.this, R.string.channel_uid_error, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // In IP mode the address must be non-empty and pass isValidIp, and then the port must
            // be non-empty.
            if (TextUtils.isEmpty(ip)) {
                Toast.makeText(AddChannalByHandActivity.this, R.string.ip_infomation, Toast.LENGTH_SHORT).show();
                return;
            } else if (!isValidIp(ip)) {
                Toast.makeText(AddChannalByHandActivity.this, R.string.ip_error, Toast.LENGTH_SHORT).show();
                return;
            } else if (TextUtils.isEmpty(port)) {
                Toast.makeText(AddChannalByHandActivity.this, R.string.port_infomation, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(AddChannalByHandActivity.this, getText(R.string.device_add_please_enter_username), Toast.LENGTH_SHORT).show();
            return;
        }

        // Adding the device's own id as a channel is refused. The UID field is compared even in IP
        // mode, where its row is hidden.
        if (uid.equals(myDid)) {
            Toast.makeText(AddChannalByHandActivity.this, getText(R.string.not_support_addNativeDid), Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog and its timeout start before the list is sent, so even a send that never
        // replies ends with the timeout toast.
        handler.sendEmptyMessage(MSG_SHOW_DIALOG);
        JSONObject jsonObject = new JSONObject();

        try {
            // The channel string is sent as is. The JSON holds text values, for example
            // {"ch":"2","mode":"uid","operate":"modify",...}.
            if (this.channel == null) {
                jsonObject.put("ch", "0");
            } else {
                jsonObject.put("ch", channel + "");
            }
            jsonObject.put("mode", mode);
            jsonObject.put("operate", "modify");

            jsonObject.put("uid", uid);
            jsonObject.put("proto", proto);
            jsonObject.put("username", "" + userName);
            jsonObject.put("password", "" + secCode);
            jsonObject.put("ipc_address", "" + ip);
            jsonObject.put("port", port);
            jsonObject.put("devicename", "" + "");
            jsonObject.put("mac", "");
            JSONArray jsonArray = new JSONArray();
            // setChanelList takes the whole list as a string, so the single entry is wrapped in an
            // array, e.g. [{...}].
            jsonArray.put(jsonObject);
            sendChannelList(jsonArray.toString());
        } catch (JSONException e) {
            // On a JSON error nothing is sent. The dialog already shown stays up until
            // MSG_DIALOG_TIMEOUT closes it.
            LogUtil.reportException(e);
        }


    }


    /**
     * A scanned "did" of exactly 20 characters fills the UID and selects TUTK, a shorter one
     * selects ZWP2P, and a longer one is only shown in a toast. Only the protocol text changes
     * here: ipMode and applyInputMode are left as they were.
     */
    private void handleIntentData() { //根据传递过来的扫码结果来填写
        boolean isCode = false;
        if (getIntent() != null) {
            String did = getIntent().getStringExtra("did");
            if (did != null) {
                if (did.length() == 20) {
                    uidEdit.setText(did);
                    protocolText.setText(TYPE_TUTK);
                    isCode = true;
                } else if (did.length() >= 20) {
                    Toast.makeText(AddChannalByHandActivity.this, "" + did, Toast.LENGTH_LONG).show();
                } else {
                    uidEdit.setText(did);
                    protocolText.setText(TYPE_ZWP2P);
                    isCode = true;
                }
            }
            // NVR and HVR override whatever the scanned id chose with P6S, matching
            // setupProtocolPopup.
            if ("NVR".equals(getIntent().getStringExtra("type")) || "HVR".equals(getIntent().getStringExtra("type"))) {
                protocolText.setText(TYPE_P6S);
            }
        }
        // Once a scanned id has been used, the "UID"/"IP" extras below are ignored.
        if (isCode) {
            return;
        }
        if (getIntent() != null) {
            String did = getIntent().getStringExtra("UID");
            String p6s = getIntent().getStringExtra("IP");
            if (did != null) {
                // A UID of up to 20 characters fills both the UID and IP fields. A longer one is
                // only echoed, with the IP, in a toast.
                if (did.length() <= 20) {
                    uidEdit.setText(did);
                    ipEdit.setText(p6s);
                } else {
                    Toast.makeText(AddChannalByHandActivity.this, did + " " + p6s, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    private void initViews() {

        ivLeftBack.setImageResource(R.drawable.top_back_left_selector);

        ivRightBack.setBackgroundResource(R.drawable.device_storage_selector);
        tvTitle.setText(R.string.device_list_add_by_manually);

        ivLeftBack.setOnClickListener(this);
        ivRightBack.setOnClickListener(this);

        // ipMode is still false here, so the screen starts in UID entry.
        applyInputMode(ipMode);

        // Registered before any submit can happen, so a reply cannot arrive before the receiver
        // listens.
        registerResultReceiver();
        Intent intent = getIntent();
        if (intent != null) {
            this.channel = intent.getStringExtra("ch");
            myDid = intent.getStringExtra("mydid");
            String strDevName = getString(R.string.Cam);
            // The default name is the Cam string with its last character dropped, followed by the
            // one-based channel number. For example, "ch" = "2" appends 3. When present, the extra
            // must parse as an integer; when absent, channel 0 is assumed.
            strDevName = strDevName.substring(0, strDevName.length() - 1) + ((channel == null ? 0 : Integer.parseInt(channel)) + 1);
            nameEdit.setText(strDevName);

        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The list goes to myDid with the "all" argument. Without a device id only a toast is shown,
     * and the dialog waits for its timeout.
     */
    private void sendChannelList(String channelList) {//设置设备
        if (myDid != null) {
            DevicesManage.getInstance().setChanelList(myDid, "all", channelList);
        } else {
            Toast.makeText(context, "did不能为空", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Puts the drawable at the right end of modeText and clears any left, top or bottom drawables
     * by passing null.
     */
    private void setModeDrawable(int rid) {
        Drawable drawable = getResources().getDrawable(rid);
        // 这一步必须要做,否则不会显示.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        modeText.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Uses input filters and enabled flags to make one set of fields editable and lock the other.
     * Each setFilters call replaces the previous array, so switching modes fully undoes the last
     * switch.
     */
    private void applyInputMode(boolean useIP) {
        if (useIP) {
            InputFilter filter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Locking filter. When the change inserts nothing (a deletion), it returns the
                    // text being replaced, so the deletion is undone. Any insertion returns "" and
                    // is dropped. For example, typing "5" adds nothing and backspace removes
                    // nothing.
                    if(source.length() < 1) return dest.subSequence(dstart, dend);//删除时
                    return "";
                }
            };
            uidEdit.setFilters(new InputFilter[]{filter});

            InputFilter ipfilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Returning null accepts the change unchanged, so the IP and port fields
                    // become freely editable.
                    return null;
                }
            };
            ipEdit.setFilters(new InputFilter[]{ipfilter});
            InputFilter portfilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return null;
                }
            };
            portEdit.setFilters(new InputFilter[]{portfilter});

            uidEdit.setEnabled(false);
            ipEdit.setEnabled(true);
            portEdit.setEnabled(true);
            uidLayout.setVisibility(View.GONE);
            ipLayout.setVisibility(View.VISIBLE);
            // The port is reset to 6060 every time IP mode is applied, replacing whatever was
            // typed before.
            portEdit.setText("6060");
        } else {
            InputFilter ipfilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return null;
                }
            };
            uidEdit.setFilters(new InputFilter[]{ipfilter});

            InputFilter filter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if(source.length() < 1) return dest.subSequence(dstart, dend);//删除时
                    return "";
                }
            };
            ipEdit.setFilters(new InputFilter[]{filter});
            InputFilter portfilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if(source.length() < 1) return dest.subSequence(dstart, dend);//删除时
                    return "";
                }
            };
            portEdit.setFilters(new InputFilter[]{portfilter});

            // In UID mode only the UID field can be edited. The IP and port fields are disabled
            // and also locked by the filters above.
            uidEdit.setEnabled(true);
            ipEdit.setEnabled(false);
            portEdit.setEnabled(false);
            uidLayout.setVisibility(View.VISIBLE);
            ipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the arrow drawable at the right end of the protocol field: up while the popup is open,
     * down after it is dismissed.
     */
    private void setProtocolDrawable(int rid) {
        Drawable drawable = getResources().getDrawable(rid);
        // 这一步必须要做,否则不会显示.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        protocolText.setCompoundDrawables(null, null, drawable, null);

    }

    /****************检测ip地址是否合法**************************************************************************************************/

    public static boolean isValidIp(final String ip) {

        //IP地址长度最少7位，最长15位
        if (ip.length() < 7 || ip.length() > 15|| "".equals(ip))  return false;
        //先用正则检查整体格式
        String regex = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        // matches() requires the whole string to fit the pattern. The length bound before it and
        // the split check after it remain. The first octet must be 1–255,
        // the others 0–255, with no leading zeros.
        boolean flag = Pattern.compile(regex).matcher(ip).matches();

        if (flag) {
            //正则初步通过后 再通过split来分别判断
            String[] ips = ip.split("\\.");
            if (ips.length == 4) {
                try {
                    for (String str : ips) {
                        if (Integer.parseInt(str) < 0 || Integer.parseInt(str) > 255) {
                            return false;
                        }
                    }
                    return true;
                } catch (Exception e) {
                    LogUtil.reportException(e);
                }
            }
        }
        return false;
    }

    /*registerBroadcastreceiver*/
    private boolean receiverRegistered = false;

    /**
     * Relayed through the application broadcast when the device answers "ok", so other screens can
     * react to a successful add.
     */
    private String resultAction = "AddChannalByHandActivity_RET_SET_CODEC_CFG_SUCCESS";

    BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the device-list reply is handled. Any other action that reaches this receiver
            // is ignored.
            if (!action.equals("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST")) {
                return;
            }
            // The pending timeout is removed along with the dialog, so a late MSG_DIALOG_TIMEOUT
            // cannot show a timeout toast after a real reply.
            if (loadingDialog.isShowing()) {
                handler.removeMessages(MSG_DIALOG_TIMEOUT);
                AppHelper.dismissDialog(loadingDialog);
            }

            // "ok" relays resultAction and closes the screen. The three error strings each show
            // their own toast and keep the screen open. Any other result does nothing beyond
            // closing the dialog.
            String result = intent.getStringExtra("result");
            if (result.equals("ok")) {
                Intent myIntent = new Intent();
                myIntent.setAction(resultAction);
                MyApplication.app.sendBroadcast(myIntent);
                finish();
            }
            else if (result.equals("auth failure")) {
                Toast.makeText(AddChannalByHandActivity.this.context, R.string.channel_validation_errors, Toast.LENGTH_LONG).show();
            }
            else if (result.equals("Invalid channel")) {
                Toast.makeText(AddChannalByHandActivity.this.context, R.string.Wrong_channel_number, Toast.LENGTH_LONG).show();
            }
            else if (result.equals("other error")) {
                Toast.makeText(AddChannalByHandActivity.this.context, R.string.device_add_fail, Toast.LENGTH_LONG).show();
            }
        } };

    // 显示加载对话框并在超时后提示
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            // The dialog is created once, on first use, and reused on later submits. Because it is
            // not cancelable, only the reply or the timeout closes it.
            if (what == MSG_SHOW_DIALOG) {
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(context, R.style.CommonDialogStyle);
                    loadingDialog.setContentView(R.layout.dialog_layout);
                    loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                    loadingDialog.setCancelable(false);
                }
                loadingDialog.show();
                // P6S requests wait 20 s before timing out and the others wait 10 s. The
                // comparison uses the untrimmed field text.
                if (protocolText.getText().toString().equals(TYPE_P6S)) {
                    handler.sendEmptyMessageDelayed(MSG_DIALOG_TIMEOUT, 20000L);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_DIALOG_TIMEOUT, 10000L);
                }
            } else if (what == MSG_DIALOG_TIMEOUT && loadingDialog.isShowing()) {
                Toast.makeText(context, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
                AppHelper.dismissDialog(loadingDialog);
            }
        }
    };

    /**
     * The flag is set so that onDestroy unregisters exactly once. onDestroy clears the flag before
     * unregistering.
     */
    public void registerResultReceiver() {
        receiverRegistered = true;
        IntentFilter mFilter01 = new IntentFilter();
        mFilter01.addAction("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST");
        registerReceiver(resultReceiver, mFilter01);
    }
}
