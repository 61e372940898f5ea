/*
 * Drives a device firmware cloud upgrade by sending HTTP-style request text through
 * DevicesManage.cmd902 and reacting to the replies, which come back as GET_SET_CONFIG_BY_HTTP
 * broadcasts. onStartCommand stores the device id and passport, then either polls download status
 * every 2 s (step "one") or polls the upgrade result every 3 s (step "two"). The receiver tells
 * replies apart by their XML root element: a download status of "2" stops status polling and sends
 * the start-upgrade PUT. A ResponseStatus of "0" for that PUT starts result polling, and an
 * UpgradeStatus reply ends it. Every outcome is shown in one notification with id 1111, which each
 * call replaces.
 */
package com.torbemex.ppcs_api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.R;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.model.xmlconfig.UPDATE_RESULT;
import com.megvii.cubelive.model.xmlconfig.UPDATE_STATUS;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.XmlConfigParser;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 升级服务
 */
public class Update_Service extends Service {


	private static final String TAG = "Update_Service";

	private static final String STATUS_KEY = "Status";
	private static final String UPGRADE_STATUS_KEY = "UpgradeStatus";
	private static final String START_UPGRADE_PATH = "/System/CloudUpgradeStartUpgrade";
	private static final String START_UPGRADE_REQUEST = "PUT " + START_UPGRADE_PATH;
	/**
	 * Both prefixes get the passport appended and then " HTTP/1.1"; the prefix joined with TAG is
	 * passed as cmd902's third argument.
	 */
	private static final String DOWNLOAD_STATUS_URL_PREFIX = "GET /System/CloudUpgradeDownloadStatus?Passport=";
	private static final String RESULT_URL_PREFIX = "GET /System/CloudUpgradeResult?Passport=";

	private String deviceId;
	private String passport;
	private String step;
	private Timer statusTimer ;
	private Timer resultTimer ;
	/**
	 * Static, so it is shared by all instances; it becomes true while status reports "1" and false
	 * after a download failure, an upgrade result or onDestroy.
	 */
	public static boolean downloading;


	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@RequiresApi(api = Build.VERSION_CODES.O)
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
					String tag = intent.getStringExtra("tag");
					String http = intent.getStringExtra("http");
					String body = HttpResponseParser.extractBody(http);
					String rootElement = HttpResponseParser.parseRootElementName(body);//获得内容的第一个节点名称
					String devId = intent.getStringExtra("deviceId");
					// A reply whose body has no root element is ignored.
					if(rootElement==null){
						return;
					}

