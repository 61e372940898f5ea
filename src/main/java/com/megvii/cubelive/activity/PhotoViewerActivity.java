/*
 * Shows one image file full screen. The file path comes from the "filename" extra, is decoded with
 * BitmapFactory when the screen is created, and the image is cleared again when the screen is
 * destroyed.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.megvii.cubelive.R;

public class PhotoViewerActivity extends Activity {
    private ImageView photoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
		findViewById(R.id.iv_left_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
        System.gc();
        Bundle bundle = getIntent().getExtras();
        String photoFileName = bundle.getString("filename");
        photoView = (ImageView) findViewById(R.id.iv_photo_viewer);
        // decodeFile returns null if the file is missing or cannot be decoded, and the view then
        // stays empty.
        Bitmap bitmap = BitmapFactory.decodeFile(photoFileName);
        photoView.setImageBitmap(bitmap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        // Resource id 0 clears the view's drawable, so the decoded bitmap is no longer held by
        // this view.
        photoView.setImageResource(0);
        photoView = null;
    }
}
