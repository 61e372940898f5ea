/*
 * Keeps DPS_Service running by checking every 30 seconds whether it is in the system's
 * running-services list and, if it is missing, starting it through an action intent limited to
 * this package. The restart only happens when a non-empty per-account file exists in the app's
 * files directory, so nothing is started when that file is absent or empty. One Timer is shared by
 * onCreate and onStartCommand, each guarded by a null check, and onDestroy cancels it. On
 * destruction the same file check decides whether to send this service's own start action, and
 * START_STICKY asks the system to recreate it after a kill.
 */
package com.torbemex.ppcs_api;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.RecordFileWriter;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Deamon_Service extends Service {
    public static final String DAEMON_PROCESS_NAME="com.velleno.megvii:Deamon_Service";
    public static final String DPS_SERVICE_CLASS_NAME="com.torbemex.ppcs_api.DPS_Service";
    private Timer timer;

    public Deamon_Service() {}
    /**
     * Compares each running service's component class name exactly with the given name and returns
     * on the first match, or false when the list is empty; Integer.MAX_VALUE keeps the list from
     * being truncated.
     */
    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningServiceInfo> it = services.iterator();
        while (it.hasNext()) {
            ActivityManager.RunningServiceInfo si = it.next();
            if (si.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onCreate() {
        Log.e("DPS_Service", "Deamon_Service is onCreate ");
        if (timer == null) {
            timer = new Timer();
            // The first check runs after 1 s and then every 30 s, on the Timer's background thread
            // rather than the main thread.
            timer.schedule(new CheckServiceTask(), 1000, 30 * 1000);
        }
        // On API 18 and above a notification with small and large icons is posted under foreground
        // id 250, then CancelService is started; the else branch covers API levels below 18 with
        // an empty Notification under the same id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_push_small);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), com.hh.timeselector.R.mipmap.ic_launcher));
            startForeground(250, builder.build());
            Intent innerIntent = new Intent(this, CancelService.class);
            startService(innerIntent);
        } else if(Build.VERSION.SDK_INT < 18){
            startForeground(250, new Notification());
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("DPS_Service", "Deamon_Service is onStartCommand    intent=" + intent);
        // The null check keeps repeated start commands from scheduling a second repeating check on
        // top of the one made in onCreate.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new CheckServiceTask(), 1000, 30 * 1000);
        }
        return START_STICKY;
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        Log.e("DPS_Service", "Deamon_Service is onDestroy ");
        super.onDestroy();
        // Cancelling stops further CheckServiceTask runs, and nulling the field lets a later
        // onCreate schedule a fresh timer.
        if (timer!= null) {
            timer.cancel();
            timer = null;
        }
        // The name is RecordFileWriter.subTag, then the stored account, then ".txt"; only an
        // existing file with length above zero sends this service's start action.
        File accountFile = new File(getFilesDir(), RecordFileWriter.subTag + AccountStore.getStoredAccount()  + ".txt");
        if(accountFile.exists() && accountFile.length() > 0) {
            Intent intent = new Intent();
            intent.setAction("com.torbemex.ppcs_api.Deamon_Service.START_SERVICE");
            intent.setPackage(getPackageName());
            startService(intent);
        }
    }
    /**
     * Runs on the Timer thread and only delegates, so each tick performs one check.
     */
    class CheckServiceTask extends TimerTask {
        @Override
        public void run() {
            ensureDpsServiceRunning();
        }
    }
    /**
     * Uses the same account-file rule as onDestroy; the startId extra holds the current time in
     * milliseconds as a string, so each start intent carries a distinct value.
     */
    private void ensureDpsServiceRunning() {
        Context context = getApplicationContext();
        boolean running = isServiceRunning(context, DPS_SERVICE_CLASS_NAME);
        if (!running) {
            File accountFile = new File(getFilesDir(), RecordFileWriter.subTag + AccountStore.getStoredAccount()  + ".txt");
            if(accountFile.exists() && accountFile.length() > 0) {
                Intent intent = new Intent();
                intent.setAction("com.torbemex.ppcs_api.DPS_Service.START_SERVICE");
                intent.setPackage(getPackageName());
                intent.putExtra("startId", "" + System.currentTimeMillis());
                startService(intent);
            }
        }
    }
    /**
     * Works like isServiceRunning but matches process names from getRunningAppProcesses, returning
     * false when none matches.
     */
    public static boolean isProcessRunning(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> it = processes.iterator();
        while (it.hasNext()) {
            ActivityManager.RunningAppProcessInfo pi = it.next();
            if (pi.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }
}
