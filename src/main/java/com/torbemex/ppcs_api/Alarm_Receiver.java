/*
 * Target of the repeating ELAPSED_REALTIME_WAKEUP alarm that DPS_Service and ZWDPSService arm
 * while a DPS_RecvNotify call is blocked (extra "msg" = "timer"). The wake-up itself is the point:
 * the device leaves deep sleep every five minutes so the push connection stays alive; the receiver
 * only logs the tick.
 */
package com.torbemex.ppcs_api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.megvii.cubelive.util.LogUtil;

public class Alarm_Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logDebug("Alarm_Receiver", "keep-alive alarm: " + intent.getStringExtra("msg"));
    }
}
