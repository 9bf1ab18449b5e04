/*
 * Drives the ticket purchase wizard under Robolectric: each test opens the purchase screen from
 * the main menu, picks entries step by step through the support helper, and checks which fragment
 * is current and what price the ready screen shows. setUp chooses the account from the test
 * method's name. Fragment changes are posted to the main looper, so each navigation or back press
 * is followed by idling it before the current fragment is checked. Prices arrive later, so tests
 * wait until the price text contains EUR before comparing amounts.
 */
package de.norlalin.htd.android.lib.pauswahl;

import static de.norlalin.htd.android.lib.TicketingTestSupport.dialogText;
import static de.norlalin.htd.android.lib.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import org.robolectric.RobolectricTestRunner;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.PurchasedTicketsFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TicketingTestSupport;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.TicketProperties;
import replacement.PurchaseProcesses;

/** Buying a ticket from the library's main menu against the replacement dataportal. */
@RunWith(RobolectricTestRunner.class)
public class BuyingTest {

    /**
     * Per-test helper giving access to the activity, the account and the pick methods; created in
     * setUp and closed in tearDown.
     */
    private TicketingTestSupport app;

    /**
     * Exposes the running method's name to setUp; JUnit only applies rules held in public fields.
     */
    @Rule
    public TestName test = new TestName();

    /**
     * The account is chosen by substring, so a test whose name loses "NotSignedIn" silently
     * switches to the signed-in account.
     */
    @Before
    public void setUp() throws Exception {
        // signed in, in region 44; the test of region 57 not signed in
        app = test.getMethodName().contains("NotSignedIn") ? new TicketingTestSupport(null, 57) : new TicketingTestSupport("01701234567");
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failing ones included, because JUnit always calls @After methods.
        app.close();
    }

