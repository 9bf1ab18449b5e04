package de.norlalin.htd.android.lib.client.dao;

import android.location.Location;

import java.util.Calendar;

/**
 * DAO for a geographic location with optional times.
 */
public class LocationRecord {

    /** City name. */
    protected String city = "";

    /** Street name. */
    protected String street = "";

    protected String code = "";

    protected int kind = 0;

    /**
     * A value of -1 is the initial default when no radius has been given.
     */
    protected long radius = -1;

    /** The GPS coordinates. */
    protected Location location = null;

    protected String note = "";

    protected PointUsage pointUsage = PointUsage.POINT_USAGE_UNKNOWN;

    protected String label = "";

    protected Calendar actualTime = null;

    protected Calendar plannedTime = null;

    protected Calendar openTime = null;

    protected Calendar closeTime = null;

    public LocationRecord() {
    }

    /**
     * Convenience constructor with the most commonly set fields.
     *
     * @param city       city name
     * @param street     street name
     * @param location   GPS coordinates
     * @param radius     radius
     * @param kind       location type
     * @param code       code
     * @param note       note text
     * @param pointUsage usage mode
     */
    public LocationRecord(String city, String street, Location location, long radius,
            int kind, String code, String note, PointUsage pointUsage) {
        this.city    = city;
        this.street  = street;
        this.kind    = kind;
        this.radius  = radius;
        this.code    = code;
        this.note    = note;
        this.pointUsage = pointUsage;
        this.location = location;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public long getRadius() {
        return radius;
    }

    public String getNote() {
        return note;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Returns the full address string.
     * Prepends the city if the street does not already begin with it.
     *
     * @return city-street string
     */
    public String getFullAddress() {
        String s = street;
        // Throws NullPointerException if street or city is null; an empty city always matches, so
        // nothing is prepended.
        if (!s.startsWith(city)) {
            s = city + " " + s;
        }
        return s;
    }

    /**
     * Returns {@code true} if both city and street are null or empty, and the
     * GPS location has not been set.
     *
     * @return true when this location record carries no useful data
     */
    public boolean isEmpty() {
        // Any non-empty city or street makes the record non-empty, even when no location is set.
        boolean result = location == null;
        if (city != null && city.length() != 0) {
            result = false;
        }
        if (street != null && street.length() != 0) {
            result = false;
        }
        return result;
    }

    public String getLabel() {
        return label;
    }
}
