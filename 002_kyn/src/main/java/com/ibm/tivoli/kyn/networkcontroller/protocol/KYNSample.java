package com.ibm.tivoli.kyn.networkcontroller.protocol;

import java.util.Map;
import java.util.TreeMap;

/**
 * KYNSample. <br><br>
 *
 * One sample of collected data: a sample type and numeric attributes under int tags.
 */
public class KYNSample {

	private int mType;

	private Map mValues = new TreeMap();

	public KYNSample(int _Type) {
		mType = _Type;
	}

	public void put(int _Tag, long _Value) {
		mValues.put(new Integer(_Tag), new Long(_Value));
	}

	/**
	 * The attribute under the tag, or 0 when the sample holds none.
	 */
	public long getNumeric(int _Tag) {
		Long value = (Long) mValues.get(new Integer(_Tag));
		return value == null ? 0 : value.longValue();
	}

	/**
	 * Removes every attribute; the type stays.
	 */
	public void clear() {
		mValues.clear();
	}

	/**
	 * The type and the attributes in tag order, for example "type=1 {352=1, 358=60000}".
	 */
	public String toString() {
		return "type=" + mType + " " + mValues;
	}
}
