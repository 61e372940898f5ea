/*
 * Turns a stream of touch events into tap, show-press, long-press, scroll, fling, double-tap and
 * multi-pointer zoom callbacks. Every event goes through onTouchEvent, which feeds a
 * VelocityTracker. On a down it also schedules delayed show-press, long-press and tap-confirm
 * messages on a MessageHandler, and later moves, ups and cancels remove those messages once the
 * gesture becomes something else. The state carried between events is shared by onTouchEvent, the
 * handler callbacks and cancel, so all of them must run on the handler's looper thread. That state
 * is the copied down and previous up events, the tap-region flags, and the long-press and
 * double-tap flags. Thresholds are fixed once in init from ScreenDimens.
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * <pre>
 * Detects various gestures and events using the supplied {@link MotionEvent}s.
 * The {@link OnGestureListener} callback will notify users when a particular
 * motion event has occurred.
 *
 * To use this class:
 *  - Create an instance of the {@code TapGestureDetector}
 *  - Pass every touch event to {@link #onTouchEvent(MotionEvent)}. The methods
 *    defined in your callback will be executed when the events occur.
 * </pre>
 */
public class TapGestureDetector {
    //INTRINSIC
    private final Handler handler;
    /**
     * Required: init throws NullPointerException when it is null, so every callback path calls it
     * without a check.
     */
    private final OnGestureListener gestureListener;
    /**
     * Set automatically when the gesture listener also implements OnDoubleTapListener; while it is
     * null, no tap-confirm messages are scheduled and no double tap is detected.
     */
    private OnDoubleTapListener doubleTapListener;

    //EXTERNAL
    public OnZoomListener zoomListener;
    public interface OnZoomListener {
        void onZoom(MotionEvent event);
    }

    //STATE CHANGE
    private boolean inDoubleTap;

    /**
     * Squared so onTouchEvent can compare squared pixel distances without a square root; with a
     * null context, 16 px becomes 256.
     */
    private int touchSlopSquare;
    /**
     * Squared radius within which a second down counts as a double tap; 100 px with a null context
     * gives 10000.
     */
    private int doubleTapSlopSquare;
    /**
     * This and currentDownEvent are copies obtained with MotionEvent.obtain and owned by the
     * detector; each is recycled before it is replaced.
     */
    private MotionEvent previousUpEvent;
    private MotionEvent currentDownEvent;
    /**
     * Set by dispatchLongPress. While it is true, moves go only to the zoom listener and the up
     * skips tap and fling handling.
     */
    private boolean inLongPress;
    private boolean isLongpressEnabled;
    private VelocityTracker velocityTracker;
    private float lastMotionX;
    private float lastMotionY;
    /**
     * True between a down and its up; a tap-confirm message that fires while it is true reports
     * nothing.
     */
    private boolean stillDown;
    /**
     * Cleared once a move leaves the touch slop around the down point; when false, the up is
     * handled as a possible fling instead of a tap.
     */
    private boolean alwaysInTapRegion;
    /**
     * Cleared when the squared distance from the down exceeds tapSlop; isConsideredDoubleTap then
     * rejects a following second tap.
     */
    private boolean alwaysInBiggerTapRegion;
    private int maximumFlingVelocity;
    private int minFlingVelocity;
    /**
     * Compared against a squared distance, so 400 allows a 20 px radius: a move of 12 by 16 px
     * gives 144 + 256 = 400 and still counts.
     */
    private int tapSlop = 400;
    /**
     * Decided at construction; when false, pointer-down, pointer-up and multi-pointer moves get no
     * special handling.
     */
    private boolean multiTouchEnabled;

    /**
     * From ScreenDimens: 500 ms here, 115 ms for TAP_TIMEOUT (read through getTapSlopDistance) and
     * 300 ms for DOUBLE_TAP_TIMEOUT. With these values, show press is due 115 ms after a down and
     * long press 615 ms after it.
     */
    private static final int LONG_PRESS_TIMEOUT = ScreenDimens.getLongPressTimeout();
    private static final int TAP_TIMEOUT = ScreenDimens.getTapSlopDistance();
    private static final int DOUBLE_TAP_TIMEOUT = ScreenDimens.getDoubleTapTimeout();

