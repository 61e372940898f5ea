/*
 * Shows scanned access points from APListVO items: the SSID, a five-step signal icon, a mark for
 * the selected network and a label when a password is saved. Rows are recycled through a
 * WifiViewHolder in the view tag, and every field is set on each bind so nothing stays from a
 * previous item.
 */
package com.megvii.cubelive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.gcd10000.core.entity.APListVO;
import com.megvii.cubelive.R;

import java.util.List;

public class WifiListAdapter extends BaseAdapter {
	private List<APListVO> apList;
	private LayoutInflater inflater;
	private Context context;
	public WifiListAdapter(Context context, List<APListVO> list) {
		super();
		this.context = context;
		this.apList = list;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list yields no rows.
		return apList == null ? 0 : apList.size();
	}

	@Override
	public Object getItem(int position) {
		return apList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WifiViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_wifi_info, null);
			holder = new WifiViewHolder();
			holder.signalIcon = (ImageView) convertView.findViewById(R.id.iv_wifiSignal);
			holder.ssidText = (TextView) convertView.findViewById(R.id.tv_wifiName);
			holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_wifiSelect);
			holder.savedText = (TextView) convertView.findViewById(R.id.tv_ap_wif);
			convertView.setTag(holder);
		} else {
			holder = (WifiViewHolder) convertView.getTag();
		}
		
		APListVO item = apList.get(position);
		holder.ssidText.setText(item.getSsid());
		// getSignal must hold a decimal integer; Integer.parseInt throws NumberFormatException
		// otherwise, and nothing here catches it.
		int signal = Integer.parseInt(item.getSignal());
		// Buckets are checked top down: 90–100 gives strength5, 80–89 strength4, 70–79 strength3,
		// 60–69 strength2, and anything lower strength1, so 75 gives strength3. A value above 100
		// fails the first test and lands in strength4, for example 105.
		if (signal >= 90 && signal <= 100) {
			holder.signalIcon.setImageResource(R.drawable.ic_strength5);
		} else if (signal >= 80) {
			holder.signalIcon.setImageResource(R.drawable.ic_strength4);
		} else if (signal >= 70) {
			holder.signalIcon.setImageResource(R.drawable.ic_strength3);
		} else if (signal >= 60) {
			holder.signalIcon.setImageResource(R.drawable.ic_strength2);
		} else {
			holder.signalIcon.setImageResource(R.drawable.ic_strength1);
		}
		
		// Both visibility pairs set VISIBLE or GONE explicitly, which a recycled row needs.
		if (item.isSelected()) {
			holder.selectIcon.setVisibility(View.VISIBLE);
		}else {
			holder.selectIcon.setVisibility(View.GONE);
		}

		if (item.isSavePassword()) {
			holder.savedText.setVisibility(View.VISIBLE);
		}else {
			holder.savedText.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	private class WifiViewHolder {
		ImageView signalIcon;
		TextView ssidText;
		ImageView selectIcon;
		TextView savedText;
	}
	
}
