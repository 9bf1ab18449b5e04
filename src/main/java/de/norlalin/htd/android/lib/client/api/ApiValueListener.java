package de.norlalin.htd.android.lib.client.api;

/**
 * Listener interface for receiving API values.
 */
public interface ApiValueListener {

    /**
     * Called with an object value.
     *
     * @param key   the API key
     * @param value the new value
     */
    void setValue(String key, Object value);

    /**
     * Called with a string value.
     *
     * @param key  the API key
     * @param text the new string value
     */
    void setText(String key, String text);
}
