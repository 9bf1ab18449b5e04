/*
 * Turns the boolean result of a check into a setActive call, so anything that implements setActive
 * can be passed where a BooleanListener is expected.
 */
package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.system.BooleanListener;

/**
 * Told whether the device clock can be trusted (auto time on, or confirmed by SNTP); the ticket
 * counter runs only while it is active. The SNTP check reports through {@link BooleanListener}.
 */
public interface CountDownListener extends BooleanListener {

	void setActive(boolean active);

	@Override
	default void onStateChanged(boolean result) {
		// True turns the counter on, false turns it off.
		setActive(result);
	}
}
