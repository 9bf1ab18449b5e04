/*
 * Holds one GPX position with its optional height, time, texts and links. copy gives a separate
 * waypoint with the same field values, so callers can change the copy without touching the
 * original.
 */
package com.ixvatro.common.gpx.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * GPX &lt;wpt&gt;, &lt;trkpt&gt; or &lt;rtept&gt;: a position in WGS84 degrees with optional
 * height (NaN when unknown) and time (0 when unknown).
 */
public class GPXWaypoint implements Serializable {
	private double latitude;
	private double longitude;
	/**
	 * NaN marks an unknown height, so callers must test it with Double.isNaN, because a comparison
	 * with == never matches NaN.
	 */
	private double altitude = Double.NaN;
	private long time;
	private String name;
	private String description;
	private String src;
	private String type;
	private final ArrayList<GPXLink> links = new ArrayList<GPXLink>();

	public GPXWaypoint() {
	}

	/**
	 * Takes latitude first, whereas the coordinate transformation in GPXTrackSegment passes
	 * longitude as x and latitude as y.
	 */
	public GPXWaypoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void addLink(GPXLink link) {
		links.add(link);
	}

	public GPXWaypoint copy() {
		GPXWaypoint copy = new GPXWaypoint(latitude, longitude);
		copy.altitude = altitude;
		copy.time = time;
		copy.name = name;
		copy.description = description;
		copy.src = src;
		copy.type = type;
		// The copy gets its own links list, but the GPXLink objects in it are the same instances
		// as in this waypoint.
		copy.links.addAll(links);
		return copy;
	}

	public double getAltitude() {
		return altitude;
	}

	public String getDescription() {
		return description;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public long getTime() {
		return time;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setType(String type) {
		this.type = type;
	}
}
