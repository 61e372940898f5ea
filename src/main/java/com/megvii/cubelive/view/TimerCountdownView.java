/*
 * A countdown drawn as a ring that empties as the time runs out. setMaxTime takes the length in
 * minutes and start begins counting from it. Each second the listener gets the seconds left (as
 * "30s"), and at zero onFinish(true); a countdown cut short because the view leaves its window
 * ends with onFinish(false).
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class TimerCountdownView extends View {
    private static final int RING_COLOR = 0xFFE5E5E5;
    private static final int PROGRESS_COLOR = 0xFF3A99F1;

    public interface CountdownListener {
        void onTimeUpdate(String time);

        void onFinish(boolean isTimerStop);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Bound to the main looper, so each tick and each listener call runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CountdownListener countdownListener;
    private long maxMillis;
    /**
     * A deadline in uptime milliseconds; each tick recomputes the time left from it, so late ticks
     * do not add up to drift.
     */
    private long endTime;
    private long leftMillis;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            leftMillis = Math.max(0, endTime - SystemClock.uptimeMillis());
            invalidate();
            if (countdownListener != null) {
                // Rounds up to whole seconds: 29001 ms shows "30s", 1 ms shows "1s", and only 0
                // shows "0s".
                countdownListener.onTimeUpdate((leftMillis + 999) / 1000 + "s");
            }
            if (leftMillis == 0) {
                running = false;
                if (countdownListener != null) {
                    countdownListener.onFinish(true);
                }
            } else {
                // Waits at most a second and never past the end; with 1500 ms left the next tick
                // comes after 1000 ms and the one after that after 500 ms, landing on zero.
                handler.postDelayed(this, Math.min(1000, leftMillis));
            }
        }
    };

    public TimerCountdownView(Context context) {
        super(context);
    }

    public TimerCountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxTime(double minutes) {
        // For example, 0.5 minutes gives 30000 ms; the ring is also refilled to full.
        maxMillis = (long) (minutes * 60 * 1000);
        leftMillis = maxMillis;
        invalidate();
    }

    public void setCountdownListener(CountdownListener countdownListener) {
        this.countdownListener = countdownListener;
    }

    public void start() {
        // Drops any pending tick, so a second start restarts from the full time instead of running
        // two chains of ticks.
        handler.removeCallbacks(tick);
        endTime = SystemClock.uptimeMillis() + maxMillis;
        running = true;
        handler.post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(tick);
        // running is true only between start and the zero tick, so a countdown that already
        // finished does not also report onFinish(false).
        if (running) {
            running = false;
            if (countdownListener != null) {
                countdownListener.onFinish(false);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        // Inset by a whole stroke so the stroke, centred on the arc, stays inside the view: a 120
        // px view gives a 10 px stroke and a 50 px radius.
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        oval.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(RING_COLOR);
        canvas.drawArc(oval, 0, 360, false, paint);
        // The guard avoids dividing by zero before setMaxTime; the arc starts at the top and
        // sweeps clockwise, e.g. 15000 of 60000 ms left gives 90 degrees.
        if (maxMillis > 0) {
            paint.setColor(PROGRESS_COLOR);
            canvas.drawArc(oval, -90, 360f * leftMillis / maxMillis, false, paint);
        }
    }
}
