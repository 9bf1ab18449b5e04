/*
 * A plain mutable holder for one turn step, filled through setters and read back through getters.
 * Besides the fixed fields, it carries a free-form key/value map for any further values of the
 * step.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One turn step of an individual-transport leg: where (x, y, level), what to do (action, e.g.
 * LEFT), the street it leads into and the distance until the next step.
 */
public class TurnInstruction implements Serializable {
	/**
	 * The coordinates, level and distance are 0 and the strings are null until their setters run.
	 */
	private float x;
	private float y;
	private int level;
	private String action;
	private String locationName;
	private int distance;
	/**
	 * The map is created once and never replaced. getAttributes returns this live map, so changes
	 * made through it show up here, and addAttribute with a key already present overwrites its
	 * value.
	 */
	private final HashMap<String, String> attributes = new HashMap<String, String>();

	public void addAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public String getAction() {
		return action;
	}

	public int getDistance() {
		return distance;
	}

	public int getLevel() {
		return level;
	}

	public String getLocationName() {
		return locationName;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}
}
