/*
 * Shows a QR code for the device id passed in the "did" extra, with a back button that closes the
 * screen. initViews must run before initData, because initData uses the views that initViews
 * finds.
 */
package com.megvii.cubelive.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.megvii.cubelive.R;

public class QRActivity extends BaseActivity {
    private ImageView qrImageView;

    private ImageView backButton;
    private TextView titleView;

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_qr);

    }

    @Override
    public void initData() {

        titleView.setText(getString(R.string.qrcode));

        backButton.setImageResource(R.drawable.top_back_left_selector);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String qrcontent = getIntent().getStringExtra("did");
        // The code is drawn as a fixed 600 by 600 pixel bitmap by
        // DevicevEditActivity.createQrBitmap.
        Bitmap bitq = DevicevEditActivity.createQrBitmap(qrcontent, 600, 600);
        qrImageView.setImageBitmap(bitq);
    }

    @Override
    public void initViews() {
        qrImageView = findViewById(R.id.acti_qr_iv);

        backButton = findViewById(R.id.iv_left_back);
        titleView = findViewById(R.id.tv_top_title);

    }

}
