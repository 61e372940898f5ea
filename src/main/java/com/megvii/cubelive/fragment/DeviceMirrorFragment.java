/*
 * Lets the user pick one picture mirror mode for channel "0" of the device chosen by index, using
 * three switches of which at most one is left on. initViews registers resultReceiver, asks the
 * device for its current mode and shows a non-cancelable loading dialog. A successful
 * RET_GET_MIRROR_MODE broadcast checks the matching switch and clears initializing; after that,
 * each user toggle sends a setMirrorMode request and shows the dialog again. An "unsupport" or
 * other failed reply, or ten seconds without a reply, shows a toast and finishes the hosting
 * activity. createView must have bound the switches before initViews runs.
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
import android.view.Window;
import android.widget.CompoundButton;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.view.SwitchButton;

/**
 * 画面镜像
 */
public class DeviceMirrorFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Mode and result strings compared against the "mode" and "result" extras of the device
     * broadcasts; the mode strings are also passed to setMirrorMode as the requested mode.
     */
    private static final String MODE_LEFT_RIGHT = "left-right";
    private static final String MODE_CENTER = "center";
    /**
     * Message codes for handler: MSG_TIMEOUT ends the screen, and MSG_SHOW_DIALOG shows the
     * loading dialog again after a set request.
     */
    private static final int MSG_TIMEOUT = 0;
    private static final int MSG_SHOW_DIALOG = 1;
    private static final String RESULT_OK = "ok";
    private static final String RESULT_UNSUPPORT = "unsupport";
    private static final String RESULT_ERROR = "other error";
    private static final String MODE_DISABLE = "disable";
    private static final String MODE_UP_DOWN = "up-down";

    /**
     * Position in FList of the device to configure; setIndex must set it before initViews runs.
     */
    private int index;
    private DeviceInfo deviceInfo;
    private Activity activity;
    private SwitchButton upDownSwitch;
    private SwitchButton leftRightSwitch;
    private SwitchButton centerSwitch;
    private Dialog loadingDialog;
    /**
     * Set to true by each toggle that arrives after initialization and cleared when MSG_SHOW_DIALOG
     * shows the dialog; the delayed check queued by MSG_SHOW_DIALOG reports a timeout only while
     * this is still false.
     */
    private boolean userChanged = false;
    /**
     * Stays true until a successful RET_GET_MIRROR_MODE reply, and is set again while
     * onCheckedChanged clears the other switches, so switch changes made in code are not sent back
     * to the device as set requests.
     */
    private boolean initializing = true;

    /**
     * Handles both mirror replies; a "result" extra other than "ok" or "unsupport" is treated as a
     * generic error.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            String mode = intent.getStringExtra("mode");
            switch (intent.getAction()) {
                // A successful set keeps the screen open for further changes, while any failed set
                // closes the activity.
                case "com.welteren.gcd10000.RET_SET_MIRROR_MODE":
                    if (RESULT_OK.equals(result)) {
                        ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                        AppHelper.dismissDialog(loadingDialog);
                    } else {
                        if (RESULT_UNSUPPORT.equals(result)) {//不支持
                            ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                        } else {//其他错误
                            ToastUtil.showToast(activity, getString(R.string.mirror_toast_error));
                        }
                        AppHelper.dismissDialog(loadingDialog);
                        activity.finish();
                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_MIRROR_MODE":
                    if (RESULT_OK.equals(result)) {
                        AppHelper.dismissDialog(loadingDialog);
                        // "disable", or a mode that matches none of the three constants, leaves
                        // all switches off.
                        if (!MODE_DISABLE.equals(mode)) {
                            if (MODE_UP_DOWN.equals(mode)) {
                                upDownSwitch.setChecked(true);
                            } else if (MODE_LEFT_RIGHT.equals(mode)) {
                                leftRightSwitch.setChecked(true);
                            } else if (MODE_CENTER.equals(mode)) {
                                centerSwitch.setChecked(true);
                            }
                        }
                        // Cleared only after the switches reflect the device, so the setChecked
                        // calls above return early in onCheckedChanged instead of sending a set
                        // request.
                        initializing = false;
                    } else {
                        if (RESULT_UNSUPPORT.equals(result)) {//不支持
                            ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                        } else {//其他错误
                            ToastUtil.showToast(activity, getString(R.string.mirror_toast_error));
                        }
                        AppHelper.dismissDialog(loadingDialog);
                        activity.finish();
                    }
                    break;
            }
        }
    };
    /**
     * Drives the loading dialog and the timeout; MSG_SHOW_DIALOG arrives from onCheckedChanged,
     * and MSG_TIMEOUT arrives from the delayed checks.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_DIALOG: {
                    userChanged = false;
                    loadingDialog.show();
                    // Ten seconds after the dialog is shown again, a dialog that is still visible
                    // produces MSG_TIMEOUT unless userChanged is set.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (loadingDialog.isShowing() && !userChanged) {     //如果等待时间大于10秒将其关闭
                                handler.sendEmptyMessage(MSG_TIMEOUT);
                            }
                        }
                    }, 10 * 1000);
                }
                break;
                case MSG_TIMEOUT://超时
                    // Timeout path: tell the user, dismiss the dialog and leave the screen.
                    ToastUtil.showToast(activity, getString(R.string.channel_request_timeout));
                    AppHelper.dismissDialog(loadingDialog);//超时时没有收到应答要显示提示框
                    activity.finish();
                    break;
            }
        }

        ;
    };

    /**
     * Registers resultReceiver on the activity for both mirror reply actions; onDestroy
     * unregisters it from the activity.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_GET_MIRROR_MODE");
        filter.addAction("com.welteren.gcd10000.RET_SET_MIRROR_MODE");
        activity.registerReceiver(resultReceiver, filter);
    }

    @Override
    protected void initViews() {
        activity = getActivity();
        upDownSwitch.setOnCheckedChangeListener(this);
        leftRightSwitch.setOnCheckedChangeListener(this);
        centerSwitch.setOnCheckedChangeListener(this);
        deviceInfo = FList.getInstance().get(index);
        registerResultReceiver();
        // The reply comes back as a RET_GET_MIRROR_MODE broadcast, which is why the receiver is
        // registered on the line before this request.
        DevicesManage.getInstance().getMirrorMode(deviceInfo.getDid(), "0");
        // The dialog is built once and reused for every later request.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);

            Window window = loadingDialog.getWindow();
            window.setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
        // If no reply arrives within ten seconds, the dialog is still showing and MSG_TIMEOUT
        // closes the screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog.isShowing()) {//如果等待时间大于10秒将其关闭
                    handler.sendEmptyMessage(MSG_TIMEOUT);
                }
            }
        }, 10 * 1000);
    }

    /**
     * Only returns the index given to setIndex.
     */
    public int getIndex() {
        return index;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ignores changes made before the device's initial mode has been applied.
        if (initializing) {
            return;
        }
        userChanged = true;
        // Each case clears the other two switches first, so only one mirror mode stays active;
        // unchecking the current switch sends "disable". For example, turning on left-right while
        // up-down is on clears up-down and sends "left-right".
        initializing = true;
        switch (buttonView.getId()) {
            case R.id.frag_dev_mirror_up_down:
                leftRightSwitch.setChecked(false);
                centerSwitch.setChecked(false);
                if (isChecked) {
                    // Sets the tapped switch checked again after the other switches have been
                    // cleared.
                    upDownSwitch.setChecked(isChecked);
                    DevicesManage.getInstance().setMirrorMode(deviceInfo.getDid(), "0", MODE_UP_DOWN);
                } else {
                    DevicesManage.getInstance().setMirrorMode(deviceInfo.getDid(), "0", MODE_DISABLE);
                }
                break;
            case R.id.frag_dev_mirror_left_right:
                upDownSwitch.setChecked(false);
                centerSwitch.setChecked(false);
                if (isChecked) {
                    leftRightSwitch.setChecked(isChecked);
                    DevicesManage.getInstance().setMirrorMode(deviceInfo.getDid(), "0", MODE_LEFT_RIGHT);
                } else {
                    DevicesManage.getInstance().setMirrorMode(deviceInfo.getDid(), "0", MODE_DISABLE);
                }
                break;
            case R.id.frag_dev_mirror_center:
                upDownSwitch.setChecked(false);
                leftRightSwitch.setChecked(false);
                if (isChecked) {
                    centerSwitch.setChecked(isChecked);
                    DevicesManage.getInstance().setMirrorMode(deviceInfo.getDid(), "0", MODE_CENTER);
                } else {
                    DevicesManage.getInstance().setMirrorMode(deviceInfo.getDid(), "0", MODE_DISABLE);
                }
                break;
        }
        initializing = false;
        // Posting the message delays showing the dialog until this callback has returned; the
        // handler then shows it and queues its own ten-second check.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_SHOW_DIALOG);
            }
        });
    }

    /**
     * Unregisters the receiver added in initViews, so replies that arrive later are no longer
     * handled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (resultReceiver != null) {
            getActivity().unregisterReceiver(resultReceiver);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dev_mirror, container, false);
        upDownSwitch = (SwitchButton) rootView.findViewById(R.id.frag_dev_mirror_up_down);
        leftRightSwitch = (SwitchButton) rootView.findViewById(R.id.frag_dev_mirror_left_right);
        centerSwitch = (SwitchButton) rootView.findViewById(R.id.frag_dev_mirror_center);
        return rootView;
    }

    /**
     * Must be called before initViews, which reads index to look up the device in FList.
     */
    public void setIndex(int index) {
        this.index = index;
    }

}
