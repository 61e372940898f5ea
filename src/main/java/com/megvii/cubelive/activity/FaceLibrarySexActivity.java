/*
 * Lets the user pick a face's sex and returns it to the caller. initViews reads the current value
 * from the launching intent and highlights it. Tapping male or female highlights that option, then
 * returnSelectedSex returns the new value under the same extra key with RESULT_OK and closes the
 * screen.
 */
package com.megvii.cubelive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.view.TitleBarViews;

public class FaceLibrarySexActivity extends BaseActivity implements View.OnClickListener {
    private FrameLayout femaleLayout, maleLayout;
    private TextView maleText, femaleText;
    private ImageView maleIcon, femaleIcon;
    /**
     * Holds "male", "female" or whatever the caller passed in, including null.
     */
    private String selectedSex = "";

    /**
     * Returns the current choice under the same extra key the screen was launched with, then
     * closes the screen.
     */
    private void returnSelectedSex() {
        Intent data = new Intent();
        data.putExtra("str_data_face_info_sex", selectedSex);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_library_sex);
    }

    @Override
    public void initData() {
        // These views are found in initViews, so initViews must have run first.
        maleLayout.setOnClickListener(this);
        femaleLayout.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        TitleBarViews.getTopTitle(this).setText(R.string.intellect_face_sex);
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);
        maleLayout = findViewById(R.id.fl_male);
        femaleLayout = findViewById(R.id.fl_female);
        maleText = findViewById(R.id.tv_male);
        femaleText = findViewById(R.id.tv_female);
        maleIcon = findViewById(R.id.img_male);
        femaleIcon = findViewById(R.id.img_female);
        // A missing extra gives null, which updateSexSelection shows with neither option
        // highlighted.
        selectedSex = getIntent().getStringExtra("str_data_face_info_sex");
        updateSexSelection(selectedSex);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_male:
                // Picking an option returns at once; there is no separate confirm step.
                updateSexSelection("male");
                returnSelectedSex();
                break;
            case R.id.fl_female:
                updateSexSelection("female");
                returnSelectedSex();
                break;
            default:
                break;
        }
    }

    /**
     * Stores the value, then colours the chosen option's text and shows only its icon.
     */
    private void updateSexSelection(String sex) {
        selectedSex = sex;
        if ("male".equals(sex)) {
            maleText.setTextColor(getResources().getColor(R.color.color_3A99F1));
            femaleText.setTextColor(getResources().getColor(R.color.color_BABABB));
            maleIcon.setVisibility(View.VISIBLE);
            femaleIcon.setVisibility(View.GONE);
        } else if ("female".equals(sex)) {
            femaleText.setTextColor(getResources().getColor(R.color.color_3A99F1));
            maleText.setTextColor(getResources().getColor(R.color.color_BABABB));
            femaleIcon.setVisibility(View.VISIBLE);
            maleIcon.setVisibility(View.GONE);
        } else {
            maleText.setTextColor(getResources().getColor(R.color.color_BABABB));
            femaleText.setTextColor(getResources().getColor(R.color.color_BABABB));
            maleIcon.setVisibility(View.GONE);
            femaleIcon.setVisibility(View.GONE);
        }
    }
}
