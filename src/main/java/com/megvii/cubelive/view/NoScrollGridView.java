/*
 * A GridView that is measured with an effectively unbounded height, so it takes the full height of
 * all its rows and never scrolls itself. Width is measured as usual.
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NoScrollGridView extends GridView {
    public NoScrollGridView(Context context) {
        super(context);


    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        // 以 AT_MOST 模式和最大尺寸测量高度，使 GridView 展开全部内容而不滚动
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);


        // Shifting MAX_VALUE right by two keeps the size within the bits MeasureSpec leaves below
        // its two mode bits.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
