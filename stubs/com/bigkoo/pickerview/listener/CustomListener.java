/*
 * Stand-in for Android-PickerView's CustomListener, which the registry does not serve:
 * customLayout receives the inflated custom layout of the picker.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
