/*
 * Lets the user pick a country from a popup at the bottom of the screen, stores the choice as an
 * int preference, then opens MainActivity. initContent sets the layout, initViews binds the field
 * and flag and loads the default shared preferences, and initData attaches the click listeners.
 * Tapping the field opens the popup, picking an item fills the field, and tapping the flag saves
 * the choice and moves on.
 */
package com.megvii.cubelive.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.megvii.cubelive.R;

public class ChooseCountryActivity extends BaseActivity implements View.OnClickListener {

	private EditText countryInput;
	private ImageView countryFlag;
	private SharedPreferences prefs;
	private PopupWindow countryPopup;

	/**
	 * Builds a new popup on every call and shows it at the bottom. The window is dimmed to 0.8
	 * alpha while it is open, and alpha returns to 1.0 when it is dismissed.
	 */
	private void showCountryPopup() {
		
		LayoutInflater inflater =  (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );	
		View contentView = inflater.inflate(R.layout.dialog_country, null);
		bindPopupItems(contentView);
		countryPopup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Focus together with a background drawable lets the popup close on an outside touch or
		// the back key.
		countryPopup.setFocusable(true);
		ColorDrawable drawable =  new ColorDrawable(Color.WHITE);
		countryPopup.setBackgroundDrawable(drawable);
		countryPopup.showAtLocation(countryInput, Gravity.BOTTOM, 0, 0);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.8f;
		getWindow().setAttributes(params);
		countryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1.0f;
				getWindow().setAttributes(params);
			}
		});
	}

	@Override
	public void initData() {
		countryInput.setOnClickListener(this);
		countryFlag.setOnClickListener(this);
	}

	@Override
	public void initViews() {

		countryInput = (EditText)findViewById(R.id.country_et);
		countryFlag = (ImageView)findViewById(R.id.country_enter);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.country_enter: {
				
				// Does nothing until the field has text, so the flag does nothing before a country
				// is picked.
				if (countryInput.getText() != null && countryInput.getText().length() > 0) {
					SharedPreferences.Editor editor = prefs.edit();
					Log.e("TAG", countryInput.getText().toString());
					
					// Compares against the localized China label; any other text, including the
					// other-country label, stores 2.
					if ((getString(R.string.country_select_china)).toString().equals(countryInput.getText().toString())) {
						editor.putInt("country", 1);
					} else {
						editor.putInt("country", 2);
					}
					// commit writes synchronously, so the value is stored before MainActivity
					// starts.
					editor.commit();
					startActivity(new Intent(this, MainActivity.class));
					finish();
				}
				break;
			}

			case R.id.country_et: {
				showCountryPopup();
				break;
			}
		}
	}

	@Override
	public void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_country);

	}

	/**
	 * These handlers use countryPopup, which showCountryPopup assigns right after this call and
	 * before any click can run.
	 */
	private void bindPopupItems(View contentView){
		contentView.findViewById(R.id.dialog_country_china).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				countryInput.setText(getString(R.string.country_select_china));
				countryFlag.setBackgroundResource(R.drawable.country_pass);
				countryPopup.dismiss();
			}
		});
		contentView.findViewById(R.id.dialog_country_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				countryInput.setText(getString(R.string.country_select_other));
				countryFlag.setBackgroundResource(R.drawable.country_pass);
				countryPopup.dismiss();
			}
		});
		contentView.findViewById(R.id.dialog_country_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				countryPopup.dismiss();
			}
		});
	}
}
