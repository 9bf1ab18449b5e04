/*
 * Wraps a GPXTrack and an id as a stored route.
 */
package com.ixvatro.MDVCyclePlanner.model;

import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;

public class PersistentGpxTrack extends PersistentCycleRoute{

	private GPXTrack gpxTrack;

	public PersistentGpxTrack(GPXTrack gpxTrack, String id){
		this.gpxTrack = gpxTrack;
		this.id = id;
	}

	public GPXTrack getGpxTrack() {
		return gpxTrack;
	}

	@Override
	public ArrayList<RoutePoint> getRoutePoints(){
		// Converts the track with the configured map name on every call and returns a new list.
		return new ArrayList<RoutePoint>(gpxTrack.toRoute(AppConfig.getInstance().Map_Name).getPoints());
	}

}
