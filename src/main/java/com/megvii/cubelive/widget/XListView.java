/*
 * A ListView that refreshes on a pull from the top and can load more at the bottom. Its refresh
 * header is always list position 0, so the adapter's rows start at position 1. Pulling the top of
 * the list down opens the header; let go past refreshHeight it stays open showing that it is
 * refreshing and the listener's onRefresh runs, until stopRefresh closes it. setRefreshTime sets
 * the time line under the hint. With pull-load on, a "load more" footer ends the list; a tap on
 * it, or reaching the end with auto-load on, calls onLoadMore until stopLoadMore.
 */
package com.megvii.cubelive.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {
    private static final String HINT_NORMAL = "Pull down to refresh";
    private static final String HINT_READY = "Release to refresh";
    private static final String HINT_REFRESHING = "Refreshing...";
    private static final String FOOTER_NORMAL = "Load more";
    private static final String FOOTER_LOADING = "Loading...";
    /** The header opens by the pulled distance divided by this. */
    private static final float OFFSET_RATIO = 1.8f;

    public interface XListViewListener {
        void onRefresh();

        /**
         * Does nothing by default, so a listener without it leaves the footer showing the loading
         * text until stopLoadMore is called.
         */
        default void onLoadMore() {
        }
    }

    private XListViewListener listener;
    /**
     * Holds the caller's scroll listener; the list's own listener set in init forwards every event
     * to it.
     */
    private OnScrollListener scrollListener;
    private LinearLayout headerContent;
    private TextView headerHint;
    private TextView headerTime;
    private TextView footerView;
    private ValueAnimator headerAnimator;
    /**
     * 60dp in pixels, e.g. 120 px at density 2; the header must be pulled past this to start a
     * refresh and is held at this height while refreshing.
     */
    private int refreshHeight;
    /**
     * -1 means no position is known for the current gesture, so the next move measures from its
     * own position instead of a stale one.
     */
    private float lastY = -1;
    private boolean enablePullRefresh = true;
    private boolean enablePullLoad;
    private boolean enableAutoLoad;
    private boolean refreshing;
    private boolean loading;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        refreshHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        headerContent = new LinearLayout(context);
        headerContent.setOrientation(LinearLayout.VERTICAL);
        headerContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        headerHint = new TextView(context);
        headerHint.setText(HINT_NORMAL);
        headerTime = new TextView(context);
        headerTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        headerContent.addView(headerHint);
        headerContent.addView(headerTime);
        headerContent.setPadding(0, 0, 0, refreshHeight / 6);
        LinearLayout header = new LinearLayout(context);
        // The outer header stays in the list while its content starts at height 0, so nothing
        // shows until the top is pulled.
        header.addView(headerContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header);

        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(0, refreshHeight / 4, 0, refreshHeight / 4);
        footerView.setText(FOOTER_NORMAL);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });

        // Calls the superclass directly, because this class's setOnScrollListener only stores the
        // caller's listener.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last row is on screen, but only when there is at least one
                // adapter row: with one header and one footer a total of 2 never loads;
                // startLoadMore ignores repeats while loading.
                if (enableAutoLoad && enablePullLoad && firstVisibleItem + visibleItemCount >= totalItemCount
                        && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()) {
                    startLoadMore();
                }
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        // Removing first keeps repeated calls with true from adding the footer twice.
        removeFooterView(footerView);
        if (enable) {
            addFooterView(footerView);
        }
    }

    public void setAutoLoadEnable(boolean enable) {
        enableAutoLoad = enable;
    }

    public void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    public void stopRefresh() {
        // Does nothing unless a refresh is running; otherwise it animates the header closed.
        if (refreshing) {
            refreshing = false;
            headerHint.setText(HINT_NORMAL);
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footerView.setText(FOOTER_NORMAL);
        }
    }

    private void startLoadMore() {
        if (loading) {
            return;
        }
        loading = true;
        footerView.setText(FOOTER_LOADING);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private int getHeaderHeight() {
        return headerContent.getLayoutParams().height;
    }

    /**
     * Negative heights are clamped to 0; while not refreshing the hint follows the height, showing
     * the ready text only above refreshHeight.
     */
    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
        lp.height = Math.max(0, height);
        headerContent.setLayoutParams(lp);
        if (!refreshing) {
            headerHint.setText(lp.height > refreshHeight ? HINT_READY : HINT_NORMAL);
        }
    }

    /** Closes the header, or while refreshing brings it back to refreshHeight. */
    private void resetHeaderHeight() {
        if (headerAnimator != null) {
            headerAnimator.cancel();
        }
        // While refreshing, a header taller than refreshHeight shrinks back to it and a shorter
        // one keeps its height; otherwise it closes to 0, e.g. with refreshHeight 120 px a height
        // of 150 animates to 120.
        int target = refreshing ? Math.min(getHeaderHeight(), refreshHeight) : 0;
        headerAnimator = ValueAnimator.ofInt(getHeaderHeight(), target);
        headerAnimator.setDuration(250);
        headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        headerAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move that arrives with no known position counts as zero movement.
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Resizes the header only at the top of the list, and only when it is already
                // open, so an upward drag can shrink it, or when the finger moves down.
                if (enablePullRefresh && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
                    if (headerAnimator != null) {
                        headerAnimator.cancel();
                    }
                    // Divides by OFFSET_RATIO: a 90 px drag opens the header by 50 px, and the
                    // cast truncates, so moves shorter than 1.8 px add nothing.
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RATIO));
                    // Keeps position 0 pinned to the top so the rows do not scroll while the
                    // header grows.
                    setSelection(0);
                }
                break;
            default:
                // Every action other than down and move, including up and cancel, ends the gesture
                // here.
                lastY = -1;
                if (getFirstVisiblePosition() == 0 && getHeaderHeight() > 0) {
                    // A release past refreshHeight starts one refresh; a release below it or
                    // during a refresh only animates the header back.
                    if (enablePullRefresh && !refreshing && getHeaderHeight() > refreshHeight) {
                        // refreshing is set before resetHeaderHeight below, so the header settles
                        // at refreshHeight instead of closing.
                        refreshing = true;
                        headerHint.setText(HINT_REFRESHING);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
