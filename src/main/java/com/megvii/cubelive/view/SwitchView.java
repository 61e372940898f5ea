/*
 * An on/off switch drawn as a rounded track with a knob. A tap flips it before the click listener
 * runs, so the listener reads the new state from isOpened; setOpened sets the state without a
 * click.
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SwitchView extends View {
    private static final int ON_COLOR = 0xFF3A99F1;
    private static final int OFF_COLOR = 0xFFCCCCCC;
    private static final int KNOB_COLOR = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean opened;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    @Override
    public boolean performClick() {
        setOpened(!opened);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        track.set(0, 0, getWidth(), height);
        paint.setColor(opened ? ON_COLOR : OFF_COLOR);
        canvas.drawRoundRect(track, height / 2, height / 2, paint);
        float cx = opened ? getWidth() - height / 2 : height / 2;
        paint.setColor(KNOB_COLOR);
        canvas.drawCircle(cx, height / 2, height / 2 - height / 10, paint);
    }
}
