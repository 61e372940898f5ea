/*
 * A click handler for a channel settings screen that only drops rapid clicks and handles no view
 * ids.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.view.View;

import com.megvii.cubelive.util.ClickThrottle;

public class ChannelSettingsActivity extends Activity implements View.OnClickListener {
	
	@Override
	public void onClick(View v) {
		
		if(ClickThrottle.isRapidClick())
			return;
		switch(v.getId()) {
		
		}
	}
}
