/*
 * Draws a recording progress ring: a full ring in a resource colour and, while recording, an
 * accent arc growing clockwise from the top. startRecording schedules a Timer that fires every 5
 * ms and messages a Handler. The Handler advances sweepAngle by 360 / (15 × 1000 / 5) = 0.12
 * degrees per tick, so the circle completes after about 3000 ticks, or 15 seconds. Once the angle
 * passes 360, the timer is cancelled.
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.megvii.cubelive.R;

import java.util.Timer;
import java.util.TimerTask;

public class RecordAudioView extends View {

    private int radius = 0;
    private int strokeWidth = 30;
    private int durationSeconds = 15;
    private float sweepAngle = 0f;
    private boolean isRecording = false;
    private Paint paint;
    private Timer timer;
    private Context context;

    public RecordAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Example: at density 2, dpToPx gives 260, so radius is 130.
        radius = dpToPx(context, 130)/2;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(context.getResources().getColor(R.color.splite_line_color));

        final RectF oval = new RectF();
        // Insetting by half the stroke keeps the stroke inside the 2 × radius box; with radius 130
        // and stroke 30, the oval spans 15 to 245.
        oval.left = strokeWidth / 2;
        oval.top = strokeWidth / 2;
        oval.right = radius * 2 - strokeWidth / 2;
        oval.bottom = radius * 2 - strokeWidth / 2;

        canvas.drawArc(oval, 0, 360, false, paint);
        if (isRecording) {
            drawProgress(canvas);
        }
    }

    /**
     * A Handler made with the no-argument constructor uses the creating thread's Looper, so
     * sweepAngle changes there rather than on the Timer thread.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                sweepAngle += (360.0 / (durationSeconds * 1000.0 / 5));
                if (sweepAngle > 360) {
                    postInvalidate();
                    timer.cancel();
                } else {
                    postInvalidate();
                }
            }
        }
    };

    /**
     * Resets first so each recording starts from an empty arc, then ticks immediately and every 5
     * ms after that.
     */
    public void startRecording() {
        reset();
        isRecording = true;
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                refreshHandler.sendMessage(message);
            }
        };
        timer.schedule(task, 0, 5);
    }

    /**
     * Needs startRecording to have run first, because the timer is only created there.
     */
    public void stopRecording() {
        timer.cancel();
    }

    public static int dpToPx(Context context, float value) {
        // Adding 0.5 before truncating rounds to the nearest pixel; 130 dp at density 3 gives
        // 390.5, which becomes 390.
        return (int) (context.getResources().getDisplayMetrics().density * value + 0.5f);
    }

    public void reset() {
        isRecording = false;
        sweepAngle = 0f;
        postInvalidate();
    }

    private void drawProgress(Canvas canvas) {
        paint.setColor(this.getResources().getColor(R.color.colorAccent));
        RectF oval=new RectF();
        oval.left = strokeWidth / 2;
        oval.top = strokeWidth / 2;
        oval.right = radius * 2 - strokeWidth / 2;
        oval.bottom = radius * 2 - strokeWidth / 2;
        // Starting at -90 puts the arc's beginning at the top, since Canvas angles count clockwise
        // from the right.
        canvas.drawArc(oval, -90, sweepAngle, false, paint);
    }
}
