/*
 * Receives RegisterResultTask's outcome: onError with a non-empty message, or onResult with the
 * parsed response.
 */
package de.norlalin.htd.android.lib.task;

import de.norlalin.htd.android.lib.util.ResponseParser;

public interface ResultListener {

	void onError(final String message);

	void onResult(final ResponseParser result);
}
