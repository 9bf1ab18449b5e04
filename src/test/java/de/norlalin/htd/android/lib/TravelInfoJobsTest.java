/*
 * Runs the information menu's jobs end to end against the replacement dataportal: route search,
 * place suggestions, departure monitor, price levels, nearest stop, disruptions and line plans.
 * Each test starts an activity in setUp and leaves it in tearDown. The helpers information, pick,
 * rowText and enter drive the screens, while the statically imported screen yields the fragment of
 * a given class and until waits on a condition. Results are read from the lists' adapters and from
 * the static RouteSearchState, which the screens fill as replies come in, so paging is checked by
 * comparing times before and after the later and earlier buttons.
 */
package de.norlalin.htd.android.lib;

import static de.norlalin.htd.android.lib.HtdScreens.click;
import static de.norlalin.htd.android.lib.HtdScreens.clickEntry;
import static de.norlalin.htd.android.lib.HtdScreens.screen;
import static de.norlalin.htd.android.lib.HtdScreens.text;
import static de.norlalin.htd.android.lib.HtdScreens.type;
import static de.norlalin.htd.android.lib.HtdScreens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.norlalin.htd.android.lib.ausk.Connection2;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.hsm.Departure2;
import de.norlalin.htd.android.lib.hsm.HsmResultFragment;
import de.norlalin.htd.android.lib.hsm.HsmStationFragment;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.pauswahl.SelectAreaFragment;
import de.norlalin.htd.android.lib.psa.PsaOverviewFragment;
import de.norlalin.htd.android.lib.psa.PsaParamsFragment;
import de.norlalin.htd.android.lib.vba.RouteSettings;
import de.norlalin.htd.android.lib.vba.VbaConnectionFragment;
import de.norlalin.htd.android.lib.vba.VbaOverviewFragment;
import de.norlalin.htd.android.lib.vba.VbaParamsFragment;
import de.norlalin.htd.android.lib.vba.VbaStartFragment;

/** The library's travel-information jobs, from its information menu, against the replacement dataportal. */
@RunWith(RobolectricTestRunner.class)
public class TravelInfoJobsTest {

