/*
 * Drives a live-video screen with two flows. One is a popup with a digit keypad for entering a
 * pan-tilt preset number (1 to 256); the entered number is sent to the selected monitor as a set
 * or goto command, using a text request for IPC devices and DevicesManage.ptzPreset for others.
 * The other flow toggles recording of the selected monitor. Before it registers device callbacks
 * it clears digital zoom, PTZ mode and the control mode, then sends each audio and video frame to
 * an AVMediaPlayer handle that writes to a temporary video path. Both flows share selectedMonitor,
 * currentDevice, menuPopup, the two PTZ check boxes and the handler.
 */
package com.megvii.cubelive.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.widget.MonitorView;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.cubelive.util.StoragePaths;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.iot.AVMediaPlayer;
import com.megvii.iot.MyMediaFormat;
import java.util.ArrayList;

/**
 * Fragment that hosts the monitor view and acts as its own click listener and IAVListener. The
 * fields below are shared by the keypad popup and the recording toggle.
 */
public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    /**
     * Message code posted to the handler after a preset set or goto command has been issued.
     */
    private static final int UPDATE_SNAPTEXT = 130;

    private boolean isAutoPlay = true;
    private FrameLayout frameMonitorArea;//播放区域
    private MonitorView monitorView;
    private RelativeLayout contentLayout;

    /**
     * Builds the preset keypad popup each time it is called. All of its listeners share one local
     * StringBuffer, so the typed number lasts only as long as this popup. The layout variant and
     * the popup gravity both depend on isLandscape().
     */
    private void showPtzPositionDialog() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mLayout;
        if (isLandscape()) {
            mLayout = mInflater.inflate(R.layout.land_dialog_live_ptz_position, null);
        } else {
            mLayout = mInflater.inflate(R.layout.dialog_live_ptz_position, null);
        }

        final LinearLayout ll_set = (LinearLayout) mLayout.findViewById(R.id.ptz_pointer_set);
        final TextView tv_goto = (TextView) mLayout.findViewById(R.id.ptz_pointer_goto);
        RelativeLayout ll_delete = (RelativeLayout) mLayout.findViewById(R.id.live_ptz_dialog_delete);

        final LinearLayout ll_btn = (LinearLayout) mLayout.findViewById(R.id.ptz_pointer_layout);
        final TextView tv0 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_0);
        final TextView tv1 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_1);
        final TextView tv2 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_2);
        final TextView tv3 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_3);
        final TextView tv4 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_4);
        final TextView tv5 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_5);
        final TextView tv6 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_6);
        final TextView tv7 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_7);
        final TextView tv8 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_8);
        final TextView tv9 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_9);
        final TextView tv_faker = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_faker);
        final EditText et = (EditText) mLayout.findViewById(R.id.ptz_pointer_et);
        // Holds the digits typed so far. Every digit handler keeps its parsed value at or below
        // 256, and it is mirrored into the EditText after every change.
        final StringBuffer mSb = new StringBuffer();
        //虚拟键盘
        final LinearLayout ll = (LinearLayout) mLayout.findViewById(R.id.ll);
        final LinearLayout ll_top = (LinearLayout) mLayout.findViewById(R.id.ll_top);

        // Stores the current camera position under the typed preset number. An empty buffer and
        // the value 0 are both rejected with the same toast, so valid input is 1 to 256.
        ll_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSb.toString().length() == 0) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset));
                    return;
                }
                if (Integer.parseInt(mSb.toString()) == 0) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset));
                    return;
                }
                // Presets are one-based in the UI and zero-based on the wire, and channels are
                // zero-based locally but one-based in the path. Example: channel 0 with typed "5"
                // gives "PUT /PTZ/1/Presets/Set" with Param1=4. Non-IPC devices receive the same
                // numbers as strings through ptzPreset with the "set" action.
                if (currentDevice.isIPC()) {
                    String cmd = "PUT /PTZ/" + (selectedMonitor.getChannel() + 1) + "/Presets/Set\r\n\r\nParam1=" + (Integer.parseInt(mSb.toString()) - 1);
                    DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), cmd, "PUT /PTZ/1/Presets/Set");
                } else {
                    DevicesManage.getInstance().ptzPreset(selectedMonitor.getDid(), "" + (selectedMonitor.getChannel() + 1), "set", "" + (Integer.parseInt(mSb.toString()) - 1));
                }
                handler.sendEmptyMessage(UPDATE_SNAPTEXT);
            }
        });
        // Same validation and numbering as the set handler. The only difference is the "Goto" path
        // or the "goto" action, which moves the camera to the stored preset.
        tv_goto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSb.toString().length() == 0) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset));
                    return;
                }
                if (Integer.parseInt(mSb.toString()) == 0) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset));
                    return;
                }
                if (currentDevice.isIPC()) {
                    String cmd = "PUT /PTZ/" + (selectedMonitor.getChannel() + 1) + "/Presets/Goto\r\n\r\nParam1=" + (Integer.parseInt(mSb.toString()) - 1);
                    DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), cmd, "PUT /PTZ/1/Presets/Goto");
                } else {
                    DevicesManage.getInstance().ptzPreset(selectedMonitor.getDid(), "" + (selectedMonitor.getChannel() + 1), "goto", "" + (Integer.parseInt(mSb.toString()) - 1));
                }

                handler.sendEmptyMessage(UPDATE_SNAPTEXT);
            }
        });
        // Backspace removes only the last digit and does nothing on an empty buffer. The cursor is
        // kept at the end of the text.
        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSb.toString().length() > 0) {
                    mSb.deleteCharAt(mSb.length() - 1);
                    et.setText(mSb.toString());
                    et.setSelection(mSb.length());
                }
            }
        });
        // Each digit key appends its digit, then parses the whole buffer and removes the digit
        // again if the value exceeds 256. Example: "25" plus 7 gives 257, so a toast is shown and
        // the buffer returns to "25", while "25" plus 6 gives 256 and is kept.
        tv0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("0");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        // Same append, limit and undo rule as the 0 key, with digit 1.
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("1");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("2");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        // Same rule with digit 3; the checks before and after the append never differ between
        // keys.
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("3");

                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        tv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("4");

                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        tv5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("5");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        tv6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("6");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });

        tv7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("7");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        tv8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("8");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        tv9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("9");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil2.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });

        // A click handler, even an empty one, makes the view clickable, so taps on it are consumed
        // by this view instead of reaching the views beneath it.
        tv_faker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The popup is focusable so it takes input while shown. It is centred over the monitor
        // area in landscape and anchored to the bottom in portrait.
        menuPopup = new PopupWindow(mLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        menuPopup.setFocusable(true);
        if (isLandscape()) {
            menuPopup.showAtLocation(frameMonitorArea, Gravity.CENTER, 0, 0);
        } else {
            menuPopup.showAtLocation(frameMonitorArea, Gravity.BOTTOM, 0, 0);
        }
        // In portrait only, ll_top gets an initial bottom margin from dimen x71. The focus
        // listener below replaces this margin later.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (!isLandscape()) {
            lp.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.x71));
            ll_top.setLayoutParams(lp);
        }

        disableSoftInput(et);
        // When the EditText gains focus, the keypad layout ll becomes visible. In portrait,
        // ll_top's bottom margin switches to dimen device_iv_margin_right so the top row sits
        // correctly above the keypad.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ll.setVisibility(View.VISIBLE);
                    if (!isLandscape()) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.device_iv_margin_right));
                        ll_top.setLayoutParams(lp);
                    }
                }
            }
        });
        // Tapping the button row only dismisses the popup; the dismiss listener does the cleanup.
        ll_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuPopup.dismiss();
            }
        });

        // Runs on every dismissal, however it happens. It restores full window opacity, clears
        // menuPopup so a new popup can be built, unchecks both PTZ boxes and reselects tab 4 with
        // the tab selector for the current orientation.
        menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp6 = getActivity().getWindow().getAttributes();
                lp6.alpha = 1.0f;
                getActivity().getWindow().setAttributes(lp6);
                menuPopup = null;
                checkPtzPanel.setSelected(false);
                checkPtzZoom.setSelected(false);
                if (isLandscape()) {
                    selectTab2(4);
                } else {
                    selectTab(4);
                }
            }
        });
    }

    private enum SplitMode {ONE, FOUR, NINE, HEX}

    private boolean isPaused = false;

    private TextView titleText;
    private TextView frameRateText;
    private LinearLayout bottomRow;
    private TextView statusText;

    private boolean allowPortrait = true;
    /**
     * Set while PTZ control is active; startRecord clears it and hides the tab panels before
     * recording begins.
     */
    private boolean isPtzActive = false;           //是否在点击云台
    private int currentPage = 0;

    /**
     * Despite its name, startRecord fills this with the path from MediaManager.buildVideoPath.
     * onVideoInit logs it, and the snapshot bitmap is saved under it.
     */
    private String pendingDeviceId;                                            //录制相关
    /**
     * AVMediaPlayer handle used by every recording callback. startRecord resets it to -1 before
     * registering the callbacks, so callbacks use whatever value it holds when they fire.
     */
    private long playerHandle = -1L;                                           //录制相关
    /**
     * Guards onVideoInit so the player is set up only once per recording session.
     */
    private boolean isRecording2 = false;
    /**
     * startRecord forces this back to 20 and refreshes the layout when it holds any other value.
     */
    private int controlMode = 20; //控制模式
    /**
     * True while a recording session is active; it decides whether startRecord stops or starts.
     */
    private boolean isRecording3 = false;                                           //记录录像状态
    private boolean isDigitalZoom = false;//记录数字放大状态
    private CheckBox checkPtzPanel;
    private CheckBox checkPtzZoom;
    private PopupWindow menuPopup;
    private ArrayList<MonitorInfo> allMonitors;
    private ArrayList<MonitorInfo> pendingMonitors;

    private MonitorInfo selectedMonitor;                        //选中的
    private DeviceInfo currentDevice;                       //当前设备

    private boolean isAudioDecoding = false;

    // Toggles recording of the selected monitor
    private void startRecord() {
        // Does nothing when the monitor has no DeviceInfo. When the channel is not yet in use, it
        // only shows a loading toast, so recording can start only on a live channel.
        DeviceInfo deviceInfo = selectedMonitor.getDeviceInfo();
        if (deviceInfo == null) {
            return;
        }
        if (!deviceInfo.isChannelUsed(selectedMonitor.getChannel())) {
            ToastUtil2.showToast(activity, getString(R.string.device_liveview_loading));
            return;
        }
        // Digital zoom is switched off first: the monitor's zoom support flag, the panel selection
        // and the title are all reset.
        if (isDigitalZoom) {
            selectedMonitor.monitor.support_zoom = false;
            setPanelOneSelected(false);
            isDigitalZoom = false;
            titleText.setText(R.string.device_liveview);
        }
        if (controlMode != 20) {
            controlMode = 20;
            updateLayoutForMode();
        }

        // Leaving PTZ mode clears the monitor's PTZ capability flag. The panel set that gets
        // hidden depends on orientation.
        if (isPtzActive) {
            selectedMonitor.monitor.isPTZCap = false;
            if (isLandscape()) {
                hideSubTabPanels();
            } else {
                hideTabPanels();
            }
            isPtzActive = false;
        }
        // Toggle branch. Since isRecording3 is true here, stopRecording always receives false, and
        // stopPlayback runs before it.
        if (isRecording3) {
            stopPlayback();
            stopRecording(!isRecording3);
        } else {
            // State is marked as recording before any device callback arrives. The overlay at the
            // monitor's position is shown using view id 18000.
            setRecordingState(true);
            isRecording3 = true;
            monitorView.setViewVisibility(18000, View.VISIBLE, selectedMonitor.getPosition());
            selectedMonitor.setRecording(true);


            pendingDeviceId = MediaManager.buildVideoPath(selectedMonitor.getDid(), selectedMonitor.getChannel(), selectedMonitor.getNickName());
            // Both are reset before registering, so a new session always sets up a fresh player in
            // its first onVideoInit.
            isRecording2 = false;
            playerHandle = -1L;
            // The device pushes encoded frames through this listener. Audio and video are
            // forwarded to the player as stream 0 and stream 1, and the player writes them to the
            // temporary video path.
            DevicesManage.getInstance().startRecordByCallback(selectedMonitor.getDid(), selectedMonitor.getChannel(), new OnRecordingListener() {
                @Override
                public void onAudioCallback(int codec_id, int audiochanel, int simple_rate, int raw_bits, String frameinfo, byte buffData[],
                                            int dataSize, long microsecond) {
                    // A reported channel count of 0 is treated as mono, so the audio format always
                    // has at least one channel.
                    int numChannels = audiochanel;
                    if (audiochanel == 0) {
                        numChannels = 1;
                    }
                    String log = " \n======== onAudioCallback start ======== \n";
                    log += "did:" + selectedMonitor.getDid() + "\n";
                    log += "channel:" + selectedMonitor.getChannel() + "\n";
                    log += "code_id:" + codec_id + "\n";
                    log += "audiochanel:" + audiochanel + "\n";
                    log += "sample_rate:" + simple_rate + "\n";
                    log += "raw_bits:" + raw_bits + "\n";
                    log += "frameInfo:" + frameinfo + "\n";
                    log += "buffData.size:" + buffData.length + "\n";
                    log += "dataSize:" + dataSize + "\n";
                    log += "microsecond:" + microsecond + "\n======== onAudioCallback end ========";
                    LogUtil.logDebug("vcLog_ffmpeg_", log);
                    // The audio format is rebuilt and re-sent on every audio frame, before the
                    // frame data itself. The codec id is mapped to a MIME type by MyMediaFormat.
                    MediaFormat inputFormat = MediaFormat.createAudioFormat(MyMediaFormat.getMimeById(codec_id), simple_rate, numChannels);
                    AVMediaPlayer.USInputMediaFormat(playerHandle, inputFormat);
                    AVMediaPlayer.USInputData(playerHandle, 0, buffData, microsecond, 0);
                }

                @Override
                public void onAudioInit(int codec_id, int audiochanel, int simple_rate, int raw_bits) {
                    // Same zero-to-mono rule as the audio frame callback. Only the format is sent
                    // here, without any data.
                    int numChannels = audiochanel;
                    if (audiochanel == 0) {
                        numChannels = 1;
                    }
                    String log = " \n======== onAudioInit start ======== \n";
                    log += "did:" + selectedMonitor.getDid() + "\n";
                    log += "channel:" + selectedMonitor.getChannel() + "\n";
                    log += "code_id:" + codec_id + "\n";
                    log += "audiochanel:" + audiochanel + "\n";
                    log += "sample_rate:" + simple_rate + "\n";
                    log += "raw_bits:" + raw_bits + "\n======== onAudioInit end ========";
                    LogUtil.logDebug("vcLog_ffmpeg_", log);
                    MediaFormat inputFormat = MediaFormat.createAudioFormat(MyMediaFormat.getMimeById(codec_id), simple_rate, numChannels);
                    AVMediaPlayer.USInputMediaFormat(playerHandle, inputFormat);
                }

                @Override
                public void onVideoCallback(int codec_id, int frame_type, long microsecond, int width, int height, byte buffData[],
                                            int dataSize, int frameNo, String frameinfo) {
                    String log = " \n======== onVideoCallback start ======== \n";
                    log += "did:" + selectedMonitor.getDid() + "\n";
                    log += "channel:" + selectedMonitor.getChannel() + "\n";
                    log += "code_id:" + codec_id + "\n";
                    log += "frameType:" + frame_type + "\n";
                    log += "microsecond:" + microsecond + "\n";
                    log += "width:" + width + "\n";
                    log += "height:" + height + "\n";
                    log += "buffData.size:" + buffData.length + "\n";
                    log += "dataSize:" + dataSize + "\n";
                    log += "frameNo:" + frameNo + "\n";
                    log += "frameinfo:" + frameinfo + "\n======== onVideoCallback end ========";
                    LogUtil.logDebug("vcLog_ffmpeg_", log);
                    // Only frame_type 1 counts as a key frame. The video format goes to the player
                    // only with key frames, and the key frame flag passed with the data is 1 or 0
                    // to match.
                    boolean isKeyframe = frame_type == 1;
                    MediaFormat inputFormat = MediaFormat.createVideoFormat(MyMediaFormat.getMimeById(codec_id), width, height);
                    if (isKeyframe) {
                        AVMediaPlayer.USInputMediaFormat(playerHandle, inputFormat);
                    }
                    AVMediaPlayer.USInputData(playerHandle, 1, buffData, microsecond, isKeyframe ? 1 : 0);
                }

                @Override
                public void onVideoInit(int codec_id, int width, int height) {
                    String log = " \n======== onVideoInit start ======== \n";
                    log += "did:" + selectedMonitor.getDid() + "\n";
                    log += "channel:" + selectedMonitor.getChannel() + "\n";
                    log += "code_id:" + codec_id + "\n";
                    log += "width:" + width + "\n";
                    log += "height:" + height + "\n";
                    log += "recordFileName:" + pendingDeviceId + "\n";
                    log += "tmpFilePath:" + StoragePaths.getInstance().getTempVideoPath() + "\n======== onVideoInit end ========";
                    LogUtil.logDebug("vcLog_ffmpeg_", log);
                    // Later init callbacks in the same session return after logging, so the player
                    // is configured and recording starts only once.
                    if (isRecording2) {
                        return;
                    }
                    isRecording2 = true;
                    // Order matters: the player is initialised, user-stream playback is started
                    // and OptCtrl 101 and 102 are applied before StartRecord. The video format
                    // follows only after StartRecord.
                    initMediaPlayer();
                    AVMediaPlayer.Log(null, "onVideoInit", 1, pendingDeviceId);
                    AVMediaPlayer.PlayUserStream(playerHandle, 1, null);
                    AVMediaPlayer.OptCtrl(playerHandle, 101, 0, null);
                    AVMediaPlayer.OptCtrl(playerHandle, 102, 0, null);
                    AVMediaPlayer.StartRecord(playerHandle, StoragePaths.getInstance().getTempVideoPath(), null);
                    MediaFormat inputFormat = MediaFormat.createVideoFormat(MyMediaFormat.getMimeById(codec_id), width, height);
                    AVMediaPlayer.USInputMediaFormat(playerHandle, inputFormat);
                }
            });
            // The force-key-frame request asks the device for a fresh key frame so the recording
            // can begin promptly. Devices whose id starts with this prefix use P2PNewDevProtocol;
            // all others get a text command.
            if (selectedMonitor.getDid().startsWith("p6s---")) {
                P2PNewDevProtocol.getInstance().remoteForceIFrame(selectedMonitor.getDid(), selectedMonitor.getChannel());
            } else {
                // The channel in the path is one-based, while the tag uses the raw channel.
                // Example: channel 0 gives "PUT /System/1/RemoteForceIFrame" with the tag
                // "RemoteForceIFrame0".
                String mCmd = String.format("PUT /System/%d/RemoteForceIFrame", Integer.valueOf(selectedMonitor.getChannel() + 1));
                DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), mCmd, "RemoteForceIFrame" + selectedMonitor.getChannel());
            }

            // The last decoded YUV frame held by the monitor is converted to a bitmap and saved
            // under the recording path. When no bitmap can be produced, nothing is saved.
            Monitor monitor = selectedMonitor.monitor;
            Bitmap bitmap = Monitor.convertBitmap(monitor.m_yuvDatas, monitor.m_width, monitor.m_height);
            if (bitmap != null) {
                saveBitmapToFile(bitmap, pendingDeviceId);
            }

        }
    }
}
