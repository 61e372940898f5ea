/*
 * The service PushManager.setReceiveService names for incoming pushes: ZWDPSService starts it
 * through its START_SERVICE action and then broadcasts PUSH_SUCCESS with the message's content,
 * payload and whole text. Each push becomes a DevPushInfo, is stored through PushInfoCache for the
 * alarm message list and is shown as a notification that opens the app on that message.
 */
package com.megvii.cubelive.util.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.SplashActivity;
import com.megvii.cubelive.bean.DevPushInfo;
import com.megvii.cubelive.bean.DevPushJsonInfo;
import com.megvii.cubelive.constants.IntentKeys;
import com.megvii.cubelive.push.cache.PushInfoCache;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.torbemex.ppcs_api.PushConstants;
import com.velleno.pushcore.PushManager;

import org.json.JSONObject;

public class CustomService extends Service {

    /**
     * This is the id of the single channel used for every notification, created under the app name
     * with high importance.
     */
    private static final String CHANNEL_ID = "com.velleno.megvii.noti";

    /**
     * The receiver is registered in onCreate and unregistered in onDestroy, so pushes are handled
     * only while the service exists.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The "all" extra is the message's whole JSON text. If it does not parse, the
                // exception is reported and the push is neither stored nor shown.
                JSONObject all = new JSONObject(intent.getStringExtra("all"));
                // Only the payload goes into the custom-content bean, which is stored in the
                // DevPushInfo as its Gson JSON text.
                DevPushJsonInfo.CustomContentBean customContent = new DevPushJsonInfo.CustomContentBean();
                customContent.setPayload(intent.getStringExtra("payload"));
                // A missing title or ring_raw becomes "" and a missing builder_id becomes 0,
                // through the opt methods.
                DevPushInfo pushInfo = new DevPushInfo(intent.getStringExtra("content"), all.optString("title"),
                        all.optString("ring_raw"), all.optInt("builder_id"),
                        JsonUtil.toJson(customContent, JsonUtil.MODE_GSON));
                // The push is stored before the notification, so the message is already in the
                // list when the user opens it.
                PushInfoCache.getInstance().addPushInfo(pushInfo);
                showNotification(pushInfo);
            } catch (Exception e) {
                LogUtil.reportException(e);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is not exported, so other apps cannot deliver this broadcast to it.
        ContextCompat.registerReceiver(this, pushReceiver, new IntentFilter(PushConstants.ACTION_PUSH_SUCCESS),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky means that if the system kills the process, it recreates the service, which
        // registers the receiver again in onCreate. This method is then called again with a null
        // intent, which it never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

    private void showNotification(DevPushInfo pushInfo) {
        PushManager pushManager = PushManager.getInstance();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        // Notification channels exist only from this version on. Creating the same id again on
        // each push leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId(CHANNEL_ID);
        }
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra(IntentKeys.isGoToMessageKey, true);
        intent.putExtra(IntentKeys.messagePushKey, JsonUtil.toJson(pushInfo, JsonUtil.MODE_GSON));
        // NEW_TASK is needed to start an activity from a service, and CLEAR_TASK makes the splash
        // screen open in a fresh task, carrying the message flag and the push as Gson JSON.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The current time in milliseconds, cut to an int, serves as both request code and
        // notification id. Each push therefore gets its own PendingIntent extras and its own
        // notification instead of replacing the last one; two pushes in the same millisecond would
        // share them.
        int requestCode = (int) System.currentTimeMillis();
        // Recent Android versions require a pending intent to declare its mutability; this one
        // cannot be changed by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A resource id of 0 from PushManager means none was set, so the app's own icon and name
        // are used.
        builder.setSmallIcon(pushManager.getNotiImgRes() != 0 ? pushManager.getNotiImgRes() : R.mipmap.ic_push_small)
                .setContentTitle(getString(pushManager.getNotiTitleRes() != 0 ? pushManager.getNotiTitleRes() : R.string.app_name))
                .setContentText(pushInfo.getDevNickName() + " " + pushInfo.getShowEventType())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        notificationManager.notify(requestCode, builder.build());
    }
}
