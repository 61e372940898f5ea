/*
 * Edits mosaic regions for channel 0 of the device chosen by index, drawn over a live preview.
 * initViews starts the preview on monitor, registers for GET_SET_CONFIG_BY_HTTP broadcasts and
 * sends an HTTP-style GET through cmd902 while a loading dialog waits at most ten seconds. The XML
 * reply is parsed into mosaic, the monitor's size is recorded, and the stored regions are scaled
 * from the 703 by 575 space onto rectView. Save and reset both scale the drawn rectangles back,
 * send a PUT with an XML body and report the ResponseStatus reply. onDestroy unregisters the
 * receiver and closes the stream.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MOSAIC;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.view.CustomRectView;

import java.util.ArrayList;
import java.util.List;

public class DeviceMosaicFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The GET and PUT request lines; MOSAIC_TAG picks out the config reply by its XML root name,
     * and MOSAIC_URL matches the requestURL of a ResponseStatus reply.
     */
    private static final String CMD_GET_MOSAIC = "GET /Pictures/1/Mosaic";
    private static final String MOSAIC_TAG = "Mosaic";
    private static final String CMD_PUT_MOSAIC = "PUT /Pictures/1/Mosaic";
    private static final String MOSAIC_URL = "/Pictures/1/Mosaic";
    /**
     * Width and height used to scale region coordinates sent to and received from the device
     * against the monitor's pixel size.
     */
    private static final int SOURCE_WIDTH = 703;
    private static final int SOURCE_HEIGHT = 575;
    private static final int MSG_TIMEOUT = 0;
    private int index;
    private DeviceInfo deviceInfo;
    private Activity activity;
    private Dialog loadingDialog;
    private Monitor monitor;
    private CustomRectView rectView;
    private MOSAIC mosaic;
    private TextView clearButton;
    private TextView resetButton;
    private Button saveButton;
    private Spinner enableSpinner;
    private int reserved1 = 0;
    private int reserved2 = 0;
    /**
     * Monitor size in pixels, recorded when the mosaic config arrives. Both coordinate conversions
     * use these values, so they must be non-zero before collectMosaicRegions divides by them.
     */
    private int monitorWidth = 0;
    private int monitorHeight = 0;

    /**
     * The action is not tied to one device, so replies are filtered by the deviceId extra before
     * they are used.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String http = intent.getStringExtra("http");
                    String deviceId = intent.getStringExtra("deviceId");
                    if (deviceId == null || !deviceId.equals(deviceInfo.getDid())) {
                        return;
                    }
                    // An unsuccessful HTTP status dismisses the dialog, shows the unsupported
                    // toast and finishes the activity.
                    if (!HttpResponseParser.isSuccessResponse(http)) {
                        AppHelper.dismissDialog(loadingDialog);
                        ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                        activity.finish();
                        return;
                    }
                    String body = HttpResponseParser.extractBody(http);
                    // The root element name decides whether the body is the mosaic config or a
                    // status reply; a body with no root name is ignored.
                    String rootName = HttpResponseParser.parseRootElementName(body);// 获取xml中的根目录
                    if (rootName == null) {
                        return;
                    }
                    if (rootName.contains(MOSAIC_TAG)) {// 解析图片遮挡
                        AppHelper.dismissDialog(loadingDialog);
                        mosaic = XmlConfigParser.parseMosaic(body);
                        // Records the monitor size at this point, so showMosaicRegions below and
                        // later saves can scale coordinates.
                        recordMonitorSize();
                        // Spinner position 1 means disabled, and onClick maps the spinner back the
                        // same way; while the mosaic is disabled, the stored regions are not
                        // drawn.
                        if ("false".equals(mosaic.Enable)) {
                            enableSpinner.setSelection(1);
                        } else {
                            showMosaicRegions();
                        }
                    } else if (rootName.contains("ResponseStatus")) {
                        RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(body);
                        // Only status replies for the mosaic URL close the dialog; a statusCode of
                        // "0" counts as success.
                        if (status.requestURL.contains(MOSAIC_URL)) {
                            AppHelper.dismissDialog(loadingDialog);
                            if (status.statusCode.equals("0")) {
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                            } else {
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                            }
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Acts only if the dialog is still showing, so a reply that dismissed it in time keeps the
     * activity open.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIMEOUT: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        AppHelper.dismissDialog(loadingDialog);
                        ToastUtil.showToast(activity, getString(R.string.channel_request_timeout));
                        activity.finish();
                    }
                }
                break;
            }
        }
    };

    /**
     * Copies the monitor view's current width and height into monitorWidth and monitorHeight.
     */
    private void recordMonitorSize() {
        monitorWidth = monitor.getWidth();
        monitorHeight = monitor.getHeight();
    }

    /**
     * 保存遮挡区域
     */
    private void collectMosaicRegions() {
        // Rebuilds mosaic.list from the drawn rectangles, numbering IDs from "1". Integer division
        // truncates: with monitorWidth 1406, a startX of 200 becomes 200*703/1406 = 100.
        mosaic.list.clear();
        List<CustomRectView.DrawnRect> list = rectView.getList();
        for (int i = 0; i < list.size(); i++) {
            CustomRectView.DrawnRect rect = list.get(i);
            MOSAIC.Mosaic_Region region = new MOSAIC.Mosaic_Region();
            region.ID = "" + (i + 1);
            region.TopLeftX = String.valueOf((rect.left * SOURCE_WIDTH) / monitorWidth);
            region.BottomRightX = String.valueOf((rect.right * SOURCE_WIDTH) / monitorWidth);
            region.TopLeftY = String.valueOf((rect.top * SOURCE_HEIGHT) / monitorHeight);
            region.BottomRightY = String.valueOf((rect.bottom * SOURCE_HEIGHT) / monitorHeight);
            mosaic.list.add(region);
        }
    }

    /**
     * Registers resultReceiver on the activity for the cmd902 reply broadcast; onDestroy
     * unregisters it.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        activity.registerReceiver(resultReceiver, filter);
    }

    private void showMosaicRegions() {
        // Skipped when no config has been parsed, when there are no regions, or when the monitor
        // width has not been recorded.
        if (mosaic == null || mosaic.list.size() <= 0 || monitorWidth <= 0) {
            return;
        }
        List<CustomRectView.DrawnRect> list = new ArrayList<CustomRectView.DrawnRect>();
        for (int i = 0; i < mosaic.list.size(); i++) {
            MOSAIC.Mosaic_Region region = mosaic.list.get(i);
            CustomRectView.DrawnRect rect = new CustomRectView.DrawnRect();
            // Device coordinates are scaled to monitor pixels with truncation: TopLeftX "351" with
            // monitorWidth 1080 gives 351*1080/703 = 539. Integer.parseInt throws on a value that
            // is not numeric.
            rect.left = (Integer.parseInt(region.TopLeftX) * monitorWidth) / SOURCE_WIDTH;
            rect.right = (Integer.parseInt(region.BottomRightX) * monitorWidth) / SOURCE_WIDTH;
            rect.top = (Integer.parseInt(region.TopLeftY) * monitorHeight) / SOURCE_HEIGHT;
            rect.bottom = (Integer.parseInt(region.BottomRightY) * monitorHeight) / SOURCE_HEIGHT;
            list.add(rect);
        }
        rectView.setList(list);
    }

    @Override
    protected void initViews() {
        activity = getActivity();
        deviceInfo = FList.getInstance().get(index);
        registerResultReceiver();
        // startPreview returns early on an empty DID, so the DID and channel are set on monitor
        // first.
        monitor.setDID(deviceInfo.getDid());
        monitor.setMchannel(0);
        startPreview(monitor);
        // 查询遮挡配置数据
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_MOSAIC, "");
        if (loadingDialog == null) {
            loadingDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            Window window = loadingDialog.getWindow();
            window.setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
        // If nothing dismisses the dialog within ten seconds, MSG_TIMEOUT closes the screen.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog.isShowing()) {//如果等待时间大于10秒将其关闭
                    timeoutHandler.sendEmptyMessage(MSG_TIMEOUT);
                }
            }
        }, 10 * 1000);
        clearButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    /**
     * Only returns the index given to setIndex.
     */
    public int getIndex() {
        return index;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_mosaic_clear:
                // Clear only empties rectView; the device keeps its regions until reset or save
                // sends a PUT.
                rectView.clearRects();
                break;
            case R.id.dialog_mosaic_reset:
                // Reset and save send the same PUT, built from the current spinner choice and the
                // drawn rectangles.
                if (enableSpinner.getSelectedItemPosition() == 1) {
                    mosaic.Enable = "false";
                } else {
                    mosaic.Enable = "true";
                }
                collectMosaicRegions();
                // Request line, a blank line, then the XML body built from mosaic.
                String mosaicCmd = CMD_PUT_MOSAIC + "\r\n\r\n" + PutXMLString.getMosaicString(mosaic);
                DevicesManage.getInstance().cmd902(deviceInfo.getDid(), mosaicCmd, "");
                timeoutHandler.removeCallbacksAndMessages(null);
                // Shows the dialog again with a fresh ten-second check; the ResponseStatus reply
                // for the mosaic URL dismisses it.
                loadingDialog.show();
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog.isShowing()) {//如果等待时间大于10秒将其关闭
                            timeoutHandler.sendEmptyMessage(MSG_TIMEOUT);
                        }
                    }
                }, 10 * 1000);
                break;
            case R.id.mosaic_save:
                if (enableSpinner.getSelectedItemPosition() == 1) {
                    mosaic.Enable = "false";
                } else {
                    mosaic.Enable = "true";
                }
                collectMosaicRegions();
                String mosaicCmd1 = CMD_PUT_MOSAIC + "\r\n\r\n" + PutXMLString.getMosaicString(mosaic);
                DevicesManage.getInstance().cmd902(deviceInfo.getDid(), mosaicCmd1, "");
                timeoutHandler.removeCallbacksAndMessages(null);
                loadingDialog.show();
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog.isShowing()) {//如果等待时间大于10秒将其关闭
                            timeoutHandler.sendEmptyMessage(MSG_TIMEOUT);
                        }
                    }
                }, 10 * 1000);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (resultReceiver != null) {
            getActivity().unregisterReceiver(resultReceiver);
        }
        // Passing 1 as currentMode means the monitor's channel number is used directly rather than
        // a mask.
        stopPreview(monitor, 1, deviceInfo.isOpenMask());
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views that initViews and the click handlers use, so this must run before
        // initViews.
        View rootView = inflater.inflate(R.layout.dialog_mosaic_area, container, false);
        monitor = (Monitor) rootView.findViewById(R.id.dialog_mosaic_monitor);
        rectView = (CustomRectView) rootView.findViewById(R.id.dialog_mosaic_view);
        clearButton = (TextView) rootView.findViewById(R.id.dialog_mosaic_clear);
        resetButton = (TextView) rootView.findViewById(R.id.dialog_mosaic_reset);
        saveButton = (Button) rootView.findViewById(R.id.mosaic_save);
        enableSpinner = (Spinner) rootView.findViewById(R.id.frag_dev_mosaic_set_sp);
        return rootView;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /*-------------------------------数据采集开关------------------------------*/

    /**
     * 打开视频流
     */
    private void startPreview(Monitor monitor) {
        // With no DID on the monitor, no listener is registered and no stream is opened.
        if (TextUtils.isEmpty(monitor.getDID())) {
            return;
        }
        String did = monitor.getDID();
        if (monitor != null) {
            // The monitor is registered as the AV listener for channel 0 before the stream is
            // opened with mode 5.
            DevicesManage.getInstance().regAVListener(did, 0, monitor);
            openStreamAsync(did, String.valueOf(0), 5);
        }
    }

    private void openStreamAsync(String did, String channel, int mode) {
        // Each call starts a new thread, so openVideoStream does not run on the calling thread.
        new Thread(new OpenStreamTask(did, channel, String.valueOf(mode))).start();
    }

    /**
     * Task for open video stream.
     */
    public final class OpenStreamTask implements Runnable {
        private String did;
        private String channel;
        private String mode;

        public OpenStreamTask(String did, String channel, String mode) {
            this.did = did;
            this.channel = channel;
            this.mode = mode;
        }

        @Override
        public void run() {
            DevicesManage.getInstance().openVideoStream(did, channel, mode, null);
        }
    }

    /**
     * Reverses startPreview: unregisters the listener, closes the stream and resets the monitor's
     * frame size and YUV buffer.
     */
    private void stopPreview(Monitor monitor, int currentMode, boolean mask) {
        if (monitor == null || TextUtils.isEmpty(monitor.getDID())) {
            return;
        }
        String did = monitor.getDID();
        int monitorChannel = monitor.getMchannel();
        String chnn = String.valueOf(monitorChannel);
        DevicesManage.getInstance().unregAVListener(did, monitorChannel, monitor);
        // When currentMode is above 1 and mask is set, the channel is sent as a mask string
        // instead of a number.
        if (currentMode > 1 && mask) { // in multi-channel mode, should use mask operations
            List<Integer> channels = new ArrayList<Integer>();
            channels.add(monitorChannel);
            chnn = buildChannelMask(channels, currentMode);
        }
        DevicesManage.getInstance().closeVideoStream(did, chnn);
        monitor.m_height = 0;
        monitor.m_width = 0;
        monitor.m_yuvDatas = null;
    }

    /**
     * Builds "mask" followed by one digit for each channel from 0 to maxChannel-1, where "1" marks
     * a channel in the list. For example, channels [1] with maxChannel 4 give "mask0100".
     */
    private String buildChannelMask(List<Integer> channels, int maxChannel) {
        StringBuffer maskBuffer = new StringBuffer();
        maskBuffer.append("mask");
        for (int i = 0; i < maxChannel; i++) {
            if (channels.contains(i)) {
                maskBuffer.append("1");
            } else {
                maskBuffer.append("0");
            }
        }
        return maskBuffer.toString();
    }
}
