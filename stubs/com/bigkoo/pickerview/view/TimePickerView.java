/*
 * Stand-in for Android-PickerView's TimePickerView, which the registry does not serve.
 * One platform NumberPicker per wheel asked for (year, month, day, hour, minute, second), kept
 * inside the range the builder set. The custom layout, when given, is inflated above the wheels,
 * or around them when it holds a ViewGroup with the id "timepicker". The picker shows as an
 * overlay on the decor view the builder set, else on the activity's content; returnData() hands the
 * date to the OnTimeSelectListener.
 */
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Calendar;
import java.util.Locale;

public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private final PickerOptions options;
    private final Calendar current = Calendar.getInstance();
    private final NumberPicker[] wheels = new NumberPicker[FIELDS.length];
    private final FrameLayout rootView;

    public TimePickerView(PickerOptions options) {
        this.options = options;
        if (options.date != null) {
            current.setTimeInMillis(options.date.getTimeInMillis());
        }
        rootView = new FrameLayout(options.context);
        if (options.decorView == null) {
            rootView.setBackgroundColor(0x60000000);
        }
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TimePickerView.this.options.outsideCancelable) {
                    dismiss();
                }
            }
        });

        LinearLayout content = new LinearLayout(options.context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(options.bgColor);
        content.setClickable(true);
        rootView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        ViewGroup host = content;
        View custom = null;
        if (options.layoutRes != 0) {
            custom = LayoutInflater.from(options.context).inflate(options.layoutRes, content, false);
            content.addView(custom);
            int id = options.context.getResources().getIdentifier("timepicker", "id",
                    options.context.getPackageName());
            View found = id != 0 ? custom.findViewById(id) : null;
            if (found instanceof ViewGroup) {
                host = (ViewGroup) found;
            }
        }
        LinearLayout row = new LinearLayout(options.context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        host.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < FIELDS.length; i++) {
            if (options.type != null && i < options.type.length && options.type[i]) {
                wheels[i] = createWheel(i);
                row.addView(wheels[i], new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
        }
        refresh();
        if (custom != null && options.customListener != null) {
            options.customListener.customLayout(custom);
        }
    }

    /**
     * In this stub the wheels ignore the divider colour, line spacing, text offsets, the
     * centerLabel flag and the visible-item count, unlike Android-PickerView, whose wheels apply
     * them all.
     */
    private NumberPicker createWheel(final int index) {
        NumberPicker wheel = new NumberPicker(options.context);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        final String label = options.labels != null && index < options.labels.length
                && options.labels[index] != null ? options.labels[index] : "";
        wheel.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Here every value carries its label, whatever centerLabel says; in
                // Android-PickerView a true centerLabel shows the label only beside the centre
                // item.
                return String.format(Locale.US, index == 0 ? "%d" : "%02d", value) + label;
            }
        });
        // Below Android 10 this stub leaves the centre text colour and the text size at the
        // platform defaults, while Android-PickerView applies them on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wheel.setTextColor(options.textColorCenter);
            wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    options.textSizeContent, options.context.getResources().getDisplayMetrics()));
        }
        wheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setField(FIELDS[index], index == 1 ? newVal - 1 : newVal);
                refresh();
                if (options.timeSelectChangeListener != null) {
                    options.timeSelectChangeListener.onTimeSelectChanged(current.getTime());
                }
            }
        });
        return wheel;
    }

    /** Sets one field, keeping the day of month inside the new month. */
    private void setField(int field, int value) {
        if (field == Calendar.DAY_OF_MONTH) {
            current.set(field, value);
            return;
        }
        int day = current.get(Calendar.DAY_OF_MONTH);
        current.set(Calendar.DAY_OF_MONTH, 1);
        current.set(field, value);
        current.set(Calendar.DAY_OF_MONTH, Math.min(day, current.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    /** Clamps the date into the range and gives every wheel the bounds the fields above it allow. */
    private void refresh() {
        Calendar start = options.startDate;
        Calendar end = options.endDate;
        if (start != null && current.before(start)) {
            current.setTimeInMillis(start.getTimeInMillis());
        }
        if (end != null && current.after(end)) {
            current.setTimeInMillis(end.getTimeInMillis());
        }
        boolean atStart = start != null;
        boolean atEnd = end != null;
        for (int i = 0; i < FIELDS.length; i++) {
            int field = FIELDS[i];
            int min;
            int max;
            if (i == 0) {
                min = start != null ? start.get(field) : MIN_YEAR;
                max = end != null ? end.get(field) : MAX_YEAR;
            } else {
                min = atStart ? start.get(field) : current.getActualMinimum(field);
                max = atEnd ? end.get(field) : current.getActualMaximum(field);
            }
            int value = current.get(field);
            atStart = atStart && value == start.get(field);
            atEnd = atEnd && value == end.get(field);
            NumberPicker wheel = wheels[i];
            if (wheel != null) {
                int shift = i == 1 ? 1 : 0;
                if (min + shift > wheel.getMaxValue()) {
                    wheel.setMaxValue(max + shift);
                    wheel.setMinValue(min + shift);
                } else {
                    wheel.setMinValue(min + shift);
                    wheel.setMaxValue(max + shift);
                }
                wheel.setValue(value + shift);
                wheel.setWrapSelectorWheel(false);
            }
        }
    }

    /** Sets the date shown. */
    public void setDate(Calendar date) {
        if (date != null) {
            current.setTimeInMillis(date.getTimeInMillis());
            refresh();
        }
    }

    public void show() {
        show(true);
    }

    /** Shows the picker (there is no animation to leave out). */
    public void show(boolean anim) {
        if (rootView.getParent() != null) {
            return;
        }
        ViewGroup parent = options.decorView;
        if (parent == null && options.context instanceof Activity) {
            parent = ((Activity) options.context).findViewById(android.R.id.content);
        }
        if (parent != null) {
            parent.addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
    }

    /** Hands the picked date to the OnTimeSelectListener. */
    public void returnData() {
        if (options.timeSelectListener != null) {
            // This stub passes the overlay root as the view, while Android-PickerView passes the
            // view that was given to show(View).
            options.timeSelectListener.onTimeSelect(current.getTime(), rootView);
        }
    }
}
