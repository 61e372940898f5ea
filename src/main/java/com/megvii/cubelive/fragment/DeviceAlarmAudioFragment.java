/*
 * Loads one device's audio alarm settings, lets the user edit them, and writes them back.
 * initViews sends a GET command and shows a blocking dialog. The device's reply comes back as a
 * broadcast, and the receiver parses it into alarmAudioConfig and fills the views. The switch,
 * seek bar and two sub-screens then change that same object in place, and Save sends it back as a
 * PUT. A 10-second timer closes the dialog and the host activity if no reply arrives while the
 * dialog is still showing.
 */
package com.megvii.cubelive.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.AlarmAudioSetActivity;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.ALARM_AUDIO;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.view.RecordAudioView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Timer;

/**
 * 设备报警音频
 */
public class DeviceAlarmAudioFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Set from getActivity() in initViews and used as the context for intents, receiver
     * registration and the timeout toast, so it is null until initViews runs.
     */
    private Activity hostActivity;
    /**
     * Index into FList's device list. setDeviceIndex must be called before initViews, which uses
     * it to look up deviceInfo.
     */
    private int deviceIndex;
    private DeviceInfo deviceInfo;
    /**
     * Commands follow an HTTP-like layout: a request line, and for PUT a blank line ("\r\n\r\n")
     * followed by an XML body.
     */
    private final static String GET_ALARM_AUDIO_CMD="GET /System/AudioAlarmConfig";
    private final static String PUT_ALARM_AUDIO_CMD="PUT /System/AudioAlarmConfig";
    private final static String PUT_CUSTOM_FUNCTION_CMD="PUT /System/DeviceCustomFunction";
    /**
     * Request codes that onActivityResult uses to tell whether a type or a delay value is coming
     * back from AlarmAudioSetActivity.
     */
    private final static int REQUEST_AUDIO_TYPE=101;
    private final static int REQUEST_AUDIO_DELAY=102;

    private LinearLayout contentLayout,typeLayout,delayLayout;
    private Switch enable;
    private TextView typeTv,delayTv;
    private SeekBar seekBar;
    private Button saveBtn;

    /**
     * The single working copy of the device config. The view listeners write into it, and Save
     * serialises it. It is assigned only when the device's AudioAlarm reply is parsed.
     */
    private ALARM_AUDIO alarmAudioConfig;
    /**
     * Non-cancelable progress dialog, created once in initViews. Its showing state is what the
     * timeout runnable checks to decide whether a reply is still pending.
     */
    private Dialog dialog;
    private int position=0;

    /**
     * Handles every config reply broadcast for this action, but acts only on replies whose
     * deviceId matches this fragment's device.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action){
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String str1 = intent.getStringExtra("http");
                    String did = intent.getStringExtra("deviceId");
                    // 设备ID不同为其他设备数据
                    if(did != null && did.equals(deviceInfo.getDid())){
                        if(!HttpResponseParser.isSuccessResponse(str1)){
                            AppHelper.dismissDialog(dialog);
                            ToastUtil.showToast(activity,getString(R.string.mirror_toast_unsupport));
                            activity.finish();
                            return;
                        }
                        // Strips the HTTP framing and finds the XML root element name. A body with
                        // no recognisable root is ignored and the dialog stays up until the
                        // timeout.
                        String xmlStr = HttpResponseParser.extractBody(str1);
                        String root = HttpResponseParser.parseRootElementName(xmlStr);
                        if(root == null)
                            return;
                        // An AudioAlarm root is the answer to the initial GET. It replaces the
                        // working config and refreshes every field on screen.
                        if(root.contains("AudioAlarm")){
                            AppHelper.dismissDialog(dialog);
                            alarmAudioConfig = XmlConfigParser.parseAlarmAudio(xmlStr);
                            populateViews(alarmAudioConfig);
                        }else if(root.contains("ResponseStatus")){
                            RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(xmlStr);
                            // Only status replies for the AudioAlarmConfig path end the save wait,
                            // so status replies for other paths from the same device leave the
                            // dialog alone.
                            if(status.requestURL.contains("/System/AudioAlarmConfig")){
                                AppHelper.dismissDialog(dialog);
                                // A statusCode of "0" means the PUT was accepted. Any other code,
                                // including null, shows the failure toast.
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
     * Runs on the main thread. Message 0 is the timeout: it toasts, then dismisses the dialog and
     * finishes the host activity, so a device that never answers cannot leave the screen blocked.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                ToastUtil.showToast(hostActivity, getString(R.string.channel_request_timeout));
                if(dialog!=null){
                    AppHelper.dismissDialog(dialog);
                    activity.finish();
                }
            }
        }
    };
    /**
     * Posted 10000 ms after each request. It fires the timeout only if the dialog is still up,
     * meaning no matching reply has dismissed it in the meantime.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(dialog.isShowing()){
                mHandler.sendEmptyMessage(0);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_AUDIO_TYPE:
                if(data==null) return;
                String type=data.getStringExtra("type_value");
                alarmAudioConfig.Type=type;
                // Maps the type to a label: "alarm" gives the alarm label and "dog" the dog label.
                // Anything else, including null, shows the custom label.
                if("alarm".equals(type)){
                    typeTv.setText(getString(R.string.audio_alarm));
                }else if("dog".equals(type)){
                    typeTv.setText(getString(R.string.dev_audio_dog));
                }else {
                    typeTv.setText(getString(R.string.dev_audio_custom));
                }
                break;
            case REQUEST_AUDIO_DELAY:
                if(data==null) return;
                // The delay comes back as a string and is stored and displayed as is, with no
                // parsing or range check.
                String delay=data.getStringExtra("type_value");
                alarmAudioConfig.Delay=delay;
                delayTv.setText(delay);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent=null;
        switch (v.getId()){
            case R.id.alarm_audio_type:
                intent=new Intent(hostActivity, AlarmAudioSetActivity.class);
                intent.putExtra("type","type");
                intent.putExtra("type_value",alarmAudioConfig.Type);
                intent.putExtra("did",deviceInfo.getDid());
                intent.putExtra("obj",alarmAudioConfig);
                intent.putExtra("audio_format",deviceInfo.audio_format);
                startActivityForResult(intent, REQUEST_AUDIO_TYPE);
                break;
            case R.id.alarm_audio_delay:
                intent=new Intent(hostActivity, AlarmAudioSetActivity.class);
                intent.putExtra("type","Delay");
                intent.putExtra("type_value",alarmAudioConfig.Delay);
                intent.putExtra("did",deviceInfo.getDid());
                intent.putExtra("obj",alarmAudioConfig);
                startActivityForResult(intent, REQUEST_AUDIO_DELAY);
                break;
            case R.id.alarm_audio_save:
                // Cancels any pending timeout before posting a new one, so repeated Save taps keep
                // only one 10-second window, counted from the last tap.
                mHandler.removeCallbacks(timeoutRunnable);
                dialog.show();
                mHandler.postDelayed(timeoutRunnable, 10000);
                // For example, it sends "PUT /System/AudioAlarmConfig", then a blank line, then
                // the XML that PutXMLString builds from the working config.
                String putCmd=PUT_ALARM_AUDIO_CMD +"\r\n\r\n"+ PutXMLString.getAudioXML(alarmAudioConfig);
                DevicesManage.getInstance().cmd902(deviceInfo.getDid(),putCmd,"");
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
        View v = inflater.inflate(R.layout.fragment_set_alarm_audio, container, false);
        contentLayout = (LinearLayout)v.findViewById(R.id.alarm_audio_content);
        typeLayout = (LinearLayout)v.findViewById(R.id.alarm_audio_type);
        delayLayout = (LinearLayout)v.findViewById(R.id.alarm_audio_delay);
        enable = (Switch)v.findViewById(R.id.alarm_enable);
        typeTv = (TextView)v.findViewById(R.id.alarm_audio_type_tv);
        delayTv = (TextView)v.findViewById(R.id.alarm_audio_delay_tv);
        seekBar = (SeekBar)v.findViewById(R.id.dev_alarm_audio_sb);
        saveBtn = (Button)v.findViewById(R.id.alarm_audio_save);

        // Toggling the switch both shows or hides the detail section and sets Enable to the
        // strings "true" or "false", which is what the PUT sends.
        enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    contentLayout.setVisibility(View.VISIBLE);
                    alarmAudioConfig.Enable="true";
                }else {
                    contentLayout.setVisibility(View.GONE);
                    alarmAudioConfig.Enable="false";
                }
            }
        });
        // A range of 0–100 matches the integer Volume string. For example, dragging to 75 stores
        // "75".
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int seekInt, boolean change) {
                // This also fires on programmatic setProgress, so populateViews writes the same
                // volume back into the config.
                alarmAudioConfig.Volume=String.valueOf(seekInt);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });
        audioImage = (ImageView) v.findViewById(R.id.alarm_audio_iv);
        mAudioView = (RecordAudioView) v.findViewById(R.id.alarm_audio_record_view);
        return v;
    }

    /**
     * Copies a parsed config onto the views. Enable is compared with equals on the field, so a
     * null Enable throws, and Volume must be an integer string or parseInt throws.
     */
    private void populateViews(ALARM_AUDIO alarmAudioConfig){
        // Only checks the switch and never unchecks it. Checking it runs the switch listener,
        // which reveals the detail section and sets Enable to "true" again.
        if(alarmAudioConfig.Enable.equals("true"))
            enable.setChecked(true);
        seekBar.setProgress(Integer.parseInt(alarmAudioConfig.Volume));

        if("alarm".equals(alarmAudioConfig.Type)){
            typeTv.setText(getString(R.string.audio_alarm));
        }else if("dog".equals(alarmAudioConfig.Type)){
            typeTv.setText(getString(R.string.dev_audio_dog));
        }else {
            typeTv.setText(getString(R.string.dev_audio_custom));
        }
        delayTv.setText(alarmAudioConfig.Delay);
    }

    @Override
    protected void initViews() {
        hostActivity=getActivity();
        typeLayout.setOnClickListener(this);
        delayLayout.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        deviceInfo = FList.getInstance().get(deviceIndex);
        registerConfigReceiver();

        DevicesManage.getInstance().cmd902(deviceInfo.getDid(),GET_ALARM_AUDIO_CMD, "");
        // The dialog is built only on the first call, so later calls reuse it, and onClick relies
        // on it already existing.
        if(dialog==null){
            dialog=new Dialog(activity,R.style.CommonDialogStyle);
            dialog.setContentView(R.layout.dialog_layout);
            dialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            dialog.setCancelable(false);
        }
        dialog.show();
        // Starts the 10-second wait for the GET reply. The runnable is not removed when the reply
        // arrives; it simply finds the dialog dismissed.
        mHandler.postDelayed(timeoutRunnable,10000);
    }

    /**
     * Listens for the config-over-HTTP broadcast that carries device replies. On API 33 and above
     * it is registered as not exported, so broadcasts from other apps do not reach it.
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


    private ImageView audioImage;
    private RecordAudioView mAudioView;
    private Timer timer;
    private File recordFile;
    private boolean isRecording = false;
    private boolean isPlaying = false;
    private File audioFile;
    private byte[] audioBuffer;
    // 采样率
    private int sampleRateInHz = 8000;
    // 声道
    private int channelInConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    // 编码
    private int audioFormat = AudioFormat.ENCODING_PCM_8BIT;
    /**
     * Streams recordFile to an AudioTrack on a background thread. It sets isPlaying itself, and
     * clearing that flag stops playback after the current chunk.
     */
    class AudioPlayTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            isPlaying = true;

            int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelInConfig, audioFormat);
            // The buffer holds a quarter of the minimum byte size, counted in shorts. For example,
            // a 1600-byte minimum gives 400 shorts, which is 800 bytes per write.
            short[] buffer = new short[bufferSize/4];
            try {
                // 定义输入流，将内容存放到流中
                DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(recordFile)));// 得到录音文件的流
                AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelInConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);// 创建AudioTrack
                audioTrack.play();// 开始播放
                // The outer loop runs until the file is exhausted or isPlaying is cleared. The
                // inner loop fills the buffer with big-endian shorts, matching what
                // AudioRecordTask wrote with writeShort.
                while (isPlaying && dis.available() > 0) {
                    for (int i = 0; dis.available() > 0 && i < buffer.length; i++) {
                        buffer[i] = dis.readShort();// 从dis中提取short写到buffer里
                    }
                    audioTrack.write(buffer, 0, buffer.length);
                }
                audioTrack.stop();
                dis.close();
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

    }

    /**
     * Captures microphone PCM into recordFile until isRecording is cleared. Each sample is written
     * as two big-endian bytes.
     */
    private class AudioRecordTask extends Thread {
        public AudioRecordTask() {
            // Sets the flag in the constructor rather than in run, so the loop condition already
            // holds when the thread starts.
            isRecording = true;
        }
        @Override
        public void run() {
            try {
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordFile)));// 建立一个可存取字节的文件
                int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelInConfig, audioFormat);
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelInConfig,audioFormat, bufferSize);
                short[] buffer = new short[bufferSize];  //用来读取缓冲区
                audioRecord.startRecording();// 开始录制写进流中
                while (isRecording) {// 将录制音频数据写入到DataOutputStream中
                    // read returns the count actually filled, and only that many shorts are
                    // written. A zero or negative return writes nothing, and the loop goes on.
                    int bufferRead = audioRecord.read(buffer, 0, buffer.length); // bufferRead为实际读入的长度
                    for (int i = 0; i < bufferRead; i++)
                        dos.writeShort(buffer[i]);
                }
                audioRecord.stop();// 录制结束
                dos.close();
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
        }
    }
}
