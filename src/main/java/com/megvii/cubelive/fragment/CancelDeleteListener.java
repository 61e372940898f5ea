/*
 * Negative button of the delete confirmation; its click does nothing, so the favorite stays and
 * the alert just closes.
 */
package com.megvii.cubelive.fragment;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {

    final DeleteClickListener deleteListener;

    CancelDeleteListener(DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
