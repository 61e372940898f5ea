/*
 * Keeps a background receive loop running that blocks on DPS_API.DPS_RecvNotify with the stored
 * sub_token, parses each message as JSON and rebroadcasts its content, payload and image URL
 * inside the app under PushConstants.ACTION_PUSH_SUCCESS. onCreate and onStartCommand start the
 * receive thread once a token exists. onStartCommand also puts the service in the foreground and
 * starts a timer that checks every minute whether ZWDeamonService is running and starts it if not.
 * A watchdog thread, started once in onCreate, polls the last alive time and rebuilds the DPS
 * session, sharing subToken and the reinitDps lock with the receive thread. onDestroy clears the
 * run flags so both loops finish, and releases the wake lock.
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
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.util.LogUtil;
import com.velleno.pushcore.PushManager;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ZWDPSService extends Service {

    /**
     * Receive thread; a new Thread is made whenever onStartCommand finds runRecvThread false, and
     * onDestroy interrupts and nulls it.
     */
    Thread readThread;
    /**
     * Loop flag for recvRunnable, volatile because the service callbacks set it while the receive
     * thread reads it; the loop also clears it on a -12 result or a normal exit.
     */
    volatile Boolean runRecvThread = false;
    /**
     * Guards the single WatchdogThread: onCreate starts one only while this is false, and
     * onDestroy clearing it lets the watchdog leave its loop after its current sleep.
     */
    volatile Boolean watchdogRunning = false;
    private PowerManager.WakeLock wakeLock = null;
    int retryCount = 0;
    /**
     * Token passed to DPS_RecvNotify; when empty it is reread from sub_token by onCreate,
     * onStartCommand and the receive loop, and from DPS_TOKEN by the watchdog.
     */
    String subToken;
    /**
     * While false the receive thread calls initDps before looping; onDestroy resets it to false.
     */
    boolean dpsInitialized = false;
    private int pendingCount = 0;
    private Timer daemonTimer;
    /**
     * Assigned in onCreate before the watchdog starts, since WatchdogThread reads it with no null
     * check.
     */
    private SharedPreferences prefs;

    private static final int MSG_RECV_FAILED = 101;
    private static final int MSG_RETRY = 102;

    /**
     * Creates and acquires a partial wake lock only when the field is null, so repeated calls
     * don't stack locks; it is held with no timeout until releaseWakeLock in onDestroy.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, ZWDPSService.class.getCanonicalName());
            if (wakeLock != null) {
                LogUtil.logVerbose("PM", "call acquireWakeLock");
                wakeLock.acquire();
            }
        }
    }

    /**
     * Nulling the field after release lets a later acquireWakeLock create a fresh lock; nothing
     * happens if no lock is held.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            LogUtil.logVerbose("PM", "call releaseWakeLock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Tears down and re-creates the DPS session and returns initDps's status; synchronized so its
     * two callers, the receive thread and the watchdog, cannot interleave their deinit and init
     * calls.
     */
    private synchronized int reinitDps() {
        DPS_API.DPS_DeInitialize();
        return initDps();
    }

    /**
     * Runs from onStartCommand's timer after 1 s and then every 60 s, starting ZWDeamonService
     * through its START_SERVICE action when it is not found running; ZWDeamonService does the same
     * for this service, so each restarts the other.
     */
    class DaemonStartTask extends TimerTask {

        @Override
        public void run() {
            if (!PushManager.isServiceExisted(ZWDPSService.this, "com.torbemex.ppcs_api.ZWDeamonService")) {
                Intent wakeIntent = new Intent();
                wakeIntent.setAction("com.torbemex.ppcs_api.ZWDeamonService.START_SERVICE");
                wakeIntent.setPackage(ZWDPSService.this.getPackageName());
                wakeIntent.putExtra("startId", "" + System.currentTimeMillis());
                ZWDPSService.this.startService(wakeIntent);
            }
        }
    }


    /**
     * Bound to the looper of the thread that constructs the service; the receive thread posts
     * MSG_RECV_FAILED and MSG_RETRY to it.
     */
    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECV_FAILED:
                    break;
            }
        }
    };

    /**
     * Body of the receive thread: initializes DPS if needed, then loops while runRecvThread,
     * waiting for one notification per pass, sleeping 10 s after an error code, and otherwise
     * parsing and broadcasting the message. An exception thrown out of the loop ends the thread,
     * and DPS_DeInitialize runs after both a normal exit and a caught exception.
     */
    private Runnable recvRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.logVerbose("recv", "thread.start");
            try {
                boolean custom = false;
                byte[] recvbuf = new byte[1408];
                int[] recvSize = new int[1];
                int ret = 0;
                if (!dpsInitialized) {
                    ret = initDps();
                }
                LogUtil.logVerbose("recv", "Thread - Init: " + ret);
                while(runRecvThread) {
                    // With no token there is nothing to receive on, so the loop rereads sub_token
                    // and waits 30 s between tries instead of calling DPS_RecvNotify.
                    if (subToken.length() == 0) {
                        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        subToken = defaultSharedPreferences.getString("sub_token", "");
                        if(subToken.length() == 0) {
                            Thread.sleep(1000 * 30);
                            continue;
                        }
                    }
                    LogUtil.logVerbose("recv", "Thread is in a while ");

                    // Clear the buffer and reset recvSize to the full 1408-byte capacity on each
                    // pass, because the copy below uses whatever recvSize[0] holds after the call.
                    Arrays.fill(recvbuf, (byte) 0);
                    recvSize[0] = recvbuf.length;
                    // The alarm is armed only around the blocking call: it first fires 60 s in and
                    // then every 5 min while DPS_RecvNotify is still waiting, and cancelAlarm
                    // disarms it once the call returns.
                    scheduleAlarm();
                    // Waits up to 24 * 3600 * 1000 = 86,400,000 ms; the code treats any
                    // non-negative return as a received message and a negative one as an error
                    // code.
                    int dpsMsgLength = DPS_API.DPS_RecvNotify(subToken, recvbuf, recvSize, 24 * 3600 * 1000);
                    cancelAlarm();
                    LogUtil.logDebug("dev_", "DPS_RecvNotify ret:" + dpsMsgLength);

                    // Every error code ends in a 10 s sleep before the next pass: -12 clears
                    // runRecvThread so the loop exits, -1, -8 and -7 first rebuild the DPS session
                    // and wake the screen if that returns -1, and any other code only posts
                    // MSG_RETRY.
                    if (dpsMsgLength < 0) {
                        /* PPCS 接收异常 */
                        if (dpsMsgLength == -12) {
                            runRecvThread = false;
                        } else if (dpsMsgLength  == -1 || dpsMsgLength  == -8
                                || dpsMsgLength  == -7) {
                            if (reinitDps() == -1) {
                                wakeScreen();
                            }
                            msgHandler.sendEmptyMessage(MSG_RETRY);
                        } else {
                            msgHandler.sendEmptyMessage(MSG_RETRY);
                        }
                        Thread.sleep(1000 * 10);
                        continue;
                    }
                    // Before the message is handled, the service named on PushManager is started
                    // through its intent action if both names are set and it isn't running.
                    String serviceClassName = PushManager.getInstance().serviceClassName;
                    String serviceIntentString = PushManager.getInstance().serviceIntentString;
                    if(serviceClassName.length()>0&&serviceIntentString.length()>0){
                        boolean serviceExisted = PushManager.isServiceExisted(ZWDPSService.this, serviceClassName);
                        LogUtil.logDebug("push_", "going to start " + serviceExisted + " service");
                        if(!serviceExisted) {
                            Intent wakeIntent = new Intent();
                            wakeIntent.setAction(serviceIntentString);
                            wakeIntent.setPackage(ZWDPSService.this.getPackageName());
                            ZWDPSService.this.startService(wakeIntent);
                        }
                    }

                    // Decodes only the recvSize[0] bytes reported for this message, using the
                    // platform default charset, so zeros left in the cleared buffer are not part
                    // of the text.
                    String recvStr = new String(Arrays.copyOf(recvbuf, recvSize[0]));
                    LogUtil.logInfo("dev_", "recvStr:" + recvStr);
                    try {
                        String imgUrl = "", contentStr = "", payload = "";
                        JSONObject jObjResponse = null;
                        JSONObject jObjResponseCustomContent = null;
                        // The branch is chosen by a plain text search for the quoted key
                        // "custom_content" before any parsing; the second branch reads fields with
                        // optString, which yields an empty string for an absent key instead of
                        // throwing.
                        if (!recvStr.contains("\"custom_content\"")) {
                            jObjResponse = new JSONObject(recvStr);
                            contentStr = jObjResponse.getString("content");
                            JSONObject jObjCustomContent = new JSONObject(jObjResponse.getString("custom_content"));
                            payload = jObjCustomContent.getString("payload");
                        } else {
                            jObjResponse = new JSONObject(recvStr);
                            contentStr = jObjResponse.optString("content");
                            // custom_content may be a nested object or a plain value:
                            // getJSONObject throws when it isn't an object, and the catch then
                            // takes the raw value as the payload and marks the message custom, so
                            // SPS is looked up at the top level.
                            try {
                                jObjResponseCustomContent = jObjResponse.getJSONObject("custom_content");
                                if (jObjResponseCustomContent != null) {
                                    custom = false;
                                    payload = jObjResponseCustomContent.optString("payload");
                                } else {
                                    custom = true;
                                    payload = jObjResponse.optString("custom_content");
                                }
                            } catch (Exception e) {
                                LogUtil.reportException(e);
                                custom = true;
                                payload = jObjResponse.optString("custom_content");
                            }

                            // SPS is read from the top level for custom messages and from inside
                            // custom_content otherwise; when it is absent the exception is
                            // reported and imgUrl stays empty.
                            JSONObject jObjSPS = null;
                            try {
                                if(custom){
                                    jObjSPS = jObjResponse.getJSONObject("SPS");
                                }else{
                                    jObjSPS = jObjResponseCustomContent.getJSONObject("SPS");
                                }
                            } catch (Exception e) {
                                LogUtil.reportException(e);
                            }

                            if (jObjSPS != null) {
                                String DLInfo = jObjSPS.optString("DLInfo");
                                String FileName = jObjSPS.optString("FileName");
                                int FileSize = jObjSPS.optInt("FileSize");
                                String temp[] = DLInfo.split("P");
                                if (FileName != null && FileName.length() > 0) {
                                    if (temp != null && temp.length > 1) {
                                        imgUrl = "http://" + temp[1] + "/" + FileName;
                                    }
                                }
                            }
                        }
                        // Broadcast only within this app's package, carrying the content, payload,
                        // possibly empty image URL and the whole raw text as "all".
                        Intent intent = new Intent();
                        intent.setAction(PushConstants.ACTION_PUSH_SUCCESS);
                        intent.setPackage(ZWDPSService.this.getPackageName());
                        intent.putExtra("content", contentStr);
                        intent.putExtra("payload", payload);
                        intent.putExtra("imgUrl", imgUrl);
                        intent.putExtra("all", recvStr);
                        sendBroadcast(intent);
                    } catch (Exception je) {
                        LogUtil.reportException(je);
                        msgHandler.sendEmptyMessage(MSG_RECV_FAILED);
                    }
                }
                // Reached only when the loop ends normally; an exception out of the loop, such as
                // the InterruptedException that onDestroy's interrupt raises during a sleep, goes
                // to the catch instead.
                runRecvThread = false;
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
            DPS_API.DPS_DeInitialize();
        }
    };

    @Override
    public void onCreate() {
        // The wake lock is taken at creation and held for the service's whole life; the receive
        // thread starts here only if a token is already stored, otherwise onStartCommand starts it
        // later.
        acquireWakeLock();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        subToken = prefs.getString("sub_token", "");
        if(subToken.length() > 0) {
            runRecvThread = true;
            readThread = new Thread(recvRunnable);
            LogUtil.logVerbose("ZWDPSService", "onCreate - readthread.start");
            readThread.start();
        }
        if(!watchdogRunning) {
            watchdogRunning = true;
            (new WatchdogThread()).start();
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Clearing both flags lets the receive and watchdog loops finish at their next check;
        // interrupt also wakes the receive thread if it is in one of its sleeps, and resetting
        // dpsInitialized makes a new thread initialize DPS again.
        runRecvThread = false;
        watchdogRunning = false;
        if(readThread!=null){
            readThread.interrupt();
            readThread = null;
        }
        LogUtil.logDebug("dps_Serviec", "onDestroy.");
        releaseWakeLock();
        dpsInitialized = false;
        // Cancelling the timer stops DaemonStartTask, so this service stops restarting
        // ZWDeamonService.
        if(daemonTimer != null) {
            daemonTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.logInfo("ZWDPSService", " is onStartCommand   intent = " + intent + "   RUN_THREAD=" + runRecvThread);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The token is reread on every start; without one the service stays sticky but starts
        // nothing and doesn't enter the foreground.
        subToken = defaultSharedPreferences.getString("sub_token", "");
        if(subToken.length() <= 0){
            return START_STICKY;
        }
        // A new receive thread is made only when the flag is false, so repeated start commands
        // don't run parallel loops.
        if(!runRecvThread){
            runRecvThread=true;
            readThread = new Thread(recvRunnable);
            LogUtil.logInfo("ZWDPSService", "readthread  is start ");
            readThread.start();
        }
        // The daemon timer is created once per service instance: first run after 1 s, then every
        // 60 s.
        if(daemonTimer == null) {
            daemonTimer = new Timer();
            daemonTimer.schedule(new DaemonStartTask(), 1000, 60 * 1000);
        }
        PackageManager packageManager = this.getApplication().getPackageManager();
        ApplicationInfo applicationInfo = this.getApplication().getApplicationInfo();
        applicationInfo.loadIcon(getPackageManager());
        // 前台进程的创建Notification
        int noticyId = (int) System.currentTimeMillis();
        Notification.Builder mBuilder = new Notification.Builder(this);
        // From Android O a notification must name an existing channel, so the low-importance
        // channel is created on every start before the builder uses it; creating a channel whose
        // id already exists keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId("CubeLive_forground");
            mBuilder.setGroup(""+noticyId);
            CharSequence name = "CubeLive_forground";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("CubeLive_forground", name, importance);
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder.setSmallIcon(R.mipmap.ic_push_small);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), com.hh.timeselector.R.mipmap.ic_launcher));
        }
        else{
            mBuilder.setSmallIcon(com.hh.timeselector.R.mipmap.ic_launcher);
        }

        Intent cIntent = new Intent(this, MainActivity.class);
        cIntent.putExtra("bool_isgotohome", true);
        cIntent.setAction(Intent.ACTION_MAIN);
        cIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        cIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens MainActivity as a launcher start with bool_isgotohome set
        // and the activities above it cleared; FLAG_UPDATE_CURRENT replaces the extras of a
        // pending intent already registered with request code 0.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, cIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);

        mBuilder.setContentTitle(getResources().getString(com.tutk.IOTC.R.string.app_name));
        mBuilder.setContentText(getResources().getString(com.tutk.IOTC.R.string.app_name));
        // Puts the service in the foreground on every start command that has a token; START_STICKY
        // asks the system to recreate the service after it is killed.
        startForeground(noticyId, mBuilder.build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds a PendingIntent that matches scheduleAlarm's (same receiver class and request code 0;
     * extras are ignored when matching), so the repeating alarm set there is the one cancelled.
     */
    private void cancelAlarm(){
        Intent intent = new Intent(this, Alarm_Receiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarm.cancel(pIntent);
    }

    /**
     * Opens the DPS session with a fixed host, port 32750, init string and last argument 0, and
     * returns the library's status code, which reinitDps passes on and the receive thread logs.
     */
    public int initDps(){
        return DPS_API.DPS_Initialize("203.0.113.10",32750,"YOUR_DPS_INIT_STRING",0);
    }

    public void scheduleAlarm(){
        Intent intent = new Intent(this, Alarm_Receiver.class);
        //passing parameter
        intent.putExtra("msg", "timer");

        // create the object
        PendingIntent pintent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Cancelling first leaves at most one repeating alarm for this PendingIntent;
        // ELAPSED_REALTIME_WAKEUP lets it fire while the device sleeps.
        alarm.cancel(pintent);

        // set the repeating alarm
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 1000, 5 * 60 * 1000,
                pintent);
    }

    /**
     * Called when a reinit returns -1; if the screen is off, a bright wake lock with
     * ACQUIRE_CAUSES_WAKEUP turns it on, and the 10 s timeout releases it, since the lock is kept
     * only in a local.
     */
    public void wakeScreen(){
        PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        if(!powerManager.isScreenOn()){
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            wakeLock.acquire(10 * 1000L /*10 seconds*/);
        }
    }

    /**
     * Every 30 s reads the DPS last-alive value through a one-element array and rebuilds the
     * session with reinitDps when the value is above 40; while subToken is empty it instead checks
     * the DPS_TOKEN preference every 20 s. Interrupts during sleep are only reported, so the loop
     * ends normally only when watchdogRunning is cleared.
     */
    private class WatchdogThread extends Thread {
        public void run() {
            while (watchdogRunning) {
                if (subToken.length() == 0) {
                    subToken = prefs.getString("DPS_TOKEN", "");
                    if(subToken.length() == 0) {
                        try {
                            sleep(1000 * 20);
                        } catch (InterruptedException ie) {
                            LogUtil.reportException(ie);
                        }
                        continue;
                    }
                }

                int lastAliveTime = 0;
                int[] lastAliveTimePtr = {0};
                DPS_API.DPS_GetLastAliveTime(lastAliveTimePtr);
                lastAliveTime = lastAliveTimePtr[0];
                LogUtil.logDebug("dev_", "dog:" + lastAliveTime);
                if(lastAliveTime > 40) {
                    reinitDps();
                }
                try {
                    sleep(1000 * 30);
                } catch (InterruptedException ie) {
                    LogUtil.reportException(ie);
                }
            }
        }
    }
}
