/*
 * One parsed GPX file. It holds optional metadata, an optional waypoint list and an always-present
 * list of tracks. toTrips turns each track with points into a planner Trip, using GPXTrack.toRoute
 * for the geometry.
 */
package com.ixvatro.common.gpx.basic;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.List;

/**
 * Contents of one GPX file: metadata, general waypoints and tracks.
 */
public class GPX {
	private String filename;
	private GPXMetaData metaData;
	private List<GPXWaypoint> wayPoints;
	/**
	 * Final and created here, so getTracks never returns null, unlike getWayPoints.
	 */
	private final List<GPXTrack> tracks = new ArrayList<GPXTrack>();

	public void addTrack(GPXTrack track) {
		tracks.add(track);
	}

	public GPXMetaData getMetaData() {
		return metaData;
	}

	public List<GPXTrack> getTracks() {
		return tracks;
	}

	/**
	 * May be null.
	 */
	public List<GPXWaypoint> getWayPoints() {
		return wayPoints;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setMetaData(GPXMetaData metaData) {
		this.metaData = metaData;
	}

	public void setWayPoints(List<GPXWaypoint> wayPoints) {
		this.wayPoints = wayPoints;
	}

	/**
	 * One trip per track with at least one point: a single leg along the track, in the map
	 * coordinate system (Route.DEFAULT_MAP_TYPE), from its first to its last point, labelled with
	 * the track's name and carrying its elevation figures (climb, descent, length).
	 */
	public List<Trip> toTrips() {
		List<Trip> trips = new ArrayList<Trip>();
		for (GPXTrack track : tracks) {
			Route route = track.toRoute(Route.DEFAULT_MAP_TYPE);
			// Tracks without points are skipped, so the result can have fewer entries than there
			// are tracks.
			if (route.getNumRoutePoints() == 0) {
				continue;
			}
			PartialTrip partialTrip = new PartialTrip();
			partialTrip.setRoute(route);
			partialTrip.setOrigin(toOdv(route.getPoint(0)));
			// For a track of one point, origin and destination are the same point.
			partialTrip.setDestination(toOdv(route.getPoint(route.getNumRoutePoints() - 1)));

			Trip trip = new Trip();
			trip.addPartialTrip(partialTrip);
			trip.setLabel(track.getName());
			trip.setElevationData(track.getElevationData());
			trips.add(trip);
		}
		return trips;
	}

	private static Odv toOdv(RoutePoint point) {
		Odv odv = new Odv(point.getX(), point.getY());
		// Tags the stop with the same coordinate system as the route, so the route and its stops
		// line up.
		odv.setMapName(Route.DEFAULT_MAP_TYPE);
		return odv;
	}
}
