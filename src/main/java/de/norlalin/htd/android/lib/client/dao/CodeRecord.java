package de.norlalin.htd.android.lib.client.dao;

/**
 * DAO class for a simple code–label pair.
 */
public class CodeRecord {

    /**
     * Public fields, so the getters are not the only way to access them.
     */
    public int code = 0;

    public String label = "";

    /**
     * Returns the code value.
     *
     * @return code integer
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the label text.
     *
     * @return label string
     */
    public String getLabel() {
        return label;
    }
}
