/*
 * A vertical wheel picker. It shows visibleItems rows of the adapter's items around the current
 * one, which sits between two lines in the middle and carries the label after its text. Dragging
 * moves the items under the finger, a fling keeps them turning, and on release the nearest item
 * settles in the middle. Every change of the current item, whether by touch, setCurrentItem or a
 * new adapter that is shorter than the current position, is told to the changing listeners with
 * the old and new positions. A cyclic wheel wraps from the last item to the first and back; a
 * plain one stops at both ends.
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.hh.timeselector.timeutil.datedialog.WheelAdapter;
import com.megvii.cubelive.view.wheel.OnWheelChangedListener;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
    private static final int SELECTED_COLOR = 0xFF333333;
    private static final int ITEM_COLOR = 0xFFAAAAAA;
    private static final int LINE_COLOR = 0xFFDDDDDD;

    /** Item text size in pixels; callers set it before the wheel is laid out. */
    public int textSize;
    protected int visibleItems = 5;
    /** Row height in pixels; 0 means twice the text size. */
    protected int itemHeight;

    private WheelAdapter adapter;
    private boolean cyclic;
    private String label;
    private int currentItem;
    /** Distance in pixels of the current item from the middle while it is dragged or settles. */
    private float offset;
    private int lastScrollY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                drag(-distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int max = getItemHeight() * getItemsCount();
                lastScrollY = 0;
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -max, max);
                invalidate();
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        int count = getItemsCount();
        if (count > 0 && currentItem >= count) {
            changeItem(count - 1);
        }
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count > 0) {
            index = cyclic ? wrap(index, count) : Math.max(0, Math.min(count - 1, index));
        }
        scroller.forceFinished(true);
        offset = 0;
        changeItem(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int getItemHeight() {
        return itemHeight > 0 ? itemHeight : textSize * 2;
    }

    private static int wrap(int index, int count) {
        return ((index % count) + count) % count;
    }

    private void changeItem(int item) {
        if (item == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = item;
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, item);
        }
    }

    /** Moves the items by dy pixels, making whichever item comes nearest the middle current. */
    private void drag(float dy) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int rowHeight = getItemHeight();
        offset += dy;
        int target = currentItem - Math.round(offset / rowHeight);
        if (!cyclic) {
            target = Math.max(0, Math.min(count - 1, target));
        }
        offset -= (currentItem - target) * rowHeight;
        if (!cyclic && ((target == 0 && offset > 0) || (target == count - 1 && offset < 0))) {
            offset = 0;
            scroller.forceFinished(true);
        }
        changeItem(cyclic ? wrap(target, count) : target);
        invalidate();
    }

    /** Brings the current item back to the middle. */
    private void settle() {
        if (Math.abs(offset) < 1) {
            offset = 0;
            invalidate();
            return;
        }
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, Math.round(-offset), 200);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getItemsCount() == 0) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = gestureDetector.onTouchEvent(event);
        if (!handled && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            settle();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            drag(y - lastScrollY);
            lastScrollY = y;
            if (scroller.isFinished()) {
                settle();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize);
        float maxWidth = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            String item = adapter.getItem(i);
            if (item != null) {
                maxWidth = Math.max(maxWidth, paint.measureText(item));
            }
        }
        if (label != null) {
            maxWidth += paint.measureText(label);
        }
        int width = (int) maxWidth + textSize * 2 + getPaddingLeft() + getPaddingRight();
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int rowHeight = getItemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = -(metrics.ascent + metrics.descent) / 2;
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = wrap(index, count);
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            if (i == 0 && label != null) {
                text = text + label;
            }
            paint.setColor(i == 0 ? SELECTED_COLOR : ITEM_COLOR);
            canvas.drawText(text, centerX, centerY + i * rowHeight + offset + baseline, paint);
        }
        paint.setColor(LINE_COLOR);
        canvas.drawLine(0, centerY - rowHeight / 2f, getWidth(), centerY - rowHeight / 2f, paint);
        canvas.drawLine(0, centerY + rowHeight / 2f, getWidth(), centerY + rowHeight / 2f, paint);
    }
}
