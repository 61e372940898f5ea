/*
 * Keeps a background receive loop alive that blocks in DPS_API.DPS_RecvNotify for push messages
 * tied to the stored DPS_TOKEN, turns each message into a user notification, and appends new ones
 * to a per-account record file. onCreate and onStartCommand start the receive thread
 * (receiveTask), and onCreate also starts one WatchdogThread that calls reinitialize when DPS_API
 * reports too long without activity. The threads share the token, running, initialized and
 * lastIntent fields. Each receive call is bracketed by scheduleAlarm and cancelAlarm, so a
 * repeating wake-up alarm exists only while the call is blocked. parseMessage builds a record
 * string "text&time&DID&channel" that drives deduplication, the saved line "count&record" and
 * showNotification.
 */
package com.torbemex.ppcs_api;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.SubDeviceActivity;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.Base64Utils;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.RecordFileWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class DPS_Service extends Service
{
	/**
	 * Partial wake lock held from onCreate until onDestroy; null means none is held, which lets
	 * acquireWakeLock create at most one.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Creates and acquires the lock only when none exists, so repeated calls don't stack
	 * acquisitions; acquire() without a timeout holds it until releaseWakeLock.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE,
					DPS_Service.class.getCanonicalName());
			if (null != wakeLock) {
				LogUtil.logInfo("PM", "call acquireWakeLock");
				wakeLock.acquire();
			}
		}
	}

	/**
	 * Releases only a lock that is actually held, then clears the field so a later acquireWakeLock
	 * can create a fresh one; with nothing held it does nothing.
	 */
	private void releaseWakeLock() {
		if (null != wakeLock && wakeLock.isHeld()) {
			LogUtil.logInfo("PM", "call releaseWakeLock");
			wakeLock.release();
			wakeLock = null;
		}
    }

    /**
     * Tears the DPS library down and sets it up again, returning initialize's result. It is
     * synchronized because the watchdog thread, the receive thread and onStartCommand all call it
     * on the same instance, and a deinit must not interleave with another init.
     */
    private synchronized int reinitialize() {
		DPS_API.DPS_DeInitialize();
		return initialize();
	}

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {return null;}

	@Override
	public void onCreate() {
		// The library is initialized before the receive thread starts, and receiveTask skips its
		// own initialize while the initialized flag is true.
		initialize();

		acquireWakeLock();

		// An empty token means no push registration yet, so no receive thread is started here;
		// onStartCommand starts one regardless of the token.
		SharedPreferences sp = getSharedPreferences(SubDeviceActivity.prefsName, MODE_PRIVATE);
		token = sp.getString("DPS_TOKEN","");
		if (0 < token.length()) {
			running = true;
			readThread = new Thread(receiveTask);
			LogUtil.logError("DPS_Service", "onCreate - readthread.start");
			readThread.start();
		}
		// The flag keeps onCreate from starting a second watchdog on this instance; the watchdog
		// loops as long as the flag stays true.
		if (!watchdogStarted) {
			watchdogStarted = true;
			WatchdogThread watchdog = new WatchdogThread();
			watchdog.start();
		}
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Clearing running makes receiveTask's loop exit once its current step returns; the
		// interrupt wakes it if it is sleeping between retries.
		running = false;
		watchdogStarted = false;
		if (null != readThread) {
			readThread.interrupt();
			readThread = null;
		}
        {
            releaseWakeLock();

            initialized = false;
		}

		// Checks the account's notification record file under RecordFileWriter.subTag. When that
		// file holds data, the service asks to be started again through the START_SERVICE action,
		// using startForegroundService on Android O and later. A missing or empty file lets the
		// service stay stopped.
		File notificationFile = new File(getFilesDir(), RecordFileWriter.subTag + AccountStore.getStoredAccount() + ".txt");
		if(notificationFile != null && notificationFile.exists())
		{
			long fileSize = notificationFile.length();

			if(fileSize > 0)
			{
				Intent newIntent = new Intent();
				newIntent.setAction("com.torbemex.ppcs_api.DPS_Service.START_SERVICE");
				newIntent.setPackage(getPackageName());

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					startForegroundService(newIntent);
				}
				else {
					startService(newIntent);
				}
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.logError("DPS_Service", " is onStartCommand   intent = " + intent + "   RUN_THREAD=" + running);

		SharedPreferences sp = getSharedPreferences(SubDeviceActivity.prefsName, MODE_PRIVATE);
		// The token is reread on every start command, because it may have been stored after
		// onCreate ran.
		token = sp.getString("DPS_TOKEN", "");

		if(token.length()<0){
			return START_STICKY;
		}

		// load saved  receivedMessages into memory
		synchronized (receivedMessages) {
			receivedMessages.clear();
			// The list's contents are replaced with the entries saved for the current account, so
			// messages received before a restart are still recognised as repeats.
			receivedMessages.addAll(RecordFileWriter.readEntries(this, RecordFileWriter.alarmTag + AccountStore.getStoredAccount() + ".txt"));
		}

		// showNotification reuses this intent as the tap target for alarm notifications.
		lastIntent = intent;

		// The first start command, or one after the loop has ended, spawns the receive thread.
		// Otherwise the already running loop's library session is reset with reinitialize.
		if(!running){
			running = true;
			readThread = new Thread(receiveTask);
			LogUtil.logError("DPS_Service", "readthread  is start ");
			readThread.start();
		} else {
			reinitialize();
		}

		PackageManager pm = getApplication().getPackageManager();
		ApplicationInfo info = getApplication().getApplicationInfo();
		getApplication().getApplicationInfo().loadIcon(getPackageManager());
		// A real start intent is redirected to MainActivity and wrapped as the tap action. A null
		// intent, as when the system recreates a START_STICKY service, gets a freshly built one
		// instead. Both branches post the same low-importance foreground notification, which a
		// service started through startForegroundService must do promptly.
		if (null != intent)
		{
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			android.app.Notification.Builder builder = new android.app.Notification.Builder(this);
			// Request code 0 with FLAG_UPDATE_CURRENT means every activity PendingIntent built in
			// this class shares one slot, and the newest extras replace the old ones.
			PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager notificationManager = null;
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				String CHANNEL_ONE_ID = FOREGROUND_CHANNEL_ID;
				String CHANNEL_ONE_NAME = getString(R.string.push_sample);

				// IMPORTANCE_LOW keeps the persistent foreground notification quiet; creating the
				// channel again with the same id on later start commands leaves the existing
				// channel in place.
				NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(notificationChannel);
				builder.setChannelId(CHANNEL_ONE_ID);
			}

			builder.setContentIntent(pendingIntent);
			builder.setSmallIcon(info.icon);
			builder.setContentTitle(info.loadLabel(pm).toString());
			builder.setContentText(getString(R.string.push_sample));
			Notification notify = builder.build();

			// A resource id is used here only as the notification id, which startForeground
			// requires to be non-zero.
			startForeground(com.hh.timeselector.R.mipmap.ic_launcher,notify);
		}
		else
		{
			Intent newIntent = new Intent();
			newIntent.setAction("com.torbemex.ppcs_api.DPS_Service.START_SERVICE");
			newIntent.setPackage(getPackageName());
			{
				newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			    newIntent.setClass(DPS_Service.this, MainActivity.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				android.app.Notification.Builder builder = new android.app.Notification.Builder(DPS_Service.this);
				PendingIntent pendingIntent = PendingIntent.getActivity(this,0,newIntent,PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationManager notificationManager = null;
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					String CHANNEL_ONE_ID = FOREGROUND_CHANNEL_ID;
					String CHANNEL_ONE_NAME = getString(R.string.push_sample);
					NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.createNotificationChannel(notificationChannel);
					builder.setChannelId(CHANNEL_ONE_ID);
				}
				builder.setContentIntent(pendingIntent);
				builder.setSmallIcon(info.icon);
				builder.setContentTitle(info.loadLabel(pm).toString());
				builder.setContentText(getString(R.string.push_sample));
				Notification notify = builder.build();
				startForeground(com.hh.timeselector.R.mipmap.ic_launcher,notify);
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, calling
		// onStartCommand with a null intent; the else branch above handles that case.
		return START_STICKY;
	}

	/**
	 * Appends one line to the per-account alarm record file; the receive loop reads the leading
	 * counter back from the last line.
	 */
	private void saveRecord(String msg){
		RecordFileWriter.appendLine(this,RecordFileWriter.alarmTag+ AccountStore.getStoredAccount()+".txt",msg);
	}

	/**
	 * Builds an intent that matches scheduleAlarm's (same receiver and request code 0; extras are
	 * ignored when matching), so cancel removes that pending alarm.
	 */
	private void cancelAlarm() {
		Intent intent = new Intent(this, Alarm_Receiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	/**
	 * Each call cancels the previous alarm before setting a new one, so calling it before every
	 * receive leaves at most one pending repeating ELAPSED_REALTIME_WAKEUP alarm to
	 * Alarm_Receiver.
	 */
	public void scheduleAlarm() {
		Intent intent = new Intent(this, Alarm_Receiver.class);
		intent.putExtra("msg", "timer");
		PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmIntent);
		// 5 * 60000 = 300000 ms between repeats.
		int interval = 5 * 60000;
		// first trigger after one minute, then every five minutes
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+60000, interval, alarmIntent);
	}

	/**
	 * Token passed to DPS_RecvNotify; it is read and refilled by the main thread, the receive
	 * thread and the watchdog, and an empty value means not registered.
	 */
	String token = "";
	private static final String FOREGROUND_CHANNEL_ID = "com.velleno.megvii.noti.forground";
	Intent lastIntent;
	/**
	 * Loop flag for receiveTask, cleared by onDestroy, by receive error -12 and when the loop
	 * ends.
	 */
	volatile Boolean running = false;
	Thread readThread;
	/**
	 * Wakes every 30 s. While no token is stored it rechecks preferences every 20 s instead. With
	 * a token it asks DPS_GetLastAliveTime for a value in sn[0], and reinitializes when that value
	 * exceeds 40.
	 */
	private class WatchdogThread extends Thread
	{
		public void run()
		{
			while(watchdogStarted)
			{
				if(token.length() == 0)
				{
					SharedPreferences sp = getSharedPreferences("CubeLive", MODE_PRIVATE);
					token = sp.getString("DPS_TOKEN","");
					if(token.length() == 0)
					{
						try
						{
							Thread.sleep(20000);
						}
						catch(InterruptedException e)
						{
							LogUtil.reportException(e);
						}
						continue;
					}
				}

				// One-element array used as an out parameter; the return value res is only logged.
				int[] sn = new int[1];
				sn[0] = 0;
				int res = DPS_API.DPS_GetLastAliveTime(sn);
				LogUtil.logError("dps_", "dog:" + res);
				// no sign of life for too long: restart the DPS connection
				if(sn[0] > 40)
				{
					reinitialize();
				}
				try
				{
					Thread.sleep(30000);
				}
				catch(InterruptedException e)
				{
					LogUtil.reportException(e);
				}
			}
		}
	}
	/**
	 * Set by onCreate and cleared by onDestroy; the watchdog loop runs while it stays true.
	 */
	volatile Boolean watchdogStarted = false;

	/**
	 * When the screen is off, takes a bright wake lock with ACQUIRE_CAUSES_WAKEUP to switch it on;
	 * the receive loop calls this when reinitialize returns -7.
	 */
	public void wakeScreen(){
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (!pm.isScreenOn()) {
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			wl.acquire(10000);
		}
	}

    /**
     * Same as wakeScreen, with a caller-chosen timeout; showNotification passes 2000.
     */
    public void wakeScreenForDuration(int duration){
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            wl.acquire(duration);
        }
    }

	/**
	 * Counter written as the first field of each saved line; it is reloaded from the file's last
	 * line before each message, so numbering continues across restarts.
	 */
	int messageCount = 0;
	/**
	 * Record strings already seen; exact string equality decides whether a message is a repeat.
	 */
	private List<String> receivedMessages = new ArrayList<String>();
	/**
	 * Codes sent from the receive thread to handler, which runs them on the main thread.
	 */
	private static final int MSG_PARSE_ERROR = 101;
	private static final int MSG_RECV_FAILED = 102;
	private static final int MSG_UNKNOWN_ERROR = 104;

    /**
     * Runs the blocking receive loop: it waits for a token, arms the alarm, receives, disarms the
     * alarm, handles errors with reinitialize and a 2 s pause, then parses, deduplicates, saves
     * and notifies.
     */
    private Runnable receiveTask = new Runnable() {

		public void run() {
			LogUtil.logError("recv", "thread.start");

			try {
				// Receive buffer, zero-filled before each call so no bytes from a previous message
				// remain.
				byte[] pbyMsgBuf = new byte[1408];
				int[] pnMsgSize = new int[1];
				int nRet = 0;

                // Initializes only if onCreate has not already done so, or if onDestroy has
                // cleared the flag.
                if (!initialized) {
                    nRet = initialize();
                }
                LogUtil.logError("recv", "Thread - Init: " + nRet);
                while(DPS_Service.this.running){

					// Without a token the loop waits 30 s and rechecks preferences instead of
					// calling receive.
					if(token.length() == 0)
					{
						SharedPreferences sp = getSharedPreferences("CubeLive", MODE_PRIVATE);
						token = sp.getString("DPS_TOKEN","");
						if(token.length() == 0)
						{
							Thread.sleep(1000*30);
							continue;
						}
					}

                    LogUtil.logError("recv", "Thread is in a while " + nRet);
                    Arrays.fill(pbyMsgBuf, (byte) 0);
                    pnMsgSize[0] = pbyMsgBuf.length;
					scheduleAlarm();
					// The timeout argument is 60*60*1000*24 = 86400000.
					nRet = DPS_API.DPS_RecvNotify(token, pbyMsgBuf, pnMsgSize, 60*60*1000*24);
					// The alarm is cancelled as soon as the receive returns, whatever the result.
					cancelAlarm();
					LogUtil.logError("recv", "msg:" + nRet);
					// A negative result is an error. -12 ends the loop. -1, -8 and -7 reinitialize
					// the library, and if reinitialize itself returns -7 the screen is woken. Any
					// other code only notifies the handler. Every error case pauses 2 s before the
					// next pass.
					if (nRet < 0) {
						if (nRet == -12) {
							DPS_Service.this.running = false;
						}
						else if(
								nRet == -1 ||
										nRet == -8  ||
										nRet == -7){
							int ret = reinitialize();
							if (ret == -7) {
								wakeScreen();
							}
							handler.sendEmptyMessage(MSG_RECV_FAILED);
						}
						else {
							handler.sendEmptyMessage(MSG_UNKNOWN_ERROR);
						}

						Thread.sleep(2000);
						continue;
					}

					// the last saved line starts with the running message counter
					String record = RecordFileWriter.readLastLine(DPS_Service.this, RecordFileWriter.alarmTag + AccountStore.getStoredAccount() + ".txt");
					// For example, a last line "17&..." sets messageCount to 17, so the next new
					// message is saved as 18. A missing or empty file leaves the count unchanged.
					if (record != null && record.length() > 0){
						messageCount = Integer.parseInt(record.split("&")[0]);
					}

					// Only the pnMsgSize[0] bytes the call reported become the message text,
					// decoded with the platform default charset.
					String data = new String(Arrays.copyOf(pbyMsgBuf, pnMsgSize[0]));
					LogUtil.logError("dev_", data);

					try {
						// The first branch handles custom_content given as a quoted string.
						// getJSONObject fails on a string value, so the catch takes that string
						// itself as the base64 payload and looks for SPS at the root. An object
						// value would supply its own payload and SPS fields.
						boolean hasCustomContent = data.contains("\"custom_content\":\"");
						if(hasCustomContent) {
							JSONObject jsonObject = new JSONObject(data);
							String content = jsonObject.optString("content");
							jsonObject.optString("title");
							JSONObject jCustomContent = null;
							String payloadContent;
							boolean spsInRoot;
							try {
								jCustomContent = jsonObject.getJSONObject("custom_content");
								if(jCustomContent != null) {
									payloadContent = jCustomContent.optString("payload");
									spsInRoot = false;
								}else {
									payloadContent = jsonObject.optString("custom_content");
									spsInRoot = true;
								}
							}catch(Exception e){
								LogUtil.reportException(e);
								payloadContent = jsonObject.optString("custom_content");
								spsInRoot = true;
							}
							// The payload is base64; the decoded bytes form the "KEY=value" text
							// that parseMessage scans.
							byte[] decode1 = Base64Utils.decode(payloadContent.getBytes());
							String payload = new String(decode1);

							JSONObject jSPS;
							try {
								jSPS = spsInRoot ? jsonObject.getJSONObject("SPS") : jCustomContent.getJSONObject("SPS");
							}catch(Exception e){
								LogUtil.reportException(e);
								jSPS = null;
							}

							// The record's "&" fields are: index 1 the time, index 2 the DID and
							// index 3 the channel. The title becomes "[DID]" plus the device name,
							// and the text is the device label, time and event text.
							String[] parsed = parseMessage(content, payload);
							String msgRecord = parsed[3];
							String did = msgRecord.split("&")[2];
							String channel = msgRecord.split("&", -1)[3];
							String numberTag = "[" + did + "]" + parsed[0];
							String msgText2 = parsed[1] + msgRecord.split("&")[1] + parsed[2];
							// Whether or not SPS carries a file name, the same notification is
							// shown.
							if (jSPS != null) {
								String DLInfo = jSPS.optString("DLInfo");
								String FileName = jSPS.optString("FileName");
								jSPS.optInt("FileSize");

								String[] parts = DLInfo.split("P");
								if (FileName != null && FileName.length() > 0
										&& parts != null && parts.length > 1){
									showNotification(numberTag, msgText2, did);
								}else {
									showNotification(numberTag, msgText2, did);
								}
							}else {
								showNotification(numberTag, msgText2, did);
							}

							// In this branch the notification was already shown above, so a repeat
							// is still displayed but neither counted nor saved.
							synchronized (receivedMessages) {
								if (!receivedMessages.contains(msgRecord)){
									receivedMessages.add(msgRecord);
									messageCount++;
									saveRecord(messageCount+ "&" + msgRecord);
								}else {
									LogUtil.logError("dev_", "msg repeat..");
								}
							}
						}else {
							JSONObject jsonObject = new JSONObject(data);
							String content = jsonObject.getString("content");
							jsonObject.getString("title");
							String customContent = jsonObject.getString("custom_content");
							//获取报警内容
							JSONObject jCustomContent = new JSONObject(customContent);
							String payloadContent = jCustomContent.getString("payload");
							byte[] decode1 = Base64Utils.decode(payloadContent.getBytes());
							String payload = new String(decode1);

							String[] parsed = parseMessage(content, payload);
							String msgRecord = parsed[3];
							String msgText2 = parsed[1] + msgRecord.split("&")[1] + parsed[2];
							String did = msgRecord.split("&")[2];
							String numberTag = "[" + msgRecord.split("&")[2] + "]" + parsed[0];

							// Here only new records are counted, saved and shown; repeats are just
							// logged.
							synchronized (receivedMessages) {
								if (!receivedMessages.contains(msgRecord)){
									receivedMessages.add(msgRecord);
									messageCount++;
									saveRecord(messageCount+ "&" + msgRecord);
									showNotification(numberTag, msgText2, did);
								}else {
									LogUtil.logError("dev_", "msg repeat..");
								}
							}
						}
					} catch (Exception e1) {
						// Any parse failure (bad JSON, a missing key, a short split or substring)
						// posts a toast request to the main thread and moves on to the next
						// receive.
						LogUtil.reportException(e1);
						handler.sendEmptyMessage(MSG_PARSE_ERROR);
						continue;
					}
				}
				LogUtil.logError("recv", "thread while is over");
				// The loop ended, which happens after error -12 or onDestroy, so the service stops
				// itself; onDestroy then decides whether to request a restart.
				DPS_Service.this.running =false;
				DPS_Service.this.stopSelf();
			}
			catch(Exception e)
			{
				LogUtil.reportException(e);
			}
			// Runs on every exit path of the thread, including an exception such as an interrupt
			// during a sleep.
			DPS_API.DPS_DeInitialize();
		}
	};

	/**
	 * Prefixes a "yyyy-MM-dd HH:mm:ss" timestamp and appends the line to a file at the external
	 * storage root. The static lock serializes writers across threads in the process, and
	 * createLogFile makes sure the file exists first.
	 */
	public static void writeLog(String file,String message) {
		createLogFile(file);
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		message = dateformat.format(System.currentTimeMillis()) + " " + message;
			fileLock.lock();
			message+="\n";
			try {
				File rf = new File(Environment.getExternalStorageDirectory(),file);
				try (FileWriter fw = new FileWriter(rf, true)) {
					fw.write(message);
				}
			} catch (IOException e) {
				LogUtil.reportException(e);
			}
			fileLock.unlock();
	}
	/**
	 * Fair lock (true), so waiting writers get the lock in arrival order.
	 */
	private static final Lock fileLock = new ReentrantLock(true);

	/**
	 * Maps an ET event code from the payload to a localized string; any unlisted code gives "".
	 */
	private String getMessageByStringId(String key) {
		String ret = "";
		if ("0".equals(key)) {
			ret = getString(R.string.device_list_offline);
		}else if ("1".equals(key)) {
			ret = getString(R.string.device_list_online);
		}else if ("2".equals(key)) {
			ret = getString(R.string.push_Device_Disk_Error);
		}else if ("3".equals(key)) {
			ret = getString(R.string.push_Device_Disk_Full);
		}else if ("4".equals(key)) {
			ret = getString(R.string.push_Device_Illeagal_Access);
		}else if ("5".equals(key)) {
			ret = getString(R.string.push_Device_Restore_to_default);
		}else if ("6".equals(key)) {
			ret = getString(R.string.push_Encode_Error);
		}else if ("7".equals(key)) {
			ret = getString(R.string.push_IP_Conflict);
		}else if ("100".equals(key)) {
			ret = getString(R.string.push_Motion);
		}else if ("101".equals(key)) {
			ret = getString(R.string.push_Video_Lost);
		}else if ("102".equals(key)) {
			ret = getString(R.string.push_Line_cross);
		}else if ("103".equals(key)) {
			ret = getString(R.string.push_Video_Exception);
		}else if ("104".equals(key)) {
			ret = getString(R.string.push_Alarm_In);
		}else if ("500".equals(key)) {
			ret = getString(R.string.push_System_message);
		}
		return ret;
	}

	/**
	 * Creates an empty file at the external storage root if it is absent; a failure is reported,
	 * not thrown.
	 */
	public static void createLogFile(String name) {
		File logDir = Environment.getExternalStorageDirectory();
		File file=new File(logDir,name);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				LogUtil.reportException(e);
			}
		}
	}

	/**
	 * The flag is set whatever DPS_Initialize returns, so receiveTask won't call initialize
	 * itself. Errors from the connection surface later as negative DPS_RecvNotify results, which
	 * lead to reinitialize.
	 */
	public int initialize(){
		initialized = true;
		int ret = DPS_API.DPS_Initialize("203.0.113.10", 32750,
                "YOUR_DPS_INIT_KEY",0);
		return ret;
	}

	/**
	 * Cleared by onDestroy so a new receive thread initializes again.
	 */
	boolean initialized = false;

	/**
	 * Posts one alarm notification on a high-importance channel that plays a custom sound and
	 * bypasses Do Not Disturb. Tapping it opens MainActivity. It then wakes the screen for 2 s and
	 * broadcasts UPDATE_ALARM_MSG with the device id so listeners can refresh.
	 */
	private void showNotification(String title, String content, String DID){
		// Casting the millisecond clock to int keeps its low 32 bits, giving each notification its
		// own id unless two land in the same millisecond.
		int requestCode = (int)System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context
		.NOTIFICATION_SERVICE);

		PendingIntent contentIntent;
		Notification notification;
		String channelId = "com.velleno.megvii.noti";
		String channelName = "CubeLive";

		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
		/*
				 * Create Notification Channel
				 */
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			//设置Notification是否可以绕过，请勿打扰”模式
			notificationChannel.setBypassDnd(true);
			notificationChannel.canBypassDnd();//可否绕过，请勿打扰”模式
			notificationChannel.setLockscreenVisibility(Notification
					.VISIBILITY_SECRET);//锁屏不显示通知内容
			notificationChannel.getGroup();//可以获取到通知渠道的分组
			// Sound and other channel settings take effect only when the id is first created; the
			// system keeps existing channel settings on later calls.
			notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm_sound), Notification.AUDIO_ATTRIBUTES_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
			/*
			 * Create push notification
			 */

			notification = new NotificationCompat.Builder(getApplicationContext()).setChannelId(channelId)
					.setSmallIcon( R.mipmap.ic_push_small)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), com.hh.timeselector.R.mipmap.ic_launcher))
					.setContentTitle(title)
					.setContentText(content)
					.setPriority(4)
					.build();
        }
        else
        {
            /*
             * create push notification.
             */
			notification = new Notification.Builder(getApplicationContext())
					.setSmallIcon(com.hh.timeselector.R.mipmap.ic_launcher)
					.setContentTitle(title)
					.setContentText(content)
					.setPriority(Notification.PRIORITY_MAX)
					.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm_sound))
					.build();

        }

		// The lastIntent object itself is reused and modified, the same object onStartCommand
		// already redirected to MainActivity.
		Intent newIntent;
		if(lastIntent != null)
			newIntent = lastIntent;
		else
		{
			newIntent = new Intent();
			newIntent.setAction("com.torbemex.ppcs_api.DPS_Service.START_SERVICE");
			newIntent.setPackage(getPackageName());
		}
		newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		newIntent.setClass(this, MainActivity.class);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT shares one PendingIntent slot with the
		// foreground notification's.
		contentIntent = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		notificationManager.notify(requestCode, notification);
		wakeScreenForDuration(2000);

		Intent intent = new Intent();
		intent.setAction("UPDATE_ALARM_MSG");
		intent.putExtra("alarm_did", DID);
		MyApplication.app.sendBroadcast(intent);
	}

	// returns {device name, device label, event text, "text&time&DID&channel"}
	private String[] parseMessage(String content, String strJson)
	{
		// Tracing content "[A][B][C]": the text after the first "]" splits into "[B" and "[C", so
		// the title is "B", the label is "[C]" and the text starts "[B] [C]". In the payload, ET
		// is read up to "#CH=", so it must come before CH. CH takes a single character, and "0"
		// becomes "1". TM needs 15 characters after "TM=" (its index plus 18 must be inside the
		// string); they are reformatted as dddd-dd-dd dd:dd:dd, skipping character 8. DID takes
		// the 19 characters after "DID=".
		String strTitle = "";
		String strDeviceName = "";
		String strEvent = "";
		String strJsonData = "";
		String strMessage="";
		String strDID = "";
		String strChannel = "";
        if(content!=null&&content.length() > 0){
			String[] deviceIndex= content.substring(content.indexOf("]")+1, content.length()).split("]");
			String deviceUIDName= deviceIndex[0];

			if(deviceUIDName!=null) {
				strJsonData += "[";
				deviceUIDName = deviceUIDName.substring(1, deviceUIDName.length());
				strTitle = deviceUIDName;
				strJsonData += deviceUIDName;
				strJsonData +="] ";
			}
			String[] devices= content.split("]");
			if(devices.length>=3){
				String deviceName=devices[2]+"]";
				strDeviceName = deviceName;
				strJsonData += deviceName;
			}
		}
		if (strJson != null && strJson.length() > 0) {
			strJsonData += " "+getString(R.string.push_have_a)+" ";
			strEvent += getString(R.string.push_have_a);
			if (strJson.contains("CH=")) {
				int channelIndex = strJson.indexOf("CH=");
				String strCH = strJson.substring(channelIndex + 3, channelIndex + 4);
				if(strCH != null && strCH.equals("0")){
					strCH = "1";
				}
				strChannel = strCH;
			}
			if (strJson.contains("ET=")) {
				int etIndex = strJson.indexOf("ET=");
				String strET = strJson.substring(etIndex + 3, strJson.indexOf("#CH=") );
				strJsonData += getMessageByStringId(strET);
				strJsonData += " ";
				strJsonData += getString(R.string.event);
				strEvent += "["+getMessageByStringId(strET)+"]" +getString(R.string.event);
			}
			if (strJson.contains("TM=")) {
				String strTM = "";
				int tmIndex = strJson.indexOf("TM=");
				if (strJson.length() > tmIndex + 18) {
					strTM = strJson.substring(tmIndex + 3, tmIndex + 18);
					strTM = strTM.substring(0, 4) + "-" + strTM.substring(4, 6) + "-" + strTM.substring(6,				8) + " " + strTM.substring(9, 11) + ":" + strTM.substring(11, 13) + ":" + strTM
					.substring(13, 15);
					strMessage = strTM;
				}
			}
			if (strJson.contains("DID=")) {
				int didIndex = strJson.indexOf("DID=");
				strDID = strJson.substring(didIndex + 4, didIndex + 23);
			}
		}
		return new String[]{strTitle, strDeviceName, strEvent, strJsonData + "&" + strMessage + "&" + strDID+"&"+ strChannel,};
	}

	/**
	 * Created during service construction, so it runs on the main thread where toasts must be
	 * shown; only MSG_PARSE_ERROR shows anything to the user.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_PARSE_ERROR:
					ToastUtil.showToast(DPS_Service.this, getString(R.string.push_msg_parse_error));
					break;

				case MSG_RECV_FAILED:
					token.length();
					break;

				case MSG_UNKNOWN_ERROR:
					token.length();
					break;

				default:
					break;
			}
		}
	};
}
