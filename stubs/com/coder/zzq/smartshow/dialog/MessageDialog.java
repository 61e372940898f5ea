/*
 * Part of the stand-in for SmartShow's dialogs, which the registry does not serve: the title,
 * message and button options shared by EnsureDialog and NotificationDialog.
 * The views are built in code: title, message, then a row of buttons (cancel, confirm).
 */
package com.coder.zzq.smartshow.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class MessageDialog<D extends MessageDialog<D>> extends SmartDialog {
    public static final int BTN_CONFIRM = 0;
    public static final int BTN_CANCEL = 1;

    private CharSequence mTitle;
    private int mTitleColor = Color.BLACK;
    private float mTitleSize = 17f;
    private boolean mTitleBold = true;
    private CharSequence mMessage;
    private int mMessageGravity = Gravity.CENTER;
    private CharSequence mConfirmLabel;
    private int mConfirmColor = Color.BLACK;
    private DialogBtnClickListener mConfirmListener;
    private boolean mCancelable;
    private boolean mCancelableOnTouchOutside = true;
    private boolean mDarkAround;
    private TextView mMessageView;

    @SuppressWarnings("unchecked")
    protected D self() {
        return (D) this;
    }

    public D title(CharSequence title) {
        mTitle = title;
        return self();
    }

    /** Title style: colour, size in sp, bold. */
    public D titleStyle(int color, float sizeSp, boolean bold) {
        mTitleColor = color;
        mTitleSize = sizeSp;
        mTitleBold = bold;
        return self();
    }

    public D message(CharSequence message) {
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
        return self();
    }

    /** Message gravity (a Gravity constant). */
    public D messageGravity(int gravity) {
        mMessageGravity = gravity;
        if (mMessageView != null) {
            mMessageView.setGravity(gravity);
        }
        return self();
    }

    /** Confirm button; a click without a listener dismisses the dialog. */
    public D confirmBtn(CharSequence label, int color) {
        return confirmBtn(label, color, null);
    }

    /** Confirm button; a click calls the listener with which = BTN_CONFIRM. */
    public D confirmBtn(CharSequence label, int color, DialogBtnClickListener listener) {
        mConfirmLabel = label;
        mConfirmColor = color;
        mConfirmListener = listener;
        return self();
    }

    /** Whether a touch outside the dialog closes it (only while it is cancelable). */
    public D cancelableOnTouchOutside(boolean cancelableOnTouchOutside) {
        mCancelableOnTouchOutside = cancelableOnTouchOutside;
        return self();
    }

    /** Whether the screen behind the dialog is dimmed. */
    public D darkAroundWhenShow(boolean darkAround) {
        mDarkAround = darkAround;
        return self();
    }

    /** Whether the back key closes the dialog. */
    public D cancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    /** The message view, once the dialog has been shown. */
    public TextView getMessageView() {
        return mMessageView;
    }

    /** Adds the buttons other than confirm, left of it. */
    protected void addExtraButtons(Activity activity, LinearLayout row) {
    }

    protected Button addButton(Activity activity, LinearLayout row, CharSequence label, int color,
                               final int which, final DialogBtnClickListener listener) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextColor(color);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBtnClick(MessageDialog.this, which, null);
                } else {
                    dismiss();
                }
            }
        });
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    @Override
    protected View createContentView(Activity activity) {
        int pad = dp(activity, 16);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad / 2);

        if (!TextUtils.isEmpty(mTitle)) {
            TextView title = new TextView(activity);
            title.setText(mTitle);
            title.setTextColor(mTitleColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleSize);
            title.setTypeface(null, mTitleBold ? Typeface.BOLD : Typeface.NORMAL);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 0, 0, pad / 2);
            root.addView(title);
        }

        mMessageView = new TextView(activity);
        mMessageView.setText(mMessage);
        mMessageView.setTextColor(Color.DKGRAY);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        mMessageView.setGravity(mMessageGravity);
        root.addView(mMessageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, pad / 2, 0, 0);
        addExtraButtons(activity, row);
        if (mConfirmLabel != null) {
            addButton(activity, row, mConfirmLabel, mConfirmColor, BTN_CONFIRM, mConfirmListener);
        }
        root.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    protected void setupDialog(Dialog dialog) {
        dialog.setCancelable(mCancelable);
        dialog.setCanceledOnTouchOutside(mCancelable && mCancelableOnTouchOutside);
        if (!mDarkAround && dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    protected static int dp(Activity activity, int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
