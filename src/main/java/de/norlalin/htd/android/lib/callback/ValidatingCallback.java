package de.norlalin.htd.android.lib.callback;

/**
 * Callback that validates and receives a string selection.
 */
public interface ValidatingCallback {

    /**
     * Validates the given value.
     *
     * @param value the value to check
     * @return true if the value is acceptable
     */
    boolean validate(String value);

    /**
     * Called with a selected value.
     *
     * @param value the selected string
     */
    void onSelect(String value);
}
