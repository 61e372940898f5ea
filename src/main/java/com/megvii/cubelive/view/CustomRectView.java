/*
 * Lets the user drag out rectangles and keeps up to four of them. ACTION_DOWN fixes the start
 * corner, each move updates the end corner and redraws a live outline, and ACTION_UP stores the
 * result if it runs right and down from the start. onDraw strokes the stored rectangles in green
 * together with any live one.
 */
package com.megvii.cubelive.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CustomRectView extends View {
    /**
     * The live drag: the start is set on ACTION_DOWN and the end is updated on every event.
     */
    private int startX, startY, endX, endY;
    private List<DrawnRect> rectList = new ArrayList<>();
    private int parentWidth, parentHeight;

    public CustomRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawRects(List<DrawnRect> dateList, Canvas canvas, Paint paint) {
        for (int i = 0; i < dateList.size(); i ++) {
            DrawnRect r = dateList.get(i);
            canvas.drawRect(r.left, r.top, r.right, r.bottom, paint);
        }
    }

    public static class DrawnRect {
        public int left, right, top, bottom;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<DrawnRect> getList() {
        return rectList;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint2 = new Paint();
        paint2.setColor(Color.GREEN);
        paint2.setStrokeWidth(2f);
        paint2.setStyle(Paint.Style.STROKE);

        if (rectList.size() > 0) {
            drawRects(rectList, canvas, paint2);
        }

        // All four coordinates being zero means no drag is in progress, which is the state
        // ACTION_UP leaves behind.
        if (startX != 0 || startY != 0 || endX != 0 || endY != 0) {
                canvas.drawRect(startX, startY, endX, endY, paint2);
                Log.e("dev_", startX + ":" + startY + ":" + endX + ":" + endY);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup parentView = (ViewGroup) getParent();
        if (parentView != null) {
            parentWidth = parentView.getWidth();
            parentHeight = parentView.getHeight();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // The end follows every event, including ACTION_DOWN, so a fresh drag starts as a
        // zero-size rectangle.
        endX = (int)event.getX();
        endY = (int)event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                startX = (int)event.getX();
                startY = (int)event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Only the right and bottom are clamped to the view's size; positions left of or
                // above the view pass through unchanged.
                if (endX > getWidth()) {
                    endX = getWidth();
                }
                if (endY > getHeight()) {
                    endY = getHeight();
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (endX > getWidth()) {
                    endX = getWidth();
                }
                if (endY > getHeight()) {
                    endY = getHeight();
                }

                DrawnRect rect = new DrawnRect();
                rect.left = startX; rect.right = endX;
                rect.top = startY; rect.bottom = endY;

                // A drag ending left of or above its start is dropped without being stored.
                if (rect.left > rect.right || rect.top > rect.bottom) {
                    startX = startY = endX = endY = 0;
                    invalidate();
                    return true;
                }
                // At most four rectangles are kept; later drags are discarded until clearRects or
                // setList empties the list.
                if (rectList.size() < 4) rectList.add(rect);

                // Zeroing hides the live outline on the next draw.
                startX = startY = endX = endY = 0;
                invalidate();
                break;
            }
        }

        return true;
    }

    /**
     * Copies the given rectangles in; the four-rectangle limit applies only to touch input.
     */
    public void setList(List<DrawnRect> rectList) {
        this.rectList.clear();
        this.rectList.addAll(rectList);
        invalidate();
    }

    public void clearRects() {
        this.rectList.clear();
        invalidate();
    }
}
