package de.norlalin.htd.android.lib.client.dao;

import java.util.Date;

/**
 * DAO for a named entry with a timestamp.
 */
public class TimedRecord {

    /**
     * Has no setter here; subclasses assign it.
     */
    protected int serial = 0;

    protected Date timestamp = new Date();

    /** Short display name. */
    protected String name = "";

    /** Longer descriptive text. */
    protected String description = "";

    /**
     * Starts disabled until setEnabled(true) is called.
     */
    protected boolean enabled = false;

    /**
     * Returns the serial number of this entry.
     *
     * @return serial identifier
     */
    public int getSerial() {
        return serial;
    }

    /**
     * Returns the short display name.
     *
     * @return name string
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the longer descriptive text.
     *
     * @return description string, may be empty
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the timestamp associated with this entry.
     *
     * @return timestamp object
     */
    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
