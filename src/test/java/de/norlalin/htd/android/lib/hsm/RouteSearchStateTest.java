/*
 * Checks the XML query strings RouteSearchState builds for the dataportal, and the filter of the
 * two-field place list. setUp points AppContext at the Robolectric application and sets the static
 * pv id 7 and kvp 44, which reappear as orgPv and orgId in the queries. RouteSearchState keeps
 * state between calls, because the dummy destination and the paging context change what the next
 * query holds, so the tests build a query twice and compare.
 */
package de.norlalin.htd.android.lib.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import de.norlalin.htd.android.lib.ausk.DualFieldLocationAdapter;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.util.AppContext;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dataportal queries of the route search and the departure monitor. */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchStateTest {

    /**
     * Only from carries a stop id, so the connection query must hold idVon and no idNach.
     */
    private final Place2 from = new Place2(7, "Stuttgart", "Hauptbahnhof", 0L, 4, "", "de:8111", 0);
    private final Place2 to = new Place2(7, "Esslingen", "Bahnhof", 0L, 4, "", "", 0);

    @Before
    public void setUp() {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        RouteSearchState.setPvId(7);
        RouteSearchState.setKvp(44);
    }

    @Test
    public void theTwoFieldListKeepsThePlacesWhoseStopHoldsTheSecondInput() {
        EditText place = new EditText(RuntimeEnvironment.getApplication());
        EditText stop = new EditText(RuntimeEnvironment.getApplication());
        place.setText("s");
        // The stop input "haupt" matches Hauptbahnhof but not Bahnhof, so only from is kept.
        stop.setText("haupt");
        assertEquals(Arrays.asList(from), DualFieldLocationAdapter.filterByInputs(Arrays.asList(from, to), place, stop));
    }

    @Test
    public void connectionQueryCarriesBothPlacesTimeAndDirection() {
        // Hour 8 and minute 5 must come out as the zero-padded time 08:05, and the date in
        // day.month.year form; true asks for arrival.
        Calendar cal = new GregorianCalendar(2026, Calendar.DECEMBER, 14, 8, 5);
        // second is the query text of the returned pair.
        String q = RouteSearchState.buildQuery("vba", from, to, true, cal, 3, false, false, "<optionen/>").second;

        assertTrue(q.startsWith("<rqp>vba</rqp><orgPv>7</orgPv><orgId>44</orgId>"));
        assertTrue(q.contains("<ortVon>Stuttgart</ortVon><hstVon>Hauptbahnhof</hstVon><idVon>de:8111</idVon><vonTyp>4</vonTyp>"));
        assertTrue(q.contains("<ortNach>Esslingen</ortNach><hstNach>Bahnhof</hstNach><nachTyp>4</nachTyp><optionen/>"));
        assertTrue(q.endsWith("<datum>14.12.2026</datum><zeit>08:05</zeit><isArrival>true</isArrival>"));
        assertFalse(q.contains("idNach"));
    }

    @Test
    public void stopQueryLeavesOutDummyDestinationOnceAndFallbackSendsNoTime() {
        // With the destination switched off, the first hsm query has no destination at all, while
        // the second sends the dummy destination and no date; the query mode is then 1.
        RouteSearchState.setDestinationEnabled(false);
        String first = RouteSearchState.buildQuery("hsm", from, null, false, null, 1, true, true).second;
        String second = RouteSearchState.buildQuery("hsm", from, null, false, null, 1, true, true).second;

        assertTrue(first.contains("<ortHstVon>Stuttgart Hauptbahnhof</ortHstVon><idVon>de:8111</idVon>"));
        assertFalse(first.contains("dummy"));
        assertTrue(second.contains("<ortHstNach>dummy</ortHstNach>"));
        assertFalse(second.contains("<datum>"));
        assertEquals(1, RouteSearchState.getQueryMode());
    }

    @Test
    public void pagingContextIsSentWithTheNextConnectionQueryOnly() {
        // The context set here is appended after the options in the next query only; the query
        // after that has no kontext, so a single query uses it up.
        RouteSearchState.setConfigFlag(false);
        RouteSearchState.setSearchContext("ctx-later-17");
        String paged = (String) RouteSearchState.createQuery("<optionen/>").second;
        String plain = (String) RouteSearchState.createQuery("<optionen/>").second;

        assertTrue(paged.contains("<optionen/><kontext>ctx-later-17</kontext>"));
        assertFalse(plain.contains("kontext"));
    }
}
