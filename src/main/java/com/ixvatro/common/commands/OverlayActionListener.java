/*
 * Callback interface through which an overlay view hands commands and lifecycle events to its
 * host.
 */
package com.ixvatro.common.commands;

import com.ixvatro.common.ui.views.OverlayView;

/**
 * The host of the overlays: runs their commands and shows, closes and refreshes them.
 */
public interface OverlayActionListener {

	void onCommandTriggered(OverlayView source, Command command);

	void onCloseOverlay(OverlayView overlay);

	void onOverlayStateChanged(OverlayView overlay);
}
