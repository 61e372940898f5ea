/*
 * Started by Deamon_Service right after it went foreground under notification id 250. It goes
 * foreground under the same id and then leaves foreground and stops, which takes that shared
 * notification away while Deamon_Service keeps its foreground priority.
 */
package com.torbemex.ppcs_api;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.megvii.cubelive.R;

public class CancelService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_push_small);
        startForeground(250, builder.build());
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }
}
