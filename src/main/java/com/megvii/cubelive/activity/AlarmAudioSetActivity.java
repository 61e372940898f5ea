/*
 * Screen for choosing a device's alarm sound type (alarm, dog or custom) or its delay (5, 10, 20
 * or 30), depending on the "type" extra, with a press-and-hold recorder for the custom sound.
 * Holding the record image starts capture: AMR through MediaRecorder into a temp file, or any
 * other format through AudioCapturer on a worker thread. A Timer posts a tick to messageHandler
 * each second; capture stops on release or automatically at 16 ticks, and recordings of 3 ticks or
 * fewer are thrown away. Sending issues two cmd902 calls, first the alarm config XML and then the
 * audio payload, shows a progress dialog and arms a 10 s timeout. The broadcast receiver
 * registered in initContent matches replies by deviceId and closes the dialog with a result toast.
 */
package com.megvii.cubelive.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.MusicPlayer;
import com.megvii.cubelive.util.PcmPlayer;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.AudioCapturer;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.DateUtils;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.StoragePaths;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.model.xmlconfig.ALARM_AUDIO;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.view.RecordAudioView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmAudioSetActivity extends BaseActivity implements View.OnClickListener{
    private LinearLayout typeLayout;
    private LinearLayout delayLayout;
    private LinearLayout alarmTypeLayout;
    private LinearLayout dogTypeLayout;
    private LinearLayout customTypeLayout;
    private LinearLayout delay5Layout;
    private LinearLayout delay10Layout;
    private LinearLayout delay20Layout;
    private LinearLayout delay30Layout;

    private Button sendButton;
    private ImageView backButton;
    private TextView titleView;
    private Button listenButton;
    private ImageView recordImage;
    private RecordAudioView recordView;
    private LinearLayout customControlLayout;
    private ImageView alarmTypeIcon;
    private ImageView dogTypeIcon;
    private ImageView customTypeIcon;
    private ImageView delay5Icon;
    private ImageView delay10Icon;
    private ImageView delay20Icon;
    private ImageView delay30Icon;
    /**
     * Replaced in initContent by the "type" extra; a missing extra gives null, which sends initViews
     * and updateTypeSelection down the delay branch.
     */
    private String extraType = "type";
    /**
     * Current selection: a type name ("alarm", "dog", "custom") or a delay in seconds as a string;
     * handed back to the caller on exit.
     */
    private String typeValue = "";
    private String deviceId;
    private Dialog progressDialog;
    private ALARM_AUDIO alarmAudio;
    private File recordFile;
    private File recordDir;
    private MediaRecorder mediaRecorder;
    /**
     * "amr", in any letter case, selects the MediaRecorder path; every other value selects the
     * AudioCapturer path.
     */
    private String audioFormat = "";
    private AudioCapturer pcmRecorder;//用于录制PCM

    private byte[] emptyBytes = new byte[0];
    private short[] emptyShorts = new short[0];

    private Timer timer;
    /**
     * Count of one-second timer ticks for the current press; reset to 0 whenever a recording ends.
     */
    private int recordSeconds = 0;
    /**
     * Message code the timeout task uses to report that no reply arrived.
     */
    private static final int MSG_TIMEOUT = 0 ;
    private static final String DEVICE_CUSTOM_CMD = "PUT /System/DeviceCustomFunction";
    private static final String AUDIO_CONFIG_CMD = "PUT /System/AudioAlarmConfig";

    /**
     * Created on the UI thread with the activity, so the timer thread's ticks and the timeout are
     * handled where toasts and views can be touched.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMEOUT: {
                    ToastUtil.showToast(AlarmAudioSetActivity.this, getString(R.string.channel_request_timeout));
                    AppHelper.dismissDialog(progressDialog);
                    break;
                }
                case 1: {
                    recordSeconds++;
                    // First tick comes 1 s after the press, so the 16th tick at about 16 s ends
                    // capture; the isRecording check keeps a later release from stopping it a
                    // second time.
                    if (recordSeconds >= 16 && isRecording) {//录音达到16秒，计时器，动画，录制音频停止
                        stopRecord();
                        recordView.stopRecording();
                        timer.cancel();
                        recordSeconds = 0;
                        isRecording = false;
                    }
                    break;
                }
            }
        }
    };

    /**
     * Set on press, cleared on release or auto-stop; the touch listener's ACTION_UP branch acts
     * only while it is true.
     */
    private boolean isRecording = false;
    /**
     * Base path without extension; the listen button appends ".pcm".
     */
    private String pcmPath = "";

    /**
     * Starts capture for one press. AMR gets a fresh temp file and a new MediaRecorder configured
     * in the order MediaRecorder requires: source, format, encoder, output file, prepare, start.
     * Other formats get a timestamped path and an AudioCapturer.
     */
    private void startRecord(){
        if (audioFormat == null){
            return;
        }

        if (audioFormat.equalsIgnoreCase("amr")){
            createRecordFile();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setAudioEncodingBitRate(8);
            mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
            try {
                mediaRecorder.prepare();
            }catch (IOException e) {
                LogUtil.reportException(e);
            }
            mediaRecorder.start();
        }else{
            // The pattern yields a 14-digit timestamp, so each press gets a new file name down to
            // the second.
            String dateString = DateUtils.formatMillis(System.currentTimeMillis(), "yyyyMMddHHmmss");
            pcmPath = StoragePaths.getInstance().getAudioG711uDir() + "/" +dateString;
            pcmRecorder = new AudioCapturer();
            final AudioCapturer recorder = pcmRecorder;
            // Capture runs on its own thread so the UI thread is not held by startRecording.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    recorder.startRecording(pcmPath);
                }
            }).start();
        }
    }

    /**
     * Stops whatever startRecord started. For AMR the recorder is stopped only if the temp
     * file exists, then released and nulled so the next press builds a new one.
     */
    private void stopRecord() {
        if (!audioFormat.equalsIgnoreCase("amr")){
            pcmRecorder.stopRecording();
            return;
        }
        if (recordFile != null && recordFile.exists()) {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Press-and-hold gesture driving the recording, the animation in recordView and the tick
     * timer.
     */
    private class RecordTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    isRecording = true;
                    startRecord();
                    recordView.startRecording();
                    // A new Timer per press, since a cancelled java.util.Timer cannot schedule
                    // again.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 1;
                            messageHandler.sendMessage(message);
                        }
                    }, 1000, 1000);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Example: release after 3 ticks gives recordSeconds 3, which is ≤ 3, so the
                    // take is discarded; release after 4 ticks keeps it.
                    if (isRecording) {//录音时长不足3s,不允许发送
                        stopRecord();
                        recordView.stopRecording();
                        timer.cancel();
                        if (recordSeconds <= 3) {
                            recordView.reset();
                            ToastUtil.showToast(AlarmAudioSetActivity.this, getString(R.string.alarm_audio_tips2));
                            // With no file or path, the refused take is neither played nor sent.
                            recordFile = null;
                            pcmPath = "";
                        }
                        recordSeconds = 0;
                        isRecording = false;
                    }
                    break;
                }
                // Other actions, ACTION_CANCEL included, leave capture running until release or
                // the 16-tick stop.
                default:
                    break;
            }
            // Returning true consumes ACTION_DOWN, which Android requires before it delivers the
            // later ACTION_UP to this listener.
            return true;
        }
    }

    /**
     * Handles device replies to HTTP-style config commands. Replies for another device are
     * ignored; a non-success reply closes the dialog with an "unsupported" toast and parsing
     * continues. Only a ResponseStatus for AudioAlarmConfig closes the dialog with a success or
     * failure toast.
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP": {
                    String http = intent.getStringExtra("http");
                    String deviceId = intent.getStringExtra("deviceId");
                    if (deviceId != null && deviceId.equals(AlarmAudioSetActivity.this.deviceId)) {
                        if (!HttpResponseParser.isSuccessResponse(http)) {
                           AppHelper.dismissDialog(progressDialog);
                            ToastUtil.showToast(AlarmAudioSetActivity.this, getString(R.string.mirror_toast_unsupport));
                        }
                    }else{
                        return;
                    }
                    //获取到了Xml正文
                    String xml = HttpResponseParser.extractBody(http);
                    //判断设备返回的正文是否正确
                    String rootElement = HttpResponseParser.parseRootElementName(xml);//标签名称
                    // A body with no readable root tag ends handling here.
                    if (rootElement == null) {
                        return;
                    }
                    if(rootElement.contains("ResponseStatus")){
                        RESPONSESTATUS responseStatus = XmlConfigParser.parseResponseStatus(xml);
                        // Only the reply to the config command is handled; replies to the
                        // DeviceCustomFunction audio upload get no toast here.
                        if (responseStatus.requestURL.contains("/System/AudioAlarmConfig"))	//回复控制命令
                        {
                            AppHelper.dismissDialog(progressDialog);
                            // Status code "0" counts as success; any other value is reported as
                            // failure.
                            if ("0".equals(responseStatus.statusCode)) {
                                ToastUtil.showToast(AlarmAudioSetActivity.this, getString(R.string.device_liveview_modify_success));
                            }else{
                                ToastUtil.showToast(AlarmAudioSetActivity.this, getString(R.string.device_liveview_modify_fail));
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * The record image gets its touch listener in initViews, not here.
     */
    @Override
    public void initData() {
        alarmTypeLayout.setOnClickListener(this);
        dogTypeLayout.setOnClickListener(this);
        customTypeLayout.setOnClickListener(this);

        delay5Layout.setOnClickListener(this);
        delay10Layout.setOnClickListener(this);
        delay20Layout.setOnClickListener(this);
        delay30Layout.setOnClickListener(this);

        sendButton.setOnClickListener(this);

        backButton.setOnClickListener(this);
        listenButton.setOnClickListener(this);
    }

    /**
     * Relies on initContent having already set the layout and read the extras. Shows either the type
     * panel or the delay panel, marks the preselected value, and opens the recorder controls when
     * the preset type is "custom".
     */
    @Override
    public void initViews() {
        typeLayout = (LinearLayout) findViewById(R.id.alarm_audio_set_type);
        delayLayout = (LinearLayout) findViewById(R.id.alarm_audio_set_delay);
        alarmTypeLayout = (LinearLayout) findViewById(R.id.alarm_type_alarm);
        dogTypeLayout = (LinearLayout) findViewById(R.id.alarm_type_dog);
        customTypeLayout = (LinearLayout) findViewById(R.id.alarm_type_custom);
        delay5Layout = (LinearLayout) findViewById(R.id.alarm_delay_5);
        delay10Layout = (LinearLayout) findViewById(R.id.alarm_delay_10);
        delay20Layout = (LinearLayout) findViewById(R.id.alarm_delay_20);
        delay30Layout = (LinearLayout) findViewById(R.id.alarm_delay_30);
        customControlLayout = (LinearLayout) findViewById(R.id.alarm_custom_control);
        sendButton = (Button) findViewById(R.id.alarm_custom_send);
        backButton = (ImageView) findViewById(R.id.iv_left_back);
        backButton.setImageResource(R.drawable.top_back_left_selector);
        titleView = (TextView) findViewById(R.id.tv_top_title);
        listenButton = (Button) findViewById(R.id.alarm_custom_listen);

        recordImage = (ImageView) findViewById(R.id.alarm_audio_iv);
        recordView = (RecordAudioView) findViewById(R.id.alarm_audio_record_view);
        recordImage.setOnTouchListener(new RecordTouchListener());

        alarmTypeIcon = (ImageView) findViewById(R.id.alarm_type_alarm_iv);
        dogTypeIcon = (ImageView) findViewById(R.id.alarm_type_dog_iv);
        customTypeIcon = (ImageView) findViewById(R.id.alarm_type_custom_iv);
        delay5Icon = (ImageView) findViewById(R.id.alarm_delay_5_iv);
        delay10Icon = (ImageView) findViewById(R.id.alarm_delay_10_iv);
        delay20Icon = (ImageView) findViewById(R.id.alarm_delay_20_iv);
        delay30Icon = (ImageView) findViewById(R.id.alarm_delay_30_iv);

        if ("type".equals(extraType)) {
            titleView.setText(getString(R.string.audio_type));
            typeLayout.setVisibility(View.VISIBLE);
            updateTypeSelection(typeValue);

            if ("custom".equals(typeValue)) {
                customControlLayout.setVisibility(View.VISIBLE);
            }
        } else {
            titleView.setText(getString(R.string.audio_time));
            delayLayout.setVisibility(View.VISIBLE);
            updateTypeSelection(typeValue);
        }
        // Created only once; it cannot be cancelled by the user, so only a reply or the timeout
        // closes it.
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.CommonDialogStyle);
            progressDialog.setContentView(R.layout.dialog_layout);
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Reads the extras "type", "type_value", "did", "obj" (the ALARM_AUDIO being edited) and
     * "audio_format", then registers the reply receiver.
     */
    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_alarm_audio_set);

        extraType = getIntent().getStringExtra("type");
        typeValue = getIntent().getStringExtra("type_value");
        deviceId = getIntent().getStringExtra("did");
        alarmAudio = (ALARM_AUDIO) getIntent().getSerializableExtra("obj");
        audioFormat = getIntent().getStringExtra("audio_format");

        // This call only registers the receiver; the dialog is shown by the send
        // button.
        registerConfigReceiver();
    }

    /**
     * Type rows write alarmAudio.Type and delay rows write alarmAudio.Delay, so the XML built at
     * send time reflects the last choice.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_type_alarm: {
                updateTypeSelection("alarm");
                typeValue = "alarm";
                alarmAudio.Type = typeValue;
                customControlLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.alarm_type_dog: {
                updateTypeSelection("dog");
                typeValue = "dog";
                alarmAudio.Type = typeValue;
                customControlLayout.setVisibility(View.GONE);
                break;
            }
            // This row also reveals the recorder controls.
            case R.id.alarm_type_custom: {
                updateTypeSelection("custom");
                typeValue = "custom";
                alarmAudio.Type = typeValue;
                customControlLayout.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.alarm_delay_5: {
                typeValue = "5";
                updateTypeSelection("5");
                alarmAudio.Delay = typeValue;
                break;
            }
            case R.id.alarm_delay_10: {
                typeValue = "10";
                updateTypeSelection("10");
                alarmAudio.Delay = typeValue;
                break;
            }
            case R.id.alarm_delay_20: {
                typeValue = "20";
                updateTypeSelection("20");
                alarmAudio.Delay = typeValue;
                break;
            }
            case R.id.alarm_delay_30: {
                typeValue = "30";
                updateTypeSelection("30");
                alarmAudio.Delay = typeValue;
                break;
            }
            // Same result as the hardware back key: the caller receives the panel kind and the
            // chosen value with RESULT_OK.
            case R.id.iv_left_back: {
                Intent intent = new Intent();
                intent.putExtra("type", extraType);
                intent.putExtra("type_value", typeValue);
                setResult(RESULT_OK, intent);
                AlarmAudioSetActivity.this.finish();
                break;
            }
            case R.id.alarm_custom_listen: {
                // AMR playback needs a kept recording and nothing already playing; the completion
                // callback resets the player so the next tap can play again.
                if (audioFormat.equalsIgnoreCase("amr")){
                    if (recordFile == null) {
                        return;
                    }
                    if (MusicPlayer.isPlaying()) {
                        return;
                    }
                    MusicPlayer.play(this, recordFile.getAbsolutePath(), new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mMediaPlayer) {
                            MusicPlayer.reset();
                        }
                    });
                }else{
                    //播放pcm
                    PcmPlayer player = new PcmPlayer();
                    player.setPath(pcmPath + ".pcm");
                    player.play();
                }
                break;
            }
            case R.id.alarm_custom_send: {
                byte[] srcBytes;

                if (audioFormat.equalsIgnoreCase("amr")){
                    if (recordFile == null) {
                        return;
                    }
                    srcBytes = readFileBytes(recordFile);

                    // Limit is 1024 * 3 * 5 = 15360 bytes; a larger AMR file is refused with a
                    // toast.
                    if (srcBytes.length > 1024 * 3 * 5) {
                        ToastUtil.showToast(AlarmAudioSetActivity.this, getString(R.string.alarm_audio_too_large));
                        return;
                    }

                }else{
                    // Non-AMR sends read the G.711u file that the last take wrote beside pcmPath.
                    srcBytes =readFileBytes(new File(pcmPath + ".g711u"));

                    if (srcBytes == null || srcBytes.length == 0){
                        return;
                    }
                }
                // Dropping any pending timeout first means only the latest send's window counts;
                // two sends 4 s apart time out 10 s after the second.
                messageHandler.removeCallbacks(timeoutTask);
                //发送指令,再发送音频
                progressDialog.show();
                // If no reply closes the dialog within 10 000 ms, timeoutTask reports a timeout.
                messageHandler.postDelayed(timeoutTask, 10000);
                // The config XML goes first and the audio payload second, matching the order
                // stated in the comment above.
                DevicesManage.getInstance().cmd902(deviceId, AUDIO_CONFIG_CMD + "\r\n\r\n" + PutXMLString.getAudioXML(alarmAudio), "");
                DevicesManage.getInstance().cmd902(deviceId, buildCommandHeader(srcBytes), srcBytes);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 构建音频写入指令头
     */
    private String buildCommandHeader(byte[] originBytes) {
        // Payload-Length carries the byte count, e.g. 15000 bytes gives Payload-Length:"15000";
        // the blank line after Content: ends the header before the raw bytes passed alongside it.
        String command = DEVICE_CUSTOM_CMD + "\r\n\r\n" +
                "Main-Command:\"1\"\r\n" +
                "Assist-Command:\"1\"\r\n" +
                "Payload-Length:\"" + originBytes.length + "\"\r\n" +
                "Content:\r\n\r\n";
        return command;
    }

    /**
     * Registers for the config-reply broadcast; paired with the unregister in onDestroy.
     */
    private void registerConfigReceiver() {
        //注册广播接收者，监听设备配置回复
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        registerReceiver(responseReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is assigned at construction and registered in initContent, so this unregisters
        // the same receiver.
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
        }
    }

    /**
     * Picks the storage folder, external storage when mounted and the app cache otherwise, and
     * creates a uniquely named "recording…amr" temp file in it. If creation fails, the error is
     * logged and recordFile keeps its previous value.
     */
    private void createRecordFile() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            recordDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/megvii/audio/");
            recordDir.mkdirs();
        } else {
            recordDir = this.getCacheDir();
        }
        try {
            recordFile = File.createTempFile("recording", ".amr", recordDir);
        } catch (IOException e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * Runs on the UI thread through postDelayed; it reports a timeout only if the dialog is still
     * showing, that is, no reply has closed it.
     */
    private Runnable timeoutTask =new Runnable() {
        public void run() {
            if (progressDialog.isShowing()) {
                messageHandler.sendEmptyMessage(MSG_TIMEOUT);
            }
        }
    };

    /**
     * Reads the whole file in 1000-byte chunks into memory; an empty file gives an empty array,
     * and a failure to open or read is logged and gives null.
     */
    private byte[] readFileBytes(File file) {
        try {
            FileInputStream inputStream = new FileInputStream(file);//一次读取1000个字节
            int len;
            byte[] bytes = new byte[1000];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1000);
            while ((len = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);//根据读取的字节数，追加到出去流中
            }
            inputStream.close();
            outputStream.close();
            return outputStream.toByteArray();
        } catch (FileNotFoundException e) {
            LogUtil.reportException(e);
        } catch (IOException io) {
            LogUtil.reportException(io);
        }
        return null;
    }


    /**
     * The parameter shadows the field of the same name. Exactly one check icon in the active panel
     * is shown; an unrecognised value leaves all icons unchanged.
     */
    private void updateTypeSelection(String typeValue) {
        if ("type".equals(extraType)) {
            if ("alarm".equals(typeValue)) {
                alarmTypeIcon.setVisibility(View.VISIBLE);
                dogTypeIcon.setVisibility(View.GONE);
                customTypeIcon.setVisibility(View.GONE);
            } else if ("dog".equals(typeValue)) {
                alarmTypeIcon.setVisibility(View.GONE);
                dogTypeIcon.setVisibility(View.VISIBLE);
                customTypeIcon.setVisibility(View.GONE);
            } else if ("custom".equals(typeValue)) {
                alarmTypeIcon.setVisibility(View.GONE);
                dogTypeIcon.setVisibility(View.GONE);
                customTypeIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if ("5".equals(typeValue)) {
                delay5Icon.setVisibility(View.VISIBLE);
                delay10Icon.setVisibility(View.GONE);
                delay20Icon.setVisibility(View.GONE);
                delay30Icon.setVisibility(View.GONE);
            } else if ("10".equals(typeValue)) {
                delay5Icon.setVisibility(View.GONE);
                delay10Icon.setVisibility(View.VISIBLE);
                delay20Icon.setVisibility(View.GONE);
                delay30Icon.setVisibility(View.GONE);
            } else if ("20".equals(typeValue)) {
                delay5Icon.setVisibility(View.GONE);
                delay10Icon.setVisibility(View.GONE);
                delay20Icon.setVisibility(View.VISIBLE);
                delay30Icon.setVisibility(View.GONE);
            } else if ("30".equals(typeValue)) {
                delay5Icon.setVisibility(View.GONE);
                delay10Icon.setVisibility(View.GONE);
                delay20Icon.setVisibility(View.GONE);
                delay30Icon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets the same result as the on-screen back button before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("type", extraType);
            intent.putExtra("type_value", typeValue);
            setResult(RESULT_OK, intent);
            AlarmAudioSetActivity.this.finish();
        }
        // The key still goes to the superclass, including back after finish has been requested.
        return super.onKeyDown(keyCode, event);
    }
}
