/*
 * Part of the stand-in for Android-PickerView, which the registry does not serve: the options the
 * TimePickerBuilder collects for TimePickerView.
 */
package com.bigkoo.pickerview.configure;

import android.content.Context;
import android.view.ViewGroup;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class PickerOptions {
    public Context context;
    public OnTimeSelectListener timeSelectListener;
    public OnTimeSelectChangeListener timeSelectChangeListener;
    public CustomListener customListener;
    public int layoutRes;
    public ViewGroup decorView;
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;
    /** Which wheels show: year, month, day, hour, minute, second. */
    public boolean[] type = {true, true, true, false, false, false};
    public String[] labels = new String[6];
    public int bgColor = 0xFFFFFFFF;
    public int textSizeContent = 18;
    public int textColorCenter = 0xFF2A2A2A;
    // Kept for the builder's callers; the platform NumberPicker wheels have no equivalent setting.
    public int textColorOut = 0xFFA8A8A8;
    public int dividerColor = 0xFFD5D5D5;
    public float lineSpacingMultiplier = 1.6f;
    public int[] textXOffset = new int[6];
    public boolean centerLabel = true;
    public int itemsVisibleCount = 5;
    public boolean outsideCancelable = true;
}
