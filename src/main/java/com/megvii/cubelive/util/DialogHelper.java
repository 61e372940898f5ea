package com.megvii.cubelive.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;

import com.coder.zzq.smartshow.dialog.i;
import com.coder.zzq.smartshow.dialog.l;
import com.coder.zzq.smartshow.dialog.r;
import com.megvii.cubelive.R;

public class DialogHelper {
    private Context context;

    private r alertDialog;

    private l messageDialog;


    public DialogHelper(Context context) {
        this.context = context;
    }

    public void showAlert(String title, String message, String actionName) {
        dismissDialogs();
        if (this.alertDialog == null) {
            this.alertDialog = (r) ((r) new r()
                    .c(title))
                    .b(message)
                    .e(true)
                    .a(actionName, context.getResources().getColor(R.color.color_007AFF))
                    .b(17);
        }
        alertDialog.c((Activity) context);
    }

    public void showConfirm(String title, String message, String canName, String confirmName, i spitem) {
        dismissDialogs();

        if (messageDialog == null) {
            messageDialog = (l) ((l) new l().c(title).b(message)
            ).e(true)
                    .b(canName, context.getResources().getColor(R.color.color_8F8F8F))
                    .a(confirmName, context.getResources().getColor(R.color.color_007AFF),spitem)
                    .b(Gravity.CENTER);
        }
        messageDialog.c((Activity) context);
    }

    public void showSpannableConfirm (String title, SpannableString message, String canName, String confirmName, i clickableSpan) {
        dismissDialogs();

        if (messageDialog == null) {
            messageDialog = (l) ((l) ((l) ((l) new l()
                    .c(title)
                    .c(context.getResources().getColor(R.color.color_030303), 17.0F, true)
                    .b(message))
                    .b(canName, context.getResources().getColor(R.color.color_8F8F8F),clickableSpan)
                    .a(confirmName, context.getResources().getColor(R.color.color_007AFF),clickableSpan)
                    .d(true))
                    .b(false))
                    .b(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        messageDialog.c((Activity)context);
        if (messageDialog.j() != null) {
            messageDialog.j().setHighlightColor(Color.TRANSPARENT);
            messageDialog.j().setMovementMethod(LinkMovementMethod.getInstance());
        }

    }


    public void dismissDialogs() {
        try{
            if (messageDialog != null) {
                messageDialog.a();
                messageDialog = null;
            }
            if (alertDialog != null) {
                alertDialog.a();
                alertDialog = null;
            }
        }catch (Exception e) {

        }
    }

}
