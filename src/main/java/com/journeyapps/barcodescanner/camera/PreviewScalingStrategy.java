/*
 * Picks a preferred entry from a list of Size values. getBestPreviewOrder sorts the caller's list in
 * place by descending score from the protected getScore, and getBestPreviewSize logs and returns the
 * head. The base score is a constant 0.5, so without an override every element ties.
 */
package com.journeyapps.barcodescanner.camera;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class PreviewScalingStrategy {
    private static final String TAG = PreviewScalingStrategy.class.getSimpleName();

    // Sorts the sizes by descending score against the desired size.
    public List<Size> getBestPreviewOrder(List<Size> list, final Size desired) {
        if (desired == null) {
            return list;
        } else {
            // Sorts the passed list itself rather than a copy. Collections.sort is stable, so tied
            // scores keep the caller's order.
            Collections.sort(list, new Comparator<Size>() {

                public int compare(Size size1, Size size2)
                {
                    float f = getScore(size1, desired);
                    // The arguments are swapped so that higher scores sort first.
                    return Float.compare(getScore(size2, desired), f);
                }

            });
            return list;
        }
    }

    public Size getBestPreviewSize(List<Size> list, Size desired) {
        list = getBestPreviewOrder(list, desired);
        Log.i(TAG, (new StringBuilder()).append("Viewfinder size: ").append(desired).toString());
        Log.i(TAG, (new StringBuilder()).append("Preview in order of preference: ").append(list).toString());
        // An empty list throws IndexOutOfBoundsException. With a null desired the list comes back
        // unsorted, so this is simply its first element.
        return list.get(0);
    }

    public abstract Rect scalePreview(Size size, Size desired);

    protected float getScore(Size size, Size desired) {
        return 0.5F;
    }
}
