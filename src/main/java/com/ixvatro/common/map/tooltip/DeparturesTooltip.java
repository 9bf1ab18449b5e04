/*
 * Adds the gap to the icon offset, so the bubble stands tooltipHorizontalGap pixels further right
 * than a plain Tooltip.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;

/**
 * Tooltip of a stop; keeps tooltipHorizontalGap pixels between the stop's icon and the bubble.
 */
public class DeparturesTooltip extends Tooltip {

	public DeparturesTooltip(Context context, int drawableHorizontalOffset, int tooltipHorizontalGap) {
		super(context, drawableHorizontalOffset + tooltipHorizontalGap);
	}
}
