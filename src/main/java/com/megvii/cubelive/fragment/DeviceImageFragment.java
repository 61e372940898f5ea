/*
 * Lets the user adjust a device channel's brightness, contrast, saturation, hue and sharpness
 * while watching its live video. initViews sends a GET for the channel's image config through
 * DevicesManage.cmd902, shows a blocking dialog and arms a 10-second timeout. The reply arrives as
 * a broadcast; its XML body is parsed into the shared image object, and then the seek bars are set
 * up and the preview stream is opened. Slider moves write straight into image, and each release
 * restarts a 2-second delay after which the whole image object is sent back as a PUT. The device's
 * ResponseStatus reply is reported with a toast, and onDestroy unregisters the receiver and closes
 * the stream.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.IMAGE;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备图像调节界面
 */
public class DeviceImageFragment extends BaseFragment implements View.OnClickListener {

    //SeekBar
    private SeekBar brightnessBar;
    private TextView brightnessText;
    private SeekBar contrastBar;
    private TextView contrastText;
    private SeekBar saturationBar;
    private TextView saturationText;
    private SeekBar hueBar;
    private TextView hueText;
    private SeekBar sharpnessBar;
    private TextView sharpnessText;
    private TextView resetButton;
    private Dialog mDialog;
    private DeviceInfo deviceInfo; //点击的设备信息

    /**
     * All five values are kept as decimal strings. setupSeekBars parses them with
     * Integer.parseInt, so a non-numeric value from the device throws NumberFormatException there.
     */
    private IMAGE image; //从设备读取到的图像配置，修改后写回

