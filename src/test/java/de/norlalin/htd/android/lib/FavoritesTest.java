/*
 * Drives the ticketing host through TicketingTestSupport and HtdScreens to store favourites,
 * either through the screens or directly via DbHandler, and then reopens, reorders and deletes
 * them from the favourites screen. Each test builds its own TicketingTestSupport from a distinct
 * string, and teardown closes it. Values that appear later are polled with waitFor or
 * HtdScreens.until instead of being read at once. The private helpers pick a place suggestion,
 * open an entry's popup, list the favourite names in display order and read the price field.
 */
package de.norlalin.htd.android.lib;

import static de.norlalin.htd.android.lib.TicketingTestSupport.texts;
import static de.norlalin.htd.android.lib.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.hsm.HsmResultFragment;
import de.norlalin.htd.android.lib.hsm.HsmStationFragment;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.pauswahl.ProductReadyFragment2;
import de.norlalin.htd.android.lib.vba.RouteSettings;
import de.norlalin.htd.android.lib.vba.VbaOverviewFragment;
import de.norlalin.htd.android.lib.vba.VbaParamsFragment;
import de.norlalin.htd.android.lib.vba.VbaStartFragment;

/** A ticket kept as favourite from the price screen opens the wizard pre-filled, at its price; favourites move and are deleted. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Stays null if a test fails before constructing it, which is why teardown checks for null.
     */
    private TicketingTestSupport app;

    @After
    public void tearDown() throws Exception {
        if (app != null) app.close();
    }

    @Test
    public void ticketFavouriteOpensThePriceOfTheSameSelection() throws Exception {
        app = new TicketingTestSupport("01701234570");
        app.activity.navigate(R.id.btn_TicketKauf);
        // Runs queued main-looper work so the ticket screen is showing before the first pick.
        ShadowLooper.idleMainLooper();
        app.pick("Einzelfahrt");
        app.pick("Preisstufe 2");
        app.pick("Erwachsener");
        // The price helper returns "" while there is no price field, so the wait keeps polling
        // instead of failing on null.
        waitFor(() -> price(app).contains("EUR"));
        app.current().getView().findViewById(R.id.btn_als_favorit).performClick();
        // The count comes straight from the database, so it shows that the button stored exactly
        // one record.
        assertEquals(1, DbHandler.getInstance(app.activity).getAllFavoriten().size());

        app.activity.navigate(R.id.btn_Favoriten);
        ShadowLooper.idleMainLooper();
        ListView list = app.current().getView().findViewById(R.id.main_listview);
        assertTrue(app.current() + texts(app.current().getView()), texts(list).contains("Einzelfahrt"));
        // Passes false for a plain click on the entry, while popup below passes true and then
        // reads a dialog.
        TicketingTestSupport.pick(list, "Einzelfahrt", false);
        // Both conditions are needed so the price read below comes from the reopened wizard and
        // not from whatever screen was current before.
        waitFor(() -> app.current() instanceof ProductReadyFragment2 && price(app).contains("EUR"));
        assertTrue(app.current() + TicketingTestSupport.dialogText(), app.current() instanceof ProductReadyFragment2);
        // The message argument prints the actual price if 4,10 EUR is not shown for the saved
        // Einzelfahrt, Preisstufe 2, Erwachsener selection.
        assertTrue(price(app), price(app).contains("4,10 EUR"));
    }

    /** Favourites move up past the one before, down past the one after, and are deleted. */
    @Test
    public void favouritesMoveUpAndDownAndAreDeleted() throws Exception {
        app = new TicketingTestSupport("01701234572");
        DbHandler db = DbHandler.getInstance(app.activity);
        for (String name : new String[] {"Arbeitsweg", "Einkauf", "Ausflug"}) {
            // Stored directly rather than through the screens, so the list starts in insertion
            // order [Arbeitsweg, Einkauf, Ausflug].
            db.storeFavorit(new KvpInfo(44, 1, name, "Einzelfahrt " + name, "1"));
        }
        app.activity.navigate(R.id.btn_Favoriten);
        ShadowLooper.idleMainLooper();
        ListView list = app.current().getView().findViewById(R.id.main_listview);

        // Trace: in [Arbeitsweg, Einkauf, Ausflug], moving Ausflug up swaps it with Einkauf.
        // Moving Arbeitsweg down then swaps it with Ausflug, giving [Ausflug, Arbeitsweg,
        // Einkauf].
        popup(list, "Ausflug", app.activity.getString(R.string.lbl_nach_oben));
        assertEquals("[Arbeitsweg, Ausflug, Einkauf]", order(list));
        popup(list, "Arbeitsweg", app.activity.getString(R.string.lbl_nach_unten));
        assertEquals("[Ausflug, Arbeitsweg, Einkauf]", order(list));
        // Deleting drops the entry from the list and also from the database, which the count of 2
        // below confirms.
        popup(list, "Arbeitsweg", app.activity.getString(R.string.polish_command_delete));
        assertEquals("[Ausflug, Einkauf]", order(list));
        assertEquals(2, db.getAllFavoriten().size());
    }

    /** A route and a stop kept from their searches open those searches again from the favourites. */
    @Test
    public void routeAndStopFavouritesOpenTheirSearches() throws Exception {
        app = new TicketingTestSupport("01705554001");
        HTDActivity activity = app.activity;
        activity.navigate(R.id.btn_Auskunft);
        HtdScreens.clickEntry(HtdScreens.screen(activity, MainMenuFragment2.class), R.id.main_listview, activity.getString(R.string.menu_VBA));
        HtdScreens.click(HtdScreens.screen(activity, VbaParamsFragment.class), R.id.vba_start_edittext);
        place(HtdScreens.screen(activity, VbaStartFragment.class), "Universität");
        HtdScreens.click(HtdScreens.screen(activity, VbaParamsFragment.class), R.id.vba_destination_edittext);
        place(HtdScreens.screen(activity, RouteSettings.class), "Schulzentrum");
        HtdScreens.click(HtdScreens.screen(activity, VbaParamsFragment.class), R.id.vba_suche_button);
        VbaOverviewFragment overview = HtdScreens.screen(activity, VbaOverviewFragment.class);
        // The favourite button is pressed only after the result list has an adapter, that is, once
        // the search has produced results.
        HtdScreens.until(() -> ((ListView) overview.getView().findViewById(R.id.lv_vba_result)).getAdapter() != null);
        HtdScreens.click(overview, R.id.btn_als_favorit);

        activity.navigate(R.id.btn_Auskunft);
        HtdScreens.clickEntry(HtdScreens.screen(activity, MainMenuFragment2.class), R.id.main_listview, activity.getString(R.string.menu_HSM));
        place(HtdScreens.screen(activity, HsmStationFragment.class), "Marktplatz");
        HtdScreens.click(HtdScreens.screen(activity, HsmResultFragment.class), R.id.hsm_fav_button);
        // Clears the shared route search state, so the connections and departures checked later
        // can only come from the favourites reopening their searches.
        RouteSearchState.reset();

        activity.navigate(R.id.btn_Favoriten);
        HtdScreens.screen(activity, FavoritesFragment.class);
        app.pick("Schulzentrum");
        HtdScreens.screen(activity, VbaOverviewFragment.class);
        // The reopened route gives back both ends as full addresses, with "Universität" and
        // "Schulzentrum" prefixed by their places.
        HtdScreens.until(() -> !RouteSearchState.getConnections().isEmpty());
        assertEquals("Nordtal Universität", RouteSearchState.getFrom().getFullAddress());
        assertEquals("Talheim Schulzentrum", RouteSearchState.getTo().getFullAddress());

        activity.navigate(R.id.btn_Favoriten);
        HtdScreens.screen(activity, FavoritesFragment.class);
        app.pick("Marktplatz");
        HsmResultFragment departures = HtdScreens.screen(activity, HsmResultFragment.class);
        // The stop name is checked at once, but departures arrive later and are waited for below.
        assertEquals("Nordtal Marktplatz", HtdScreens.text(departures, R.id.tv_haltestelle));
        HtdScreens.until(() -> !RouteSearchState.getDepartures().isEmpty());
    }

    /** Types the place into the form and picks the first suggestion. */
    private static void place(android.support.v4.app.Fragment form, String input) {
        HtdScreens.type(form, R.id.inputOrt, input);
        ListView suggestions = form.getView().findViewById(R.id.point_listview);
        // Waits until the suggestions contain the typed text, so the click below cannot land on an
        // empty or stale list.
        HtdScreens.until(() -> suggestions.getAdapter() != null && texts(suggestions).contains(input));
        // Always takes position 0, whatever the first suggestion is, with a null view and id 0.
        suggestions.performItemClick(null, 0, 0);
    }

    private static void popup(ListView list, String favourite, String action) {
        // Passing true opens the entry's popup. The action is then picked from the latest dialog,
        // so the popup must be the most recently shown dialog.
        TicketingTestSupport.pick(list, favourite, true);
        TicketingTestSupport.pick((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_list), action);
    }

    /** The favourites' names in the order the list shows them. */
    private static String order(ListView list) {
        List<String> names = new ArrayList<>();
        // Keeps only lines that exactly match one of the three names. Description lines such as
        // "Einzelfahrt Ausflug" do not match and are skipped, so the display order of the names is
        // all that remains.
        for (String line : texts(list).split("\n")) {
            if (line.equals("Arbeitsweg") || line.equals("Einkauf") || line.equals("Ausflug")) names.add(line);
        }
        return names.toString();
    }

    private static String price(TicketingTestSupport app) {
        TextView price = app.current().getView().findViewById(R.id.preis);
        // Returns "" when the current screen has no price field, for example before the wizard
        // shows a price.
        return price == null ? "" : price.getText().toString();
    }
}
