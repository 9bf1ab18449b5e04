/*
 * Callback interface with a single no-argument method, onUpdate.
 */
package de.norlalin.htd.android.lib.system;

public interface UpdateListener {

	void onUpdate();
}
