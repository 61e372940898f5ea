/*
 * Keeps ZWDPSService running: a timer checks every 30 s whether it appears among the running
 * services and, if not, starts it through its START_SERVICE action, using startForegroundService
 * on Android O and later. Whichever of onCreate or onStartCommand runs first creates the timer,
 * and onDestroy cancels it and makes one last check, so the push service is restarted as this one
 * goes away. Static helpers look up running services by class name and running processes by
 * process name.
 */
package com.torbemex.ppcs_api;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ZWDeamonService extends Service {
    public static final String SERVICE_CLASS_NAME = "com.torbemex.ppcs_api.ZWDPSService";
    private Timer timer;

    /**
     * Scans the running-service list with no count limit and compares each entry's class name
     * exactly; on Android O and later this list holds only the caller's own services.
     */
    public static boolean isServiceRunning(Context context, String ServiceName) {
        ActivityManager myManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(Integer.MAX_VALUE);

        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().equals(ServiceName)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onCreate() {
        Log.e("ZWDeamonService", "ZWDeamonService is onCreate ");
        // The null check stops onCreate and onStartCommand from scheduling a second timer; the
        // first check runs after 1 s.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new DaemonCheckTask(), 1000, 30 * 1000);
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.e("ZWDeamonService", "ZWDeamonService is onDestroy ");
        super.onDestroy();
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
        // This check runs after the timer is cancelled, so the push service gets one more start
        // attempt even though no periodic checks follow.
        checkAndStartService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("ZWDeamonService", "ZWDeamonService is onStartCommand    intent="+intent);
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new DaemonCheckTask(), 1000, 30 * 1000);
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class DaemonCheckTask extends TimerTask {
        @Override
        public void run() {
            checkAndStartService();
        }
    }

    private void checkAndStartService(){
        if (!isServiceRunning(getApplicationContext(), SERVICE_CLASS_NAME)) {
            Intent wakeIntent = new Intent();
            wakeIntent.setAction("com.torbemex.ppcs_api.ZWDPSService.START_SERVICE");
            wakeIntent.setPackage(ZWDeamonService.this.getPackageName());
            wakeIntent.putExtra("startId",""+System.currentTimeMillis());
            // From Android O a background start needs startForegroundService, which can throw
            // IllegalStateException when the app may not start services now; that case is logged
            // and the next timer tick, if any, tries again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    startForegroundService(wakeIntent);
                } catch (IllegalStateException e) {
                    Log.e("ZWDeamonService", "startForegroundService not allowed now", e);
                }
            }else{
                startService(wakeIntent);
            }
        }
    }
    /**
     * Compares exact process names, so pkgName must equal a full process name; returns false when
     * no entry matches.
     */
    public static boolean isProcessRunning(Context context, String pkgName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessInfos) {
            if (runningAppProcessInfo.processName.equals(pkgName)) {
                return true;
            }
        }
        return false;
    }
}