    //PRIVATE MESSAGES
    private static final int MSG_SHOW_PRESS = 1;
    private static final int MSG_LONG_PRESS = 2;
    private static final int MSG_TAP_CONFIRM = 3;

    /**
     * The listener that is used to notify when gestures occur.
     * If you want to listen for all the different gestures then implement
     * this interface. If you only want to listen for a subset it might
     * be easier to extend {@link SimpleGestureListener}
     */
    public static interface OnGestureListener {

        /**
         * Notified when a tap occurs with the down {@link MotionEvent}
         * that triggered it. This will be triggered immediately for
         * every down event. All other events should be preceded by this.
         *
         * @param e The down motion event.
         */
        boolean onDown(MotionEvent e);

        /**
         * The user has performed a down {@link MotionEvent} and not performed
         * a move or up yet. This event is commonly used to provide visual
         * feedback to the user to let them know that their action has been
         * recognized i.e. highlight an element.
         *
         * @param e The down motion event
         */
        void onShowPress(MotionEvent e);

        /**
         * Notified when a tap occurs with the up {@link MotionEvent}
         * that triggered it.
         *
         * @param e The up motion event that completed the first tap
         * @return true if the event is consumed, else false
         */
        boolean onSingleTapUp(MotionEvent e);

        /**
         * Notified when a scroll occurs with the initial on down {@link MotionEvent} and the
         * current move {@link MotionEvent}. The distance in x and y is also supplied for
         * convenience.
         *
         * @param e1 The first down motion event that started the scrolling.
         * @param e2 The move motion event that triggered the current onScroll.
         * @param distanceX The distance along the X axis that has been scrolled since the last
         *              call to onScroll. This is NOT the distance between {@code e1}
         *              and {@code e2}.
         * @param distanceY The distance along the Y axis that has been scrolled since the last
         *              call to onScroll. This is NOT the distance between {@code e1}
         *              and {@code e2}.
         * @return true if the event is consumed, else false
         */
        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        /**
         * Notified when a long press occurs with the initial on down {@link MotionEvent}
         * that trigged it.
         *
         * @param e The initial on down motion event that started the longpress.
         */
        void onLongPress(MotionEvent e);

        /**
         * Notified of a fling event when it occurs with the initial on down {@link MotionEvent}
         * and the matching up {@link MotionEvent}. The calculated velocity is supplied along
         * the x and y axis in pixels per second.
         *
         * @param e1 The first down motion event that started the fling.
         * @param e2 The up motion event that triggered the current onFling.
         * @param velocityX The velocity of this fling measured in pixels per second
         *              along the x axis.
         * @param velocityY The velocity of this fling measured in pixels per second
         *              along the y axis.
         * @return true if the event is consumed, else false
         */
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    /**
     * The listener that is used to notify when a double-tap or a confirmed
     * single-tap occur.
     * If you want to listen for all the different point-tap gestures
     * implement this interface. If you only want to listen for a subset it
     * might be easier to extend {@link SimpleGestureListener}
     */
    public static interface OnDoubleTapListener {

        /**
         * Notified when a single tap occurs.
         * Unlike {@link OnGestureListener#onSingleTapUp(MotionEvent)} this will only be called
         * after the detector is confident that the user's first tap is not followed by a second
         * tap leading to a double-tap gesture.
         *
         * @param e The down motion event of the single tap
         * @return true if the event is consumed, else false
         */
        boolean onSingleTapConfirmed(MotionEvent e);

        /**
         * Notified when a double-tap occurs.
         *
         * @param e The down motion event of the first tap of the double-tap.
         * @return true if the event is consumed, else false
         */
        boolean onDoubleTap(MotionEvent e);

        /**
         * Notified when an event within a double-tap gesture occurs, including
         * the down, move, and up events.
         *
         * @param e The motion event that occurred during the double-tap gesture.
         * @return true if the event is consumed, else false
         */
        boolean onDoubleTapEvent(MotionEvent e);
    }

