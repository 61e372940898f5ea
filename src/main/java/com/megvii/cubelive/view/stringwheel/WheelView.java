/*
 * A wheel of strings set up in one chain: setItems, then the text size or row height, the number
 * of visible rows, the selected index and the listener, and build to lay it out. It is the
 * numeric wheel over a StringArrayWheelAdapter, not cyclic; the listener hears the index of each
 * item that becomes the middle one.
 */
package com.megvii.cubelive.view.stringwheel;

import android.content.Context;
import android.util.AttributeSet;

import com.megvii.cubelive.view.StringArrayWheelAdapter;
import com.megvii.cubelive.view.wheel.OnWheelChangedListener;

import java.util.List;

public class WheelView extends com.megvii.cubelive.view.WheelView {

    public interface OnStringItemSelectedListener {
        void onItemSelected(int index);
    }

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelView setItems(List<String> items) {
        setAdapter(new StringArrayWheelAdapter(items.toArray(new String[0])));
        return this;
    }

    public WheelView setTextSize(int size) {
        textSize = size;
        return this;
    }

    public WheelView setItemHeight(int height) {
        itemHeight = height;
        return this;
    }

    public WheelView setVisibleCount(int count) {
        visibleItems = count;
        return this;
    }

    public WheelView setSelectedIndex(int index) {
        setCurrentItem(index);
        return this;
    }

    public WheelView setOnItemSelectedListener(final OnStringItemSelectedListener listener) {
        addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(com.megvii.cubelive.view.WheelView wheel, int oldValue, int newValue) {
                listener.onItemSelected(newValue);
            }
        });
        return this;
    }

    public void build() {
        requestLayout();
        invalidate();
    }
}
