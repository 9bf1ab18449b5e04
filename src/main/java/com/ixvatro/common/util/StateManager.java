package com.ixvatro.common.util;

/**
 * Usage tracking: records what users ask for (category, action, label, value). The events go
 * to the app's log; no analytics service is attached.
 */
public class StateManager {

	private static final String LOG_TAG = "StateManager";
	private static StateManager instance;

	public static synchronized StateManager getInstance() {
		if (instance == null)
			instance = new StateManager();
		return instance;
	}

	public void trackEvent(String category, String action, String label, int value) {
		MDVLogger.v(LOG_TAG, category + "/" + action + "/" + label + "=" + value);
	}
}
