/*
 * Holds the shared state of the ticket wizard and turns it into display text, a request and a
 * stored line. Choices come in as item bits (setFilterBit, setParam) or as texts (setFromPoint,
 * setRegion, routes), and choosing a list item also narrows the other list parameters through
 * restrict. getDisplayMap, buildRequest and toDbTicket read the same arrays, and they take item
 * names and labels from the loaded tariff when one exists. parse builds a fresh instance and
 * copies it over only on success, so a rejected text leaves this one unchanged.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import android.support.v4.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import de.norlalin.efm.client.common.xml.XmlElement2;
import de.norlalin.htd.android.lib.analytics.params.TravelParamsBuilder;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.TicketProperties;

/**
 * The ticket the user is choosing, step by step.
 * <p>
 * Parameter ids (index of every array here): 0 tariff (ts), 1 area, 2 time, 3 user, 4 comfort,
 * 5 quality, 6 valid-from date, 7 from, 8 to, 9 zone, 10 ident, 11 route. For 0..5
 * {@code filterValues} holds a bit mask over the tariff's items of that parameter (bit i = item
 * i; -1 = no restriction); a parameter is chosen when its {@code setFlags} entry is set, and then
 * its mask holds the one chosen bit. Slot 6 holds the date in epoch milliseconds, 7..11 their
 * text in {@code valueTexts}.
 * <p>
 * {@link #serialize()} writes the whole state as one line ("TS1&key=value&..."), which is what
 * favourites store and what the wizard steps pass on as "currTicket"; {@link #parse(String)}
 * reads it back.
 */
public class TicketSelection {

    /**
     * Size of every per-parameter array; isFilterSet treats ids at or above it as not chosen.
     */
    public static final int PARAM_COUNT = 12;

    private static final String FORMAT = "TS1";

    /**
     * -1 has every bit set, meaning any item, and reset starts every slot there.
     */
    public long[] filterValues = new long[PARAM_COUNT];
    public String[] valueTexts = new String[PARAM_COUNT];
    public boolean[] setFlags = new boolean[PARAM_COUNT];
    /** Code of the chosen item per parameter. */
    public String[] selection = new String[PARAM_COUNT];
    /** Name of the chosen item per parameter. */
    public String[] path = new String[PARAM_COUNT];
    /**
     * Stop names that buildRequest uses as origin and destination in the analytics data.
     */
    public String fromHst = "";
    public String toHst = "";
    /**
     * Set from the chosen area or from a route, and read by ParamStepResolver to pick the from, to
     * and zone screens.
     */
    public int fromMode;
    public int toMode;
    /** Number of passengers per user type (index = user type). */
    public int[] optionCounts = new int[6];

    /**
     * The step order, kept as a copy, so callers cannot change it through the array they passed in
     * or got back.
     */
    private int[] selectedIds = new int[0];
    /**
     * The AGB type given to setPassengers, serialized as "pax".
     */
    private int passengers;
    /**
     * Picks the display pattern for the valid-from date in getDisplayMap.
     */
    private int dateMode;
    private boolean modified;
    private String price = "";
    /**
     * Tariff version at creation time; it is written as "tm" and compared when parsing.
     */
    private String kvpVersion = "";
    /**
     * Route texts in order; valueTexts[11] repeats the last one.
     */
    private List<String> routes = new ArrayList<>();

    public TicketSelection() {
        // Starts from the empty state before reading the version; without a loaded tariff the
        // version stays empty, which parse accepts for any tariff.
        reset();
        KvpConfig2 config = KvpConfig2.getExistingInstance();
        if (config != null && config.getKvpVersion() != null) {
            kvpVersion = config.getKvpVersion();
        }
    }

    private void reset() {
        Arrays.fill(filterValues, -1);
        Arrays.fill(valueTexts, "");
        Arrays.fill(setFlags, false);
        Arrays.fill(selection, "");
        Arrays.fill(path, "");
        Arrays.fill(optionCounts, 0);
        fromHst = "";
        toHst = "";
        fromMode = 0;
        toMode = 0;
        selectedIds = new int[0];
        passengers = 0;
        dateMode = 0;
        modified = false;
        price = "";
        routes = new ArrayList<>();
    }

    // ---------------------------------------------------------------------------------------
    // steps and parameters

