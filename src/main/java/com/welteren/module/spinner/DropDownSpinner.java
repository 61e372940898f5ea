/*
 * Holds the one drop-down popup that the add-device menu shares, so any screen can close it.
 */
package com.welteren.module.spinner;

import android.widget.PopupWindow;

public class DropDownSpinner {
    public static PopupWindow popupWindow;
}
