/*
 * Handler of a QR capture screen's decode loop. quitSynchronously ends the loop when the screen
 * pauses: every pending decode or restart message is dropped.
 */
package com.megvii.cubelive.scan.decoding;

import android.os.Handler;
import android.os.Looper;

public class CaptureActivityHandler extends Handler {

    public CaptureActivityHandler() {
        super(Looper.getMainLooper());
    }

    public void quitSynchronously() {
        removeCallbacksAndMessages(null);
    }
}
