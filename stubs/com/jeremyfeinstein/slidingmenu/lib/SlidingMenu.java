/*
 * Stand-in for the SlidingMenu library (jfeinstein10), which the registry does not serve.
 * A FrameLayout that takes over the activity's content view: the content, a faded cover that
 * closes the menu when touched, and the left menu (screen width minus the behind offset) with its
 * shadow. The menu is opened and closed from code (isMenuShowing, showMenu, showContent,
 * toggle)
 * and reports both to the listeners; swiping it open is not supported.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;

    /** Called when the menu has opened. */
    public interface OnOpenedListener {
        void onOpened();
    }

    /** Called when the menu has closed. */
    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout contentFrame;
    private final View fadeView;
    private final FrameLayout menuFrame;
    private final View shadowView;
    private int mode;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private float behindScrollScale;
    private int behindOffset;
    private int shadowWidth;
    private boolean fadeEnabled = true;
    private float fadeDegree;
    private boolean menuShowing;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
        contentFrame = new FrameLayout(context);
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        fadeView = new View(context);
        fadeView.setVisibility(GONE);
        fadeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
        addView(fadeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menuFrame = new FrameLayout(context);
        menuFrame.setVisibility(GONE);
        menuFrame.setClickable(true);
        addView(menuFrame, new LayoutParams(menuWidth(getResources().getDisplayMetrics().widthPixels),
                LayoutParams.MATCH_PARENT));
        shadowView = new View(context);
        shadowView.setVisibility(GONE);
        addView(shadowView, new LayoutParams(0, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setShadowDrawable(int resId) {
        shadowView.setBackgroundResource(resId);
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        layoutMenu(getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels);
    }

    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        layoutMenu(getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels);
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
        updateFade();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        updateFade();
    }

    /** Attaches the menu to the activity: the activity's content moves into it. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu appears to already be attached");
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            contentFrame.addView(child);
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu from a layout. */
    public void setMenu(int layoutRes) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, menuFrame, true);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    /** Whether the menu is showing (there is only the left menu). */
    public boolean isMenuShowing() {
        return menuShowing;
    }

    /** Closes the menu and shows the content. */
    public void showContent() {
        if (!menuShowing) {
            return;
        }
        menuShowing = false;
        fadeView.setVisibility(GONE);
        menuFrame.setVisibility(GONE);
        shadowView.setVisibility(GONE);
        if (closedListener != null) {
            closedListener.onClosed();
        }
    }

    /** Opens the menu (there is only the left menu). */
    public void showMenu() {
        if (menuShowing) {
            return;
        }
        menuShowing = true;
        fadeView.setVisibility(VISIBLE);
        menuFrame.setVisibility(VISIBLE);
        shadowView.setVisibility(VISIBLE);
        if (openedListener != null) {
            openedListener.onOpened();
        }
    }

    /** Opens the menu when it is closed, closes it when it is open. */
    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            post(new Runnable() {
                @Override
                public void run() {
                    layoutMenu(getWidth());
                }
            });
        }
    }

    private int menuWidth(int width) {
        return Math.max(0, width - behindOffset);
    }

    private void layoutMenu(int width) {
        int menuWidth = menuWidth(width);
        LayoutParams menuParams = (LayoutParams) menuFrame.getLayoutParams();
        menuParams.width = menuWidth;
        menuFrame.setLayoutParams(menuParams);
        LayoutParams shadowParams = (LayoutParams) shadowView.getLayoutParams();
        shadowParams.width = shadowWidth;
        shadowParams.leftMargin = menuWidth;
        shadowView.setLayoutParams(shadowParams);
    }

    private void updateFade() {
        int alpha = fadeEnabled ? (int) (Math.max(0f, Math.min(1f, fadeDegree)) * 255) : 0;
        fadeView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }
}
