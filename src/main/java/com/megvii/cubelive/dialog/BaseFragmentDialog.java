/*
 * Base of the app's dialog fragments: the subclass builds its content in onCreateView(inflater)
 * and adjusts the dialog in setupDialog, which runs once the content is built. show(activity)
 * adds the dialog to the activity's fragment manager.
 */
package com.megvii.cubelive.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragmentDialog extends DialogFragment {

    public abstract View onCreateView(LayoutInflater inflater);

    protected abstract void setupDialog();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = onCreateView(inflater);
        setupDialog();
        return view;
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), getClass().getSimpleName());
    }
}
