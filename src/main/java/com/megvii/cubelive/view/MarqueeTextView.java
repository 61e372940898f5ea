/*
 * A TextView that always reports itself focused, so focus-dependent behaviour such as marquee
 * scrolling runs without real focus.
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {
    public MarqueeTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    @Override
    public boolean isFocused() {
        return true;
    }
}
