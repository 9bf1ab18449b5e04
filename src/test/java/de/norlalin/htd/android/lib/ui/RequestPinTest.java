/*
 * Drives the PIN request screen under Robolectric. The terms text must be laid out and open the
 * terms page as a view intent, and both consent boxes are ticked. A malformed number must then
 * raise an error dialog with no PIN recorded, and a well-formed one must lead to the login step
 * with a PIN recorded. The dialog is dismissed between the two submissions so the second one
 * starts with no dialog open.
 */
package de.norlalin.htd.android.lib.ui;

import static de.norlalin.htd.android.lib.TicketingTestSupport.dialogText;
import static de.norlalin.htd.android.lib.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import org.robolectric.RobolectricTestRunner;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TicketingTestSupport;
import de.norlalin.htd.android.lib.login.LoginFragment;
import replacement.PurchaseProcesses;

/** Mobile-operator billing: a PIN by SMS for a valid number; an invalid one is refused. */
@RunWith(RobolectricTestRunner.class)
public class RequestPinTest {

    private TicketingTestSupport app;

    @After
    public void tearDown() throws Exception {
        // app is assigned inside the test, so it can still be null when the test failed before
        // that.
        if (app != null) app.close();
    }

    @Test
    public void pinIsSentForAValidNumberAndTheLoginFollows() throws Exception {
        app = new TicketingTestSupport("01701234572");
        RequestPinFragment request = new RequestPinFragment();
        app.activity.showFragment(request);
        ShadowLooper.idleMainLooper();
        // the terms row says what its box accepts, and its text opens the terms page
        TextView terms = request.getView().findViewById(R.id.htd_frag_request_pin_terms_text);
        assertEquals(app.activity.getString(R.string.lbl_accept_agb), terms.getText().toString());
        // A positive width shows the terms text was laid out, not only set.
        assertTrue(terms.getWidth() > 0);
        terms.performClick();
        // Robolectric records the click's view intent instead of opening a browser;
        // getNextStartedActivity takes it from that record.
        Intent page = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.tickets.example/x/44/de/agb.html", page.getDataString());
        CheckBox tariff = request.getView().findViewById(R.id.htd_frag_request_pin_accept_tariff);
        ((CheckBox) request.getView().findViewById(R.id.htd_frag_request_pin_accept_terms)).setChecked(true);
        tariff.setChecked(true);

        submit(request, "12ab");
        String invalid = app.activity.getString(R.string.pin_code_invalid_number);
        // The dialog may appear only after the request returns, so the test waits first; the
        // assertion then fails with the dialog's text.
        waitFor(() -> dialogText().contains(invalid));
        assertTrue(dialogText(), dialogText().contains(invalid));
        assertNull(PurchaseProcesses.sentPin("12ab"));
        ShadowDialog.getLatestDialog().dismiss();

        submit(request, "01709876543");
        waitFor(() -> app.current() instanceof LoginFragment);
        assertTrue(app.current() instanceof LoginFragment);
        assertNotNull(PurchaseProcesses.sentPin("01709876543"));
    }

    /**
     * Sets the number, clicks send and idles the main looper so the click's posted work has run
     * when the caller checks.
     */
    private static void submit(RequestPinFragment request, String number) {
        ((EditText) request.getView().findViewById(R.id.htd_frag_request_pin_telefonnummer)).setText(number);
        request.getView().findViewById(R.id.htd_frag_request_pin_btn).performClick();
        ShadowLooper.idleMainLooper();
    }
}
