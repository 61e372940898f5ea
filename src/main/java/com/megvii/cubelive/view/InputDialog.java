/*
 * A dialog with a title, an optional message, one text field and up to two buttons, made through
 * InputDialog.Builder. A button does not close the dialog by itself: its listener gets the dialog
 * and BUTTON_POSITIVE or BUTTON_NEGATIVE and dismisses it when it is done, so a listener can keep
 * the dialog open when the field is empty. getInputText reads the field; setInputText may be
 * called after create; showSoftInput may be called from any thread and opens the keyboard on the
 * field.
 */
package com.megvii.cubelive.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InputDialog extends Dialog {

    /**
     * A plain Dialog subclass; all layout and button wiring is done by Builder.create, so a dialog
     * built with this constructor alone has no content.
     */
    public InputDialog(Context context) {
        super(context);
    }

    /**
     * The setters only store values, and create builds the views from whatever is set at that
     * moment; later setter calls do not reach the dialog, except setInputText.
     */
    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String hint;
        private String inputText;
        private int positiveTextId;
        private int negativeTextId;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * The field made by the latest create; it is null until create runs, and setInputText,
         * getInputText and showSoftInput all work through it.
         */
        private EditText input;

        public Builder(Context context) {
            this.context = context;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        /**
         * textId is a string resource id passed to Button.setText; the button is added only if
         * listener is non-null.
         */
        public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveTextId = textId;
            positiveListener = listener;
        }

        public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeTextId = textId;
            negativeListener = listener;
        }

        /**
         * Before create the text is only stored, and create copies it into the field; after create
         * it also replaces the field's text and puts the cursor after the last character.
         */
        public void setInputText(String text) {
            inputText = text;
            if (input != null) {
                input.setText(text);
                input.setSelection(input.getText().length());
            }
        }

        /**
         * Before create this returns the stored text, which may be null; after create it returns
         * the field's current contents.
         */
        public String getInputText() {
            return input == null ? inputText : input.getText().toString();
        }

        /**
         * Posting to the field runs the work on the UI thread once the field's queue gets to it;
         * the field takes focus first so the keyboard is opened for it.
         */
        public void showSoftInput() {
            input.post(new Runnable() {
                @Override
                public void run() {
                    input.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }

        public Dialog create() {
            final InputDialog dialog = new InputDialog(context);
            // Removes the window's own title bar, so the only title shown is the TextView added
            // below.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // 16dp converted to pixels for this screen, e.g. 32 px at density 2; it pads all four
            // sides, and half of it goes above the message.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(padding, padding, padding, padding);
            // A null or empty title or message adds no view at all, so it takes no space.
            if (!TextUtils.isEmpty(title)) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                content.addView(titleView);
            }
            if (!TextUtils.isEmpty(message)) {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                messageView.setPadding(0, padding / 2, 0, 0);
                content.addView(messageView);
            }
            input = new EditText(context);
            input.setSingleLine(true);
            input.setHint(hint);
            if (inputText != null) {
                input.setText(inputText);
            }
            content.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout buttons = new LinearLayout(context);
            // Gravity.END pushes the buttons to the trailing edge; the negative button is added
            // first, so it sits before the positive one.
            buttons.setGravity(Gravity.END);
            addButton(buttons, dialog, negativeTextId, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            addButton(buttons, dialog, positiveTextId, positiveListener, DialogInterface.BUTTON_POSITIVE);
            content.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(content);
            return dialog;
        }

        /**
         * The click handler captures dialog and which, so the listener receives the same dialog
         * that create returns and the constant telling which button was pressed.
         */
        private void addButton(LinearLayout parent, final Dialog dialog, int textId, final DialogInterface.OnClickListener listener, final int which) {
            if (listener == null) {
                return;
            }
            Button button = new Button(context);
            button.setText(textId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(dialog, which);
                }
            });
            parent.addView(button);
        }
    }
}
