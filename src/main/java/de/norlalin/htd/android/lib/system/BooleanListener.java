/*
 * Callback receiving one boolean, as SntpClientTask does with its sync result.
 */
package de.norlalin.htd.android.lib.system;

public interface BooleanListener {

	void onStateChanged(boolean result);
}
