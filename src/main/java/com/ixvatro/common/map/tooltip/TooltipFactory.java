/*
 * Builds the tooltip objects shown on the map: departures, disruptions, parking, and plain or
 * vehicle-sharing tooltips. Each method passes the context and horizontal offset on to the
 * matching tooltip constructor.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvatro.efa.basic.Odv;

public class TooltipFactory {

	public DeparturesTooltip createDeparturesTooltip(Context context, int drawableHorizontalOffset,
			int tooltipHorizontalGap, Bitmap busp)
	{
		return new DeparturesTooltip(context,  drawableHorizontalOffset,tooltipHorizontalGap);
	}

	public Tooltip createTooltip(Context context,
			int drawableHorizontalOffset)
	{
		return new Tooltip(context,  drawableHorizontalOffset);
	}

	public DisruptionTooltip createDisruptionTooltip( Context context,
			int drawableHorizontalOffset, Bitmap icon)
	{
		return new DisruptionTooltip(context,  drawableHorizontalOffset);
	}

	public ParkingObjectTooltip createParkingTooltip(Context context,
			int drawableHorizontalOffset,Odv currentStop)
	{

		return new ParkingObjectTooltip(context,currentStop,drawableHorizontalOffset);
	}
	
	public Tooltip createVehicleSharingTooltip(Context context,
			int drawableHorizontalOffset, Odv currentStop) {
		// Delegates to createTooltip, so a subclass that overrides createTooltip also changes what
		// the vehicle-sharing case returns.
		return createTooltip(context, drawableHorizontalOffset);
	}
}
