package de.norlalin.htd.android.lib.ausk.ortsaufloesung;

import android.content.Context;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.vba.VbaConfig;

import java.util.Vector;

/**
 * Immutable query object for location resolution.
 *
 * Instances are created via static factory methods or {@link LocationResolutionBuilder}.
 */
public final class LocationResolution {

    private final int mode;

    /** Place name. */
    private final String place;
    /** District name. */
    private final String district;
    /** Street name. */
    private final String street;
    /** House number. */
    private final String houseNumber;
    /** Search text. */
    private final String searchText;

    private final boolean exact;
    private final boolean allowPartial;
    private final boolean includeClosed;
    private final boolean filterActive;
    private final boolean fuzzy;

    private final int resultLimit;
    private final Place2 dbRecord;
    private final String searchKey;
    private final Vector results;

    private final boolean cacheable;
    private final boolean pending;
    private final boolean offline;
    private final boolean verified;

    // ---------------------------------------------------------------------------
    // Static factory methods
    // ---------------------------------------------------------------------------

    /**
     * Builds a resolution from the first HstMon entry of the configuration.
     *
     * @param context     application context
     * @param searchKey   the raw query string
     * @return a fully-configured resolution
     */
    public static LocationResolution resolve(Context context, String searchKey) {
        // Only the first HstMon entry is read; an empty array throws
        // ArrayIndexOutOfBoundsException before any state is changed.
        VbaConfig entry = KvpConfig2.getInstance(context).getHstMonEntries()[0];
        // Sets global route-search state as a side effect, so calling this changes later searches,
        // not only the returned object.
        RouteSearchState.setPvId(entry.getPv());
        RouteSearchState.setQueryMode(2);

        LocationResolutionBuilder b = new LocationResolutionBuilder();
        b.setExact(entry.isFlag1());
        // Mode is fixed at 1 here, unlike the other factories, which take it from the caller.
        b.setMode(1);
        b.setPlace(entry.getEf1());
        b.setDistrict(entry.getEf2());
        b.setAllowPartial(entry.isFlag2());
        b.setIncludeClosed(entry.isFlag8());
        b.setFuzzy(entry.isFlag16());
        // The result limit follows the fuzzy flag: 6 when fuzzy, 4 otherwise.
        b.setResultLimit(LocationResolution.toFlag(entry.isFlag16()));
        b.setSearchKey(searchKey);
        b.setCacheable(true);
        return b.build();
    }

    /**
     * Resolves a location for the given search key, using mode-specific behaviour
     * flags from the application configuration.
     *
     * @param context   application context
     * @param searchKey the raw query string
     * @param mode      resolution mode
     * @return resolution configured for the given mode
     */
    public static LocationResolution resolveForMode(Context context, String searchKey, int mode) {
        KvpConfig2 config = KvpConfig2.getInstance(context);
        // The behaviour row is chosen by the first filterValues entry of the current selection, so
        // the result depends on UI state.
        int typeIndex = GlobalSettings.log2Ceil(FragmentFactory.getSelection().filterValues[0]);

        // Passing null forces buildBuilder to create a fresh Place2, so the dbRecord dereferenced
        // below is never null.
        LocationResolutionBuilder b = buildBuilder(context, searchKey, mode, null);
        b.setOffline(true);
        b.setIncludeClosed(false);

        // Behaviour flags: column 0 when exact, column 2 otherwise
        int modeFlags = config.getFromBehaviours()[typeIndex][0];
        // b.exact has already been set from the VBA entry by buildBuilder, so the column choice
        // depends on that configuration.
        if (!b.exact) {
            modeFlags = config.getFromBehaviours()[typeIndex][2];
        }
        // Bit 0x10 only turns verified on; it never clears it.
        if ((modeFlags & 0x10) == 0x10) {
            b.setVerified(true);
        }

        // includeClosed is restored from HstMon only when both the behaviour bit 2 and function
        // bit 4 are set; otherwise it stays false from above.
        if ((modeFlags & 2) == 2 && (config.getFunctions() & 4) == 4) {
            b.setIncludeClosed(config.getHstMonEntries()[0].isFlag8());
        }

        // Bit 0x20 also switches the global query mode to 1, overriding the 2 set in buildBuilder.
        if ((modeFlags & 0x20) == 0x20) {
            b.setPending(true);
            RouteSearchState.setQueryMode(1);
        }

        Place2 db = b.dbRecord;
        // This replaces any type chosen in buildBuilder (4 or 6) with 4.
        db.setType(4);

        // These overrides run last, so filterActive, cacheable and resultLimit always end up
        // false, true and 4, whatever the configuration says.
        return b.setFilterActive(false)
                .setCacheable(true)
                .setResultLimit(4)
                .build();
    }

