package de.norlalin.htd.android.lib.callback;

/**
 * Callback interface for filtering strings.
 */
public interface StringFilter {

    /**
     * Tests whether a string is accepted.
     *
     * @param value the string to test
     * @return true if the value is accepted
     */
    boolean accepts(String value);
}
