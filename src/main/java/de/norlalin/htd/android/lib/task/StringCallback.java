/*
 * Callback that delivers a single String message through onMessage.
 */
package de.norlalin.htd.android.lib.task;

public interface StringCallback {

	void onMessage(final String message);
}