    /** The wizard's step order (parameter ids). */
    public void setSelectedIds(int[] ids) {
        selectedIds = ids == null ? new int[0] : ids.clone();
    }

    public int[] getSelectedIds() {
        return selectedIds.clone();
    }

    /** The steps of the order whose parameter is not chosen yet, in order. */
    public int[] getNextParams() {
        // Example: order {1, 2, 3} with parameter 2 chosen returns {1, 3}, and a fully chosen
        // order returns an empty array.
        int[] next = new int[selectedIds.length];
        int n = 0;
        for (int id : selectedIds) {
            if (!isFilterSet(id)) {
                next[n++] = id;
            }
        }
        return Arrays.copyOf(next, n);
    }

    /**
     * Chooses item {@code index} (0-based position in the tariff's list) of parameter
     * {@code param}; a negative index clears the parameter (no restriction).
     */
    public void setFilterBit(int param, long index) {
        if (index < 0) {
            // -1 lifts the restriction, so all items are allowed again.
            filterValues[param] = -1;
            setFlags[param] = false;
        } else {
            // Example: index 2 gives mask 4 (0b100); the mask then holds only that bit, whatever
            // it held before.
            filterValues[param] = 1L << index;
            setFlags[param] = true;
        }
    }

    public boolean isFilterSet(int param) {
        // Negative and too-large ids return false instead of throwing.
        return param >= 0 && param < PARAM_COUNT && setFlags[param];
    }

    public long getFilterValue(int param) {
        return filterValues[param];
    }

    /**
     * Chooses the item of parameter {@code param} with the given code. In the loaded tariff its
     * position gives the filter bit and the item's own masks restrict the other parameters.
     */
    public void setParam(int param, String code) {
        // The code is kept even when no item matches it.
        selection[param] = code;
        KvpConfig2 config = KvpConfig2.getExistingInstance();
        // Parameters above 5 have no item list, and without a loaded tariff none is known; both
        // cases take the plain-text branch.
        Vector items = config == null || param > 5 ? null : config.getItems(param);
        if (items == null) {
            valueTexts[param] = code;
            // Only text parameters are marked chosen in this branch; a list parameter without a
            // tariff keeps its flag and mask.
            if (param > 5) {
                setFlags[param] = true;
            }
            return;
        }
        // The first item with an equal code wins, and if none matches, only the code changes.
        // Example: the code of the third item gives mask 4.
        for (int i = 0; i < items.size(); i++) {
            TicketProperties item = (TicketProperties) items.get(i);
            if (item != null && code != null && code.equals(item.code)) {
                filterValues[param] = 1L << i;
                setFlags[param] = true;
                path[param] = item.getName();
                restrict(param, item.getValues());
                return;
            }
        }
    }

    /** Narrows the other parameters' masks to the items compatible with a chosen item. */
    public void restrict(int chosenParam, long[] masks) {
        if (masks == null) {
            return;
        }
        // masks is indexed by parameter id. Entries above 5 are ignored, and so are the chosen
        // parameter itself and parameters already chosen.
        for (int j = 0; j < masks.length && j <= 5; j++) {
            if (j != chosenParam && !setFlags[j]) {
                // AND can only remove items. Example: area mask 0b111 with the item's area mask
                // 0b010 leaves 0b010.
                filterValues[j] &= masks[j];
            }
        }
    }

    public void setPassengers(int agbType) {
        passengers = agbType;
    }

    /** The AGB type the chosen ticket must accept. */
    public int getPassengers() {
        return passengers;
    }

    public void setOptionCounts(Vector counts) {
        // Earlier counts are cleared first, so a shorter list zeroes the rest; entries past six
        // are ignored.
        Arrays.fill(optionCounts, 0);
        for (int i = 0; i < counts.size() && i < optionCounts.length; i++) {
            Object c = counts.get(i);
            // Numbers are taken as int and anything else is parsed as trimmed text, so "2 " gives
            // 2 and non-numeric text throws NumberFormatException.
            optionCounts[i] = c instanceof Number ? ((Number) c).intValue() : Integer.parseInt(String.valueOf(c).trim());
        }
        // The user parameter counts as chosen even when every count is 0.
        setFlags[3] = true;
    }

    public int[] getOptionCounts() {
        return optionCounts.clone();
    }

    /** Which pickers the valid-from date was entered with (1 date, 2 time, 3 both). */
    public void setDateMode(int mode) {
        dateMode = mode;
    }

