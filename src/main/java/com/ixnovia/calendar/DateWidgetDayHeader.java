/*
 * One cell of the calendar's weekday header: the weekday's short name centred in a cell of the
 * given size, red for the weekend.
 */
package com.ixnovia.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

public class DateWidgetDayHeader extends View {
    private static final int TEXT_COLOR = 0xFF666666;
    private static final int WEEKEND_COLOR = 0xFFE04B4B;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DayStyle dayStyle;

    public DateWidgetDayHeader(Context context, int iWidth, int iHeight) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(iWidth, iHeight));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(DayStyle dayStyle) {
        this.dayStyle = dayStyle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until setData supplies a DayStyle, the cell draws nothing.
        if (dayStyle == null) {
            return;
        }
        // The text is a third of the cell height, matching the day cells.
        paint.setTextSize(getHeight() / 3f);
        paint.setColor(dayStyle.isWeekend() ? WEEKEND_COLOR : TEXT_COLOR);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The baseline is offset by half of ascent plus descent so the name is centred vertically,
        // the same way the day cells centre their numbers.
        canvas.drawText(dayStyle.getName(), getWidth() / 2f, getHeight() / 2f - (metrics.ascent + metrics.descent) / 2, paint);
    }
}
