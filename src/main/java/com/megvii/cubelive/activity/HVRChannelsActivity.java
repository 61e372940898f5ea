/*
 * Shows a list of numbered HVR channels, marks the one passed in, and returns the tapped channel
 * to the caller. The "channelSize" extra, a string, sets the row count, and the "index" extra sets
 * the checked row. A tap returns "channel" as the row position plus one, with result code -1
 * (Activity.RESULT_OK), and then closes the screen. initData uses the views found in initViews, so
 * initViews must run first.
 */
package com.megvii.cubelive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ClickThrottle;

/**
 * Cube直播HVR通道选择页面
 */
public class HVRChannelsActivity extends BaseActivity implements View.OnClickListener {

	private ImageView leftBackIcon;
	private TextView titleText;
	private ImageView rightBackIcon;

	@Override
	public void initData() {
		leftBackIcon.setOnClickListener(this);
		rightBackIcon.setVisibility(View.GONE);
		leftBackIcon.setImageResource(R.drawable.top_back_left_selector);
		titleText.setText(getString(R.string.ple_select_channel));
		// Integer.parseInt below throws NumberFormatException if this extra is missing or not a
		// number.
		channelSize = getIntent().getStringExtra("channelSize");
		selectedIndex = getIntent().getIntExtra("index", 0);
		// Example: channelSize "4" and index 2 give rows labelled 1 to 4 with the check on row
		// "3"; tapping the first row returns channel 1.
		ChannelAdapter cannelAdapter = new ChannelAdapter(
				HVRChannelsActivity.this, Integer.parseInt(channelSize));
		channel_lv.setAdapter(cannelAdapter);
		channel_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("channel", position + 1);
				setResult(-1, intent);
				finish();

			}
		});

	}

	/**
	 * The row count is the channel size. Each getView inflates a new row without reusing
	 * convertView and shows the check image only where the 0-based position equals selectedIndex.
	 */
	class ChannelAdapter extends BaseAdapter {

		private Context context;
		private int size;

		private LayoutInflater flater;

		public ChannelAdapter(Context context, int size) {
			super();
			this.context = context;
			this.size = size;
			flater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public Object getItem(int position) {
			return size;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View inDeviceView = flater.inflate(
					R.layout.item_listview_hvr_channel, null);
			TextView channelTV = (TextView) inDeviceView
					.findViewById(R.id.item_hvr_channel);
			ImageView correctIV = (ImageView) inDeviceView
					.findViewById(R.id.item_lv_sub_iv);

			if (selectedIndex == position) {
				correctIV.setVisibility(ImageView.VISIBLE);
			}
			channelTV.setText((position + 1) + "");

			return inDeviceView;
		}
	}

	private ListView channel_lv;
	String channelSize = "";
	private int selectedIndex = 0;

	@Override
	public void initViews() {
		leftBackIcon = (ImageView) findViewById(R.id.iv_left_back);
		rightBackIcon = (ImageView) findViewById(R.id.iv_right_back);
		titleText = (TextView) findViewById(R.id.tv_top_title);
		channel_lv = (ListView) findViewById(R.id.hvr_lv);
	}

	@Override
	public void onClick(View v) {
		if (ClickThrottle.isRapidClick())
			return;
		switch (v.getId()) {
		case R.id.iv_left_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void initContent(Bundle savedInstanceState) {

		setContentView(R.layout.activity_hvr_channel);
	}

}
