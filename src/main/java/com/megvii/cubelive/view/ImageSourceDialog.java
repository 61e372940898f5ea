/*
 * Asks where a picture should come from: a sheet at the bottom of the screen with the album, the
 * camera and cancel. The choice closes the sheet and goes to the listener; closing it with back
 * or a tap outside counts as cancel.
 */
package com.megvii.cubelive.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.megvii.cubelive.R;

public class ImageSourceDialog {
    private static final String TEXT_GALLERY = "Choose from album";
    private static final String TEXT_CAMERA = "Take photo";

    public interface OnImageSourceListener {
        void onPickFromGallery();

        void onTakePhoto();

        void onCancel();
    }

    /**
     * The instance holds no state between calls; each show builds a new Dialog.
     */
    private static ImageSourceDialog instance;

    public static synchronized ImageSourceDialog getInstance() {
        if (instance == null) {
            instance = new ImageSourceDialog();
        }
        return instance;
    }

    public void show(Activity activity, final OnImageSourceListener listener) {
        final Dialog dialog = new Dialog(activity);
        // This must come before setContentView, since a window feature cannot be requested once
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFFFFFFF);
        addRow(content, TEXT_GALLERY, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing, unlike cancelling, does not fire the cancel listener, so picking the
                // album or the camera never also reports onCancel. The sheet closes before the
                // listener runs.
                dialog.dismiss();
                listener.onPickFromGallery();
            }
        });
        addRow(content, TEXT_CAMERA, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onTakePhoto();
            }
        });
        addRow(content, activity.getString(R.string.common_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row uses cancel rather than dismiss, so it reaches listener.onCancel through
                // the same cancel listener as back and outside taps.
                dialog.cancel();
            }
        });
        // The cancel listener is set on each new dialog, so a listener only hears about its own
        // sheet.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel();
            }
        });
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        // The window is pinned to the bottom and spans the full screen width, with its height
        // sized to the three rows.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private static void addRow(LinearLayout parent, String text, View.OnClickListener listener) {
        TextView row = new TextView(parent.getContext());
        // This converts 14 dp to pixels and cuts it to an int: at density 2 it is 28, at 2.625 it
        // is 36.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, parent.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER);
        // The size is in sp, so the text follows the user's font scale setting.
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setText(text);
        row.setOnClickListener(listener);
        parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
