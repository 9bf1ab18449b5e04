/*
 * Runs purchased-ticket flows end to end against the replacement server through
 * TicketingTestSupport. One test buys a ticket through the wizard and cancels it, first with a
 * wrong stored PIN and then with the right one. It then refreshes the list so the local copy
 * matches the server. The other test seeds a barcode-less ticket on the server and uses its
 * long-press popup to save it as a favourite, buy it again and delete it. app.account.tickets is
 * the server's view and is checked after each action.
 */
package de.norlalin.htd.android.lib;

import static de.norlalin.htd.android.lib.TicketingTestSupport.dialogText;
import static de.norlalin.htd.android.lib.TicketingTestSupport.texts;
import static de.norlalin.htd.android.lib.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.pauswahl.VfdSelectFragment;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import replacement.Dataportal;
import replacement.PurchaseProcesses;

/** Purchased tickets: synced from the server, cancelled (storno) only with the right PIN; their long-press actions. */
@RunWith(RobolectricTestRunner.class)
public class PurchasedTicketsTest {

    /**
     * Created in each test with its own mobile number, so accounts on the server do not collide;
     * closed in tearDown.
     */
    private TicketingTestSupport app;

    @After
    public void tearDown() throws Exception {
        // Null when a test failed before creating the support object.
        if (app != null) app.close();
    }

    @Test
    public void aTicketBoughtInTheAppIsCancelledOnlyWithTheRightPin() throws Exception {
        app = new TicketingTestSupport("01701234568");
        // a ticket bought through the app (its security feature runs over several lines)
        app.activity.navigate(R.id.btn_TicketKauf);
        // Navigation is posted to the main looper, so it must be idled before the new fragment can
        // be queried.
        ShadowLooper.idleMainLooper();
        // Each pick chooses one wizard step by its visible text, in order: fare type, price level,
        // then passenger type.
        app.pick("Einzelfahrt");
        app.pick("Preisstufe 1");
        app.pick("Erwachsener");
        RecyclerView methods = app.current().getView().findViewById(R.id.direct_payment_list);
        // The payment methods are loaded asynchronously, so the test waits for a non-empty adapter
        // before picking one.
        waitFor(() -> methods.getAdapter() != null && methods.getAdapter().getItemCount() > 0);
        TicketingTestSupport.pick(methods, app.activity.getString(R.string.lbl_mobile_billing));
        // The server is told to approve the next payment for this account, so the purchase
        // completes instead of waiting for an outside confirmation.
        PurchaseProcesses.approvePaymentForTest(app.account.uid);
        app.current().getView().findViewById(R.id.btn_Kaufen).performClick();
        waitFor(() -> app.current() instanceof PurchasedTicketsFragment);
        // The account has exactly one ticket after the purchase, so the first key is its id.
        String id = app.account.tickets.keySet().iterator().next();
        String title = "Ticket " + id;
        ListView list = (ListView) app.current().getView().findViewById(R.id.main_listview);
        waitFor(() -> texts(list).contains(title));
        assertTrue(texts(list), texts(list).contains(title));

        // a stored PIN that is no longer the account's: the server refuses the storno
        GlobalSettings.getPrefs().edit().putString("STORED_PIN", Dataportal.md5("9999")).commit();
        // The storno is attempted while the stored PIN is the hash of 9999, which is not the
        // account's PIN.
        storno(app, list, title);
        waitFor(() -> dialogText().contains("PIN"));
        assertTrue(dialogText(), dialogText().contains("Die PIN ist falsch."));
        // A refused storno leaves the ticket on the server.
        assertTrue(app.account.tickets.containsKey(id));

        GlobalSettings.getPrefs().edit().putString("STORED_PIN", Dataportal.md5("1234")).commit();
        // The error dialog is dismissed so the next dialogText() call does not read its stale
        // text.
        ShadowDialog.getLatestDialog().dismiss();
        storno(app, list, title);
        // Waits for both the server-side removal and the confirmation toast, because either may
        // come first.
        waitFor(() -> !app.account.tickets.containsKey(id) && ShadowToast.getTextOfLatestToast() != null);
        assertFalse(app.account.tickets.containsKey(id));
        assertEquals(app.activity.getString(R.string.info_ticket_storniert), ShadowToast.getTextOfLatestToast());

        // refreshing the list syncs it with the server: the cancelled ticket is gone
        popup(app, list, title, app.activity.getString(R.string.mi_UpdateList));
        // Waits until the local database holds no barcode tickets, which shows the refresh removed
        // the cancelled one.
        waitFor(() -> DbHandler.getInstance(app.activity).getBerechtigungenWithBarcode().isEmpty());
        assertEquals(0, DbHandler.getInstance(app.activity).getBerechtigungenWithBarcode().size());
    }

