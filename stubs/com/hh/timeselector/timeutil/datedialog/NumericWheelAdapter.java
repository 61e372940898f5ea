/*
 * Stand-in for TimeSelector's NumericWheelAdapter, which the registry does not serve: the whole
 * numbers from min to max as wheel items.
 */
package com.hh.timeselector.timeutil.datedialog;

public class NumericWheelAdapter implements WheelAdapter {
    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public int getMaximumLength() {
        return Math.max(String.valueOf(minValue).length(), String.valueOf(maxValue).length());
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return String.valueOf(minValue + index);
        }
        return null;
    }
}
