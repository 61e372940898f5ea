/*
 * A ScrollView that reports dragging, flinging and rest to a ScrollViewListener, and also passes
 * it every raw touch event. Dragging is reported directly from touch moves. After the finger
 * lifts, or on autoMove, a runnable posted to the supplied Handler polls the scroll offset every
 * scrollDealy milliseconds until it stops changing. Without setHandler no polling runs, so only
 * TOUCH_SCROLL is ever reported.
 */
package com.welteren.module.customview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 可以监听滚动的状态
 */
public class ScrollListenerVerticalScrollView extends ScrollView {
    private ScrollViewListener scrollViewListener;
    private Handler mHandler;
    /**
     * Last polled offset. Its far-off starting value makes the first poll always see movement, and
     * it is not reset after IDLE.
     */
    private int currentY = -9999999;
    private ScrollType scrollType = ScrollType.IDLE;// 滚动的类型

    private int scrollDealy = 50;// 获取当前滚动的延时

    public void autoMove() {
        if (mHandler != null) {
            mHandler.post(scrollRunnable);
        }
    }

    public void setOnScrollStateChangedListener(ScrollViewListener scrollType) {
        this.scrollViewListener = scrollType;
    }

    public ScrollListenerVerticalScrollView(Context context) {
        super(context);
    }

    public ScrollListenerVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollListenerVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
       if (scrollViewListener != null){ 
            scrollViewListener.onTouchEvent(event);
       }
        switch (event.getAction()) {
            // Lifting the finger starts polling. A move cancels pending polls, so a drag is not
            // reported as a fling.
            case MotionEvent.ACTION_UP:
                if (mHandler != null) {
                    mHandler.post(scrollRunnable);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                scrollType = ScrollType.TOUCH_SCROLL;
                if (scrollViewListener != null)
                    scrollViewListener.onScrollChanged(scrollType);
                if (mHandler != null) {
                    mHandler.removeCallbacks(scrollRunnable);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Say scrollY is 300 when the finger lifts: the first poll differs from currentY,
            // reports FLING, stores 300 and posts again. 50 ms later 300 equals currentY, so IDLE
            // is reported and the loop ends.
            if (getScrollY() == currentY) {
                Log.d("", "停止滚动");
                scrollType = ScrollType.IDLE;
                if (scrollViewListener != null)
                    scrollViewListener.onScrollChanged(scrollType);
                mHandler.removeCallbacks(this);
                return;
            } else {
                Log.d("", "Fling。。。。。");
                scrollType = ScrollType.FLING;// 快速滑动时
                if (scrollViewListener != null)
                    scrollViewListener.onScrollChanged(scrollType);

                currentY = getScrollY();
                mHandler.postDelayed(this, scrollDealy);
            }
        }
    };

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public interface ScrollViewListener {
        void onScrollChanged(ScrollType scrollType);
        void onTouchEvent(MotionEvent event);
    }

    public enum ScrollType {
        IDLE,// 空闲状态 停止滚动
        TOUCH_SCROLL,// 触摸滚动
        FLING// 滚动
    }

}
