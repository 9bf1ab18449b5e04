/*
 * Holds the shared state of a route search and a departure monitor in static fields, so every
 * screen in the process reads and writes the same origin, destination, time, candidate lists,
 * connections and routes. Server XML enters through parseResponse, parseAdvancedResponse,
 * parseDepartureMonitor and parseRoutesSection, which fill the candidate vectors and the
 * connection and route lists. setFrom and setTo pick a place, and buildQuery, buildVbaQuery and
 * createQuery turn the state into request XML plus analytics search params. Favorites and recent
 * searches are written from these fields and read back into them, and createNextForm passes the
 * chosen connection into the ticket selection flow. Call order matters: buildQuery stores
 * editTarget and requestMode, and the next response parse reads them to decide which side its
 * candidates belong to and how each place is built.
 */
package de.norlalin.htd.android.lib.hsm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.params.SearchParamsBuilder;
import de.norlalin.htd.android.lib.ausk.Connection2;
import de.norlalin.htd.android.lib.ausk.RouteEntry;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.dbobj.RouteRecord;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.TimeSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.ScreenListItem;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionOption;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.UrlEncoder;
import de.norlalin.htd.android.lib.util.XmlUtil;
import de.norlalin.htd.android.lib.vba.RouteSettings;
import de.norlalin.htd.android.lib.vba.VbaConfig;
import de.norlalin.htd.android.lib.vba.VbaConnectionFragment;
import de.norlalin.htd.android.lib.vba.VbaOverviewFragment;
import de.norlalin.htd.android.lib.vba.VbaParamsFragment;
import de.norlalin.htd.android.lib.vba.VbaStartFragment;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Everything here is static, so there is one search state per process. reset() restores most
 * fields but leaves searchContext, ipsConnectionId, disturbanceMessage, selectedIndex, requestMode
 * and the four locality and station names as they were.
 */
public class RouteSearchState {

    /**
     * Candidate origins from the last response. After a successful setFrom it holds just the
     * chosen place.
     */
    private static Vector fromMatches = new Vector();
    /**
     * Candidate destinations, kept the same way as fromMatches but through setTo.
     */
    private static Vector toMatches = new Vector();
    /**
     * Current origin. getFrom returns a duplicate, but buildVbaQuery, the favorite builders and
     * swapFromTo use this object directly.
     */
    private static Place2 from = new Place2();
    private static Place2 to = new Place2();
    /**
     * Set by setFrom and setTo from whether the street is non-empty. Both loadFavorite variants
     * set the two flags to true without checking.
     */
    private static boolean hasFrom = false;
    private static boolean hasTo = false;
    /**
     * True when dateTime is an arrival time. It is sent as isArrival and decides whether favorites
     * store the time under ankunft or abfahrt.
     */
    private static boolean arrivalMode = false;
    /**
     * setDateTime stores the caller's Calendar itself and getDateTime hands it out. loadFavorite
     * changes it in place, so any holder of that reference sees the new time.
     */
    private static Calendar dateTime = Calendar.getInstance();
    /**
     * Departure2 entries collected by parseDepartureMonitor.
     */
    private static Vector departures = new Vector();
    /**
     * One-shot user message. Each parser clears it and popPendingMessage empties it on read.
     */
    private static String pendingMessage = "";
    /**
     * 0 means unset. setFrom and setTo then fall back to the PV of the first VBA config entry.
     */
    private static int pvId = 0;
    /**
     * Taken from the ACTIVE_KVP preference (-1 when absent) and overwritten by any kvpid element
     * in a response.
     */
    private static int kvpId = 0;
    /**
     * Connection2 objects of the last parsed or restored search.
     */
    private static Vector connections = new Vector();
    /**
     * RouteEntry objects from parseRoutes.
     */
    private static Vector routes = new Vector();
    /**
     * -1 means nothing chosen. createNextForm treats -1 as index 0.
     */
    private static int selectedIndex = -1;
    /**
     * When true, responses go to parseAdvancedResponse and buildVbaQuery builds monitor-style
     * location elements.
     */
    private static boolean configFlag = false;
    /**
     * 0 at start, 1 after a fallback buildQuery, 2 after a dated one or buildRouteParams. The
     * location parsers pass it into every Place2 they construct.
     */
    private static int requestMode = 0;
    /**
     * The form instances below are cached so getFormForId returns the same object each time.
     * reset() replaces them all.
     */
    private static VbaStartFragment simpleRouteForm = new VbaStartFragment();
    private static RouteSettings routeListForm = new RouteSettings();
    private static VbaParamsFragment mainForm = new VbaParamsFragment();
    /**
     * Built lazily by ensureVbaConfigFragment and set back to null by reset().
     */
    private static VbaConnectionFragment vbaConfigFragment = null;
    private static VbaOverviewFragment overviewForm = new VbaOverviewFragment();
    private static ParamsForm paramsForm = new ParamsForm();
    private static HsmStationFragment optionsForm = new HsmStationFragment();
    private static HsmResultFragment alternativeForm = new HsmResultFragment();

    /**
     * 1 and 2 pick the origin or destination side, 3 means both sides are known. buildQuery writes
     * it from its queryMode, and the response parsers read it to route "start" candidates.
     */
    private static int editTarget = 1;
    /**
     * One-shot switch. buildQuery sets it back to true after each query of mode 1 or 2, so
     * setDestinationEnabled(false) only drops the fixed destination elements from the next such
     * query.
     */
    private static boolean destinationEnabled = true;
    /**
     * When true, createNextForm keeps FragmentFactory's current TicketSelection; otherwise it
     * installs a fresh one.
     */
    private static boolean useCurrentSelection = false;
    private static boolean liveDataEnabled = false; // ob die aktuelle Auskunft Live Daten verlangt
    /**
     * Read from advanced responses and route favorites; nothing in this class writes it into a
     * request.
     */
    private static String ipsConnectionId = "";
    /**
     * Text of the last disturbanceMessage element, cleared on each departure monitor parse.
     */
    private static String disturbanceMessage = "";
    /**
     * Paging context consumed once by createQuery.
     */
    private static String searchContext = "";

    /**
     * Names from the plain response elements ortVon, hstVon, ortNach and hstNach. createNextForm
     * uses the locality names to replace purely numeric selection texts.
     */
    private static String fromLocality = "";
    private static String fromStation = "";
    private static String toLocality = "";
    private static String toStation = "";

    /**
     * Returns the search to a blank state for a new query. It reloads kvpId from preferences,
     * recreates the forms and derives pvId from the configured functions.
     */
    public static void reset() {
        fromMatches = new Vector();
        toMatches = new Vector();
        from = new Place2();
        to = new Place2();
        hasFrom = false;
        hasTo = false;
        arrivalMode = false;
        dateTime = Calendar.getInstance();
        departures = new Vector();
        pendingMessage = "";
        loadActiveKvp();
        KvpConfig2 config = KvpConfig2.getInstance(FragmentFactory.getAppContext());
        try {
            // Bit 1 is tested first. With functions 5 (bits 1 and 4) the VBA entry's PV wins, and
            // with 4 alone the departure monitor entry is used. If neither bit is set, pvId keeps
            // its old value.
            if ((config.getFunctions() & 1) == 1)
                setPvId(config.getVbaEntries()[0].getPv());
            else if ((config.getFunctions() & 4) == 4)
                setPvId(config.getHstMonEntries()[0].getPv());
        } catch (Exception ex) {
            // Any failure while reading the entries, such as an empty entries array throwing on
            // index 0, is only logged and pvId stays unchanged.
            AppLog.error("AuskunftResponseHandler", "Konnte PV nicht ermitteln");
        }
        connections = new Vector();
        routes = new Vector();
        configFlag = false;
        simpleRouteForm = new VbaStartFragment();
        routeListForm = new RouteSettings();
        mainForm = new VbaParamsFragment();
        vbaConfigFragment = null;
        overviewForm = new VbaOverviewFragment();
        paramsForm = new ParamsForm();
        optionsForm = new HsmStationFragment();
        alternativeForm = new HsmResultFragment();
        editTarget = 1;
        destinationEnabled = true;
        useCurrentSelection = false;
        liveDataEnabled = false;
    }

