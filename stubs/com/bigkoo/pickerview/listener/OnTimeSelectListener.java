/*
 * Stand-in for Android-PickerView's OnTimeSelectListener, which the registry does not serve:
 * onTimeSelect receives the date the time picker returns.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
