/*
 * Exposes a string array through WheelAdapter: getItemsCount gives the item count, getMaximumLength the
 * length of the longest string
 * (0 for an empty array), and getItem the string at an index.
 */
package com.megvii.cubelive.view;

import com.hh.timeselector.timeutil.datedialog.WheelAdapter;

public class StringArrayWheelAdapter implements WheelAdapter{

	
	public String[] items;
	
	public StringArrayWheelAdapter(String[] data) {
		this.items = data;
	}
	
	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public int getMaximumLength() {
		  int maxLength=0;
		
          for (int i = 0; i < items.length; i++) {
              maxLength = Math.max(maxLength, items[i].length());
          }

          return maxLength;
	}

	@Override
	public String getItem(int index) {
		return items[index];
	}

}
