/*
 * Holds one area and one quality number parsed from reply text; neither can change after
 * construction.
 */
package de.norlalin.htd.android.lib.util;

/**
 * One area/quality pair of a GisServiceProcess reply (the tariff area and quality at the user's
 * position; both are 1-based item numbers).
 */
public class GisObject {

	private final int area;
	private final int qual;

	public GisObject(String area, String qual) {
		// Surrounding whitespace is dropped, so " 3 " gives 3; text that is not an integer throws
		// NumberFormatException.
		this.area = Integer.parseInt(area.trim());
		this.qual = Integer.parseInt(qual.trim());
	}

	public int getArea() {
		return area;
	}

	public int getQual() {
		return qual;
	}

	@Override
	public String toString() {
		return "Area: " + area + " / Qual: " + qual;
	}
}
