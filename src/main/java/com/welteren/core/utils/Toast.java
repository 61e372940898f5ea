/*
 * Short toasts for the account and device screens, given as text or as a string resource id; both
 * go through ToastUtil, so at most one toast is on screen.
 */
package com.welteren.core.utils;

import android.content.Context;

import com.megvii.cubelive.util.ToastUtil;

public class Toast {

    public static void makeShort(Context context, CharSequence message) {
        ToastUtil.showToast(context, String.valueOf(message));
    }

    public static void makeShort(Context context, int resId) {
        ToastUtil.showToast(context, context.getString(resId));
    }
}
