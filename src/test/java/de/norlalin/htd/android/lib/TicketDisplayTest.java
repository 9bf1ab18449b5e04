/*
 * Shows a purchased ticket in its detail screen and checks the rendered HTML and the window
 * brightness. showTicket seeds a ticket on the server, opens it from the purchased tickets list
 * and waits until the web view has been filled. The tests check the filled-in ticket fields, the
 * brightness while shown and after leaving, and the control notice on a tap. They also cover the
 * red, stopped counter when the time server finds the clock off, and a short security feature.
 */
package de.norlalin.htd.android.lib;

import static de.norlalin.htd.android.lib.TicketingTestSupport.dialogText;
import static de.norlalin.htd.android.lib.TicketingTestSupport.texts;
import static de.norlalin.htd.android.lib.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import replacement.Dataportal;
import replacement.TimeServer;

/** A purchased ticket shown in the region's template, with the screen at full brightness meanwhile and the control notice on a tap. */
@RunWith(RobolectricTestRunner.class)
public class TicketDisplayTest {

    /**
     * Created per test; tearDown closes it and resets the time server offset.
     */
    private TicketingTestSupport app;

    @After
    public void tearDown() throws Exception {
        // The offset is static, so without this reset a later test would see a clock ten minutes
        // off.
        TimeServer.setOffsetForTest(0);
        if (app != null) app.close();
    }

    @Test
    public void ticketIsShownInTheDownloadedTemplateAtFullBrightnessUntilLeft() throws Exception {
        app = new TicketingTestSupport("01701234569");
        // A system brightness of 120 gives a known value to compare against after the ticket
        // screen is left.
        Settings.System.putInt(app.activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        WebView web = showTicket();
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // price, barcode, ticket number and control code of the ticket filled in
        assertTrue(html, html.contains("10,50 EUR"));
        // The barcode from the ticket data is embedded in the page as a PNG data URI.
        assertTrue(html, html.contains("data:image/png;base64,QkFSQ09ERQ=="));
        // The ticket number is followed by the first line of the security feature.
        assertTrue(html, html.contains("T-5 4711"));
        // While the ticket is shown, the window brightness is forced to the maximum of 1.
        assertEquals(1f, app.activity.getWindow().getAttributes().screenBrightness, 0f);

        // a tap on the ticket shows the control notice with its code of at least 16 digits
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // A down and an up 10 ms apart at the same point count as a tap.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 20, 20, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(dialogText(), dialogText().contains(app.activity.getString(R.string.title_kontroll_hinweis)));
        // The regular expression uses (?s) so it matches across line breaks, needing a run of at
        // least 16 digits anywhere in the dialog.
        assertTrue(dialogText(), dialogText().matches("(?s).*\\d{16,}.*"));
        ShadowDialog.getLatestDialog().dismiss();

        app.activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back leaves the ticket detail and returns to the purchased tickets list, where the
        // system brightness applies again: 120 / 255 is about 0.47.
        assertTrue(app.current() instanceof PurchasedTicketsFragment);
        // back to the system's brightness (120 of 255)
        assertEquals(120 / 255f, app.activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /**
     * With the device's automatic time off, the time server is asked: a clock it finds ten minutes
     * off shows the ticket's counter in red, standing at 00:00 (in time it counts from the purchase).
     */
    @Test
    public void clockFoundOffByTheTimeServerShowsTheCounterRedAndStill() throws Exception {
        app = new TicketingTestSupport("01705554002");
        // Automatic time is set to 0 so the ticket screen asks the time server instead of trusting
        // the device clock.
        Settings.System.putInt(app.activity.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        // 10 × 60000 ms is a ten-minute offset.
        TimeServer.setOffsetForTest(10 * 60000L);
        showTicket();
        // Lets the time server query and the counter update finish before the counter is read.
        HtdHost.settle();
        TextView counter = app.current().getView().findViewById(R.id.tv_count_down);
        assertEquals("00:00", counter.getText().toString());
        // 0xFFFF0000 is opaque red in ARGB.
        assertEquals(0xFFFF0000, counter.getCurrentTextColor());
    }

    /** A barcode ticket whose security feature holds fewer than four lines is shown all the same. */
    @Test
    public void ticketWithAShortSecurityFeatureIsShown() throws Exception {
        app = new TicketingTestSupport("01705554004");
        // The security feature has two lines instead of the usual four.
        String html = shadowOf(showTicket("4711\nKM_DPA")).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("10,50 EUR"));
    }

    private WebView showTicket() throws Exception {
        // A four-line security feature; its first line shows up next to the ticket number in the
        // HTML.
        return showTicket("4711\nKM_DPA\nHTD T-5\nSIG");
    }

    /** A ticket bought a minute ago, valid for a day, opened from the purchased tickets: its web view once filled. */
    private WebView showTicket(String security) throws Exception {
        // Validity times are written in the local time zone without a zone suffix, in the form the
        // ticket XML carries.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long now = System.currentTimeMillis();
        // Validity starts 60000 ms before now and ends 86400000 ms, one day, after it, so the
        // ticket is valid at any time during the test.
        app.account.tickets.put("T-5", new Dataportal.Ticket("T-5", 44, "<berechtigung><ticketID>T-5</ticketID><sekundaerKvp>44</sekundaerKvp><pv>1</pv><zeitGueltigkeit>2</zeitGueltigkeit>"
                + "<nutzerTyp>1</nutzerTyp><sicherheitsMerkmal>" + security + "</sicherheitsMerkmal>"
                + "<beschreibung>24-Stunden-Ticket Gesamtnetz</beschreibung><barcode>QkFSQ09ERQ==</barcode>"
                + "<formattedPreis>10,50 EUR</formattedPreis>"
                + "<gueltigkeitsBeginn>" + f.format(new Date(now - 60000L)) + "</gueltigkeitsBeginn>"
                + "<gueltigkeitsEnde>" + f.format(new Date(now + 86400000L)) + "</gueltigkeitsEnde></berechtigung>"));
        app.activity.navigate(R.id.btn_GekaufteTickets);
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) app.current().getView().findViewById(R.id.main_listview);
        waitFor(() -> texts(list).contains("24-Stunden-Ticket Gesamtnetz"));

        // A plain click (false), unlike the long press used for popups, opens the ticket detail.
        TicketingTestSupport.pick(list, "24-Stunden-Ticket Gesamtnetz", false);
        assertTrue(app.current() instanceof TicketDetailFragment);
        WebView web = app.current().getView().findViewById(R.id.webView1);
        ShadowWebView shadow = shadowOf(web);
        // The HTML is loaded asynchronously, so the test waits for the first loadDataWithBaseURL
        // before returning the view.
        waitFor(() -> shadow.getLastLoadDataWithBaseURL() != null);
        return web;
    }
}