    /**
     * Falls back to -1 when the ACTIVE_KVP preference was never stored.
     */
    public static void loadActiveKvp() {
        SharedPreferences prefs = GlobalSettings.getPrefs();
        kvpId = prefs.getInt("ACTIVE_KVP", -1);
    }

    public static int getKvpId() {
        return kvpId;
    }

    /**
     * Walks the direct children of the response and matches names exactly; unknown names are
     * skipped. An element such as kvpid with no text child throws NullPointerException, and
     * non-numeric kvpid text throws NumberFormatException, and neither is caught here.
     */
    public static void parseResponse(Node node) {
        if (configFlag) {
            parseAdvancedResponse(node);
        } else {
            pendingMessage = "";

            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeName().compareTo("kvpid") == 0)
                    kvpId = Integer.parseInt(children.item(i).getFirstChild().getNodeValue());
                else if (children.item(i).getNodeName().compareTo("ortVon") == 0)
                    fromLocality = children.item(i).getFirstChild().getNodeValue();
                else if (children.item(i).getNodeName().compareTo("hstVon") == 0)
                    fromStation = children.item(i).getFirstChild().getNodeValue();
                else if (children.item(i).getNodeName().compareTo("ortNach") == 0)
                    toLocality = children.item(i).getFirstChild().getNodeValue();
                else if (children.item(i).getNodeName().compareTo("hstNach") == 0)
                    toStation = children.item(i).getFirstChild().getNodeValue();
                else if (children.item(i).getNodeName().compareTo("start") == 0) {
                    // editTarget holds a single value, so at most one branch runs. With editTarget
                    // 3, left by a mode-3 query, neither runs and both candidate lists keep their
                    // old content.
                    if (editTarget == 1) {
                        fromMatches = parseLocations(children.item(i));
                        // With exactly one candidate, setFrom copies it, makes it the only entry
                        // and may save it. With two or more the user must choose. With none,
                        // fromMatches is empty and from is unchanged.
                        if (fromMatches.size() == 1)
                            setFrom((Place2) fromMatches.elementAt(0));
                    }
                    if (editTarget == 2) {
                        toMatches = parseLocations(children.item(i));
                        if (toMatches.size() == 1)
                            setTo((Place2) toMatches.elementAt(0));
                    }
                } else if (children.item(i).getNodeName().compareTo("verbindungen") == 0)
                    parseConnections(children.item(i));
            }
            if (connections.size() > 0) {
            }
        }
    }

    /**
     * Used instead of the plain parse when configFlag is set. Candidates come from
     * parseLocationsFallback, so itemMitOrt children are preferred over ort children.
     */
    public static void parseAdvancedResponse(Node node) {
        pendingMessage = "";

        NodeList children = node.getChildNodes();
        // These locals shadow the static from and to. The ortHst*, ortPoi* and ortAdresse* values
        // written into them below leave the static origin and destination unchanged.
        Place2 from = new Place2();
        Place2 to = new Place2();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().compareTo("kvpid") == 0)
                kvpId = Integer.parseInt(children.item(i).getFirstChild().getNodeValue());
            else if (children.item(i).getNodeName().compareTo("start") == 0) {
                // Unlike parseResponse this is an else-if chain, with the same effect because
                // editTarget has one value.
                if (editTarget == 1) {
                    fromMatches = parseLocationsFallback(children.item(i));
                    if (fromMatches.size() == 1)
                        setFrom((Place2) fromMatches.elementAt(0));
                } else if (editTarget == 2) {
                    toMatches = parseLocationsFallback(children.item(i));
                    if (toMatches.size() == 1)
                        setTo((Place2) toMatches.elementAt(0));
                }
            } else if (children.item(i).getNodeName().compareTo("ortHstVon") == 0) {
                from.setStreet(children.item(i).getFirstChild().getNodeValue());
                from.setType(4);
            } else if (children.item(i).getNodeName().compareTo("ortPoiVon") == 0) {
                from.setStreet(children.item(i).getFirstChild().getNodeValue());
                from.setType(2);
            } else if (children.item(i).getNodeName().compareTo("ortAdresseVon") == 0) {
                from.setStreet(children.item(i).getFirstChild().getNodeValue());
                from.setType(1);
            } else if (children.item(i).getNodeName().compareTo("ortHstNach") == 0) {
                to.setStreet(children.item(i).getFirstChild().getNodeValue());
                to.setType(4);
            } else if (children.item(i).getNodeName().compareTo("ortPoiNach") == 0) {
                to.setStreet(children.item(i).getFirstChild().getNodeValue());
                to.setType(2);
            } else if (children.item(i).getNodeName().compareTo("ortAdresseNach") == 0) {
                to.setStreet(children.item(i).getFirstChild().getNodeValue());
                to.setType(1);
            } else if (children.item(i).getNodeName().compareTo("verbindungen") == 0)
                parseConnections(children.item(i));
            else if (children.item(i).getNodeName().compareTo("ipsConnectionId") == 0)
                ipsConnectionId = children.item(i).getFirstChild().getNodeValue();
        }
        if (connections.size() > 0) {
        }
    }

    /**
     * Restores a route favorite in the layout buildFavorite writes: params holds start, ziel, one
     * of abfahrt or ankunft, and an optional ipsConnectionId, and verbindungen holds the
     * connections. Both sides are marked as set whether or not the XML contained them. pvId,
     * configFlag and selectedIndex are then re-derived from the restored places and the config.
     */
    public static void loadFavorite(KvpInfo kvpInfo) {
        fromMatches = new Vector();
        toMatches = new Vector();
        from = new Place2();
        to = new Place2();
        hasFrom = true;
        hasTo = true;
        connections = new Vector();

        Node root = XmlUtil.parse(kvpInfo.getXmlData());

        for (int j = 0; j < root.getChildNodes().getLength(); j++) {
            Node node = root.getChildNodes().item(j);
            if (node.getNodeName().compareTo("params") == 0) {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    Node child = node.getChildNodes().item(i);
                    if (child.getNodeName().compareTo("start") == 0)
                        from.parseXml(child);
                    else if (child.getNodeName().compareTo("ziel") == 0)
                        to.parseXml(child);
                    else if (child.getNodeName().compareTo("abfahrt") == 0) {
                        // The text is epoch milliseconds as buildFavorite writes them. Non-numeric
                        // text throws NumberFormatException, and the shared Calendar is changed in
                        // place.
                        dateTime.setTimeInMillis(Long.parseLong(child.getChildNodes().item(0).getNodeValue()));
                        arrivalMode = false;
                    } else if (child.getNodeName().compareTo("ankunft") == 0) {
                        dateTime.setTimeInMillis(Long.parseLong(child.getChildNodes().item(0).getNodeValue()));
                        arrivalMode = true;
                    } else if (child.getNodeName().compareTo("ipsConnectionId") == 0)
                        ipsConnectionId = child.getChildNodes().item(0).getNodeValue();
                }
            } else if (node.getNodeName().compareTo("verbindungen") == 0) {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    Node child = node.getChildNodes().item(i);
                    if (child.getNodeName().compareTo("verbindung") == 0) {
                        Connection2 conn = new Connection2();
                        conn.readXml(child);
                        // Only children named verbindung become connections here, whereas
                        // parseConnections takes every child node.
                        connections.add(conn);
                    }
                }
            }
        }
        departures = new Vector();
        pendingMessage = "";
        SharedPreferences prefs = GlobalSettings.getPrefs();
        kvpId = prefs.getInt("ACTIVE_KVP", -1);
        // The origin's PV wins. For example, origin PV 0 and destination PV 7 give pvId 7; both 0
        // leave pvId 0, so later setFrom and setTo use the default vehicle type.
        pvId = from.getPvNumber() != 0 ? from.getPvNumber() : to.getPvNumber();
        if (pvId == 0) {
        }
        KvpConfig2 config = KvpConfig2.getInstance(FragmentFactory.getAppContext());
        // Reading index 0 requires at least one VBA entry. The flag then selects the advanced
        // parser and monitor-style queries.
        configFlag = config.getVbaEntries()[0].isFlag1();
        selectedIndex = 0;
    }

    /**
     * Restores a favorite written by buildFavoriteShort, which holds only the origin and one time.
     * The destination stays an empty Place2 although hasTo is set to true, and configFlag comes
     * from the first departure monitor entry instead of the VBA entry.
     */
    public static void loadFavoriteSimple(KvpInfo kvpInfo) {
        fromMatches = new Vector();
        toMatches = new Vector();
        from = new Place2();
        to = new Place2();
        hasFrom = true;
        hasTo = true;
        connections = new Vector();
        departures = new Vector();
        pendingMessage = "";

        Node root = XmlUtil.parse(kvpInfo.getXmlData());

        for (int j = 0; j < root.getChildNodes().getLength(); j++) {
            Node node = root.getChildNodes().item(j);
            if (node.getNodeName().compareTo("params") == 0) {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    Node child = node.getChildNodes().item(i);
                    if (child.getNodeName().compareTo("start") == 0)
                        from.parseXml(child);
                    else if (child.getNodeName().compareTo("abfahrt") == 0) {
                        dateTime.setTimeInMillis(Long.parseLong(child.getChildNodes().item(0).getNodeValue()));
                        arrivalMode = false;
                    } else if (child.getNodeName().compareTo("ankunft") == 0) {
                        dateTime.setTimeInMillis(Long.parseLong(child.getChildNodes().item(0).getNodeValue()));
                        arrivalMode = true;
                    }
                }
            }
        }
        SharedPreferences prefs = GlobalSettings.getPrefs();
        kvpId = prefs.getInt("ACTIVE_KVP", -1);
        // Only the origin's PV is used, so an origin without one leaves pvId 0.
        pvId = from.getPvNumber();
        if (pvId == 0) {
        }
        KvpConfig2 config = KvpConfig2.getInstance(FragmentFactory.getAppContext());
        configFlag = config.getHstMonEntries()[0].isFlag1();
        selectedIndex = 0;
    }


    /**
     * Replaces the whole list with one Connection2 per child node, without filtering by node name.
     */
    public static void parseConnections(Node parentNode) {
        connections = new Vector();

        for (int i = 0; i < parentNode.getChildNodes().getLength(); i++) {
            Connection2 conn = new Connection2(parentNode.getChildNodes().item(i));
            connections.add(conn);
        }
    }

    /**
     * Clears both messages, departures and fromMatches, then handles every abfahrtsmonitor child
     * in two passes. The first pass collects departures and the disturbance text. The second turns
     * the start element into origin candidates. With several monitor elements, departures
     * accumulate across them while fromMatches keeps only the last start's result.
     */
    public static void parseDepartureMonitor(Node parentNode) {
        pendingMessage = "";
        disturbanceMessage = "";
        NodeList children = parentNode.getChildNodes();
        departures = new Vector();
        fromMatches = new Vector();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().compareTo("abfahrtsmonitor") == 0) {
                Node hstMonNode = children.item(i);
                for (int j = 0; j < hstMonNode.getChildNodes().getLength(); j++) {
                    Node child = hstMonNode.getChildNodes().item(j);
                    if (child.getNodeName().compareTo("abfahrt") == 0) {
                        Departure2 dpt = new Departure2(child);
                        departures.add(dpt);
                    } else if (child.getNodeName().compareTo("disturbanceMessage") == 0)
                        disturbanceMessage = child.getChildNodes().item(0).getNodeValue();
                } // end for (int j=0; j<hstMonNode.getChildNodes().getLength()
                Place2 place = null;
                for (int j = 0; j < hstMonNode.getChildNodes().getLength(); j++) {
                    Node child = hstMonNode.getChildNodes().item(j);
                    if (child.getNodeName().compareTo("start") == 0) {
                        fromMatches = parseLocationsFallback(child);
                        // Fallback: Treffer aus den ort-Elementen lesen
                        if (fromMatches.isEmpty()) {
                            for (int k = 0; k < child.getChildNodes().getLength(); k++) {
                                Node ort = child.getChildNodes().item(k);
                                if (ort.getNodeName().compareTo("ort") == 0) {
                                    place = new Place2();
                                    for (int l = 0; l < ort.getChildNodes().getLength(); l++) {
                                        Node node = ort.getChildNodes().item(l);
                                        if (node.getNodeName().compareTo("ortText") == 0) {
                                            // The ortText name set here is kept by every later
                                            // item inside the same ort, because the place is only
                                            // replaced at the next ort.
                                            place.setOrt(node.getChildNodes().item(0).getNodeValue());
                                            place.setType(5);
                                        } else if (node.getNodeName().compareTo("item") == 0) {
                                            place.parseServiceXml(node);
                                            // A copy is stored so the next item's parseServiceXml
                                            // does not change entries already added.
                                            fromMatches.add(new Place2(place));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } // end if (children.item(i).getNodeName().compareTo("abfahrtsmonitor")==0)

        } // end for (int i=0; i<children.getLength(); i++)
    }

    /**
     * Turns each child of nodes into one or more candidates. Each starts as a Place2 with the
     * first departure monitor entry's PV and the current requestMode; ortText sets its name and
     * type 5, nr its number, and every item adds a copy. flag records whether the last child seen
     * was an item. If it was not, the accumulated place is added once more. For example [ortText,
     * item, item] gives two places, [ortText, item, nr] gives the item copy plus the place with
     * nr, and [ortText] alone gives one named place.
     */
    private static Vector parseLocations(Node nodes) {
        Vector oLocations = new Vector();
        Place2 place;
        NodeList places = nodes.getChildNodes();
        for (int i = 0; i < places.getLength(); i++) {

            // A fresh place for every child, so names and numbers never carry over from one
            // location element to the next.
            place = new Place2(KvpConfig2.getInstance(FragmentFactory.getAppContext()).getHstMonEntries()[0].getPv(), "", "", -1l, 0, "", "", requestMode);
            // gibt an, ob der zuletzt gelesene Kindknoten ein item war
            boolean flag = false;
            for (int k = 0; k < places.item(i).getChildNodes().getLength(); k++) {
                Node node = places.item(i).getChildNodes().item(k);
                if (node.getNodeName().compareTo("ortText") == 0) {
                    place.setOrt(node.getChildNodes().item(0).getNodeValue());
                    place.setType(5);
                    flag = false;
                } else if (node.getNodeName().compareTo("nr") == 0) {
                    // An empty nr gives "". Otherwise the value comes from the text under nr's
                    // first child, one level deeper than ortText's value.
                    place.setNr(node.getChildNodes().getLength() == 0 ? "" : node.getChildNodes().item(0).getFirstChild().getNodeValue());
                    flag = false;
                } else if (node.getNodeName().compareTo("item") == 0) {
                    flag = true;
                    place.parseServiceXml(node);
                    // Added as a copy because the same place keeps absorbing later children.
                    oLocations.add(new Place2(place));
                } else {
                    // Any other child, including text nodes between elements, counts as "not an
                    // item", so a trailing one causes the final extra add.
                    flag = false;
                }
            }

            if (!flag) {
                oLocations.add(new Place2(place));
            }
        }

        return oLocations;
    }

    /**
     * Prefers itemMitOrt children. Only if none exist does it walk ort children, adding a copy for
     * each item with the ortText name seen before it. An ort without items adds nothing here,
     * unlike parseLocations, and no type is set on these places.
     */
    private static Vector parseLocationsFallback(Node nodes) {
        NodeList places = nodes.getChildNodes();
        Vector oLocations = parseItemsWithLocation(places);
        if (oLocations.isEmpty()) {
            Place2 place;
            for (int i = 0; i < places.getLength(); i++) {
                place = new Place2(KvpConfig2.getInstance(FragmentFactory.getAppContext()).getHstMonEntries()[0].getPv(), "", "", -1l, 0, "", "", requestMode);
                Node oNode = places.item(i);
                if (oNode.getNodeName().compareTo("ort") == 0) {
                    for (int k = 0; k < oNode.getChildNodes().getLength(); k++) {
                        Node node = oNode.getChildNodes().item(k);
                        if (node.getNodeName().compareTo("ortText") == 0)
                            place.setOrt(node.getChildNodes().item(0).getNodeValue());
                        else if (node.getNodeName().compareTo("item") == 0) {
                            place.parseServiceXml(node);
                            oLocations.add(new Place2(place));
                        }
                    }
                }
            }
        }
        return oLocations;
    }

    /**
     * One candidate per child named itemMitOrt, in any letter case; all other children are
     * ignored. The configuration is looked up again for every child.
     */
    private static Vector parseItemsWithLocation(NodeList places) {
        Vector oLocations = new Vector();
        Place2 place;
        for (int i = 0; i < places.getLength(); i++) {
            place = new Place2(KvpConfig2.getInstance(FragmentFactory.getAppContext()).getHstMonEntries()[0].getPv(), "", "", -1l, 0, "", "", requestMode);
            Node node = places.item(i);
            if (node.getNodeName().equalsIgnoreCase("itemMitOrt")) {
                place.parseServiceXml(node);
                oLocations.add(new Place2(place));
            }
        }
        return oLocations;
    }

    /**
     * Returns the live vector, not a copy; changes made by callers change the stored candidates.
     */
    public static Vector getFromMatches() {
        return fromMatches;
    }

    public static Vector getToMatches() {
        return toMatches;
    }

    /**
     * Returns a duplicate, so callers can edit the result without touching the stored origin.
     */
    public static Place2 getFrom() {
        return from.duplicate();
    }

    /**
     * Stores a duplicate of loc. The PV falls back first to pvId and then to the first VBA entry:
     * loc PV 0 with pvId 0 and a first-entry PV of 12 gives 12. An empty street sets hasFrom false
     * and leaves fromMatches alone. Otherwise a place that is not of Ort type is saved, and
     * fromMatches becomes a one-element list holding the stored object itself.
     */
    public static void setFrom(Place2 loc) {
        from = loc.duplicate();
        hasFrom = from.getStreet().length() != 0;
        if (from.getPvNumber() == 0)
            from.setPvNumber(pvId == 0 ? getDefaultVehicleType() : pvId);
        if (hasFrom) {
            if (!from.isOrtType())
                from.save();
            fromMatches = new Vector();
            fromMatches.add(from);
        }
    }

    public static Place2 getTo() {
        return to.duplicate();
    }

    /**
     * Mirror of setFrom for the destination, using hasTo and toMatches with the same PV fallback
     * and save rule.
     */
    public static void setTo(Place2 loc) {
        to = loc.duplicate();
        hasTo = to.getStreet().length() != 0;
        if (to.getPvNumber() == 0)
            to.setPvNumber(pvId == 0 ? getDefaultVehicleType() : pvId);
        if (hasTo) {
            if (!to.isOrtType())
                to.save();
            toMatches = new Vector();
            toMatches.add(to);
        }
    }

    public static boolean hasFrom() {
        return hasFrom;
    }

    public static boolean hasTo() {
        return hasTo;
    }

    public static void setArrivalMode(boolean flag) {
        arrivalMode = flag;
    }

    public static boolean isArrivalMode() {
        return arrivalMode;
    }

    /**
     * Keeps the given reference. Later in-place changes, for example by loadFavorite, affect the
     * caller's Calendar too.
     */
    public static void setDateTime(Calendar cal) {
        dateTime = cal;
    }

    public static Calendar getDateTime() {
        return dateTime;
    }

    public static Vector getDepartures() {
        return departures;
    }

    /**
     * Same query with no extra elements appended.
     */
    public static Pair<SearchParams, String> buildQuery(String action, Place2 from, Place2 to, boolean arrivalMode,
                                      Calendar cal, int queryMode, boolean monitorMode, boolean fallback) {
        return buildQuery(action, from, to, arrivalMode, cal, queryMode, monitorMode, fallback, "");
    }

    /**
     * Returns the analytics SearchParams together with the request XML. The XML is the rqp element
     * followed by orgPv, orgId, optional manifest metadata, location elements by queryMode, date
     * and time unless fallback, and liveData. It also changes state: editTarget becomes queryMode,
     * requestMode becomes 1 or 2, and destinationEnabled is reset after modes 1 and 2. The from
     * and to parameters shadow the static fields.
     */
    public static Pair<SearchParams, String> buildQuery(String action, Place2 from, Place2 to, boolean arrivalMode,
                                        Calendar cal, int queryMode, boolean monitorMode, boolean fallback,
                                        String extras) {

        String query = GlobalSettings.buildElement("rqp", action, null, null);
        String fromHst = "";
        String fromLoc = "";
        String toHst = "";
        String toLoc = "";
        // Sonderfall: PV 2000 im KVP 6069 wird als orgId 2000 gesendet
        int orgId = pvId == 2000 && kvpId == 6069 ? 2000 : kvpId;
        String pvIdStr = String.valueOf(pvId);
        String kvpIdStr = String.valueOf(orgId);
        query += GlobalSettings.buildElement("orgPv", pvIdStr, null, null);
        query += GlobalSettings.buildElement("orgId", kvpIdStr, null, null);
        // Adding the 'AuskunftssystemVerantwortlicher'
        try {
            Context context = FragmentFactory.getAppContext();
            PackageManager PManager = context.getPackageManager();
            ApplicationInfo info = PManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if (bundle.containsKey("AuskunftssystemVerantwortlicher"))
                query += GlobalSettings.buildElement("auskunftsSystemVerantwortlicher", String.valueOf(bundle.getInt("AuskunftssystemVerantwortlicher")), null, null);
        } catch (Exception e) {
            // Ignore ("AuskunftssystemVerantwortlicher" is not present)
        }
        String fromLabel = "";
        String toLabel = "";
        editTarget = queryMode;
        // Modes 1 and 2 share code: only the origin is written, and the destination is at most the
        // fixed elements below. Any other mode writes no location at all.
        switch (editTarget) {
            case 1: // Von-Station festlegen
            case 2: // Nach-Station festlegen
                // Monitor mode sends a non-Ort origin as one XML-escaped full address in
                // ortHstVon, while the other branch URL-encodes locality and street into ortVon
                // and hstVon. An Ort-type origin is sent as coordinates in both cases, with an
                // empty hstVon.
                if (monitorMode) {
                    if (from.isOrtType()) {
                        // fromLabel becomes the coordinate string and fromHst stays empty, so the
                        // analytics search term is built from coordinates.
                        fromLabel = formatCoordinates(from);
                        query += GlobalSettings.buildElement("ortVon", fromLabel, null, null);
                        query += GlobalSettings.buildElement("hstVon", fromHst, null, null);
                    } else {
                        fromLoc = StringUtils.escapeXml(from.getFullAddress());
                        query += GlobalSettings.buildElement("ortHstVon", fromLoc, null, null);
                        String id = from.getNote();
                        if (!StringUtils.isEmpty(id))
                            query += GlobalSettings.buildElement("idVon", id, null, null);
                    }
                    query += GlobalSettings.buildElement("vonTyp", String.valueOf(from.getType()), null, null);
                } else {
                    if (from.isOrtType()) {
                        fromLabel = formatCoordinates(from);
                        query += GlobalSettings.buildElement("ortVon", fromLabel, null, null);
                        query += GlobalSettings.buildElement("hstVon", fromHst, null, null);
                    } else {
                        fromLabel = from.getOrt();
                        fromHst = from.getStreet();
                        query += GlobalSettings.buildElement("ortVon", UrlEncoder.encode(fromLabel), null, null);
                        query += GlobalSettings.buildElement("hstVon", UrlEncoder.encode(fromHst), null, null);
                        String id = from.getNote();
                        if (!TextUtils.isEmpty(id))
                            query += GlobalSettings.buildElement("idVon", id, null, null);
                    }
                    query += GlobalSettings.buildElement("vonTyp", String.valueOf(from.getType()), null, null);
                }
                // Adds destination elements with the literal value dummy, one combined element in
                // monitor mode and two otherwise.
                if (destinationEnabled) {
                    if (monitorMode) {
                        query += GlobalSettings.buildElement("ortHstNach", "dummy", null, null);
                    } else {
                        query += GlobalSettings.buildElement("ortNach", "dummy", null, null);
                        query += GlobalSettings.buildElement("hstNach", "dummy", null, null);
                    }
                }
                destinationEnabled = true;
                // Each filter value other than -1 is passed through GlobalSettings.log2 and
                // incremented before sending. -1 marks an unset filter and is skipped, and indexes
                // 1, 5 and 4 give area, qual and comf.
                if (FragmentFactory.getSelection() != null) {
                    TicketSelection ts = FragmentFactory.getSelection();
                    if (ts.filterValues[1] != -1)
                        query += GlobalSettings.buildElement("area", Long.toString(GlobalSettings.log2(ts.filterValues[1]) + 1), null, null);
                    if (ts.filterValues[5] != -1)
                        query += GlobalSettings.buildElement("qual", Long.toString(GlobalSettings.log2(ts.filterValues[5]) + 1), null, null);
                    if (ts.filterValues[4] != -1)
                        query += GlobalSettings.buildElement("comf", Long.toString(GlobalSettings.log2(ts.filterValues[4]) + 1), null, null);
                }
                break;
            // Writes the origin exactly as in modes 1 and 2, then the destination the same way. In
            // monitor mode idNach is added for both Ort and non-Ort destinations, while idVon is
            // only added for a non-Ort origin.
            case 3: // Beide Stationen vorhanden
                if (monitorMode) {
                    if (from.isOrtType()) {
                        fromLabel = formatCoordinates(from);
                        query += GlobalSettings.buildElement("ortVon", fromLabel, null, null);
                        query += GlobalSettings.buildElement("hstVon", fromHst, null, null);
                    } else {
                        fromLoc = StringUtils.escapeXml(from.getFullAddress());
                        query += GlobalSettings.buildElement("ortHstVon", fromLoc, null, null);
                        String id = from.getNote();
                        if (!TextUtils.isEmpty(id))
                            query += GlobalSettings.buildElement("idVon", id, null, null);
                    }
                    query += GlobalSettings.buildElement("vonTyp", String.valueOf(from.getType()), null, null);
                    if (to.isOrtType()) {
                        toLabel = formatCoordinates(to);
                        query += GlobalSettings.buildElement("ortNach", toLabel, null, null);
                        query += GlobalSettings.buildElement("hstNach", toHst, null, null);
                    } else {
                        toLoc = StringUtils.escapeXml(to.getFullAddress());
                        query += GlobalSettings.buildElement("ortHstNach", toLoc, null, null);
                    }
                    String id = to.getNote();
                    if (!TextUtils.isEmpty(id))
                        query += GlobalSettings.buildElement("idNach", id, null, null);
                    query += GlobalSettings.buildElement("nachTyp", String.valueOf(to.getType()), null, null);
                } else {
                    if (from.isOrtType()) {
                        fromLabel = formatCoordinates(from);
                        query += GlobalSettings.buildElement("ortVon", fromLabel, null, null);
                        query += GlobalSettings.buildElement("hstVon", fromHst, null, null);
                    } else {
                        fromLabel = from.getOrt();
                        fromHst = from.getStreet();
                        query += GlobalSettings.buildElement("ortVon", UrlEncoder.encode(fromLabel), null, null);
                        query += GlobalSettings.buildElement("hstVon", UrlEncoder.encode(fromHst), null, null);
                        String id = from.getNote();
                        if (!TextUtils.isEmpty(id))
                            query += GlobalSettings.buildElement("idVon", id, null, null);
                    }
                    query += GlobalSettings.buildElement("vonTyp", String.valueOf(from.getType()), null, null);
                    if (to.isOrtType()) {
                        toLabel = formatCoordinates(to);
                        query += GlobalSettings.buildElement("ortNach", toLabel, null, null);
                        query += GlobalSettings.buildElement("hstNach", toHst, null, null);
                    } else {
                        toLabel = to.getOrt();
                        toHst = to.getStreet();
                        query += GlobalSettings.buildElement("ortNach", UrlEncoder.encode(toLabel), null, null);
                        query += GlobalSettings.buildElement("hstNach", UrlEncoder.encode(toHst), null, null);
                        String id = to.getNote();
                        if (!TextUtils.isEmpty(id))
                            query += GlobalSettings.buildElement("idNach", id, null, null);
                    }
                    query += GlobalSettings.buildElement("nachTyp", String.valueOf(to.getType()), null, null);
                }
                // Only mode 3 appends extras, so options passed to modes 1 and 2 are dropped.
                query += extras;
                break;
            default:
                break;
        }
        // A null Calendar means the current time.
        if (cal == null)
            cal = Calendar.getInstance();
        // A fallback query sends no date, time or direction and leaves requestMode 1 for the
        // places parsed from its response.
        if (fallback) {
            requestMode = 1;
        } else {
            requestMode = 2;
            String date = DateUtil.formatPaddedDate(cal);
            String time = DateUtil.formatPaddedTime(cal);
            // The direction is sent as the text true or false.
            String dir = String.valueOf(arrivalMode);
            query += GlobalSettings.buildElement("datum", date, null, null);
            query += GlobalSettings.buildElement("zeit", time, null, null);
            query += GlobalSettings.buildElement("isArrival", dir, null, null);
        }
        // Adding the parameter for live data
        if (liveDataEnabled)
            query += GlobalSettings.buildElement("liveData", "true", null, null);
        String serializedQuery = query;
        // Only the strings the chosen branch filled are non-empty. A non-Ort origin outside
        // monitor mode fills name and place, in monitor mode only the escaped fallback address,
        // and an Ort origin only the coordinates.
        JourneyLabel label = new JourneyLabelBuilder().setFromName(fromLabel)
                .setFromPlace(fromHst)
                .setToName(toLabel)
                .setToPlace(toHst)
                .setToFallback(toLoc)
                .setFromFallback(fromLoc)
                .build();
        SearchParams searchParams =  new SearchParamsBuilder()
                .withSearchTerm(label.describeJourney())
                .build();
        return new Pair<>(searchParams, serializedQuery);
    }

    /**
     * Builds the optionen element from the stored VBA preferences. Defaults are route type 1, at
     * most 5 transfers, walking speed 2, nine vehicle flags true with the tenth false, and five
     * mobility flags false.
     */
    @Deprecated
    public static String buildOptionsString(Context myContext) {
        SearchParamsBuilder builder = new SearchParamsBuilder();
        SharedPreferences prefs = GlobalSettings.getPrefs();
        int selectedRouteType = prefs.getInt("VBA_SELECTED_ROUTE_TYPE", 1);
        int maxumsteige = prefs.getInt("VBA_MAX_UMSTIEGE", 5);
        int gehGeschwindigkeit = prefs.getInt("VBA_GEH_GESCHWINDIGKEIT", 2);
        boolean[] verkehrsmittel = GlobalSettings.getBooleanArray(myContext, "VBA_SELECTED_VEHICLE_TYPE",
                "true,true,true,true,true,true,true,true,true,false");
        boolean[] mobilitaetsEinschraenkungen = GlobalSettings.getBooleanArray(myContext, "VBA_MOBILITAETSEINSCHR",
                "false,false,false,false,false");
        // MAXUMSTIEGE
        String options = "";
        options += GlobalSettings.buildElement("maxAnzUmstiege", String.valueOf(maxumsteige), null, null);
        // Index 9 is the flag marked as taking a bike along; it adds an empty element.
        if (verkehrsmittel[9]) // "Fahrradmitnahme"
            options += GlobalSettings.buildElement("fahrradmitnahme", "", null, null);
        String preferences;
        // Type 2 selects kurzeVerbindungen and 3 selects wenigUmstiege; 1 and any unknown value
        // fall back to schnelleVerbindungen.
        switch (selectedRouteType) {
            case 2:
                preferences = GlobalSettings.buildElement("kurzeVerbindungen", "", null, null);
                break;
            case 3:
                preferences = GlobalSettings.buildElement("wenigUmstiege", "", null, null);
                break;
            case 1:
            default:
                preferences = GlobalSettings.buildElement("schnelleVerbindungen", "", null, null);
                break;
        }
        // Only the wrapped second part is used. It is empty when every mode is allowed, so no
        // transportmittel element is sent then.
        Pair<String, String> transportModes = buildTransportModes(verkehrsmittel);
        options += GlobalSettings.buildElement("praeferenzen", preferences, null, null);
        options += transportModes.second;
        // Danach kommen die Mobilitätseinschraenkungen
        String mobService = "";
        // Mobility flags 2 to 4 each add their own element independently.
        if (mobilitaetsEinschraenkungen[2]) {
            mobService += GlobalSettings.buildElement("keineTreppe", "", null, null);
        }
        if (mobilitaetsEinschraenkungen[3]) {
            mobService += GlobalSettings.buildElement("keineRolltreppe", "", null, null);
        }
        if (mobilitaetsEinschraenkungen[4]) {
            mobService += GlobalSettings.buildElement("niederflurfahrzeug", "", null, null);
        }
        // Speeds 0, 1 and 3 add an element. The default 2 and any other value add nothing.
        switch (gehGeschwindigkeit) {
            case 0:
                mobService += GlobalSettings.buildElement("sehrLangsamGehen", "", null, null);
                break;
            case 1:
                mobService += GlobalSettings.buildElement("langsamGehen", "", null, null);
                break;
            case 3:
                mobService += GlobalSettings.buildElement("schnellGehen", "", null, null);
                break;
        }
        // Flag 1 takes precedence, so with flags 0 and 1 both set only einstiegMitKleinerStufe is
        // sent.
        if (mobilitaetsEinschraenkungen[1]) {
            mobService += GlobalSettings.buildElement("einstiegMitKleinerStufe", "", null, null);
        } else if (mobilitaetsEinschraenkungen[0]) {
            mobService += GlobalSettings.buildElement("einstiegOhneStufe", "", null, null);
        }
        // The wrapper is only added when at least one restriction or speed element was produced.
        if (mobService.length() != 0) {
            options += GlobalSettings.buildElement("mobilitaetseinschraenkungen", mobService, null, null);
        }
        return GlobalSettings.buildElement("optionen", options, null, null);
    }

    /**
     * Lists the excluded modes: each false flag among indexes 0 to 8 adds item elements for its
     * code group. For example, flag 0 false and the rest true yields items for codes 1, 30 and 31.
     * The array needs at least nine entries. The pair holds the raw items and the
     * transportmittel-wrapped element, and both are empty when all nine flags are true.
     */
    public static Pair<String, String> buildTransportModes(boolean[] verkehrsmittel) {
        String transportList = "";
        if (!verkehrsmittel[0])
            transportList += buildCodeItems(new int[]{1, 30, 31});
        if (!verkehrsmittel[1])
            transportList += buildCodeItems(new int[]{2});
        if (!verkehrsmittel[2])
            transportList += buildCodeItems(new int[]{3});
        if (!verkehrsmittel[3])
            transportList += buildCodeItems(new int[]{4});
        if (!verkehrsmittel[4])
            transportList += buildCodeItems(new int[]{10, 20});
        if (!verkehrsmittel[5])
            transportList += buildCodeItems(new int[]{11});
        if (!verkehrsmittel[6])
            transportList += buildCodeItems(new int[]{19, 29});
        if (!verkehrsmittel[7])
            transportList += buildCodeItems(new int[]{32});
        if (!verkehrsmittel[8])
            transportList += buildCodeItems(new int[]{33});
        String transportElement = StringUtils.isNotEmpty(transportList)
                ? GlobalSettings.buildElement("transportmittel", transportList, null, null)
                : transportList;
        return new Pair<>(transportList, transportElement);
    }

    /**
     * Nests one code element inside an item element per code, in array order. An empty array gives
     * an empty string.
     */
    private static String buildCodeItems(int[] codes) {
        String transportList = "";
        for (int i = 0; i < codes.length; i ++) {
            transportList += GlobalSettings.buildElement("item", GlobalSettings.buildElement("code", codes[i]+"", null, null), null, null);
        }
        return transportList;
    }

    /**
     * Builds a mode-3 query from the stored places and time, with configFlag as monitor mode and
     * no fallback. The argument is appended as extras, which only mode 3 does.
     */
    public static Pair buildVbaQuery(String timeType) {
        return buildQuery("vba", from, to, arrivalMode, dateTime, 3, configFlag, false, timeType);
    }

    /**
     * The route query with the options, plus the search context of an earlier or later page when
     * one was set; the context is sent once.
     */
    public static Pair createQuery(String options) {
        if (!TextUtils.isEmpty(searchContext))
            options += GlobalSettings.buildElement("kontext", searchContext, null, null);
        searchContext = "";
        return buildVbaQuery(options);
    }

    public static void setSearchContext(String context) {
        searchContext = context;
    }

    public static void setKvp(int kvp) {
        kvpId = kvp;
    }

    public static void setPendingMessage(String msg) {
        pendingMessage = msg;
    }

    /**
     * Read-and-clear, so each message is returned once. A second call returns "".
     */
    public static String popPendingMessage() {
        String text = pendingMessage;
        pendingMessage = "";
        return text;
    }

    public static void setPvId(int id) {
        pvId = id;
    }

    /**
     * The live vector; callers that modify it change the stored connections.
     */
    public static Vector<Connection2> getConnections() {
        return connections;
    }

    public static Vector getRoutes() {
        return routes;
    }

    public static void setRoutes(Vector list) {
        routes = list;
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    public static void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public static int getPvId() {
        return pvId;
    }

    /**
     * Returns the cached form for ids 10, 11, 12, 14, 15, 20, 21 and 22, and null for any other
     * id. The same instance comes back on each call until reset() replaces them.
     */
    public static BaseFragment getFormForId(int formId) {
        BaseFragment form = null;
        switch (formId) {
            case 10:
                form = mainForm;
                break;
            case 11:
                form = simpleRouteForm;
                break;
            case 12:
                form = routeListForm;
                break;
            case 14:
                form = overviewForm;
                break;
            case 15:
                ensureVbaConfigFragment();
                form = vbaConfigFragment;
                break;
            case 20:
                form = optionsForm;
                break;
            case 21:
                form = paramsForm;
                break;
            case 22:
                form = alternativeForm;
                break;
            default:
        }
        return form;
    }

    /**
     * Built on first request with the first VBA entry stored as the serializable argument
     * keyVbaConfig. After reset() nulls the field, the next request rebuilds it from the current
     * config.
     */
    private static void ensureVbaConfigFragment() {
        if (vbaConfigFragment == null) {
            VbaConfig vbaConfig = KvpConfig2.getInstance(FragmentFactory.getAppContext()).getVbaEntries()[0];
            vbaConfigFragment = new VbaConnectionFragment();
            Bundle args = new Bundle();
            args.putSerializable("keyVbaConfig", vbaConfig);
            vbaConfigFragment.setArguments(args);
        }
    }

    /**
     * Builds a type 2 favorite in the layout loadFavorite reads. The title joins both full
     * addresses with '#', and the subtitle prefixes date and time with the arrival or departure
     * label. The XML holds both serialized places, the time in epoch milliseconds and every
     * connection's XML. ipsConnectionId is not written.
     */
    public static KvpInfo buildFavorite() {
        String title = from.getFullAddress() + "#" + to.getFullAddress();
        String datetime = DateUtil.formatGermanDate(dateTime) + " " + DateUtil.formatTime(dateTime);
        if (arrivalMode)
            datetime = FragmentFactory.getAppContext().getString(R.string.title_Ankunft) + ": " + datetime;
        else
            datetime = FragmentFactory.getAppContext().getString(R.string.title_Abfahrt) + ": " + datetime;
        // This also overwrites the static kvpId, so later queries use the preference value as
        // well.
        if (kvpId == 0 || pvId == 2000)
            kvpId = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
        KvpInfo kvpInfo = new KvpInfo(kvpId, 2, title, datetime, KvpConfig2.getInstance(FragmentFactory.getAppContext()).getKvpVersion());

        // Extrahiere die Parameter und Verbindungen insgesamt nach XML-Text.
        String favorite = "<favorit><params>";
        favorite = favorite + "<start>" + from.serialize(true) + "</start>\n";
        favorite = favorite + "<ziel>" + to.serialize(true) + "</ziel>\n";
        String label = arrivalMode ? "ankunft" : "abfahrt";
        // For example, arrival mode with time T writes <ankunft>T</ankunft>, which loadFavorite
        // reads back as the arrival time.
        favorite = favorite + "<" + label + ">" + dateTime.getTimeInMillis() + "</" + label + ">";
        favorite = favorite + "</params>";
        favorite = favorite + "<verbindungen>";
        for (Iterator i = connections.iterator(); i.hasNext(); )
            favorite = favorite + ((Connection2) i.next()).toXml(true);
        favorite = favorite + "</verbindungen>";
        favorite = favorite + "</favorit>";
        kvpInfo.setXmlData(favorite);
        return kvpInfo;
    }

    /**
     * Builds a type 4 favorite holding only the origin and the time, as read by
     * loadFavoriteSimple. Here only a kvpId of 0 triggers the preference fallback.
     */
    public static KvpInfo buildFavoriteShort() {
        String title = from.getFullAddress();
        String datetime = DateUtil.formatGermanDate(dateTime) + " " + DateUtil.formatTime(dateTime);
        if (arrivalMode)
            datetime = FragmentFactory.getAppContext().getString(R.string.title_Ankunft) + ": " + datetime;
        else
            datetime = FragmentFactory.getAppContext().getString(R.string.title_Abfahrt) + ": " + datetime;
        if (kvpId == 0)
            kvpId = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
        KvpInfo kvpInfo = new KvpInfo(kvpId, 4, title, datetime,KvpConfig2.getInstance(FragmentFactory.getAppContext()).getKvpVersion());

        // Extrahiere die Parameter insgesamt nach XML-Text.
        String favorite = "<favorit><params>";
        favorite = favorite + "<start>" + from.serialize(true) + "</start>\n";
        String label = arrivalMode ? "ankunft" : "abfahrt";
        favorite = favorite + "<" + label + ">" + dateTime.getTimeInMillis() + "</" + label + ">";
        favorite = favorite + "</params></favorit>";
        kvpInfo.setXmlData(favorite);
        return kvpInfo;
    }

    /**
     * Each routen child replaces the routes list, so with several of them only the last one
     * remains.
     */
    public static void parseRoutesSection(Node parentNode) {
        pendingMessage = "";
        NodeList children = parentNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().compareTo("routen") == 0) {
                parseRoutes(children.item(i));
            }
        }
    }

    /**
     * One RouteEntry per child node, without filtering by name.
     */
    public static void parseRoutes(Node parentNode) {
        routes = new Vector();
        for (int i = 0; i < parentNode.getChildNodes().getLength(); i++) {
            RouteEntry conn = new RouteEntry(parentNode.getChildNodes().item(i));
            routes.add(conn);
        }
    }

    public static void clearConnections() {
        connections = new Vector();
    }

    public static void clearRoutes() {
        routes = new Vector();
    }

    /**
     * Builds route request elements from a SelectionOption and sets requestMode to 2. An enabled
     * option gives ortHstVon and ortHstNach, both with a needFromTo attribute of the option type.
     * Otherwise the four ortVon, hstVon, ortNach and hstNach are built, and only the two ort
     * elements carry the attribute. getDepth and getRows supply orgPv and orgId.
     */
    public static String buildRouteParams(SelectionOption item) {
        StringBuffer query = new StringBuffer();
        requestMode = 2;
        String[] element = null;
        String[][] attribut_name = null;
        String[][] attribut_value = null;
        // Creating the Query
        if (item.isEnabled()) {
            element = new String[]{"ortHstVon", "ortHstNach"};
            attribut_name = new String[][]{{"needFromTo"},{"needFromTo"}};
            attribut_value = new String[][]{{""+item.getType()},{""+item.getType()}};
            query.append(GlobalSettings.buildElement(element[0], item.getId(), attribut_name[0], attribut_value[0]));
            query.append(GlobalSettings.buildElement(element[1], item.getHint(), attribut_name[1], attribut_value[1]));
        } else {
            element = new String[]{"ortVon", "hstVon", "ortNach", "hstNach"};
            attribut_name = new String[][]{{"needFromTo"},null,{"needFromTo"},null};
            attribut_value = new String[][]{{""+item.getType()},null,{""+item.getType()},null};
            query.append(GlobalSettings.buildElement(element[0], item.getId(), attribut_name[0], attribut_value[0]));
            query.append(GlobalSettings.buildElement(element[1], item.getLabel(), attribut_name[1], attribut_value[1]));
            query.append(GlobalSettings.buildElement(element[2], item.getHint(), attribut_name[2], attribut_value[2]));
            query.append(GlobalSettings.buildElement(element[3], item.getDescription(), attribut_name[3], attribut_value[3]));
        }
        query.append(GlobalSettings.buildElement("orgPv", ""+item.getDepth(), null, null));
        query.append(GlobalSettings.buildElement("orgId", ""+item.getRows(), null, null));
        // Title and subtitle must be non-null because their length is read. Only non-empty ones
        // add the earlier or later date element.
        if (item.getTitle().length() > 0) {
            query.append(GlobalSettings.buildElement("datumZeitFrueher", item.getTitle(), null, null));
        }
        if (item.getSubtitle().length() > 0) {
            query.append(GlobalSettings.buildElement("datumZeitSpaeter", item.getSubtitle(), null, null));
        }
        if (item.isActive()) {
            query.append(GlobalSettings.buildElement("ersteFahrt", "", null, null));
        }
        if (item.isVisible()) {
            query.append(GlobalSettings.buildElement("letzteFahrt", "", null, null));
        }
        // FragmentFactory must hold a selection here, since it is dereferenced without a null
        // check. A width of -1 means no price level is sent.
        if (FragmentFactory.getSelection().setFlags[1] && item.getWidth() != -1) {
            query.append(GlobalSettings.buildElement("preisstufe", ""+item.getWidth(), null, null));
        }

        return query.toString();
    }

    public static void setConfigFlag(boolean option) {
        configFlag = option;
    }

    public static void setDestinationEnabled(boolean b) {
        destinationEnabled = b;
    }

    /**
     * With a null navigator nothing is built, so createNextForm's changes to the selection do not
     * happen either.
     */
    public static void openForm(Navigator navigator, boolean allowMultiple) {
        if (navigator != null) {
            BaseFragment f = createNextForm(allowMultiple);
            navigator.showFragment(f);
        }
    }

    /**
     * Prepares the ticket selection from the current connections and returns the next parameter
     * screen. Numeric locality texts are swapped for the parsed names. The next step is resolved
     * from the selected ids and the serialized selection, and a TimeSelectionFragment result is
     * replaced by a ProductSelectionFragment with the same arguments.
     */
    public static BaseFragment createNextForm(boolean allowMultiple) {
        TicketSelection selection;
        if (useCurrentSelection) {
            selection = FragmentFactory.getSelection();
        } else {
            selection = new TicketSelection();
            FragmentFactory.setSelection(selection);
        }
        int n = 0;
        if (selectedIndex == -1)
            n = 0;
        else
            n = selectedIndex;
        Vector connections = getConnections();
        // With more than one connection and allowMultiple, every route is added. Otherwise only
        // connection n is used, which requires at least one connection because Vector.get throws
        // ArrayIndexOutOfBoundsException on an empty list.
        if (connections.size() > 1 && allowMultiple) {
            applyConnection(selection, n, connections);
        } else {
            applyCandidate(selection, n, connections);
        }
        TicketSelection selection2 = FragmentFactory.getSelection();
        // A full match of digits only is replaced. For example "12345" becomes fromLocality, while
        // "Mainz" and null stay as they are.
        if (selection2.valueTexts[7] != null
                && selection2.valueTexts[7].matches("[0-9]+")) {
            selection2.valueTexts[7] = fromLocality;
        }
        if (selection2.valueTexts[8] != null
                && selection2.valueTexts[8].matches("[0-9]+")) {
            selection2.valueTexts[8] = toLocality;
        }

        // Erzeuge die naechste Form
        Bundle filter = new Bundle();
        filter.putIntArray("nextParams", FragmentFactory.getSelection().getSelectedIds());
        filter.putString("currTicket", FragmentFactory.getSelection().serialize());
        BaseFragment m = ParamStepResolver.resolveNextStep(filter, null);
        if (m instanceof TimeSelectionFragment) {
            Bundle arg = m.getArguments();
            m = new ProductSelectionFragment();
            m.setArguments(arg);
        }
        return m;
    }

    /**
     * Adds the route info of every connection. Zero filter values at 1, 2 and 5 become -1, the
     * marker buildQuery treats as unset. The step order is then fixed on FragmentFactory's
     * selection.
     */
    private static void applyConnection(TicketSelection selection, int n, Vector connections) {
        for (Iterator m = connections.iterator(); m.hasNext(); ) {
            Connection2 conn = (Connection2) m.next();
            selection.addRoute(conn.getRouteInfo());
        }
        if (selection.filterValues[1] == 0)
            selection.filterValues[1] = -1;
        if (selection.filterValues[2] == 0)
            selection.filterValues[2] = -1;
        if (selection.filterValues[5] == 0)
            selection.filterValues[5] = -1;
        FragmentFactory.getSelection().setSelectedIds(new int[]{2, 1, 7, 8, 9, 11, 3, 4, 5, 6});
    }

    /**
     * Applies the route of connection n and looks up matching tariffs. Exactly one match supplies
     * its next steps; zero or several fall back to a default order. With fromMode 0, texts 7 and 8
     * are cleared and the longer ten-step order is used; any other mode uses eight steps.
     */
    private static void applyCandidate(TicketSelection selection, int n, Vector connections) {
        selection.applyRouteSelection(((Connection2)connections.get(n)).getRouteInfo(), "", "", 1);
        List selblisti = selection.getMatchingTariffs();
        if (selblisti.size() == 1) {
            selection.setSelectedIds(((ScreenListItem)selblisti.get(0)).getNextParams());
            AppLog.error("AuskunftResponseHandler", "genau 1 Treffer -> wurde gew\u00e4hlt");
        } else {
            AppLog.error("AuskunftResponseHandler", "kein Treffer -> Standard");
            int[] schritte = null;
            if (selection.fromMode == 0) {
                selection.valueTexts[7] = "";
                selection.valueTexts[8] = "";
                schritte = new int[]{1, 7, 8, 9, 2, 11, 3, 4, 5, 6};
            } else {
                schritte = new int[]{1, 7, 8, 2, 11, 3, 4, 5};
            }
            selection.setSelectedIds(schritte);
        }
    }

    /**
     * Exchanges the places and their flags. from becomes a new copy of the old destination, while
     * to takes the old origin object. Candidate lists and pvId are left as they are.
     */
    public static void swapFromTo() {
        Place2 s = from;
        boolean flag = hasFrom;
        from = new Place2(to);
        hasFrom = hasTo;
        to = s;
        hasTo = flag;
    }

    /**
     * The PV of the first VBA entry; an empty entry array throws here.
     */
    private static int getDefaultVehicleType() {
        KvpConfig2 config = KvpConfig2.getInstance(FragmentFactory.getAppContext());
        int vehicleType = config.getVbaEntries()[0].getPv();
        return vehicleType;
    }

    /**
     * Stores origin and destination without their location data as a type 2 record under the
     * current kvpId.
     */
    public static void saveRecentSearch() {
        String query = "<aa>";
        query = query + "<start>" + from.copyWithoutLocation().serialize(true) + "</start>\n";
        query = query + "<ziel>" + to.copyWithoutLocation().serialize(true) + "</ziel>";
        query = query + "</aa>";
        RouteRecord record = new RouteRecord(kvpId, 2, query);
        DbHandler.getInstance(FragmentFactory.getAppContext()).storeAuskunftanfrage(record);
    }

    /**
     * Stores the origin and the direction as a type 4 record. Here ankunft holds true or false,
     * whereas favorites store epoch milliseconds under that name.
     */
    public static void saveRecentArrival() {
        String query = "<aa>";
        query = query + "<start>" + from.copyWithoutLocation().serialize(true) + "</start>\n";
        query = query + "<ankunft>" + arrivalMode + "</ankunft>";
        query = query + "</aa>";
        RouteRecord record = new RouteRecord(kvpId, 4, query);
        DbHandler.getInstance(FragmentFactory.getAppContext()).storeAuskunftanfrage(record);
    }

    /**
     * Returns requestMode, not the queryMode argument of buildQuery, which is kept in editTarget.
     */
    public static int getQueryMode() {
        return requestMode;
    }

    public static void setQueryMode(int m) {
        requestMode = m;
    }

    public static void setUseCurrentSelection(boolean use) {
        useCurrentSelection = use;
    }

    public static boolean isLiveData() { return liveDataEnabled; }

    /**
     * When true, each later buildQuery appends a liveData element.
     */
    public static void setLiveData(boolean isLiveData) {
        liveDataEnabled = isLiveData;
    }

    /**
     * Returns longitude, latitude and altitude joined by '#'. For example 8.5, 50.1 and 0.0 give
     * "8.5#50.1#0.0", and a place without a location gives "0#0#0".
     */
    private static String formatCoordinates(Place2 from) {
        String result = "";
        if (from.getLocation() != null)
            result = from.getLocation().getLongitude() + "#" + from.getLocation().getLatitude() + "#" + from.getLocation().getAltitude();
        else
            result = "0#0#0";
        return result;
    }

}
