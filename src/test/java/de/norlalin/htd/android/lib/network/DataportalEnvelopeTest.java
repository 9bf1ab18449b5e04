/*
 * Sends requests through HttpsRequestHandler and HttpRequester to the replacement dataportal and
 * passes each reply to ProcessDataHandler, which holds the parsed results and the error state the
 * tests read back. One test uses the base64 body with non-ASCII text, one the body encrypted with
 * credentials from the database, and one a reply with no body at all.
 */
package de.norlalin.htd.android.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.HtdHost;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.Ticket2;
import replacement.Dataportal;
import replacement.ReplacementServer;

/** The app's envelope and both body encodings, sent to the replacement dataportal and read back. */
@RunWith(RobolectricTestRunner.class)
public class DataportalEnvelopeTest {

    @Before
    public void setUp() throws Exception {
        // Each test begins from a fresh process state with the replacement server running.
        HtdHost.newProcess();
        ReplacementServer.start();
    }

    private static void post(String process, String content, String tag, String pin) {
        // Builds a request with the given process, content, tag and pin, with null and false for
        // the other arguments, then posts it and hands the raw response to processResponse
        // together with the request it answers.
        HttpsRequestHandler request = new HttpsRequestHandler(process, content, tag, null, pin, false);
        ProcessDataHandler.processResponse(HttpRequester.postXml(request), request);
    }

    @Test
    public void base64RequestAndReplyKeepNonAsciiText() {
        post("generic.ListOrganisationProzess", "<search>Südhafen</search>", "listOrganisations", null);

        // An empty error message means the reply was read; the single match must keep the "ü" of
        // Südhafen on the way out and back.
        assertEquals("", ProcessDataHandler.consumeErrorMessage());
        assertEquals(1, ProcessDataHandler.getOrganisationList().size());
        assertEquals("Stadtwerke Südhafen", ((Ticket2) ProcessDataHandler.getOrganisationList().get(0)).getSortKey());
    }

    @Test
    public void encryptedRequestIsReadWithTheSessionKeyAndAnsweredEncrypted() {
        Dataportal.Account account = Dataportal.account("01700000001", "1234");
        // The ticket the server holds for this account; its description must turn up in the local
        // store after the sync.
        account.tickets.put("T-1", new Dataportal.Ticket("T-1", 44, "<berechtigung><ticketID>T-1</ticketID><nutzerTyp>1</nutzerTyp>"
                + "<beschreibung>Einzelfahrt Stadtgebiet</beschreibung><barcode>AAAA</barcode>"
                + "<gueltigkeitsBeginn>2026-12-14T08:00:00</gueltigkeitsBeginn><gueltigkeitsEnde>2099-12-14T08:00:00</gueltigkeitsEnde></berechtigung>"));
        DbHandler db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
        // uid and key are stored as config items and then loaded by EncryptionManager, so the next
        // request is encrypted with this account's session.
        db.setConfigItem("uid", account.uid);
        db.setConfigItem("key", account.key);
        EncryptionManager.getInstance().loadCredentials();

        // The pin 1234 is the one the account was created with.
        post("generic.SyncTicketStoreProzess", "<syncStore/><ticketsynchronization><gettickets/></ticketsynchronization>", null, "1234");

        assertEquals("", ProcessDataHandler.consumeErrorMessage());
        assertEquals("Einzelfahrt Stadtgebiet", db.getBerechtigungenWithBarcode().iterator().next().getBeschreibung());

        // a uid the server never handed out has no session
        db.setConfigItem("uid", "99999999");
        // After the unknown uid is loaded, the same sync must fail with pending error code 10.
        EncryptionManager.getInstance().loadCredentials();
        post("generic.SyncTicketStoreProzess", "<syncStore/><ticketsynchronization><gettickets/></ticketsynchronization>", null, "1234");
        assertEquals(10, ProcessDataHandler.consumePendingError().getCode());
    }

    @Test
    public void aReplyWithoutBodyIsAnErrorAndNotAskedAgain() {
        AtomicInteger asked = new AtomicInteger();
        // The dataportal route is swapped for one that counts requests and answers 204 with an
        // empty body.
        ReplacementServer.route("*", "/portals/dataportal", request -> {
            asked.incrementAndGet();
            return new ReplacementServer.Reply(204, "text/plain", new byte[0]);
        });
        try {
            post("generic.ListOrganisationProzess", "<search>Südhafen</search>", "listOrganisations", null);
        } finally {
            // The normal dataportal route is put back in finally, so a failing post cannot leave
            // the empty-reply handler in place for later requests.
            ReplacementServer.route("*", "/portals/dataportal", new Dataportal());
        }
        // Exactly one request means the empty reply was not retried, and an error message must be
        // set.
        assertEquals(1, asked.get());
        assertTrue(ProcessDataHandler.consumeErrorMessage().length() > 0);
    }
}
