/*
 * Stand-in for SmartShow's two-button dialog (EnsureDialog), which the registry does not serve:
 * title, message, cancel button (which = 1) and confirm button (which = 0).
 */
package com.coder.zzq.smartshow.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;

public class EnsureDialog extends MessageDialog<EnsureDialog> {
    private CharSequence mCancelLabel;
    private int mCancelColor = Color.BLACK;
    private DialogBtnClickListener mCancelListener;

    /** Cancel button; a click without a listener dismisses the dialog. */
    public EnsureDialog cancelBtn(CharSequence label, int color) {
        return cancelBtn(label, color, null);
    }

    /** Cancel button; a click calls the listener with which = BTN_CANCEL. */
    public EnsureDialog cancelBtn(CharSequence label, int color, DialogBtnClickListener listener) {
        mCancelLabel = label;
        mCancelColor = color;
        mCancelListener = listener;
        return this;
    }

    @Override
    protected void addExtraButtons(Activity activity, LinearLayout row) {
        if (mCancelLabel != null) {
            addButton(activity, row, mCancelLabel, mCancelColor, BTN_CANCEL, mCancelListener);
        }
    }
}
