/*
 * Told by a WheelView each time its current item changes, whether by a drag, a fling, a call to
 * setCurrentItem or a new adapter that is shorter than the current position.
 */
package com.megvii.cubelive.view.wheel;

import com.megvii.cubelive.view.WheelView;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
