/*
 * Shows and edits one device taken from the shared FList at the "position" extra, and queries its
 * live settings. initViews binds the views, then initData fills them from the DeviceInfo, sends
 * queries through DevicesManage (text commands via cmd902 and typed getters) and registers
 * netStatusReceiver. Replies arrive either as broadcasts in netStatusReceiver or as RecvCmdBean
 * objects in onCmdReceived, and both are ignored while isReceiverEnabled is false. Edits are
 * written either locally (FList plus DatabaseHelper) or to the server through EditDeviceTask, and
 * the caller learns the outcome from the result code. Firmware upgrade is a chain: fetch the
 * upgrade host over HTTP, PUT it to the device, request the firmware list on status "0", then open
 * UpdateActivity.
 */
package com.megvii.cubelive.activity;

import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.network.http.HttpCallback;
import com.megvii.cubelive.network.http.HttpPostTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.core.global.CmdBean.CmdResult;
import com.welteren.gcd10000.core.global.CmdBean.DeviceInfoIpc;
import com.welteren.gcd10000.core.global.CmdBean.DeviceInfoV2;
import com.welteren.gcd10000.core.global.CmdBean.DeviceInfo_200;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.RecvCmdBean;
import com.welteren.gcd10000.global.FList;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.db.DatabaseHelper;
import com.megvii.cubelive.fragment.DeviceFragment;
import com.megvii.cubelive.fragment.DeviceHVRFragment;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.ALARM_AUDIO;
import com.megvii.cubelive.model.xmlconfig.DEVICECAP;
import com.megvii.cubelive.model.xmlconfig.DISK;
import com.megvii.cubelive.model.xmlconfig.EMAIL;
import com.megvii.cubelive.model.xmlconfig.FTP;
import com.megvii.cubelive.model.xmlconfig.IRCUT;
import com.megvii.cubelive.model.xmlconfig.MOVE;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.model.xmlconfig.TIME;
import com.megvii.cubelive.model.xmlconfig.UPDATE_FIRMWARE;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.HttpHelper;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.JsonFieldParser;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.WifiUtils;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.push.PushSubscribeHelper;
import com.megvii.cubelive.common.task.PushTask.PushTaskCallback;
import com.megvii.cubelive.view.SwitchView;
import com.tencent.bugly.Bugly;
import com.velleno.pushcore.PushManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that every clickable row registered in initData is routed
 * through the one onClick switch. initContent, initViews, initData and onCmdReceived override
 * inherited hooks, and the code here fills them in that order of use: layout, views, data, then
 * device replies.
 */
public class DevicevEditActivity extends BaseActivity implements View.OnClickListener  {
	private static final String TAG = "DevicevEditActivity";
	private TextView titleView;
	private TextView deleteView;
	private ImageView leftBackView;
	private ImageView rightBackView;
	private Button cloudButton;
	private LinearLayout pushLayout;
	private SwitchView pushSwitch;
	/**
	 * Local copy of the push-subscription state. It is seeded from UserPreferences under the key
	 * DID + "str_data_dev_push_info:" and changed by setPushSubscribed before any server answer.
	 * It is flipped back on failure paths: handler message 1001, a failed cmd 21 reply, or a
	 * second subscribe error.
	 */
	private boolean isPushSubscribed = false;
	private EditText modelEdit;
	private EditText diskEdit;
	private EditText uidEdit;
	private EditText userNameEdit;
	private EditText versionEdit;
	private EditText securityCodeEdit;
	private EditText algorithmVersionEdit;
	private TextView nickNameView;
	private LinearLayout channelManagerLayout;

	/**
	 * Both come from intent extras in initData. channelCount is forwarded to ChannelsManager as a
	 * string. channelConnected is a status code shown once by showDeviceStatus before any live
	 * status arrives.
	 */
	private int channelCount;
	private int channelConnected;

	private TextView deviceStatusView;

	private LinearLayout zwp2pLayout;
	private LinearLayout protocolLayout;

	private LinearLayout statusLayout;
	private LinearLayout timeLayout;    // 校时
	private LinearLayout securityLayout;
	private LinearLayout mirrorLayout;
	private LinearLayout ircutLayout;
	private LinearLayout infoSettingLayout;
	private LinearLayout deviceInfoLayout;
	private LinearLayout osdLayout;
	private LinearLayout streamLayout;
	private LinearLayout sdcardLayout;
	private LinearLayout sdcardSettingLayout;
	private LinearLayout recordLayout;
	private LinearLayout emailLayout;
	private LinearLayout ftpLayout;
	private LinearLayout motionLayout;     //motion detection侦测

	private LinearLayout wifiConfigLayout;


	private LinearLayout networkLayout;
	private TextView ircutModeView;
	private TextView mirrorModeView;
	private TextView alarmAudioView;
	private TextView timeView;
	private TextView infoVersionView;

	private LinearLayout updateLayout;
	private LinearLayout audioLayout;
	private LinearLayout imageLayout;

	private LinearLayout mosaicLayout;
    private LinearLayout alarmAudioLayout;

    private TextView wifiModeView;

    private TextView sdcardView;
    private TextView emailView;
    private TextView ftpView;
    private TextView motionView;
	private TextView updateIndicatorView;

	private DeviceInfo deviceInfo;
    private LinearLayout networkInfoLayout;

	/**
	 * Request codes for startActivityForResult. On return, onActivityResult mostly re-queries the
	 * matching setting from the device. The password screen uses the literal 200 instead of a
	 * constant.
	 */
	private static final int REQUEST_AP_SETTINGS = 893;
	private static final int REQUEST_TIME = 894;
	private static final int REQUEST_MIRROR = 895;
	private static final int REQUEST_IRCUT = 896;
	private static final int REQUEST_EMAIL = 902;
	private static final int REQUEST_FTP = 903;
	private static final int REQUEST_MOVE = 904;
	private static final int REQUEST_ALARM_AUDIO = 905;
	private static final int REQUEST_MODIFY_NAME = 100;
	/**
	 * This is a handler message code, not a request code. It is posted 10 seconds after a loading
	 * or update dialog is shown and dismisses whichever dialog is still up.
	 */
	private static final int MSG_DIALOG_TIMEOUT = 120;
	/**
	 * Commands sent through cmd902. Replies are dispatched in onCmdReceived by testing whether the
	 * root element name of the reply body contains one of the *_TAG strings, so the tags must
	 * match the device's element names exactly as written.
	 */
	private static final String CMD_GET_IRCUT = "GET /Images/1/IrCutFilter";
	private static final String IRCUT_TAG = "IrCutFillter";
	private static final String CMD_GET_EMAIL = "GET /Network/Email";
	private static final String EMAIL_TAG = "EMail";
	private static final String CMD_GET_FTP = "GET /Network/FTP";
	private static final String FTP_TAG = "FTP";
	private static final String CMD_GET_MOTION = "GET /Pictures/1/Motion";
	private static final String MOTION_TAG = "Motion";
	private static final String CMD_GET_DEVICE_CAP = "GET /System/DeviceCap";
	private static final String DEVICE_TAG = "Device";
	private static final String DEVICE_CAP_PATH = "/System/DeviceCap";
	private static final String CMD_PUT_CLOUD_UPGRADE_SERVER = "PUT /System/CloudUpgradeServerInfo";
	private static final String CLOUD_UPGRADE_SERVER_PATH = "/System/CloudUpgradeServerInfo";
	private static final String CMD_GET_FIRMWARE_LIST_PREFIX = "GET /System/CloudUpgradeFirmwareList?VersionType=";
	private static final String FIRMWARE_LIST_PATH = "/System/CloudUpgradeFirmwareList";
	private static final String FIRMWARE_LIST_TAG = "FirmwareList";
	private static final String CMD_GET_TIME = "GET /System/Time";
	private static final String TIME_TAG = "Time";
	private static final String CMD_GET_AUDIO_ALARM = "GET /System/AudioAlarmConfig";
	private static final String CMD_GET_DISK = "GET /Disk";

	/**
	 * sendStatusBroadcast sends the first action with a "DID" extra. The reply action carries an
	 * int "status" extra and is handled in netStatusReceiver, which dismisses the loading dialog
	 * and may reveal the IPC or HVR settings.
	 */
	public static final String ACTION_UPDATE_DEVICE_STATUS = "DevicevEditActivity_UPDATE_DEVICE_STATUS_SUCCESS";
	public static final String ACTION_RET_UPDATE_DEVICE_STATUS = "DeviceFragment_RET_UPDATE_DEVICE_STATUS_SUCCESS";

	private SharedPreferences preferences;
	/**
	 * Read once in initViews from the default preference "isLogin". It decides whether edits to
	 * cloud-listed devices go to the server, and whether the local-to-cloud button can appear.
	 */
	private boolean isLoggedIn = false;

    private EditText ipEdit;
    private EditText portEdit;

    private ImageView ipQrView;
    private ImageView didQrView;
    private TextView didView;

	private LinearLayout hvrLayout;
	private LinearLayout ipcLayout;

	private DeviceHVRFragment hvrFragment;

	/**
	 * Set true when a single-channel device is found online. It is forwarded as the "ipc" extra to
	 * the device-info screen.
	 */
	private boolean isIpc = false;

	private LinearLayout bottomLayout;

	private LinearLayout deviceInfoContainer;

	private FrameLayout algorithmLayout;

    private LinearLayout deviceNameLayout;
    private LinearLayout passwordLayout;
	private Dialog updateDialog;

	/**
	 * Returned with a "DID" extra after a successful edit. Deletion returns 200 with a "position"
	 * extra, and leaving without saving returns RESULT_CANCELED.
	 */
	public static final int RESULT_DEVICE_EDITED = 10008; //设备编辑结果

