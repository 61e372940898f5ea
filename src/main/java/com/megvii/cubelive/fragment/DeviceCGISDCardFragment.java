/*
 * Shows the first SD card's name, capacity and status for one device, and runs a remote format on
 * it. Opening the screen sends a GET /Disk command through DevicesManage and shows a blocking
 * progress dialog. The reply comes back as a broadcast, which resultReceiver parses into disks and
 * updateDiskInfo renders. A confirmed format sends the PUT command, and a zero status code opens
 * the format dialog and starts a Timer that queries the disk again until DiskFormatStatus reaches
 * a final state. The handler turns final states and timeouts into a result dialog, which may offer
 * a remote reboot.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.DensityUtil;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.DISK;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.view.FavoriteDialog;

import java.math.BigDecimal;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Depends on its host activity: the receiver is registered on that activity, and a load failure or
 * load timeout finishes that activity.
 */
public class DeviceCGISDCardFragment extends BaseFragment implements
		View.OnClickListener {
	private TextView nameView;
	private TextView useView;
	private TextView totalView;
	private TextView statusView;
	private Button formatButton;

	/**
	 * Index into FList. It must be set through setDeviceIndex before initViews runs, because
	 * initViews looks the device up by it.
	 */
	private int deviceIndex;
	private DeviceInfo deviceInfo;
	private Activity activity;
	/**
	 * Disk list from the latest DiskList reply; only element 0 is ever read.
	 */
	private List<DISK> disks;

	/**
	 * Non-cancelable dialog shown while a single command is waiting for a reply; timeoutRunnable
	 * treats it still showing as an expired wait.
	 */
	private Dialog progressDialog;
	private FavoriteDialog formatDialog;
	/**
	 * A new Timer is created for each accepted format. It runs on its own thread and is cancelled
	 * when a final format status arrives or in onDestroy.
	 */
	private Timer pollTimer;
	/**
	 * Label inside the format dialog. It stays null until showFormatDialog first runs, so the
	 * initial disk query never evaluates format status.
	 */
	private TextView formatStatusView;

	/**
	 * Values of DiskStorageAttribute, each mapped to a status text in updateDiskInfo.
	 */
	private static final String DISK_EXCEPTION_STATUS = "diskexception";
	private static final String DISK_ERROR_STATUS = "diskerror";	
	private static final String READ_ONLY_STATUS = "readonly";	
	private static final String READ_WRITE_STATUS = "readwrite";	
	private static final String NO_DISK_STATUS = "nodisk";	
	private static final String EXCEPTION_NEED_FORMAT_STATUS = "exceptionneedformat";	
	private static final String EXCEPTION_NEED_CHANGE_DISK_STATUS = "exceptionneedChangeDisk";
	private static final String FORMAT_FAILED_NEED_REBOOT_STATUS = "formatfailedneedreboot";	

	/**
	 * Values of DiskFormatStatus. The first two keep polling running; each of the other four stops
	 * it and reports a result.
	 */
	private static final String UNFORMATTED_STATUS = "unformatted";
	private static final String FORMATTING_STATUS = "formatting";
	private static final String FORMATTED_STATUS = "formatted";
	private static final String FORMAT_FAILURE_STATUS = "format failure";
	private static final String UMOUNT_FAILURE_STATUS = "umount failure";
	private static final String DEVICE_BUSY_STATUS = "device is busy";

	/**
	 * MSG_TIMEOUT and MSG_WAIT_TIMEOUT are sent by timeoutRunnable; the four result codes are sent
	 * by updateDiskInfo and passed on to showFormatResult.
	 */
	private static final int MSG_FORMAT_SUCCESS = 10;
	private static final int MSG_FORMAT_FAILURE = 11;
	private static final int MSG_UMOUNT_FAILURE = 12;
	private static final int MSG_DEVICE_BUSY = 13;
	private static final int MSG_TIMEOUT = 0;
	private static final int MSG_WAIT_TIMEOUT = 14;
	private static final int MSG_REBOOT_RESULT = 1;
    private final int unsetValue = -2;
    private final int emptyValue = -1;
    private int channelSize = 0;
    private String channelNo = "1";

	/**
	 * Passed to cmd902 as both the command and its tag. The receiver identifies the reply by its
	 * XML root element, not by the tag.
	 */
	private static final String DISK_QUERY_COMMAND = "GET /Disk";
	private static final String DISK_LIST_MARKER = "DiskList";

	private static final String FORMAT_COMMAND = "PUT /Record/Format/Call";
	/**
	 * Substring looked for in a ResponseStatus requestURL to tell the format acknowledgement apart
	 * from other responses.
	 */
	private static final String FORMAT_REQUEST_URL = "/Record/Format/Call";

	private static final String IDLE_STORAGE = "idle";

	private static final String WRITING_STORAGE = "writting";

	private static final String READING_STORAGE = "reading";

	/**
	 * Cleared by the first DiskList reply; until then timeoutRunnable never reports a format wait
	 * timeout.
	 */
	private boolean waitingForDisks = true;

	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout and binds the views; listeners, the receiver and the first
		// query are set up in initViews.
		View view = inflater.inflate(R.layout.fragment_set_sdcard, container, false);
		nameView = (TextView) view.findViewById(R.id.frag_sdcard_name);
		totalView = (TextView) view.findViewById(R.id.frag_sdcard_total);
		useView = (TextView) view.findViewById(R.id.frag_sdcard_use);
		statusView = (TextView) view.findViewById(R.id.frag_sdcard_status);
		formatButton = (Button) view.findViewById(R.id.frag_sdcard_format);
		return view;
	}

	@Override
	protected void initViews() {
		// activity must be assigned before registerResultReceiver runs, because the receiver is
		// registered on it.
		activity = getActivity();
		formatButton.setOnClickListener(this);
		registerResultReceiver();
		// Broadcasts whose deviceId differs from this device's did are ignored by the receiver.
		deviceInfo = FList.getInstance().get(deviceIndex);
         // The answer arrives later as a GET_SET_CONFIG_BY_HTTP broadcast with a DiskList root
         // element.
         DevicesManage.getInstance().cmd902(deviceInfo.getDid(),
                DISK_QUERY_COMMAND, DISK_QUERY_COMMAND);
        channelSize = deviceInfo.getChannelSize();
		// Built once and shown again by the format and reboot paths.
		if(progressDialog == null){
			progressDialog = new Dialog(activity, R.style.CommonDialogStyle);
			progressDialog.setContentView(R.layout.dialog_layout);
			progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		// If no DiskList reply hides the dialog within 10 s, timeoutRunnable finds it still
		// showing and the handler closes the screen.
		handler.postDelayed(timeoutRunnable, 10 * 1000);
	}

	/**
	 * Bound to the looper of the thread that creates the fragment. Every format outcome closes the
	 * format dialog before showing the result dialog with the same code.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what)
            {
                // Finishes the whole activity, not just the dialog.
                case MSG_TIMEOUT:
                    ToastUtil.showToast(activity,
                            getString(R.string.channel_request_timeout));
                    AppHelper.dismissDialog(progressDialog);
                    activity.finish();
                    break;
                case MSG_FORMAT_SUCCESS:
					AppHelper.dismissDialog(formatDialog);
                    showFormatResult(MSG_FORMAT_SUCCESS);
                    break;
                case MSG_FORMAT_FAILURE:
					AppHelper.dismissDialog(formatDialog);
                    showFormatResult(MSG_FORMAT_FAILURE);
                    break;
                case MSG_UMOUNT_FAILURE:
					AppHelper.dismissDialog(formatDialog);
                    showFormatResult(MSG_UMOUNT_FAILURE);
                    break;
                case MSG_DEVICE_BUSY:
					AppHelper.dismissDialog(formatDialog);
                    showFormatResult(MSG_DEVICE_BUSY);
                    break;
				case MSG_WAIT_TIMEOUT:
					if (pollTimer != null) {
						pollTimer.cancel();
					}
					AppHelper.dismissDialog(formatDialog);
					showFormatResult(MSG_WAIT_TIMEOUT);
					break;
                default:
                    break;
            }
        }
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.frag_sdcard_format:
				// Formatting needs confirmation first; the negative button only closes the prompt.
				new AlertDialog.Builder(activity)
						.setTitle(getString(R.string.tips_format_sdcard_confirm))
						.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								DevicesManage.getInstance().cmd902(
										deviceInfo.getDid(), FORMAT_COMMAND,
										FORMAT_COMMAND);
								progressDialog.show();
								// Removing the pending callback first stops an earlier 10 s
								// timeout from firing during the new wait.
								handler.removeCallbacks(timeoutRunnable);
								handler.postDelayed(timeoutRunnable, 10 * 1000);
							}
						})
						.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
				break;
		}
	}

	private BroadcastReceiver resultReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// result is only read for reboot broadcasts.
			String result = intent.getStringExtra("result");
			String action = intent.getAction();
			switch (action) {
				case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
					String httpResponse = intent.getStringExtra("http");
					String tag = intent.getStringExtra("tag");
					String did = intent.getStringExtra("deviceId");
					if (did != null && did.equals(deviceInfo.getDid())) {
						// A non-success HTTP response is shown as the device not supporting this
						// request.
						if (!HttpResponseParser.isSuccessResponse(httpResponse)) {
                            AppHelper.dismissDialog(progressDialog);
                            ToastUtil.showToast(activity,
                                    getString(R.string.mirror_toast_unsupport));
							activity.finish();
							return;
						}
						String body = HttpResponseParser
								.extractBody(httpResponse);
						String rootTag = HttpResponseParser
								.parseRootElementName(body);
                        // A reply with no parsable root element is dropped, and any pending
                        // timeout stays armed.
                        if (rootTag == null) {
                            return;
                        }
                        // DiskList replies come from both the first query and the polling timer.
                        // Each one refreshes the summary and, once the format dialog exists, the
                        // format progress.
                        if (rootTag.contains("DiskList")) {
                            waitingForDisks = false;
                            AppHelper.dismissDialog(progressDialog);
                            disks = XmlConfigParser.parseDiskList(body);
                            updateDiskInfo();
                        } else if (rootTag.contains("ResponseStatus")) {
                            RESPONSESTATUS responseStatus = XmlConfigParser
									.parseResponseStatus(body);
                            // Only format acknowledgements are handled; any other ResponseStatus
                            // reply is ignored.
                            if (responseStatus.requestURL
                                    .contains(FORMAT_REQUEST_URL)) {
                                AppHelper.dismissDialog(progressDialog);
                                // Status code "0" is treated as the device accepting the format;
                                // any other code shows a failure toast and starts no polling.
                                if ("0".equals(responseStatus.statusCode)) {
									showFormatDialog();

									// Request disk information every 10
									// seconds to follow the format progress.
                                    pollTimer = new Timer();
									// The first poll runs after 500 ms. The Timer thread only
									// sends the command, and every reply comes back through this
									// receiver on the main thread.
									pollTimer.schedule(new TimerTask() {

										@Override
										public void run() {
											DevicesManage.getInstance()
													.cmd902(
															deviceInfo.getDid(),
                                                    DISK_QUERY_COMMAND,
                                                    DISK_QUERY_COMMAND);
										}
									}, 500, 10000);
								} else {
									ToastUtil
											.showToast(activity,
													getString(R.string.tips_format_sdcard_failed));
								}
							}
						}
					}
					break;
				// Reply to the remote reboot started from the result dialog; only "ok" counts as
				// success.
				case "com.welteren.gcd10000.RET_REMOTE_REBOOT":
					AppHelper.dismissDialog(progressDialog);
					if("ok".equals(result)){
						ToastUtil.showToast(activity,
								getString(R.string.dev_reboot_success));
					}else{
						ToastUtil.showToast(activity,
								getString(R.string.dev_reboot_error));
					}
					break;
			}
		}
	};

	/**
	 * Reported capacities are divided by 1024 and rounded half-up to one decimal. For example,
	 * 30436 becomes 29.72265625, which is shown as "29.7 G".
	 */
	private void updateDiskInfo() {
		// A zero total capacity only disables the format button; the rest of the view is still
		// filled in.
		if ("0".equals(disks.get(0).TotalCapacity)) {
			formatButton.setEnabled(false);
		}
		double total = Double.parseDouble(disks.get(0).TotalCapacity) / 1024;
		BigDecimal bd = new BigDecimal(total);
		double temp = bd.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
		totalView.setText(temp + " G");
		
		// useView shows AvailableCapacity, rounded the same way.
		double use = Double.parseDouble(disks.get(0).AvailableCapacity) / 1024;
		bd = new BigDecimal(use);
		temp = bd.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
		useView.setText(temp + " G");
		nameView.setText(disks.get(0).DiskTypeName);
		String diskAttr = disks.get(0).DiskStorageAttribute;
		// A value outside this list leaves the previous status text in place.
		if(IDLE_STORAGE.equals(diskAttr)){
			statusView.setText(getString(R.string.channel_status_disabled));
		}else if(WRITING_STORAGE.equals(diskAttr)){
			statusView.setText(getString(R.string.dev_sdcard_writting));
		}else if(READING_STORAGE.equals(diskAttr)){
			statusView.setText(getString(R.string.dev_sdcard_reading));
		}else if(DISK_EXCEPTION_STATUS.equals(diskAttr)){
			statusView.setText(getString(R.string.dev_sdcard_error_format));
		}else if(DISK_ERROR_STATUS.equals(diskAttr)){
			statusView.setText(getString(R.string.push_Device_Disk_Error));
		}else if(READ_ONLY_STATUS.equals(diskAttr)){
			statusView.setText(getString(R.string.sdcard_set_status_ro));
		}else if(READ_WRITE_STATUS.equals(diskAttr)){
			statusView.setText(getString(R.string.sdcard_set_status_rw));
		}else if(NO_DISK_STATUS.equals(diskAttr)){
			statusView.setText(getString(R.string.dev_sdcard_no_sdcard));
		}else if(EXCEPTION_NEED_FORMAT_STATUS.equals(diskAttr)){
			statusView.setText(getString(R.string.dev_sdcard_error_format));
		}else if(EXCEPTION_NEED_CHANGE_DISK_STATUS.equals(diskAttr)){
			statusView.setText(getString(R.string.dev_sdcard_format_failure));
		}else if(FORMAT_FAILED_NEED_REBOOT_STATUS.equals(diskAttr)){
			statusView.setText(getString(R.string.dev_sdcard_umount_failure));
		}

		// Skipped until the format dialog has been built, so the summary refresh never ends
		// polling on its own.
		if (formatStatusView != null) {
			String formatStatus = disks.get(0).DiskFormatStatus;
			// "unformatted" is shown as the raw value. Neither it nor "formatting" stops the
			// timer, so polling goes on.
			if (UNFORMATTED_STATUS.equals(formatStatus)) {
				formatStatusView.setText(formatStatus);
			} else if (FORMATTING_STATUS.equals(formatStatus)) {
				formatStatusView
						.setText(getString(R.string.sdcard_set_status_format));
			} else if (FORMATTED_STATUS.equals(formatStatus)) {
				// Each final state cancels polling and hands off to the handler, which closes the
				// format dialog and shows the matching result.
				pollTimer.cancel();
				formatStatusView
						.setText(getString(R.string.tips_format_sdcard_success));
				Message message = handler.obtainMessage();
				message.what = MSG_FORMAT_SUCCESS;
				handler.sendMessage(message);
			} else if(FORMAT_FAILURE_STATUS.equals(formatStatus)){
				pollTimer.cancel();
				formatStatusView.setText(getString(R.string.dev_sdcard_format_failure));
				Message message = handler.obtainMessage();
				message.what = MSG_FORMAT_FAILURE;
				handler.sendMessage(message);
			}else if(UMOUNT_FAILURE_STATUS.equals(formatStatus)){
				pollTimer.cancel();
				formatStatusView.setText(getString(R.string.dev_sdcard_umount_failure));
				Message message = handler.obtainMessage();
				message.what = MSG_UMOUNT_FAILURE;
				handler.sendMessage(message);
			}else if(DEVICE_BUSY_STATUS.equals(formatStatus)){
				pollTimer.cancel();
				formatStatusView.setText(getString(R.string.dev_sdcard_busy));
				Message message = handler.obtainMessage();
				message.what = MSG_DEVICE_BUSY;
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so broadcasts from other
	 * apps are not delivered to it.
	 */
	private void registerResultReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
		filter.addAction("com.welteren.gcd10000.RET_REMOTE_REBOOT");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(resultReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(resultReceiver, filter);
		}
	}

	/**
	 * The dialog and its label are created once and reused for later formats.
	 */
	private void showFormatDialog(){
		if(formatDialog == null){
			formatDialog = new FavoriteDialog(activity,
					R.style.CommonDialogStyle, R.layout.dialog_format);
			formatDialog.setCanceledOnTouchOutside(false);
			formatDialog.setCancelable(false);
			formatDialog.show();
			formatStatusView = (TextView) formatDialog
					.findViewById(R.id.dialog_format_tv);
		}else{
			formatDialog.show();
		}
		// For the whole format the wait is raised to 120 s. Polls do not re-arm it, so a format
		// still running after 120 s ends with the wait-timeout result.
		handler.removeCallbacks(timeoutRunnable);
		handler.postDelayed(timeoutRunnable, 120 * 1000);
	}
	
	/**
	 * Both checks can fire in one run. A progress dialog still showing means a command got no
	 * reply. A format dialog still showing after disks have loaded means the format did not finish
	 * in time.
	 */
	private Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			if(progressDialog.isShowing()){
				handler.sendEmptyMessage(MSG_TIMEOUT);
			}
			if(!waitingForDisks && formatDialog != null && formatDialog.isShowing()){
				handler.sendEmptyMessage(MSG_WAIT_TIMEOUT);
			}
		}
	};

	/**
	 * Unregisters from the same activity that registered the receiver, and stops polling so no
	 * disk query is sent after the screen is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(resultReceiver != null){
			getActivity().unregisterReceiver(resultReceiver);
		}
		if(pollTimer != null){
			pollTimer.cancel();
		}
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Builds a new dialog for each outcome. For success or format failure only the sure view
	 * closes it. For unmount failure, device busy or wait timeout, the cancel view becomes a
	 * visible reboot action and sure is relabelled as cancel.
	 */
	private void showFormatResult(final int what){
		final FavoriteDialog resultDialog = new FavoriteDialog(activity,
				R.style.CommonDialogStyle, R.layout.dialog_format_result);
		resultDialog.setCanceledOnTouchOutside(false);
		resultDialog.setCancelable(false);
		resultDialog.show();
		WindowManager.LayoutParams params = resultDialog.getWindow().getAttributes();
		params.width = DensityUtil.dp2px(getActivity(), 200);
		resultDialog.getWindow().setAttributes(params);
		TextView cancel = (TextView) resultDialog
				.findViewById(R.id.dialog_format_result_cancel);
		TextView sure = (TextView) resultDialog
				.findViewById(R.id.dialog_format_result_sure);
		TextView tv = (TextView) resultDialog
				.findViewById(R.id.dialog_format_result_tv);
		if(MSG_FORMAT_SUCCESS == what){
			tv.setText(getString(R.string.tips_format_sdcard_success));
		}else if(MSG_FORMAT_FAILURE == what){
			tv.setText(getString(R.string.dev_sdcard_format_failure));				
		}else if(MSG_UMOUNT_FAILURE == what){
			tv.setText(getString(R.string.dev_sdcard_umount_failure));
			cancel.setText(getString(R.string.dev_sd_immed_reboot));
			sure.setText(getString(R.string.common_cancel));	
			cancel.setVisibility(View.VISIBLE);
		}else if (MSG_DEVICE_BUSY == what){
			tv.setText(getString(R.string.dev_sdcard_busy));
			cancel.setText(getString(R.string.dev_sd_immed_reboot));
			sure.setText(getString(R.string.common_cancel));	
			cancel.setVisibility(View.VISIBLE);
		}else if(MSG_WAIT_TIMEOUT == what){
			tv.setText(getString(R.string.dev_sdcard_timeout));
			cancel.setText(getString(R.string.dev_sd_immed_reboot));
			sure.setText(getString(R.string.common_cancel));	
			cancel.setVisibility(View.VISIBLE);
		}

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reboots only in the three cases that offered it. It reuses the progress dialog
				// and the 10 s timeout, and the outcome arrives as a RET_REMOTE_REBOOT broadcast.
				if(MSG_UMOUNT_FAILURE == what || MSG_DEVICE_BUSY == what || MSG_WAIT_TIMEOUT == what){
					DevicesManage.getInstance().remoteReboot(deviceInfo.getDid());
					progressDialog.show();
					handler.removeCallbacks(timeoutRunnable);
					handler.postDelayed(timeoutRunnable, 10 * 1000);
				}
				resultDialog.dismiss();
			}
		});

		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resultDialog.dismiss();
			}
		});
	}
}
