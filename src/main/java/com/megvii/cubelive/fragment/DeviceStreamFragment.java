/*
 * Shows and edits the video stream settings of one device channel, sending text requests through
 * cmd902 and reading the replies from a broadcast. On start it asks for stream 1 of channel 1. The
 * first StreamConfig reply becomes originalConfig and triggers a CapabilityV2 request, and only
 * when both replies are in does firstLoad drop and the spinners get filled. Switching between
 * main, sub and sec sends a new GET, whose reply resets the selections and rebuilds every control
 * from capabilityMaps. Spinner listeners write choices straight into streamConfig, which
 * applyConfig sends as a PUT, and every request arms a 10-second timeout.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.activity.HVRChannelsActivity;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.model.xmlconfig.STREAMS;
import com.megvii.cubelive.model.xmlconfig.STREAMS.Capability;
import com.megvii.cubelive.model.xmlconfig.STREAMS.CodecCapability;
import com.megvii.cubelive.model.xmlconfig.STREAMS.StreamConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 视频配置
 */
public class DeviceStreamFragment extends BaseFragment implements OnClickListener, DeviceConfigActivity.ConfigSaver {
    /**
     * The only message the handler acts on. It is sent when a request's 10-second wait runs out
     * while the progress dialog is still showing.
     */
    private static final int MSG_TIMEOUT = 0;
    /**
     * Passed only as the tag argument of cmd902 for stream GET requests. The request paths
     * themselves are built from channelId.
     */
    private static final String STREAM_GET_PREFIX = "GET /Streams/1/";
    /**
     * Compared with contains() against the root element name of a reply to recognise a stream
     * configuration.
     */
    private static final String TAG_STREAM_CONFIG = "StreamConfig";
    /**
     * Used only as the tag argument of the capability request; the path actually sent is built
     * with channelId.
     */
    private static final String CAPABILITY_REQUEST = "GET /Streams/1/CapabilityV2";
    private static final String TAG_STREAM_CAPABILITY = "StreamCapability";
    private static final String STREAM_PUT_PREFIX = "PUT /Streams/1/";
    /**
     * A ResponseStatus counts as the answer to a stream change only when its requestURL contains
     * this path.
     */
    private static final String STREAMS_PATH = "/Streams/";

    /**
     * Kinds of request stored in requestType. The code only compares them for equality; they are
     * never sent to the device.
     */
    private static final int REQ_MAIN = 101;
    private static final int REQ_SUB = 103;
    private static final int REQ_SEC = 105;
    private static final int REQ_APPLY = 107;

