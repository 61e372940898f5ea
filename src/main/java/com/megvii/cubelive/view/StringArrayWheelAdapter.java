/*
 * Exposes a string array through h: a() gives the item count, b() the length of the longest string
 * (0 for an empty array), and getItem the string at an index.
 */
package com.megvii.cubelive.view;

import com.hh.timeselector.timeutil.datedialog.h;

public class StringArrayWheelAdapter implements h{

	
	public String[] items;
	
	public StringArrayWheelAdapter(String[] data) {
		this.items = data;
	}
	
	@Override
	public int a() {
		return items.length;
	}

	@Override
	public int b() {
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
