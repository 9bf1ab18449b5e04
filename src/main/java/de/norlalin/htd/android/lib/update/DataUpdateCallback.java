/*
 * Callback for one update step: exactly one of the two methods reports its outcome.
 */
package de.norlalin.htd.android.lib.update;

/**
 * Told when one update step has finished, or failed with a message.
 */
public interface DataUpdateCallback {
    void onDataUpdateDone();

    void onDataUpdateFailed(String message);
}
