/*
 * Short toasts for the account and device screens, given as text or as a string resource id; both
 * go through ToastUtil2, so at most one toast is on screen.
 */
package com.welteren.core.utils;

import android.content.Context;

import com.megvii.cubelive.util.ToastUtil2;

public class Toast {

    public static void makeShort(Context context, CharSequence message) {
        ToastUtil2.showToast(context, String.valueOf(message));
    }

    public static void makeShort(Context context, int resId) {
        ToastUtil2.showToast(context, context.getString(resId));
    }
}