					if(rootElement.contains("ResponseStatus")){
						RESPONSESTATUS responsestatus = XmlConfigParser.parseResponseStatus(body);
						// ResponseStatus replies are matched by the request URL they echo, so the
						// start-upgrade reply is handled apart from replies to status queries.
						if (responsestatus.requestURL.contains(START_UPGRADE_PATH)) {    //发通知升级
							if ("0".equals(responsestatus.statusCode)) {
								ToastUtil.showToast(Update_Service.this, getString(R.string.dev_cloud_upgrade_set));
								resultTimer = new Timer();
								// Result polling begins 30 s after the upgrade is accepted and
								// repeats every 3 s.
								resultTimer.schedule(new ResultQueryTask(), 30 * 1000, 3 * 1000);
								showNotification(getString(R.string.dev_cloud_upgrade_set), "");
							} else {
								showNotification(getString(R.string.common_param_error), "");
								if (responsestatus.statusCode.equals("18034")) {
									ToastUtil.showToast(Update_Service.this, getString(R.string.dev_cloud_version_error));
									showNotification(getString(R.string.dev_cloud_version_error), "");
								}
							}
						} else{
							// Codes 18015, the four conflict codes and any other code starting
							// with "180" each stop status polling; codes outside "180" leave it
							// running.
							if(responsestatus.statusCode.equals("18015")){  //18015 设备不能联网
								ToastUtil.showToast(Update_Service.this, getString(R.string.dev_cloud_net_error));
								showNotification(getString(R.string.dev_cloud_net_error), "");
								if (statusTimer != null) statusTimer.cancel();
							}else if(responsestatus.statusCode.equals("18013") //正在进行确认操作
									|| responsestatus.statusCode.equals("18014") //正在进行检测操作
									|| responsestatus.statusCode.equals("18017") //正在进行写flash操作
									|| responsestatus.statusCode.equals("18032")){ //18032 正在进行APP下载
								ToastUtil.showToast(Update_Service.this, getString(R.string.dev_cloud_conflict));
								showNotification(getString(R.string.dev_cloud_conflict), "");
								if (statusTimer != null) statusTimer.cancel();
							}else if(responsestatus.statusCode.startsWith("180")){
								Toast.makeText(Update_Service.this,
										String.format(getString(R.string.dev_cloud_tip_exception),
										responsestatus.statusCode), Toast.LENGTH_LONG).show();
								showNotification(String.format(getString(R.string.dev_cloud_tip_exception),
										responsestatus.statusCode), "");
								if (statusTimer != null) statusTimer.cancel();
							}
						}
					}else if(rootElement.contains(UPGRADE_STATUS_KEY)){
						UPDATE_RESULT update_result = XmlConfigParser.parseUpgradeResult(body);
						int statusCode = HttpResponseParser.parseStatusCode(http);
						// Only HTTP 200, a parsed result and Status "0" end result polling and give
						// the success message; other results leave polling running.
						if (200 == statusCode && update_result != null) {
							if ("0".equals(update_result.Status)) {
								downloading=false;
								resultTimer.cancel();
								ToastUtil.showToast(Update_Service.this, getString(R.string.dev_cloud_upgrad_suc));
								showNotification(getString(R.string.dev_cloud_upgrad_suc),"  "+update_result.FirmwareName);
							}
						}
					}else if(rootElement.contains(STATUS_KEY)){
						int statusCode = HttpResponseParser.parseStatusCode(http);
						if (200 == statusCode) {
							UPDATE_STATUS downloadStatus = XmlConfigParser.parseUpgradeStatus(body);
							if (downloadStatus.Status.equals("1")) {//正在下载
								downloading=true;
								// The float cast makes the division non-integer, and the value is
								// rounded to one decimal: SentSize 1234 and TotalSize 5000 give
								// 0.2468 × 1000 = 246.8, which rounds to 247 and divides to 24.7,
								// shown as "24.7%".
								float process = Math.round((float) Integer.parseInt(downloadStatus.SentSize) / Integer.parseInt(downloadStatus.TotalSize) * 100f * 10) / 10f;
								showNotification(getString(R.string.dev_cloud_downing), process + "%");
							} else if (!downloadStatus.Status.equals("0")) {
								if (downloadStatus.Status.equals("2")) {//下载完成
									showNotification(getString(R.string.dev_cloud_download), "");
									statusTimer.cancel();
									// The request is the PUT line, a blank line and then the
									// Action XML body carrying the passport.
									String s = START_UPGRADE_REQUEST + "\r\n"   +"\r\n"  + buildActionXml(passport);
									DevicesManage.getInstance().cmd902(devId,
											s ,
											START_UPGRADE_REQUEST + TAG);
								} else if (downloadStatus.Status.equals("3")){//下载失败
									downloading=false;
									ToastUtil.showToast(Update_Service.this, getString(R.string.dev_cloud_download_fail));
									showNotification(getString(R.string.dev_cloud_download_fail), getString(R.string.dev_cloud_tip_exception_2));
									statusTimer.cancel();
								}
							}
						}
					}
					break;
				default:
					break;
			}
		}
	};

	public Update_Service() {
	}
	/**
	 * Runs on the timer thread and reads deviceId and passport as last set by onStartCommand.
	 */
	class StatusQueryTask extends TimerTask {
		public void run() {
			String s = DOWNLOAD_STATUS_URL_PREFIX + passport;
			DevicesManage.getInstance().cmd902(deviceId,
					s + " HTTP/1.1", DOWNLOAD_STATUS_URL_PREFIX + TAG);
			return;
		}
	}

	class ResultQueryTask extends TimerTask{
		public void run() {
			String s = RESULT_URL_PREFIX + passport;
			DevicesManage.getInstance().cmd902(deviceId,
					s + " HTTP/1.1",RESULT_URL_PREFIX + TAG);
			return;
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		registerUpdateReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		downloading=false;
		if (statusTimer != null) statusTimer.cancel();
		if (resultTimer != null) resultTimer.cancel();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The extras "did", "passport" and "step" are read on every start; a step other than "one"
		// or "two" only updates these fields.
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		deviceId = intent.getStringExtra("did");
		passport = intent.getStringExtra("passport");
		step = intent.getStringExtra("step");
		if ("one".equals(step)) {
			if (statusTimer != null) statusTimer.cancel();
			statusTimer = new Timer();
			// The first download-status query is sent after 2 s and then every 2 s.
			statusTimer.schedule(new StatusQueryTask(), 2 * 1000, 2 * 1000);
		}else if ("two".equals(step)) {
			resultTimer = new Timer();
			// Result polling here starts after 15 s, which is sooner than the 30 s used after an
			// accepted start-upgrade reply.
			resultTimer.schedule(new ResultQueryTask(), 15 * 1000, 3 * 1000);
			showNotification(getString(R.string.dev_cloud_upgrade_set), "");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void registerUpdateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private String buildActionXml(String pwd) {
		// %1$s is a positional argument, so a password "p1" yields
		// "<Action>\n<Passport>p1</Passport>\n</Action>\n".
		String xml = "<Action>\n" + "<Passport>%1$s</Passport>\n" + "</Action>\n";
		return String.format(xml, pwd);
	}


	//显示系统通知
	private void  showNotification(String title,String content) {
		Notification notification = null;
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On API 26 and above the notification is posted on a channel whose id is TAG with low
		// importance; older levels use the platform builder with only the launcher icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(TAG,
					"CubeLive", NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
					.setChannelId(TAG)
					.setSmallIcon(R.mipmap.ic_push_small)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), com.hh.timeselector.R.mipmap.ic_launcher))
					.setContentTitle(title)
					.setContentText(content)
					.setPriority(NotificationCompat.PRIORITY_MAX);
			notification = builder.build();
		} else {
			Notification.Builder builder = new Notification.Builder(getApplicationContext())
					.setSmallIcon(com.hh.timeselector.R.mipmap.ic_launcher)
					.setContentTitle(title)
					.setContentText(content)
					.setPriority(Notification.PRIORITY_LOW);
			notification = builder.build();
		}
		// The fixed id 1111 makes each call replace the previous notification, so progress updates
		// overwrite one another.
		notificationManager.notify(1111, notification);
	}


}
