/*
 * Covers each payment path of the purchase other than mobile billing, plus PayPal added in the
 * payment settings, against the replacement dataportal. Most tests build the price screen with
 * chosen stored methods, wait for the preselected method and expect one refusal while unpaid.
 * After approving they expect the ticket. Card paths follow the payment web page by hand, and
 * unsigned paths go through the payment chooser and the mobile-number check. Approval switches in
 * PurchaseProcesses and AccountProcesses are static, so a switch that stays on carries over to
 * later tests.
 */
package de.norlalin.htd.android.lib.pauswahl;

import static de.norlalin.htd.android.lib.TicketingTestSupport.dialogText;
import static de.norlalin.htd.android.lib.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.models.PayPalAccountNonce;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.norlalin.htd.android.lib.CreditCardPurchaseFragment;
import de.norlalin.htd.android.lib.HtdScreens;
import de.norlalin.htd.android.lib.PaymentWebViewFragment;
import de.norlalin.htd.android.lib.PurchasedTicketsFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.HtdHost;
import de.norlalin.htd.android.lib.TicketingTestSupport;
import de.norlalin.htd.android.lib.logpay.payment.CcDirectPaymentFragment;
import de.norlalin.htd.android.lib.logpay.payment.CheckMobileNumberFragment;
import de.norlalin.htd.android.lib.logpay.payment.PaymentOptionsFragment;
import de.norlalin.htd.android.lib.logpay.payment.paypal.PayPalVaultConfirmFragment;
import de.norlalin.htd.android.lib.logpay.settings.AddPaymentFragment;
import de.norlalin.htd.android.lib.logpay.settings.PaymentMethodsFragment;
import de.norlalin.htd.android.lib.logpay.settings.SettingsFragment;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.ui.RequestPinFragment;
import replacement.AccountProcesses;
import replacement.Dataportal;
import replacement.PurchaseProcesses;

