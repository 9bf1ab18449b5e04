/*
 * Receives RegisterTask's outcome: a BezType, an empty result, or a redirect message.
 */
package de.norlalin.htd.android.lib.task;

public interface TaskListener {

	void onSuccess(final String productType);

	void onEmpty();

	void onRedirect(final String message);
}