    /**
     * A convenience class to extend when you only want to listen for a subset
     * of all the gestures. This implements all methods in the
     * {@link OnGestureListener} and {@link OnDoubleTapListener}
     * but does nothing and return {@code false} for all
     * applicable methods.
     *
     */
    public static class SimpleGestureListener implements OnGestureListener, OnDoubleTapListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    }

    /**
     * Delivers the delayed messages scheduled by onTouchEvent back into the detector on the
     * handler's looper, reading the shared currentDownEvent and stillDown fields.
     */
    private class MessageHandler extends Handler {

        /**
         * Binds to the Looper of the constructing thread, as the no-argument Handler constructor
         * does, so that thread must have one.
         */
        MessageHandler() {
        }

        /**
         * Uses the looper of the supplied handler, which lets the detector be built on a thread
         * other than the one delivering callbacks.
         */
        MessageHandler(Handler handler) {
            super(handler.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PRESS:
                    gestureListener.onShowPress(currentDownEvent);
                    break;

                case MSG_LONG_PRESS:
                    dispatchLongPress();
                    break;

                case MSG_TAP_CONFIRM:
                    if (doubleTapListener != null) {
                        // A confirm that arrives while the finger is still down is dropped rather
                        // than rescheduled, so a press held past DOUBLE_TAP_TIMEOUT never yields
                        // onSingleTapConfirmed.
                        if (!stillDown) {
                            doubleTapListener.onSingleTapConfirmed(currentDownEvent);
                        }
                    }
                    break;

                default:
                    // Only the three MSG_ codes are ever sent, so any other value ends in an
                    // exception.
                    throw new RuntimeException("Unknown message " + msg);
            }
        }
    }

    /**
     * Creates a GestureDetector with the supplied listener.
     * This variant of the constructor should be used from a non-UI thread
     * (as it allows specifying the Handler).
     *
     * @param listener     the listener invoked for all the callbacks, this must
     *                     not be null.
     * @param handler      the handler to use
     */
    @Deprecated
    public TapGestureDetector(OnGestureListener listener, Handler handler) {
        // A null context makes init use ScreenDimens' fixed defaults and leaves multi-touch
        // disabled.
        this(null, listener, handler);
    }