    public void setFromPoint(Place2 from) {
        fromHst = from.getStreet();
        // Stored as place#street; getDisplayMap shows only the part after '#'.
        valueTexts[7] = from.getOrt() + "#" + from.getStreet();
        setFlags[7] = true;
    }

    /** The destination the price depends on. */
    public void setPricingData(Place2 to) {
        toHst = to.getStreet();
        valueTexts[8] = to.getOrt() + "#" + to.getStreet();
        setFlags[8] = true;
    }

    /** The price the server quoted for this selection. */
    public void setPricingData(String totalPrice) {
        // A null price is stored as empty text.
        price = totalPrice == null ? "" : totalPrice;
    }

    public void setRegion(Place2 zone) {
        setRegion(zone.getStreet());
    }

    public void setRegion(String zone) {
        // The zone text is shown whole unless it contains '#'.
        valueTexts[9] = zone;
        setFlags[9] = true;
    }

    /**
     * Takes a route found by the journey planner: its route text and the two place names. Returns
     * whether the tariff the route needs is loaded, i.e. whether the wizard can go on at once.
     */
    public boolean applyRouteSelection(XmlElement2 routeElement, String from, String to, int mode) {
        String route = routeElement.toString();
        // Replaces any earlier routes with this one, whereas addRoute appends.
        routes = new ArrayList<>();
        routes.add(route);
        valueTexts[11] = route;
        setFlags[11] = true;
        fromHst = from;
        toHst = to;
        fromMode = mode;
        KvpConfig2 config = KvpConfig2.getExistingInstance();
        // The route is stored either way; the result is false when no tariff is loaded or the
        // tariff is not initialized yet.
        return config != null && config.isInitialized();
    }

    public void addRoute(XmlElement2 routeElement) {
        String route = routeElement.toString();
        routes.add(route);
        valueTexts[11] = route;
        setFlags[11] = true;
    }

    /** The products (screen 2 entries) whose filter fits the parameters chosen so far. */
    public List<ScreenListItem> getMatchingTariffs() {
        List<ScreenListItem> result = new ArrayList<>();
        KvpConfig2 config = KvpConfig2.getExistingInstance();
        if (config == null) {
            return result;
        }
        // Products keep the order of the tariff's screen-2 entries; with no tariff the list is
        // empty.
        for (Object o : config.getScreen2Items()) {
            ScreenListItem item = (ScreenListItem) o;
            if (fits(item.getFilter())) {
                result.add(item);
            }
        }
        return result;
    }

