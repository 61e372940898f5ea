/*
 * Shows short toasts and keeps at most one on screen, because the shared toast field holds the
 * last toast and it is cancelled before a new one is made.
 */
package com.megvii.cubelive.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {

    private static Toast toast;

    public static void showToast(final Context context, final String message) {
        // The toast is built on the Activity's UI thread. A non-Activity context makes the cast
        // throw, and the toast is then made on the calling thread.
        try {
            if(toast != null) {
                toast.cancel();
            }

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        } catch (Exception e) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        }

    }

}
