/*
 * Track with its segments, links and elevation figures. toRoute joins all segments into one
 * planner Route, which GPX.toTrips uses for the trip's geometry. The elevation data is only stored
 * here and passed on.
 */
package com.ixvatro.common.gpx.basic;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.util.ArrayList;
import java.util.List;

/**
 * GPX &lt;trk&gt; (or &lt;rte&gt;, read as a track of one segment), with the length and
 * elevation totals read from it.
 */
public class GPXTrack {
	private String name;
	private String description;
	private String src;
	private String type;
	private final List<GPXLink> links = new ArrayList<GPXLink>();
	/**
	 * Final, so getTrackSegments never returns null; segments stay in the order they were added.
	 */
	private final List<GPXTrackSegment> trackSegments = new ArrayList<GPXTrackSegment>();
	private ElevationData elevationData;

	public void addLink(GPXLink link) {
		links.add(link);
	}

	public void addTrackSegment(GPXTrackSegment segment) {
		trackSegments.add(segment);
	}

	public String getDescription() {
		return description;
	}

	public ElevationData getElevationData() {
		return elevationData;
	}

	public String getName() {
		return name;
	}

	public List<GPXTrackSegment> getTrackSegments() {
		return trackSegments;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setElevationData(ElevationData elevationData) {
		this.elevationData = elevationData;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * All segments joined into one route in the given map coordinate system.
	 */
	public Route toRoute(String mapName) {
		// A new Route on every call, so changes to it do not touch the track.
		Route route = new Route(mapName);
		// Segments are joined with nothing between them, so the last point of one segment links
		// straight to the first point of the next. A track without points gives an empty route,
		// which toTrips skips.
		for (GPXTrackSegment segment : trackSegments) {
			for (RoutePoint point : segment.toRoute(mapName).getPoints()) {
				route.addPoint(point);
			}
		}
		return route;
	}
}
