/*
 * Stand-in for Android-PickerView's OnTimeSelectChangeListener, which the registry does not
 * serve: a(date) is called whenever a wheel of the time picker changes.
 */
package com.bigkoo.pickerview.e;

import java.util.Date;

public interface f_2 {
    void a(Date date);
}
