package de.norlalin.htd.android.lib.pauswahl;

import static de.norlalin.htd.android.lib.TicketingTestSupport.dialogText;
import static de.norlalin.htd.android.lib.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.models.PayPalAccountNonce;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.norlalin.htd.android.lib.HtdScreens;
import de.norlalin.htd.android.lib.PaymentWebViewFragment;
import de.norlalin.htd.android.lib.PurchasedTicketsFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.HtdHost;
import de.norlalin.htd.android.lib.TicketingTestSupport;
import de.norlalin.htd.android.lib.logpay.payment.CcDirectPaymentFragment;
import de.norlalin.htd.android.lib.logpay.payment.paypal.PayPalVaultConfirmFragment;
import de.norlalin.htd.android.lib.logpay.settings.AddPaymentFragment;
import de.norlalin.htd.android.lib.logpay.settings.PaymentMethodsFragment;
import de.norlalin.htd.android.lib.logpay.settings.SettingsFragment;
import replacement.AccountProcesses;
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

    /** Signs in with these stored payment methods and opens the price of a single ticket. */
    private View priceScreen(String mobile, String methods) throws Exception {
        app = new TicketingTestSupport(mobile);
        app.account.data.put("methods", methods);
        app.activity.navigate(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
        app.pick("Einzelfahrt");
        app.pick("Preisstufe 1");
        app.pick("Erwachsener");
        View screen = app.current().getView();
        RecyclerView direct = screen.findViewById(R.id.direct_payment_list);
        waitFor(() -> ((TextView) screen.findViewById(R.id.preis)).getText().toString().contains("EUR")
                && direct.getAdapter() != null && direct.getAdapter().getItemCount() > 0);
        return screen;
    }

    /** The buy button, once the account's first method is preselected for it. */
    private View buyButton(View screen, int method) throws Exception {
        TextView selected = screen.findViewById(R.id.selected_pm_name);
        waitFor(() -> selected.getText().toString().contains(app.activity.getString(method)));
        assertTrue(selected.getText().toString(), selected.getText().toString().contains(app.activity.getString(method)));
        return screen.findViewById(R.id.btn_Kaufen);
    }

    private void buyAndExpectRefusal(View buy) throws Exception {
        buy.performClick();
        waitFor(() -> dialogText().contains("Zahlung"));
        assertTrue(dialogText(), dialogText().contains("Die Zahlung wurde nicht bestätigt"));
        assertTrue(app.account.tickets.isEmpty());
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
        View screen = priceScreen("01705553003", "");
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

        assertEquals("CCDPFail.html", payOnTheCardPage(form));
        assertTrue(app.current() == form);
        assertTrue(app.account.tickets.isEmpty());

        PurchaseProcesses.approvePaymentForTest(app.account.uid);
        assertEquals("CCDPSuccess.html", payOnTheCardPage(form));
        expectStoredTicket();
    }

    @Test
    public void paypalIsAddedAsPaymentMethodOnlyOnceApproved() throws Exception {
        app = new TicketingTestSupport("01705553004");
        app.account.data.put("methods", "PREPAY*");
        app.activity.navigate(R.id.btn_Konto);
        HtdScreens.clickEntry(HtdScreens.screen(app.activity, SettingsFragment.class), R.id.main_listview,
                app.activity.getString(R.string.item_payment_methods));
        PayPalVaultConfirmFragment confirm = addPayPal(1);

        // express checkout (the switch off): the billing stand-in refuses, the screen stays
        HtdScreens.click(confirm, R.id.btn_add);
        HtdHost.settle();
        assertTrue(app.current() == confirm);
        assertEquals("PREPAY*", app.account.data.get("methods"));

        AccountProcesses.approvePaymentsForTest(true);
        try {
            HtdScreens.click(confirm, R.id.btn_add);
            HtdScreens.until(() -> app.current() != confirm);
            assertTrue(app.account.data.get("methods"), app.account.data.get("methods").endsWith(":PAYPAL_USER_EXPRESS"));
            // a billing agreement (the switch on) is approved in PayPal first
            PayPalVaultConfirmFragment vault = addPayPal(2);
            ((android.widget.CompoundButton) vault.getView().findViewById(R.id.switch_vault)).setChecked(true);
            PayPal.setApprovalForTest(new PayPalAccountNonce("nonce-5553004", "buyer@example.org"));
            HtdScreens.click(vault, R.id.btn_add);
            HtdScreens.until(() -> app.current() != vault);
        } finally {
            AccountProcesses.approvePaymentsForTest(false);
        }
        assertTrue(app.account.data.get("methods"), app.account.data.get("methods").endsWith(":PAYPAL_BILLING_AGREEMENT"));
    }

    /** From the list of the account's methods (that many), the add screen's PayPal entry. */
    private PayPalVaultConfirmFragment addPayPal(int methods) {
        PaymentMethodsFragment screen = HtdScreens.screen(app.activity, PaymentMethodsFragment.class);
        ListView list = screen.getView().findViewById(R.id.payment_list);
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
        form.getView().findViewById(R.id.button_action).performClick();
        waitFor(() -> app.current() instanceof PaymentWebViewFragment);
        assertTrue(app.current() + dialogText() + TicketingTestSupport.texts(form.getView()), app.current() instanceof PaymentWebViewFragment);
        WebView web = app.current().getView().findViewById(R.id.webView1);
        String page;
        try (java.io.InputStream in = new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        String next = page.replaceAll("(?s).*url=([^\"]*)\".*", "$1");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
        ShadowLooper.idleMainLooper();
        return next.substring(next.lastIndexOf('/') + 1);
    }
}
