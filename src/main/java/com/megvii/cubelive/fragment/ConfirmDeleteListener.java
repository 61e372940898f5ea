/*
 * Positive button of the delete confirmation: removes the favorites-file lines starting with the
 * chosen entry, then reloads the fragment's names and refreshes its list.
 */
package com.megvii.cubelive.fragment;

import android.content.DialogInterface;

import com.megvii.cubelive.util.RecordFileWriter;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final DeleteClickListener deleteListener;

    ConfirmDeleteListener(DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RecordFileWriter.removeLinesWithPrefix(deleteListener.fragment.activity,RecordFileWriter.favoriteFile,deleteListener.entry + "&");
        deleteListener.fragment.loadFavoriteNames();
        deleteListener.fragment.adapter.notifyDataSetChanged();
    }
}
