/*
 * Draws a horizontally draggable time ruler whose width covers four hours, with the instant in
 * currentTime always under the horizontal centre. setRecordData supplies that time, a selection
 * range and a list of recording segments. onDraw then fixes the sizes once, paints coloured blocks
 * for segments that overlap the visible window, and labels the nearest whole hours. Dragging
 * shifts currentTime by the pixel distance converted to milliseconds and redraws. When a selection
 * range is set, the seek listener receives the centre time during the drag and once more on
 * release.
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.DateUtil;
import com.megvii.cubelive.model.EntityConversionTime;
import com.megvii.cubelive.model.RemoteFile;

import java.util.List;

public class RuleView extends View {

    public interface TimeSeekListener {
        void onTimeSeek(long time, boolean isDraging);
    }

    /**
     * Set from getWidth on the first draw only if it is still zero, so a caller may preset it; the
     * scale below is derived from it once.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Pixels per second of time, computed as width / 14400, so the full width spans 14400 seconds
     * (four hours); a 1440-pixel view gives 0.1 pixels per second.
     */
    private double pixelsPerUnit;
    /**
     * Inverse of pixelsPerUnit: in a 1440-pixel view each pixel is 10 seconds, so each half of the
     * view spans 7200 seconds.
     */
    private double secondsPerPixel;
    /**
     * Formatted date-time of the instant under the centre; it is parsed and reformatted through
     * DateUtil on every drag step and draw.
     */
    private String currentTime;
    private Paint paint;
    /**
     * Canvas of the current onDraw pass, kept so the drawing helpers can reach it without a
     * parameter.
     */
    private Canvas canvas;
    /**
     * Both selection bounds must be nonzero before segments are drawn or seek callbacks fire; zero
     * means no selection.
     */
    private long selectStartTime = 0;
    private long selectEndTime = 0;
    private List<RemoteFile> recordFiles;
    private static final int LINE_MARGIN = 4;
    private static final String DEFAULT_RECORD_COLOR = "#663A99F1";
    private static final String PINK_COLOR = "#FF4081";
    private static final String MANUAL_COLOR = "#71c297";
    private static final String MOTION_COLOR = "#ffffcc00";
    private static final String MANUAL_TYPE = "manaul";
    private static final String ALARM_TYPE = "alarm";
    private static final String TIME_TYPE = "time";
    private static final String MOTION_TYPE = "motion";
    private Paint xferPaint;
    private int selectedColor;

    private float lastTouchX;
    private float touchX;
    private boolean isTouching = false;
    private TimeSeekListener seekListener;
    private int textColor;
    /**
     * Rectangles reused on every draw so that onDraw allocates none.
     */
    private RectF hourRect = new RectF();
    private RectF alarmRect = new RectF();
    private RectF bottomRect = new RectF();

    /**
     * When true, onTouchEvent consumes every event without moving the ruler or notifying the
     * listener.
     */
    public boolean touchLocked = false;


    public void setOnTimeSeeklistener(TimeSeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public RuleView(Context context) {
        this(context, null);
    }

    /**
     * After the three-argument constructor runs, this sets the default centre time from the system
     * clock, prepares the background paint and reads the selection colour.
     */
    public RuleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        currentTime = DateUtil.formatDateTime(System.currentTimeMillis());
        xferPaint = new Paint();
        // DST mode keeps what is already on the destination, so the drawPaint in drawBackground
        // leaves the canvas content as it was.
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
        selectedColor = getResources().getColor(R.color.window_frame_selected_color);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RuleView);
        textColor = ta.getColor(0, getResources().getColor(R.color.color_BABABB));
        ta.recycle();
    }

    public RuleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        // When the three-argument constructor is called directly with null attributes, textColor
        // keeps its default of 0.
        if (attrs == null) return;

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RuleView);
        textColor = ta.getColor(0, getResources().getColor(R.color.color_BABABB));
        ta.recycle();
    }

    /**
     * 画出时间轴
     */
    private void drawTimeline() {

        // Segments are drawn only once a selection range is set; the hour labels below are drawn
        // regardless.
        if (selectStartTime != 0 && selectEndTime != 0) {
            // The visible window is the centre time minus and plus half the width in milliseconds;
            // at 10 seconds per pixel on a 1440-pixel view that is 7,200,000 ms on each side.
            // viewWidth / 2 is integer division.
            long windowStartTime = (long) (DateUtil.parseDateTime(currentTime) - (viewWidth / 2) * secondsPerPixel * 1000); //左侧时间，已毫秒为单位
            long windowEndTime = (long) (DateUtil.parseDateTime(currentTime) + (viewWidth / 2) * secondsPerPixel * 1000); //右侧时间，已毫秒为单位
            if (recordFiles != null && recordFiles.size() > 0) {
                for (RemoteFile record : recordFiles) {
                    long recordStartTime = record.getStartT();
                    long recordEndTime = record.getEndT();

                    // Both helpers share the paint and the window bounds: one draws a tall block
                    // above, the other a thin bar below, each coloured by record type.
                    drawRecordAbove(windowStartTime, windowEndTime, recordStartTime, recordEndTime, record.recordType);
                    drawRecordBelow(windowStartTime, windowEndTime, recordStartTime, recordEndTime, record.recordType);
                }

            }
        }

        paint.setColor(textColor);
        paint.setTextSize(BGAQRCodeUtil.sp2px(getContext(), 12.0F));


        EntityConversionTime dateInfo = DateUtil.getDateInfo(currentTime);

        // At 10:15:30, previousTime is 930 seconds back to 10:00 and nextTime is 44*60+30 = 2670
        // seconds forward to 11:00; the two always sum to 3600.
        int minute = dateInfo.getMinute();
        int second = dateInfo.getSecond();
        int nextTime = (60 - minute - 1) * 60 + (60 - second);
        int previousTime = minute * 60 + second;
        int hourOfDay = dateInfo.getHourOfDay();
        // Labels go one hour before the previous whole hour, at it, at the next one and one hour
        // after; hours off the window land off-screen. hourOfDay - 1 and + 2 can leave 0..23 and
        // are wrapped in drawHourLabel.
        drawHourLabel((float) ((viewWidth / 2) - (previousTime + 3600) * pixelsPerUnit), hourOfDay - 1);
        drawHourLabel((float) ((viewWidth / 2) - previousTime * pixelsPerUnit), hourOfDay);
        // 下一个整点
        drawHourLabel((float) ((viewWidth / 2) + nextTime * pixelsPerUnit), hourOfDay + 1);
        drawHourLabel((float) ((viewWidth / 2) + (nextTime + 3600) * pixelsPerUnit), hourOfDay + 2);
        paint.setColor(textColor);
    }

    /***
     * 画出背景
     */
    private void drawBackground(Canvas canvas) {
        canvas.drawPaint(xferPaint);
    }

    /**
     * 设置录像段
     */
    public void setRecordData(String currentTime, long selectStartTime, long selectEndTime, List<RemoteFile> recordFiles) {
        // Replaces all drawing state at once and requests a redraw; the list reference is stored
        // as given.
        this.currentTime = currentTime;
        this.selectStartTime = selectStartTime;
        this.selectEndTime = selectEndTime;
        this.recordFiles = recordFiles;
        invalidate();
    }

    /**
     * 初始化长宽等信息
     */
    private void initSizes() {
        // The body runs only on the first draw, because paint is non-null afterwards; later size
        // changes are applied in onSizeChanged.
        if (paint == null) {
            paint = new Paint();

            viewHeight = getHeight();
            if (viewWidth == 0) {
                viewWidth = getWidth();
            }
            // 24 * 60 * 10.0 = 14400 seconds across the full width.
            pixelsPerUnit = viewWidth / (24 * 60 * 10.0);
            secondsPerPixel = (24 * 60 * 10.0) / viewWidth;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (paint != null) {
            viewHeight = h;
            viewWidth = w;
            pixelsPerUnit = viewWidth / (24 * 60 * 10.0);
            secondsPerPixel = (24 * 60 * 10.0) / viewWidth;
        }
    }

    public boolean getIsTouching() {
        return isTouching;
    }

    /**
     * get middle time
     */
    public long getMiddleTimeByLong() {
        // The parsed centre time, the same value passed to the seek listener.
        return DateUtil.parseDateTime(currentTime);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until currentTime holds text, for example when the three-argument
        // constructor was used and setRecordData has not yet been called.
        if (TextUtils.isEmpty(currentTime)) {
            return;
        }
        drawBackground(canvas);
        // initSizes must run before drawTo, because the helpers use the paint and the scale it
        // creates.
        initSizes();
        drawTo(canvas);
        super.onDraw(canvas);
    }

    private void drawTo(Canvas c) {
        canvas = c;
        drawTimeline();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchLocked) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                // Moving the finger left gives a positive dx and moves time forward; 30 pixels at
                // 10 seconds per pixel advances currentTime by 300,000 ms.
                float dx = lastTouchX - touchX;
                if (dx != 0) {
                    currentTime = DateUtil.formatDateTime((long) (DateUtil.parseDateTime(currentTime) + secondsPerPixel * dx * 1000));
                }
                invalidate();
                // Resetting the reference point after each move makes every step relative to the
                // previous event, not to the first touch.
                lastTouchX = event.getX();
                if (selectStartTime != 0 && selectEndTime != 0) {
                    long windowTime = DateUtil.parseDateTime(currentTime);
                    if (seekListener != null) {
                        seekListener.onTimeSeek(windowTime, true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastTouchX = touchX = 0;
                // On release the final centre time is reported with isDraging false, so the
                // listener can tell the end of a drag from its progress.
                if (selectStartTime != 0 && selectEndTime != 0) {
                    long windowTime = DateUtil.parseDateTime(currentTime);
                    if (seekListener != null) {
                        seekListener.onTimeSeek(windowTime, false);
                    }
                }
                isTouching = false;
                break;
        }
        // Always returns true, so the view keeps receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }

    /***
     * 画出录像段的上部色块
     */
    private void drawRecordAbove(long windowStartTime, long windowEndTime, long recordStartTime, long recordEndTime, String recordType) {
        // First case: a segment that starts before the window but still reaches into it. The first
        // comparison rearranges to recordEndTime >= windowStartTime, so the block is clipped at x
        // = 0.
        if (recordStartTime >= (windowStartTime - (recordEndTime - recordStartTime)) && recordStartTime < windowStartTime && recordEndTime >= windowStartTime) {
            // Motion and manual records get their own colours; time and unrecognised types both
            // use the translucent default.
            if (MOTION_TYPE.equals(recordType)) {
                paint.setColor(Color.parseColor(MOTION_COLOR));
            } else if (TIME_TYPE.equals(recordType)) {
                paint.setColor(Color.parseColor(DEFAULT_RECORD_COLOR));
            } else if (MANUAL_TYPE.equals(recordType)) {
                paint.setColor(Color.parseColor(MANUAL_COLOR));
            } else {
                paint.setColor(Color.parseColor(DEFAULT_RECORD_COLOR));
            }
            alarmRect.left = 0;
            // Offsets are cut to whole seconds by long division before scaling, so an end 12,900
            // ms after the window start is placed 12 seconds, 1.2 pixels at 0.1 pixels per second,
            // from the left edge.
            alarmRect.right = (float) (((recordEndTime - windowStartTime) / 1000) * pixelsPerUnit);
            // alarmRect.top is never assigned, so the block runs from 0 to nine tenths of the
            // height.
            alarmRect.bottom = viewHeight * 9 / 10;
            canvas.drawRect(alarmRect, paint);
        } else if (recordStartTime >= windowStartTime && recordStartTime < windowEndTime) {
            if (MOTION_TYPE.equals(recordType)) {
                paint.setColor(Color.parseColor(MOTION_COLOR));
            } else if (TIME_TYPE.equals(recordType)) {
                paint.setColor(Color.parseColor(DEFAULT_RECORD_COLOR));
            } else if (MANUAL_TYPE.equals(recordType)) {
                paint.setColor(Color.parseColor(MANUAL_COLOR));
            } else {
                paint.setColor(Color.parseColor(DEFAULT_RECORD_COLOR));
            }
            alarmRect.left = (float) (((recordStartTime - windowStartTime) / 1000) * pixelsPerUnit);
            alarmRect.right = (float) (((recordEndTime - windowStartTime) / 1000) * pixelsPerUnit);
            alarmRect.bottom = viewHeight * 9 / 10;
            canvas.drawRect(alarmRect, paint);
        }
    }

    /***
     * 画出录像段底部的色条
     */
    private void drawRecordBelow(long windowStartTime, long windowEndTime, long recordStartTime, long recordEndTime, String recordType) {
        // Same window tests as drawRecordAbove, but the bar fills the bottom tenth of the height.
        if (recordStartTime >= (windowStartTime - (recordEndTime - recordStartTime)) && recordStartTime < windowStartTime && recordEndTime >= windowStartTime) {
            if (MOTION_TYPE.equals(recordType)) {
                paint.setColor(Color.parseColor(MOTION_COLOR));
            } else if (TIME_TYPE.equals(recordType)) {
                // Time and unrecognised types use the colorPrimary resource here instead of the
                // translucent default used for the upper block.
                paint.setColor(getResources().getColor(R.color.colorPrimary));
            } else if (MANUAL_TYPE.equals(recordType)) {
                paint.setColor(Color.parseColor(MANUAL_COLOR));
            } else {
                paint.setColor(getResources().getColor(R.color.colorPrimary));
            }
            bottomRect.left = 0;
            bottomRect.top = viewHeight * 9 / 10;
            bottomRect.right = (float) (((recordEndTime - windowStartTime) / 1000) * pixelsPerUnit);
            bottomRect.bottom = viewHeight;
            canvas.drawRect(bottomRect, paint);
        } else if (recordStartTime >= windowStartTime && recordStartTime < windowEndTime) {
            if (MOTION_TYPE.equals(recordType)) {
                paint.setColor(Color.parseColor(MOTION_COLOR));
            } else if (TIME_TYPE.equals(recordType)) {
                paint.setColor(getResources().getColor(R.color.colorPrimary));
            } else if (MANUAL_TYPE.equals(recordType)) {
                paint.setColor(Color.parseColor(MANUAL_COLOR));
            } else {
                paint.setColor(getResources().getColor(R.color.colorPrimary));
            }
            bottomRect.left = (float) (((recordStartTime - windowStartTime) / 1000) * pixelsPerUnit);
            bottomRect.top = viewHeight * 9 / 10;
            bottomRect.right = (float) (((recordEndTime - windowStartTime) / 1000) * pixelsPerUnit);
            bottomRect.bottom = viewHeight;
            canvas.drawRect(bottomRect, paint);
        }
    }

    private void drawHourLabel(float targetX, int hour) {
        // The label box is 40 pixels wide, centred on targetX, and spans from one eighth to one
        // half of the height.
        hourRect.left = targetX - 20;
        hourRect.top = viewHeight / 8;
        hourRect.right = targetX + 20;
        hourRect.bottom = viewHeight / 2;
        // Wraps what the caller passes outside 0..23: 24 becomes 0, 25 becomes 1, and -1 becomes
        // 23.
        if (hour > 23) {
            hour = hour - 24;
        }
        if (hour == -1) {
            hour = 23;
        }
        paint.setColor(textColor);
        // Single-digit hours are zero-padded, so 9 becomes "09:00".
        if (hour > 9) {
            drawCenteredText(hourRect, canvas, paint, hour + ":00");
        } else {
            drawCenteredText(hourRect, canvas, paint, "0" + hour + ":00");
        }
        paint.setColor(getResources().getColor(R.color.c6a6a6b));
        // A 6-pixel tick at the top marks the exact hour position.
        canvas.drawLine(targetX, 0, targetX, 6, paint);

    }

    /**
     * 画出中心线
     */
    private void drawCenterLine() {
        paint.setColor(selectedColor);
        paint.setStrokeWidth(2f);
        canvas.drawLine(viewWidth / 2, LINE_MARGIN, viewWidth / 2, viewHeight - LINE_MARGIN, paint);
    }

    private void drawCenteredText(RectF bounds, Canvas canvas, Paint paint, String text) {
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Font metrics top is negative and bottom is positive, so this centres the whole text
        // height in bounds; for bounds 10..50 with top -30 and bottom 8: 10 + (40 - 38) / 2 + 30 =
        // 41.
        float baseline = bounds.top + (bounds.bottom - bounds.top - fontMetrics.bottom + fontMetrics.top) / 2f - fontMetrics.top;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        // The baseline is truncated to an int before drawing.
        canvas.drawText(text, bounds.centerX(), (int) baseline, paint);
    }

    /**
     * 显示信息
     */
    private void showMessage(String messaget) {
        currentTime = messaget;
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(viewHeight / 6);
        drawCenteredText(new RectF(0, 0, viewWidth, viewHeight / 3), canvas, paint, messaget);
    }

}
