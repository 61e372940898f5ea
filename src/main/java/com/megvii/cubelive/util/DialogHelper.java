/*
 * Shows SmartShow dialogs in the Activity passed to the constructor: a one-button notification, a
 * two-button confirm, and a confirm whose SpannableString message can hold clickable links. Each
 * show call first runs dismissDialogs, which dismisses and nulls both fields. The null check that
 * follows therefore builds a new dialog with the current arguments every time, and only one of
 * this helper's dialogs is open at once. The context is cast to Activity when showing, so it must
 * be one.
 */
package com.megvii.cubelive.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;

import com.coder.zzq.smartshow.dialog.DialogBtnClickListener;
import com.coder.zzq.smartshow.dialog.EnsureDialog;
import com.coder.zzq.smartshow.dialog.NotificationDialog;
import com.megvii.cubelive.R;

public class DialogHelper {
    private Context context;

    private NotificationDialog alertDialog;

    private EnsureDialog messageDialog;


    public DialogHelper(Context context) {
        this.context = context;
    }

    public void showAlert(String title, String message, String actionName) {
        dismissDialogs();
        if (this.alertDialog == null) {
            this.alertDialog = new NotificationDialog()
                    .title(title)
                    .message(message)
                    .cancelable(true)
                    .confirmBtn(actionName, context.getResources().getColor(R.color.color_007AFF))
                    .messageGravity(Gravity.CENTER);
        }
        // The cast fails with ClassCastException if the constructor was given a non-Activity
        // context.
        alertDialog.showInActivity((Activity) context);
    }

    public void showConfirm(String title, String message, String canName, String confirmName, DialogBtnClickListener spitem) {
        dismissDialogs();

        if (messageDialog == null) {
            messageDialog = new EnsureDialog().title(title).message(message)
                    .cancelable(true)
                    .cancelBtn(canName, context.getResources().getColor(R.color.color_8F8F8F))
                    .confirmBtn(confirmName, context.getResources().getColor(R.color.color_007AFF),spitem)
                    .messageGravity(Gravity.CENTER);
        }
        messageDialog.showInActivity((Activity) context);
    }

    public void showSpannableConfirm (String title, SpannableString message, String canName, String confirmName, DialogBtnClickListener clickableSpan) {
        dismissDialogs();

        if (messageDialog == null) {
            messageDialog = new EnsureDialog()
                    .title(title)
                    .titleStyle(context.getResources().getColor(R.color.color_030303), 17.0F, true)
                    .message(message)
                    .cancelBtn(canName, context.getResources().getColor(R.color.color_8F8F8F),clickableSpan)
                    .confirmBtn(confirmName, context.getResources().getColor(R.color.color_007AFF),clickableSpan)
                    .darkAroundWhenShow(true)
                    .cancelableOnTouchOutside(false)
                    .messageGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        messageDialog.showInActivity((Activity)context);
        // The message view is read after showInActivity, and the null check skips link setup when
        // no view is available.
        if (messageDialog.getMessageView() != null) {
            messageDialog.getMessageView().setHighlightColor(Color.TRANSPARENT);
            // LinkMovementMethod makes ClickableSpans in the message respond to taps. The
            // transparent highlight stops the tapped span from being tinted.
            messageDialog.getMessageView().setMovementMethod(LinkMovementMethod.getInstance());
        }

    }


    /**
     * Errors thrown while dismissing are swallowed. A throw from the first dismiss skips the
     * clearing and the second dismissal.
     */
    public void dismissDialogs() {
        try{
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
            }
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }catch (Exception e) {

        }
    }

}
