/*
 * Stand-in for BGAQRCode-Android's BGAQRCodeUtil, which the registry does not serve:
 * a(context, sp) converts scaled pixels to pixels.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.util.TypedValue;

public final class a_2 {
    private a_2() {
    }

    public static int a(Context context, float spValue) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }
}
