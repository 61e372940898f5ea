/*
 * Offers two ways to add a device: manual entry in DeviceAddActivity or the access-point flow in
 * DeviceAddTypeAPActivity. Each is started for a result, and a returned DID is passed back to this
 * screen's own caller with RESULT_OK.
 */
package com.megvii.cubelive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ClickThrottle;

/**
 * 添加设备
 */
public class DeviceAddTypeActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes that let onActivityResult tell which flow returned.
	 */
	private static final int REQUEST_CODE_ADD = 1;
	private static final int REQUEST_CODE_AP = 2;
	private LinearLayout addTypeLayout, apTypeLayout;
	private ImageView backImg,apIcon;
	private TextView topTitle;

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_device_type);
    }

    @Override
    public void initData() {
        backImg.setOnClickListener(this);
        addTypeLayout.setOnClickListener(this);
        apTypeLayout.setOnClickListener(this);
    }

	@Override
	public void initViews() {
		backImg = (ImageView) findViewById(R.id.iv_left_back);
		addTypeLayout = (LinearLayout) findViewById(R.id.acti_add_type_add);
		apTypeLayout = (LinearLayout) findViewById(R.id.acti_add_type_ap);
		topTitle =(TextView)findViewById(R.id.tv_top_title);
		backImg.setImageResource(R.drawable.top_back_left_selector);
		topTitle.setText(getString(R.string.add_type_ap_set));
	}



	/**
	 * In both branches the DID is read from the extras and forwarded; data.getExtras() is reached
	 * only when data is non-null.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_ADD:
			// After the manual flow, a null result keeps this chooser open so the user can pick
			// again.
			if(data!=null){
				String did = (String)data.getExtras().get("DID");
				Intent it = new Intent();
				it.putExtra("DID", did);
				setResult(RESULT_OK, it);
				finish();
			}
				break;
			case REQUEST_CODE_AP:
				if(data!=null){
					String did = (String)data.getExtras().get("DID");
					Intent it = new Intent();
					it.putExtra("DID", did);
					setResult(RESULT_OK, it);
					finish();
				} else {
					finish();
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
        if (ClickThrottle.isRapidClick()) {
            // 重复快速点击时直接返回
            return;
        }
		Intent intent;
		switch (v.getId()) {
			case R.id.iv_left_back:
				finish();
				break;
			// Both flows use startActivityForResult so their DID comes back through
			// onActivityResult.
			case R.id.acti_add_type_add:
				intent = new Intent(this, DeviceAddActivity.class);
				startActivityForResult(intent, REQUEST_CODE_ADD);
				break;
			case R.id.acti_add_type_ap:
				intent = new Intent(this, DeviceAddTypeAPActivity.class);
				startActivityForResult(intent, REQUEST_CODE_AP);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