/**
 * The purchase's payment paths other than mobile billing (BuyingTest): each is refused while the
 * billing stand-in answers unpaid and stores the ticket once the test approves the payment; and
 * PayPal added as a payment method, likewise.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentPathsTest {

    private TicketingTestSupport app;

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** Signs in (unless the number is null) with these stored payment methods and opens the price of a single ticket. */
    private View priceScreen(String mobile, String methods) throws Exception {
        app = new TicketingTestSupport(mobile);
        // Only a signed-in harness gets stored methods; they are put in before navigating, so the
        // price screen loads with them.
        if (mobile != null) app.account.data.put("methods", methods);
        app.activity.navigate(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
        app.pick("Einzelfahrt");
        app.pick("Preisstufe 1");
        app.pick("Erwachsener");
        View screen = app.current().getView();
        RecyclerView direct = screen.findViewById(R.id.direct_payment_list);
        // Waits for both the price and a non-empty direct payment list, since picks and the
        // preselection depend on both.
        waitFor(() -> ((TextView) screen.findViewById(R.id.preis)).getText().toString().contains("EUR")
                && direct.getAdapter() != null && direct.getAdapter().getItemCount() > 0);
        return screen;
    }

    /** The buy button, once the account's first method is preselected for it. */
    private View buyButton(View screen, int method) throws Exception {
        TextView selected = screen.findViewById(R.id.selected_pm_name);
        // The method is a string resource id; waitFor then assertTrue makes a timeout still fail
        // with the text actually shown.
        waitFor(() -> selected.getText().toString().contains(app.activity.getString(method)));
        assertTrue(selected.getText().toString(), selected.getText().toString().contains(app.activity.getString(method)));
        return screen.findViewById(R.id.btn_Kaufen);
    }

    private void buyAndExpectRefusal(View buy) throws Exception {
        buy.performClick();
        waitFor(() -> dialogText().contains("Zahlung"));
        assertTrue(dialogText(), dialogText().contains("Die Zahlung wurde nicht bestätigt"));
        assertTrue(app.account.tickets.isEmpty());
        // The refusal dialog is dismissed so the next click reaches the screen and not the dialog.
        ShadowDialog.getLatestDialog().dismiss();
        Thread.sleep(1000); // the button drops a second click within one second
    }

    private void expectStoredTicket() throws Exception {
        waitFor(() -> app.current() instanceof PurchasedTicketsFragment);
        assertTrue(String.valueOf(app.current()), app.current() instanceof PurchasedTicketsFragment);
        assertEquals(1, app.account.tickets.size());
    }

    @Test
    public void logpayMethodOfTheAccountIsChargedOnlyOnceApproved() throws Exception {
        // "POSTDD" is the account's stored method code, and the screen must preselect it under the
        // label of lbl_bez_lev.
        View buy = buyButton(priceScreen("01705553001", "POSTDD"), R.string.lbl_bez_lev);
        buyAndExpectRefusal(buy);

        PurchaseProcesses.approvePaymentForTest(app.account.uid);
        buy.performClick();
        expectStoredTicket();
    }

    @Test
    public void paypalCheckoutNonceIsChargedOnlyOnceApproved() throws Exception {
        View buy = buyButton(priceScreen("01705553002", "PAYPAL_USER_EXPRESS"), R.string.lbl_paypal);
        // the buyer approves in PayPal, but the billing service does not take the nonce
        PayPal.setApprovalForTest(new PayPalAccountNonce("nonce-5553002", "buyer@example.org"));
        buyAndExpectRefusal(buy);

        // The second attempt brings a fresh nonce, and checkout approval is keyed by that nonce,
        // not by the uid as in the other paths.
        PayPal.setApprovalForTest(new PayPalAccountNonce("nonce-5553002b", "buyer@example.org"));
        PurchaseProcesses.approvePaymentForTest("nonce-5553002b");
        buy.performClick();
        expectStoredTicket();
    }

    @Test
    public void paypalBillingAgreementIsChargedOnlyOnceApproved() throws Exception {
        // the stored agreement is charged without a PayPal approval, with the device data only
        View buy = buyButton(priceScreen("01705553005", "PAYPAL_BILLING_AGREEMENT"), R.string.lbl_paypal);
        buyAndExpectRefusal(buy);

        PurchaseProcesses.approvePaymentForTest(app.account.uid);
        buy.performClick();
        expectStoredTicket();
    }

    @Test
    public void directCardPaymentFailsOnTheCardPageUntilApproved() throws Exception {
        // With no stored methods, nothing is preselected and the card is chosen from the direct
        // list instead.
        View screen = priceScreen("01705553003", "");
        // The personal data goes into the account before the card form opens, since the form is
        // filled from the account's data.
        app.account.data.put("salutation", "BF_ANREDE_FRAU");
        app.account.data.put("firstName", "Erika");
        app.account.data.put("name", "Muster");
        app.account.data.put("birthDate", "1985-03-02");
        app.account.data.put("email", "erika@example.org");
        TicketingTestSupport.pick((RecyclerView) screen.findViewById(R.id.direct_payment_list),
                app.activity.getString(R.string.lbl_bez_kk));
        waitFor(() -> app.current() instanceof CcDirectPaymentFragment);
        CcDirectPaymentFragment form = (CcDirectPaymentFragment) app.current();
        ((android.widget.CheckBox) form.getView().findViewById(R.id.agb_accept_terms)).setChecked(true);
        ((android.widget.CheckBox) form.getView().findViewById(R.id.accept_tariff)).setChecked(true);

        // The returned name is the last path segment of the page the card flow lands on; on
        // failure the form stays the current screen.
        assertEquals("CCDPFail.html", payOnTheCardPage(form));
        assertTrue(app.current() == form);
        assertTrue(app.account.tickets.isEmpty());

        PurchaseProcesses.approvePaymentForTest(app.account.uid);
        // The same form is submitted again once the account is approved, and this time the card
        // page leads to the success page.
        assertEquals("CCDPSuccess.html", payOnTheCardPage(form));
        expectStoredTicket();
    }

    @Test
    public void paypalIsAddedAsPaymentMethodOnlyOnceApproved() throws Exception {
        // The account holds one method, "PREPAY*", so the method list below is expected to show
        // exactly one entry.
        app = new TicketingTestSupport("01705553004");
        app.account.data.put("methods", "PREPAY*");
        app.activity.navigate(R.id.btn_Konto);
        HtdScreens.clickEntry(HtdScreens.screen(app.activity, SettingsFragment.class), R.id.main_listview,
                app.activity.getString(R.string.item_payment_methods));
        PayPalVaultConfirmFragment confirm = addPayPal(1);

        // express checkout (the switch off): the billing stand-in refuses, the screen stays
        HtdScreens.click(confirm, R.id.btn_add);
        // Settles pending work before checking that the refused add left both the screen and the
        // stored methods unchanged.
        HtdHost.settle();
        assertTrue(app.current() == confirm);
        assertEquals("PREPAY*", app.account.data.get("methods"));

        // Turning approval on is paired with the finally below, so the static switch is reset even
        // if an assertion fails.
        AccountProcesses.approvePaymentsForTest(true);
        try {
            HtdScreens.click(confirm, R.id.btn_add);
            HtdScreens.until(() -> app.current() != confirm);
            // An added method is appended to the stored string after a colon.
            assertTrue(app.account.data.get("methods"), app.account.data.get("methods").endsWith(":PAYPAL_USER_EXPRESS"));
            // a billing agreement (the switch on) is approved in PayPal first
            PayPalVaultConfirmFragment vault = addPayPal(2);
            ((android.widget.CompoundButton) vault.getView().findViewById(R.id.switch_vault)).setChecked(true);
            PayPal.setApprovalForTest(new PayPalAccountNonce("nonce-5553004", "buyer@example.org"));
            HtdScreens.click(vault, R.id.btn_add);
            HtdScreens.until(() -> app.current() != vault);
        } finally {
            // Resetting here keeps later tests answered unpaid, as they expect.
            AccountProcesses.approvePaymentsForTest(false);
        }
        // The billing agreement was added second, after the express method, which is why
        // addPayPal(2) waited for two entries first.
        assertTrue(app.account.data.get("methods"), app.account.data.get("methods").endsWith(":PAYPAL_BILLING_AGREEMENT"));
    }

    /** Picks the direct method on the price screen, enters the number it asks for and waits for the screen that follows. */
    private <T extends Fragment> T checkout(int method, String number, Class<T> next) throws Exception {
        // The price screen is looked up afresh, because other screens may have been shown since it
        // was last used.
        RecyclerView direct = HtdScreens.screen(app.activity, ProductReadyFragment2.class).getView().findViewById(R.id.direct_payment_list);
        waitFor(() -> direct.getAdapter() != null && direct.getAdapter().getItemCount() > 0);
        TicketingTestSupport.pick(direct, app.activity.getString(method));
        // Picking a direct method while not signed in leads to the number check, which the number
        // helper completes.
        return number(number, next);
    }

    /** Enters the number on the number check shown and waits for the screen that follows. */
    private <T extends Fragment> T number(String number, Class<T> next) {
        CheckMobileNumberFragment check = HtdScreens.screen(app.activity, CheckMobileNumberFragment.class);
        HtdScreens.type(check, R.id.htd_frag_request_pin_telefonnummer, number);
        HtdScreens.click(check, R.id.htd_frag_request_pin_btn);
        // The class of the next screen decides the expected branch: PIN request for a new number,
        // login for a known one, or the card form.
        return HtdScreens.screen(app.activity, next);
    }

    @Test
    public void mobileBillingForANewNumberRequestsItsPinAndTheNextCheckoutSignsItIn() throws Exception {
        // With a null number the harness is not signed in and no methods are stored.
        priceScreen(null, null);
        // not signed in, a number without an account: the PIN request by SMS, which makes the account
        requestPin(checkout(R.string.lbl_mobile_billing, "01705559601", RequestPinFragment.class));
        // The PIN request created the server account; it is held so approval and the ticket count
        // can use it later.
        Dataportal.Account account = Dataportal.accountByMobile("01705559601");

        // the next checkout by that number finds the account: the login with the PIN of the SMS
        app.activity.onBackPressed();
        // The same number now finds its account, so the number check leads to the login instead of
        // a new PIN request.
        LoginFragment login = checkout(R.string.lbl_mobile_billing, "01705559601", LoginFragment.class);
        // sentPin returns the PIN the replacement recorded as sent by SMS for this number.
        HtdScreens.type(login, R.id.inputPin, PurchaseProcesses.sentPin("01705559601"));
        HtdScreens.click(login, R.id.btn_login);
        // signed in, back on the price screen: mobile billing charges the account once approved
        View screen = HtdScreens.screen(app.activity, ProductReadyFragment2.class).getView();
        RecyclerView direct = screen.findViewById(R.id.direct_payment_list);
        waitFor(() -> direct.getAdapter() != null && direct.getAdapter().getItemCount() > 0);
        TicketingTestSupport.pick(direct, app.activity.getString(R.string.lbl_mobile_billing));
        // Approval is set before the click, because the charge happens during this one purchase.
        PurchaseProcesses.approvePaymentForTest(account.uid);
        screen.findViewById(R.id.btn_Kaufen).performClick();
        // Mobile billing asks for the PIN again in a dialog before charging.
        HtdScreens.pinDialog(PurchaseProcesses.sentPin("01705559601"));
        waitFor(() -> app.current() instanceof PurchasedTicketsFragment);
        assertEquals(1, account.tickets.size());
    }

    @Test
    public void aCardPaymentForANewNumberOpensTheCardFormAndTheNextCheckoutFindsItsAccount() throws Exception {
        priceScreen(null, null);
        // not signed in, a number without an account: the card form, filled in by the new customer
        CcDirectPaymentFragment form = checkout(R.string.lbl_bez_kk, "01705559602", CcDirectPaymentFragment.class);
        ((Spinner) form.getView().findViewById(R.id.spinner_anrede)).setSelection(2);
        HtdScreens.type(form, R.id.edit_firstname, "Erika");
        HtdScreens.type(form, R.id.edit_lastname, "Muster");
        HtdScreens.click(form, R.id.edit_birth_date);
        HtdScreens.dateDialog(1985, 2, 2);
        HtdScreens.type(form, R.id.edit_email, "erika@example.org");
        ((CheckBox) form.getView().findViewById(R.id.agb_accept_terms)).setChecked(true);
        ((CheckBox) form.getView().findViewById(R.id.accept_tariff)).setChecked(true);
        // the checkout makes the account; the card page fails while unpaid
        assertEquals("CCDPFail.html", payOnTheCardPage(form));
        // The account exists after the card checkout but holds no ticket, since the card page
        // failed.
        assertTrue(Dataportal.accountByMobile("01705559602").tickets.isEmpty());

        // the next checkout by that number finds the account: the login
        app.activity.onBackPressed();
        // The result is unused; waiting for the login screen is itself the check.
        checkout(R.string.lbl_bez_kk, "01705559602", LoginFragment.class);
    }

    @Test
    public void notSignedInInRegion57ThePaymentChooserOpensAndEachChoiceLeadsOn() throws Exception {
        // Region 57 without sign-in, the same setup that BuyingTest chooses by method name.
        app = new TicketingTestSupport(null, 57);
        app.activity.navigate(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
        app.pick("Kurzstrecke");
        app.pick("Erwachsener");
        TextView price = app.current().getView().findViewById(R.id.preis);
        waitFor(() -> price.getText().toString().contains("EUR"));
        // the tariff allows mobile billing and the card up to limits above the price: the chooser, not the login
        choose(R.string.btn_login, LoginFragment.class);
        // The card choice opens the full card purchase form, where the number and the card data
        // are typed.
        CreditCardPurchaseFragment card = choose(R.string.lbl_kk_direct, CreditCardPurchaseFragment.class);
        // the card is authorised by the billing stand-in, which answers unpaid: refused
        HtdScreens.type(card, R.id.inputMob, "01705559604");
        HtdScreens.type(card, R.id.edit_card_owner, "Erika Muster");
        HtdScreens.type(card, R.id.edit_card_number, "4111111111111111");
        HtdScreens.type(card, R.id.edit_expiry_date, "12/30");
        HtdScreens.type(card, R.id.edit_cvc, "123");
        ((CheckBox) card.getView().findViewById(R.id.chkAGBDS)).setChecked(true);
        HtdScreens.click(card, R.id.btn_Submit);
        waitFor(() -> app.activity.getString(R.string.err_kk_validation_failed).equals(ShadowToast.getTextOfLatestToast()));
        // a region without LogPay registers on its web page
        choose(R.string.polish_command_registrieren, PaymentOptionsFragment.class);
        // The registration choice starts an external activity whose data is the region's
        // registration page.
        assertEquals("https://www.tickets.example/x/57/de/register.flow", shadowOf(app.activity).getNextStartedActivity().getDataString());
        // mobile billing for a new number: its PIN by SMS (the region bills by mobile operator)
        choose(R.string.lbl_mobile_billing, CheckMobileNumberFragment.class);
        requestPin(number("01705559603", RequestPinFragment.class));
        // A PIN recorded for the number proves the SMS request went out.
        assertNotNull(PurchaseProcesses.sentPin("01705559603"));
    }

    /** The PIN requested by SMS with the terms accepted; the login for it follows. */
    private void requestPin(RequestPinFragment request) {
        ((CheckBox) request.getView().findViewById(R.id.htd_frag_request_pin_accept_terms)).setChecked(true);
        ((CheckBox) request.getView().findViewById(R.id.htd_frag_request_pin_accept_tariff)).setChecked(true);
        // Submitting the PIN request moves on to the login, which the lookup below waits for.
        HtdScreens.click(request, R.id.htd_frag_request_pin_btn);
        HtdScreens.screen(app.activity, LoginFragment.class);
    }

    /** Back to the price screen, the payment chooser opened from its buy button, a choice and the screen it opens. */
    private <T extends Fragment> T choose(int choice, Class<T> next) throws Exception {
        // At most three back presses, stopping early once the price screen is current, to return
        // from whatever the previous choice opened.
        for (int i = 0; i < 3 && !(app.current() instanceof ProductReadyFragment2); i++) {
            app.activity.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(1000); // the button drops a second click within one second
        HtdScreens.click(HtdScreens.screen(app.activity, ProductReadyFragment2.class), R.id.btn_Kaufen);
        // The buy button opens the payment chooser when not signed in, and the entry is clicked by
        // its label.
        HtdScreens.clickEntry(HtdScreens.screen(app.activity, PaymentOptionsFragment.class), R.id.main_listview, app.activity.getString(choice));
        return HtdScreens.screen(app.activity, next);
    }

    /** From the list of the account's methods (that many), the add screen's PayPal entry. */
    private PayPalVaultConfirmFragment addPayPal(int methods) {
        PaymentMethodsFragment screen = HtdScreens.screen(app.activity, PaymentMethodsFragment.class);
        ListView list = screen.getView().findViewById(R.id.payment_list);
        // Waits until the list shows the expected number of methods, so earlier additions are
        // really in place before adding another.
        HtdScreens.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == methods);
        HtdScreens.click(screen, R.id.button_action);
        // region 44 offers PayPal beside the LogPay methods
        HtdScreens.clickEntry(HtdScreens.screen(app.activity, AddPaymentFragment.class), R.id.payment_list,
                app.activity.getString(R.string.lbl_paypal));
        return HtdScreens.screen(app.activity, PayPalVaultConfirmFragment.class);
    }

    /** Submits the card form and follows the card page to its result page, as the web view would. */
    private String payOnTheCardPage(CcDirectPaymentFragment form) throws Exception {
        // the form (again after the card page) is filled from the account's data
        waitFor(() -> form.getView() != null && ((TextView) form.getView().findViewById(R.id.edit_birth_date)).getText().length() > 0);
        // The form must already be filled, or submitting would not reach the payment web view.
        form.getView().findViewById(R.id.button_action).performClick();
        waitFor(() -> app.current() instanceof PaymentWebViewFragment);
        assertTrue(app.current() + dialogText() + TicketingTestSupport.texts(form.getView()), app.current() instanceof PaymentWebViewFragment);
        WebView web = app.current().getView().findViewById(R.id.webView1);
        String page;
        // The page is fetched from the URL the web view was asked to load, since the web view
        // itself loads nothing here.
        try (java.io.InputStream in = new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        // The greedy pattern keeps what follows the last "url=" up to the next quote, so a page
        // redirecting to ".../CCDPFail.html" yields that URL; with no match the whole page is left
        // unchanged.
        String next = page.replaceAll("(?s).*url=([^\"]*)\".*", "$1");
        // Hands the redirect target to the fragment's WebViewClient as a real web view would,
        // which lets the app react to the result page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
        ShadowLooper.idleMainLooper();
        // Everything after the last slash, for example "CCDPSuccess.html" from a URL ending in
        // "/CCDPSuccess.html".
        return next.substring(next.lastIndexOf('/') + 1);
    }
}
