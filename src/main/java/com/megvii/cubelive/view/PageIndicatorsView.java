/*
 * A TextView that shows the current page against the total as "current/total". showPage stores
 * both values and converts the zero-based page number to one-based for display.
 */
package com.megvii.cubelive.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class PageIndicatorsView extends TextView {
    public static final String PAGE_FORMAT = "%d/%d";

    public PageIndicatorsView(Context context) {
        super(context);
    }

    private int pageCount = 1;
    private int currentPage = 0;

    public void showPage(int pageNo, int pageCount) {
        this.currentPage = pageNo;
        this.pageCount = pageCount;

        // Example: showPage(0, 5) displays "1/5".
        String pageInfo = String.format(PAGE_FORMAT, pageNo + 1, pageCount);
        setText(pageInfo);
    }

    public PageIndicatorsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PageIndicatorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
