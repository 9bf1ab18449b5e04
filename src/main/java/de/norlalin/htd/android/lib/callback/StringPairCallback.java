package de.norlalin.htd.android.lib.callback;

/**
 * Callback receiving two strings.
 */
public interface StringPairCallback {

    /**
     * Called with two string values.
     *
     * @param first  first string
     * @param second second string
     */
    void onPair(String first, String second);
}
