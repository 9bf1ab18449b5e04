/*
 * Holds an elevation profile as eleven numbers indexed by the shared KEYS array, plus two image
 * URLs and two loaded bitmaps. The reply handler fills it by key, the response creator writes it
 * out by key, and the attribute map methods convert the numbers to and from strings, so all three
 * agree on the same names. The bitmaps are transient and come back null after serialization.
 */
package com.ixvatro.efa.http.elevation;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The elevation profile of a path: the profile image and its y axis (URLs and loaded bitmaps),
 * heights at origin and destination, lowest and highest point, climb and descent in metres,
 * steepest incline and decline in percent and the path length in metres. Values not given are -1
 * (length, climb and descent: 0).
 * toAttributes/fillFromAttributes carry the numbers as string attributes (keys = the names the
 * reply uses, see ElevationRequestResponseHandler).
 */
public class ElevationData implements Serializable {
	/**
	 * Package-private so the reply reader and writer use the same names; the position of each key
	 * is its index into values.
	 */
	static final String[] KEYS = { "ln", "oh", "dh", "mih", "mah", "ti", "td", "tu", "tdw", "mip", "mdp" };

	private String elevationUrl;
	private String ddYAxisImage;
	private transient Bitmap elevationImage;
	private transient Bitmap elevationAxis;
	/**
	 * In the order of KEYS. Length, climb (tu) and descent (tdw) start at 0, as sums do (the GPX
	 * parser adds to them); the other values start unknown.
	 */
	private final double[] values = { 0, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1 };

	/**
	 * A key not in KEYS changes nothing; each key matches only its own slot.
	 */
	void set(String key, double value) {
		for (int i = 0; i < KEYS.length; i++)
			if (KEYS[i].equals(key))
				values[i] = value;
	}

	/**
	 * Returns -1 for a key not in KEYS, the same value an unknown entry holds.
	 */
	double get(String key) {
		for (int i = 0; i < KEYS.length; i++)
			if (KEYS[i].equals(key))
				return values[i];
		return -1;
	}

	void setElevationUrl(String elevationUrl) {
		this.elevationUrl = elevationUrl;
	}

	void setDdYAxisImage(String ddYAxisImage) {
		this.ddYAxisImage = ddYAxisImage;
	}

	/** Takes the values found among the attributes (e.g. a trip's generic attributes). */
	public void fillFromAttributes(HashMap<String, String> attributes) {
		if (attributes == null)
			return;
		// Only keys that are present are taken; the others keep their current value. Example:
		// {"tu":"120"} sets the climb to 120.0.
		for (String key : KEYS)
			if (attributes.containsKey(key)) {
				try {
					set(key, Double.parseDouble(attributes.get(key)));
				} catch (NumberFormatException e) {
					// not a number: the value stays unknown
				}
			}
	}

	public HashMap<String, String> toAttributes() {
		HashMap<String, String> attributes = new HashMap<String, String>();
		// Every key is written, unknown ones as "-1.0", so fillFromAttributes on the result
		// restores the same values.
		for (String key : KEYS)
			attributes.put(key, String.valueOf(get(key)));
		return attributes;
	}

	public String getDdYAxisImage() {
		return ddYAxisImage;
	}

	public String getElevationUrl() {
		return elevationUrl;
	}

	public Bitmap getElevationAxis() {
		return elevationAxis;
	}

	public Bitmap getElevationImage() {
		return elevationImage;
	}

	public void setElevationAxis(Bitmap elevationAxis) {
		this.elevationAxis = elevationAxis;
	}

	public void setElevationImage(Bitmap elevationImage) {
		this.elevationImage = elevationImage;
	}

	public double getLength() {
		return get("ln");
	}

	public void setLength(double length) {
		set("ln", length);
	}

	public double getOrigHeightMeter() {
		return get("oh");
	}

	public double getDestHeightMeter() {
		return get("dh");
	}

	public double getMinHeightMeters() {
		return get("mih");
	}

	public double getMaxHeightMeters() {
		return get("mah");
	}

	public double getTotalInclineMeter() {
		return get("ti");
	}

	public double getTotalDeclineMeters() {
		return get("td");
	}

	public double getTotalUpwardMeters() {
		return get("tu");
	}

	public void setTotalUpwardMeters(double meters) {
		set("tu", meters);
	}

	public double getTotalDownwardMeters() {
		return get("tdw");
	}

	public void setTotalDownwardMeters(double meters) {
		set("tdw", meters);
	}

	public double getMaxInclinePercent() {
		return get("mip");
	}

	public double getMaxDeclinePercent() {
		return get("mdp");
	}
}
