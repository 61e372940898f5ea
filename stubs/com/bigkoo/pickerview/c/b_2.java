/*
 * Stand-in for Android-PickerView's TimePickerBuilder, which the registry does not serve:
 * collects the options the callers set and builds the time picker view (g.c_2).
 */
package com.bigkoo.pickerview.c;

import android.content.Context;
import android.view.ViewGroup;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.bigkoo.pickerview.e.a_2;
import com.bigkoo.pickerview.e.f_2;
import com.bigkoo.pickerview.e.g;
import com.bigkoo.pickerview.g.c_2;

import java.util.Calendar;

public class b_2 {
    private final PickerOptions options = new PickerOptions();

    public b_2(Context context, g listener) {
        options.context = context;
        options.timeSelectListener = listener;
    }

    /** Background colour. */
    public b_2 b(int color) {
        options.bgColor = color;
        return this;
    }

    /** Date shown first. */
    public b_2 a(Calendar date) {
        options.date = date;
        return this;
    }

    /** Range of dates that can be picked. */
    public b_2 a(Calendar startDate, Calendar endDate) {
        options.startDate = startDate;
        options.endDate = endDate;
        return this;
    }

    /** Custom layout, handed to the listener once inflated. */
    public b_2 a(int layoutRes, a_2 listener) {
        options.layoutRes = layoutRes;
        options.customListener = listener;
        return this;
    }

    /** Text size of the wheels, in sp. */
    public b_2 d(int size) {
        options.textSizeContent = size;
        return this;
    }

    /** Which wheels show: year, month, day, hour, minute, second. */
    public b_2 a(boolean[] type) {
        options.type = type;
        return this;
    }

    /** Labels of the six wheels. */
    public b_2 a(String year, String month, String day, String hours, String mins, String seconds) {
        options.labels = new String[]{year, month, day, hours, mins, seconds};
        return this;
    }

    public b_2 a(float lineSpacingMultiplier) {
        options.lineSpacingMultiplier = lineSpacingMultiplier;
        return this;
    }

    public b_2 a(int year, int month, int day, int hours, int mins, int seconds) {
        options.textXOffset = new int[]{year, month, day, hours, mins, seconds};
        return this;
    }

    /** Whether the label shows only on the centre item. */
    public b_2 b(boolean centerLabel) {
        options.centerLabel = centerLabel;
        return this;
    }

    public b_2 e(int color) {
        options.dividerColor = color;
        return this;
    }

    /** Colour of the selected item. */
    public b_2 k(int color) {
        options.textColorCenter = color;
        return this;
    }

    public b_2 l(int color) {
        options.textColorOut = color;
        return this;
    }

    /** Whether a touch outside the picker closes it. */
    public b_2 f(boolean cancelable) {
        options.outsideCancelable = cancelable;
        return this;
    }

    public b_2 g(int count) {
        options.itemsVisibleCount = count;
        return this;
    }

    /** The view group the picker is shown in (default: the activity's content). */
    public b_2 a(ViewGroup decorView) {
        options.decorView = decorView;
        return this;
    }

    public b_2 a(f_2 listener) {
        options.timeSelectChangeListener = listener;
        return this;
    }

    /** Builds the picker. */
    public c_2 a() {
        return new c_2(options);
    }
}
