/*
 * RecyclerView spacing: every item gets the horizontal space on its left and right, and every item
 * after the first gets the vertical space above it, so rows are separated by exactly that gap.
 */
package com.megvii.cubelive.util.Decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontalSpace;
    private final int verticalSpace;

    public SpaceItemDecoration(int horizontalSpace, int verticalSpace) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.left = horizontalSpace;
        outRect.right = horizontalSpace;
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = verticalSpace;
        }
    }
}
