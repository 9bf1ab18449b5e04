/*
 * Mutable point with public x, y and level; distances are plain Euclidean, in the same units as
 * the coordinates.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * One point of a route path, in the coordinates of the route's map, with the level (floor) it
 * lies on.
 */
public class RoutePoint implements Serializable {

	public double x;
	public double y;
	public short level;

	public RoutePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public RoutePoint(double x, double y, short level) {
		this(x, y);
		this.level = level;
	}

	public RoutePoint copy() {
		return new RoutePoint(x, y, level);
	}

	public double distanceTo(double x, double y) {
		double dx = this.x - x;
		double dy = this.y - y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean equals(Object o) {
		// Only x and y are compared, so points at the same spot on different levels are equal;
		// hashCode uses the same two values to stay consistent with this.
		return o instanceof RoutePoint && ((RoutePoint) o).x == x && ((RoutePoint) o).y == y;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(x).hashCode() * 31 + Double.valueOf(y).hashCode();
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