    private boolean fits(long[] filter) {
        // filter[i] names the one item of parameter i that the product needs, negative for any.
        // Example: filter {-1, 2} needs bit 2 (value 4) in the area mask, and an unrestricted -1
        // mask lets every product pass.
        for (int i = 0; filter != null && i < filter.length && i <= 5; i++) {
            if (filter[i] >= 0 && (filterValues[i] & (1L << filter[i])) == 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isYoungTicketPlus() {
        return "YoungTicketPLUS".equals(selection[0]);
    }

    /** A clip (multi-ride) ticket: the time parameter's item is a clip card. */
    public boolean isClipMode() {
        KvpConfig2 config = KvpConfig2.getExistingInstance();
        // Without a chosen time item the mask may hold several bits, so no item is looked up.
        if (config == null || !setFlags[2]) {
            return false;
        }
        // A chosen mask has one bit, and its position is the item's index.
        TicketProperties time = config.getItem(2, Long.numberOfTrailingZeros(filterValues[2]));
        return time != null && time.canBuyMulti2();
    }

    public String getValidFrom() {
        if (!setFlags[6]) {
            return "";
        }
        // A negative slot 6 means the date was kept as text in valueTexts[6]; otherwise the epoch
        // milliseconds are formatted in the default time zone to minutes.
        return filterValues[6] < 0 ? valueTexts[6] : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.GERMANY).format(new Date(filterValues[6]));
    }

    public TicketSelection copy() {
        // A fresh instance filled by a serialize/parse round trip, so it shares no arrays with
        // this one.
        TicketSelection copy = new TicketSelection();
        copy.parse(serialize());
        return copy;
    }

    // ---------------------------------------------------------------------------------------
    // what the screens and the server get

    /**
     * Label and text of each chosen parameter, keyed by parameter id: {label, text}.
     */
    public HashMap<Integer, String[]> getDisplayMap() {
        HashMap<Integer, String[]> map = new HashMap<>();
        KvpConfig2 config = KvpConfig2.getExistingInstance();
        for (int p = 0; p < PARAM_COUNT; p++) {
            // Parameters not chosen are left out, except list parameters that the product already
            // fixes to one item.
            if (!setFlags[p] && !(p <= 5 && isFixedByProduct(p))) {
                continue;
            }
            String text;
            if (p <= 5) {
                // The name saved when the item was chosen wins; otherwise the tariff is asked for
                // the name that belongs to the mask.
                text = path[p].length() > 0 || config == null ? path[p] : config.getItemName(p, filterValues[p]);
                // A user parameter with counts shows the counts instead, such as "2 x name of item
                // 0, 1 x name of item 1".
                if (p == 3 && hasCounts()) {
                    text = countsText(config);
                }
            } else if (p == 6) {
                // dateMode 1 shows only the date, 2 only the time, and any other value both.
                String pattern = dateMode == 1 ? "dd.MM.yyyy" : dateMode == 2 ? "HH:mm" : "dd.MM.yyyy HH:mm";
                text = filterValues[6] < 0 ? valueTexts[6] : new SimpleDateFormat(pattern, Locale.GERMANY).format(new Date(filterValues[6]));
            } else {
                String v = valueTexts[p];
                // Only the text after the first '#' is shown, so "Town#Main St" shows as "Main
                // St"; text without '#' is shown whole.
                text = v.contains("#") ? v.substring(v.indexOf('#') + 1) : v;
            }
            // Labels are looked up for the chosen tariff's index, or for tariff 0 while none is
            // chosen.
            map.put(p, new String[]{label(config, setFlags[0] ? Long.numberOfTrailingZeros(filterValues[0]) : 0, p), text});
        }
        return map;
    }

    /** A list parameter the product's filter fixes to a single item (not asked in the wizard). */
    private boolean isFixedByProduct(int p) {
        // The > 0 test excludes -1 (unrestricted) and 0 (nothing left); a single remaining bit
        // counts as fixed even if the user never chose it.
        return filterValues[p] > 0 && Long.bitCount(filterValues[p]) == 1;
    }

    private boolean hasCounts() {
        for (int c : optionCounts) {
            if (c > 0) {
                return true;
            }
        }
        return false;
    }

    private String countsText(KvpConfig2 config) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < optionCounts.length; i++) {
            if (optionCounts[i] > 0) {
                TicketProperties item = config == null ? null : config.getItem(3, i);
                if (b.length() > 0) {
                    b.append(", ");
                }
                // An item the tariff does not have is named by its index.
                b.append(optionCounts[i]).append(" x ").append(item == null ? String.valueOf(i) : item.getName());
            }
        }
        return b.toString();
    }

