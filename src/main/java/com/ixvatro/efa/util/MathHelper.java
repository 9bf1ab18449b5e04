/*
 * Works on plain x/y values from Odv.getCoordX/Y and the RoutePoint x/y fields. The route methods
 * share getClosestSegment, which projects the point onto every segment through getProjection and
 * keeps the nearest. The public methods then return an end of that segment or the foot point
 * itself.
 */
package com.ixvatro.efa.util;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

/**
 * Plane geometry on map coordinates.
 */
public class MathHelper {

	/**
	 * Signed angle in radians (-pi..pi) by which vector u must turn to point along vector v;
	 * turns of opposite direction have opposite signs.
	 */
	public static double getAngleBetweenVectors(double ux, double uy, double vx, double vy) {
		// atan2 of the cross and dot products: u=(1,0) with v=(0,1) gives pi/2, v=(0,-1) gives
		// -pi/2, and v=(-1,0) gives pi.
		return Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
	}

	/**
	 * The route point ending the route segment closest to the given point (the next point to reach
	 * when moving along the route); null for an empty route.
	 */
	public static RoutePoint getClosestUpcomingPointOnRoute(Odv point, Route route) {
		int segment = getClosestSegment(point, route);
		// The min keeps a one-point route at index 0.
		return segment < 0 ? null : route.getPoint(Math.min(segment + 1, route.getNumRoutePoints() - 1));
	}

	/**
	 * The route point starting the route segment closest to the given point (the last point passed
	 * when moving along the route); null for an empty route.
	 */
	public static RoutePoint getClosestPassedPointOnRoute(Odv point, Route route) {
		int segment = getClosestSegment(point, route);
		return segment < 0 ? null : route.getPoint(segment);
	}

	/**
	 * The point on the route nearest to the given point (firstValue, lying on a route segment) and
	 * its distance in map units (secondValue); null for an empty route.
	 */
	public static TwoReturnValues<RoutePoint, Double> getClosestPointOnRoute(Odv point, Route route) {
		int segment = getClosestSegment(point, route);
		if (segment < 0) {
			return null;
		}
		RoutePoint a = route.getPoint(segment);
		RoutePoint b = route.getPoint(Math.min(segment + 1, route.getNumRoutePoints() - 1));
		double t = getProjection(point.getCoordX(), point.getCoordY(), a, b);
		TwoReturnValues<RoutePoint, Double> result = new TwoReturnValues<RoutePoint, Double>();
		// On a one-point route a and b coincide, t is 0, and the result is that point.
		result.firstValue = new RoutePoint(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y));
		result.secondValue = Math.hypot(point.getCoordX() - result.firstValue.x, point.getCoordY() - result.firstValue.y);
		return result;
	}

	/**
	 * Index of the first point of the segment nearest to the point; 0 for a route of one point, -1
	 * for an empty route.
	 */
	private static int getClosestSegment(Odv point, Route route) {
		int n = route.getNumRoutePoints();
		if (n == 0) {
			return -1;
		}
		int closest = 0;
		double closestDistance = Double.MAX_VALUE;
		for (int i = 0; i < n - 1; i++) {
			RoutePoint a = route.getPoint(i);
			RoutePoint b = route.getPoint(i + 1);
			double t = getProjection(point.getCoordX(), point.getCoordY(), a, b);
			double d = Math.hypot(point.getCoordX() - (a.x + t * (b.x - a.x)), point.getCoordY() - (a.y + t * (b.y - a.y)));
			// Strict < keeps the earlier segment on ties. Example: route (0,0),(10,0),(10,10) and
			// point (12,5). Segment 0 gives foot (10,0) at 5.39 and segment 1 gives foot (10,5) at
			// 2, so 1 is returned. The upcoming point is then (10,10) and the passed point is
			// (10,0).
			if (d < closestDistance) {
				closestDistance = d;
				closest = i;
			}
		}
		return closest;
	}

	/**
	 * Position (0..1) of the foot of the perpendicular from (x, y) on segment a-b.
	 */
	private static double getProjection(double x, double y, RoutePoint a, RoutePoint b) {
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		double lengthSquared = dx * dx + dy * dy;
		// A zero-length segment returns 0, so its foot is a and there is no division by zero.
		if (lengthSquared == 0) {
			return 0;
		}
		// Clamping keeps the foot on the segment: for a=(0,0), b=(10,0), the point (5,3) gives 0.5
		// and (-4,1) gives 0.
		return Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / lengthSquared));
	}
}
