/*
 * Wraps one arbitrary value and gives typed views of it by passing every getter to DataType's
 * static conversions, so the conversion rules live in one place.
 */
package com.evsatro.common.tools.data;

import java.util.Date;

public class DataApp {
	/**
	 * Set once in the constructor and possibly null. Then numeric getters yield 0, getString
	 * yields "" and getBoolean yields false.
	 */
	private Object value;

	public DataApp(Object value) {
		super();
		this.value = value;
	}

	public boolean getBoolean() {
		return DataType.getBoolean(value);
	}

	public byte getByte() {
		return DataType.getByte(value);
	}

	public char getChar() {
		return DataType.getChar(value);
	}

	/**
	 * Uses DataType's format auto-detection. Unparseable or unsupported values give the current
	 * time, not null.
	 */
	public Date getDate() {
		return DataType.getDateTime(value);
	}

	public double getDouble() {
		return DataType.getDouble(value);
	}

	public float getFloat() {
		return DataType.getFloat(value);
	}

	public int getInt() {
		return DataType.getInteger(value);
	}

	public long getLong() {
		return DataType.getLong(value);
	}

	public Object getObject() {
		return value;
	}

	public short getShort() {
		return DataType.getShort(value);
	}

	public String getString() {
		return DataType.getString(value);
	}

	public boolean isEmpty() {
		return DataType.isEmpty(value);
	}

}
