/*
 * Supplies gesture thresholds and size limits. Static getters return fixed constants, while
 * getInstance returns values scaled from density-independent units to pixels. Instances are cached
 * in a SparseArray keyed by density times 100, so each density is built once and later calls share
 * that instance.
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.SparseArray;

/**
 * Density dependent gesture and view dimensions, cached per screen density.
 */
public class ScreenDimens {
    private static final int SCROLL_TIMEOUT_MILLIS = 32;
    private static final int PRESS_DURATION_MILLIS = 125;
    private static final int TAP_TIMEOUT_MILLIS = 12;
    private static final int LEGACY_MAX_BITMAP_RATIO = 115;
	@Deprecated
    private static final int LEGACY_MAX_BITMAP_BYTES = 614400;
	private static final int LEGACY_MIN_VELOCITY = 16;
    private static final int LEGACY_MAX_DISTANCE = 500;

	private static final int SCALE_FACTOR_PERCENT = 100;
	private static final int SCROLL_TIMEOUT = 300;
	private static final int LONG_PRESS_DELAY = 500;
	
	private static final int DOUBLE_TAP_TIMEOUT = 300;
	private static final int LEGACY_MIN_DISTANCE = 50;
	private static final int TAP_SLOP_DISTANCE = 16;
    private static final int MIN_DISTANCE = 10;
	private static final int LONG_PRESS_TIMEOUT = 500;
	private static final int ANIMATION_DURATION_MILLIS = 3000;
	private static final int MAX_FLING_DISTANCE_DP = 4000;
	private static final int TAP_TIMEOUT = 250;
	private static float SCALE_FACTOR = 0.015f;
	private static final int SMALL_SIZE = 12;

	private static final SparseArray<ScreenDimens> instances = new SparseArray<ScreenDimens>(2);

	private final int maxBitmapSize;
	private final int minFlingDistance;
	private final int touchSlop, doubleTapSlop, maxFlingDistance,
			minFlingVelocity, maxScrollDistance, tapPadding, edgePadding, scrollSlop;

	/**
	 * Fixed pixel values that do not depend on any display density.
	 */
	@Deprecated
	public ScreenDimens() {
		touchSlop = 12;
		doubleTapSlop = 12;
		minFlingDistance = 50;
		maxFlingDistance = 4000;
		minFlingVelocity = 10;
		edgePadding = 16;
		scrollSlop = 32;
		maxScrollDistance = 100;
		tapPadding = 16;
		maxBitmapSize = 614400;
	}

	public static ScreenDimens getInstance(Context context) {
		// The key is truncated to int: density 2.625 gives 262 and 1.5 gives 150, so densities
		// that differ only past two decimals share one instance.
		final int scaleFactor = (int) (SCALE_FACTOR_PERCENT * context.getResources().getDisplayMetrics().density);
		ScreenDimens cfg = instances.get(scaleFactor);
		if (cfg == null) {
			cfg = new ScreenDimens(context);
			instances.put(scaleFactor, cfg);
		}
		return cfg;
	}

	public static float getScaleFactor() {
		return SCALE_FACTOR;
	}

	public int getTouchSlop() {
		return touchSlop;
	}

	public int getDoubleTapSlop() {
		return doubleTapSlop;
	}

	/**
	 * @return screen width times screen height times 4
	 */
	public int getMaxBitmapSize() {
		return maxBitmapSize;
	}

	public int getMaxFlingDistance() {
		return maxFlingDistance;
	}

	public int getMinFlingDistance() {
		return minFlingDistance;
	}

	public int getScrollSlop() {
		return scrollSlop;
	}

	public int getMinFlingVelocity() {
		return minFlingVelocity;
	}

	/**
	 * @return The edge padding
	 */
	public int getEdgePadding() {
		return edgePadding;
	}

	public int getTapPadding() {
		return tapPadding;
	}

	public int getMaxScrollDistance() {
		return maxScrollDistance;
	}

	private ScreenDimens(Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final float density = metrics.density;
		// Each value rounds units times density to the nearest pixel by adding 0.5 before
		// truncating: at density 1.5, 12 gives 18, 16 gives 24, 100 gives 150 and 4000 gives 6000.
		final int dpScale = (int)(TAP_TIMEOUT_MILLIS * density + 0.5f);

		touchSlop = dpScale;
		doubleTapSlop = dpScale;
		minFlingDistance = (int)(LEGACY_MIN_DISTANCE * density + 0.5f);
		maxFlingDistance = (int)(MAX_FLING_DISTANCE_DP * density + 0.5f);
		minFlingVelocity = (int)(MIN_DISTANCE * density + 0.5f);
		edgePadding = (int)(TAP_SLOP_DISTANCE * density + 0.5f);
		scrollSlop = (int)(SCROLL_TIMEOUT_MILLIS * density + 0.5f);
		// Scales SCALE_FACTOR_PERCENT, which is 100; TapGestureDetector uses the result as its
		// double-tap slop.
		maxScrollDistance = (int)(SCALE_FACTOR_PERCENT * density + 0.5f);
		tapPadding = edgePadding;
		// Width times 4 times height: 1080 by 1920 gives 8,294,400.
		maxBitmapSize = metrics.widthPixels * 4 * metrics.heightPixels;
	}

	@Deprecated
	public static int getDefaultPadding() {
		return 16;
	}

	@Deprecated
	public static int getDefaultIconSize() {
		return 16;
	}

	public static long getAnimationDurationMillis() {
		return ANIMATION_DURATION_MILLIS;
	}

	@Deprecated
	public static int getDefaultMinDistance() {
		return 100;
	}

	public static int getDoubleTapTimeout() {
		return DOUBLE_TAP_TIMEOUT;
	}

	@Deprecated
	public static int getDefaultSmallPadding() {
		return SMALL_SIZE;
	}

	@Deprecated
	public static int getDefaultSmallSize() {
		return SMALL_SIZE;
	}

	public static long getLongPressTimeoutMillis() {
		return LONG_PRESS_TIMEOUT;
	}

	/**
	 * A separate constant from LONG_PRESS_TIMEOUT, though both are 500.
	 */
	public static int getLongPressDelay() {
		return LONG_PRESS_DELAY;
	}

	public static int getLongPressTimeout() {
		return LONG_PRESS_TIMEOUT;
	}

    @Deprecated
    public static int getLegacyMaxBitmapBytes() {
		return LEGACY_MAX_BITMAP_BYTES;
	}

	@Deprecated
	public static int getLegacyMaxDistance() {
		// Returns the unscaled constant 4000, which TapGestureDetector uses as its maximum fling
		// velocity when it has no context.
		return MAX_FLING_DISTANCE_DP;
	}

	@Deprecated
	public static int getLegacyMinDistance() {
		return LEGACY_MIN_DISTANCE;
	}

	public static int getFlingDelayTimeout() {
		return PRESS_DURATION_MILLIS;
	}

	public static int getTapTimeoutMillis() {
		return TAP_TIMEOUT;
	}

	@Deprecated
	public static int getLegacyMinVelocity() {
		// Returns MIN_DISTANCE, 10.
		return MIN_DISTANCE;
	}

	public static int getScrollTimeout() {
		return SCROLL_TIMEOUT;
	}

	public static int getTapSlopDistance() {
		// Returns LEGACY_MAX_BITMAP_RATIO, 115, which TapGestureDetector reads as its tap timeout
		// in milliseconds.
		return LEGACY_MAX_BITMAP_RATIO;
	}
}
