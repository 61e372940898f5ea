/*
 * Push subscription task types. PushTaskCallback is told by PushSubscribeHelper.requestSubscribe
 * when the request for the account's subscription states has finished, whatever its outcome.
 */
package com.megvii.cubelive.common.task;

public class PushTask {

    public interface PushTaskCallback {
        void onFinish();
    }
}
