/*
 * Collects query settings in package-visible fields, which LocationResolution's factory methods
 * both set and read back directly, and build() copies them into an immutable LocationResolution.
 * Each setter assigns one field and returns this builder so calls chain; for any field the last
 * call wins. Unset fields keep the defaults declared below.
 */
package de.norlalin.htd.android.lib.ausk.ortsaufloesung;

import de.norlalin.htd.android.lib.dbobj.Place2;

import java.util.Vector;

/**
 * Mutable builder for {@link LocationResolution}.
 *
 * <pre>
 *   LocationResolution resolved = new LocationResolutionBuilder()
 *       .setPlace("Bremen")
 *       .setExact(true)
 *       .build();
 * </pre>
 */
public final class LocationResolutionBuilder {

    /**
     * Stays 0 unless setMode is called; resolve sets 1 and buildBuilder passes the caller's mode
     * through.
     */
    int mode;

    String place;
    String district;
    boolean allowPartial;
    /**
     * Defaults to 0; the factory methods set it from toFlag (6 when fuzzy, else 4), and
     * buildBuilder reads it back as the type for a freshly created Place2.
     */
    int resultLimit;
    /** Search key string. */
    String searchKey;
    String street = "";
    String houseNumber = "";
    String searchText = "";
    /**
     * filterActive and fuzzy are read back by buildBuilder: when both are true a new Place2 gets
     * type 6 instead of resultLimit.
     */
    boolean filterActive = false;
    boolean fuzzy = false;

    /** Optional Place2 DB record. */
    Place2 dbRecord = null;
    /**
     * No setter exists, and build() hands over this reference, so every resolution built from one
     * builder shares this Vector.
     */
    Vector results = new Vector();

    boolean cacheable = false;
    boolean pending = false;
    boolean offline = false;
    boolean verified = false;
    /**
     * Defaults to true; resolveForMode reads it after buildBuilder to pick behaviour column 0 when
     * exact, column 2 otherwise.
     */
    boolean exact = true;
    boolean includeClosed = true;

    public LocationResolutionBuilder() {
        // use defaults declared above
    }

    // ---------------------------------------------------------------------------
    // Fluent setters
    // ---------------------------------------------------------------------------

    public LocationResolutionBuilder setExact(boolean exact) {
        this.exact = exact;
        return this;
    }

    public LocationResolutionBuilder setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public LocationResolutionBuilder setPlace(String place) {
        this.place = place;
        return this;
    }

    public LocationResolutionBuilder setDistrict(String district) {
        this.district = district;
        return this;
    }

    public LocationResolutionBuilder setStreet(String street) {
        this.street = street;
        return this;
    }

    public LocationResolutionBuilder setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
        return this;
    }

    public LocationResolutionBuilder setSearchText(String searchText) {
        this.searchText = searchText;
        return this;
    }

    public LocationResolutionBuilder setAllowPartial(boolean allowPartial) {
        this.allowPartial = allowPartial;
        return this;
    }

    public LocationResolutionBuilder setIncludeClosed(boolean includeClosed) {
        this.includeClosed = includeClosed;
        return this;
    }

    public LocationResolutionBuilder setFilterActive(boolean filterActive) {
        this.filterActive = filterActive;
        return this;
    }

    public LocationResolutionBuilder setFuzzy(boolean fuzzy) {
        this.fuzzy = fuzzy;
        return this;
    }

    public LocationResolutionBuilder setResultLimit(int resultLimit) {
        this.resultLimit = resultLimit;
        return this;
    }

    /**
     * Null is stored as given; resolveWithRecord relies on buildBuilder replacing a null or empty
     * record before this is called.
     */
    public LocationResolutionBuilder setDbRecord(Place2 dbRecord) {
        this.dbRecord = dbRecord;
        return this;
    }

    public LocationResolutionBuilder setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        return this;
    }

    public LocationResolutionBuilder setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }

    public LocationResolutionBuilder setOffline(boolean offline) {
        this.offline = offline;
        return this;
    }

    public LocationResolutionBuilder setPending(boolean pending) {
        this.pending = pending;
        return this;
    }

    public LocationResolutionBuilder setVerified(boolean verified) {
        this.verified = verified;
        return this;
    }

    // ---------------------------------------------------------------------------
    // Terminal method
    // ---------------------------------------------------------------------------

    /**
     * Constructs an immutable {@link LocationResolution} from the current builder state.
     *
     * @return new resolution instance
     */
    public LocationResolution build() {
        // Field values are copied at this moment, so later setter calls leave a built resolution
        // unchanged, apart from the shared results Vector and Place2 objects.
        return new LocationResolution(this);
    }
}
