package de.norlalin.htd.android.lib.callback;

/**
 * Callback receiving a single string value.
 */
public interface StringCallback {

    /**
     * Called with the result string.
     *
     * @param result string result
     */
    void onText(String result);
}
