package de.norlalin.htd.android.lib.client.dao;

import de.norlalin.htd.android.lib.ausk.TransportLeg;
import de.norlalin.htd.android.lib.dbobj.Place2;

import java.util.Calendar;
import java.util.Vector;

/**
 * DAO with two places and start/end times.
 */
public class TimeSpanRecord {

    protected Place2 primaryDb = new Place2();

    protected Place2 secondaryDb = new Place2();

    protected Calendar startTime = null;

    protected Calendar endTime = null;

    protected Calendar lastTime = null;

    protected Calendar deadline = null;

    protected String title = "";

    protected TransportLeg resolution = null;

    protected boolean active = false;

    protected Vector entries = new Vector();

    protected boolean done = false;

    /**
     * Default constructor — all time fields left null.
     */
    public TimeSpanRecord() {
        // These assignments repeat the field initializers, so the initial state is the same either
        // way.
        primaryDb   = new Place2();
        secondaryDb = new Place2();
        startTime = null;
        endTime = null;
        lastTime = null;
        deadline = null;
        title = "";
        resolution = null;
    }

    /**
     * Returns the elapsed duration between the start and last time in minutes.
     *
     * @return minutes between {@code startTime} and {@code lastTime}
     */
    protected int getDurationMinutes() {
        // Throws NullPointerException unless both times are set; whole minutes are truncated, and
        // the result is negative if lastTime is earlier.
        return (int) ((lastTime.getTimeInMillis() - startTime.getTimeInMillis()) / 60_000L);
    }

    /**
     * Returns the title.
     *
     * @return title string
     */
    public String getTitle() {
        return title;
    }
}
