/*
 * Reuses the surrounding-points request and display but asks only for vehicle-sharing stations and
 * hides stops.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

/**
 * Map layer of the vehicle-sharing stations around the centre (bikes, and cars unless switched
 * off), asked for with the coord request's vehicle-sharing filter from the zoom level
 * AppConfig.Map_VehicleSharing_MinZoomlevel on (when set). Its points carry TAG, which gives them
 * the tooltip factory's vehicle-sharing tooltip.
 */
public class VehicleSharingLayer extends SurroundingPointsLayer {

	public static final String TAG = "TAG_VEHICLE_SHARING";

	private boolean requestCarStations = true;

	public VehicleSharingLayer(Context context, MapConfiguration config, int tooltipStyle) {
		super(context, config, null, null, tooltipStyle, false);
		showStops = false;
		// Integer.MIN_VALUE marks the setting as unset; then the inherited minimum zoom level
		// stays.
		if (AppConfig.getInstance().Map_VehicleSharing_MinZoomlevel != Integer.MIN_VALUE) {
			minZoomlevelToShow = AppConfig.getInstance().Map_VehicleSharing_MinZoomlevel;
		}
	}

	/**
	 * Takes effect with the next request that generateRequest builds.
	 */
	public void setRequestCarStations(boolean requestCarStations) {
		this.requestCarStations = requestCarStations;
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// Tags each incoming Odv before the base class handles it. The contains check keeps the
		// tag from being added twice when the same point arrives again.
		if (newContent instanceof Odv && !((Odv) newContent).getTags().contains(TAG)) {
			((Odv) newContent).getTags().add(TAG);
		}
		super.onContentUpdate(source, newContent);
	}

	@Override
	protected CoordRequest generateRequest(Odv center, int radius) {
		CoordRequest request = super.generateRequest(center, radius);
		// Bike stations are always asked for; car stations only when enabled.
		request.addVehicleSharing("bike");
		if (requestCarStations) {
			request.addVehicleSharing("car");
		}
		return request;
	}
}
