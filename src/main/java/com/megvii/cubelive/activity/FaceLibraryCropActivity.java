/*
 * Crop screen of the face library, started through ImageCropper. It shows the picture already cut
 * to the requested ratio and size; OK writes it to the requested file and returns RESULT_OK with
 * that file for ImageCropper.getOutput, Cancel (or back) returns RESULT_CANCELED. A source that
 * cannot be read ends the screen with RESULT_CANCELED at once.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.crop.ImageCropper;

public class FaceLibraryCropActivity extends Activity implements View.OnClickListener {
    private Bitmap cropped;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            cropped = ImageCropper.crop(this, getIntent());
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        if (cropped == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(cropped);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        Button cancelButton = new Button(this);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(this);
        okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(this);
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            try {
                setResult(RESULT_OK, ImageCropper.saveOutput(this, getIntent(), cropped));
            } catch (Exception e) {
                LogUtil.reportException(e);
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
