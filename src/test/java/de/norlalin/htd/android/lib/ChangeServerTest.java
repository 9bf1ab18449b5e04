/*
 * Checks under Robolectric that choosing a server in the drawer's server switch moves the portal
 * and registration URLs onto that server, and that turning off request encoding makes the request
 * and reply plain XML. Setup writes a "targetUrl" meta-data entry for the beta server into the
 * app's package info and then starts a fresh host process, so every test begins as a beta build.
 * Teardown starts a fresh process again, so the next test does not inherit the switched server.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.network.HttpRequester;
import de.norlalin.htd.android.lib.network.HttpsRequestHandler;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.Ticket2;

@RunWith(RobolectricTestRunner.class)
public class ChangeServerTest {

    @Before
    public void betaBuild() throws Exception {
        // an app built against the beta server
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The meta-data is written before HtdHost.newProcess below, so the fresh process starts
        // with this value already in place.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putString("targetUrl", "https://beta.tickets.example");
        HtdHost.newProcess();
    }

    @After
    public void tearDown() throws Exception {
        HtdHost.newProcess();
    }

    /** On a test build the drawer offers the server switch: the chosen server is the base of the portal and its pages, and requests may go plain. */
    @Test
    public void chosenServerTakesTheRequests() throws Exception {
        HTDActivity host = HtdHost.start(44, 10);
        HtdHost.clickMenuAction((ListView) host.findViewById(R.id.drawer_list), 18);
        ChangeServerFragment change = (ChangeServerFragment) HtdHost.screen(host);
        ListView servers = change.getView().findViewById(R.id.server_list);
        // Every entry equal to the test server URL is clicked; if none matches, nothing is clicked
        // and the assertions below fail.
        for (int i = 0; i < servers.getAdapter().getCount(); i++) {
            if (servers.getAdapter().getItem(i).equals("https://test.tickets.example")) {
                shadowOf(servers).performItemClick(i);
            }
        }

        // The displayed current server is the chosen base with "/portals/dataportal" appended, not
        // the bare URL picked from the list.
        assertEquals("https://test.tickets.example/portals/dataportal",
                ((TextView) change.getView().findViewById(R.id.current_server)).getText().toString());
        assertTrue(ServerUrls.getRegistrationUrl().startsWith("https://test.tickets.example/x/44/"));

        // the switch for plain requests: the request goes as XML, the reply comes back as XML
        ((CompoundButton) change.getView().findViewById(R.id.turn_off_requests_encoding)).setChecked(true);
        HttpsRequestHandler plain = new HttpsRequestHandler("generic.ListOrganisationProzess", "<search>Waldland</search>", "listOrganisations", null, null, false);
        // The request is built after the switch is checked, so its opening mserviceRequest element
        // shows that plain mode was in effect when the request was built.
        assertTrue(plain.getRequest().startsWith("<mserviceRequest"));
        // The parsed reply fills ProcessDataHandler's organisation list, which is read back below
        // by the sort key of its first entry.
        ProcessDataHandler.processResponse(HttpRequester.postXml(plain), plain);
        assertEquals("Regionalbus Waldland", ((Ticket2) ProcessDataHandler.getOrganisationList().get(0)).getSortKey());
    }
}
