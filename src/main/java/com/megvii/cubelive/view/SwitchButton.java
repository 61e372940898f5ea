/*
 * An on/off switch: a rounded track, blue when checked and grey when not, with a white knob at
 * the matching end. A tap toggles it and, like every CompoundButton, setChecked tells the
 * OnCheckedChangeListener of a change.
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class SwitchButton extends CompoundButton {
    private static final int ON_COLOR = 0xFF3A99F1;
    private static final int OFF_COLOR = 0xFFCCCCCC;
    private static final int KNOB_COLOR = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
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
        paint.setColor(isChecked() ? ON_COLOR : OFF_COLOR);
        canvas.drawRoundRect(track, height / 2, height / 2, paint);
        float radius = height / 2 - height / 10;
        float cx = isChecked() ? getWidth() - height / 2 : height / 2;
        paint.setColor(KNOB_COLOR);
        canvas.drawCircle(cx, height / 2, radius, paint);
    }
}