    /** The title of a parameter's step for the chosen tariff (screen titles are per tariff). */
    private static String label(KvpConfig2 config, int tariff, int param) {
        try {
            // Any runtime exception from the lookup yields empty text rather than failing the
            // whole map.
            return config == null ? "" : config.getLabel(tariff, param);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The selection as the dataportal's price and purchase processes take it, plus the analytics
     * data of the journey. The XML names each list parameter by its 1-based item number: the ones
     * chosen in the wizard and the ones the product fixes to a single item (its filter).
     */
    public Pair<TravelParamsBuilder, String> buildRequest() {
        String[] names = {"ts", "area", "time", "user", "comf", "qual"};
        StringBuilder xml = new StringBuilder();
        for (int p = 0; p <= 5; p++) {
            // Example: area mask 0b100 has two trailing zeros, so it is written as <area>3</area>.
            if (setFlags[p] || isFixedByProduct(p)) {
                xml.append('<').append(names[p]).append('>')
                   .append(Long.numberOfTrailingZeros(filterValues[p]) + 1)
                   .append("</").append(names[p]).append('>');
            }
        }
        if (hasCounts()) {
            xml.append("<users>");
            for (int i = 0; i < optionCounts.length; i++) {
                if (optionCounts[i] > 0) {
                    // User types are 1-based too, so count 2 at index 0 becomes type="1"
                    // count="2".
                    xml.append("<user type=\"").append(i + 1).append("\" count=\"").append(optionCounts[i]).append("\"/>");
                }
            }
            xml.append("</users>");
        }
        if (setFlags[6]) {
            // Uses the machine format of getValidFrom, not the display pattern.
            xml.append("<vfd>").append(getValidFrom()).append("</vfd>");
        }
        String[] textNames = {"from", "to", "zone", "ident"};
        // Parameters 7..10 map in order to from, to, zone and ident; the route (11) is written
        // from the route list below instead.
        for (int p = 7; p <= 10; p++) {
            if (setFlags[p]) {
                xml.append('<').append(textNames[p - 7]).append('>').append(escape(valueTexts[p]))
                   .append("</").append(textNames[p - 7]).append('>');
            }
        }
        for (String route : routes) {
            xml.append("<route>").append(escape(route)).append("</route>");
        }
        TravelParamsBuilder travel = new TravelParamsBuilder()
                .withOrigin(fromHst)
                .withDestination(toHst)
                .withStartDate(getValidFrom());
        return new Pair<>(travel, xml.toString());
    }

    private static String escape(String s) {
        // & is replaced first, so the entities added afterwards are not escaped again; quotes are
        // left as they are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The selection as a favourite record (type 1, ticket) of the active tariff. */
    public KvpInfo toDbTicket() {
        HashMap<Integer, String[]> display = getDisplayMap();
        // The text of the time item names the favourite; without one, the tariff code does.
        String name = display.containsKey(2) ? display.get(2)[1] : selection[0];
        StringBuilder description = new StringBuilder();
        // The texts of the other parameters follow in id order, joined by ", ".
        for (int p = 0; p < PARAM_COUNT; p++) {
            if (p != 2 && display.containsKey(p)) {
                if (description.length() > 0) {
                    description.append(", ");
                }
                description.append(display.get(p)[1]);
            }
        }
        // a ticket favourite (type 1) of the active region
        KvpInfo info = new KvpInfo(Counters.kvpId, 1, name, description.toString(), kvpVersion);
        // The full serialized line is stored so that parse can restore the selection later.
        info.setXmlData(serialize());
        return info;
    }

    // ---------------------------------------------------------------------------------------
    // persistence

    public String serialize() {
        // Insertion order keeps the keys in a fixed order, so equal states give equal text.
        Map<String, String> v = new LinkedHashMap<>();
        v.put("tm", kvpVersion);
        v.put("ids", join(selectedIds));
        for (int p = 0; p < PARAM_COUNT; p++) {
            // A parameter whose flag is off, whose mask is -1 and whose text is empty writes no
            // keys, so its code and name are not kept and parse leaves it at those values.
            if (setFlags[p] || filterValues[p] != -1 || valueTexts[p].length() > 0) {
                v.put("f" + p, Long.toString(filterValues[p]));
                v.put("s" + p, setFlags[p] ? "1" : "0");
                v.put("t" + p, valueTexts[p]);
                v.put("c" + p, selection[p]);
                v.put("n" + p, path[p]);
            }
        }
        v.put("fh", fromHst);
        v.put("th", toHst);
        v.put("fm", Integer.toString(fromMode));
        v.put("tmo", Integer.toString(toMode));
        v.put("oc", join(optionCounts));
        v.put("pax", Integer.toString(passengers));
        v.put("dm", Integer.toString(dateMode));
        v.put("mod", modified ? "1" : "0");
        v.put("pr", price);
        StringBuilder r = new StringBuilder();
        for (String route : routes) {
            // Routes are joined with '|', and a '|' inside a route becomes a space, so parse
            // splits the text back into the same number of routes.
            r.append(r.length() > 0 ? "|" : "").append(route.replace("|", " "));
        }
        v.put("rt", r.toString());

        StringBuilder b = new StringBuilder(FORMAT);
        for (Map.Entry<String, String> e : v.entrySet()) {
            // Values are URL-encoded, so an '&' or '=' inside them cannot break the split in
            // parse; keys are written as they are.
            b.append('&').append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        return b.toString();
    }

    /**
     * Reads a serialized selection into this one.
     *
     * @return 0 when read; 1 when the text is no selection (nothing changes); 2 when it was made
     * for another version of the active tariff (nothing changes, the favourite is outdated)
     */
    public int parse(String text) {
        // null, or text with another prefix, is rejected before anything is read.
        if (text == null || !text.startsWith(FORMAT + "&")) {
            return 1;
        }
        Map<String, String> v = new HashMap<>();
        for (String pair : text.substring(FORMAT.length() + 1).split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' or with an empty key rejects the whole text, and "TS1&" alone
            // fails here too.
            if (eq <= 0) {
                return 1;
            }
            // A repeated key keeps its last value.
            v.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        String version = v.containsKey("tm") ? v.get("tm") : "";
        KvpConfig2 config = KvpConfig2.getExistingInstance();
        // The version check applies only when both sides have a version, so an empty or missing
        // "tm" is accepted.
        if (config != null && config.getKvpVersion() != null && version.length() > 0
                && !version.equals(config.getKvpVersion())) {
            return 2;
        }
        try {
            // Reads into a separate instance, so any exception below leaves this one untouched.
            TicketSelection read = new TicketSelection();
            read.kvpVersion = version;
            read.selectedIds = split(v.get("ids"));
            for (int p = 0; p < PARAM_COUNT; p++) {
                if (v.containsKey("f" + p)) {
                    read.filterValues[p] = Long.parseLong(v.get("f" + p));
                    read.setFlags[p] = "1".equals(v.get("s" + p));
                    read.valueTexts[p] = value(v, "t" + p);
                    read.selection[p] = value(v, "c" + p);
                    read.path[p] = value(v, "n" + p);
                }
            }
            read.fromHst = value(v, "fh");
            read.toHst = value(v, "th");
            // fm, tmo, pax and dm must be present, because Integer.parseInt(null) throws and the
            // text is then rejected.
            read.fromMode = Integer.parseInt(v.get("fm"));
            read.toMode = Integer.parseInt(v.get("tmo"));
            int[] counts = split(v.get("oc"));
            // Extra counts are dropped, and missing ones stay 0.
            System.arraycopy(counts, 0, read.optionCounts, 0, Math.min(counts.length, read.optionCounts.length));
            read.passengers = Integer.parseInt(v.get("pax"));
            read.dateMode = Integer.parseInt(v.get("dm"));
            read.modified = "1".equals(v.get("mod"));
            read.price = value(v, "pr");
            String rt = value(v, "rt");
            if (rt.length() > 0) {
                // Empty route text adds no route; otherwise each piece between '|' is one route.
                read.routes.addAll(Arrays.asList(rt.split("\\|")));
            }
            // Takes over read's arrays by reference; read is discarded afterwards, so nothing is
            // shared.
            copyFrom(read);
            return 0;
        } catch (RuntimeException e) {
            // Malformed numbers or missing required keys end up here, with nothing changed.
            return 1;
        }
    }

    /**
     * Copies every field that serialize writes, including the tariff version.
     */
    private void copyFrom(TicketSelection o) {
        filterValues = o.filterValues;
        valueTexts = o.valueTexts;
        setFlags = o.setFlags;
        selection = o.selection;
        path = o.path;
        fromHst = o.fromHst;
        toHst = o.toHst;
        fromMode = o.fromMode;
        toMode = o.toMode;
        optionCounts = o.optionCounts;
        selectedIds = o.selectedIds;
        passengers = o.passengers;
        dateMode = o.dateMode;
        modified = o.modified;
        price = o.price;
        kvpVersion = o.kvpVersion;
        routes = o.routes;
    }

    private static String value(Map<String, String> v, String key) {
        String s = v.get(key);
        return s == null ? "" : s;
    }

    private static String join(int[] values) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            b.append(i > 0 ? "," : "").append(values[i]);
        }
        return b.toString();
    }

    /**
     * null or empty text gives an empty array; a piece that is not a number throws, and parse
     * turns that into 1.
     */
    private static int[] split(String text) {
        if (text == null || text.length() == 0) {
            return new int[0];
        }
        String[] parts = text.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    private static String encode(String s) {
        try {
            // Every Java platform must support UTF-8, so the catch below is not reached in
            // practice.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Each "label: text" pair ends with ", ", and the pairs follow the HashMap's order, not
        // the parameter ids.
        StringBuilder b = new StringBuilder("TicketSelection\n");
        for (Map.Entry<Integer, String[]> e : getDisplayMap().entrySet()) {
            b.append(e.getValue()[0]).append(": ").append(e.getValue()[1]).append(", ");
        }
        return b.toString();
    }
}