	/**
	 * Handles every action added in registerStatusReceiver. The early isReceiverEnabled check
	 * drops replies while a sub-settings screen owns the device conversation or the activity is
	 * paused.
	 */
	BroadcastReceiver netStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String result = intent.getStringExtra("result");
			if (!isReceiverEnabled) {
				return;
			}
			if (action.equals("com.welteren.gcd10000.RET_DEVICEINFO")) {

			} else if (action.equals(ACTION_RET_UPDATE_DEVICE_STATUS)) {
				// A missing extra reads as -1 and is ignored, so the loading dialog then stays up
				// until the MSG_DIALOG_TIMEOUT message closes it.
				int status = intent.getIntExtra("status", -1);
				if (status != -1) {
					AppHelper.dismissDialog(loadingDialog);
					showDeviceStatus(status);
					// Status 1 is the online case. It refreshes device info and the channel list.
					// What is revealed next depends on protocolType and the channel count.
					if (status == 1) {  // 在线
						DevicesManage.getInstance().getDeviceInfo(deviceInfo.getDid());
						requestChannelList();
						Toast.makeText(DevicevEditActivity.this, getString(R.string.get_device_status), Toast.LENGTH_LONG).show();
						// For protocolType 0, a single-channel device gets alarm-audio, motion,
						// email and FTP queries. Its IPC rows are shown, and the mirror mode and
						// capability set are fetched. An AP device additionally gets the Wi-Fi row
						// and a netcard query.
						if (deviceInfo.protocolType == 0) {
							if (deviceInfo.getChannelSize() == 1) {
								DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_AUDIO_ALARM, "");
								DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_MOTION, "");
								DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_EMAIL, "");
								DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_FTP, "");
								ipcLayout.setVisibility(View.VISIBLE);
								timeLayout.setVisibility(View.VISIBLE);
								infoSettingLayout.setVisibility(View.VISIBLE);
								deviceInfoLayout.setVisibility(View.VISIBLE);
								alarmAudioLayout.setVisibility(View.VISIBLE);
								mosaicLayout.setVisibility(View.VISIBLE);
								isIpc = true;

								if (deviceInfo.isAPDevice) {
									wifiConfigLayout.setVisibility(View.VISIBLE);
									DevicesManage.getInstance().getNetcardInfo(deviceInfo.getDid());
								}

								DevicesManage.getInstance().getMirrorMode(deviceInfo.getDid(), "0");

								DevicesManage.getInstance().getDeviceCap(deviceInfo.getDid());
							}
						} else {
							// For other protocols, the stored status must also be 1. A status of 1
							// in the broadcast alone is not enough here.
							if (deviceInfo.getChannelSize() == 1 && deviceInfo.getStatus() == 1) {
								DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_AUDIO_ALARM, "");
								DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_MOTION, "");
								DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_EMAIL, "");
								DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_FTP, "");
								ipcLayout.setVisibility(View.VISIBLE);
								infoSettingLayout.setVisibility(View.VISIBLE);
								deviceInfoLayout.setVisibility(View.VISIBLE);
								timeLayout.setVisibility(View.VISIBLE);
								isIpc = true;
							}

							// The hvrFragment null test means repeated online broadcasts add the
							// multi-channel fragment only once. It also registers
							// frontListReceiver only once, so onDestroy's single unregister
							// matches.
							if (deviceInfo.getChannelSize() > 1 && deviceInfo.getStatus() == 1 && hvrFragment == null) {
								FragmentTransaction transaction = DevicevEditActivity.this.getSupportFragmentManager().beginTransaction();
								hvrFragment = new DeviceHVRFragment(DevicevEditActivity.this);
								hvrFragment.setDeviceIndex(devicePosition);
								transaction.add(R.id.dev_edit_hvr_layout, hvrFragment);
								transaction.commit();

								hvrLayout.setVisibility(View.VISIBLE);
								registerFrontListReceiver();
								requestChannelList();
							}
						}
					}
				}
			} else if (action.equals("com.welteren.gcd10000.RET_GET_MIRROR_MODE")) {
				// Maps the device's mirror mode string to a label. Any other value, or a result
				// other than "ok", leaves the previous text in place.
				if ("ok".equals(result)) {
					String mode = intent.getStringExtra("mode");
					if ("up-down".equals(mode)) {
						mirrorModeView.setText(getString(R.string.dev_mirror_mode_up_down));
					} else if ("left-right".equals(mode)) {
						mirrorModeView.setText(getString(R.string.dev_mirror_mode_left_right));
					} else if ("center".equals(mode)) {
						mirrorModeView.setText(getString(R.string.dev_mirror_mode_center));
					}
				}
			} else if (action.equals("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP")) {
				if (!isReceiverEnabled) {
					return;
				}
				String http = intent.getStringExtra("http");
				String deviceId = intent.getStringExtra("deviceId");
				// Only replies for this device's DID with a success status and a parsable root
				// element get as far as the log line. Nothing is shown from this reply.
				if (null == deviceId || !deviceId.equals(deviceInfo.getDid())) {
					return;
				}
				if (! HttpResponseParser.isSuccessResponse(http)) {
					return;
				}
				String body = HttpResponseParser.extractBody(http);
				String rootName = HttpResponseParser.parseRootElementName(body);
				if (rootName == null) {
					return;
				}
				LogUtil.logError("dev_edit", http);
			} else if (action.equals("SET_APDEVICE_SUCCESS")) {
				DevicevEditActivity.this.finish();
			} else if (action.equals("com.welteren.gcd10000.RET_DEVICECAP")) {
				String did = intent.getStringExtra("DID");
				if (deviceInfo == null || !did.equals(deviceInfo.getDid()) ) {
					return;
				}

				// An "sd" extra of "yes" reveals the SD-card, record and snapshot rows. It then
				// asks for SD-card info, whose answer comes back as RET_GET_SDCARD_INFO below.
				String sd = intent.getStringExtra("sd");
				if ("yes".equals(sd)) {
					sdcardSettingLayout.setVisibility(View.VISIBLE);
					recordLayout.setVisibility(View.VISIBLE);
					sdcardLayout.setVisibility(View.VISIBLE);

					DevicesManage.getInstance().getSDcardInfo(deviceInfo.getDid());
				}
			} else if (action.equals("com.welteren.gcd10000.RET_GET_NETWORK_INFO")) { // 获取网络信息
				if("ok".equals(result)) {
					String apMode = intent.getStringExtra("apMode");
					if (apMode.equals("AP")) {
						wifiModeView.setText(getString(R.string.wifi_type_ap));
					} else if(apMode.equals("unknown")) {
						wifiModeView.setText(getText(R.string.dev_ap_unknown));
					} else {
						wifiModeView.setText(getString(R.string.wifi_type_sta));
					}
				}
			} else if (action.equals("com.welteren.gcd10000.RET_GET_SDCARD_INFO")) {
				if("ok".equals(intent.getStringExtra("result"))) {
					// The sizes arrive as numeric strings and are divided by 1024 squared, then
					// rounded half-up to two decimals. For example, a "total" of "31457280"
					// becomes 30.0, and with "available" "15728640" the text reads "15.0 / 30.0
					// G". A non-numeric extra throws NumberFormatException out of onReceive.
					double total = Double.parseDouble(intent.getStringExtra("total"))/(1024*1024);
					BigDecimal b1 = new BigDecimal(total);
					total = b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

					double available = Double.parseDouble(intent.getStringExtra("available"))/(1024*1024);
					BigDecimal b2 = new BigDecimal(available);
					available = b2.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

					sdcardView.setText(available + " / "+total + " G");
				}
			} else if (action.equals("DeviceSecurityFragment_SET_PASSWORD_SUCCESS")) {
				// This shadows the field on purpose. It reloads the entry from FList so the
				// security field shows the password the security screen just stored.
				DeviceInfo deviceInfo = FList.getInstance().get(devicePosition);
				if (deviceInfo != null) {
					securityCodeEdit.setText(deviceInfo.getPassWord());
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode ==  REQUEST_AP_SETTINGS) {

		} else if (requestCode == REQUEST_TIME) {
			DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_TIME, "");
		} else if (requestCode == REQUEST_MIRROR) {
			DevicesManage.getInstance().getMirrorMode(deviceInfo.getDid(), "0");
		} else if (requestCode == REQUEST_IRCUT) {
			DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_IRCUT, "");
		} else if (requestCode == REQUEST_EMAIL) {
			// Email, FTP and motion read their new enable flag straight from the result intent. A
			// null intent, for example after Back, leaves the row unchanged.
			if (data != null) {
				if (data.getBooleanExtra("email_enable", false)) {
					emailView.setText(getString(R.string.on));
				} else {
					emailView.setText(getString(R.string.off));
				}
			}
		} else if (requestCode == REQUEST_FTP) {
			if (data != null) {
                if (data.getBooleanExtra("ftp_enable", false)) {
                    ftpView.setText(getString(R.string.on));
                } else {
                    ftpView.setText(getString(R.string.off));
                }
            }
		} else if (requestCode == REQUEST_MOVE) {
			if (data != null) {
                if (data.getBooleanExtra("move_enable", false)) {
                    motionView.setText(getString(R.string.on));
                } else {
                    motionView.setText(getString(R.string.off));
                }
            }
		} else if (requestCode == REQUEST_ALARM_AUDIO) {
			// The text is cleared before re-querying, so no stale alarm-audio label shows while
			// the reply is pending.
			alarmAudioView.setText("");
			DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_AUDIO_ALARM, "");
		} else if (requestCode == REQUEST_MODIFY_NAME) {
			if (data != null) {
                String nickname = data.getStringExtra("nickname");
                nickNameView.setText(nickname);
            }
		} else if (requestCode == 200) {
			if (data != null) {
				Intent i = new Intent();
				setResult(RESULT_DEVICE_EDITED, i);
				i.putExtra("DID", deviceInfo.getDid());
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (ClickThrottle.isRapidClick()) return;
		Intent intent;
		switch (v.getId()) {
			case R.id.iv_left_back:
				exitEdit(false);
				break;

			case R.id.iv_right_back:  // 保存
				if(!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
					ToastUtil.showToast(this, MyApplication.getInstance().getString(R.string.common_net_error));
					return;
				}
				// Save depends on protocolType. With 0, exitEdit(true) saves only name, user and
				// password. With 1, saveDeviceInfo also saves IP and port. Any other value does
				// nothing.
				if (deviceInfo.protocolType == 0) {
					exitEdit(true);
				} else if (deviceInfo.protocolType == 1) {
					saveDeviceInfo();
				}
				break;

			case R.id.tv_get_status:   // 获取状态
				// Message 100 shows the loading dialog with a 10-second timeout. The status reply
				// broadcast dismisses it earlier.
				handler.sendEmptyMessage(100);
				sendStatusBroadcast(deviceInfo.getDid());
				break;

			case R.id.dev_set_sdcard_layout:   // ipc sd卡信息
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_sdcard");
				intent.putExtra("position", devicePosition);
				startActivity(intent);
				break;
			case R.id.acti_edit_did_iv:
				intent = new Intent(this, QRActivity.class);
				intent.putExtra("did", deviceInfo.getDid());
				startActivity(intent);
				break;
			case R.id.acti_edit_ip_iv:
				intent = new Intent(this, QRActivity.class);
				String didByProtocol = deviceInfo.didByProtocol;
				int position = didByProtocol.lastIndexOf(":");
				String ip = didByProtocol.substring(0, position);
				intent.putExtra("did", ip);
				startActivity(intent);
				break;
			case R.id.dev_set_time_layout:     // 校时
				isReceiverEnabled = false;
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_time");
				intent.putExtra("position", devicePosition);
				startActivityForResult(intent, REQUEST_TIME);
				break;
			case R.id.dev_set_security_layout:      // 安全
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_security");
				intent.putExtra("position", devicePosition);
				startActivity(intent);
				break;
			case R.id.dev_set_mirror_layout:        // 镜像
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_mirror");
				intent.putExtra("position", devicePosition);
				startActivityForResult(intent, REQUEST_MIRROR);
				break;
			case R.id.dev_set_ircut_layout:         // IRCUT
				isReceiverEnabled = false;
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_ircut");
				intent.putExtra("position", devicePosition);
				startActivityForResult(intent, REQUEST_IRCUT);
				break;
			case R.id.dev_set_info_layout:          // 设备信息
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_system");
				intent.putExtra("position", devicePosition);
				startActivity(intent);
				break;
			case R.id.dev_info_layout:
			 	intent = new Intent(this, DeviceConfigActivity.class);
			 	intent.putExtra("tag", "tag_info");
				intent.putExtra("ipc", isIpc);
			 	intent.putExtra("position", devicePosition);
			 	startActivity(intent);
			 	break;
			case R.id.dev_set_osd_layout:       // osd
				isReceiverEnabled = false;
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_osd");
				intent.putExtra("position", devicePosition);
				startActivity(intent);
				break;
			case R.id.dev_set_stream_layout:    // 视频流
				isReceiverEnabled = false;
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_stream");
				intent.putExtra("position", devicePosition);
				startActivity(intent);
				break;
            case R.id.dev_set_record_layout:
                isReceiverEnabled = false;
                intent = new Intent(this, DeviceConfigActivity.class);
                intent.putExtra("tag", "tag_record");
                intent.putExtra("position", devicePosition);
                startActivity(intent);
                break;
			case R.id.dev_set_snap_layout:
				isReceiverEnabled = false;
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_capture");
				intent.putExtra("position", devicePosition);
				startActivity(intent);
				break;
			case R.id.dev_wifi_config:
				intent = new Intent(this, NetWorkConfigActivity.class);
				intent.putExtra("did", deviceInfo.getDid());
				startActivity(intent);
				break;
			case R.id.dev_set_email_layout:
				isReceiverEnabled = false;
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_email");
				intent.putExtra("position", devicePosition);
				startActivityForResult(intent, REQUEST_EMAIL);
				break;
			case R.id.dev_set_ftp_layout:
				isReceiverEnabled = false;
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_ftp");
				intent.putExtra("position", devicePosition);
				startActivityForResult(intent, REQUEST_FTP);
				break;
			case R.id.dev_set_move_layout:
				isReceiverEnabled = false;
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_move");
				intent.putExtra("position", devicePosition);
				startActivityForResult(intent, REQUEST_MOVE);
				break;
			case R.id.dev_update_layout:  //  软件升级
			{
				// If a firmware list is already cached from an earlier device reply,
				// UpdateActivity opens directly. Otherwise the upgrade chain starts and the result
				// is awaited behind a non-cancelable dialog, closed by the firmware-list reply or
				// by the 10-second timeout.
				if (firmwareList != null && firmwareList.size() > 0) {
					isReceiverEnabled = false;
					intent = new Intent(this, UpdateActivity.class);
					intent.putExtra("list", (Serializable)firmwareList);
					intent.putExtra("did", deviceInfo.getDid());
					startActivity(intent);
				}else {
					isUpdateRequested = true;
					CloudUpgradeHostTask upgradeHostTask = new CloudUpgradeHostTask();
					upgradeHostTask.start();  // 去获取云升级的URL

					if (updateDialog == null) {
						updateDialog = new Dialog(this, R.style.CommonDialogStyle);
						updateDialog.setContentView(R.layout.dialog_layout);
						updateDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
						updateDialog.setCancelable(false);
					}

					updateDialog.show();
					handler.removeMessages(MSG_DIALOG_TIMEOUT);
					handler.sendEmptyMessageDelayed(MSG_DIALOG_TIMEOUT, 10 * 1000);
				}
				break;
			}
			case R.id.dev_set_audio_layout:
				isReceiverEnabled = false;
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_audio");
				intent.putExtra("position", devicePosition);
				startActivity(intent);
				break;
			case R.id.dev_set_image_layout: {
				isReceiverEnabled = false;
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_image");
				intent.putExtra("position", devicePosition);
				startActivity(intent);
				break;
			}
			case R.id.dev_alarm_audio_layout: {
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_alarm_audio");
				intent.putExtra("position", devicePosition);
				startActivityForResult(intent, REQUEST_ALARM_AUDIO);
				break;
			}
			case R.id.dev_set_mosaic_layout: {
				intent = new Intent(this, DeviceConfigActivity.class);
				intent.putExtra("tag", "tag_mosaic");
				intent.putExtra("position", devicePosition);
				startActivity(intent);
				break;
			}
			case R.id.btnChannelManager: {
				intent = new Intent(this, ChannelsManager.class);
				Bundle extras = new Bundle();
				extras.putString("did", deviceInfo.getDid());
				// ChannelsManager receives the channel count as a string extra, built by
				// concatenating with an empty string.
				extras.putString("channel_count", "" + channelCount);
				intent.putExtras(extras);
				startActivity(intent);
				break;
			}
			case R.id.frag_dev_local2cloud: {
                // Sends the device's stored credentials and nickname, not the edited field values.
                new LocalToCloudTask(AccountStore.getAccount(), deviceInfo.getDid(), deviceInfo.getUserName(), deviceInfo.getPassWord(), deviceInfo.getNickName()).execute();
                break;
            }
            case R.id.ll_dev_name:
                intent = new Intent(this, ModifyDeviceActivity.class);
                intent.putExtra("position", devicePosition);
                startActivityForResult(intent, REQUEST_MODIFY_NAME);
                break;
            case R.id.ll_password:
                intent = new Intent(this, ModifyDeviceActivity.class);
                intent.putExtra("position", devicePosition);
                intent.putExtra("isPassword", true);
                startActivityForResult(intent, 200);
                break;
			case R.id.ll_network_info:
                isReceiverEnabled = false;
                intent = new Intent(this, DeviceConfigActivity.class);
                intent.putExtra("tag", "tag_net");
                intent.putExtra("position", devicePosition);
                startActivity(intent);
                break;

			case R.id.tv_delete: {
                new AlertDialog.Builder(this)
                        .setMessage(getText(R.string.str58))
                        .setTitle(getText(R.string.str57))
                        .setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                                    ToastUtil.showToast(DevicevEditActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                                    return;
                                }
                                // A guest only cancels its share. An owner deletes the server
                                // record by the DBID of the FList entry at devicePosition, behind
                                // the loading dialog.
                                if (deviceInfo.isGuest()) {
                                    cancelShare();
                                } else {
                                    handler.sendEmptyMessage(100);
                                    new DeleteDeviceTask(deviceList.get(devicePosition).DBID, devicePosition).execute();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
				break;
			}
			default:
				break;
		}
	}

    /**
     * Posts the DID and the share account to the cancel-share endpoint. On success it finishes
     * with the deletion result, just like an owner deletion. On error it shows the server's
     * message and the screen stays open.
     */
    private void cancelShare() {
        try {
            String urlserver = ApiConfig.cancelShareUrl;
            JSONObject json = new JSONObject();
            json.accumulate("did", deviceInfo.getDid());
            json.accumulate("visitor", deviceInfo.getSharAccount());

            HttpPostTask httpRequest = new HttpPostTask(urlserver, json, 2, new HttpCallback() {
                @Override
                public void onSuccess(Object data) {
                    finishWithDeleteResult();
                }

                @Override
                public void onError(String code, String json, String msg) {
                    ToastUtil.showToast(DevicevEditActivity.this, msg);
                }

                @Override
                public void onStart() {
                    // The loading dialog is shown through runOnUiThread, so showing it does not
                    // depend on which thread invokes onStart.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(new FinishCallback() {
                                @Override
                                public void onFinished() {
                                }
                            });
                        }
                    });
                }

                @Override
                public void onComplete() {
                    dismissLoadingDialog();
                }
            });
            httpRequest.execute();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();
		if (isStatusReceiverRegistered) {
			isStatusReceiverRegistered = false;
			unregisterReceiver(netStatusReceiver);
		}
		if (isFrontReceiverRegistered) {
			isFrontReceiverRegistered = false;
			unregisterReceiver(frontListReceiver);
		}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			exitEdit(false);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		// Pausing stops both netStatusReceiver and onCmdReceived from acting on replies. onResume
		// re-enables them, including after a sub-screen closes.
		super.onPause();
		isReceiverEnabled = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		isReceiverEnabled = true;
	}

	/**
	 * Result code 200 together with the list position lets the caller remove the entry it launched
	 * this screen for.
	 */
	private void finishWithDeleteResult() {
	    Intent i = new Intent();
	    i.putExtra("position", devicePosition);
	    setResult(200, i);
	    finish();
    }

    private void requestChannelList() {
	    // Requests every channel of the device. The answer is handled outside this activity.
	    DevicesManage.getInstance().getChanelList(deviceInfo.getDid(), "all");
    }

	@Override
	public void initData() {
		deviceList = FList.getInstance();
		Bundle bundle = getIntent().getExtras();
		channelCount = (Integer)bundle.get("channel_count");
		channelConnected = (Integer)bundle.get("channel_connected");
		deviceListCount = (Integer) bundle.get("mList_count");
		titleView.setText(getString(R.string.txtDeviceInfo));
		leftBackView.setImageResource(R.drawable.top_back_left_selector);
		rightBackView.setBackgroundResource(R.drawable.device_storage_selector);

		devicePosition = (Integer)bundle.get("position");
		deviceInfo = FList.getInstance().get(devicePosition);

		if (null != deviceInfo) {
			// The per-device push flag is read from preferences first. For "NGL" devices,
			// subscribePush later replaces it with the helper's answer.
			isPushSubscribed = UserPreferences.getInstance().getBoolean(deviceInfo.getDid() + "str_data_dev_push_info:");
			pushSwitch.setOpened(isPushSubscribed);
			modelEdit.setText(TextUtils.isEmpty(deviceInfo.getModel()) ? "" : deviceInfo.getModel());
			versionEdit.setText(TextUtils.isEmpty(deviceInfo.getVersion()) ? "" : deviceInfo.getVersion());
			uidEdit.setText(deviceInfo.getDid());
            uidEdit.setEnabled(false);
			userNameEdit.setText(deviceInfo.getUserName());
			// Puts the cursor after the existing user name.
			userNameEdit.setSelection(deviceInfo.getUserName().length());
			currentPassword = deviceInfo.getPassWord();
			nickNameView.setText(deviceInfo.getNickName());
            if (deviceInfo.getStatus() == 1) {
                deviceInfoContainer.setVisibility(View.VISIBLE);
            }
            // For protocolType 0, the DID and its 400x400 QR code are shown, and device info,
            // disks and both device-info endpoints are queried. onCmdReceived tells the two
            // device-info replies apart by the request text they contain.
            if (deviceInfo.protocolType == 0) {
			    didView.setText(deviceInfo.getDid());
			    didQrView.setImageBitmap(createQrBitmap(deviceInfo.getDid(), 400, 400));
                didQrView.setOnClickListener(this);
                DevicesManage.getInstance().getDeviceInfo(deviceInfo.getDid());
                DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_DISK, CMD_GET_DISK); // DISK
				DevicesManage.getInstance().cmd902(deviceInfo.getDid(), "GET /ISAPI/System/deviceInfo\r\n\r\n", "GET /ISAPI/System/deviceInfo\r\n\r\n");
				DevicesManage.getInstance().cmd902(deviceInfo.getDid(), "GET /System/DeviceInfo\r\n\r\n", "GET /System/DeviceInfo\r\n\r\n");
            } else {
                // Other protocols show IP and port split from didByProtocol at its last colon,
                // with the IP encoded as a QR code. For a single-channel device that is online,
                // the same setting queries and rows as the online broadcast are set up.
                zwp2pLayout.setVisibility(View.GONE);
                protocolLayout.setVisibility(View.VISIBLE);
                String didByProtocol = deviceInfo.didByProtocol;
                int position = didByProtocol.lastIndexOf(":");
                String ip = didByProtocol.substring(0, position);
                String port = didByProtocol.substring(position +1);
                ipEdit.setText(ip);
                portEdit.setText(port);

                ipQrView.setImageBitmap(createQrBitmap(ip, 400, 400));
                ipQrView.setOnClickListener(this);

                if (deviceInfo.getChannelSize() == 1 && deviceInfo.getStatus() == 1) {
                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_AUDIO_ALARM, "");
                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_MOTION, "");
                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_EMAIL, "");
                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_FTP, "");
                    ipcLayout.setVisibility(View.VISIBLE);
                    infoSettingLayout.setVisibility(View.VISIBLE);
                    deviceInfoLayout.setVisibility(View.VISIBLE);
                    alarmAudioLayout.setVisibility(View.VISIBLE);
                    mosaicLayout.setVisibility(View.VISIBLE);
                    isIpc = true;
                    DevicesManage.getInstance().getDeviceInfo(deviceInfo.getDid());
                }
            }

            registerStatusReceiver();

			//  需要判断自己添加的设备，是否存在云端帐号中
			if (isLoggedIn && !DeviceFragment.cloudDeviceList.contains(deviceInfo)) {
				cloudButton.setVisibility(View.VISIBLE);
				cloudButton.setOnClickListener(this);
			}
		}

		// From here on deviceInfo is used outside the null guard above, so the "position" extra
		// must point at an existing entry.
		if (deviceInfo.isGuest()) {
            passwordLayout.setVisibility(View.GONE);
            findViewById(R.id.img_dev_name_next).setVisibility(View.INVISIBLE);
        } else {
            passwordLayout.setVisibility(View.VISIBLE);
            deviceNameLayout.setOnClickListener(this);
        }

        // The click applies pushSwitch's current opened state right away. If the 120 timeout
        // passed to showLoadingWithTimeout ends first, its FinishCallback applies the opposite
        // state to restore the previous setting.
        pushSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoadingWithTimeout(new FinishCallback() {
					@Override
					public void onFinished() {
						setPushSubscribed(!pushSwitch.isOpened());
					}
				}, 120);
				setPushSubscribed(pushSwitch.isOpened());
			}
		});

		// Push settings are offered only for DIDs starting with "NGL". For those, the real
		// subscription state is fetched at once behind a loading dialog.
		if (deviceInfo.getDid().startsWith("NGL")) {
			pushLayout.setVisibility(View.VISIBLE);
			subscribePush();
		} else {
			pushLayout.setVisibility(View.GONE);
		}

		leftBackView.setOnClickListener(this);
		rightBackView.setOnClickListener(this);
		cloudButton.setOnClickListener(this);
		deleteView.setOnClickListener(this);
		channelManagerLayout.setOnClickListener(this);

		showDeviceStatus(channelConnected);

		statusLayout.setOnClickListener(this);
		timeLayout.setOnClickListener(this);
		securityLayout.setOnClickListener(this);
		mirrorLayout.setOnClickListener(this);
		ircutLayout.setOnClickListener(this);
		infoSettingLayout.setOnClickListener(this);
		deviceInfoLayout.setOnClickListener(this);
		osdLayout.setOnClickListener(this);
		streamLayout.setOnClickListener(this);
		sdcardSettingLayout.setOnClickListener(this);
		recordLayout.setOnClickListener(this);
		wifiConfigLayout.setOnClickListener(this);
		emailLayout.setOnClickListener(this);
		ftpLayout.setOnClickListener(this);
		motionLayout.setOnClickListener(this);
		networkLayout.setOnClickListener(this);
		updateLayout.setOnClickListener(this);
		audioLayout.setOnClickListener(this);
		imageLayout.setOnClickListener(this);
		sdcardLayout.setOnClickListener(this);
		alarmAudioLayout.setOnClickListener(this);
		mosaicLayout.setOnClickListener(this);
		networkInfoLayout.setOnClickListener(this);
		passwordLayout.setOnClickListener(this);
		this.getWindow().setSoftInputMode(3);
	}

	/**
	 * Encodes the content as UTF-8 into a QR matrix of the requested size and builds an RGB_565
	 * bitmap. Set modules become 0x00000000, which RGB_565 renders black because it has no alpha.
	 * All other pixels are white. For 400x400, pixel (x, y) lives at index y * 400 + x of a
	 * 160000-int array. A WriterException is reported and null is returned.
	 */
	public static Bitmap createQrBitmap(String content, int width, int height){
		Bitmap qrBitmap = null;
		try {
			QRCodeWriter writer = new QRCodeWriter();
			Map<EncodeHintType, String> hints = new HashMap<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for(int y=0; y<height; y++){
				for(int x=0; x<width; x++){
					if(matrix.get(x, y)){
						pixels[y * width + x] = 0x00000000;
					}else{
						pixels[y * width + x] = 0xFFFFFFFF;
					}
				}
			}
			qrBitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
		} catch (WriterException e) {
			LogUtil.reportException(e);
		}
		return qrBitmap;
	}
	@Override
	public void initViews() {
		deleteView = (TextView)findViewById(R.id.tv_delete);
		leftBackView = (ImageView)findViewById(R.id.iv_left_back);
		rightBackView = (ImageView)findViewById(R.id.iv_right_back);
		titleView = (TextView)findViewById(R.id.tv_top_title);
		pushSwitch = findViewById(R.id.sw_push);
		pushLayout = (LinearLayout)findViewById(R.id.ll_push);
		uidEdit = (EditText)findViewById(R.id.edtUID);
		userNameEdit = (EditText)findViewById(R.id.edtUserName);
		securityCodeEdit = (EditText)findViewById(R.id.edtSecurityCode);
		nickNameView = (TextView)findViewById(R.id.edtNickName);
		channelManagerLayout = (LinearLayout)findViewById(R.id.btnChannelManager);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		isLoggedIn = preferences.getBoolean("isLogin", false);
		deviceStatusView = (TextView)findViewById(R.id.tv_device_status);
		statusLayout = (LinearLayout)findViewById(R.id.tv_get_status);
		timeLayout = (LinearLayout)findViewById(R.id.dev_set_time_layout);
		securityLayout = (LinearLayout)findViewById(R.id.dev_set_security_layout);
		mirrorLayout = (LinearLayout)findViewById(R.id.dev_set_mirror_layout);
		ircutLayout = (LinearLayout)findViewById(R.id.dev_set_ircut_layout);
		infoSettingLayout = (LinearLayout)findViewById(R.id.dev_set_info_layout);
		deviceInfoLayout = (LinearLayout)findViewById(R.id.dev_info_layout);
		osdLayout = (LinearLayout)findViewById(R.id.dev_set_osd_layout);
		streamLayout = (LinearLayout)findViewById(R.id.dev_set_stream_layout);
		sdcardSettingLayout = (LinearLayout)findViewById(R.id.dev_set_sdcard_layout);
		recordLayout = (LinearLayout)findViewById(R.id.dev_set_record_layout);
		wifiConfigLayout = (LinearLayout)findViewById(R.id.dev_wifi_config);
		emailLayout = (LinearLayout)findViewById(R.id.dev_set_email_layout);
		ftpLayout = (LinearLayout)findViewById(R.id.dev_set_ftp_layout);
		motionLayout = (LinearLayout)findViewById(R.id.dev_set_move_layout);
		networkLayout = (LinearLayout)findViewById(R.id.dev_set_network_layout);
		updateLayout = (LinearLayout)findViewById(R.id.dev_update_layout);
		audioLayout = (LinearLayout)findViewById(R.id.dev_set_audio_layout);
		imageLayout = (LinearLayout)findViewById(R.id.dev_set_image_layout);
		sdcardLayout = (LinearLayout)findViewById(R.id.dev_set_snap_layout);
		alarmAudioLayout = (LinearLayout)findViewById(R.id.dev_alarm_audio_layout);
		mosaicLayout = (LinearLayout)findViewById(R.id.dev_set_mosaic_layout);
		ipcLayout = (LinearLayout)findViewById(R.id.edit_layout_ipc);
		hvrLayout = (LinearLayout)findViewById(R.id.dev_edit_hvr_layout);
		didQrView = (ImageView)findViewById(R.id.acti_edit_did_iv);
		didView = (TextView)findViewById(R.id.acti_edit_did);
		infoVersionView = (TextView)findViewById(R.id.dev_set_info_tv);
		timeView = (TextView)findViewById(R.id.dev_set_time_tv);
		mirrorModeView = (TextView)findViewById(R.id.dev_set_mirror_tv);
		ircutModeView = (TextView)findViewById(R.id.dev_set_ircut_tv);
		alarmAudioView = (TextView)findViewById(R.id.dev_set_alarm_audio_tv);
		cloudButton = (Button)findViewById(R.id.frag_dev_local2cloud);
		zwp2pLayout = (LinearLayout)findViewById(R.id.ll_zwp2p);
		protocolLayout = findViewById(R.id.ll_protocol);
		algorithmLayout = findViewById(R.id.fl_algorithm_version);
		ipEdit = (EditText) findViewById(R.id.edtIP);
		portEdit = (EditText) findViewById(R.id.edtPort);
		modelEdit = (EditText) findViewById(R.id.et_model);
		versionEdit = (EditText) findViewById(R.id.et_version);
		diskEdit = (EditText) findViewById(R.id.et_disk);
		algorithmVersionEdit = (EditText) findViewById(R.id.et_algorithm_version);
		ipQrView = (ImageView)findViewById(R.id.acti_edit_ip_iv);
		wifiModeView = (TextView)findViewById(R.id.dev_wifi_mode);
		sdcardView = (TextView)findViewById(R.id.dev_set_sdcard_tv);
		emailView = (TextView)findViewById(R.id.dev_set_email_tv);
		ftpView = (TextView)findViewById(R.id.dev_set_ftp_tv);
		motionView = (TextView)findViewById(R.id.dev_set_move_tv);
		updateIndicatorView = (TextView)findViewById(R.id.dev_set_update_iv);
		networkInfoLayout = findViewById(R.id.ll_network_info);
		deviceNameLayout = (LinearLayout) findViewById(R.id.ll_dev_name);
		passwordLayout = (LinearLayout) findViewById(R.id.ll_password);
		deviceInfoContainer = findViewById(R.id.ll_dev_info);
		bottomLayout = (LinearLayout)findViewById(R.id.ll_bottom);
		// Keeps currentPassword equal to the trimmed security field. Both save paths read the
		// password from here, not from the EditText.
		this.securityCodeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				currentPassword = editable.toString().trim();
			}

			@Override
			public void beforeTextChanged(CharSequence sequence,
					int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start,
					int before, int count) {
			}
		});
	}

	/**
	 * The flag is set before registering so that onDestroy unregisters this receiver. Each action
	 * listed here has a branch in netStatusReceiver. The first action's branch is empty.
	 */
	public void registerStatusReceiver() {
		isStatusReceiverRegistered = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		intentFilter.addAction(ACTION_RET_UPDATE_DEVICE_STATUS);
		intentFilter.addAction("com.welteren.gcd10000.RET_GET_MIRROR_MODE");
		intentFilter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
		intentFilter.addAction("SET_APDEVICE_SUCCESS");
		intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
		intentFilter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
		intentFilter.addAction("com.welteren.gcd10000.RET_GET_SDCARD_INFO");
		intentFilter.addAction("DeviceSecurityFragment_SET_PASSWORD_SUCCESS");

		registerReceiver(netStatusReceiver, intentFilter);
	}

	private boolean isStatusReceiverRegistered = false;
	private boolean isFrontReceiverRegistered = false;

	/**
	 * Relays an "ok" front-device-list result as an app-wide HVR_CHANNEL_MANAGER broadcast with
	 * result "ok". The "result" extra must be present, because it is compared by calling equals on
	 * it.
	 */
	BroadcastReceiver frontListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String result = intent.getStringExtra("result");

			if (action.equals("com.welteren.gcd10000.GET_FRONT_DEVICE_LIST")) {
				if (result.equals("ok")) {
					Intent i = new Intent();
					i.putExtra("result", "ok");
					i.setAction("HVR_CHANNEL_MANAGER");
					MyApplication.app.sendBroadcast(i);
				}
			}
		}
	};

	public void registerFrontListReceiver() {
		isFrontReceiverRegistered = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welteren.gcd10000.GET_FRONT_DEVICE_LIST");
		registerReceiver(frontListReceiver, intentFilter);
	}

	/**
	 * Makes the same decision as the update row in onClick. It opens UpdateActivity when a list is
	 * cached, and otherwise marks the request, starts the host lookup and shows the update dialog
	 * with a 10-second timeout.
	 */
	public void startFirmwareUpgrade() {
		if (firmwareList != null && firmwareList.size() > 0) {
			isReceiverEnabled = false;
			Intent intent = new Intent(this, UpdateActivity.class);
			intent.putExtra("list", (Serializable)firmwareList);
			intent.putExtra("did", deviceInfo.getDid());
			startActivity(intent);
		}else {
			isUpdateRequested = true;
			CloudUpgradeHostTask upgradeHostTask = new CloudUpgradeHostTask();
			upgradeHostTask.start();  // 去获取云升级的URL

			if (updateDialog == null) {
				updateDialog = new Dialog(this, R.style.CommonDialogStyle);
				updateDialog.setContentView(R.layout.dialog_layout);
				updateDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
				updateDialog.setCancelable(false);
			}

			updateDialog.show();
			handler.removeMessages(MSG_DIALOG_TIMEOUT);
			handler.sendEmptyMessageDelayed(MSG_DIALOG_TIMEOUT, 10 * 1000);
		}
	}

	/**
	 * Created on the thread that constructs the activity. Message 100 shows the loading dialog.
	 * MSG_DIALOG_TIMEOUT closes the loading or update dialog. Messages 1001 to 1004 carry push
	 * results, where 1002 holds sub_did, bool_issub and sub_token.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 100:
					if (loadingDialog == null) {
						loadingDialog = new Dialog(DevicevEditActivity.this, R.style.CommonDialogStyle);
						loadingDialog.setContentView(R.layout.dialog_layout);
						loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
						loadingDialog.setCancelable(false);
					}
					loadingDialog.show();
					// Unlike the update path, earlier pending timeouts are not removed first. A
					// timeout left over from an earlier 100 can therefore close a newer dialog
					// sooner than 10 seconds after it appeared.
					handler.sendEmptyMessageDelayed(MSG_DIALOG_TIMEOUT, 10 * 1000);
					break;
				case MSG_DIALOG_TIMEOUT:
					if (loadingDialog != null && loadingDialog.isShowing()) {
						Toast.makeText(DevicevEditActivity.this, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
						AppHelper.dismissDialog(loadingDialog);
					}
					if (updateDialog != null && updateDialog.isShowing()) {
						Toast.makeText(DevicevEditActivity.this, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
						AppHelper.dismissDialog(updateDialog);
					}
					break;

				// Push failure is acted on only while the loading dialog is still up. It then
				// reverts the state by calling setPushSubscribed with the opposite value.
				case 1001:
					if (isLoadingShowing()) {
						dismissLoadingDialog();
						LogUtil.logInfo("vcLog", "edit sub fail");
						setPushSubscribed(!isPushSubscribed);
					}
					break;
				case 1002:
					if (isLoadingShowing()) {
						LogUtil.logInfo("vcLog", "sub success");
						String did = msg.getData().getString("sub_did");
						// Results for another DID are ignored. The token is stored under DID +
						// "str_data_dev_push_token:" and attached to crash-report user data.
						// Subscribing continues with the server registration, and unsubscribing
						// persists the flag and closes the dialog.
						if (null != deviceInfo && deviceInfo.getDid().equals(did)) {
							isPushSubscribed = msg.getData().getBoolean("bool_issub");
							String token = msg.getData().getString("sub_token");
							msg.getData().getString("sub_ag_name");
							LogUtil.logDebug("vcLog", "sub success isSub:" + isPushSubscribed);

							pushSwitch.setOpened(isPushSubscribed);
							Bugly.putUserData(DevicevEditActivity.this, "zw_push_token", token);
							UserPreferences.getInstance().putStringCommit(did + "str_data_dev_push_token:", token);

							if (isPushSubscribed) {
								// Resets the retry counter so that subscribePushWithToken gets its
								// one retry on this new attempt.
								pushRetryCount = 0;
								subscribePushWithToken(did, token);
							} else {
								dismissLoadingDialog();
								UserPreferences.getInstance().putBoolean(did + "str_data_dev_push_info:", isPushSubscribed);
							}
						}
					}
					break;

				case 1003:
					LogUtil.logInfo("vcLog", "init success");
					break;
				case 1004:
					LogUtil.logInfo("vcLog", "init fail");
					break;
				default:
					break;
			}
		}
	};

	/**
	 * The field changes before any request is made. When subscribing, an IPC is first notified
	 * through pushNotify, and its cmd 21 reply continues via subscribePushInternal. Other devices
	 * subscribe directly. When unsubscribing, PushSubscribeHelper is used, and only its success
	 * updates the switch and the stored flag.
	 */
	private void setPushSubscribed(boolean isSubscribed){
        this.isPushSubscribed = isSubscribed;
		String did = deviceInfo.getDid();
		if(isPushSubscribed) {
			if (deviceInfo.isIPC()) {
				DevicesManage.getInstance().pushNotify(did, "subscribe");
			} else {
				subscribePushInternal(did, isPushSubscribed);
			}
		} else {
			PushSubscribeHelper.unsubscribeDevice(did, new HttpCallback() {
				@Override
				public void onSuccess(Object data) {
				    pushSwitch.setOpened(isPushSubscribed);
                    UserPreferences.getInstance().putBoolean(did + "str_data_dev_push_info:", isPushSubscribed);
				}
				@Override
				public void onError(String code, String json, String msg) {
                    ToastUtil.showToast(DevicevEditActivity.this, msg);
				}
                @Override
                public void onStart() {
                    // The loading dialog is posted through the switch view, so showing it does not
                    // depend on the callback's thread. It is skipped if a loading dialog is
                    // already open, for example the one from the switch click.
                    if (!isLoadingShowing()) {
                        pushSwitch.post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(new FinishCallback() {
                                    @Override
                                    public void onFinished() {
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onComplete() {
                    dismissLoadingDialog();
                }
            });
		}
	}

	/**
	 * Saves protocol-type devices, whose DID encodes the address. The name must be non-empty, and
	 * the IP must pass either the IP or the address check. If nothing differs from the stored
	 * values, the method returns without feedback and the screen stays open.
	 */
	private void saveDeviceInfo(){
	    String nickName = nickNameView.getText().toString().trim();
        String username = userNameEdit.getText().toString().trim();
        String password = currentPassword;
        String ip = ipEdit.getText().toString().trim();
        String port = portEdit.getText().toString().trim();

        if (nickName.length() == 0) {
            Toast.makeText(this, getText(R.string.device_add_device_name_empty_tip), Toast.LENGTH_SHORT).show();
            return;
        }

		boolean isDomain = DeviceAddActivity.isValidAddress(ip);
		if (!AddChannalByHandActivity.isValidIp(ip) && !isDomain) {
			ToastUtil.showToast(this, getString(R.string.addressIllegality));
			return;
		}

        String newDid = "p6s---" + ip + ":" + port;

        if(!nickName.equals(deviceInfo.getNickName()) || !username.equals(deviceInfo.getUserName())
                || !password.equals(deviceInfo.getPassWord()) || !newDid.equals(deviceInfo.getDid())) {
	        String oldDid = deviceInfo.getDid();
	        // A changed address drops the connection under the old DID and sets status 2, which
	        // showDeviceStatus shows as offline.
	        if (!oldDid.equals(newDid)) { // 地址已变更，断开旧连接
	        	DevicesManage.getInstance().disconnectDevice(oldDid);
				deviceInfo.setStatus(2);
			}

            // Only the last mList_count entries of the list are edited on the server. For example,
            // with 10 entries and mList_count 3, the limit is 10 - 4 = 6, so positions 7 to 9 use
            // EditDeviceTask. Every other position is updated locally.
            if (isLoggedIn && devicePosition > deviceList.size() - (deviceListCount + 1)) {
                handler.sendEmptyMessage(100);
                long dbId = deviceInfo.DBID;
                String account = AccountStore.getAccount();
                // The DID has not been replaced yet on this path, so equality means the address is
                // unchanged, and the newDid field is left out of the request.
                if (newDid.equals(deviceInfo.getDid())) {
                    new EditDeviceTask(dbId, account, deviceInfo.getDid(), username, password, nickName).execute();
                } else {
                    new EditDeviceTask(dbId, account, deviceInfo.getDid(), username, password, nickName, newDid).execute();
                }
            } else {
                deviceInfo.setNickName(nickName);
                deviceInfo.setUserName(username);
                deviceInfo.setPassWord(password);
                deviceInfo.setDid(newDid);
                deviceInfo.didByProtocol = newDid.substring(6);

                if (isLoggedIn) {
                    FList.getInstance().setCloudDevNewInfo(deviceInfo.getDid(), deviceInfo.getNickName(), deviceInfo.getUserName(), deviceInfo.getPassWord(), devicePosition);
                } else {
                    FList.getInstance().setDevNewInfo(deviceInfo.getDid(), deviceInfo.getNickName(), deviceInfo.getUserName(), deviceInfo.getPassWord());
                }

                DatabaseHelper databaseHelper = new DatabaseHelper(DevicevEditActivity.this);
                databaseHelper.updateDevice(deviceInfo.DBID, deviceInfo.getDid(), nickName, "", "", username, password, deviceInfo.EventNotification, deviceInfo.getChannelIndex());
                ToastUtil.showToast(this, getText(R.string.tips_edit_camera_ok).toString());
                Intent i = new Intent();
                setResult(RESULT_DEVICE_EDITED, i);
                i.putExtra("DID", deviceInfo.getDid());
                finish();
            }
        }
    }

    /**
     * The counter bounds the server subscribe to one retry. On the first error it becomes 1 and
     * the request is retried. On a second error it reaches 2, setPushSubscribed reverts the state,
     * and onComplete closes the loading dialog. Success sets it to 10 so that onComplete also
     * closes the dialog.
     */
    private int pushRetryCount = 0;
	private void subscribePushWithToken(final String did, final String token){
		PushSubscribeHelper.subscribeDevice(did, token, new HttpCallback() {
			@Override
			public void onSuccess(Object data) {
				pushRetryCount = 10;
                UserPreferences.getInstance().putBoolean(did + "str_data_dev_push_info:", isPushSubscribed);
			}
			@Override
			public void onError(String code, String json, String msg) {
				pushRetryCount++;
				if (pushRetryCount >= 2) {
					setPushSubscribed(!isPushSubscribed);
				} else {
					subscribePushWithToken(did, token);
				}
			}

            @Override
            public void onStart() {

            }

            @Override
			public void onComplete() {
				if (pushRetryCount >= 2) {
					dismissLoadingDialog();
				}
			}
		});
	}

	/**
	 * Sent app-wide with the DID. The status answer comes back as ACTION_RET_UPDATE_DEVICE_STATUS
	 * to netStatusReceiver.
	 */
	private void sendStatusBroadcast(String did){
		Intent i = new Intent();
		i.putExtra("DID", did);
		i.setAction(ACTION_UPDATE_DEVICE_STATUS);
		MyApplication.app.sendBroadcast(i);
	}
	/**
	 * Without saving, the screen finishes with RESULT_CANCELED. With saving, only name, user and
	 * password are written, never the DID, using the same server-or-local position test as
	 * saveDeviceInfo. If nothing changed, the screen simply stays open.
	 */
	private void exitEdit(boolean isSave){
		if (!isSave) {
			Intent intent = new Intent();
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		} else {
			String nickName = nickNameView.getText().toString().trim();
			String username = userNameEdit.getText().toString().trim();
			String password = currentPassword;

			if (nickName.length() == 0) {
				Toast.makeText(this, getText(R.string.device_add_device_name_empty_tip), Toast.LENGTH_SHORT).show();
				return;
			}

			if(!nickName.equals(deviceInfo.getNickName()) || !username.equals(deviceInfo.getUserName())
					|| !password.equals(deviceInfo.getPassWord())) {

				if (isLoggedIn && devicePosition > deviceList.size() - (deviceListCount + 1)) {
					handler.sendEmptyMessage(100);
					new EditDeviceTask(deviceInfo.DBID, AccountStore.getAccount(), deviceInfo.getDid(), username, password, nickName).execute();
				} else {
					deviceInfo.setNickName(nickName);
					deviceInfo.setUserName(username);
					deviceInfo.setPassWord(password);
					if (isLoggedIn) {
						FList.getInstance().setCloudDevNewInfo(deviceInfo.getDid(), deviceInfo.getNickName(), deviceInfo.getUserName(),
								deviceInfo.getPassWord(), devicePosition);
					} else {
						FList.getInstance().setDevNewInfo(deviceInfo.getDid(), deviceInfo.getNickName(), deviceInfo.getUserName(),
								deviceInfo.getPassWord());
					}

					DatabaseHelper databaseHelper = new DatabaseHelper(DevicevEditActivity.this);
					databaseHelper.updateDevice(deviceInfo.DBID, deviceInfo.getDid(), nickName, "", "", username, password,
							deviceInfo.EventNotification, deviceInfo.getChannelIndex());
					ToastUtil.showToast(this, getText(R.string.tips_edit_camera_ok).toString());
					Intent intent = new Intent();
					setResult(RESULT_DEVICE_EDITED, intent);
					intent.putExtra("DID", deviceInfo.getDid());
					finish();
				}
			}
		}
	}

	/**
	 * Runs on its own thread. It GETs the upgrade host with a 3-second connect timeout and a
	 * 1-second read timeout, and on HTTP 200 sends the response body to the device after a PUT
	 * CloudUpgradeServerInfo header. The device's ResponseStatus reply then leads to the
	 * firmware-list request. A non-200 answer does nothing, so the dialog waits for its timeout.
	 */
	private class CloudUpgradeHostTask extends Thread {
		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(ApiConfig.getBaseUrl() + "/UtilERP/device/GetCloudUpgradeHost");
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(1000);
				if (conn.getResponseCode() == 200) {
					String command = "PUT /System/CloudUpgradeServerInfo\r\n\r\n" + readStream(conn.getInputStream());
					DevicesManage.getInstance().cmd902(deviceInfo.getDid(), command, "");
				}
			} catch (Exception e) {
				AppHelper.dismissDialog(updateDialog);
				// The error toast appears only for a user-started upgrade. Lookups started by a
				// capability reply fail silently apart from the report.
				if (isUpdateRequested) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showToast(DevicevEditActivity.this, getString(R.string.server_data_exception));
						}
					});
				}
				LogUtil.reportException(e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	/**
	 * Cached firmware list from the device. When filled without a pending request, it lets the
	 * update row open UpdateActivity immediately. It is cleared after each launch, so the next tap
	 * fetches again.
	 */
	private List<UPDATE_FIRMWARE> firmwareList;
	/**
	 * The device firmware version from the cmd 200 reply. It is compared with the newest firmware
	 * entry to decide whether to show the update indicator.
	 */
	private String deviceVersion;

	@Override
	public void onCmdReceived(RecvCmdBean recvCmdBean) {
		if (!isReceiverEnabled) {
			return;
		}

		if (null != recvCmdBean) {
			try{
                int cmd = recvCmdBean.getiCmdCode();
                if (cmd == 21) {
                    if (null == deviceInfo || !recvCmdBean.getIn_strDID().equals(deviceInfo.getDid())) {
                        return;
                    }

                    // A successful push notify continues the subscription through
                    // subscribePushInternal. A failure reverts the state, but only while the
                    // loading dialog is still showing.
                    if (recvCmdBean.isRetOK()) {
						subscribePushInternal(deviceInfo.getDid(), isPushSubscribed);
                    } else {
                        if (isLoadingShowing()) {
                            dismissLoadingDialog();
                            LogUtil.logInfo("vcLog", "edit sub fail");
                            setPushSubscribed(!isPushSubscribed);
                        }
                    }
                } else if (cmd == 200) {
					LogUtil.logDebug("vcLog_command_", "cmd code:" + recvCmdBean.getiCmdCode());
					if (deviceInfo == null ||!recvCmdBean.getIn_strDID().equals(deviceInfo.getDid())) {
                        return;
                    }
					// The raw JSON is reformatted through JsonUtil before it is mapped into
					// CmdResult<DeviceInfo_200>. An "NVR" device type also triggers a query for
					// the capabilities of channel 1.
					JSONObject jObject = new JSONObject(recvCmdBean.getTmp_strResult());
					String result  = JsonUtil.toJson(jObject, 1);

					CmdResult cmdResult = JsonUtil.fromJson(result, new TypeToken<CmdResult<DeviceInfo_200>>(){}.getType());

					if (null == cmdResult) {
                        return;
                    }
					DeviceInfo_200 deviceInfo_200 = (DeviceInfo_200) cmdResult.getNameValuePairs();
					if(deviceInfo_200!=null){
						String version = deviceInfo_200.getVersion();
						deviceInfo_200.getModel();
						if("NVR".equals(deviceInfo_200.getDev_type())){
							DevicesManage.getInstance().cmd902(recvCmdBean.getIn_strDID(), "GET /System/DeviceCap/1", "");
						}
						deviceVersion = version;
						infoVersionView.setText(version);
					}

                } else if (cmd == 902) {
					String result = recvCmdBean.getTmp_strResult();
					String did = recvCmdBean.getIn_strDID();
                	if (null == did || !did.equals(deviceInfo.getDid())) {
						return;
					}

					// A reply containing the ISAPI deviceInfo request text is parsed as
					// DeviceInfoV2. It shows the algorithm version, stores the parsed info in
					// FList and re-shows the stored version. Both deviceInfo branches return
					// before the generic tag dispatch.
					if (result.contains("GET /ISAPI/System/deviceInfo\r\n\r\n")) {
						DeviceInfoV2 deviceInfoV2 = JsonUtil.parseXml(HttpResponseParser.extractBody(result), new TypeToken<DeviceInfoV2>() {}.getType());
						if (deviceInfoV2 != null && deviceInfoV2.getDeviceInfo() != null) {
							algorithmVersionEdit.setText(deviceInfoV2.getDeviceInfo().getAlgorithmVersion());
							algorithmLayout.setVisibility(View.VISIBLE);
							deviceList.setDeviceInfoV2(did, deviceInfoV2);
							String weiCloudVersion = !TextUtils.isEmpty(deviceInfo.getVersion()) ? deviceInfo.getVersion() : "";
							versionEdit.setText(weiCloudVersion);
						}
						return;
					}

					// Any other reply that mentions AlgorithmVersion is parsed as DeviceInfoIpc,
					// and only its algorithm version is shown.
					if (result.contains("AlgorithmVersion")) {
						DeviceInfoIpc deviceInfoIpc = JsonUtil.parseXml(HttpResponseParser.extractBody(result), new TypeToken<DeviceInfoIpc>() {}.getType());
						if (deviceInfoIpc != null) {
							algorithmVersionEdit.setText(deviceInfoIpc.getDeviceInfo().getAlgorithmVersion());
							algorithmLayout.setVisibility(View.VISIBLE);
						}
						return;
					}

                    String body = HttpResponseParser.extractBody(result);
                    String rootName = HttpResponseParser.parseRootElementName(body);
                    if (rootName == null) {
                        return;
                    }
                    LogUtil.logError("dev_edit", result);
                    // The branches test root names with contains in a fixed order, so a root
                    // matching several tags is handled only by the first one. "Device" is tested
                    // before "Time", for example.
                    if (rootName.contains(DEVICE_TAG)) {
                        deviceCap = XmlConfigParser.parseDeviceCapability(body);
                        if (deviceCap != null) {
                            String cloudUpgrade = deviceCap.cloud_upgrade;
                            // Only the exact string "TRUE" enables cloud upgrade. It adds the
                            // upgrade item to the HVR fragment and starts the host lookup in the
                            // background, so the firmware list may be cached before the user taps
                            // update.
                            if ("TRUE".equals(cloudUpgrade)) {
                                if (hvrFragment != null) {
                                    hvrFragment.addCloudUpgradeItem();
                                }
                                CloudUpgradeHostTask upgradeHostTask = new CloudUpgradeHostTask();
                                upgradeHostTask.start();
                            }
                        }
                    } else if (rootName.contains(IRCUT_TAG)) {
                        IRCUT ircut = XmlConfigParser.parseIrCut(body);
                        if (ircut == null) {
                            return;
                        }

                        // Each known IR-cut mode maps to a label. An unrecognised mode leaves the
                        // text as it was.
                        String mode = ircut.Mode;
                        if ("color".equals(mode)) {
                            ircutModeView.setText(getString(R.string.config_ircut_night_color));
                        } else if ("intelligent".equals(mode)) {
                            ircutModeView.setText(getString(R.string.config_ircut_night_intelligence));
                        } else if ("passivity".equals(mode)) {
                            ircutModeView.setText(getString(R.string.dev_ircut_mode_auto_passive));
                        } else if ("day".equals(mode)) {
                            ircutModeView.setText(getString(R.string.dev_ircut_mode_daytime));
                        } else if ("night".equals(mode)) {
                            ircutModeView.setText(getString(R.string.dev_ircut_mode_night));
                        } else if ("initiative".equals(mode)) {
                            ircutModeView.setText(getString(R.string.dev_ircut_mode_auto_active));
                        } else if ("time".equals(mode)) {
                            ircutModeView.setText(getString(R.string.dev_ircut_mode_timing));
                        }
                    } else if (rootName.contains(TIME_TAG)) {
                        TIME time = XmlConfigParser.parseTime(body);
                        if (time != null) {
                            String currTime = time.SystemTime;
                            // SystemTime is read as yyyyMMdd, then "T", then HHmmss. Month and day
                            // are printed unpadded while the time is padded. For example, year Y,
                            // month 3, day 5 at 8:00:05 shows as "Y-3-5 08:00:05". A shorter
                            // string throws and is caught by the outer handler.
                            int year = Integer.parseInt(currTime.split("T")[0].substring(0, 4));
                            int month = Integer.parseInt(currTime.split("T")[0].substring(4, 6));
                            int day = Integer.parseInt(currTime.split("T")[0].substring(6, 8));
                            int hour = Integer.parseInt(currTime.split("T")[1].substring(0, 2));
                            int min = Integer.parseInt(currTime.split("T")[1].substring(2, 4));
                            int sec = Integer.parseInt(currTime.split("T")[1].substring(4, 6));

                            String _hour = String.format("%02d", hour);
                            String _min = String.format("%02d", min);
                            String _sec = String.format("%02d", sec);
                            timeView.setText(year + "-" + month + "-" + day + " " + _hour + ":" + _min + ":" + _sec);
                        }
                    } else if (rootName.contains(EMAIL_TAG)) {
                        EMAIL email = XmlConfigParser.parseEmail(body);
                        if (email == null) {
                            return;
                        }

                        if (email.enable) {
                            emailView.setText(getString(R.string.on));
                        } else {
                            emailView.setText(getString(R.string.off));
                        }

                    } else if (rootName.contains(FTP_TAG)) {
                        FTP ftp = XmlConfigParser.parseFtp(body);
                        if (ftp == null) {
                            return;
                        }

                        if (ftp.enable) {
                            ftpView.setText(getString(R.string.on));
                        } else {
                            ftpView.setText(getString(R.string.off));
                        }
                        // IR-cut and time are queried only after the FTP reply arrives, so those
                        // rows fill in after the FTP row.
                        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_IRCUT, "");
                        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), CMD_GET_TIME, "");  // 校时
                    } else if (rootName.contains(MOTION_TAG)) {
                        MOVE move = XmlConfigParser.parseMove(body);
                        if (move == null) {
                            return;
                        }

                        if (move.enable) {
                            motionView.setText(getString(R.string.on));
                        } else {
                            motionView.setText(getString(R.string.off));
                        }
                    } else if (rootName.contains(FIRMWARE_LIST_TAG)) {
                        List<UPDATE_FIRMWARE> list = XmlConfigParser.parseFirmwareList(body);
                        if (list != null && list.size() > 0) {
                            AppHelper.dismissDialog(updateDialog);
                            UPDATE_FIRMWARE firmware = list.get(0);
                            if (deviceVersion != null && deviceVersion.length() > 0) {
                                // Only the first list entry is compared. For example, a device
                                // version "2.0.1-12345678abc" becomes "V2.0.1 12345678", and the
                                // indicator is shown when the entry's Version differs. A version
                                // without "-" skips the comparison.
                                String[] splitArr = deviceVersion.split("-");
                                if (splitArr.length > 1) {
                                    String majorVersion = "V" + deviceVersion.split("-")[0];
                                    String buildDate = deviceVersion.split("-")[1].substring(0, 8);

                                    Log.e("dev_", majorVersion + " " + buildDate);
                                    if (!firmware.Version.equals(majorVersion + " " + buildDate)) { // 检测更新
                                        updateIndicatorView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            firmwareList = list;
                            // If the user is waiting, UpdateActivity opens with the list, then the
                            // cache is cleared and the request flag reset. Otherwise the list is
                            // only cached for a later tap.
                            if (isUpdateRequested) {
                                Intent intent = new Intent(this, UpdateActivity.class);
                                intent.putExtra("list", (Serializable) list);
                                intent.putExtra("did", deviceInfo.getDid());
                                startActivity(intent);
                                firmwareList.clear();
                                isUpdateRequested = false;
                            }
                        } else {
                            // An empty or missing list reaches the user only when they asked for
                            // it. The dialog is closed, a no-data toast is shown and the request
                            // flag is cleared.
                            if (isUpdateRequested) {
                                AppHelper.dismissDialog(updateDialog);
                                ToastUtil.showToast(this, getString(R.string.dev_cloud_no_data));
                                isUpdateRequested = isUpdateRequested ? false : true;
                            }
                        }
                    } else if (rootName.contains("AudioAlarm")) {
                        ALARM_AUDIO alarmAudio = XmlConfigParser.parseAlarmAudio(body);
                        if (alarmAudio == null) {
                            return;
                        }
                        // Enable is compared ignoring case. When enabled, "alarm" and "dog" have
                        // their own labels and any other type shows the custom label. When
                        // disabled, the disabled label is shown.
                        if (alarmAudio.Enable.equalsIgnoreCase("true")) {
                            String alarmType = alarmAudio.Type;
                            if ("alarm".equals(alarmType)) {
                                alarmAudioView.setText(getString(R.string.audio_alarm));
                            } else if ("dog".equals(alarmType)) {
                                alarmAudioView.setText(getString(R.string.dev_audio_dog));
                            } else {
                                alarmAudioView.setText(getString(R.string.dev_audio_custom));
                            }
                        } else {
                            alarmAudioView.setText(getString(R.string.record_mode_disable));
                        }
                    } else if (rootName.contains("ResponseStatus")) {
                        RESPONSESTATUS responseStatus = XmlConfigParser.parseResponseStatus(body);
                        // A ResponseStatus for the upgrade-server PUT with code "0" moves the
                        // chain on to the firmware-list request with VersionType=default. Any
                        // status code starting with "180" closes the update dialog with a timeout
                        // toast.
                        if (responseStatus.requestURL.contains(CLOUD_UPGRADE_SERVER_PATH)) {
                            String sCode = responseStatus.statusCode;
                            if ("0".equals(sCode)) {
                                // 升级服务器设置成功后获取固件列表
                                StringBuilder builder = new StringBuilder();
                                builder.append("GET ").append(FIRMWARE_LIST_PATH).append("?VersionType=default HTTP/1.1");
                                DevicesManage.getInstance().cmd902(deviceInfo.getDid(), builder.toString(), "");
                            }
                        } else if (responseStatus.statusCode.startsWith("180")) {
                            AppHelper.dismissDialog(updateDialog);
                            ToastUtil.showToast(this, getString(R.string.channel_request_timeout));
                        }
                    }  else if (rootName.contains("Disk")) {
						List<DISK> list = XmlConfigParser.parseDiskList(HttpResponseParser.extractBody(result));
						if (list != null && list.size() > 0) {
							double totalCap = 0;
							double aviCap = 0;
							// Each disk's capacities are divided by 1024 and summed. The total is
							// rounded to one decimal, and aviMemory holds total minus available,
							// which is the used amount. For example, totals 2048 and 1024 with
							// available 1024 and 512 give "1.5G/3.0G".
							for (int i = 0; i < list.size(); i++) {
								totalCap += Double.parseDouble(list.get(i).TotalCapacity)/(1024);
								aviCap += Double.parseDouble(list.get(i).AvailableCapacity)/(1024);
							}
							BigDecimal b1 = new BigDecimal(totalCap);
							totalCap = b1.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
							BigDecimal b2 = new BigDecimal(totalCap-aviCap);
							double aviMemory = b2.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
							diskEdit.setText(getResources().getString(R.string.device_info_disk_used) + " " + aviMemory + "G/" + totalCap + "G");
						}
					}
                }
			} catch (Exception e) {
				LogUtil.reportException(e);
			}
		}
	}

	/**
	 * Shared gate for both reply paths. It is cleared by onPause and before most sub-screens open,
	 * and set again by onResume.
	 */
	private boolean isReceiverEnabled = true;
    /**
     * The mList_count extra. It sets how many trailing list positions count as server-side devices
     * in the save paths.
     */
    private int deviceListCount;
    private int devicePosition;
    private FList deviceList;

    /**
     * Trimmed copy of the security field, kept current by the TextWatcher. initData seeds it with
     * the stored password.
     */
    private String currentPassword = "";  // 临时保存密码

    /**
     * The last parsed capability set. It is replaced each time a reply with a "Device" root
     * element arrives.
     */
    private DEVICECAP deviceCap;

	/**
	 * Posts the account, the app key as "sn", the DID, the credentials and the alias to the
	 * local-to-cloud endpoint. A null or "-1" result shows a network toast. "-10" clears the saved
	 * login and logs out. Code "0" deletes the local record, empties both device lists, broadcasts
	 * LOGIN_SUCCESS and returns to MainActivity.
	 */
	class LocalToCloudTask extends AsyncTask {
		String account;
		String did;
		String userName;
		String password;
		String alias;

		public LocalToCloudTask(String account, String did, String userName, String password, String alias) {
			this.account = account;
			this.did = did;
			this.account = account;
			this.userName = userName;
			this.password = password;
			this.alias = alias;
		}

		@Override
		protected Object doInBackground(Object... obj) {
			StringBuffer urlserver = new StringBuffer();
			urlserver.append(ApiConfig.getBaseUrl()).append(ApiConfig.LOCAL_TO_CLOUD_PATH);
			JSONObject json = new JSONObject();
			try {
				json.accumulate("account", account);
				json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
				json.accumulate("did", did);
				json.accumulate("username", userName);
				json.accumulate("pwd", password);
				json.accumulate("alias", alias);
			} catch (Exception e) {
				LogUtil.reportException(e);
			}

			return HttpHelper.postJsonWithRefresh(urlserver.toString(), json.toString(), account);
		}

		@Override
		protected void onPostExecute(Object result) {
			if (null == result || "-1".equals(result)) {
                AppHelper.dismissDialog(loadingDialog);
				if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
					ToastUtil.showToast(DevicevEditActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
				} else {
					ToastUtil.showToast(DevicevEditActivity.this, getString(R.string.check_network));
				}
				return;
			}

			if ("-10".equals(result)) {
				preferences.edit().remove("user_id").commit();
				preferences.edit().remove("cid").commit();
				preferences.edit().remove("account").commit();
				preferences.edit().remove("password").commit();
				preferences.edit().remove("isLogin").commit();
				preferences.edit().remove("thirdPartyLogin").commit();
				preferences.edit().remove("thirdPartyName").commit();

				MyApplication.token = "";
				AppHelper.logout(DevicevEditActivity.this);
				return;
			}

			String json = (String) result;
			String code = JsonFieldParser.getCode(json);
			JsonFieldParser.getData(json);
			if ("0".equals(code)) {
				DatabaseHelper databaseHelper = new DatabaseHelper(DevicevEditActivity.this);
				databaseHelper.deleteDevice(deviceInfo.getDid());
				FList.getInstance().clear();
				DeviceFragment.cloudDeviceList.clear();
				// 发出广播更新
				Intent intent = new Intent();
				intent.setAction("LOGIN_SUCCESS");
				MyApplication.app.sendBroadcast(intent);

				Intent intent2 = new Intent(DevicevEditActivity.this, MainActivity.class);
				startActivity(intent2);
				DevicevEditActivity.this.finish();
			}
		}
	}

    /**
     * Requests deletion of the server record with the DBID appended to the delete path. An empty
     * account is passed as null. Only code "0" together with data "1" counts as deleted. Any other
     * answer toasts and keeps the screen open.
     */
    class DeleteDeviceTask extends AsyncTask {
		long deviceDbId;
		int position;

		public DeleteDeviceTask(long deviceDbId, int position) {
            this.deviceDbId = deviceDbId;
            this.position = position;
		}

		@Override
		protected Object doInBackground(Object... obj) {
			StringBuffer urlserver = new StringBuffer();
			urlserver.append(ApiConfig.getBaseUrl()).append(ApiConfig.DELETE_DEVICE_PATH).append("/").append(deviceDbId);
			JSONObject json = new JSONObject();
			String account = AccountStore.getAccount();
			if (TextUtils.isEmpty(account)) {
				account = null;
			}
			return HttpHelper.getJsonWithRefresh(urlserver.toString(), json.toString(), account);
		}

		@Override
		protected void onPostExecute(Object result) {
            // The loading dialog and its pending timeout are cleared before the result is
            // inspected, so every outcome ends the wait.
            if (null != loadingDialog && loadingDialog.isShowing()) {
                AppHelper.dismissDialog(loadingDialog);
                handler.removeMessages(MSG_DIALOG_TIMEOUT);
            }

			if (null == result || "-1".equals(result)) {
                if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
                    ToastUtil.showToast(DevicevEditActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
                } else {
                    ToastUtil.showToast(DevicevEditActivity.this, getString(R.string.check_network));
                }
				return;
			}

			// "-10" ends the session: the stored login fields are removed one by one, the token is
			// cleared and the app logs out.
			if ("-10".equals(result)) {
				preferences.edit().remove("user_id").commit();
				preferences.edit().remove("cid").commit();
				preferences.edit().remove("account").commit();
				preferences.edit().remove("password").commit();
				preferences.edit().remove("isLogin").commit();
				preferences.edit().remove("thirdPartyLogin").commit();
				preferences.edit().remove("thirdPartyName").commit();

				MyApplication.token = "";
				AppHelper.logout(DevicevEditActivity.this);
				return;
			}

			String json = (String) result;
			String code = JsonFieldParser.getCode(json);
			String data = JsonFieldParser.getData(json);
			if ("0".equals(code) && "1".equals(data)) {
                finishWithDeleteResult(); // 删除设备成功
			} else {
                ToastUtil.showToast(DevicevEditActivity.this, getString(R.string.check_network));
			}
		}
	}

	/**
	 * Set when the user asks for an upgrade and no list is cached. It decides whether a
	 * firmware-list reply opens UpdateActivity or is only cached, and whether errors are shown.
	 */
	private boolean isUpdateRequested;
	/**
	 * Created on the first handler message 100 and reused after that. It is null until then.
	 */
	private Dialog loadingDialog;

	/**
	 * Joins all lines of the stream as UTF-8, dropping line breaks. On an I/O error, whatever was
	 * read so far is returned, and the reader is closed in every case.
	 */
	private static String readStream(InputStream inputStream) {
		String result = "";
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
			String line = "";
			while((line = reader.readLine())!=null){
				result +=line;
			}
		} catch (UnsupportedEncodingException e) {
			LogUtil.reportException(e);
		} catch (IOException e) {
			LogUtil.reportException(e);
		}
		return result;
	}

	/**
	 * Codes 0 to 7 each select a status string resource, with 1 shown as online and 2 as offline.
	 * Any other value leaves the previous text unchanged.
	 */
	private void showDeviceStatus( int status) {
		if (status == 0) {
			deviceStatusView.setText(getText(R.string.device_list_connecting).toString());
		} else if (status == 1) {
			deviceStatusView.setText(getText(R.string.device_list_online).toString());
		} else if (status == 2) {
			deviceStatusView.setText(getText(R.string.device_list_offline).toString());
		} else if (status == 3) {
			deviceStatusView.setText(getText(R.string.device_list_unkonw_device).toString());
		} else if (status == 4) {
			deviceStatusView.setText(getText(R.string.device_list_connect_timeout).toString());
		} else if (status == 5) {
			deviceStatusView.setText(getText(R.string.device_list_wrong_pwd).toString());
		} else if (status == 6) {
			deviceStatusView.setText(getText(R.string.device_list_connect_fail).toString());
		} else if (status == 7) {
			deviceStatusView.setText(getText(R.string.device_list_connect_max).toString());
		}
	}


	@Override
	public void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_edit_device);
	}

	/**
	 * Shows a loading dialog and asks PushSubscribeHelper to refresh subscriptions. When that
	 * finishes, the dialog closes and the switch shows the helper's subscribed state for this DID.
	 */
	private void subscribePush()  {
        showLoading(new FinishCallback() {
            @Override
            public void onFinished() {

            }
        });

		PushSubscribeHelper.requestSubscribe(new PushTaskCallback() {
			@Override
			public void onFinish() {
                dismissLoadingDialog();
				isPushSubscribed = PushSubscribeHelper.isSubscribed(deviceInfo.getDid());
				pushSwitch.setOpened(isPushSubscribed);
			}
		});
	}

	/**
	 * Runs the push subscribe or unsubscribe on DevicesManage's thread pool and passes this
	 * activity's handler along, so the handler's push-result cases get the outcome.
	 */
	private void subscribePushInternal(final String did, final boolean enabled) {
		DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				PushManager.getInstance().subOrUnSub(MyApplication.getInstance().getApplicationContext(),
						handler, "CubeLive", did, enabled, "");
			}
		});
	}


	/**
	 * Server-side edit of a cloud device. The seven-argument constructor also sets newDid, which
	 * is added to the request only when non-null. Both callers send handler message 100 before
	 * executing, and that message is what creates loadingDialog.
	 */
	class EditDeviceTask extends AsyncTask {
		long dbId;
		String account;
		String did;
		String userName;
		String password;
		String alias;
		String newDid = null;

		public EditDeviceTask(long dbId, String account, String did, String userName, String password, String alias) {
			this.dbId = dbId;
			this.account = account;
			this.did = did;
			this.userName = userName;
			this.password = password;
			this.alias = alias;
		}

        public EditDeviceTask(long dbId, String account, String did, String userName, String password, String alias, String newDid) {
            this.dbId = dbId;
            this.account = account;
            this.did = did;
            this.userName = userName;
            this.password = password;
            this.alias = alias;
            this.newDid = newDid;
        }

		@Override
		protected Object doInBackground(Object... obj) {
			StringBuffer urlserver = new StringBuffer();
			urlserver.append(ApiConfig.getBaseUrl()).append(ApiConfig.modifyDevicePath);
			JSONObject json = new JSONObject();
			try {
				json.accumulate("id", dbId);
				json.accumulate("account", account);
				json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
				json.accumulate("did", did);
				json.accumulate("username", userName);
				json.accumulate("pwd", password);
				json.accumulate("alias", alias);
                if (newDid != null) {
                    json.accumulate("newDid", newDid);
                }
			} catch (Exception e) {
				LogUtil.reportException(e);
			}

			return HttpHelper.postJsonWithRefresh(urlserver.toString(), json.toString(), account);
		}

		@Override
		protected void onPostExecute(Object result) {
            if (loadingDialog.isShowing()) {
                AppHelper.dismissDialog(loadingDialog);
                handler.removeMessages(MSG_DIALOG_TIMEOUT);
            }
			if (null == result || "-1".equals(result)) {
				if (!WifiUtils.isNetworkAvailable(MyApplication.getInstance())) {
					ToastUtil.showToast(DevicevEditActivity.this, MyApplication.getInstance().getString(R.string.common_net_error));
				} else {
					ToastUtil.showToast(DevicevEditActivity.this, getString(R.string.server_data_exception));
				}
				return;
			}

			// The same session-expiry handling as the other tasks. The logout happens before any
			// edit is applied.
			if ("-10".equals(result)) {
				preferences.edit().remove("user_id").commit();
				preferences.edit().remove("cid").commit();
				preferences.edit().remove("account").commit();
				preferences.edit().remove("password").commit();
				preferences.edit().remove("isLogin").commit();
				preferences.edit().remove("thirdPartyLogin").commit();
				preferences.edit().remove("thirdPartyName").commit();

				MyApplication.token = "";
				AppHelper.logout(DevicevEditActivity.this);
				return;
			}

			String json = (String) result;
			String code = JsonFieldParser.getCode(json);
			// On code "0", FList is updated for the DID. setDevNewPortInfo is used when the
			// address changed. The screen then finishes with RESULT_DEVICE_EDITED. Any other code
			// closes only the dialog and keeps the screen open.
			if ("0".equals(code)) {
                if (newDid == null) {
                    FList.getInstance().setDevNewInfo(did, alias, userName, password);
                } else {  // 网络设置端口号
                    FList.getInstance().setDevNewPortInfo(did, alias, userName, password, newDid);
                }

				ToastUtil.showToast(DevicevEditActivity.this, getText(R.string.tips_edit_camera_ok).toString());
				Intent intent = new Intent();
				setResult(RESULT_DEVICE_EDITED, intent);
				intent.putExtra("DID", deviceInfo.getDid());
				finish();
			}
		}
	}

}
