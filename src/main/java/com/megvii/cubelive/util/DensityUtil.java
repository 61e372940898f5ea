/*
 * Converts density-independent pixels to pixels for the screen of the given context, rounding to
 * the nearest pixel.
 */
package com.megvii.cubelive.util;

import android.content.Context;

public class DensityUtil {

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
