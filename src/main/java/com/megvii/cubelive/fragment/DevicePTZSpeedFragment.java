/*
 * Lets the user pick a PTZ speed from ten rows, each with its own check icon, and keeps the choice
 * (1 to 10) in the default SharedPreferences under "ptz_speed". createView binds the rows and
 * icons, builds the icon array, reads the stored speed (5 if none is stored) and shows that
 * speed's icon. initViews then attaches the click listener. A click shows the chosen icon, stores
 * the speed and finishes the host activity. applySpeed is the only place that changes icon
 * visibility or the stored value, and it depends on speedIcons and prefs having been set in
 * createView.
 */
package com.megvii.cubelive.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.megvii.cubelive.R;

/**
 * 设置属性页-PTZ设置
 */

public class DevicePTZSpeedFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Rows are the click targets; onClick chooses the speed from each row's view id, not from its
     * field or array position.
     */
    private LinearLayout speedRow1, speedRow2, speedRow3, speedRow4, speedRow5, speedRow6, speedRow7,
    speedRow8, speedRow9, speedRow10;
    private ImageView speedIcon1, speedIcon2, speedIcon3, speedIcon4, speedIcon5, speedIcon6, speedIcon7,
    speedIcon8, speedIcon9, speedIcon10;
    /**
     * Index i holds the icon for speed i+1, so applySpeed turns a 1-based speed into an index with
     * speed - 1.
     */
    private ImageView speedIcons[];

    /**
     * Speed 0 means nothing is selected: applySpeed hides every icon and writes nothing for it.
     */
    private static final int NO_SPEED_INDEX = 0;
    private static final int FIRST_SPEED_INDEX = 1;

    /**
     * Assigned from preferences in createView; onClick passes its value straight to applySpeed and
     * never updates this field.
     */
    private int currentSpeed = NO_SPEED_INDEX; // 云台速度

    private SharedPreferences prefs;

    private static final String RESULT_OTHER_ERROR = "other error";
    private static final String RESULT_OK = "ok";
    private static final String RESULT_NEED_REBOOT = "need_reboot";

    /**
     * Attaches this fragment as the click listener of all ten rows; it dereferences the row
     * fields, so createView must have bound them first, as initViews expects.
     */
    private void setListeners() {
        speedRow1.setOnClickListener(this);
        speedRow2.setOnClickListener(this);
        speedRow3.setOnClickListener(this);
        speedRow4.setOnClickListener(this);
        speedRow5.setOnClickListener(this);
        speedRow6.setOnClickListener(this);
        speedRow7.setOnClickListener(this);
        speedRow8.setOnClickListener(this);
        speedRow9.setOnClickListener(this);
        speedRow10.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dev_ptz_speed, container, false);

        speedRow1 = (LinearLayout) view.findViewById(R.id.dev_set_ptz_speed_1);
        speedRow2 = (LinearLayout) view.findViewById(R.id.dev_set_ptz_speed_2);
        speedRow3 = (LinearLayout) view.findViewById(R.id.dev_set_ptz_speed_3);
        speedRow4 = (LinearLayout) view.findViewById(R.id.dev_set_ptz_speed_4);
        speedRow5 = (LinearLayout) view.findViewById(R.id.dev_set_ptz_speed_5);
        speedRow6 = (LinearLayout) view.findViewById(R.id.dev_set_ptz_speed_6);
        speedRow7 = (LinearLayout) view.findViewById(R.id.dev_set_ptz_speed_7);
        speedRow8 = (LinearLayout) view.findViewById(R.id.dev_set_ptz_speed_8);
        speedRow9 = (LinearLayout) view.findViewById(R.id.dev_set_ptz_speed_9);
        speedRow10 = (LinearLayout) view.findViewById(R.id.dev_set_ptz_speed_10);

        speedIcon1 = (ImageView) view.findViewById(R.id.dev_set_ptz_speed_1_iv);
        speedIcon2 = (ImageView) view.findViewById(R.id.dev_set_ptz_speed_2_iv);
        speedIcon3 = (ImageView) view.findViewById(R.id.dev_set_ptz_speed_3_iv);
        speedIcon4 = (ImageView) view.findViewById(R.id.dev_set_ptz_speed_4_iv);
        speedIcon5 = (ImageView) view.findViewById(R.id.dev_set_ptz_speed_5_iv);
        speedIcon6 = (ImageView) view.findViewById(R.id.dev_set_ptz_speed_6_iv);
        speedIcon7 = (ImageView) view.findViewById(R.id.dev_set_ptz_speed_7_iv);
        speedIcon8 = (ImageView) view.findViewById(R.id.dev_set_ptz_speed_8_iv);
        speedIcon9 = (ImageView) view.findViewById(R.id.dev_set_ptz_speed_9_iv);
        speedIcon10 = (ImageView) view.findViewById(R.id.dev_set_ptz_speed_10_iv);
        speedIcons = new ImageView[]{speedIcon1, speedIcon2, speedIcon3, speedIcon4, speedIcon5, speedIcon6,
                speedIcon7, speedIcon8, speedIcon9, speedIcon10};

        // prefs has to be assigned before the applySpeed call below, which writes to it.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Falls back to 5 when the key is absent; applySpeed expects 0 to 10, since a larger
        // stored value would index past the ten icons.
        int speed = prefs.getInt("ptz_speed", 5);
        currentSpeed = speed;
        // Besides showing the icon, this writes the value back, so on first open the default 5 is
        // stored.
        applySpeed(speed);

        return view;
    }


    @Override
    protected void initViews() {
        setListeners();
    }

    @Override
    public void onClick(View v) {
        // Stays 0 for any id not matched below, and then nothing is applied and the activity stays
        // open.
        int clickSpeed = 0;
        switch (v.getId()) {
            case R.id.dev_set_ptz_speed_1:
                clickSpeed = 1;
                applySpeed(clickSpeed);
                // The choice is already committed by applySpeed when the host activity finishes
                // and closes this screen.
                activity.finish();
                break;
            case R.id.dev_set_ptz_speed_10:
                clickSpeed = 10;
                applySpeed(clickSpeed);
                activity.finish();
                break;
            case R.id.dev_set_ptz_speed_2:
                clickSpeed = 2;
                applySpeed(clickSpeed);
                activity.finish();
                break;
            case R.id.dev_set_ptz_speed_3:
                clickSpeed = 3;
                applySpeed(clickSpeed);
                activity.finish();
                break;
            case R.id.dev_set_ptz_speed_4:
                clickSpeed = 4;
                applySpeed(clickSpeed);
                activity.finish();
                break;
            case R.id.dev_set_ptz_speed_5:
                clickSpeed = 5;
                applySpeed(clickSpeed);
                activity.finish();
                break;
            case R.id.dev_set_ptz_speed_6:
                clickSpeed = 6;
                applySpeed(clickSpeed);
                activity.finish();
                break;
            case R.id.dev_set_ptz_speed_7:
                clickSpeed = 7;
                applySpeed(clickSpeed);
                activity.finish();
                break;
            case R.id.dev_set_ptz_speed_8:
                clickSpeed = 8;
                applySpeed(clickSpeed);
                activity.finish();
                break;
            case R.id.dev_set_ptz_speed_9:
                clickSpeed = 9;
                applySpeed(clickSpeed);
                activity.finish();
                break;
        }
    }

    /**
     * Hides all ten icons, then for a positive speed shows icon speed-1 and stores the speed.
     * Example: speed 3 makes speedIcons[2] visible and stores "ptz_speed" = 3. Zero or a negative
     * value leaves every icon hidden and prefs unchanged. A value above 10 throws
     * ArrayIndexOutOfBoundsException.
     */
    private void applySpeed(int speed) {

        for (int i = 0; i < speedIcons.length; i++) {
            speedIcons[i].setVisibility(View.GONE);
        }

        if (speed > 0) {
            // commit() writes synchronously, so the value is already saved when onClick finishes
            // the activity.
            speedIcons[speed - 1].setVisibility(View.VISIBLE);
            // 保存设置
            prefs.edit().putInt("ptz_speed", speed).commit();
        }

    }
}
