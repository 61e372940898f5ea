/*
 * Lets the user add a camera either by a P2P DID or by IP/domain and port, checking the form
 * before the device is registered. In P2P mode the add button runs a chain of steps. The form is
 * checked, a server query asks whether the DID is bound to another account, DevicesManage checks
 * the device status and a broadcast reports whether it is online. An authentication command
 * follows, its reply arrives in onCmdReceived, and a server add request, sometimes followed by a
 * share request, ends the chain. The fields did, userName, adminPwd and deviceName carry the form
 * values through these asynchronous steps, timeoutHandler enforces a timeout on each wait, and
 * waitingAuth and finishing make late replies do nothing. In IP mode the device is added directly,
 * to the account on the server when logged in, or else to the local database and the in-memory
 * FList.
 */
package com.megvii.cubelive.activity;

import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.network.http.HttpCallback;
import com.megvii.cubelive.network.http.HttpPostTask;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.core.global.CmdBean.AuthV1Info;
import com.welteren.gcd10000.core.global.CmdBean.CmdResult;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.RecvCmdBean;
import com.welteren.gcd10000.global.FList;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.db.DatabaseHelper;
import com.megvii.cubelive.fragment.DeviceFragment;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.CloudDevCache;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.DateUtils;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.WifiUtils;
import com.megvii.cubelive.view.SpinnerPopupWindow;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 添加设备页面
 */
