/*
 * Delete option of a favorite's options dialog. It opens a confirmation alert whose buttons run
 * ConfirmDeleteListener and CancelDeleteListener, each holding this listener to reach the fragment
 * and the username&name entry.
 */
package com.megvii.cubelive.fragment;

import android.app.AlertDialog;
import android.view.View;

import com.megvii.cubelive.R;
import com.megvii.cubelive.view.FavoriteDialog;

class DeleteClickListener implements View.OnClickListener {

    final FavoriteFragment fragment;
    final String entry;
    final FavoriteDialog dialog;

    DeleteClickListener(FavoriteFragment fragment, String entry, FavoriteDialog dialog) {
        this.fragment = fragment;
        this.entry = entry;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(this.fragment.activity).setTitle(this.fragment.getString(R.string.my_file_management_delect_tip))
                .setPositiveButton(this.fragment.getString(R.string.common_ok), new ConfirmDeleteListener(this))
                .setNegativeButton(this.fragment.getString(R.string.common_cancel), new CancelDeleteListener(this)).show();
        // The options dialog closes as soon as the alert is shown; the deletion itself waits for
        // the alert's OK.
        dialog.dismiss();
    }
}
