/*
 * Abstract leg holding vehicle and line texts with empty defaults; subclasses write it as XML
 * through toXml.
 */
package de.norlalin.htd.android.lib.client.dao;

/**
 * Base of one leg of a connection: vehicle type, line and direction, its place in the
 * connection and its duration.
 */
public abstract class RouteLeg {

    /** Vehicle type code; -1 walk, -2 stay seated. */
    protected int typeCode = 0;

    protected String typeText = "";

    protected String lineText = "";

    protected String directionText = "";

    /**
     * Position of the leg in its connection; 0 until set.
     */
    protected int sequence = 0;

    /** Duration in minutes, set by the connection item that holds the leg. */
    protected int durationMinutes = 0;

    public abstract String toXml(boolean retainGeo);

    public int getDurationMinutes() {
        return durationMinutes;
    }

    /**
     * Stored as given; zero or negative values are not checked.
     */
    public void setDurationMinutes(int minutes) {
        durationMinutes = minutes;
    }
}
