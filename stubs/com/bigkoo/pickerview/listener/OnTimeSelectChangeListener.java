/*
 * Stand-in for Android-PickerView's OnTimeSelectChangeListener, which the registry does not
 * serve: onTimeSelectChanged is called whenever a wheel of the time picker changes.
 */
package com.bigkoo.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
