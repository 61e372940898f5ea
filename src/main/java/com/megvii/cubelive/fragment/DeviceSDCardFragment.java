/*
 * Shows the name, total space, available space and read/write status of one device's SD card and
 * lets the user format it. initViews registers a broadcast receiver, asks DevicesManage for the
 * card info and shows a blocking query dialog, with a 10 s timeout check. The device's reply comes
 * back as a broadcast, and resultReceiver fills the text views from it. Formatting goes from a
 * confirmation dialog to formatSDcard, then MSG_SHOW_WAIT shows a separate wait dialog with its
 * own 10 s check. The handler, the receiver and both dialogs are shared state. A timeout while no
 * format has been attempted finishes the activity. save() repeats the info query.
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
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.model.DeviceInfo;

import java.math.BigDecimal;

/**
 * 设置属性页-SD卡信息
 */

public class DeviceSDCardFragment extends BaseFragment implements View.OnClickListener, DeviceConfigActivity.ConfigSaver {
    /**
     * These views are filled only by a RET_GET_SDCARD_INFO reply whose result is "ok".
     */
    private TextView nameView, totalView, useView, statusView;
    private Button formatButton;

    /**
     * Position of the device in FList; it must be set through setDeviceIndex before initViews
     * reads it, and defaults to 0.
     */
    private int deviceIndex = 0;
    private DeviceInfo deviceInfo;
    private Activity hostActivity;
    /**
     * queryDialog covers info requests from initViews and save, and formatDialog covers the format
     * request. Both are created lazily and cannot be cancelled, so only a reply or a timeout
     * dismisses them.
     */
    private Dialog queryDialog, formatDialog;
    private static final int MSG_TIMEOUT = 0;
    private static final int MSG_SHOW_WAIT = 1;

    /**
     * Possible values of the "result" extra; format replies are matched against them, while info
     * replies are checked only for "ok".
     */
    private static final String RESULT_OTHER_ERROR = "other error";
    private static final String RESULT_OK = "ok";
    private static final String RESULT_AUTH_FAILURE = "auth_failure";// 格式化---密码错误
    private static final String RESULT_NOT_ALLOWED = "notallowed"; // 格式化---不允许

    /**
     * Values of the "status" extra; any other value leaves statusView unchanged.
     */
    private static final String STATUS_RO = "ro";
    private static final String STATUS_RW = "rw";
    private static final String STATUS_FORMATTING = "formatting";// 格式化中