    /**
     * Reads a TextView of the current fragment's view; an id naming another widget type throws
     * ClassCastException, and a missing view throws NullPointerException.
     */
    private String text(int id) {
        return ((TextView) app.current().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void wizardStepsInTheProductsOrderEndInThePriceOfTheSelection() throws Exception {
        // Opens the wizard as the main menu's buy button would; the idle lets the fragment
        // transaction finish before the type check.
        app.activity.navigate(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
        assertTrue(app.current() instanceof ProductSelectionFragment);
        app.pick("24-Stunden-Ticket");
        assertTrue(app.current() instanceof PvSelectionFragment);
        app.pick("Preisstufe 2");
        assertTrue(app.current() instanceof UserSelectionFragment);
        app.pick("Kind");
        assertTrue(app.current() instanceof ProductReadyFragment2);
        // Polls because the price is filled in after the fragment appears; comparing earlier would
        // see no amount.
        waitFor(() -> text(R.id.preis).contains("EUR"));
        // 10,50 EUR for an adult's 24-hour ticket of level 2, 60 % for a child
        assertTrue(text(R.id.preis) + dialogText(), text(R.id.preis).contains("6,30 EUR"));

        // back returns to the previous step
        app.activity.onBackPressed();
        // The back press is also posted, so the looper must run before the fragment check.
        ShadowLooper.idleMainLooper();
        assertTrue(app.current() instanceof UserSelectionFragment);
    }

    @Test
    public void thePriceLevelTheCallerNamesIsTakenAndBackSkipsItsStep() throws Exception {
        // The connector the activity was started with; setting a price level on it lets the wizard
        // skip that step.
        ExternalConnector caller = (ExternalConnector) app.activity.getIntent().getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
        // Looks up the code of the item named "Preisstufe 2" among the config's items of list 0;
        // if no item matches, pv stays unset and the later assertion fails.
        for (Object item : KvpConfig2.getInstance(app.activity).getItems(0)) {
            if (((TicketProperties) item).getName().equals("Preisstufe 2")) caller.setPv(((TicketProperties) item).code);
        }
        // Puts the changed connector into the intent before navigate, so the wizard started next
        // reads the preset price level.
        app.activity.getIntent().putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, caller);
        app.activity.navigate(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
        app.pick("24-Stunden-Ticket");
        // With the level preset, the product pick leads straight to the passenger step; the
        // message shows the actual fragment on failure.
        assertTrue(String.valueOf(app.current()), app.current() instanceof UserSelectionFragment);
        app.activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back skips the preset step and returns to product selection.
        assertTrue(String.valueOf(app.current()), app.current() instanceof ProductSelectionFragment);
    }

    @Test
    public void aProductOfRegion57NotSignedInIsPricedFromItsOwnRows() throws Exception {
        app.activity.navigate(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
        // "NotSignedIn" in this test's name makes setUp use region 57 without a phone number.
        app.pick("Kurzstrecke"); // a product group with one product, Einzelfahrt
        // No price level step appears between product and passenger here.
        app.pick("Erwachsener");
        waitFor(() -> text(R.id.preis).contains("EUR"));
        // region 57's single ride; region 44's costs 2,80 EUR
        assertTrue(text(R.id.preis), text(R.id.preis).contains("2,50 EUR"));
    }

    @Test
    public void monthTicketAsksForItsStartDateBeforeThePrice() throws Exception {
        app.activity.navigate(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
        app.pick("Monatskarte");
        app.pick("Preisstufe 1");
        app.pick("Erwachsener");
        // A month ticket inserts the start date step after the passenger, before the ready screen.
        assertTrue(app.current() instanceof DateTimeInputFragment);
        DatePicker date = app.current().getView().findViewById(R.id.datepick_htd1);
        // DatePicker months count from zero, so month 0 becomes month 01 in the request's vfd
        // element checked below.
        date.updateDate(2027, 0, 1);
        // Confirming the date moves the wizard on to the price screen.
        app.current().getView().findViewById(R.id.dialog_button1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(app.current() instanceof ProductReadyFragment2);
        waitFor(() -> text(R.id.preis).contains("EUR"));
        assertTrue(text(R.id.preis), text(R.id.preis).contains("69,00 EUR"));
        // The second part of the built request pair is the request text; it must carry the chosen
        // day as the validity start, followed by a time.
        assertTrue(FragmentFactory.getSelection().buildRequest().second, FragmentFactory.getSelection().buildRequest().second.contains("<vfd>2027-01-01T"));
    }

    @Test
    public void purchaseIsRefusedWhileUnpaidAndStoredOnceTheTestApprovesThePayment() throws Exception {
        app.activity.navigate(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
        app.pick("Einzelfahrt");
        app.pick("Preisstufe 1");
        app.pick("Erwachsener");
        // Payment methods the region offers for direct payment.
        RecyclerView methods = app.current().getView().findViewById(R.id.direct_payment_list);
        // Waits for both the price and a non-empty payment list, since picking from an unset or
        // empty adapter would find nothing.
        waitFor(() -> text(R.id.preis).contains("EUR") && methods.getAdapter() != null && methods.getAdapter().getItemCount() > 0);
        // mobile-operator billing, one of the region's direct methods
        TicketingTestSupport.pick(methods, app.activity.getString(R.string.lbl_mobile_billing));
        View buy = app.current().getView().findViewById(R.id.btn_Kaufen);

        // First attempt, made while the payment is not yet approved.
        buy.performClick();
        // Waits for a dialog about the payment before checking its wording.
        waitFor(() -> dialogText().contains("Zahlung"));
        // the billing stand-in answers unpaid: the purchase ends in the error dialog, no ticket
        assertTrue(dialogText(), dialogText().contains("Die Zahlung wurde nicht bestätigt"));
        // A refused payment must leave no ticket in the account and no entitlement with barcode in
        // the database.
        assertTrue(app.account.tickets.isEmpty());
        assertEquals(0, DbHandler.getInstance(app.activity).getBerechtigungenWithBarcode().size());

        // Marks the payment of this account's uid as approved, so the next attempt succeeds.
        PurchaseProcesses.approvePaymentForTest(app.account.uid);
        Thread.sleep(1000); // the button drops a second click within one second
        buy.performClick();
        // Success is shown by the switch to the purchased tickets screen.
        waitFor(() -> app.current() instanceof PurchasedTicketsFragment);
        assertTrue(app.current() instanceof PurchasedTicketsFragment);
        // Exactly one ticket in the account and one in the database: the refused attempt left
        // nothing behind.
        assertEquals(1, app.account.tickets.size());
        assertEquals(1, DbHandler.getInstance(app.activity).getBerechtigungenWithBarcode().size());
        // 2,80 EUR is the single ride price of region 44, the signed-in account's region.
        assertTrue(app.account.tickets.values().iterator().next().xml.contains("2,80 EUR"));
    }
}