    private Spinner streamTypeSpinner;
    private Spinner codecSpinner;
    private Spinner resolutionSpinner;
    private Spinner frameRateSpinner;
    private Spinner bitrateCtlSpinner;
    private Spinner bitrateSpinner;
    private Spinner bitratePresetSpinner;
    private Spinner qualitySpinner;
    private Button applyButton;
    private LinearLayout qualityLayout;
    private LinearLayout bitrateLayout;
    private LinearLayout qualityPresetLayout;
    private TextView bitrateLabel;
    private EditText bitrateEdit;
    private int requestType = REQ_MAIN;
    /**
     * Together with firstLoad, both flags must be true before the first full fill of the controls.
     * A channel change clears them, so that load again waits for both replies.
     */
    private boolean configReceived = false;
    private boolean capabilityReceived = false;
    /**
     * currentStream is the stream being edited, always "main", "sub" or "sec". previousStream
     * holds the stream to restore when a switch request times out.
     */
    private String currentStream = "main";
    private String previousStream = "main";
    private Activity activity;
    private Dialog progressDialog;
    private Button mainButton;
    private Button subButton;
    private Button secButton;
    /**
     * True until the first config and capability replies are handled, and set again by a channel
     * change. While it is true, initControls does nothing and a timeout closes the activity.
     */
    private boolean firstLoad = true;
    private int deviceIndex;
    private DeviceInfo deviceInfo;
    /**
     * Spinner positions map straight to items of streamTypes, bitrateTypes and qualityList. Their
     * order must therefore match the entries those spinners hold.
     */
    private List<String> streamTypes = Arrays.asList("VideoAndAudio", "Video");
    private List<String> resolutionList = new ArrayList<>();
    private List<String> frameRateList = new ArrayList<>();
    private List<String> bitrateTypes = Arrays.asList("VBR", "CBR");
    /**
     * Preset bitrates in Kbps for the main stream. The first and last entries also bound a typed
     * value, from 128 to 12288.
     */
    private List<String> mainBitrates =
            Arrays.asList("128", "256", "512", "1024", "1536", "2048", "3072", "4096", "5120", "6144", "8192", "10240",
                    "12288");
    /**
     * Presets used for both the sub and sec streams; a typed value must lie between 64 and 2048.
     */
    private List<String> subBitrates =
            Arrays.asList("64", "128", "256", "512", "1024", "1536", "2048");
    private List<String> codecList = new ArrayList<>();
    private List<String> qualityList = Arrays.asList("0", "1", "2", "3", "4", "5");
    /**
     * One map per main-stream resolution, keyed by stream name. The first "main" Capability gives
     * that resolution and its frame limit, and the "sub" or "sec" lists give the choices for those
     * streams while the main stream uses it.
     */
    private List<Map<String, List<Capability>>> capabilityMaps = new ArrayList<>();
    private List<CodecCapability> codecCapabilities = new ArrayList<>();
    /**
     * originalConfig is the main config from the first reply of a load and fixes capIndex.
     * streamConfig is the config now shown; the listeners edit it in place and applyConfig sends
     * it.
     */
    private StreamConfig originalConfig = new StreamConfig();
    private StreamConfig streamConfig = new StreamConfig();
    /**
     * Spinner positions found from streamConfig, which resetSelections zeroes before each new
     * config. capIndex is the position in capabilityMaps of the main resolution in use.
     */
    private int streamTypeIndex;
    private int capIndex;
    private int resolutionIndex;
    private int codecIndex;
    private int bitrateCtlIndex;
    private int bitrateIndex;
    /**
     * Highest frame rate for the current resolution, as a decimal string from the capability.
     * setupFrameRate parses it and offers 1 up to this value.
     */
    private String maxFrameRate;
    private int qualityIndex;
    private int channelSize = 0;
    /**
     * The 1-based channel put into every request path. It starts at "1" and changes only through
     * the channel picker result.
     */
    private String channelId = "1";
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIMEOUT:
                    // Runs for any request that timed out: initial load, stream switch or save.
                    ToastUtil.showToast(activity, getString(R.string.channel_request_timeout));
                    AppHelper.dismissDialog(progressDialog);
                    // During a load the screen has no usable data yet, so the activity is closed.
                    if (firstLoad) {
                        activity.finish();
                    }

