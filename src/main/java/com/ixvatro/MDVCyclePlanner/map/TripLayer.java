/*
 * Draws a trip's legs as coloured lines over the map and can fit the map view to the trip. The map
 * host attaches itself with setMapView, which must happen before moveMapToTrip or a drawn route
 * can work, since both read positions and pixel conversions from that view. setTrip and
 * setNeedsRepaint only ask the attached view to invalidate. Drawing then runs through draw, which
 * rebuilds every leg's path in screen pixels from the view's current state.
 */
package com.ixvatro.MDVCyclePlanner.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.KeyEvent;

import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;

/** The route of the trip or GPX track shown on the map (SHOW_TRIP_ON_MAP, SHOW_GPX_TRACK_ON_MAP), drawn over the tiles as a line per leg. */
public class TripLayer implements ILayer {
	private MdvMap mapView;
	private Trip trip;
	private boolean visible = true;
	/**
	 * Shared by all legs; draw sets its colour again before each leg.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Stroke style draws each path as an 8-pixel line rather than filling the shape it encloses.
	 */
	public TripLayer() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8);
	}

	public Trip getTrip() {
		return trip;
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
		if (mapView != null)
			mapView.invalidate();
	}

	/** Centres the map on the route and zooms in as far as the whole route still shows. */
	public void moveMapToTrip() {
		// Starts inverted so the first point sets all four bounds; if no leg has route points,
		// minX stays above maxX.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (PartialTrip pt : trip.getPartialTrips()) {
			for (RoutePoint p : pt.getRoute() != null ? pt.getRoute().getPoints() : new ArrayList<RoutePoint>()) {
				minX = Math.min(minX, p.x);
				maxX = Math.max(maxX, p.x);
				minY = Math.min(minY, p.y);
				maxY = Math.max(maxY, p.y);
			}
		}
		// Reached only when no point was seen, so the map is left as it is.
		if (minX > maxX)
			return;
		// The centre is set before the configuration check, so the map recentres even when no zoom
		// level can be chosen.
		mapView.setCenter((minX + maxX) / 2, (minY + maxY) / 2);
		MapConfiguration config = mapView.getMapConfig();
		if (config == null || !config.isLoaded())
			return;
		// Steps up one level while the next level still fits both sides; e.g. an extent of 1000 by
		// 400 units with factor 0.5 gives 500 by 200 pixels, which fits a 1080 by 1920 view, so z
		// rises.
		int z = 0;
		while (z + 1 < config.getNumberOfZoomlevels() && (maxX - minX) * config.getFactor(z + 1) < mapView.getWidth()
				&& (maxY - minY) * config.getFactor(z + 1) < mapView.getHeight())
			z++;
		mapView.setZoomlevel(z);
	}

	/** The route of a leg in screen pixels; empty without a route. */
	private Path getPath(PartialTrip pt) {
		// Pixel positions come from the view's current state, so a path is valid only for the draw
		// that built it.
		Path path = new Path();
		if (pt.getRoute() == null)
			return path;
		boolean first = true;
		for (RoutePoint p : pt.getRoute().getPoints()) {
			// The first point only positions the pen; each later point adds a straight segment
			// from the one before.
			if (first)
				path.moveTo(mapView.toPixelX(p.x), mapView.toPixelY(p.y));
			else
				path.lineTo(mapView.toPixelX(p.x), mapView.toPixelY(p.y));
			first = false;
		}
		return path;
	}

	@Override
	public void draw(Canvas canvas) {
		if (trip == null || !visible)
			return;
		// One path per leg, drawn in list order, so later legs paint over earlier ones where they
		// cross.
		for (PartialTrip pt : trip.getPartialTrips()) {
			// cycling green, anything else (a line the bike goes along on) blue
			paint.setColor(pt.getMot() == 107 ? Color.rgb(46, 125, 50) : Color.rgb(21, 101, 192));
			canvas.drawPath(getPath(pt), paint);
		}
	}

	@Override
	public void setMapView(MdvMap mapView) {
		this.mapView = mapView;
	}

	/**
	 * The empty overrides keep no state, because draw reads the viewport from mapView each time.
	 */
	@Override
	public void setSize(int width, int height) {
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
	}

	@Override
	public void setMoving(boolean moving) {
	}

	@Override
	public boolean onTap(int x, int y) {
		return false;
	}

	@Override
	public ArrayList<Integer> getAvailableLevels() {
		return new ArrayList<Integer>();
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean needsRepaint() {
		// Always false; redraws come only from the explicit invalidate calls in setTrip and
		// setNeedsRepaint.
		return false;
	}

	@Override
	public void setNeedsRepaint() {
		if (mapView != null)
			mapView.invalidate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void setRotation(float rotation) {
	}

	@Override
	public void setRotationCenter(int x, int y) {
	}

	@Override
	public void setScaleFactor(float scale) {
	}

	@Override
	public void setZoomCenter(int x, int y) {
	}
}