public class DeviceAddActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left_back;
    private ImageView iv_right_back;
    private TextView tv_right_save;
    private EditText edt_did;
    private EditText edt_username;
    private EditText edt_pwd;
    private EditText edt_nickname;
    private EditText edt_ip;
    private EditText edt_port;
    private TextView txtMode;
    /**
     * Drop-down offering the two modes; it is built in initModePopup from the modes list, so its
     * positions follow that list's order.
     */
    private SpinnerPopupWindow<String> mModePopupWindow;
    private List<String> modes;
    private static final int MSG_SHOW_DIALOG = 100;
    private Dialog progressDialog;
    private SharedPreferences preferences;
    /**
     * Read once from the default shared preferences under the key isLogin in initViews; in IP mode
     * it decides whether the device goes to the server or only to the local database.
     */
    private boolean isLogin = false;
    /**
     * Each of the three timeout messages dismisses the loading dialog, clears waitingAuth and
     * shows a toast, but only while the dialog is still showing, so a timeout that fires after the
     * outcome is already known does nothing visible.
     */
    private static final int MSG_CHANNEL_TIMEOUT = 120;
    private static final int MSG_CHECK_STATUS_TIMEOUT = 130;
    private static final int MSG_AUTH_TIMEOUT = 140;

    /**
     * A P2P DID must match in full: three to seven uppercase letters, a hyphen, six digits, a
     * hyphen, five uppercase letters. ABC-123456-ABCDE passes, while abc-123456-ABCDE and
     * ABC-12345-ABCDE fail.
     */
    public static final String DID_REGEX = "^[A-Z]{3,7}-\\d{6}-[A-Z]{5}$";
    private LinearLayout ll_did;
    private LinearLayout ll_ip;
    private LinearLayout ll_port;
    private RelativeLayout rl_pwd_visible;
    private ImageView iv_pwd_visible;


    private void addDeviceByIp() {
        String nickname = edt_nickname.getText().toString();
        String ip = edt_ip.getText().toString().trim();
        String username = edt_username.getText().toString().trim();
        String pwd = edt_pwd.getText().toString().trim();
        String port = edt_port.getText().toString().trim();
        if (TextUtils.isEmpty(ip)) {
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.tips_dev_ip));
            return;
        }
        if (TextUtils.isEmpty(port)) {
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.tips_dev_port));
            return;
        }
        if (TextUtils.isEmpty(nickname)) {
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_device_name_empty_tip));
            return;
        }
        if (TextUtils.isEmpty(username)) {
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_please_enter_username));
            return;
        }
        boolean matches = isValidAddress(ip);
        if (!AddChannalByHandActivity.isValidIp(ip) && !matches) {
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.addressIllegality));
            return;
        }
        String did = "p6s---" + ip + ":" + port;
        // The same cache check as in P2P mode, applied to the composed DID, stops a second entry
        // for the same address and port.
        if (CloudDevCache.isCloudDevice(did)) {
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_added));
            return;
        }
        // When logged in, no device status check or authentication is done in this mode; the
        // server add request is sent directly with isSharedDevice false.
        if (isLogin) {
            addDeviceRemote(AccountStore.getAccount(), did, username, pwd, nickname, false);
        } else {
            // When not logged in, the row is inserted locally with type 3, and the returned row id
            // becomes the DeviceInfo id, so the in-memory entry and the database row share that
            // id.
            DatabaseHelper dbHelper = new DatabaseHelper(DeviceAddActivity.this);
            long dbId = dbHelper.addDevice(nickname, did, "", "", username, pwd, 3, 0);
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.tips_add_camera_ok));
            DeviceInfo deviceInfo = new DeviceInfo(dbId, nickname, did, username, pwd, 0, 3, 0, "");
            // FList keeps a placeholder entry named localDevice after the real devices; on an
            // empty list the new device is added first and the placeholder second.
            if (FList.getInstance().size() == 0) {
                DeviceInfo tempDeviceInfo = new DeviceInfo(0L, "localDevice", "localDevice", "", "", -1, -1, -1, "");
                FList.getInstance().add(deviceInfo);
                FList.getInstance().add(tempDeviceInfo);
            } else {

                // On a non-empty list, an existing placeholder (found through the list's contains,
                // and so through DeviceInfo equality) is removed and then re-added after the new
                // device, so it stays last and appears only once.
                DeviceInfo tempDeviceInfo = new DeviceInfo(0, "localDevice", "localDevice", "", "", -1, -1, -1, "");
                List<DeviceInfo> list = FList.getInstance().list();
                if (list.contains(tempDeviceInfo)) {
                    FList.getInstance().deleteCloudDevice(tempDeviceInfo);
                }
                FList.getInstance().add(deviceInfo);
                FList.getInstance().add(tempDeviceInfo);
            }
            finishWithDid(did);
        }
    }

    /**
     * Builds the mode list with P2P at position 0 and IP/Domain at position 1, and wires the mode
     * text view to open the popup. It needs txtMode from initViews, and modeItemClickListener
     * relies on this ordering.
     */
    private void initModePopup() {
        modes = new ArrayList<>();
        modes.add("P2P");
        modes.add("IP/Domain");
        txtMode.setOnClickListener(modeClickListener);
        mModePopupWindow = new SpinnerPopupWindow<String>(this, modes, modeItemClickListener);
        mModePopupWindow.setOnDismissListener(modeDismissListener);
    }

    /**
     * Starts the P2P chain: re-reads the DID from the form and asks the server whether it is
     * already bound. An unbound result continues in checkDeviceStatus.
     */
    private void addDeviceByP2p() {
        did = edt_did.getText().toString().trim();
        checkDeviceBound(did);
    }

    /**
     * True only from the moment checkDeviceStatus starts a status check until the first
     * authentication reply or a timeout. onCmdReceived ignores replies while it is false, so a
     * stale reply cannot add a device.
     */
    private boolean waitingAuth = false;
    /**
     * Admin password taken from the form in checkInput; it is sent both in the device
     * verification and in the server add request.
     */
    private String adminPwd = "";

    /**
     * Receives device broadcasts. Authentication actions are registered too, but only
     * GET_DEVICES_STATE is acted on, and only when its DID equals the current did, so status for
     * other devices is ignored.
     */
    private BroadcastReceiver devStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Once finishWithDid has run, no broadcast may start verification or show toasts.
            if (finishing)
                return;
            String action = intent.getAction();
            String result = intent.getStringExtra("result");
            switch (action) {
                case "com.welteren.gcd10000.GET_DEVICES_STATE":
                    String DID = intent.getStringExtra("DID");
                    if (!did.equals(DID))
                        return;
                    LogUtil.logDebug("vcLog", "GET_DEVICES_STATE ");
                    int status = intent.getIntExtra("status", 0);
                    // The status reply has arrived, so the status timeout is cancelled before the
                    // next step is chosen.
                    timeoutHandler.removeMessages(MSG_CHECK_STATUS_TIMEOUT);
                    // Status 1 counts as online: a 10 second authentication timeout is armed, and
                    // verification is sent with the form's user name and admin password. The reply
                    // comes back through onCmdReceived.
                    if (1 == status) {
                        timeoutHandler.sendEmptyMessageDelayed(MSG_AUTH_TIMEOUT, 10 * 1000);
                        DevicesManage.getInstance().verification(DID, userName, adminPwd);
                    } else {
                        //设备不在线
                        AppHelper.dismissDialog(progressDialog);
                        ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_net_err));
                    }
                    break;
            }
        }
    };

    /**
     * 响应消息
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any exception in a branch is caught and dropped, so a timeout never ends the
            // activity.
            try {
                switch (msg.what) {
                    case MSG_SHOW_DIALOG:
                        // Creates the dialog on first use with the same settings as initViews; it
                        // is not cancelable, so the user cannot close it while a request is
                        // pending. A 10 second timeout is then armed through dialogTimeoutRunnable.
                        if (progressDialog == null) {
                            progressDialog = new Dialog(DeviceAddActivity.this, R.style.CommonDialogStyle);
                            progressDialog.setContentView(R.layout.dialog_layout);
                            progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                            progressDialog.setCancelable(false);
                        }
                        progressDialog.show();
                        timeoutHandler.postDelayed(dialogTimeoutRunnable, 10000);
                        break;
                    // Differs from the other two timeouts only in the text of its toast.
                    case MSG_CHANNEL_TIMEOUT:
                        if (progressDialog.isShowing()) {
                            waitingAuth = false;
                            AppHelper.dismissDialog(progressDialog);
                            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.channel_request_timeout));
                        }
                        break;
                    case MSG_CHECK_STATUS_TIMEOUT:
                        if (progressDialog.isShowing()) {
                            waitingAuth = false;
                            AppHelper.dismissDialog(progressDialog);
                            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_net_err));
                        }
                        break;
                    case MSG_AUTH_TIMEOUT:
                        if (progressDialog.isShowing()) {
                            waitingAuth = false;
                            AppHelper.dismissDialog(progressDialog);
                            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_net_err));
                        }
                        break;
                }
            } catch (Exception e) {

            }
        }

    };

    /**
     * Posted by the MSG_SHOW_DIALOG branch; after 10 seconds it forwards to MSG_CHANNEL_TIMEOUT,
     * but only if the dialog is still showing.
     */
    private Runnable dialogTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog.isShowing()) {
                timeoutHandler.sendEmptyMessage(MSG_CHANNEL_TIMEOUT);
            }
        }
    };

    /**
     * Called first in initViews and undone in unregisterDevStatusChangeBroadcastReceiver from onDestroy. The receiver must be
     * registered while a status check is pending, or the chain stalls until its timeout.
     */
    private void registerDevStatusChangeBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_AUTHV2");
        registerReceiver(devStatusReceiver, filter);
    }

    /**
     * Form values captured by checkInput and read later by the asynchronous steps. did is
     * also compared against incoming broadcasts and commands, so it must hold the DID being added
     * for the whole chain.
     */
    private String deviceName = "";
    private String userName = "";
    private String did = "";
    /**
     * Set once in finishWithDid and never reset; the receiver checks it so that no events are
     * handled after the result has been set.
     */
    private boolean finishing = false;

    /**
     * Common exit for every successful add. It returns the DID under the key DID with RESULT_OK,
     * and sets finishing before finish so pending callbacks see it.
     */
    private void finishWithDid(String did) {
        finishing = true;
        Intent resultIntent = new Intent();
        resultIntent.putExtra("DID", did);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onClick(View view) {
        // Rapid repeated taps are dropped, so a double tap cannot start two add chains.
        if (ClickThrottle.isRapidClick())
            return;
        switch (view.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            case R.id.iv_right_back://设备存储
                // In P2P mode the field checks of checkInput run first (the IP path checks its
                // own fields), then the network check; useIpMode then chooses the IP path or the
                // P2P chain.
                if (!useIpMode && !checkInput())
                    return;
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(DeviceAddActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                if(useIpMode){
                    addDeviceByIp();
                }else{
                    addDeviceByP2p();
                }
                break;
            case R.id.rl_pwd_visible:
                // Toggles the password between plain and masked text; the selected state drives
                // the icon's selector.
                pwdVisible = !pwdVisible;
                rl_pwd_visible.setSelected(pwdVisible);

                if (pwdVisible) {
                    edt_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    edt_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end of the text after the display change, so typing
                // continues after the last character.
                EditText etView = edt_pwd;
                etView.setSelection(etView.getText().length());
                break;
            // The save action always takes the P2P chain, whatever mode is selected.
            case R.id.tv_right_save:
                if (!checkInput())
                    return;
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(DeviceAddActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                    return;
                }
                addDeviceByP2p();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the status receiver before the base class tears down.
        unregisterDevStatusChangeBroadcastReceiver();
        super.onDestroy();
    }

    /**
     * Accepts a URL-like address with an optional scheme, user info and path. The host is either
     * four dot-separated groups of 1 to 3 digits, or dot-separated labels ending in 2 to 6
     * lowercase letters, with an optional port of up to 4 digits. The pattern has no
     * case-insensitive flag, so example.com:8080 matches but Example.com does not.
     */
    public static boolean isValidAddress(String address) {
        return matchesPattern("^((https|http|ftp|rtsp|mms)?://)?(([0-9a-z_!~*'().&=+$%-]+: )?[0-9a-z_!~*'().&=+$%-]+@)?(([0-9]{1,3}\\.){3}[0-9]{1,3}|([0-9a-z_!~*'()-]+\\.)*[a-z]{2,6})(:[0-9]{1,4})?((/?)|(/[0-9a-z_!~*'().;?:@&=+$,%#-]+)+/?)$", address);
    }

    /**
     * Compiles the pattern on every call and requires the whole input to match, not just a part of
     * it.
     */
    private static boolean matchesPattern(String regex, String input) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }


    /**
     * Android throws when the receiver is not registered; that exception is reported instead of
     * ending onDestroy.
     */
    private void unregisterDevStatusChangeBroadcastReceiver() {
        try {
            if (null != devStatusReceiver)
                this.unregisterReceiver(devStatusReceiver);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * Position 0 is P2P and shows only the DID row; any other position is IP/Domain and shows the
     * IP and port rows. useIpMode records the choice for the add button.
     */
    private AdapterView.OnItemClickListener modeItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mModePopupWindow.dismiss();
            txtMode.setText(modes.get(position));
            if (position == 0) {
                ll_did.setVisibility(View.VISIBLE);
                ll_ip.setVisibility(View.GONE);
                ll_port.setVisibility(View.GONE);
                useIpMode = false;
            } else {
                ll_did.setVisibility(View.GONE);
                ll_ip.setVisibility(View.VISIBLE);
                ll_port.setVisibility(View.VISIBLE);
                useIpMode = true;
            }
        }
    };

    /**
     * False means P2P; it is set by the mode popup, or by initViews when the DID passed in is an
     * IP address.
     */
    private boolean useIpMode = false;

    /**
     * Sizes the popup to the mode text view's width, drops it 3 pixels below and turns the arrow
     * up; modeDismissListener turns it back down.
     */
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txtMode:
                    mModePopupWindow.setWidth(txtMode.getWidth());
                    mModePopupWindow.showAsDropDown(txtMode, 0, 3);
                    setModeIcon(R.drawable.icon_up);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Tracks whether the password is shown as plain text; it starts masked.
     */
    private boolean pwdVisible = false;


    private PopupWindow.OnDismissListener modeDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setModeIcon(R.drawable.icon_down);
        }
    };


    /**
     * Shows no dialog. It copies the trimmed form into deviceName, did, userName and adminPwd,
     * then returns false with a toast at the first failed rule. The rules run in this order: name
     * empty, name over 20 characters, admin password over 31, DID empty, DID not matching
     * DID_REGEX, user name empty, DID already in CloudDevCache. An empty password passes, and a
     * 21-character name fails before the DID is looked at.
     */
    private boolean checkInput() {
        deviceName = edt_nickname.getText().toString().trim();
        did = edt_did.getText().toString().trim();
        userName = edt_username.getText().toString().trim();
        adminPwd = edt_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(deviceName)) {
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_device_name_empty_tip));
            return false;
        }

        if (deviceName.length() > 20) {
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_device_name_too_long));
            return false;
        }

        if (adminPwd.length() > 31) {
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_admin_pwd_too_long));
            return false;
        }

        if (TextUtils.isEmpty(did)) {
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_did_empty_tip));
            return false;
        }
        if (!did.matches(DID_REGEX)) {
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_did_format_tip));
            return false;
        }

        if (TextUtils.isEmpty(userName)) {
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_please_enter_username));
            return false;
        }

        if (CloudDevCache.isCloudDevice(did)) {
            ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_added));
            return false;
        }
        return true;
    }



    /**
     * Reached once the server reports no owning account. It checks the form again, sets
     * waitingAuth, asks DevicesManage for the device status, shows the loading dialog and arms a
     * 10 second status timeout, which the GET_DEVICES_STATE broadcast cancels.
     */
    private void checkDeviceStatus() {
        if (!checkInput())
            return;
        // 检查设备状态
        waitingAuth = true;
        DevicesManage.getInstance().checkStatus(did);
        progressDialog.show();
        timeoutHandler.sendEmptyMessageDelayed(MSG_CHECK_STATUS_TIMEOUT, 10000);
    }

    /**
     * Wires the click handlers and the mode popup. It uses views found in initViews, so that must
     * have run first.
     */
    @Override
    public void initData() {
        rl_pwd_visible.setOnClickListener(this);
        iv_left_back.setOnClickListener(this);
        iv_right_back.setOnClickListener(this);
        tv_right_save.setOnClickListener(this);
        initModePopup();
    }

    /**
     * Registers the status receiver before looking up views, binds every view field, applies any
     * DID extra, reads the login flag and builds the loading dialog. Every later handler reads
     * these fields.
     */
    @Override
    public void initViews() {
        registerDevStatusChangeBroadcastReceiver();
        tv_right_save = (TextView) this.findViewById(R.id.tv_right_save);
        rl_pwd_visible = this.findViewById(R.id.rl_pwd_visible);
        iv_pwd_visible = this.findViewById(R.id.iv_pwd_visible);
        iv_left_back = (ImageView) this.findViewById(R.id.iv_left_back);
        iv_right_back = (ImageView) this.findViewById(R.id.iv_right_back);
        TextView tv_top_title = (TextView) this.findViewById(R.id.tv_top_title);
        edt_did = (EditText) this.findViewById(R.id.edtUID);
        edt_username = (EditText) this.findViewById(R.id.edtUserName);
        edt_pwd = (EditText) this.findViewById(R.id.edtSecurityCode);
        edt_nickname = (EditText) this.findViewById(R.id.edtNickName);
        edt_ip = (EditText) this.findViewById(R.id.edtIP);
        edt_port = (EditText) this.findViewById(R.id.edtPort);
        iv_left_back.setImageResource(R.drawable.top_back_left_selector);
        iv_right_back.setBackgroundResource(R.drawable.device_storage_selector);
        txtMode = (TextView) findViewById(R.id.txtMode);
        ll_ip = (LinearLayout) findViewById(R.id.ll_ip);
        ll_port = (LinearLayout) findViewById(R.id.ll_port);
        ll_did = (LinearLayout) findViewById(R.id.ll_did);
        tv_top_title.setText(getString(R.string.Manually_add_device));
        // A DID extra locks the DID field and changes the title to the QR-code one. If the value
        // is an IP address, the screen switches to IP mode with the address filled in.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("DID")) {
                String tempDid = (String) bundle.get("DID");
                tv_top_title.setText(getString(R.string.device_add_by_qrcode));
                edt_did.setEnabled(false);
                if (AddChannalByHandActivity.isValidIp(tempDid)) {
                    edt_ip.setText(tempDid);
                    txtMode.setText("IP/Domain");
                    ll_did.setVisibility(View.GONE);
                    ll_ip.setVisibility(View.VISIBLE);
                    ll_port.setVisibility(View.VISIBLE);
                    useIpMode = true;
                } else {
                    // Otherwise only the part before the first comma is kept, so
                    // ABC-123456-ABCDE,extra becomes ABC-123456-ABCDE. The nickname is filled from
                    // AppHelper.getSecondSegment of that DID, and an ip extra, if present, fills
                    // the IP field.
                    if (tempDid.contains(",")) {
                        String[] split = tempDid.split(",");
                        tempDid = split[0];
                    }
                    edt_did.setText(tempDid);
                    String secondSegment = AppHelper.getSecondSegment(tempDid);
                    edt_nickname.setText(secondSegment);

                    if (bundle.containsKey("ip")) {
                        String ip = (String) bundle.get("ip");
                        edt_ip.setText(ip);
                    }
                }
            }


        }
        // isLogin is read only here, so a login change while this screen is open is not seen.
        preferences = PreferenceManager.getDefaultSharedPreferences(DeviceAddActivity.this);
        isLogin = preferences.getBoolean("isLogin", false);
        tv_right_save.setVisibility(View.VISIBLE);

        // Built up front because the timeout branches and checkDeviceStatus use the dialog without a
        // null check.
        if (progressDialog == null) {
            progressDialog = new Dialog(DeviceAddActivity.this, R.style.CommonDialogStyle);
            progressDialog.setContentView(R.layout.dialog_layout);
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            progressDialog.setCancelable(false);
        }

    }

    /**
     * Posts the DID to the bind query URL. An empty body, the text null, or JSON without an
     * account means the DID is unbound, and the chain continues with checkDeviceStatus. Any account
     * means another user owns it, and only a toast is shown. The loading UI shown in onStart is
     * dismissed in onFinish either way.
     */
    private void checkDeviceBound(String did) {
        try {
            String url = ApiConfig.deviceBindQueryUrl;
            JSONObject deviceJsonObject = new JSONObject();
            deviceJsonObject.accumulate("did", did);
            HttpPostTask httpPostTask = new HttpPostTask(url, deviceJsonObject, 0, new HttpCallback() {
                @Override
                public void onStart() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(new FinishCallback() {
                                @Override
                                public void onFinished() {

                                }
                            });
                        }
                    });
                }

                @Override
                public void onSuccess(Object result) {
                    try {
                        String data = (String) result;
                        if (TextUtils.isEmpty(data) || "null".equals(data)) {
                            checkDeviceStatus();
                        } else {
                            JSONObject jsonObject = new JSONObject(data);
                            String accountName = jsonObject.optString("account");

                            if (TextUtils.isEmpty(accountName)) {
                                checkDeviceStatus();
                            } else {
                                // The account is masked before display. In an email's local part,
                                // each word character with at least 3 word characters before it
                                // and 2 after becomes *, so abcdefghi@host gives abc****hi@host.
                                // Other accounts keep 3 characters in front and 4 at the end, so
                                // abcdefghijk gives abc****hijk. Local parts of 5 characters or
                                // fewer, and other accounts of 7 or fewer, stay unmasked.
                                String showString = "";
                                if (accountName.contains("@")) {
                                    String partOne = accountName.split("@")[0];
                                    String partTwo = accountName.split("@")[1];
                                    partOne = partOne.replaceAll("(?<=\\w{3})\\w(?=\\w{2})", "*");
                                    showString = partOne + "@" + partTwo;
                                } else {
                                    showString = accountName.replaceAll("(?<=\\w{3})\\w(?=\\w{4})", "*");
                                }
                                ToastUtil.showToast(DeviceAddActivity.this, String.format(getString(R.string.device_add_bind_another_user), showString));
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.reportException(e);
                    }
                }

                @Override
                public void onError(String status, String errorCode, String msg) {
                    Toast.makeShort(DeviceAddActivity.this, getString(R.string.device_add_net_err));
                }

                @Override
                public void onFinish() {
                    dismissLoadingDialog();
                }
            });
            httpPostTask.execute();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_device);
    }

    /**
     * Handles the device's authentication reply, command code 11. The authentication timeout is
     * cancelled for any such reply, before the DID and waitingAuth checks; after that, only the
     * first reply for the current DID is processed. The JSON passes through JsonUtil into
     * CmdResult<AuthV1Info>, whose auth field decides the outcome.
     */
    @Override
    public void onCmdReceived(RecvCmdBean recvCmdBean) {
        try {
            if (recvCmdBean != null && recvCmdBean.getiCmdCode() == 11) {
                timeoutHandler.removeMessages(MSG_AUTH_TIMEOUT);
                if (!did.equals(recvCmdBean.getIn_strDID()))
                    return;
                if (!waitingAuth)
                    return;
                waitingAuth = false;
                JSONObject jsonObject = new JSONObject(recvCmdBean.getTmp_strResult());
                String result = JsonUtil.toJson(jsonObject, 1);
                Type type1 = new TypeToken<CmdResult<AuthV1Info>>() {
                }.getType();
                CmdResult<AuthV1Info> cmdResult = JsonUtil.fromJson(result, type1);
                if (cmdResult == null)
                    return;
                AuthV1Info authV1Info = cmdResult.getNameValuePairs();
                // auth ok adds the device to the account, and auth pwd means a wrong admin
                // password. Otherwise, a shared device whose password is correct is added with
                // isSharedDevice true under a new 15 second timeout, and any other result counts
                // as a wrong password.
                if ("ok".equals(authV1Info.getAuth())) {
                    addDeviceRemote(AccountStore.getAccount(), did, userName, adminPwd, deviceName, false);
                } else if ("pwd".equals(authV1Info.getAuth())) {
                    AppHelper.dismissDialog(progressDialog);
                    ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_admin_pwd_wrong));
                } else if ("1".equals(authV1Info.getDeviceShared()) && "1".equals(authV1Info.getIs_pwd_correct())) {
                    //密码正确,但是需要远端检验
                    timeoutHandler.sendEmptyMessageDelayed(MSG_AUTH_TIMEOUT, 15 * 1000);
                    addDeviceRemote(AccountStore.getAccount(), did, userName, adminPwd, deviceName, true);
                } else {
                    AppHelper.dismissDialog(progressDialog);
                    ToastUtil.showToast(DeviceAddActivity.this, getString(R.string.device_add_admin_pwd_wrong));
                }
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so these are set to its minimum
     * size first; without them the arrow would not appear.
     */
    private void setModeIcon(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        txtMode.setCompoundDrawables(null, null, drawable, null);
    }


    /**
     * Second step for shared devices after a successful add. It posts account, did and the app key
     * to the share URL, stores the returned text on FList with setDevShare_attr1Info, then
     * finishes with the DID. On error only a toast is shown and the screen stays open.
     */
    private void requestDeviceShare(String did) {
        try {
            String account = AccountStore.getAccount();
            String url = ApiConfig.deviceShareUrl;
            JSONObject deviceJsonObject = new JSONObject();
            deviceJsonObject.accumulate("account", account);
            deviceJsonObject.accumulate("did", did);
            deviceJsonObject.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
            HttpPostTask httpPostTask = new HttpPostTask(url, deviceJsonObject, 1, new HttpCallback() {
                @Override
                public void onStart() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(new FinishCallback() {
                                @Override
                                public void onFinished() {

                                }
                            });
                        }
                    });
                }

                @Override
                public void onSuccess(Object result) {
                    try {
                        String attr1Info = (String) result;
                        FList.getInstance().setDevShare_attr1Info(did, attr1Info);
                        finishWithDid(did);
                    } catch (Exception e) {
                        LogUtil.reportException(e);
                    }
                }

                @Override
                public void onError(String status, String errorCode, String msg) {
                    Toast.makeShort(DeviceAddActivity.this, getString(R.string.device_add_net_err));
                }

                @Override
                public void onFinish() {
                    dismissLoadingDialog();
                }
            });
            httpPostTask.execute();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * Posts account, app key, DID, user name, password and alias to the add URL. The response body
     * is the new device id as text; if it does not parse as a long, the exception is reported and
     * the screen stays open.
     */
    private void addDeviceRemote(String account, String did, String userName, String pwd,
                                 String deviceAlias, boolean isSharedDevice) {
        try {
            String url = ApiConfig.deviceAddUrl;
            JSONObject deviceJsonObject = new JSONObject();
            deviceJsonObject.accumulate("account", account);
            deviceJsonObject.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
            deviceJsonObject.accumulate("did", did);
            deviceJsonObject.accumulate("username", userName);
            deviceJsonObject.accumulate("pwd", pwd);
            deviceJsonObject.accumulate("alias", deviceAlias);
            HttpPostTask httpPostTask = new HttpPostTask(url, deviceJsonObject, 1, new HttpCallback() {
                @Override
                public void onStart() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(new FinishCallback() {
                                @Override
                                public void onFinished() {

                                }
                            });
                        }
                    });
                }

                @Override
                public void onSuccess(Object result) {
                    try {
                        String dbId = (String) result;
                        long id = Long.parseLong(dbId);
                        DeviceInfo deviceInfo = new DeviceInfo(id, deviceAlias, did, userName, pwd, 0, 3, 0, "");
                        String date = DateUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                        deviceInfo.setCreateTime(date);
                        // The device, stamped with the current local time, is appended to
                        // DeviceFragment.cloudDeviceList and put into FList the same way whether
                        // or not that list is empty.
                        if (DeviceFragment.cloudDeviceList.size() > 0) {
                            DeviceFragment.cloudDeviceList.add(deviceInfo);
                            FList.getInstance().put(deviceInfo);
                        } else {
                            DeviceFragment.cloudDeviceList.add(deviceInfo);
                            FList.getInstance().put(deviceInfo);
                        }
                        // The share request uses the activity's did field rather than the
                        // parameter. Both hold the same DID on the P2P path, which is the only
                        // caller that passes true.
                        if (isSharedDevice) {
                            requestDeviceShare(DeviceAddActivity.this.did);
                        } else {
                            finishWithDid(did);
                        }
                    } catch (Exception e) {
                        AppHelper.dismissDialog(progressDialog);
                        LogUtil.reportException(e);
                    }
                }

                @Override
                public void onError(String status, String errorCode, String msg) {
                    // A failed add shows a check-network toast, a different text from the other
                    // requests' error toasts.
                    AppHelper.dismissDialog(progressDialog);
                    Toast.makeShort(DeviceAddActivity.this, getString(R.string.check_network));
                }

                @Override
                public void onFinish() {
                    dismissLoadingDialog();
                }
            });
            httpPostTask.execute();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }

    }

}
