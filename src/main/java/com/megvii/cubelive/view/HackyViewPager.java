/*
 * A ViewPager whose intercept check catches IllegalArgumentException and
 * ArrayIndexOutOfBoundsException from the parent class instead of letting them crash. It reports
 * each one through LogUtil with a distinct message and then lets the event pass on.
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.megvii.cubelive.util.LogUtil;

public class HackyViewPager extends ViewPager {
    private static final String TAG = "HackyViewPager";

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 调用父类方法；父类抛出异常时记录日志并返回 false，不拦截事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only these two exception types are caught; any other exception still propagates.
        try{
            return super.onInterceptTouchEvent(event);
        }catch(IllegalArgumentException e){
            LogUtil.reportException(e);
            LogUtil.logError(TAG,"hacky viewpager error1");
            return false;
        }catch (ArrayIndexOutOfBoundsException e){
            LogUtil.reportException(e);
            LogUtil.logError(TAG,"hacky viewpager error2");
            return false;
        }
    }
}
