/*
 * Provides five device actions behind confirmation dialogs: factory reset, default reset, reboot,
 * alarm-out clear and switching to AP mode. Confirming sends a command through DevicesManage,
 * shows the shared loading dialog and starts a ten-second timeout. resultReceiver, registered in
 * initViews, matches each broadcast reply to its request, dismisses the dialog and shows a toast.
 * HTTP-style replies are routed by the requestURL inside their ResponseStatus body. Remote-reboot,
 * factory and AP replies arrive as their own broadcast actions that carry a result string. A
 * failed HTTP reboot falls back to DevicesManage.remoteReboot.
 */
package com.megvii.cubelive.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;

/**
 * 设备中心-设置-系统设置
 */
public class DeviceSystemFragment extends BaseFragment implements View.OnClickListener {

    private Button resumeFactoryButton;
    private Button remoteRebootButton;
    private Button resumeDefaultButton;
    private Button alarmClearButton;
    private Button apButton;
    private Activity activity;

    /**
     * Used as both the request and its tag. The reply is recognised through REBOOT_PATH appearing
     * in the ResponseStatus requestURL.
     */
    private static final String REBOOT_PUT_CMD = "PUT /System/Reboot";
    private static final String REBOOT_PATH = "/System/Reboot";

    private static final String ALARM_CLEAR_PUT_CMD = "PUT /System/1/RemoteAlarmOutClear/0";
    /**
     * Matched by substring, so it recognises replies to the PUT path
     * /System/1/RemoteAlarmOutClear/0 above.
     */
    private static final String ALARM_CLEAR_PATH = "/RemoteAlarmOutClear/";

    //结果码
    private static final String OK_STATUS = "ok";
    /**
     * A factory-reset result that receiveds the same success toast as "ok".
     */
    private static final String NEED_REBOOT_STATUS = "need_reboot";

    private Dialog loadingDialog;
    private static final int TIMEOUT_WHAT = 0;
    private DeviceInfo device;
    private int position;

    //设备恢复出厂
    private static final String FACTORY_RESET_CMD = "PUT /System/FactoryDefault";
    private static final String FACTORY_RESET_PATH = "/System/FactoryDefault";

    //设备恢复出厂2
    private static final String FACTORY_RESET_V2_CMD = "PUT /System/FactoryDefaultV2";
    /**
     * This path contains FACTORY_RESET_PATH as a prefix. The receiver must therefore test it
     * before FACTORY_RESET_PATH.
     */
    private static final String FACTORY_RESET_V2_PATH = "/System/FactoryDefaultV2";

    private boolean initialized = true;

