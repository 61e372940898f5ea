/*
 * One day of the calendar grid. setData gives it its date (month 0 to 11), whether it is today or
 * a weekend day, and the month the grid shows; days of a neighbouring month are drawn grey. A
 * selected day gets a filled circle, today a ring, and a day that holds records a dot under its
 * number. A tap is passed to the OnItemClick set on the cell.
 */
package com.ixnovia.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Each cell sizes itself, tracks one date and draws itself; a tap is handed to the OnItemClick
 * listener if one is set.
 */
public class DateWidgetDayCell extends View {
    private static final int TEXT_COLOR = 0xFF333333;
    private static final int WEEKEND_COLOR = 0xFFE04B4B;
    private static final int OTHER_MONTH_COLOR = 0xFFCCCCCC;
    private static final int SELECTED_COLOR = 0xFF3A99F1;
    private static final int SELECTED_TEXT_COLOR = 0xFFFFFFFF;
    private static final int RECORD_COLOR = 0xFFFF8C00;

    public interface OnItemClick {
        void OnClick(DateWidgetDayCell item);
    }

    /**
     * These are written by setData and read by getDate and onDraw, and the month is kept exactly
     * as passed.
     */
    public int iDateYear = 0;
    public int iDateMonth = 0;
    public int iDateDay = 0;

    private boolean bToday = false;
    private boolean bHoliday = false;
    private boolean bOtherMonth = false;
    private boolean bRecordDay = false;
    private OnItemClick itemClick = null;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The size given here is fixed through LinearLayout.LayoutParams, and onDraw scales everything
     * from it.
     */
    public DateWidgetDayCell(Context context, int iWidth, int iHeight) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(iWidth, iHeight));
        paint.setTextAlign(Paint.Align.CENTER);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener set through setItemClick, a tap does nothing.
                if (itemClick != null) {
                    itemClick.OnClick(DateWidgetDayCell.this);
                }
            }
        });
    }

    public void setData(int iYear, int iMonth, int iDay, boolean bToday, boolean bHoliday, int iActiveMonth) {
        iDateYear = iYear;
        iDateMonth = iMonth;
        iDateDay = iDay;
        this.bToday = bToday;
        this.bHoliday = bHoliday;
        // Only the month is compared, not the year, so month 11 with active month 0 counts as
        // another month.
        bOtherMonth = iMonth != iActiveMonth;
        invalidate();
    }

    public void setRecordDay(boolean bRecordDay) {
        this.bRecordDay = bRecordDay;
        invalidate();
    }

    public boolean getRecord() {
        return bRecordDay;
    }

    /**
     * clear() runs first so that hour, minute, second and millisecond are zero instead of the
     * current time.
     */
    public Calendar getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(iDateYear, iDateMonth, iDateDay);
        return calendar;
    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The circle's radius is 40% of the shorter side; a 100 by 80 cell gives a radius of 32.
        float radius = Math.min(getWidth(), getHeight()) * 0.4f;
        // isSelected is the View's own selected state, so a selected day that is also today shows
        // only the filled circle.
        if (isSelected()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(SELECTED_COLOR);
            canvas.drawCircle(cx, cy, radius, paint);
        } else if (bToday) {
            paint.setStyle(Paint.Style.STROKE);
            // The ring's stroke is a tenth of the radius, so 3.2 for a radius of 32.
            paint.setStrokeWidth(radius / 10);
            paint.setColor(SELECTED_COLOR);
            canvas.drawCircle(cx, cy, radius, paint);
        }
        // The style goes back to FILL because the today branch leaves the paint set to STROKE.
        paint.setStyle(Paint.Style.FILL);
        if (bRecordDay) {
            paint.setColor(isSelected() ? SELECTED_TEXT_COLOR : RECORD_COLOR);
            // The dot sits 0.6 radius below the centre with an eighth of the radius, and it turns
            // white on the selected circle so it stays visible.
            canvas.drawCircle(cx, cy + radius * 0.6f, radius / 8, paint);
        }
        // The text colour follows a fixed priority: selected first, then another month in grey,
        // then weekend red or the normal colour.
        if (isSelected()) {
            paint.setColor(SELECTED_TEXT_COLOR);
        } else if (bOtherMonth) {
            paint.setColor(OTHER_MONTH_COLOR);
        } else {
            paint.setColor(bHoliday ? WEEKEND_COLOR : TEXT_COLOR);
        }
        paint.setTextSize(getHeight() / 3f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // to centre the glyphs vertically.
        canvas.drawText(String.valueOf(iDateDay), cx, cy - (metrics.ascent + metrics.descent) / 2, paint);
    }
}
