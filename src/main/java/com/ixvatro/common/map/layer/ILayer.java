/*
 * Contract between MdvMap and its layers: the map hands each layer itself, its size and the
 * viewport, toggles moving during drags, draws the layer and offers it taps.
 */
package com.ixvatro.common.map.layer;

import android.graphics.Canvas;
import android.view.KeyEvent;

import com.ixvatro.common.map.MdvMap;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * A layer of an MdvMap. The map tells each layer its size, the viewport (centre in map
 * coordinates and zoom level) and when a pan starts and ends; it draws the visible layers in list
 * order and offers a tap to the top layer first.
 */
public interface ILayer {

	void setMapView(MdvMap mapView);

	/**
	 * Called on attach once the map has a width, on every size change, and again when the map
	 * configuration has loaded.
	 */
	void setSize(int width, int height);

	void updateViewport(Odv center, int zoomlevel);

	void setMoving(boolean moving);

	void draw(Canvas canvas);

	/**
	 * Returns true when the layer handled a tap at the pixel (x, y).
	 */
	boolean onTap(int x, int y);

	ArrayList<Integer> getAvailableLevels();

	/**
	 * Hidden layers are neither drawn nor asked about taps.
	 */
	boolean isVisible();

	void setVisible(boolean visible);

	boolean needsRepaint();

	void setNeedsRepaint();

	boolean onKeyDown(int keyCode, KeyEvent event);

	void setRotation(float rotation);

	void setRotationCenter(int x, int y);

	void setScaleFactor(float scale);

	void setZoomCenter(int x, int y);
}
