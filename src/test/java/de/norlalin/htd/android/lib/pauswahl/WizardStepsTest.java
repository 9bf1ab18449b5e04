/*
 * Drives the ticket wizard under Robolectric from the purchase button through each product's steps
 * to the ready screen. It then checks the displayed price and the parts of the request built from
 * the wizard's shared selection. Each step is confirmed with screen(...) before its views are
 * used, because view(...) always searches whichever fragment is current at the time. Clicks are
 * followed by idling the main looper so that posted fragment transactions run. Content that
 * appears later, such as suggestions, carousel pages and prices, is awaited with waitFor or until.
 */
package de.norlalin.htd.android.lib.pauswahl;

import static de.norlalin.htd.android.lib.HtdScreens.clickEntry;
import static de.norlalin.htd.android.lib.HtdScreens.screen;
import static de.norlalin.htd.android.lib.HtdScreens.until;
import static de.norlalin.htd.android.lib.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TicketingTestSupport;
import de.norlalin.htd.android.lib.util.DateUtil;

/** The wizard's steps of region 44's zone and route products, each to the price of its selection. */
@RunWith(RobolectricTestRunner.class)
public class WizardStepsTest {

    /**
     * One app per test, created in setUp and closed in tearDown; every helper below reaches the
     * current fragment and the activity through it.
     */
    private TicketingTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new TicketingTestSupport("01705552001");
        // Each test starts on the ticket purchase screen; idling the main looper lets the
        // navigation's posted transaction finish before the first pick.
        app.activity.navigate(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * Searches the fragment that is current at the moment of the call, so it must only be used
     * once screen(...) has confirmed the expected step; called earlier, it may search the previous
     * step's view.
     */
    private View view(int id) {
        return app.current().getView().findViewById(id);
    }

    /**
     * Clicks and then runs the main looper's pending tasks, so the step change the click posts has
     * happened by the time the method returns.
     */
    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String request() {
        // The request body is the second element of the pair that buildRequest returns, built from
        // the selection FragmentFactory holds for the whole wizard.
        return FragmentFactory.getSelection().buildRequest().second;
    }

    private void assertPrice(String price) throws InterruptedException {
        // Prices are only checked on the ready step. The wait for "EUR" covers a price field that
        // is filled in after the step appears. The failure message joins the shown text and the
        // request, so a wrong price can be traced to its selection.
        assertTrue(app.current() instanceof ProductReadyFragment2);
        TextView shown = (TextView) view(R.id.preis);
        waitFor(() -> shown.getText().toString().contains("EUR"));
        assertTrue(shown.getText() + " " + request(), shown.getText().toString().contains(price));
    }

    @Test
    public void zoneTicketTakesZonesIdentPassengerCountsComfortQualityAndMonth() throws Exception {
        app.pick("Gruppenkarte Zonen");
        screen(app.activity, SelectAreaFragment.class);
        app.pick("Zonen");
        // the area's zones are entered from its word list: start, destination, via
        screen(app.activity, StartZoneSelectionFragment.class);
        app.pick("Nordtal");
        screen(app.activity, EndZoneSelectionFragment.class);
        app.pick("Talheim");
        screen(app.activity, ViaZoneSelectionFragment.class);
        app.pick("Bergdorf");
        // The ident step takes free text; its button id is btn_Weiter, while the passenger-count
        // step below uses btn_weiter.
        screen(app.activity, InputIdentFragment.class);
        ((TextView) view(R.id.inputIdent)).setText("4711");
        click(R.id.btn_Weiter);
        // a group ticket asks for the number of each passenger type
        screen(app.activity, UserCountFragment.class);
        ((SeekBar) view(R.id.sbUserType0)).setProgress(2);
        ((SeekBar) view(R.id.sbUserType1)).setProgress(1);
        // Seek bar progress is a passenger count: bar 0 with progress 2 is expected as user type 1
        // with count 2, and bar 1 with progress 1 as type 2 with count 1, as the users element
        // checked below shows.
        click(R.id.btn_weiter);
        screen(app.activity, SelectComfortFragment.class);
        app.pick("1. Klasse");
        screen(app.activity, QualitySelectionFragment.class);
        app.pick("Premium");
        // a ticket without a start date of its own starts with a month of the list
        screen(app.activity, VfdSelectFragment.class);
        // The month-name map is looked up by the zero-based month as text, so in January the key
        // is "0"; the same name is expected back inside the vfd element.
        String month = (String) DateUtil.getMonthNames(app.activity).get("" + Calendar.getInstance().get(Calendar.MONTH));
        app.pick(month);

        // 2 adults and a child at 60 % of the group ticket's 12,00 EUR
        assertPrice("31,20 EUR");
        // The expected 31,20 traces as 2 × 12,00 + 12,00 × 60 % = 24,00 + 7,20. Each part below is
        // searched for on its own, so element order only matters inside the from, to, zone and
        // ident run, which must be adjacent.
        String request = request();
        for (String part : new String[]{"<ts>1</ts>", "<area>3</area>", "<time>4</time>", "<comf>2</comf>", "<qual>2</qual>",
                "<users><user type=\"1\" count=\"2\"/><user type=\"2\" count=\"1\"/></users>", "<vfd>" + month + "</vfd>",
                "<from>Nordtal</from><to>Talheim</to><zone>Bergdorf</zone><ident>4711</ident>"}) {
            assertTrue(request, request.contains(part));
        }
    }

    @Test
    public void aZoneTypedWithTheEnterKeyIsTakenInItsWordListSpelling() throws Exception {
        app.pick("Gruppenkarte Zonen");
        screen(app.activity, SelectAreaFragment.class);
        app.pick("Zonen");
        screen(app.activity, StartZoneSelectionFragment.class);
        ((TextView) view(R.id.frag_list_edittext)).setText("nordtal");
        // Only the key-down event is sent, and it alone is expected to confirm the field and move
        // on. The stored value must be spelled as in the word list, not in the typed lower case.
        view(R.id.frag_list_edittext).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screen(app.activity, EndZoneSelectionFragment.class);
        assertEquals("Nordtal", FragmentFactory.getSelection().valueTexts[7]);
    }

    /** Types into the place step's field and takes the first suggestion the server sends. */
    private void place(String input) {
        ((TextView) view(R.id.inputOrt)).setText(input);
        ListView suggestions = (ListView) view(R.id.point_listview);
        // Waits for an adapter with at least one row whose first row's texts contain the input, so
        // the click lands neither on an empty list nor on suggestions for an earlier input.
        until(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() > 0
                && TicketingTestSupport.texts(suggestions.getAdapter().getView(0, null, suggestions)).contains(input));
        // Clicks position 0 with no view and id 0, which is the first suggestion.
        suggestions.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void routeTicketTakesPlacesAndAPriceLevelRoute() throws Exception {
        app.pick("Streckenticket");
        // the product's one area (Strecke) is taken without asking; its places are searched for
        screen(app.activity, TimeSelectionFragment.class);
        app.pick("Einzelfahrt");
        screen(app.activity, StartInputFragment.class);
        place("Universität");
        screen(app.activity, ZielInputFragment.class);
        place("Schulzentrum");
        screen(app.activity, StartInputFragment2.class);
        place("Marktplatz");
        // the levels of the route between the places, one route each
        clickEntry(screen(app.activity, PriceLevelFragment.class), R.id.main_listview, "Preisstufe 2");
        screen(app.activity, UserSelectionFragment.class);
        app.pick("Erwachsener");

        // a single ride of the chosen route's level 2
        assertPrice("4,10 EUR");
        String request = request();
        // The first two places are expected with a prefix and '#' before their names, while the
        // via place keeps its bare name.
        assertTrue(request, request.contains("<area>4</area><time>1</time>"));
        assertTrue(request, request.contains("<from>Nordtal#Universität</from><to>Talheim#Schulzentrum</to><zone>Marktplatz</zone>"));
    }

    /** The carousel's pages show the images the dataportal sends (bitmaps), not the placeholder. */
    private static void imagesShown(Fragment carousel) {
        // The isEmpty check is needed because allMatch on an empty stream is true, so without it
        // the wait would end before any page exists. A page counts only once its image view holds
        // a BitmapDrawable rather than another drawable.
        until(() -> !carousel.getChildFragmentManager().getFragments().isEmpty() && carousel.getChildFragmentManager().getFragments()
                .stream().allMatch(page -> page.getView() != null && ((ImageView) page.getView().findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable));
    }

    @Test
    public void regionTicketTakesItsValidityRegionAndRouteFromImageCarousels() throws Exception {
        app.pick("Regionalticket");
        screen(app.activity, StartZoneSelectionFragment.class);
        app.pick("Nordtal");
        screen(app.activity, EndZoneSelectionFragment.class);
        app.pick("Talheim");
        // one page per validity area of the region
        ValidityRegionCarouselFragment regions = screen(app.activity, ValidityRegionCarouselFragment.class);
        // At least two pages are awaited because the test then moves to index 1, the second page;
        // the confirm button takes the page that is shown.
        until(() -> regions.pager.getAdapter() != null && regions.pager.getAdapter().getCount() > 1);
        imagesShown(regions);
        regions.pager.setCurrentItem(1);
        click(R.id.btn_confirm);
        // one page per price level of the route between the zones
        SelectErmittelnCarouselFragment routes = screen(app.activity, SelectErmittelnCarouselFragment.class);
        until(() -> routes.viewPager.getAdapter() != null && routes.viewPager.getAdapter().getCount() > 1);
        imagesShown(routes);
        // Again the second page; choosing it is expected to put price level 2 into the request
        // checked below.
        routes.viewPager.setCurrentItem(1);
        click(R.id.btn_confirm);
        screen(app.activity, UserSelectionFragment.class);
        app.pick("Erwachsener");

        assertPrice("4,10 EUR");
        String request = request();
        // The price level is expected XML-escaped, as text inside another element, whereas the
        // zone comes as a plain element.
        assertTrue(request, request.contains("<zone>Gesamtnetz</zone>") && request.contains("&lt;preisstufe&gt;2&lt;"));
    }
}