                    // A timed-out stream switch moves the highlight back to the previous stream. A
                    // timed-out save leaves the selection as it is.
                    if (requestType != REQ_APPLY) {
                        currentStream = previousStream;
                        updateButtonState();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles every reply to cmd902 requests. Replies with no deviceId or for another device are
     * ignored, and the body's root element decides whether the reply is a config, a capability
     * list or a status.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String httpString = intent.getStringExtra("http");
                    intent.getStringExtra("tag");
                    String deviceId = intent.getStringExtra("deviceId");
                    LogUtil.logError("dev_", httpString);
                    if (deviceId == null || !deviceId.equals(deviceInfo.getDid())) {
                        return;
                    }

                    // 如果返回失败
                    if (!HttpResponseParser.isSuccessResponse(httpString)) {
                        AppHelper.dismissDialog(progressDialog);
                        ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                        activity.finish();
                        return;
                    }

                    // 获取返回内容
                    String xmlString = HttpResponseParser.extractBody(httpString);
                    // 根据不同的返回数据进行处理
                    String tag = HttpResponseParser.parseRootElementName(xmlString);
                    // A body without a root element name is dropped.
                    if (tag == null) {
                        return;
                    }
                    // After the first load, any config, capability or status reply ends the wait.
                    // During the load the dialog stays until both config and capability have
                    // arrived.
                    if (tag.contains(TAG_STREAM_CONFIG) || tag.contains(TAG_STREAM_CAPABILITY) || tag
                            .contains("ResponseStatus")) {
                        if (!firstLoad) {
                            AppHelper.dismissDialog(progressDialog);
                        }
                    }
                    //点击应用按钮 请求返回的ResponseStatus
                    if (REQ_APPLY == requestType && tag.contains("ResponseStatus")) {
                        // requestType stays REQ_APPLY until a stream button is pressed. A status
                        // code of "0" is shown as success and any other code as failure, but only
                        // for requests to a Streams path.
                        RESPONSESTATUS responseStatus =
                                XmlConfigParser.parseResponseStatus(HttpResponseParser.extractBody(httpString));
                        if (responseStatus.requestURL.contains(STREAMS_PATH)) {
                            if ("0".equals(responseStatus.statusCode)) {
                                ToastUtil.showToast(activity,
                                        getString(R.string.device_liveview_modify_success));
                            } else {
                                ToastUtil.showToast(activity,
                                        getString(R.string.device_liveview_modify_fail));
                            }
                        }
                    }
                    //请求码流的返回值
                    if (tag.contains(TAG_STREAM_CONFIG)) {
                        // Every config reply wipes the lists and indices first. This must happen
                        // before the setup methods run, because codecList and resolutionList are
                        // appended to, not replaced.
                        resetSelections();
                        configReceived = true;
                        streamConfig = XmlConfigParser.parseStreamConfig(HttpResponseParser.extractBody(httpString));
                        // If the body cannot be parsed into a config, the screen is closed.
                        if (streamConfig == null) {
                            ToastUtil.showToast(activity, getString(R.string.common_param_error));
                            activity.finish();
                            return;
                        }
                        if (firstLoad) {
                            // Both fields now refer to the same object, so edits made to the main
                            // stream before another config arrives also change originalConfig.
                            originalConfig = streamConfig;
                            // 请求码流能力
                            String url = "GET /Streams/" + channelId + "/CapabilityV2";
                            DevicesManage.getInstance().cmd902(deviceInfo.getDid(), url, CAPABILITY_REQUEST);
                        }
                        // Does nothing while loading. After the load it refills the controls for
                        // the stream just received.
                        initControls(firstLoad);
                    } else if (tag.contains(TAG_STREAM_CAPABILITY)) {
                        capabilityReceived = true;
                        // Replaces both capability lists with the newest reply.
                        STREAMS streams = XmlConfigParser.parseStreams(HttpResponseParser.extractBody(httpString));
                        capabilityMaps = streams.capList;
                        codecCapabilities = streams.codecList;
                    }

                    // Only the reply that completes a load gets past this check. It then ends the
                    // load, shows the extra stream buttons and fills the controls.
                    if (!configReceived || !capabilityReceived || !firstLoad) {
                        return;
                    }

                    AppHelper.dismissDialog(progressDialog);
                    // firstLoad must be cleared before the call below, since initControls returns
                    // at once while it is true.
                    firstLoad = false;
                    setupSecondaryButtons();
                    initControls(firstLoad);

                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the channel picker that save() starts with request code 1. A value of 0 or
        // less, or the channel already shown, changes nothing.
        if (requestCode == 1 && data != null) {
            int new_channel = (int) data.getExtras().get("channel");
            if (new_channel <= 0) {
                return;
            }
            if (!channelId.equals("" + new_channel)) {
                channelId = "" + new_channel;
                String url = "GET /Streams/" + channelId + "/1";
                DevicesManage.getInstance().cmd902(deviceInfo.getDid(), url, STREAM_GET_PREFIX);
                // firstLoad goes back to true, so the next StreamConfig reply becomes
                // originalConfig and asks for this channel's capability list.
                firstLoad = true;
                configReceived = false;
                capabilityReceived = false;
                requestType = REQ_MAIN;
                currentStream = "main";
                progressDialog.show();
                // Unlike timeoutTask, this timeout is not cancelled by later requests. It fires
                // only if the load is still running when the dialog still shows.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog.isShowing() && firstLoad) {
                            handler.sendEmptyMessage(MSG_TIMEOUT);
                        }
                    }
                }, 10000);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each stream button remembers the old stream and highlights the new one before any reply
        // arrives. It then requests stream 1, 2 or 3 of the channel and restarts the timeout;
        // removing the pending timeoutTask first keeps only one armed.
        int id = view.getId();
        if (id == R.id.frag_dev_stream_apply) {
            applyConfig();
        } else {
            switch (id) {
                case R.id.frag_dev_stream_btn_main:
                    previousStream = currentStream;
                    requestType = REQ_MAIN;
                    currentStream = "main";
                    updateButtonState();
                    String url = "GET /Streams/" + channelId + "/1";
                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(), url, STREAM_GET_PREFIX);
                    progressDialog.show();
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask, 10000);
                    break;
                case R.id.frag_dev_stream_btn_sub:
                    previousStream = currentStream;
                    requestType = REQ_SUB;
                    currentStream = "sub";
                    updateButtonState();
                    String url2 = "GET /Streams/" + channelId + "/2";
                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(), url2, STREAM_GET_PREFIX);
                    progressDialog.show();
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask, 10000);
                    break;
                case R.id.frag_dev_stream_btn_sec:
                    previousStream = currentStream;
                    requestType = REQ_SEC;
                    currentStream = "sec";
                    updateButtonState();
                    String url3 = "GET /Streams/" + channelId + "/3";
                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(), url3, STREAM_GET_PREFIX);
                    progressDialog.show();
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask, 10000);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration done in initViews on the same activity.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once the dialog is hidden, any pending timeout finds it not showing and does nothing.
        AppHelper.dismissDialog(progressDialog);
    }

    /**
     * Shared timeout for the initial load, stream switches and saves. It sends MSG_TIMEOUT only if
     * the dialog still shows, so a reply that dismissed the dialog in time disarms it.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (progressDialog.isShowing()) {
                handler.sendEmptyMessage(MSG_TIMEOUT);
            }
        }
    };

    /**
     * 根据用户选择切换流状态
     */
    private void updateButtonState() {
        // Highlights exactly one of the three buttons. Any other value of currentStream leaves the
        // backgrounds unchanged.
        if ("main".equals(currentStream)) {
            mainButton.setBackgroundResource(R.drawable.button_register_press);
            subButton.setBackgroundResource(R.drawable.button_register_normal);
            secButton.setBackgroundResource(R.drawable.button_register_normal);
        } else if ("sub".equals(currentStream)) {
            subButton.setBackgroundResource(R.drawable.button_register_press);
            mainButton.setBackgroundResource(R.drawable.button_register_normal);
            secButton.setBackgroundResource(R.drawable.button_register_normal);
        } else if ("sec".equals(currentStream)) {
            secButton.setBackgroundResource(R.drawable.button_register_press);
            subButton.setBackgroundResource(R.drawable.button_register_normal);
            mainButton.setBackgroundResource(R.drawable.button_register_normal);
        }
    }

    /**
     * 根据流类型获得码率范围
     *
     * @return 输入的码率（无效时为0）、最小值和最大值的数组
     */
    private int[] getBitrateRange() {
        // range[1] and range[2] are the first and last presets of the current list. For example, a
        // typed 3000 on main lies within 128..12288 and is returned in range[0]. The same 3000 on
        // sub is outside 64..2048, so it shows a toast and gives 0.
        int[] range = new int[3];
        range[1] = "main".equals(currentStream) ?
                Integer.parseInt(mainBitrates.get(0)) :
                Integer.parseInt(subBitrates.get(0));
        range[2] = "main".equals(currentStream) ?
                Integer.parseInt(mainBitrates.get(mainBitrates.size() - 1)) :
                Integer.parseInt(subBitrates.get(subBitrates.size() - 1));
        if (bitrateEdit.getText().toString().length() > 0) {
            int setRange = Integer.parseInt(bitrateEdit.getText().toString());
            if (setRange >= range[1] && setRange <= range[2]) {
                range[0] = setRange;
            } else {
                ToastUtil.showToast(activity, getString(R.string.common_param_error));
                range[0] = 0;
            }
        } else {
            // An empty field counts as the minimum of the range.
            range[0] = range[1];
        }
        return range;
    }

    /**
     * 切换到不同的流，重置分辨率、帧率、码率、编码等
     */
    private void resetSelections() {
        // The edit box is emptied so a custom bitrate from the previous stream does not carry over
        // into the new one.
        resolutionList.clear();
        frameRateList.clear();
        codecList.clear();
        bitrateEdit.setText("");
        capIndex = 0;
        streamTypeIndex = 0;
        codecIndex = 0;
        resolutionIndex = 0;
        bitrateCtlIndex = 0;
        bitrateIndex = 0;
        qualityIndex = 0;
    }

    /**
     * 验证用户输入的码率
     */
    private boolean validateBitrate() {
        // Only CBR needs a bitrate. With the mode spinner on its custom entry (item id 1), the
        // typed value is checked and copied in; otherwise the preset at bitrateIndex is used. For
        // VBR the method returns true without touching Bitrate.
        if ("CBR".equals(streamConfig.BitrateType)) {
            if (bitrateSpinner.getSelectedItemId() == 1) {
                if (getBitrateRange()[0] == 0) {
                    return false;
                }
                streamConfig.Bitrate = String.valueOf(getBitrateRange()[0]);
            }
            //预设码率
            else {
                streamConfig.Bitrate =
                        "main".equals(currentStream) ? mainBitrates.get(bitrateIndex) : subBitrates.get(bitrateIndex);
            }
        }
        return true;
    }

    /**
     * 码率缺省，VBR/CBR， VBR时显示画质选择
     */
    private void setupBitrateCtl() {
        // "VBR" selects position 0 and any other type selects 1, matching bitrateTypes. The
        // listener shows the quality row for VBR and the bitrate rows for CBR, then writes the
        // chosen type back.
        if (streamConfig.BitrateType.equals(bitrateTypes.get(0))) {
            bitrateCtlIndex = 0;
        } else {
            bitrateCtlIndex = 1;
        }
        bitrateCtlSpinner.setSelection(bitrateCtlIndex);
        bitrateCtlSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    qualityLayout.setVisibility(View.VISIBLE);
                    bitrateLayout.setVisibility(View.GONE);
                    qualityPresetLayout.setVisibility(View.GONE);
                } else {
                    qualityLayout.setVisibility(View.GONE);
                    bitrateLayout.setVisibility(View.VISIBLE);
                    qualityPresetLayout.setVisibility(View.VISIBLE);
                }
                streamConfig.BitrateType = bitrateTypes.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * 码率选择
     */
    private void setupBitrateSpinner() {
        // Looks up the loaded bitrate among the presets for the current stream; on main, "2048"
        // gives index 5. A value that is not a preset, such as "3000", sets bitrateIndex to -1,
        // puts the mode spinner on custom and fills the edit box. This runs after setupBitrateText
        // resets that spinner to 0, so the custom choice wins.
        final List<String> bitrates = "main".equals(currentStream) ? mainBitrates : subBitrates;
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, bitrates);
        if (bitrates.contains(streamConfig.Bitrate)) {
            for (int i = 0; i < bitrates.size(); i++) {
                if (streamConfig.Bitrate.equals(bitrates.get(i))) {
                    bitrateIndex = i;
                    break;
                }
            }
        } else {
            bitrateIndex = -1;
            bitrateSpinner.setSelection(1);
            bitrateEdit.setText(streamConfig.Bitrate);
        }
        // When bitrateIndex is -1, the preset spinner keeps the position its new adapter starts
        // with.
        bitratePresetSpinner.setAdapter(arrayAdapter);
        if (bitrateIndex >= 0) {
            bitratePresetSpinner.setSelection(bitrateIndex);
        }

        bitratePresetSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                streamConfig.Bitrate = bitrates.get(position);
                bitrateIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * 码率文本
     */
    private void setupBitrateText() {
        // The listener swaps between the preset spinner and the edit box. The label shows the
        // allowed range, for example "64-2048(Kbps)" for sub or sec.
        final String[] bitrates = "main".equals(currentStream) ?
                new String[] { mainBitrates.get(0), mainBitrates.get(mainBitrates.size() - 1) } :
                new String[] { subBitrates.get(0), subBitrates.get(subBitrates.size() - 1) };
        bitrateSpinner.setSelection(0);
        bitrateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    bitrateLabel.setText("(Kbps)");
                    bitrateEdit.setVisibility(View.GONE);
                    bitratePresetSpinner.setVisibility(View.VISIBLE);
                } else {
                    bitrateLabel.setText(bitrates[0] + "-" + bitrates[1] + "(Kbps)");
                    bitrateEdit.setVisibility(View.VISIBLE);
                    bitratePresetSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 设置辅流bottom
     */
    private void setupSecondaryButtons() {
        // The number of keys in the first capability map is taken as the stream count: 2 shows
        // sub, and 3 shows sub and sec. Any other count leaves the buttons as the layout set them.
        if (capabilityMaps == null || capabilityMaps.size() == 0) {
            return;
        }
        int ability = capabilityMaps.get(0).size();
        if (ability == 2) {
            subButton.setVisibility(View.VISIBLE);
        } else if (ability == 3) {
            subButton.setVisibility(View.VISIBLE);
            secButton.setVisibility(View.VISIBLE);
        }
        updateButtonState();
    }

    /**
     * 设置支持的编码
     */
    private void setupCodec() {
        // For the sec stream, the third codec is listed and sent as "MJPEG" whatever the reply
        // says. codecIndex ends at the last codec matching the loaded one, or stays 0 if none
        // matches.
        for (int i = 0; i < codecCapabilities.size(); i++) {
            String codec = codecCapabilities.get(i).Codec;
            if (REQ_SEC == requestType && i == 2) {
                codec = "MJPEG";
            }
            codecList.add(codec);
            if (streamConfig.VideoCodecType.equals(codec)) {
                codecIndex = i;
            }
        }
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, codecList);
        codecSpinner.setAdapter(arrayAdapter);
        codecSpinner.setSelection(codecIndex);
        codecSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                streamConfig.VideoCodecType = codecList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 帧率获得和选择
     */
    private void setupFrameRate() {
        // The list is cleared because the resolution listener calls this again on every change.
        int maxRate = Integer.parseInt(maxFrameRate);
        if (frameRateList.size() > 0) {
            frameRateList.clear();
        }
        for (int i = 1; i <= maxRate; i++) {
            String rate = String.valueOf(i);
            frameRateList.add(rate);
        }
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, frameRateList);
        frameRateSpinner.setAdapter(arrayAdapter);
        // FrameRate is stored in hundredths: "2500" means 25 and selects position 24. A value
        // above the maximum selects the last entry.
        frameRateSpinner.setSelection(
                Integer.parseInt(streamConfig.FrameRate) / 100 > frameRateList.size() ?
                        frameRateList.size() - 1 :
                        Integer.parseInt(streamConfig.FrameRate) / 100 - 1);
        frameRateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Appending "00" turns the shown rate back into hundredths, so position 24 ("25")
                // writes "2500".
                streamConfig.FrameRate = frameRateList.get(position) + "00";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 画质选择
     */
    private void setupQuality() {
        // Matches FixedQuality against "0".."5". If nothing matches, qualityIndex keeps 0 from
        // resetSelections.
        for (int i = 0; i < qualityList.size(); i++) {
            if (streamConfig.FixedQuality.equals(qualityList.get(i))) {
                qualityIndex = i;
            }
        }
        qualitySpinner.setSelection(qualityIndex);
        qualitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                streamConfig.FixedQuality = qualityList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 分辨率获得和选择
     */
    private void setupResolution() {
        // For main, the list has one resolution per capability map, taken from its first main
        // entry. For sub or sec, it comes from the map at capIndex and skips entries whose width
        // or height is "0". The loaded resolution is then selected, or position 0 if it is absent.
        if ("main".equals(currentStream)) {
            for (int i = 0; i < capabilityMaps.size(); i++) {
                Capability mainCapability = capabilityMaps.get(i).get(currentStream).get(0);
                String width = mainCapability.ResolutionWidth;
                String heigth = mainCapability.ResolutionHeigth;
                String resolution = width + "*" + heigth;
                resolutionList.add(resolution);
            }
        } else if ("sub".equals(currentStream) || "sec".equals(currentStream)) {
            List<Capability> subCapabilityList = capabilityMaps.get(capIndex).get(currentStream);
            for (int i = 0; i < subCapabilityList.size(); i++) {
                String width = subCapabilityList.get(i).ResolutionWidth;
                String heigth = subCapabilityList.get(i).ResolutionHeigth;
                if (!width.equals("0") && !heigth.equals("0")) {
                    String resolution = width + "*" + heigth;
                    resolutionList.add(resolution);
                }
            }
        }
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, resolutionList);
        resolutionSpinner.setAdapter(arrayAdapter);
        for (int i = 0; i < resolutionList.size(); i++) {
            String resolution = streamConfig.ResolutionWidth + "*" + streamConfig.ResolutionHeigth;
            if (resolution.equals(resolutionList.get(i))) {
                resolutionIndex = i;
                break;
            }
        }
        resolutionSpinner.setSelection(resolutionIndex);
        resolutionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Entries have the form "width*height", so splitting on a literal asterisk turns
                // "1920*1080" back into "1920" and "1080".
                streamConfig.ResolutionWidth = resolutionList.get(position).split("[*]")[0];
                streamConfig.ResolutionHeigth = resolutionList.get(position).split("[*]")[1];
                // For main, capIndex is looked up from the new selection.
                // For sub or sec, the frame limit comes from the entry matching the chosen
                // resolution; if none matches, maxFrameRate keeps its last value.
                if ("main".equals(currentStream)) {
                    for (int i = 0; i < capabilityMaps.size(); i++) {
                        String width = streamConfig.ResolutionWidth;
                        String heigth = streamConfig.ResolutionHeigth;
                        Map<String, List<Capability>> capabilityMap = capabilityMaps.get(i);
                        Capability capability = capabilityMap.get("main").get(0);
                        if (width.equals(capability.ResolutionWidth) && heigth.equals(capability.ResolutionHeigth)) {
                            capIndex = i;
                            break;
                        }
                    }
                    Capability capability = capabilityMaps.get(capIndex).get(currentStream).get(0);
                    maxFrameRate = capability.MaxFrameRate;
                } else {
                    String width = streamConfig.ResolutionWidth;
                    String heigth = streamConfig.ResolutionHeigth;
                    int size = capabilityMaps.get(capIndex).get(currentStream).size();
                    for (int i = 0; i < size; i++) {
                        Capability capability = capabilityMaps.get(capIndex).get(currentStream).get(i);
                        if (width.equals(capability.ResolutionWidth) && heigth.equals(capability.ResolutionHeigth)) {
                            maxFrameRate = capability.MaxFrameRate;
                            break;
                        }
                    }
                }
                // Rebuilds the frame rate list for the new limit.
                setupFrameRate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 流类型
     */
    private void setupStreamType() {
        // If nothing matches, streamTypeIndex keeps 0 from resetSelections, which is
        // "VideoAndAudio".
        for (int i = 0; i < streamTypes.size(); i++) {
            if (streamConfig.StreamType.equals(streamTypes.get(i))) {
                streamTypeIndex = i;
                break;
            }
        }
        streamTypeSpinner.setSelection(streamTypeIndex);
        streamTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                streamConfig.StreamType = streamTypes.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 提交当前码流配置
     */
    private void applyConfig() {
        // requestType becomes REQ_APPLY before validation, so it changes even when the bitrate
        // check fails and nothing is sent.
        requestType = REQ_APPLY;
        // Maps main, sub and sec to 1, 2 and 3, the same numbers the GET paths in onClick use.
        String streamIndex =
                "main".equals(currentStream) ? "1" : "sub".equals(currentStream) ? "2" : "sec".equals(currentStream) ?
                        "3" :
                        "";
        if (!validateBitrate()) {
            return;
        }
        String url = "PUT /Streams/" + channelId + "/" + streamIndex;
        String streamXml = PutXMLString.getStreamXml(streamConfig);
        // The XML built from streamConfig follows the request line after a blank line.
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), url + "\r\n\r\n" + streamXml, STREAM_PUT_PREFIX);
        progressDialog.show();
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 10000);
    }

    /**
     * 注册广播接收器
     */
    private void registerReceiver() {
        // 为BroadcastReceiver注册一个action
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // Registered on the activity, which onDestroy later unregisters through getActivity().
        activity.registerReceiver(receiver, filter);
    }

    @Override
    public void save() {
        // Opens the channel picker with the channel count and the current channel as a 0-based
        // index; channelId "3" passes 2. The choice comes back in onActivityResult under request
        // code 1.
        Intent intent = new Intent(activity, HVRChannelsActivity.class);
        intent.putExtra("channelSize", "" + channelSize);
        intent.putExtra("index", Integer.parseInt(channelId) - 1);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void initViews() {
        // Uses the buttons found in createView, so those must exist first. The receiver is
        // registered before the first GET so its reply cannot be missed. The device comes from
        // FList at deviceIndex, and the non-cancelable wait dialog is built only once.
        activity = getActivity();
        applyButton.setOnClickListener(this);
        mainButton.setOnClickListener(this);
        subButton.setOnClickListener(this);
        secButton.setOnClickListener(this);
        registerReceiver();
        deviceInfo = FList.getInstance().get(deviceIndex);
        channelSize = deviceInfo.getChannelSize();
        String url = "GET /Streams/" + channelId + "/1";
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), url, STREAM_GET_PREFIX);
        if (null == progressDialog) {
            progressDialog = new Dialog(activity, R.style.CommonDialogStyle);
            progressDialog.setContentView(R.layout.dialog_layout);
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        handler.postDelayed(timeoutTask, 10000);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds the views; no listener or request is set up here.
        View rootView = inflater.inflate(R.layout.fragment_dev_streams, container, false);
        streamTypeSpinner = (Spinner) rootView.findViewById(R.id.frag_dev_stream_type);
        codecSpinner = (Spinner) rootView.findViewById(R.id.frag_dev_stream_type_code);
        resolutionSpinner = (Spinner) rootView.findViewById(R.id.frag_dev_stream_resolution);
        frameRateSpinner = (Spinner) rootView.findViewById(R.id.frag_dev_stream_frame);
        bitrateCtlSpinner = (Spinner) rootView.findViewById(R.id.frag_dev_stream_bitrate_ctl);
        bitrateSpinner = (Spinner) rootView.findViewById(R.id.frag_dev_stream_bitrate);
        bitratePresetSpinner = (Spinner) rootView.findViewById(R.id.frag_dev_stream_bitrate_pre);
        qualitySpinner = (Spinner) rootView.findViewById(R.id.frag_dev_stream_quality);
        applyButton = (Button) rootView.findViewById(R.id.frag_dev_stream_apply);
        mainButton = (Button) rootView.findViewById(R.id.frag_dev_stream_btn_main);
        subButton = (Button) rootView.findViewById(R.id.frag_dev_stream_btn_sub);
        secButton = (Button) rootView.findViewById(R.id.frag_dev_stream_btn_sec);
        qualityLayout = (LinearLayout) rootView.findViewById(R.id.dev_set_stream_quality_layout);
        bitrateLayout = (LinearLayout) rootView.findViewById(R.id.frag_dev_stream_bitrate_layout);
        qualityPresetLayout = (LinearLayout) rootView.findViewById(R.id.frag_dev_stream_quality_pre_cus_layout);
        bitrateLabel = (TextView) rootView.findViewById(R.id.frag_dev_stream_bitrate_cus_tv);
        bitrateEdit = (EditText) rootView.findViewById(R.id.frag_dev_stream_bitrate_cus_et);
        return rootView;
    }

    public void setDeviceIndex(int deviceIndex) {
        // Index into FList that initViews reads, so it has to be set before the views are
        // initialised.
        this.deviceIndex = deviceIndex;
    }

    private void initControls(boolean firstLoad) {
        // Skipped while loading. capIndex becomes the map whose first main entry matches the
        // original main resolution, and stays unchanged if none does.
        if (firstLoad) {
            return;
        }

        String width = originalConfig.ResolutionWidth;
        String heigth = originalConfig.ResolutionHeigth;
        // Returns without filling anything when originalConfig has no resolution or no capability
        // list has arrived.
        if (width == null || heigth == null) {
            return;
        }

        if (capabilityMaps == null || capabilityMaps.size() == 0) {
            return;
        }

        for (int i = 0; i < capabilityMaps.size(); i++) {
            Map<String, List<Capability>> capabilityMap = capabilityMaps.get(i);
            Capability capability = capabilityMap.get("main").get(0);
            if (width.equals(capability.ResolutionWidth) && heigth.equals(capability.ResolutionHeigth)) {
                capIndex = i;
                break;
            }
        }

        // For sub or sec, the frame limit comes from the entry matching that stream's own
        // resolution. For main, it comes from the first main entry of the chosen map.
        if (!"main".equals(currentStream)) {
            width = streamConfig.ResolutionWidth;
            heigth = streamConfig.ResolutionHeigth;
            int size = capabilityMaps.get(capIndex).get(currentStream).size();
            for (int i = 0; i < size; i++) {
                Capability capability = capabilityMaps.get(capIndex).get(currentStream).get(i);
                if (width.equals(capability.ResolutionWidth) && heigth.equals(capability.ResolutionHeigth)) {
                    maxFrameRate = capability.MaxFrameRate;
                    break;
                }
            }
        } else {
            maxFrameRate = capabilityMaps.get(capIndex).get(currentStream).get(0).MaxFrameRate;
        }

        // setupFrameRate runs before setupResolution because maxFrameRate was just computed above.
        // setupBitrateText runs before setupBitrateSpinner so that a custom bitrate overrides the
        // reset to presets.
        setupStreamType();
        setupCodec();
        setupFrameRate();
        setupResolution();
        setupBitrateCtl();
        setupQuality();
        setupBitrateText();
        setupBitrateSpinner();
        updateButtonState();
    }
}
