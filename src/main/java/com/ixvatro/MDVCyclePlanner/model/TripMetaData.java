/*
 * Holds named values of any type for a trip. Each key keeps one value, and setting a key again
 * replaces its old value.
 */
package com.ixvatro.MDVCyclePlanner.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Named values kept with a saved trip (written with it as its .meta file), e.g. THEMED_ROUTE and
 * TILES_SAVED (Boolean), LastUpdate and DATETIME_SAVED (Long), image (String).
 */
public class TripMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Serialised with the object, so every stored value must itself be Serializable or writing the
	 * metadata fails.
	 */
	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public Object get(String key) {
		return values.get(key);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}
}