    /**
     * Runs on the thread that created the fragment. When the timeout fires, it shows a timeout
     * toast and closes the dialog.
     */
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
            // If a reply has already dismissed the dialog, the pending timer ends silently.
            if (loadingDialog.isShowing()) {
                timeoutHandler.sendEmptyMessage(TIMEOUT_WHAT);
            }
        }
    };


    /**
     * One receiver serves all five actions. The HTTP action is told apart by the reply body, and
     * the other actions by the broadcast action itself.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Read for every broadcast, but used only by the RET_ actions, which report their
            // outcome in this extra.
            String result = intent.getStringExtra("result");

            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String http = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");

                    String deviceId = intent.getStringExtra("deviceId");
                    // Unlike the HTTP check, a missing deviceId is dropped here as well. Only
                    // replies that name this exact device get through.
                    if (deviceId == null || !deviceId.equals(device.getDid())) {
                        return;
                    }

                    // A failed HTTP reply closes the dialog with an "unsupported" toast and leaves
                    // the screen open.
                    if (!HttpResponseParser.isSuccessResponse(http)) {
                        AppHelper.dismissDialog(loadingDialog);
                        ToastUtil.showToast(activity,getString(R.string.mirror_toast_unsupport));
                        return;
                    }

                    String bodyString = HttpResponseParser.extractBody(http);
                    String rootElement = HttpResponseParser.parseRootElementName(bodyString);
                    if (rootElement == null) {
                        return;
                    }

                    // Only ResponseStatus bodies are handled. Any other root element falls through
                    // without dismissing the dialog, so the timeout closes it.
                    if(rootElement.contains("ResponseStatus")) {
                        RESPONSESTATUS response = XmlConfigParser.parseResponseStatus(bodyString);
                        // Order matters. A requestURL of /System/FactoryDefaultV2 also contains
                        // /System/FactoryDefault, so testing the shorter path first would show the
                        // default-reset toasts for a factory reset.
                        if (response.requestURL.contains(FACTORY_RESET_V2_PATH)) {
                            AppHelper.dismissDialog(loadingDialog);
                            if ("0".equals(response.statusCode)) {
                                ToastUtil.showToast(activity,getString(R.string.dev_resume_success));
                            } else {
                                ToastUtil.showToast(activity,getString(R.string.dev_resume_error));
                            }
                        } else if (response.requestURL.contains(FACTORY_RESET_PATH)) {
                            AppHelper.dismissDialog(loadingDialog);
                            if ("0".equals(response.statusCode)) {
                                ToastUtil.showToast(activity,getString(R.string.dev_resume_default_succ));
                            } else {
                                ToastUtil.showToast(activity,getString(R.string.dev_resume_default_error));
                            }
                        } else if (response.requestURL.contains(REBOOT_PATH)) {
                            //设备重启
                            AppHelper.dismissDialog(loadingDialog);
                            // statusCode "0" means the device accepted the request. This applies
                            // to every path below as well.
                            if ("0".equals(response.statusCode)) {
                                ToastUtil.showToast(activity,getString(R.string.dev_reboot_success));
                            } else {
                                //重启失败，改用remoteReboot重试
                                DevicesManage.getInstance().remoteReboot(device.getDid());
                                // The dialog is already dismissed at this point. The
                                // RET_REMOTE_REBOOT broadcast carries the fallback's result, and
                                // the pending timer finds the dialog hidden and stays silent.
                                return;
                            }
                        }else if (response.requestURL.contains(ALARM_CLEAR_PATH)) {
                            //解除告警
                            AppHelper.dismissDialog(loadingDialog);
                            if ("0".equals(response.statusCode)) {
                                ToastUtil.showToast(activity,getString(R.string.dev_cleanAlarm_default_succ));
                            } else {
                                ToastUtil.showToast(activity,getString(R.string.dev_cleanAlarm_default_error));
                            }
                        }
                    }
                    break;
                // Reply to the remoteReboot fallback. Only the exact result "ok" counts as
                // success.
                case "com.welteren.gcd10000.RET_REMOTE_REBOOT":
                    AppHelper.dismissDialog(loadingDialog);
                    if (OK_STATUS.equals(result)) {
                        ToastUtil.showToast(activity,getString(R.string.dev_reboot_success));
                    } else {
                        ToastUtil.showToast(activity,getString(R.string.dev_reboot_error));
                    }
                    break;
                case "com.welteren.gcd10000.RET_RESUME_FACTORY":
                    //设备恢复出厂
                    AppHelper.dismissDialog(loadingDialog);
                    // Both "ok" and "need_reboot" are reported as a successful reset. Any other
                    // result, null included, is an error.
                    if (OK_STATUS.equals(result)) {
                        ToastUtil.showToast(activity,getString(R.string.dev_resume_success));
                    } else if (NEED_REBOOT_STATUS.equals(result)) {
                        ToastUtil.showToast(activity,getString(R.string.dev_resume_success));
                    } else {
                        ToastUtil.showToast(activity,getString(R.string.dev_resume_error));
                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_NETWORK_INFO":
                    AppHelper.dismissDialog(loadingDialog);
                    if(OK_STATUS.equals(result)){
                        String netcardType = intent.getStringExtra("netcardType");
                        String apMode = intent.getStringExtra("apMode");
                        if(apMode.equals("AP")){

                        }else if(apMode.equals("unknown")){

                        }
                    }
                    break;
                // Answer to enterAPMode, sent from the AP button. Only "ok" counts as success.
                case "com.welteren.gcd10000.RET_ENTER_AP_MODE":
                    AppHelper.dismissDialog(loadingDialog);
                    if(OK_STATUS.equals(result)){
                        ToastUtil.showToast(activity,getString(R.string.enter_ap_mode_successfully));
                    }else {
                        ToastUtil.showToast(activity,getString(R.string.enter_ap_mode_failed));
                    }
                    break;
            }
        }
    };


    /**
     * Registers resultReceiver for the HTTP config action and for the four RET_ actions handled
     * above. On Android 13 and later it is registered as not exported.
     */
    private void registerResultReceiver() {
        IntentFilter filger = new IntentFilter();
        filger.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        filger.addAction("com.welteren.gcd10000.RET_REMOTE_REBOOT");
        filger.addAction("com.welteren.gcd10000.RET_RESUME_FACTORY");
        filger.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        filger.addAction("com.welteren.gcd10000.RET_ENTER_AP_MODE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(this.resultReceiver, filger, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(this.resultReceiver, filger);
        }
    }

    @Override
    protected void initViews() {
        // Must run after createView, because the buttons are assigned there.
        activity = getActivity();
        resumeFactoryButton.setOnClickListener(this);
        resumeDefaultButton.setOnClickListener(this);
        remoteRebootButton.setOnClickListener(this);
        alarmClearButton.setOnClickListener(this);
        apButton.setOnClickListener(this);

        // position must already be set, because the device's id filters every broadcast and
        // addresses every command.
        device = FList.getInstance().get(position);
        registerResultReceiver();
        // Built once with getContext() and reused by every action. It cannot be cancelled, so only
        // a reply or the timeout closes it.
        if(loadingDialog == null){
            loadingDialog = new Dialog(getContext(),R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }

        // The alarm-clear button is made visible only for devices with more than one channel.
        // Otherwise it keeps the layout's visibility.
        if (device.getChannelSize() > 1) {
            alarmClearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The factory reset sends FactoryDefaultV2. The reply is matched through
            // FACTORY_RESET_V2_PATH.
            case R.id.frag_dev_info_resume_factory:
                new AlertDialog.Builder(activity).setTitle(getString(R.string.dev_resume_confirm))
                        .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The command string is also passed as the tag. Routing still
                                // relies on the ResponseStatus requestURL.
                                DevicesManage.getInstance().
                                        cmd902(device.getDid(), FACTORY_RESET_V2_CMD, FACTORY_RESET_V2_CMD);
                                // Restarts the ten-second timer, so that an earlier pending
                                // timeout cannot close the new request's dialog early.
                                timeoutHandler.removeCallbacks(timeoutRunnable);
                                timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
                                loadingDialog.show();
                            }
                        })
                        .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        }).show();
                break;
            // The default reset sends FactoryDefault. It has its own success and failure strings,
            // which differ from the factory reset's.
            case R.id.frag_dev_info_resume_default:
                new AlertDialog.Builder(activity).setTitle(getString(R.string.dev_default_confirm))
                        .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                DevicesManage.getInstance().
                                        cmd902(device.getDid(), FACTORY_RESET_CMD, FACTORY_RESET_CMD);
                                timeoutHandler.removeCallbacks(timeoutRunnable);
                                timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
                                loadingDialog.show();
                            }
                        })
                        .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                break;
            // Starts with the HTTP reboot. If the device answers with a non-zero status, the
            // receiver retries through remoteReboot.
            case R.id.frag_dev_info_remote_reboot:
                new AlertDialog.Builder(activity).setTitle(getString(R.string.dev_reboot_confirm))
                        .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                DevicesManage.getInstance().cmd902(device.getDid(), REBOOT_PUT_CMD, REBOOT_PUT_CMD);
                                timeoutHandler.removeCallbacks(timeoutRunnable);
                                timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
                                loadingDialog.show();
                            }
                        })
                        .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                break;
            // Sends the fixed alarm-out clear path. Its reply is matched through ALARM_CLEAR_PATH.
            case R.id.frag_dev_info_alarm_clear:
                new AlertDialog.Builder(activity).setTitle(getString(R.string.dev_cleanAlarm_confirm))
                        .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                DevicesManage.getInstance().
                                        cmd902(device.getDid(), ALARM_CLEAR_PUT_CMD, ALARM_CLEAR_PUT_CMD);
                                timeoutHandler.removeCallbacks(timeoutRunnable);
                                timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
                                loadingDialog.show();
                            }
                        })
                        .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                break;
            // Switching to AP mode uses a dedicated DevicesManage call instead of cmd902. Its
            // result arrives as RET_ENTER_AP_MODE.
            case R.id.frag_dev_info_ap:
                new AlertDialog.Builder(activity)
                        .setMessage(getText(R.string.tips_switch_ap_confirm))
                        .setTitle(getText(R.string.tips_ap_setting))
                        .setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // Here the timer and dialog start before the request is sent. A
                                // reply handled on the main thread still arrives only after this
                                // method returns.
                                timeoutHandler.removeCallbacks(timeoutRunnable);
                                timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
                                loadingDialog.show();
                                DevicesManage.getInstance().enterAPMode(device.getDid());
                            }
                        })
                        .setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only this cancel button dismisses its dialog explicitly. The
                                // other cancel buttons rely on AlertDialog closing itself.
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.removeMessages(TIMEOUT_WHAT);
        AppHelper.dismissDialog(loadingDialog);
        // resultReceiver is assigned at its declaration, so this always unregisters. It uses the
        // activity the receiver was registered on.
        if (resultReceiver != null) {
            getActivity().unregisterReceiver(resultReceiver);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and stores the five buttons that initViews later wires to onClick.
        View view = inflater.inflate(R.layout.fragment_dev_system, container, false);
        resumeFactoryButton = (Button) view.findViewById(R.id.frag_dev_info_resume_factory);
        resumeDefaultButton = (Button) view.findViewById(R.id.frag_dev_info_resume_default);
        remoteRebootButton = (Button) view.findViewById(R.id.frag_dev_info_remote_reboot);
        alarmClearButton = (Button) view.findViewById(R.id.frag_dev_info_alarm_clear);
        apButton = (Button)view.findViewById(R.id.frag_dev_info_ap);
        return view;
    }

    /**
     * 设置设备的position，作为与基类的初始化参数
     * @param position
     */
    public void setPosition(int position) {
        // Must be called before initViews, which uses this index to look up the device in FList.
        this.position = position;
    }
}