    private Monitor monitor;
    /**
     * Matched with contains against the reply's root element name, so any root whose name includes
     * "Image" is handled as the config reply.
     */
    private static final String IMAGE_TAG = "Image";
    private Activity hostActivity;
    //请求超时与写回配置处理
    private static final int MSG_TIMEOUT = 0;
    private static final int MSG_SEND_PUT = 2;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. Both the timeout and the PUT therefore execute there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIMEOUT:
                    // On timeout the toast is always shown, but the dialog is dismissed and the
                    // activity finished only if the dialog was ever created.
                    ToastUtil.showToast(hostActivity, getString(R.string.channel_request_timeout));
                    if (mDialog != null) {
                        AppHelper.dismissDialog(mDialog);
                        activity.finish();
                    }
                    break;
                case MSG_SEND_PUT:
                    // The request is the prefix, the 1-based channel number, a blank line and the
                    // XML body. For example, channel index 0 gives "PUT /Images/1\r\n\r\n"
                    // followed by the XML. Every send carries all five current values from image.
                    String xmlInfo = PUT_IMAGES_PREFIX + (deviceInfo.getChannelIndex() + 1) + "\r\n\r\n" + PutXMLString.getImagePutString(image);
                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(), xmlInfo, PUT_IMAGES_PREFIX);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Posted 10 seconds after the GET. It acts only while the dialog is still showing, so a reply
     * that dismissed the dialog in time makes it a no-op without removing it from the queue.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (mDialog.isShowing()) {
                handler.sendEmptyMessage(MSG_TIMEOUT);
            }
        }
    };

    /**
     * Every slider release and the reset button remove this task and post it again, which turns it
     * into a debounce. For example, releases at 0 s and 1.5 s yield a single PUT at 3.5 s carrying
     * both changes.
     */
    private Runnable sendPutTask = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(MSG_SEND_PUT);
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        handler.removeCallbacks(timeoutTask);
        handler.removeMessages(MSG_TIMEOUT);
        // Closes the stream using the channel stored on the monitor, and uses the device's channel
        // count and mask flag to decide whether to send a channel number or a mask.
        stopPreview(monitor, deviceInfo.getChannelSize(), deviceInfo.isOpenMask());
    }

    //更新seekbar显示
    private void setupSeekBars() {
        brightnessText.setText(image.Color_Brightness);
        contrastText.setText(image.Color_Contrast);
        saturationText.setText(image.Color_Saturation);
        hueText.setText(image.Color_Hue);
        sharpnessText.setText(image.Color_Sharpness);

        // The range is 0..100. ProgressBar clamps setProgress to that range, so an out-of-range
        // device value shows clamped on the bar while the text still shows the raw string. The
        // listener is attached after setProgress, so the initial load does not write back into
        // image or schedule a PUT.
        brightnessBar.setMax(100);
        brightnessBar.setProgress(Integer.parseInt(image.Color_Brightness));
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for programmatic setProgress calls alike, so both the
                // label and image always follow the bar.
                brightnessText.setText(progress + "");
                image.Color_Brightness = progress + "";
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Only the release schedules a send, so dragging never floods the device; the
                // earlier pending send is dropped first.
                handler.removeCallbacks(sendPutTask);
                handler.postDelayed(sendPutTask, 2000);
            }
        });

        contrastBar.setMax(100);
        contrastBar.setProgress(Integer.parseInt(image.Color_Contrast));
        contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                contrastText.setText(progress + "");
                image.Color_Contrast = progress + "";
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(sendPutTask);
                handler.postDelayed(sendPutTask, 2000);
            }
        });

        saturationBar.setMax(100);
        saturationBar.setProgress(Integer.parseInt(image.Color_Saturation));
        saturationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                saturationText.setText(progress + "");
                image.Color_Saturation = progress + "";
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(sendPutTask);
                handler.postDelayed(sendPutTask, 2000);
            }
        });

        hueBar.setMax(100);
        hueBar.setProgress(Integer.parseInt(image.Color_Hue));
        hueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                hueText.setText(progress + "");
                image.Color_Hue = progress + "";

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(sendPutTask);
                handler.postDelayed(sendPutTask, 2000);
            }
        });

        sharpnessBar.setMax(100);
        sharpnessBar.setProgress(Integer.parseInt(image.Color_Sharpness));
        sharpnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                sharpnessText.setText(progress + "");
                image.Color_Sharpness = progress + "";
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(sendPutTask);
                handler.postDelayed(sendPutTask, 2000);
            }
        });

        // The setProgress(50) calls fire onProgressChanged, which updates the labels and image. A
        // bar already at 50 fires no change event, which is why the five fields are also assigned
        // directly. There is no touch release here, so the PUT is scheduled explicitly.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                brightnessBar.setProgress(50);
                contrastBar.setProgress(50);
                saturationBar.setProgress(50);
                hueBar.setProgress(50);
                sharpnessBar.setProgress(50);
                image.Color_Brightness = image.Color_Contrast = image.Color_Saturation =
                        image.Color_Hue = image.Color_Sharpness = "50";

                handler.removeCallbacks(sendPutTask);
                handler.postDelayed(sendPutTask, 2000);
            }
        });
    }


    /**
     * The GET prefix is followed by the 1-based channel number. The PUT prefix also gets a blank
     * line and the XML body. IMAGES_PATH identifies write replies by their requestURL.
     */
    private static final String PUT_IMAGES_PREFIX = "PUT /Images/";
    private static final String GET_IMAGES_PREFIX = "GET /Images/";
    private static final String IMAGES_PATH = "/Images/";

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only one action is registered, and both the GET and the PUT replies arrive through
            // it. They are told apart by the XML root element.
            switch (intent.getAction()) {
                //通道亮度、饱和度等调节
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String http = intent.getStringExtra("http");
                    String tags = intent.getStringExtra("tag");
                    String deviceId = intent.getStringExtra("deviceId");
                    // Replies for other devices are ignored, as are replies with no deviceId
                    // extra.
                    if (deviceId == null || !deviceId.equals(deviceInfo.getDid()))
                        return;

                    // A non-success HTTP reply dismisses the dialog, tells the user the device
                    // does not support this, and closes the activity.
                    if (!HttpResponseParser.isSuccessResponse(http)) {
                        AppHelper.dismissDialog(mDialog);
                        ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                        activity.finish();
                        return;
                    }

                    String xmlInfo = HttpResponseParser.extractBody(http);
                    String rootName = HttpResponseParser.parseRootElementName(xmlInfo);
                    if (rootName == null) return;

                    // An Image root is the answer to the initial GET. The dialog is dismissed,
                    // image is replaced by the parsed config, and if parsing yields null nothing
                    // else changes.
                    if (rootName.contains(IMAGE_TAG)) {
                        AppHelper.dismissDialog(mDialog);
                        image = XmlConfigParser.parseImage(xmlInfo);
                        if (image == null) return;
                        // The sliders are configured before the preview starts, so image is
                        // non-null by the time any listener can write to it.
                        setupSeekBars();
                        startPreview(monitor);
                    } else if (rootName.contains("ResponseStatus")) {
                        RESPONSESTATUS response = XmlConfigParser.parseResponseStatus(xmlInfo);
                        // A ResponseStatus whose requestURL contains "/Images/" is taken as the
                        // result of a PUT. Only the status code "0" counts as success.
                        if (response.requestURL.contains(IMAGES_PATH)) {
                            AppHelper.dismissDialog(mDialog);
                            if ("0".equals(response.statusCode)) {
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
     * The receiver is registered on the host activity. On API 33 and above it uses
     * RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        if (Build.VERSION.SDK_INT >= 33) {
            hostActivity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            hostActivity.registerReceiver(receiver, filter);
        }
    }


    /**
     * createView must have run first, because monitor comes from the inflated layout.
     * setChannelIndex must also have been called, because it selects the FList entry. The DID and
     * the device's channel are set on monitor so startPreview finds it non-empty and opens that
     * channel. The receiver is registered before
     * the GET is sent, so the reply cannot arrive unheard.
     */
    @Override
    protected void initViews() {
        hostActivity = getActivity();
        // channelIndex is the position in FList, while the URL below uses the device record's own
        // getChannelIndex.
        deviceInfo = FList.getInstance().get(channelIndex);
        monitor.setDID(deviceInfo.getDid());
        monitor.setMchannel(deviceInfo.getChannelIndex());
        registerReceiver();
        // For example, a device channel index of 2 gives "GET /Images/3".
        String xmlInfo = GET_IMAGES_PREFIX +(deviceInfo.getChannelIndex() +1) ;
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), xmlInfo, GET_IMAGES_PREFIX);
        if (mDialog == null) {
            mDialog = new Dialog(activity, R.style.CommonDialogStyle);
            mDialog.setContentView(R.layout.dialog_layout);
            mDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            mDialog.setCancelable(false);
        }
        mDialog.show();
        handler.postDelayed(timeoutTask, 10 * 1000);
    }

    //通道序号
    private int channelIndex;


    public int getChannelIndex() {
        return channelIndex;
    }


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views; the listeners are attached later in setupSeekBars, after the config
        // has been loaded.
        View view = inflater.inflate(R.layout.fragment_dev_image, container, false);
        brightnessBar = (SeekBar) view.findViewById(R.id.live_sb_bright);
        contrastBar = (SeekBar) view.findViewById(R.id.live_sb_contrast);
        saturationBar = (SeekBar) view.findViewById(R.id.live_sb_saturability);
        hueBar = (SeekBar) view.findViewById(R.id.live_sb_chroma);
        sharpnessBar = (SeekBar) view.findViewById(R.id.live_sb_acutance);
        brightnessText = (TextView) view.findViewById(R.id.live_bright_tv);
        contrastText = (TextView) view.findViewById(R.id.live_contrast_tv);
        saturationText = (TextView) view.findViewById(R.id.live_saturability_tv);
        hueText = (TextView) view.findViewById(R.id.live_chroma_tv);
        sharpnessText = (TextView) view.findViewById(R.id.live_acutance_tv);

        resetButton = (TextView) view.findViewById(R.id.live_image_reset);
        monitor = (Monitor) view.findViewById(R.id.dev_image_monitor);
        return view;
    }

    //设置通道
    public void setChannelIndex(int channelIndex) {
        // Used as the FList position in initViews, so it must be set before the fragment's views
        // are initialised.
        this.channelIndex = channelIndex;
    }


    /**
     * 开始播放视频
     */
    private void startPreview(Monitor monitor) {
        // Returns without doing anything when the monitor has no DID. The stream is opened on the
        // monitor's channel, the one being adjusted, and the monitor is registered as the AV
        // listener before the open is requested.
        String did = "";
        if (TextUtils.isEmpty(monitor.getDID()))
            return;
        else
            did = monitor.getDID();
        int channel = monitor.getMchannel();
        if (monitor != null) {
            //注册音视频数据流监听器
            DevicesManage.getInstance().regAVListener(did, channel, monitor);
            //打开音视频数据流
            openStreamAsync(did, String.valueOf(channel), 5);
        }

    }

    /**
     * 打开音视频数据流
     */
    private void openStreamAsync(String did, String channel, int videoType) {
        // The stream is opened on a new thread, so the call does not block the caller. The
        // videoType is converted to a string and handed to the task as its third argument.
        new Thread(new VideoStreamTask(did, channel, String.valueOf(videoType))).start();
    }


    /**
     * 停止视频播放,停止预览
     */
    private void stopPreview(Monitor monitor, int channelSize, boolean isOpenMask) {
        // This does nothing when there is no monitor or no DID, such as when initViews never ran.
        if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
            String did = monitor.getDID();
            int channel = monitor.getMchannel();
            String maskOrChannel = String.valueOf(channel);
            //注销音视频数据流监听器
            DevicesManage.getInstance().unregAVListener(did, channel, monitor);

            // For a multi-channel device with masking on, a mask string is sent in place of the
            // channel number. For example, 4 channels with the monitor on channel 2 gives
            // "mask0010".
            if (channelSize > 1 && isOpenMask) {
                List<Integer> channelList = new ArrayList<>();
                channelList.add(channel);
                maskOrChannel = buildMask(channelList, channelSize);
            }
            //关闭音视频数据流
            DevicesManage.getInstance().closeVideoStream(did, maskOrChannel);


            // Clears the monitor's frame size and YUV buffer after the stream is closed.
            monitor.m_height = 0;
            monitor.m_width = 0;
            monitor.m_yuvDatas = null;
        }
    }

    //构建通道掩码字符串："mask" 后接每个通道的 1/0
    private String buildMask(List<Integer> channelList, int channelSize) {
        // The result is "mask" followed by one digit per channel from 0 to channelSize-1, with 1
        // where the list holds that channel. Channels outside that range are ignored, and a
        // channelSize of 0 or less yields just "mask".
        StringBuffer mask = new StringBuffer();
        mask.append("mask");
        for (int i = 0; i < channelSize; i++) {
            if (channelList.contains(i)) {
                mask.append("1");
            } else {
                mask.append("0");
            }
        }
        return mask.toString();
    }

    //打开音视频数据流任务
    public final class VideoStreamTask implements Runnable {
        /**
         * Holds the three strings captured on the calling thread. run passes them to
         * openVideoStream with null as the last argument.
         */
        private String did = "";
        private String channel = "";
        private String mask = "";

        public VideoStreamTask(String did, String channel, String mask) {
            this.did = did;
            this.channel = channel;
            this.mask = mask;
        }


        @Override
        public void run() {
            DevicesManage.getInstance().openVideoStream(did, channel, mask, null);
        }
    }

}