    /**
     * The activity under test; the test that rebuilds the screen replaces it with the recreated
     * one, so tearDown leaves whichever is current.
     */
    private HTDActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = HtdScreens.start();
    }

    @After
    public void tearDown() {
        HtdScreens.leave(activity);
    }

    /**
     * Opens the information submenu through the main menu's action at index 5, then taps the entry
     * whose text is the given string resource.
     */
    private void information(int entry) {
        HtdHost.clickMenuAction(screen(activity, MainMenuFragment.class).getView().findViewById(R.id.main_listview), 5);
        clickEntry(screen(activity, MainMenuFragment2.class), R.id.main_listview, activity.getString(entry));
    }

    private static ListView list(Fragment fragment, int id) {
        // The fragment must already have a view, or getView returns null here.
        return fragment.getView().findViewById(id);
    }

    /** Types into a place form and picks the first suggestion the server sends for it. */
    private void pick(Fragment form, String input) {
        type(form, R.id.inputOrt, input);
        ListView suggestions = list(form, R.id.point_listview);
        // The wait needs an adapter, at least one row, and a first row whose text holds the input,
        // so a stale list from an earlier input is not picked.
        until(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() > 0
                && rowText(suggestions, 0).contains(input));
        // Position 0 is the first suggestion; a null view and id 0 suffice for performItemClick.
        suggestions.performItemClick(null, 0, 0);
    }

    private static String rowText(ListView list, int position) {
        StringBuilder sb = new StringBuilder();
        // Builds the row's view fresh from the adapter, with no view to reuse, and gathers all its
        // text, so the check does not depend on which child shows the name.
        collect(list.getAdapter().getView(position, null, list), sb);
        return sb.toString();
    }

    /**
     * Walks the view tree depth first and appends each TextView's text plus a space; a row showing
     * "Nordtal" and "Universität" yields "Nordtal Universität ".
     */
    private static void collect(View view, StringBuilder sb) {
        if (view instanceof android.widget.TextView) {
            sb.append(((android.widget.TextView) view).getText()).append(' ');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private static long minute(Calendar c) {
        // Whole minutes since the epoch, so 125000 ms gives 2; at this grain a departure in the
        // requested minute passes even when the request carries seconds.
        return c.getTimeInMillis() / 60000;
    }

    @Test
    public void routeSearchListsConnectionsAndLaterOnesStartAfterTheLastShown() {
        information(R.string.menu_VBA);
        VbaParamsFragment params = screen(activity, VbaParamsFragment.class);
        click(params, R.id.vba_start_edittext);
        pick(screen(activity, VbaStartFragment.class), "Universität");
        params = screen(activity, VbaParamsFragment.class);
        // The picked place's note carries the stop id the server sent for it; the destination is
        // checked the same way.
        assertEquals("de:1004", RouteSearchState.getFrom().getNote());
        click(params, R.id.vba_destination_edittext);
        pick(screen(activity, RouteSettings.class), "Schulzentrum");
        params = screen(activity, VbaParamsFragment.class);
        assertEquals("de:2002", RouteSearchState.getTo().getNote());
        // The requested time is read before the search, so the first connection can be checked not
        // to depart earlier.
        long requested = minute(RouteSearchState.getDateTime());

        click(params, R.id.vba_suche_button);
        VbaOverviewFragment overview = screen(activity, VbaOverviewFragment.class);
        // The overview fills its list only after the reply is read, so the test waits for a
        // non-empty adapter before it looks at RouteSearchState's connections.
        until(() -> list(overview, R.id.lv_vba_result).getAdapter() != null && list(overview, R.id.lv_vba_result).getAdapter().getCount() > 0);
        Vector<Connection2> shown = RouteSearchState.getConnections();
        assertTrue(minute(shown.firstElement().getDeparture()) >= requested);
        assertEquals("Nordtal Universität", shown.firstElement().getItems().firstElement().getFrom().getFullAddress());
        assertEquals("Talheim Schulzentrum", shown.firstElement().getItems().lastElement().getTo().getFullAddress());

        // the reply is read in the background; the list shows once it is complete
        Object firstPage = list(overview, R.id.lv_vba_result).getAdapter();
        // The later page counts as arrived once the list holds a different adapter object than the
        // first page's, and each later connection must depart after the last one shown before.
        click(overview, R.id.btn_spaeter);
        until(() -> list(overview, R.id.lv_vba_result).getAdapter() != firstPage);
        for (Connection2 later : RouteSearchState.getConnections()) {
            assertTrue(later.getDeparture().after(shown.lastElement().getDeparture()));
        }

        click(overview, R.id.btn_als_favorit);
        // Saving as a favorite must store exactly the favorite RouteSearchState builds from the
        // current search.
        assertTrue(DbHandler.getInstance(activity).hasFavorit(RouteSearchState.buildFavorite()));

        list(overview, R.id.lv_vba_result).performItemClick(null, 0, 0);
        VbaConnectionFragment detail = screen(activity, VbaConnectionFragment.class);
        ListView legs = list(detail, R.id.lv_verbindungen);
        // The first connection's detail screen must show at least three leg rows before the test
        // pages to earlier ones.
        until(() -> legs.getAdapter() != null && legs.getAdapter().getCount() >= 3);
        // the connection before the first shown
        Connection2 first = RouteSearchState.getConnections().firstElement();
        // The earlier page counts as arrived once its first connection departs before the one that
        // was first before the click.
        click(detail, R.id.btn_frueher);
        until(() -> !RouteSearchState.getConnections().isEmpty()
                && RouteSearchState.getConnections().firstElement().getDeparture().before(first.getDeparture()));

        click(detail, R.id.continue_btn);
        screen(activity, SelectAreaFragment.class);
        // The purchase selection's value text at index 11 must carry the start stop id de:1004
        // picked above.
        assertTrue(FragmentFactory.getSelection().valueTexts[11].contains("de:1004"));
    }

    @Test
    public void placeInputSuggestsStopsAndAnEmptyInputAsksNothing() {
        information(R.string.menu_VBA);
        click(screen(activity, VbaParamsFragment.class), R.id.vba_start_edittext);
        VbaStartFragment start = screen(activity, VbaStartFragment.class);
        ListView suggestions = list(start, R.id.point_listview);

        type(start, R.id.inputOrt, "Talheim");
        // Two suggestions for Talheim must arrive before the field is cleared.
        until(() -> suggestions.getAdapter().getCount() == 2);

        type(start, R.id.inputOrt, "");
        HtdScreens.until(() -> true);
        // After the field is cleared, the progress bar must stay hidden and the two earlier
        // suggestions must stay, since an empty input asks nothing; the screen must still be
        // resumed.
        assertEquals(View.GONE, start.getView().findViewById(R.id.point_list_progress).getVisibility());
        assertEquals(2, suggestions.getAdapter().getCount());
        assertTrue(start.isResumed());
    }

    @Test
    public void departureMonitorShowsDeparturesFromTheRequestedTimeOnAndLaterOnes() {
        information(R.string.menu_HSM);
        pick(screen(activity, HsmStationFragment.class), "Marktplatz");
        HsmResultFragment result = screen(activity, HsmResultFragment.class);
        // Read as the time the monitor was asked for; every departure shown must fall in that
        // minute or later.
        long requested = minute(RouteSearchState.getDateTime());
        assertEquals("Nordtal Marktplatz", text(result, R.id.tv_haltestelle));
        until(() -> list(result, R.id.lv_hsm_result).getAdapter() != null && list(result, R.id.lv_hsm_result).getAdapter().getCount() > 0);
        Vector<?> shown = RouteSearchState.getDepartures();
        for (Object d : shown) {
            assertTrue(minute(((Departure2) d).getTime()) >= requested);
        }

        // As with connections, the later page is recognized by a new adapter object, and each of
        // its departures must come after the last one of the first page.
        Object firstPage = list(result, R.id.lv_hsm_result).getAdapter();
        click(result, R.id.btn_spaeter);
        until(() -> list(result, R.id.lv_hsm_result).getAdapter() != firstPage);
        Calendar last = ((Departure2) shown.lastElement()).getTime();
        for (Object d : RouteSearchState.getDepartures()) {
            assertTrue(((Departure2) d).getTime().after(last));
        }
        // The first departure of the later page is kept, so the earlier page can be recognized by
        // starting before it.
        Calendar firstLater = ((Departure2) RouteSearchState.getDepartures().firstElement()).getTime();
        click(result, R.id.btn_frueher);
        until(() -> ((Departure2) RouteSearchState.getDepartures().firstElement()).getTime().before(firstLater));
    }

    /** The price levels of the route from Nordtal to Talheim, searched from the information menu. */
    private PsaOverviewFragment priceLevelsNordtalTalheim() {
        // Start and destination are typed as plain text and searched at once, with no suggestion
        // picked.
        information(R.string.menu_PSA);
        PsaParamsFragment params = screen(activity, PsaParamsFragment.class);
        type(params, R.id.vba_start_edittext, "Nordtal");
        type(params, R.id.vba_destination_edittext, "Talheim");
        click(params, R.id.vba_suche_button);
        return screen(activity, PsaOverviewFragment.class);
    }

    @Test
    public void priceLevelsOfARouteLeadIntoThePurchaseOfTheChosenLevel() {
        // Choosing the row labeled "Preisstufe 2" must put level 2 into the selection, as the tag
        // in value text 11 shows.
        clickEntry(priceLevelsNordtalTalheim(), R.id.lv_vba_result, "Preisstufe 2");
        // the purchase goes on with the first step of the tariff, for the chosen level's route
        screen(activity, SelectAreaFragment.class);
        assertTrue(FragmentFactory.getSelection().valueTexts[11].contains("<preisstufe>2</preisstufe>"));
    }

    @Test
    public void priceLevelsAreAskedAgainForTheRouteWhenTheScreenIsMadeAnewAfterTheProcessEnded() {
        priceLevelsNordtalTalheim();
        // the routes held in memory are gone with the process
        RouteSearchState.getRoutes().clear();
        // With the routes cleared, the recreated overview cannot take them from memory; it must
        // still show the start, and clickEntry must find level 2 again.
        activity = HtdHost.recreate(activity);
        PsaOverviewFragment overview = screen(activity, PsaOverviewFragment.class);
        assertEquals("Nordtal", text(overview, R.id.tv_Start));
        clickEntry(overview, R.id.lv_vba_result, "Preisstufe 2");
    }

    @Test
    public void priceLevelsOpenWithTheEnterKeyOfTheDestination() {
        information(R.string.menu_PSA);
        PsaParamsFragment params = screen(activity, PsaParamsFragment.class);
        // Enter on the empty start asks for nothing; then start and destination are typed and the destination's Enter searches
        enter(params, R.id.vba_start_edittext);
        type(params, R.id.vba_start_edittext, "Nordtal");
        type(params, R.id.vba_destination_edittext, "Talheim");
        // The search must start from the destination's Enter alone, with no tap on the search
        // button.
        enter(params, R.id.vba_destination_edittext);
        clickEntry(screen(activity, PsaOverviewFragment.class), R.id.lv_vba_result, "Preisstufe 2");
        screen(activity, SelectAreaFragment.class);
        assertTrue(FragmentFactory.getSelection().valueTexts[11].contains("<preisstufe>2</preisstufe>"));
    }

    private static void enter(Fragment fragment, int id) {
        // Sends only a key-up ENTER event, with no key-down, to the view with the given id.
        fragment.getView().findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void currentPositionFindsTheNearestStop() {
        // The position is set before the menu opens, so the localize button finds it; these
        // coordinates must resolve to Talheim Bahnhof, as checked below.
        HtdHost.position(activity, 48.7401, 9.3098);

        information(R.string.menu_HSM);
        HsmStationFragment station = screen(activity, HsmStationFragment.class);
        // as in a region whose stop search has a second, empty field for the stop
        station.getView().findViewById(R.id.inputHst).setVisibility(View.VISIBLE);
        click(station, R.id.btnLocalize);

        HsmResultFragment result = screen(activity, HsmResultFragment.class);
        // The stop found from the position becomes the result screen's heading, and departures for
        // it must arrive.
        assertEquals("Talheim Bahnhof", text(result, R.id.tv_haltestelle));
        until(() -> list(result, R.id.lv_hsm_result).getAdapter() != null && list(result, R.id.lv_hsm_result).getAdapter().getCount() > 0);
    }

    @Test
    public void disruptionsAreListedAndShown() throws Exception {
        information(R.string.menu_Stoerungen);
        DisruptionListFragment disruptions = screen(activity, DisruptionListFragment.class);
        ListView entries = list(disruptions, R.id.main_listview);
        // The wait also covers the click listener, because a tap before it is set would do
        // nothing.
        until(() -> entries.getAdapter() != null && entries.getAdapter().getCount() == 1
                && entries.getOnItemClickListener() != null);
        entries.performItemClick(null, 0, 0);
        // The tap on the only disruption must open its web view screen.
        screen(activity, DisruptionWebViewFragment.class);
    }

    @Test
    public void aRefreshThatLeavesNoDisruptionsShowsTheEmptyRowAndATapOnItOpensNothing() throws Exception {
        information(R.string.menu_Stoerungen);
        DisruptionListFragment disruptions = screen(activity, DisruptionListFragment.class);
        ListView entries = list(disruptions, R.id.main_listview);
        until(() -> entries.getAdapter() != null && entries.getAdapter().getCount() == 1
                && entries.getOnItemClickListener() != null && activity.getIdle().isIdleNow());
        // the next download brings no message for the region any more
        DbHandler.getInstance(activity).updateStoerungen(44, new Vector());
        // Storing an empty list for region 44 and then telling the screen the download process has
        // data acts as a refresh that returns nothing; a tap on the remaining row must leave the
        // same fragment on screen.
        disruptions.onDataAvailable("generic.DownloadProzess");
        entries.performItemClick(null, 0, 0);
        assertTrue(HtdScreens.current(activity) == disruptions);
    }

    @Test
    public void linePlansAreListedDownloadedAndOpenedInAViewer() throws Exception {
        // a browser is installed
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.View");
        // An activity with a VIEW filter for text/html is registered with the shadow package
        // manager, so an intent for the downloaded plan can resolve to it.
        IntentFilter html = new IntentFilter(Intent.ACTION_VIEW);
        html.addCategory(Intent.CATEGORY_DEFAULT);
        html.addDataType("text/html");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, html);

        // The information menu is reached here through the navigation button, not through the main
        // menu action.
        activity.navigate(R.id.btn_Auskunft);
        MainMenuFragment2 menu = screen(activity, MainMenuFragment2.class);
        clickEntry(menu, R.id.main_listview, activity.getString(R.string.menu_Linienplaene));

        PlanListFragment plans = screen(activity, PlanListFragment.class);
        ListView entries = list(plans, R.id.main_listview);
        until(() -> entries.getAdapter() != null && entries.getAdapter().getCount() >= 1);
        // Rows are maps; the single row must carry the title liniennetz.
        assertEquals("liniennetz", String.valueOf(((java.util.Map<?, ?>) entries.getAdapter().getItem(0)).get("title")));
        assertEquals(1, entries.getAdapter().getCount());
        entries.performItemClick(null, 0, 0);

        Intent[] viewer = new Intent[1];
        // The one-element array lets the lambda hand out the intent it found; each pass consumes
        // started activities until a VIEW one turns up.
        until(() -> (viewer[0] = startedView()) != null);
        assertEquals("text/html", viewer[0].getType());
        // the viewer gets the downloaded plan from the app's files
        java.io.File plan = new java.io.File(activity.getFilesDir(), viewer[0].getData().getLastPathSegment());
        // The file named by the last path segment of the intent's URI, in the app's files
        // directory, must hold the plan's HTML text.
        assertTrue(new String(java.nio.file.Files.readAllBytes(plan.toPath()), java.nio.charset.StandardCharsets.UTF_8).contains("Liniennetz"));
    }

    /** The next ACTION_VIEW intent the activity started, if any (others are passed over). */
    private Intent startedView() {
        // Each call takes started intents off the shadow's queue; intents that are not VIEW are
        // dropped for good, and null comes back once the queue is empty.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }
}
