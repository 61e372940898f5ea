/*
 * An on/off switch drawn as a rounded track with a knob (SwitchButton's). A tap flips it before
 * the click listener runs, so the listener reads the new state from isOpened; setOpened sets the
 * state without a click.
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchView extends SwitchButton {

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOpened() {
        return isChecked();
    }

    public void setOpened(boolean opened) {
        setChecked(opened);
    }
}
