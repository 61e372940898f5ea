/*
 * Shows the disks of one device in a table. On view setup it registers a broadcast receiver, sends
 * a disk query to the device through DevicesManage, shows a non-cancelable loading dialog and arms
 * a ten-second timeout. The reply broadcast closes the dialog, parses the response body into DISK
 * entries and builds one table row per disk. If no reply has closed the dialog when the timeout
 * runs, the user is warned and the hosting activity is finished. Saving opens a channel picker for
 * the selected channel, and the picked channel comes back through onActivityResult.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.activity.HVRChannelsActivity;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.DISK;

import java.math.BigDecimal;
import java.util.List;

public class DeviceDiskFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DeviceConfigActivity.ConfigSaver {
    /**
     * Values compared against each disk's DiskStorageAttribute in fillDiskTable to pick a status
     * label; an attribute matching none of them leaves the status cell blank.
     */
    private static final String WRITING = "writting";
    private static final String READING = "reading";
    private static final String DISK_EXCEPTION = "diskexception";
    private static final String DISK_ERROR = "diskerror";
    private static final String READ_ONLY = "readonly";
    private static final String READ_WRITE = "readwrite";
    private final static int MSG_TIMEOUT = 0;
    /**
     * Passed to cmd902 as both command and tag; the receiver only fills the table for replies
     * whose tag extra equals this value.
     */
    private static final String CMD_GET_DISK = "GET /Disk";//IPC磁盘信息
    private static final String CMD_PUT_DISK = "PUT /Disk";//IPC磁盘信息
    private static final String IDLE = "idle";
    private Dialog loadingDialog;
    /**
     * Index into FList, set through setDeviceIndex; it must be set before initViews runs, since it
     * selects the device whose disks are queried.
     */
    private int deviceIndex;
    private DeviceInfo deviceInfo;
    private Activity hostActivity;
    private Button actionButton;
    private List<DISK> disks;
    private TableLayout diskTable;
    private final int unknownIndex = -2;
    private final int emptyIndex = -1;
    private int channelCount = 0;
    /**
     * One-based channel number kept as a string; save turns it into a zero-based index, so the
     * default "1" sends index 0.
     */
    private String selectedChannel = "1";

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dev_disk, container, false);
        diskTable = (TableLayout) view.findViewById(R.id.dev_disk_layout);
        return view;
    }

    @Override
    protected void initViews() {
        hostActivity = getActivity();
        // Registration comes before the query is sent so a fast reply is not missed, and after
        // hostActivity is assigned because registerDiskReceiver registers on it.
        registerDiskReceiver();
        deviceInfo = FList.getInstance().get(deviceIndex);
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_DISK, CMD_GET_DISK);
        channelCount = deviceInfo.getChannelSize();
        if (loadingDialog == null) {
            loadingDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
        // Delay in milliseconds. timeoutTask only acts if the dialog is still showing, and any
        // reply broadcast dismisses it, so a reply within ten seconds disarms the timeout.
        timeoutHandler.postDelayed(timeoutTask, 10000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the picker that save launches with request code 1 are taken; a
        // returned channel of zero or less keeps the current selection.
        if (requestCode == 1 && data != null) {
            int ch = (int) data.getExtras().get("channel");
            if (ch > 0) {
                if (!selectedChannel.equals("" + ch)) {
                    selectedChannel = "" + ch;
                }
            }
        }
    }

    public void onClick(View paraView) {
        paraView.getId();
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * The loading dialog is dismissed for every config-by-HTTP broadcast, but only a reply tagged
     * with CMD_GET_DISK is parsed; a null parse result leaves the table as it was.
     */
    private BroadcastReceiver diskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    AppHelper.dismissDialog(loadingDialog);
                    String http = intent.getStringExtra("http");
                    if (CMD_GET_DISK.equals(intent.getStringExtra("tag"))) {
                        disks = XmlConfigParser.parseDiskList(HttpResponseParser.extractBody(http));
                        if (disks != null) fillDiskTable();
                        Log.e("dev_", http);
                    }
                    break;
            }
        }
    };

    /**
     * Appends one row per disk in list order, each with six centered, padded cells: one-based
     * position, type name, status label, total capacity, available capacity and an empty action
     * cell. Rows are added to whatever the table already holds.
     */
    private void fillDiskTable() {
        diskTable.setStretchAllColumns(true);// 自动填充空间
        for (int i = 0; i < disks.size(); i++) {

            TableRow tableRow = new TableRow(hostActivity);
            tableRow.setGravity(Gravity.CENTER);//设置表格的内容居中

            TextView index = new TextView(hostActivity);
            TextView diskType = new TextView(hostActivity);
            TextView diskStatus = new TextView(hostActivity);
            TextView totalCapacity = new TextView(hostActivity);
            TextView AvailableCapacity = new TextView(hostActivity);
            TextView action = new TextView(hostActivity);


            index.setBackgroundResource(R.drawable.disk_bg);
            diskType.setBackgroundResource(R.drawable.disk_bg);
            diskStatus.setBackgroundResource(R.drawable.disk_bg);
            totalCapacity.setBackgroundResource(R.drawable.disk_bg);
            AvailableCapacity.setBackgroundResource(R.drawable.disk_bg);
            action.setBackgroundResource(R.drawable.disk_bg);

            index.setGravity(Gravity.CENTER);//设置文本的内容居中
            diskType.setGravity(Gravity.CENTER);
            diskStatus.setGravity(Gravity.CENTER);
            totalCapacity.setGravity(Gravity.CENTER);
            AvailableCapacity.setGravity(Gravity.CENTER);
            action.setGravity(Gravity.CENTER);

            index.setPadding(0, 10, 0, 10);
            diskType.setPadding(0, 10, 0, 10);
            diskStatus.setPadding(0, 10, 0, 10);
            totalCapacity.setPadding(0, 10, 0, 10);
            AvailableCapacity.setPadding(0, 10, 0, 10);
            action.setPadding(0, 10, 0, 10);

            // Position in the parsed list plus one, so the first disk shows 1.
            index.setText((i + 1) + "");
            diskType.setText(disks.get(i).DiskTypeName);
            String disk = disks.get(i).DiskStorageAttribute;
            // The attribute is checked against each known value in turn; the first match picks the
            // localized label.
            if (IDLE.equals(disk)) {
                diskStatus.setText(getString(R.string.channel_status_disabled));
            } else if (WRITING.equals(disk)) {
                diskStatus.setText(getString(R.string.dev_config_disk_writing));
            } else if (READING.equals(disk)) {
                diskStatus.setText(getString(R.string.dev_config_disk_reading));
            } else if (DISK_EXCEPTION.equals(disk)) {
                diskStatus.setText(getString(R.string.dev_config_disk_exception));
            } else if (DISK_ERROR.equals(disk)) {
                diskStatus.setText(getString(R.string.push_Device_Disk_Error));
            } else if (READ_ONLY.equals(disk)) {
                diskStatus.setText(getString(R.string.sdcard_set_status_ro));
            } else if (READ_WRITE.equals(disk)) {
                diskStatus.setText(getString(R.string.sdcard_set_status_rw));
            }
            // Capacities arrive as numeric strings, are divided by 1024 and rounded half-up to one
            // decimal place, e.g. "953869" gives 931.5127 and shows 931.5.
            double total = Double.parseDouble(disks.get(i).TotalCapacity) / 1024;
            totalCapacity.setText("" + new BigDecimal(total).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
            double Available = Double.parseDouble(disks.get(i).AvailableCapacity) / 1024;
            AvailableCapacity.setText("" + new BigDecimal(Available).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
            action.setText("");

            tableRow.addView(index);
            tableRow.addView(diskType);
            tableRow.addView(diskStatus);
            tableRow.addView(totalCapacity);
            tableRow.addView(AvailableCapacity);
            tableRow.addView(action);

            // Rows fill the table width and wrap their height; setStretchAllColumns above spreads
            // the six columns over that width.
            diskTable.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }


    private void registerDiskReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // From API level 33 a receiver registered at runtime must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to it.
        if (Build.VERSION.SDK_INT >= 33) {
            hostActivity.registerReceiver(diskReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            hostActivity.registerReceiver(diskReceiver, intentFilter);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.removeMessages(MSG_TIMEOUT);
        if (loadingDialog != null) loadingDialog.dismiss();
        // Unregisters from the hosting activity, the same one the receiver was registered on in
        // initViews.
        if (diskReceiver != null) getActivity().unregisterReceiver(diskReceiver);
    }

    public void setDeviceIndex(int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    @Override
    public void save() {
        // channelSize travels as a string while index is an int; the picker's answer returns
        // through onActivityResult under request code 1.
        Intent intent = new Intent(hostActivity, HVRChannelsActivity.class);
        intent.putExtra("channelSize", "" + channelCount);
        intent.putExtra("index", Integer.parseInt(selectedChannel) - 1);
        startActivityForResult(intent, 1);
    }

    /**
     * Created without a looper argument, so it handles messages on the thread that built the
     * fragment. For MSG_TIMEOUT it warns the user, closes the dialog and finishes the hosting
     * activity.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_TIMEOUT) {
                ToastUtil.showToast(hostActivity, getString(R.string.channel_request_timeout));
                AppHelper.dismissDialog(loadingDialog);
                hostActivity.finish();
            }
        }
    };

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // A dialog that is still showing means no reply broadcast has dismissed it within the
            // delay.
            if (loadingDialog.isShowing()) timeoutHandler.sendEmptyMessage(MSG_TIMEOUT);
        }
    };
}