    /** A ticket without a barcode: kept as favourite, bought again at its selection's price, deleted here and on the server. */
    @Test
    public void aTicketIsKeptAsFavouriteBoughtAgainAndDeleted() throws Exception {
        app = new TicketingTestSupport("01701234571");
        // An empty barcode element makes this a ticket without a barcode; its selection fields
        // (pv, nutzerTyp, zone and time validity, komfort, qualitaet) feed the buy-again wizard.
        app.account.tickets.put("T-7", new Dataportal.Ticket("T-7", 44, "<berechtigung><ticketID>T-7</ticketID><sekundaerKvp>44</sekundaerKvp>"
                + "<pv>1</pv><nutzerTyp>1</nutzerTyp><gebietsGueltigkeit>1</gebietsGueltigkeit><zeitGueltigkeit>1</zeitGueltigkeit>"
                + "<komfort>1</komfort><qualitaet>1</qualitaet><beschreibung>Einzelfahrt Stadtgebiet</beschreibung><barcode></barcode>"
                + "<gueltigkeitsEnde>2099-01-01T00:00:00</gueltigkeitsEnde></berechtigung>"));
        app.activity.navigate(R.id.btn_GekaufteTickets);
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) app.current().getView().findViewById(R.id.main_listview);
        waitFor(() -> texts(list).contains("Einzelfahrt Stadtgebiet"));

        // This overload always targets the "Einzelfahrt Stadtgebiet" row seeded above.
        popup(app, list, app.activity.getString(R.string.lbl_zu_Favoriten));
        assertEquals(app.activity.getString(R.string.msg_TicketFavoritGespeichert), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DbHandler.getInstance(app.activity).getAllFavoriten().size());

        // buy again: the wizard with the ticket's selection, at the first step it doesn't tell (the month)
        popup(app, list, app.activity.getString(R.string.polish_command_tick_nochmal));
        // Buying again skips the steps the ticket already fixes and stops at the first step its
        // data does not settle.
        waitFor(() -> app.current() instanceof VfdSelectFragment);
        assertTrue(app.current() + TicketingTestSupport.dialogText(), app.current() instanceof VfdSelectFragment);
        // Filter slots 2 and 3 carry value 1, matching the values given in the seeded ticket.
        assertEquals(1, FragmentFactory.getSelection().filterValues[2]);
        assertEquals(1, FragmentFactory.getSelection().filterValues[3]);

        // Returns to the list so the delete is run on a freshly built screen.
        app.activity.navigate(R.id.btn_GekaufteTickets);
        ShadowLooper.idleMainLooper();
        ListView tickets = (ListView) app.current().getView().findViewById(R.id.main_listview);
        // Waits until no dialog text is showing, so the popup about to open is the only one.
        waitFor(() -> TicketingTestSupport.dialogText().isEmpty());
        popup(app, tickets, app.activity.getString(R.string.polish_command_delete));
        // The ticket must also disappear from the server, not only from the list.
        waitFor(() -> !app.account.tickets.containsKey("T-7"));
        assertFalse(app.account.tickets.containsKey("T-7"));
        assertFalse(texts(tickets), texts(tickets).contains("Einzelfahrt Stadtgebiet"));
    }

    /**
     * Opens the popup of the row with the given title and picks the storno action.
     */
    private static void storno(TicketingTestSupport app, ListView list, String ticket) {
        popup(app, list, ticket, app.activity.getString(R.string.polish_command_tick_storno));
    }

    /**
     * Targets the barcode-less ticket of the favourite test by its description.
     */
    private static void popup(TicketingTestSupport app, ListView list, String action) {
        popup(app, list, "Einzelfahrt Stadtgebiet", action);
    }

    /**
     * A true third argument to pick means a long press, which opens the actions popup; the popup
     * is then taken as the latest dialog and the action is picked by its text.
     */
    private static void popup(TicketingTestSupport app, ListView list, String ticket, String action) {
        TicketingTestSupport.pick(list, ticket, true);
        RecyclerView popup = ShadowDialog.getLatestDialog().findViewById(R.id.popup_list);
        TicketingTestSupport.pick(popup, action);
        // Lets the action's posted work run before the caller checks its result.
        ShadowLooper.idleMainLooper();
    }
}