    public void setDeviceIndex(int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    public int getDeviceIndex() {
        return deviceIndex;
    }

    /**
     * Registers resultReceiver on the host activity for both reply actions. From API 33 it passes
     * RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered. onDestroy
     * unregisters it.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_GET_SDCARD_INFO");
        filter.addAction("com.welteren.gcd10000.RET_FORMAT_SDCARD");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hostActivity.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            hostActivity.registerReceiver(resultReceiver, filter);
        }

    }

    @Override
    protected void initViews() {
        // hostActivity is needed by the receiver registration and by the timeout toast, so it must
        // be set before either is used.
        hostActivity = getActivity();
        formatButton.setOnClickListener(this);
        // Reads the device at deviceIndex, so setDeviceIndex must already have been called.
        deviceInfo = FList.getInstance().get(deviceIndex);
        // The receiver is registered before the request is sent, so the reply to it has a
        // listener.
        registerResultReceiver();
        DevicesManage.getInstance().getSDcardInfo(deviceInfo.getDid());
        if (queryDialog == null) {
            queryDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            queryDialog.setContentView(R.layout.dialog_layout);
            queryDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            queryDialog.setCancelable(false);
        }
        queryDialog.show();
        // If queryDialog is still showing after 10 s (no "ok" reply dismissed it), timeoutTask
        // sends MSG_TIMEOUT.
        handler.postDelayed(timeoutTask, 10000L);

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_sdcard, container, false);
        nameView = (TextView) view.findViewById(R.id.frag_sdcard_name);
        totalView = (TextView) view.findViewById(R.id.frag_sdcard_total);
        useView = (TextView) view.findViewById(R.id.frag_sdcard_use);
        statusView = (TextView) view.findViewById(R.id.frag_sdcard_status);
        formatButton = (Button) view.findViewById(R.id.frag_sdcard_format);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_sdcard_format:
                new AlertDialog.Builder(activity).setTitle(getString(R.string.tips_format_sdcard_confirm))
                        .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The format request is sent first. MSG_SHOW_WAIT is queued on the
                                // handler, so the wait dialog appears after this click callback
                                // returns.
                                DevicesManage.getInstance().formatSDcard(deviceInfo.getDid());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.sendEmptyMessage(MSG_SHOW_WAIT);
                                    }
                                });
                            }
                        }).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
        }
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Read once for both actions; only RET_FORMAT_SDCARD replies use the non-"ok" values.
            String result = intent.getStringExtra("result");
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.RET_GET_SDCARD_INFO":
                    // For any result other than "ok", queryDialog stays up until the 10 s timeout
                    // handles it.
                    if (RESULT_OK.equals(result)) {
                        AppHelper.dismissDialog(queryDialog);
                        nameView.setText(intent.getStringExtra("sdcard_name"));
                        // The "total" extra is parsed as a double and divided by 1024*1024 before
                        // " G" is appended. Example: "1500000" gives 1.430511…, which rounds to
                        // 1.43. A missing extra throws NullPointerException, and non-numeric text
                        // throws NumberFormatException.
                        double totl = Double.parseDouble(intent.getStringExtra("total")) / (1024 * 1024);
                        BigDecimal b1 = new BigDecimal(totl);
                        // Rounds half-up to two decimals; doubleValue drops trailing zeros, so
                        // 2.00 is shown as "2.0 G".
                        double total = b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        totalView.setText(total + " G");

                        // The "available" extra is converted the same way and shown in useView.
                        double avil = Double.parseDouble(intent.getStringExtra("available")) / (1024 * 1024);
                        BigDecimal b2 = new BigDecimal(avil);
                        double available = b2.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        useView.setText(available + " G");

                        String status = intent.getStringExtra("status");
                        if (STATUS_RW.equals(status))// 读写
                            statusView.setText(getString(R.string.sdcard_set_status_rw));
                        else if (STATUS_RO.equals(status))
                            statusView.setText(getString(R.string.sdcard_set_status_ro));
                        else if (STATUS_FORMATTING.equals(status))
                            statusView.setText(getString(R.string.sdcard_set_status_format));

                    }
                    break;
                case "com.welteren.gcd10000.RET_FORMAT_SDCARD":
                    // The wait dialog is dismissed for any format result; a result not listed
                    // below shows no toast.
                    AppHelper.dismissDialog(formatDialog);
                    if (RESULT_OK.equals(result)) { // 格式化---成功
                        ToastUtil.showToast(getActivity(), getString(R.string.tips_format_sdcard_success));// 提示数据格式化完成
                    } else if (RESULT_AUTH_FAILURE.equals(result)) { // 格式化---密码错误
                        // Password failure and "notallowed" show the same failure message.
                        ToastUtil.showToast(getActivity(), getString(R.string.tips_format_sdcard_failed));
                    } else if (RESULT_NOT_ALLOWED.equals(result)) { // 格式化---不允许
                        ToastUtil.showToast(getActivity(), getString(R.string.tips_format_sdcard_failed));
                    } else if (RESULT_OTHER_ERROR.equals(result)) { // 格式化---其他错误
                        ToastUtil.showToast(getActivity(), getString(R.string.device_liveview_modify_fail));
                    }
                    break;
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it runs messages and posted runnables on the
     * Looper of the thread that builds the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Shows a toast and dismisses the query dialog. If a format was ever attempted,
                // formatDialog exists and is just dismissed. Otherwise the host activity finishes.
                // formatDialog is never set back to null, so after the first format, query
                // timeouts leave the screen open.
                case MSG_TIMEOUT:
                    ToastUtil.showToast(hostActivity, getString(R.string.channel_request_timeout));
                    AppHelper.dismissDialog(queryDialog);
                    if (formatDialog != null) {
                        AppHelper.dismissDialog(formatDialog);
                    } else {
                        getActivity().finish();
                    }
                    break;
                case MSG_SHOW_WAIT:
                    // 显示等待框
                    if (formatDialog == null) {
                        formatDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
                        formatDialog.setContentView(R.layout.dialog_layout);
                        formatDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                        formatDialog.setCancelable(false);
                    }
                    formatDialog.show();
                    // Each MSG_SHOW_WAIT posts a new anonymous check, and no reference to it is
                    // kept, so removeCallbacks cannot cancel it. It fires a timeout only if
                    // formatDialog is still showing after 10 s.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (formatDialog.isShowing()) {
                                handler.sendEmptyMessage(MSG_TIMEOUT);
                            }
                        }
                    }, 10000L);
                    break;
            }
        }
    };
    /**
     * Kept in a field so save() can cancel a pending check with removeCallbacks before posting a
     * new one.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (queryDialog.isShowing()) {
                handler.sendEmptyMessage(MSG_TIMEOUT);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in registerResultReceiver on the activity returned by
        // getActivity().
        if (resultReceiver != null)
            getActivity().unregisterReceiver(resultReceiver);
    }

    /**
     * Sends the info request again and restarts the 10 s window. Removing timeoutTask first leaves
     * only one check pending. This uses deviceInfo and queryDialog, so initViews must have run.
     */
    @Override
    public void save() {
        // 重新查询SD卡信息
        DevicesManage.getInstance().getSDcardInfo(deviceInfo.getDid());
        queryDialog.show();
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 10000L);

    }
}
