/*
 * Picks a preferred entry from a list of l values. a(List, l) sorts the caller's list in place by
 * descending score from the protected a(l, l), and b(List, l) logs and returns the head. The base
 * score is a constant 0.5, so without an override every element ties.
 */
package com.journeyapps.barcodescanner.o;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.l;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class m {
    private static final String a = m.class.getSimpleName();

    // Sorts the sizes by descending score against the desired size.
    public List<l> a(List<l> list, final l desired) {
        if (desired == null) {
            return list;
        } else {
            // Sorts the passed list itself rather than a copy. Collections.sort is stable, so tied
            // scores keep the caller's order.
            Collections.sort(list, new Comparator<l>() {

                public int compare(l obj, l obj1)
                {
                    float f = a(obj, desired);
                    // The arguments are swapped so that higher scores sort first.
                    return Float.compare(a(obj1, desired), f);
                }

            });
            return list;
        }
    }

    public l b(List<l> list, l desired) {
        list = a(list, desired);
        Log.i(a, (new StringBuilder()).append("Viewfinder size: ").append(desired).toString());
        Log.i(a, (new StringBuilder()).append("Preview in order of preference: ").append(list).toString());
        // An empty list throws IndexOutOfBoundsException. With a null desired the list comes back
        // unsorted, so this is simply its first element.
        return (l)list.get(0);
    }

    public abstract Rect b(l size, l desired);

    protected float a(l obj, l obj1) {
        return 0.5F;
    }
}
