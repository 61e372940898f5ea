/*
 * Shows and edits a device's audio stream settings: input codec, input and output volume, and
 * input source. initViews registers a broadcast receiver, sends a GET for /Streams/AudioStream and
 * waits up to 10 seconds behind a dialog. The receiver parses the reply into the shared audio
 * object and copies it onto the views. The seek bars and spinner then change that object in place,
 * and Save sends it as a PUT, whose status reply the same receiver reports with a toast.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.AUDIO;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;

/**
 * 音频
 */
public class DeviceAudioFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Captured in initViews from getActivity() and used for receiver registration and the timeout
     * toast.
     */
    private Activity hostActivity;
    private DeviceInfo deviceInfo;
    /**
     * The tag and path constants let the receiver tell a GET reply (root element containing
     * AudioStream) from a PUT status reply (requestURL containing the path).
     */
    private final static String GET_AUDIO_CMD="GET /Streams/AudioStream";
    private final static String PUT_AUDIO_CMD="PUT /Streams/AudioStream";
    private final static String AUDIO_STREAM_TAG="AudioStream";
    private final static String AUDIO_STREAM_PATH="/Streams/AudioStream";

    private int deviceIndex;
    private SeekBar inputSb,outputSb;
    private TextView inputTi,outputTi;
    private TextView codeTv;
    private Spinner inputType;
    private Button saveBtn;

    /**
     * Parsed from the GET reply and edited in place by the listeners. Save does nothing while it
     * is null.
     */
    private AUDIO audio;
    private Dialog dialog;
    /**
     * Reacts only to replies for this fragment's device. A stream reply fills the screen, and a
     * matching status reply ends the save wait with a success or failure toast.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action){
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String str1 = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");
                    String did = intent.getStringExtra("deviceId");
                    // 设备ID不同为其他设备数据
                    if(did != null && did.equals(deviceInfo.getDid())){
                        if(!HttpResponseParser.isSuccessResponse(str1)){
                            AppHelper.dismissDialog(dialog);
                            ToastUtil.showToast(activity,getString(R.string.mirror_toast_unsupport));
                            activity.finish();
                            return;
                        }
                        String xmlStr = HttpResponseParser.extractBody(str1);
                        String root = HttpResponseParser.parseRootElementName(xmlStr);
                        if(root == null)
                            return;
                        if(root.contains(AUDIO_STREAM_TAG)){
                            AppHelper.dismissDialog(dialog);
                            audio = XmlConfigParser.parseAudio(xmlStr);
                            // A reply that cannot be parsed into an AUDIO object is treated as
                            // unsupported, and the host activity is closed.
                            if(audio==null){
                                ToastUtil.showToast(activity,getString(R.string.mirror_toast_unsupport));
                                activity.finish();
                            }else{
                                // This method only copies the parsed values onto
                                // the views. The receiver stays registered so it can still catch
                                // the PUT status reply.
                                populateViews();
                            }
                        }else if(root.contains("ResponseStatus")){
                            RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(xmlStr);
                            if(status.requestURL.contains(AUDIO_STREAM_PATH)){
                                AppHelper.dismissDialog(dialog);
                                // Status code "0" means success, and any other value shows the
                                // failure toast.
                                if("0".equals(status.statusCode)){
                                    ToastUtil.showToast(activity,getString(R.string.device_liveview_modify_success));
                                }else{
                                    ToastUtil.showToast(activity,getString(R.string.device_liveview_modify_fail));
                                }
                            }
                        }
                    }
                    break;
            }

        }
    };
    /**
     * The timeout here only toasts and dismisses the dialog, so the user stays on the screen and
     * can retry Save.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                ToastUtil.showToast(hostActivity, getString(R.string.channel_request_timeout));
                AppHelper.dismissDialog(dialog);
            }
        }
    };
    /**
     * Posted 10000 ms after each request. It fires only if the dialog is still showing, which
     * means no matching reply has dismissed it.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(dialog.isShowing()){
                mHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * AudioInVolume must be an integer string or parseInt throws. An empty AudioOutVolume leaves
     * the output bar where it was; for example, "" is skipped and "60" sets 60. Each setProgress
     * also triggers the bar's listener, which writes the value back and updates its label.
     */
    private void populateViews(){
        codeTv.setText(audio.AudioInCodec);
        inputSb.setProgress(Integer.parseInt(audio.AudioInVolume));
        if(audio.AudioOutVolume.length()>0)
            outputSb.setProgress(Integer.parseInt(audio.AudioOutVolume));
        // Spinner index 1 means line-in. Any other method, including null, selects index 0, which
        // is the microphone.
        if("line-in".equals(audio.AudioInMethod)){
            inputType.setSelection(1);
        }else{
            inputType.setSelection(0);
        }
    }

    @Override
    public void onClick(View v) {
        String putCmd="";
        switch (v.getId()){
            case R.id.frag_audio_save:
                // Nothing is sent before the GET reply has been parsed, because there is no config
                // to serialise.
                if(audio==null) return;
                // The request line, a blank line, then the XML body from PutXMLString. The command
                // is also passed as the third argument to cmd902.
                putCmd=PUT_AUDIO_CMD+"\r\n\r\n"+ PutXMLString.getAudio(audio);
                DevicesManage.getInstance().cmd902(deviceInfo.getDid(),putCmd, PUT_AUDIO_CMD);
                dialog.show();
                // Removing the pending callback before posting keeps a single timeout, so the 10
                // seconds restart from the latest Save.
                mHandler.removeCallbacks(timeoutRunnable);
                mHandler.postDelayed(timeoutRunnable, 10000);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(configReceiver!=null){
            getActivity().unregisterReceiver(configReceiver);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_set_audio, container, false);
        codeTv = (TextView)v.findViewById(R.id.dev_audio_code);
        inputTi = (TextView)v.findViewById(R.id.dev_audio_tv_input);
        outputTi = (TextView)v.findViewById(R.id.dev_audio_tv_output);
        inputSb = (SeekBar)v.findViewById(R.id.dev_audio_sb_input);
        outputSb = (SeekBar)v.findViewById(R.id.dev_audio_sb_output);
        inputType = (Spinner)v.findViewById(R.id.dev_audio_type);
        saveBtn = (Button)v.findViewById(R.id.frag_audio_save);
        // A range of 0–100 matches the integer volume strings in the config. For example, progress
        // 42 stores "42" and shows "42".
        inputSb.setMax(100);
        outputSb.setMax(100);
        inputSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(audio==null) return;
                audio.AudioInVolume=String.valueOf(progress);
                inputTi.setText(""+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        outputSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(audio==null) return;
                audio.AudioOutVolume=String.valueOf(progress);
                outputTi.setText(""+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        inputType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(audio==null) return;
                // Index 0 stores "microphone" and any other index stores "line-in", mirroring the
                // mapping in the method that fills the views.
                if(position==0){
                    audio.AudioInMethod="microphone";
                }else{
                    audio.AudioInMethod="line-in";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return v;
    }

    @Override
    protected void initViews() {
        hostActivity=getActivity();
        saveBtn.setOnClickListener(this);
        // setDeviceIndex must have been called first. deviceInfo must be set before the receiver
        // is registered, because onReceive reads its device ID.
        deviceInfo = FList.getInstance().get(deviceIndex);
        registerConfigReceiver();

        // Sent only after the receiver is registered, so the reply broadcast cannot arrive
        // unheard.
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(),GET_AUDIO_CMD, GET_AUDIO_CMD);
        if(dialog==null){
            dialog=new Dialog(activity,R.style.CommonDialogStyle);
            dialog.setContentView(R.layout.dialog_layout);
            dialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            dialog.setCancelable(false);
        }
        // Blocks the screen until the GET reply dismisses the dialog, or until the 10-second
        // timeout does.
        dialog.show();
        mHandler.postDelayed(timeoutRunnable,10000);
    }

    /**
     * Registers for the config-over-HTTP reply broadcast. On API 33 and above it is registered as
     * not exported, so broadcasts from other apps are not delivered.
     */
    private void registerConfigReceiver(){
        IntentFilter receiverIntent = new IntentFilter();
        receiverIntent.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        if (Build.VERSION.SDK_INT >= 33) {
            hostActivity.registerReceiver(configReceiver, receiverIntent, Context.RECEIVER_NOT_EXPORTED);
        } else {
            hostActivity.registerReceiver(configReceiver, receiverIntent);
        }
    }

    public int getDeviceIndex() {
        return this.deviceIndex;
    }

    public void setDeviceIndex(int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }
}
