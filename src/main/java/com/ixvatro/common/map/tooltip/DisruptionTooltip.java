/*
 * Passes the offset straight to Tooltip; it adds no behaviour of its own.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;

/**
 * Tooltip of a disruption on the map: its header is the point's name.
 */
public class DisruptionTooltip extends Tooltip {

	public DisruptionTooltip(Context context, int drawableHorizontalOffset) {
		super(context, drawableHorizontalOffset);
	}
}