    /**
     * Set an OnDoubleTapListener to this gesture TapGestureDetector.
     *
     */
    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        this.doubleTapListener = listener;
    }

    /**
     * Sets the listener notified of multi-pointer events.
     *
     * @param listener the listener to notify
     */
    public void setOnZoomInListener(OnZoomListener listener) {
        this.zoomListener = listener;
    }

    @Deprecated
    public TapGestureDetector(OnGestureListener listener) {
        this(null, listener, null);
    }

    /**
     * Initialize the GestureDetector values.
     *
     * @param context the context used to read density dependent values, may be null
     * @param support whether multi-pointer events are handled
     */
    private void init(Context context, boolean support) {
        // Checked after the message handler exists, so a null listener fails construction instead
        // of failing on the first event.
        if (gestureListener == null) {
            throw new NullPointerException("OnGestureListener must not be null");
        }

        //default set to true
        isLongpressEnabled = true;
        multiTouchEnabled = support;

        int touchSlop, doubleTapSlop;
        // Without a context, the fixed values are used: slop 16, double-tap slop 100 and fling
        // velocities 50 to 4000. With a context, density-scaled values come from the cached
        // ScreenDimens; at density 2 they are 32, 200, 100 and 8000.
        if (context == null) {
            touchSlop = ScreenDimens.getDefaultPadding();
            doubleTapSlop = ScreenDimens.getDefaultMinDistance();
            minFlingVelocity = ScreenDimens.getLegacyMinDistance();
            maximumFlingVelocity = ScreenDimens.getLegacyMaxDistance();
        } else {
            final ScreenDimens configuration = ScreenDimens.getInstance(context);
            touchSlop = configuration.getEdgePadding();
            doubleTapSlop = configuration.getMaxScrollDistance();
            minFlingVelocity = configuration.getMinFlingDistance();
            maximumFlingVelocity = configuration.getMaxFlingDistance();
        }

        this.touchSlopSquare = touchSlop * touchSlop;
        this.doubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
    }

    /**
     * Clean up...
     */
    private void cancel() {
        // Removing all three messages stops a pending show press, long press or tap confirm from
        // firing after the gesture is abandoned.
        handler.removeMessages(MSG_SHOW_PRESS);
        handler.removeMessages(MSG_LONG_PRESS);
        handler.removeMessages(MSG_TAP_CONFIRM);

        // onTouchEvent obtains the tracker before dispatching, so it is non-null here; the next
        // event obtains a new one.
        velocityTracker.recycle();
        velocityTracker = null;

        inDoubleTap = false;
        stillDown = false;
        alwaysInTapRegion = false;
        if (inLongPress) {
            inLongPress = false;
        }
    }

    private void dispatchLongPress() {
        // Dropping the tap confirm means a long press is never also reported as a confirmed single
        // tap.
        handler.removeMessages(MSG_TAP_CONFIRM);
        inLongPress = true;
        gestureListener.onLongPress(currentDownEvent);
    }

    /**
     * Creates a GestureDetector with the supplied listener.
     * You may only use this constructor from a UI thread (this is the usual situation).
     *
     * @param context  the application's context
     * @param listener the listener invoked for all the callbacks, this must
     *                 not be null.
     * @throws NullPointerException if {@code listener} is null.
     */
    public TapGestureDetector(Context context, OnGestureListener listener) {
        this(context, listener, null);
    }

    /**
     * Creates a GestureDetector with the supplied listener.
     * You may only use this constructor from a UI thread (this is the usual situation).
     *
     * @param context  the application's context
     * @param listener the listener invoked for all the callbacks, this must
     *                 not be null.
     * @param handler  the handler to use
     * @throws NullPointerException if {@code listener} is null.
     */
    public TapGestureDetector(Context context, OnGestureListener listener, Handler handler) {
        // Multi-pointer handling is on only when a context is given and its target SDK is FROYO or
        // later.
        this(context, listener, handler, context != null && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.FROYO);
    }

    public TapGestureDetector(Context context, OnGestureListener listener, Handler handler, boolean support) {
        if (handler != null) {
            this.handler = new MessageHandler(handler);
        } else {
            this.handler = new MessageHandler();
        }
        gestureListener = listener;
        // A listener that implements both interfaces gets double-tap callbacks without a separate
        // setOnDoubleTapListener call.
        if (listener instanceof OnDoubleTapListener) {
            setOnDoubleTapListener((OnDoubleTapListener) listener);
        }
        // Runs last because it checks gestureListener, which is assigned just above.
        init(context, support);
    }

    /**
     * Sets the long press is working or ignore it.
     *
     * @param enabled whether the long press is working or ignore it.
     */
    public void setIsLongpressEnabled(boolean enabled) {
        isLongpressEnabled = enabled;
    }

    /**
     * @return true if the long press is working which has been enabled by call
     * {@link #setIsLongpressEnabled(boolean)}.
     */
    public boolean isLongpressEnabled() {
        return isLongpressEnabled;
    }

    /**
     * Analyzes the given motion event and if applicable triggers the
     * appropriate callbacks on the {@link OnGestureListener} supplied.
     *
     * @param ev The current motion event.
     * @return true if the {@link OnGestureListener} consumed the event,
     * else false.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        // getAction keeps the pointer-index bits, so the switch masks them off with ACTION_MASK,
        // while the ACTION_POINTER_UP branch reads them.
        final int action = ev.getAction();
        final float y = ev.getY();
        final float x = ev.getX();
        // Created lazily and released on up and cancel, so one tracker spans a gesture from its
        // first event to its up.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        boolean handled = false;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                //连续两根手指后，则进行缩放
                if (multiTouchEnabled) {
                    // A second pointer abandons the single-pointer gesture: pending messages are
                    // removed and the double-tap, still-down and long-press flags are cleared
                    // before zoom is reported.
                    cancel();
                    if (zoomListener != null) {
                        zoomListener.onZoom(ev);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (multiTouchEnabled) {
                    // When one of two pointers lifts, the other remains. If the lifting pointer
                    // has index 0, the remaining one is index 1; otherwise it is index 0. Its
                    // position becomes the scroll reference so the next move does not jump, and a
                    // fresh tracker keeps the two pointers' velocities apart.
                    if (ev.getPointerCount() == 2) {
                        final int index = (((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 0 ? 1 : 0);
                        lastMotionX = ev.getX(index);
                        lastMotionY = ev.getY(index);

                        velocityTracker.recycle();
                        velocityTracker = VelocityTracker.obtain();
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (doubleTapListener != null) {
                    // A pending tap confirm means the previous down was under DOUBLE_TAP_TIMEOUT
                    // ago. Removing it stops that tap from being confirmed as single; if this down
                    // is not a double tap, a new confirm is scheduled below.
                    boolean hadTapMessage = handler.hasMessages(MSG_TAP_CONFIRM);
                    if (hadTapMessage) handler.removeMessages(MSG_TAP_CONFIRM);
                    // Runs before currentDownEvent is replaced below, so it compares the previous
                    // tap's down and up with this new down.
                    if (currentDownEvent != null && previousUpEvent != null && hadTapMessage && isConsideredDoubleTap(currentDownEvent, previousUpEvent, ev)) {
                        // This is a second tap
                        inDoubleTap = true;
                        // Give a callback with the first tap of the double-tap
                        handled |= doubleTapListener.onDoubleTap(currentDownEvent);
                        // Give a callback with down event of the double-tap
                        handled |= doubleTapListener.onDoubleTapEvent(ev);
                    } else {
                        // This is a first tap
                        handler.sendEmptyMessageDelayed(MSG_TAP_CONFIRM, DOUBLE_TAP_TIMEOUT);
                    }
                }

                // The scroll reference and the down copy are reset for the new gesture, and both
                // tap-region flags start true until a move proves otherwise.
                lastMotionX = x;
                lastMotionY = y;
                if (currentDownEvent != null) {
                    currentDownEvent.recycle();
                }
                currentDownEvent = MotionEvent.obtain(ev);
                alwaysInTapRegion = true;
                alwaysInBiggerTapRegion = true;
                stillDown = true;
                inLongPress = false;

                if (isLongpressEnabled) {
                    // Removing first keeps at most one long press pending. Both times count from
                    // the event's down time, not from when this code runs.
                    handler.removeMessages(MSG_LONG_PRESS);
                    handler.sendEmptyMessageAtTime(MSG_LONG_PRESS, currentDownEvent.getDownTime() + TAP_TIMEOUT + LONG_PRESS_TIMEOUT);
                }
                handler.sendEmptyMessageAtTime(MSG_SHOW_PRESS, currentDownEvent.getDownTime() + TAP_TIMEOUT);
                // Called for every down, after any double-tap callbacks, with its result ORed into
                // the return value.
                handled |= gestureListener.onDown(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // During a long press, or with several pointers when multi-touch is on, moves
                // reach only the zoom listener and no scroll is reported.
                if (inLongPress || (multiTouchEnabled && ev.getPointerCount() > 1)) {
                    if (zoomListener != null) {
                        zoomListener.onZoom(ev);
                    }
                    break;
                }

                // Distances run from the last reported point to the current one, so moving the
                // finger 30 px right gives scrollX = -30.
                final float scrollX = lastMotionX - x;
                final float scrollY = lastMotionY - y;
                // inDoubleTap is only set on a path that already found doubleTapListener non-null.
                if (inDoubleTap) {
                    // Give the move events of the double-tap
                    handled |= doubleTapListener.onDoubleTapEvent(ev);
                } else if (alwaysInTapRegion) {
                    // Measured from the original down point with truncated integer deltas: with
                    // slop 16, a move of 10 by 12 px gives 244, which is not above 256, so the
                    // gesture is still a tap.
                    final int deltaX = (int) (x - currentDownEvent.getX());
                    final int deltaY = (int) (y - currentDownEvent.getY());
                    int distance = (deltaX * deltaX) + (deltaY * deltaY);
                    // The first move beyond the slop starts scrolling. It reports the scroll,
                    // moves the reference point and cancels tap confirm, show press and long
                    // press, since the gesture can no longer be a tap.
                    if (distance > touchSlopSquare) {
                        handled = gestureListener.onScroll(currentDownEvent, ev, scrollX, scrollY);
                        lastMotionX = x;
                        lastMotionY = y;
                        alwaysInTapRegion = false;
                        handler.removeMessages(MSG_TAP_CONFIRM);
                        handler.removeMessages(MSG_SHOW_PRESS);
                        handler.removeMessages(MSG_LONG_PRESS);
                    }
                    // Tested on every move while still in the tap region, independently of the
                    // touch slop above; it affects only double-tap detection.
                    if (distance > tapSlop) {
                        alwaysInBiggerTapRegion = false;
                    }
                } else if (Math.abs(scrollX) >= 1 || Math.abs(scrollY) >= 1) {
                    handled = gestureListener.onScroll(currentDownEvent, ev, scrollX, scrollY);
                    lastMotionX = x;
                    lastMotionY = y;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Cleared first so a tap confirm firing after this up can report the single tap.
                stillDown = false;
                MotionEvent currentUpEvent = MotionEvent.obtain(ev);
                // The branches are exclusive and checked in this order: double tap, long press,
                // tap, fling.
                if (inDoubleTap) {
                    // Finally, give the up event of double-tap
                    handled |= doubleTapListener.onDoubleTapEvent(ev);
                } else if (inLongPress) {
                    handler.removeMessages(MSG_TAP_CONFIRM);
                    inLongPress = false;
                } else if (alwaysInTapRegion) {
                    // Reported at once, while the tap confirm scheduled at the down stays pending,
                    // so onSingleTapConfirmed can follow if no second down arrives within
                    // DOUBLE_TAP_TIMEOUT.
                    handled = gestureListener.onSingleTapUp(ev);
                } else {
                    // Fling event occurred.  Notify the listener.
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // A unit of 1000 gives pixels per second, capped at maximumFlingVelocity. A
                    // fling is reported only when either axis exceeds minFlingVelocity; for
                    // example, 60 px/s passes the null-context minimum of 50.
                    velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);

                    final float velocityY = velocityTracker.getYVelocity();
                    final float velocityX = velocityTracker.getXVelocity();
                    if (Math.abs(velocityY) > minFlingVelocity || Math.abs(velocityX) > minFlingVelocity) {
                        handled = gestureListener.onFling(currentDownEvent, ev, velocityX, velocityY);
                    }
                }
                if (previousUpEvent != null) previousUpEvent.recycle();
                // Hold the event we obtained above - listeners may have changed the original.
                previousUpEvent = currentUpEvent;

                // Released per gesture; the next event obtains a new tracker at the top of
                // onTouchEvent.
                velocityTracker.recycle();
                velocityTracker = null;
                inDoubleTap = false;
                // Show press and long press are removed so neither fires after the finger is up,
                // while the tap confirm stays scheduled.
                handler.removeMessages(MSG_SHOW_PRESS);
                handler.removeMessages(MSG_LONG_PRESS);
                break;

            case MotionEvent.ACTION_CANCEL:
                    // Resets flags and pending messages but keeps the stored down and up events.
                    cancel();
                break;
        }
        return handled;
    }

    private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
        // A first tap that drifted beyond tapSlop cannot start a double tap.
        if (!alwaysInBiggerTapRegion) {
            return false;
        }
        // The gap runs from the first up to the second down: an up at 1000 ms and a down at 1350
        // ms give 350, which is over 300, so there is no double tap.
        if (secondDown.getEventTime() - firstUp.getEventTime() > DOUBLE_TAP_TIMEOUT) {
            return false;
        }
        // Coordinates are truncated to int before subtracting. With the null-context slop of 100
        // px, downs 60 px apart on each axis give 7200 < 10000 and qualify.
        int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
        int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
        return (deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquare);
    }
}
