/*
 * Opens help, service and operator pages of region 44 after HTDActivity's start-up update and
 * checks each page by the URL its WebView last loaded. It also uses the options menu for the
 * version dialog and for quitting. shownUrl fails the test unless the current screen is
 * WebViewFragment and reads the URL through the WebView's shadow. Drawer rows are picked by their
 * action number through HtdHost.clickMenuAction, and options menu items by their ids.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.norlalin.htd.android.lib.util.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Before
    public void newProcess() throws Exception {
        HtdHost.newProcess();
    }

    private static String shownUrl(HTDActivity host) {
        // HtdHost.screen idles the looper first, so a page opened by the last click is already in
        // place.
        Fragment screen = HtdHost.screen(host);
        assertTrue(screen instanceof WebViewFragment);
        return shadowOf((WebView) screen.getView().findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /** Help pages of the region, the service overview and an operator page open in the web view; the menu tells the version and quits. */
    @Test
    public void helpServiceAndOperatorPagesOpenAndTheMenuShowsVersionAndQuits() throws Exception {
        // Region 44 with start function 7; the row at index 2 of the first list must open the
        // region's agb.html page.
        HTDActivity host = HtdHost.start(44, 7);
        ListView help = HtdHost.screen(host).getView().findViewById(R.id.main_listview);
        shadowOf(help).performItemClick(2);
        // Only the end of the URL is compared, so the scheme and server base may vary.
        assertTrue(shownUrl(host).endsWith("://www.tickets.example/x/44/de/agb.html"));

        ListView drawer = host.findViewById(R.id.drawer_list);
        // The row is found by comparing each row map's action value with 17, not by its position
        // in the list.
        HtdHost.clickMenuAction(drawer, 17);
        ListView services = HtdHost.screen(host).getView().findViewById(R.id.main_listview);
        shadowOf(services).performItemClick(0);
        assertEquals("http://www.operator-four.example/nachtverkehr", shownUrl(host));
        HtdHost.clickMenuAction(drawer, 12);
        assertEquals("http://facebook.com/operator.four", shownUrl(host));

        shadowOf(host).clickMenuItem(R.id.menu_item_VerInfo);
        // The version dialog is only shown after the looper runs, so it is idled before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
        // Passes if the dialog message contains the version name DeviceInfo reports for the host.
        assertTrue(message.getText().toString().contains(DeviceInfo.getInstance(host).getVersionName()));
        shadowOf(host).clickMenuItem(R.id.menu_item_AppBeenden);
        assertTrue(host.isFinishing());
    }
}
