/*
 * Stand-in for SmartShow's base dialog (SmartDialog), which the registry does not serve.
 * showInActivity(Activity) builds the content once and shows it as an android.app.Dialog in that activity,
 * dismiss() dismisses it.
 */
package com.coder.zzq.smartshow.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

public abstract class SmartDialog {
    protected Dialog mDialog;

    /** Builds the dialog's content view for the given activity. */
    protected abstract View createContentView(Activity activity);

    /** Applies the options of the subclass to the freshly built dialog. */
    protected void setupDialog(Dialog dialog) {
    }

    /** Shows the dialog in the activity; nothing happens once the activity is finishing. */
    public void showInActivity(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (mDialog == null || mDialog.getOwnerActivity() != activity) {
            mDialog = new Dialog(activity);
            mDialog.setOwnerActivity(activity);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(createContentView(activity));
            setupDialog(mDialog);
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    /** Dismisses the dialog if it is showing. */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
