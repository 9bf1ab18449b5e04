/*
 * Fills in the park object at construction, so its name and any free places show without a
 * separate setOdv call.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;

import com.ixvatro.efa.basic.Odv;

/**
 * Tooltip of a park object: its name and, when real-time data came with it, the free places.
 */
public class ParkingObjectTooltip extends Tooltip {

	public ParkingObjectTooltip(Context context, Odv parkObject, int drawableHorizontalOffset) {
		super(context, drawableHorizontalOffset);
		setOdv(parkObject);
	}
}
