/*
 * Mutable holder for one point. The two-value constructor leaves z at 0, and the empty one leaves
 * all three at 0 until the setters fill them.
 */
package com.ixvatro.efa.util.coords.transformation;

/**
 * A point in one coordinate system: x is the easting (longitude for WGS84), y the northing
 * (latitude for WGS84), z the height.
 */
public class Coordinate {
	private double x;
	private double y;
	private double z;

	public Coordinate() {
	}

	public Coordinate(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setZ(double z) {
		this.z = z;
	}
}