    /**
     * Resolves a location for the given search key using an explicit DB record.
     *
     * @param context   application context
     * @param searchKey the raw query string
     * @param mode      resolution mode
     * @param dbRecord  Place2 record (may be {@code null})
     * @return configured resolution
     */
    public static LocationResolution resolveWithRecord(Context context, String searchKey, int mode, Place2 dbRecord) {
        // A null or empty dbRecord is replaced inside buildBuilder; a non-empty one is stored as
        // given, without copying.
        return buildBuilder(context, searchKey, mode, dbRecord).build();
    }

    // ---------------------------------------------------------------------------
    // Internal builder helper
    // ---------------------------------------------------------------------------

    /**
     * Populates a {@link LocationResolutionBuilder} from the current VBA configuration.
     *
     * @param context   application context
     * @param searchKey the raw query string
     * @param mode      resolution mode
     * @param dbRecord  optional DB record supplied by the caller
     * @return partially-configured builder ready for further overrides
     */
    private static LocationResolutionBuilder buildBuilder(Context context, String searchKey, int mode, Place2 dbRecord) {
        KvpConfig2 config = KvpConfig2.getInstance(context);
        // Reads only the first VBA entry; an empty array throws.
        VbaConfig vaba = config.getVbaEntries()[0];

        // Query mode 2 and the provider id are set globally before the builder exists; callers may
        // override them afterwards.
        RouteSearchState.setQueryMode(2);
        RouteSearchState.setPvId(vaba.getPv());

        LocationResolutionBuilder b = new LocationResolutionBuilder();
        b.setExact(vaba.isFlag1());
        b.setMode(mode);
        b.setPlace(vaba.getEf1());
        b.setDistrict(vaba.getEf2());
        b.setStreet(vaba.getRbHst());
        b.setHouseNumber(vaba.getRbAdr());
        b.setSearchText(vaba.getRbPoi());
        b.setAllowPartial(vaba.isFlag2());
        b.setIncludeClosed(vaba.isFlag8());
        b.setFilterActive(vaba.isFlag4());
        b.setFuzzy(vaba.isFlag16());
        b.setResultLimit(LocationResolution.toFlag(vaba.isFlag16()));
        b.setSearchKey(searchKey);

        // A substitute record is created only for null or empty input, so a caller's non-empty
        // record keeps its own type.
        if (dbRecord == null || dbRecord.isEmpty()) {
            dbRecord = new Place2();
            // Example: fuzzy gives a limit of 6, so the type is 6 either way; when not fuzzy it is
            // 4, and the override below cannot apply.
            int fallback = b.resultLimit;
            if (b.fuzzy && b.filterActive) {
                fallback = 6;
            }
            dbRecord.setType(fallback);
        }
        b.setDbRecord(dbRecord);
        return b;
    }

    // ---------------------------------------------------------------------------
    // Util: convert boolean to int flag
    // ---------------------------------------------------------------------------

    private static int toFlag(boolean value) {
        // Maps true to 6 and false to 4; the value is used both as a result limit and as a Place2
        // type.
        return value ? 6 : 4;
    }

    // ---------------------------------------------------------------------------
    // Package-private constructor (called by LocationResolutionBuilder.build())
    // ---------------------------------------------------------------------------

    LocationResolution(LocationResolutionBuilder b) {
        // Copies the builder's references, so the results Vector and dbRecord are shared with the
        // builder and the instance is only shallowly immutable.
        this.mode          = b.mode;
        this.place         = b.place;
        this.district      = b.district;
        this.street        = b.street;
        this.houseNumber   = b.houseNumber;
        this.searchText    = b.searchText;
        this.exact         = b.exact;
        this.allowPartial  = b.allowPartial;
        this.includeClosed = b.includeClosed;
        this.filterActive  = b.filterActive;
        this.fuzzy         = b.fuzzy;
        this.resultLimit   = b.resultLimit;
        this.dbRecord      = b.dbRecord;
        this.searchKey     = b.searchKey;
        this.results       = b.results;
        this.cacheable     = b.cacheable;
        this.pending       = b.pending;
        this.offline       = b.offline;
        this.verified      = b.verified;
    }

    // ---------------------------------------------------------------------------
    // Getters
    // ---------------------------------------------------------------------------

    public int getMode()           { return mode; }
    public String getPlace()       { return place; }
    public String getDistrict()    { return district; }
    public String getStreet()      { return street; }
    public String getHouseNumber() { return houseNumber; }
    public String getSearchText()  { return searchText; }
    public boolean isExact()       { return exact; }
    public boolean isAllowPartial(){ return allowPartial; }
    public boolean isIncludeClosed(){ return includeClosed; }
    public boolean isFilterActive(){ return filterActive; }
    public boolean isFuzzy()       { return fuzzy; }
    public int getResultLimit()    { return resultLimit; }
    public String getSearchKey()   { return searchKey; }
    public Vector getResults()     { return results; }
    public boolean isCacheable()   { return cacheable; }
    public boolean isPending()     { return pending; }
    public boolean isOffline()     { return offline; }
    public boolean isVerified()    { return verified; }
}
