/*
 * Holds one GPX track segment as an ordered list of waypoints and turns it into a Route. Each
 * point's WGS84 longitude and latitude go through a CoordinateTransformer into the named map
 * system, and the results are appended in list order.
 */
package com.ixvatro.common.gpx.basic;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * GPX &lt;trkseg&gt;: track points in order.
 */
public class GPXTrackSegment implements Serializable {
	private final ArrayList<GPXWaypoint> trackPoints = new ArrayList<GPXWaypoint>();

	public void addTrackPoint(GPXWaypoint point) {
		trackPoints.add(point);
	}

	/**
	 * Returns the live list, so changes made through it show up in later toRoute calls.
	 */
	public List<GPXWaypoint> getTrackPoints() {
		return trackPoints;
	}

	/**
	 * The track points as a route in the given map coordinate system.
	 */
	public Route toRoute(String mapName) {
		Route route = new Route(mapName);
		CoordinateTransformer transformer = new CoordinateTransformer("WGS84[DD.ddddd]", mapName);
		for (GPXWaypoint point : trackPoints) {
			Coordinate c = transformer.transformCoordinate(new Coordinate(point.getLongitude(), point.getLatitude()));
			route.addPoint(c.getX(), c.getY());
		}
		return route;
	}
}
