package de.norlalin.htd.android.lib.client.dao;

/**
 * Base class for data-access objects in the HTD client layer.
 */
public class DaoBase {

    /**
     * Has no setter here; only subclasses can change it.
     */
    protected int m_Id = 0;

    protected int flags = 0;

    /** Display label. */
    protected String m_shortName = "";

    /**
     * note, flags and level have no accessors in this class.
     */
    protected String m_longName = "";

    protected int level = 0;

    /**
     * Returns the rank.
     *
     * @return rank index
     */
    public int getId() {
        return m_Id;
    }

    /**
     * Returns the display label.
     *
     * @return label string
     */
    public String getLabel() {
        return m_shortName;
    }

    /**
     * Sets the display label.
     *
     * @param label new label string
     */
    public void setLabel(String label) {
        this.m_shortName = label;
    }
}
