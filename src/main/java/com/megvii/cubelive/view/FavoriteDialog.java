/*
 * A dialog in the given theme whose content is the given layout. Callers show it, look up the
 * layout's views through findViewById and dismiss it themselves.
 */
package com.megvii.cubelive.view;

import android.app.Dialog;
import android.content.Context;

public class FavoriteDialog extends Dialog {

    public FavoriteDialog(Context context, int themeResId, int layoutResId) {
        super(context, themeResId);
        setContentView(layoutResId);
    }
}
