/*
 * Sends HTDHiddenActivity an ExternalConnector as another app would: the connector goes in as a
 * serializable extra, the activity runs until it finishes, and the connector in its result intent
 * is returned. Each test starts the replacement server, then checks the result code, which is 1 on
 * success and 2 for a wrong PIN here. It also checks what the library stored in its database,
 * preferences and tariff configuration.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class HTDHiddenActivityTest {

    @Before
    public void newProcess() throws Exception {
        // Drops the library's statics so that nothing from an earlier test's application or
        // database leaks into this one.
        HtdHost.newProcess();
    }

    /** Runs one connector command as another app sends it; returns the connector of the result. */
    private static ExternalConnector run(ExternalConnector connector) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HTDHiddenActivity.class);
        intent.putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, connector);
        // The idle loop runs the main looper, where network replies arrive, for at most 30 s until
        // the activity finishes.
        HTDHiddenActivity activity = Robolectric.buildActivity(HTDHiddenActivity.class, intent).setup().get();
        HtdHost.idleUntil(activity::isFinishing);
        return (ExternalConnector) shadowOf(activity).getResultIntent().getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
    }

    /**
     * Only the start function is set; each test adds the fields its command needs.
     */
    private static ExternalConnector command(int function) {
        ExternalConnector connector = new ExternalConnector();
        connector.setStartFunction(function);
        return connector;
    }

    /** Tariff update, storing a bought ticket, favourites and clearing data each finish with their result. */
    @Test
    public void connectorCommandsFinishWithTheirResult() throws Exception {
        ReplacementServer.start();
        ExternalConnector update = command(ExternalConnector.FUNKTION_SYNCHRONISATION);
        // Synchronising region 57 makes it the active region and loads its name from the server.
        update.setInitialKvp(57);
        assertEquals(1, run(update).getResult());
        assertEquals(57, GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1));
        assertEquals("Stadtwerke Südhafen", KvpConfig2.getInstance(RuntimeEnvironment.getApplication()).getKvpName());

        ExternalConnector store = command(ExternalConnector.FUNKTION_TICKET_SPEICHERN);
        // The bought ticket arrives Base64-encoded as an XML purchase response. Once stored, its
        // ticket ID is found among the entitlements that have a barcode.
        store.setTicketkaufResponse(Base64.getEncoder().encodeToString(("<ticketErwerbsProzessResponse><preis>2,80</preis>"
                + "<waehrung>EUR</waehrung><berechtigungen><berechtigung><ticketID>T-9</ticketID><nutzerTyp>1</nutzerTyp>"
                + "<beschreibung>Einzelfahrt</beschreibung><barcode>AAAA</barcode><gueltigkeitsEnde>2099-01-01T00:00:00</gueltigkeitsEnde>"
                + "</berechtigung></berechtigungen></ticketErwerbsProzessResponse>").getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, run(store).getResult());
        DbHandler db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("T-9", db.getBerechtigungenWithBarcode().iterator().next().getTicketId());

        // Stored straight into the database, so the favourites command has exactly one entry to
        // return.
        db.storeFavorit(new KvpInfo(57, 1, "Arbeitsweg", "Einzelfahrt Stadttarif", "1"));
        ExternalConnector favourites = run(command(ExternalConnector.FUNKTION_TICKETFAVORITEN));
        assertEquals(1, favourites.getResult());
        assertEquals(1, favourites.getFavoriten().size());
        ExternalConnector delete = command(ExternalConnector.FUNKTION_FAVORIT_LOESCHEN);
        // The ID is the one the database assigned, read back after storing.
        delete.setFavorit(((KvpInfo) db.getAllFavoriten().iterator().next()).getId());
        assertEquals(1, run(delete).getResult());
        assertEquals(0, db.getAllFavoriten().size());

        // Clearing data removes the tariffs but keeps the active region.
        assertEquals(1, run(command(ExternalConnector.FUNKTION_DATEN_LOESCHEN)).getResult());
        assertEquals(0, DbHandler.getInstance(RuntimeEnvironment.getApplication()).countTarife());
        assertEquals(57, GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1));
    }

    /** Set the user: a wrong PIN fails; the number is signed in with its PIN, and the account's code and key are stored. */
    @Test
    public void setUserSignsTheNumberIn() throws Exception {
        ReplacementServer.start();
        ExternalConnector login = command(ExternalConnector.FUNKTION_LOGIN);
        login.setMsisdn("01701234567");
        login.setPin("9999");
        // The same connector is sent again with the right PIN after the wrong one fails.
        assertEquals(2, run(login).getResult());
        login.setPin("1234");
        assertEquals(1, run(login).getResult());
        DbHandler db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
        // The stored user ID is not the phone number. The region comes from the account, 44, not
        // from an initial region.
        assertNotEquals("01701234567", db.getConfigItem("uid"));
        assertFalse(db.getConfigItem("key").isEmpty());
        assertEquals("44", db.getConfigItem("pkvp"));
    }

    /** Top sellers near a position: those whose area and quality the region's GIS service finds there. */
    @Test
    public void topSellersNearAPositionAreTheOnesOfItsArea() throws Exception {
        ReplacementServer.start();
        ExternalConnector query = command(ExternalConnector.FUNKTION_TOPSELLER_SUCHEN);
        query.setInitialKvp(57);
        query.setGeoCoordinate(new double[] {49.0069, 8.4037});
        ExternalConnector result = run(query);
        assertEquals(1, result.getResult());
        assertEquals(Collections.singletonMap(1, "Einzelfahrt Südhafen"), result.getTopsellers());

        // far from the region: none
        query.setGeoCoordinate(new double[] {53.55, 9.99});
        // The same query with a distant position still succeeds: finding no top sellers gives an
        // empty map, not an error code.
        result = run(query);
        assertEquals(1, result.getResult());
        assertEquals(Collections.emptyMap(), result.getTopsellers());
    }
}
