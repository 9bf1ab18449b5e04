/*
 * Callback for a tap on a point's tooltip, handed that point's Odv.
 */
package com.ixvatro.common.map.tooltip;

import com.ixvatro.efa.basic.Odv;

/**
 * Told when the user taps the tooltip of a map point (e.g. to show the point's details).
 */
public interface TooltipListener {

	void onTooltipClicked(Odv odv);
}
