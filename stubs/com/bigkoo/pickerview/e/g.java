/*
 * Stand-in for Android-PickerView's OnTimeSelectListener, which the registry does not serve:
 * a(date, view) receives the date the time picker returns.
 */
package com.bigkoo.pickerview.e;

import android.view.View;

import java.util.Date;

public interface g {
    void a(Date date, View v);
}
