/*
 * Stand-in for Android-PickerView's CustomListener, which the registry does not serve:
 * a(view) receives the inflated custom layout of the picker.
 */
package com.bigkoo.pickerview.e;

import android.view.View;

public interface a_2 {
    void a(View v);
}
