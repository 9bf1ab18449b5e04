/*
 * Checks the first screens of the purchase wizard for a signed-in account in region 57. setUp
 * creates the account, sets its orgId under the account's lock and opens the purchase screen, so
 * every test starts at the list of product groups. Tests pick groups, top sellers found near a set
 * position and the YoungTicketPLUS product; assertAdultsPrice finishes a wizard by picking the
 * adult passenger and waiting for the price. The list helper reads the texts of whichever fragment
 * is current, so its assertions depend on the step reached.
 */
package de.norlalin.htd.android.lib.pauswahl;

import static de.norlalin.htd.android.lib.TicketingTestSupport.texts;
import static de.norlalin.htd.android.lib.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.norlalin.htd.android.lib.HtdHost;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TicketingTestSupport;
import de.norlalin.htd.android.lib.UploadEntitlementFragment;
import de.norlalin.htd.android.lib.util.GlobalSettings;

/** Product choice in region 57 (product groups, top sellers nearby, the YoungTicketPLUS gate). */
@RunWith(RobolectricTestRunner.class)
public class ProductChoiceTest {

    private TicketingTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new TicketingTestSupport("01705551001", 57);
        // Written under the account's lock, the same lock the youngTicketPlus test takes for its
        // account change.
        synchronized (app.account) {
            app.account.orgId = 57; // registered in the region: the price requests name none
        }
        // Idling lets the navigation finish, so every test begins at the group list.
        app.activity.navigate(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * Entry texts of the current fragment's main list, joined by the support helper.
     */
    private String list() {
        return texts(app.current().getView().findViewById(R.id.main_listview));
    }

    @Test
    public void aProductGroupListsItsProductsAndAOneProductGroupStartsItsWizard() throws Exception {
        assertTrue(app.current() instanceof TariffSelectFragment);
        assertTrue(list(), list().contains("Zeitkarten"));
        app.pick("Einzel- und Tageskarten");
        assertTrue(app.current() instanceof ProductSelectionFragment);
        // The group lists only its own products: the 24-hour ticket but not the month ticket.
        assertTrue(list(), list().contains("24-Stunden-Ticket") && !list().contains("Monatskarte"));

        // Back returns to the group list, where the one-product group is picked next.
        app.activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        app.pick("Kurzstrecke"); // its one product, Einzelfahrt
        assertAdultsPrice("2,50 EUR");
    }

    /** The passenger step (the region's one price level needs none), then the price. */
    private void assertAdultsPrice(String price) throws Exception {
        // Callers must have reached the passenger step; the message names the actual fragment on
        // failure.
        assertTrue(String.valueOf(app.current()), app.current() instanceof UserSelectionFragment);
        app.pick("Erwachsener");
        // Holding the TextView once lets the wait poll the same view until its price arrives.
        TextView shown = app.current().getView().findViewById(R.id.preis);
        waitFor(() -> shown.getText().toString().contains("EUR"));
        assertTrue(shown.getText().toString(), shown.getText().toString().contains(price));
    }

    @Test
    public void topSellersNearThePositionAreListedAndOneStartsTheWizard() throws Exception {
        // The position is set before any pick, so the top seller lookup searches near it.
        HtdHost.position(app.activity, 49.0069, 8.4037);

        app.pick("Einzel- und Tageskarten");
        app.pick(app.activity.getString(R.string.lbl_Topseller));
        // Waits because the top seller screen appears only after the lookup answers.
        waitFor(() -> app.current() instanceof TopsellerSelectFragment);
        // the replacement finds area 1 of the region at its centre: the area's top seller only
        assertTrue(list(), list().contains("Einzelfahrt Südhafen") && !list().contains("Umland"));
        app.pick("Einzelfahrt Südhafen");
        assertAdultsPrice("2,50 EUR");
    }

    @Test
    public void topSellersOfATariffModelFrom55AreListedOnTheFirstVisit() throws Exception {
        HtdHost.position(app.activity, 49.0069, 8.4037);
        app.pick("Einzel- und Tageskarten");
        // an embedding app with tariff model 5.5, whose tariff version nothing stored yet
        GlobalSettings.getPrefs().edit().putString("TARIF_STRUKTUR_VERSION", "5.5.0").remove("ACTIVE_TM_VERSION").commit();
        app.pick(app.activity.getString(R.string.lbl_Topseller));
        waitFor(() -> app.current() instanceof TopsellerSelectFragment);
        assertTrue(list(), list().contains("Einzelfahrt Südhafen"));
    }

    @Test
    public void youngTicketPlusNeedsAValidProof() throws Exception {
        app.pick("Zeitkarten");
        app.pick("YoungTicketPLUS");
        // Without an accepted proof, the product leads to the proof upload screen instead of the
        // wizard.
        waitFor(() -> app.current() instanceof UploadEntitlementFragment);
        assertTrue(String.valueOf(app.current()), app.current() instanceof UploadEntitlementFragment);

        // Back returns to the product list so the same entry can be picked again.
        app.activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        synchronized (app.account) {
            app.account.data.put("entitlement", "ACTIVE"); // the operator accepted the proof
        }
        // With the entitlement marked active, the same pick now reaches the passenger step.
        app.pick("YoungTicketPLUS");
        waitFor(() -> app.current() instanceof UserSelectionFragment);
        assertTrue(String.valueOf(app.current()), app.current() instanceof UserSelectionFragment);
    }
}
