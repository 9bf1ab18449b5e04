/*
 * Abstract base for a stored route. It holds an id, a flag for whether map data was saved and four
 * tile-support flags, each behind a plain getter and setter, while subclasses supply the route
 * points.
 */
package com.ixvatro.MDVCyclePlanner.model;

import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;

public abstract class PersistentCycleRoute {
	/**
	 * Stays null until set; PersistentTrip equality and hashing depend on it.
	 */
	protected String id = null;
	protected boolean isMapDataSaved = false;
	protected boolean satelliteTilesSupport = false;
	protected boolean gisTilesSupport = false;
	protected boolean osmTilesSupport = false;
	protected boolean hybridTilesSupport = false;

	public String getId() {
		return id;
	}

	public boolean isGisTilesSupport() {
		return gisTilesSupport;
	}

	public boolean isHybridTilesSupport() {
		return hybridTilesSupport;
	}

	public boolean isMapDataSaved() {
		return isMapDataSaved;
	}

	public boolean isOsmTilesSupport() {
		return osmTilesSupport;
	}

	public boolean isSatelliteTilesSupport() {
		return satelliteTilesSupport;
	}

	public void setGisTilesSupport(boolean gisTilesSupport) {
		this.gisTilesSupport = gisTilesSupport;
	}

	public void setHybridTilesSupport(boolean hybridTilesSupport) {
		this.hybridTilesSupport = hybridTilesSupport;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSatelliteTilesSupport(boolean satelliteTilesSupport) {
		this.satelliteTilesSupport = satelliteTilesSupport;
	}

	public void setOsmTilesSupport(boolean osmTilesSupport) {
		this.osmTilesSupport = osmTilesSupport;
	}

	public void setMapDataSaved(boolean isMapDataSaved) {
		this.isMapDataSaved = isMapDataSaved;
	}

	/**
	 * Each subclass builds the point list from its own source data.
	 */
	public abstract ArrayList<RoutePoint> getRoutePoints();
}
