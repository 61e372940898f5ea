/*
 * Stand-in for TimeSelector's WheelAdapter (android-wheel style), which the registry does not
 * serve: the number of items, the length of the longest item and the text of an item.
 */
package com.hh.timeselector.timeutil.datedialog;

public interface WheelAdapter {
    int getItemsCount();

    int getMaximumLength();

    String getItem(int index);
}
