package de.norlalin.htd.android.lib.callback;

/**
 * Callback receiving a boolean result.
 */
public interface BooleanCallback {

    /**
     * Called with the boolean outcome.
     *
     * @param success boolean result
     */
    void onResult(boolean success);
}
