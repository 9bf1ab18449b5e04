/*
 * Checks that notifications carry intents back into the app. The test registers an account, starts
 * the host and finds the posted notification by its text. It then starts a new host with that
 * notification's saved intent. It does this first for new messages from the start-up update, then
 * for a ticket stored directly in the database.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.NotificationHandler;
import de.norlalin.htd.android.lib.util.XmlUtil;
import replacement.Dataportal;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Before
    public void newProcess() throws Exception {
        HtdHost.newProcess();
    }

    /**
     * Looks for a posted notification whose content text equals the given string and returns the
     * intent its content PendingIntent would deliver, so a tap can be simulated by starting an
     * activity with that intent.
     */
    private static Intent tapOn(String text) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        for (Notification n : shown) {
            if (shadowOf(n).getContentText().toString().equals(text)) {
                return shadowOf(n.contentIntent).getSavedIntent();
            }
        }
        // Lists only the count of notifications, so a failure shows whether any were posted at
        // all.
        throw new AssertionError("no notification " + text + " in " + shown.size());
    }

    /** New messages and stored tickets are notified; a tap opens HTDActivity on the messages or tickets screen. */
    @Test
    public void tapOpensMessagesOrTickets() throws Exception {
        // The registration in preferences and the database follows the same pattern as in the
        // message list test, so the start-up update fetches this account's news.
        Dataportal.Account account = Dataportal.account("01700000008", "1357");
        GlobalSettings.getPrefs().edit().putString("REG_MOB", account.mobile).putString("STORED_PIN", "1357").commit();
        DbHandler db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
        db.setConfigItem("uid", account.uid);
        db.setConfigItem("key", account.key);

        HTDActivity host = HtdHost.start(44, 10);
        // The messages notification text is the count followed by the localised word, here "2 "
        // for the account's two news.
        Intent messages = tapOn("2 " + host.getString(R.string.notify_nachrichten));
        assertTrue(HtdHost.screen(HtdHost.start(messages)) instanceof MessageListFragment);

        // A ticket with a barcode and a far-future end of validity is stored straight in the
        // database, bypassing the server, so only the ticket notification logic decides what is
        // shown.
        db.storeBerechtigung(new Ticket2(XmlUtil.parse("<berechtigung><ticketID>T-5</ticketID><nutzerTyp>1</nutzerTyp>"
                + "<barcode>AAAA</barcode><gueltigkeitsEnde>2099-01-01T00:00:00</gueltigkeitsEnde></berechtigung>")));
        // The notification is refreshed by hand because storing the ticket does not post anything
        // here.
        NotificationHandler.getInstance(host).updateTicketNotification("");
        Intent tickets = tapOn(host.getString(R.string.notify_ein_ticket));
        // Extra startWithFragment 2 is the value that opens the purchased tickets screen, as the
        // next assertion confirms.
        assertEquals(2, tickets.getIntExtra("startWithFragment", 0));
        assertTrue(HtdHost.screen(HtdHost.start(tickets)) instanceof PurchasedTicketsFragment);
    }
}
