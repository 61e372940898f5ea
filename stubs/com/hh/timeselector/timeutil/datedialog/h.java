/*
 * Stand-in for TimeSelector's WheelAdapter (android-wheel style), which the registry does not
 * serve: a() = number of items, b() = length of the longest item, getItem(index) = item text.
 */
package com.hh.timeselector.timeutil.datedialog;

public interface h {
    int a();

    int b();

    String getItem(int index);
}
