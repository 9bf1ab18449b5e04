package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import de.norlalin.htd.android.lib.HttpClientTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.network.EncryptionManager;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import replacement.Dataportal;
import replacement.PurchaseProcesses;
import replacement.ReplacementServer;

/** Buying a ticket from the library's main menu against the replacement dataportal. */
@RunWith(HttpClientTestRunner.class)
public class BuyingTest {

    private HTDActivity activity;
    private Dataportal.Account account;

    @Before
    public void setUp() throws Exception {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        ReplacementServer.start();
        String json = new String(ReplacementServer.data("dataportal/tariff_44.json"), StandardCharsets.UTF_8);
        GlobalSettings.getPrefs().edit().putInt("ACTIVE_KVP", 44).commit();
        KvpConfig2.getInstance(RuntimeEnvironment.getApplication(), false).initFromString(json);
        DbHandler db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
        db.storeTarif(44, json);
        Counters.countA = 44;
        account = Dataportal.account("01701234567", "1234");
        db.setConfigItem("uid", account.uid);
        db.setConfigItem("key", account.key);
        GlobalSettings.getPrefs().edit().putString("REG_MOB", account.mobile)
                .putString("STORED_PIN", Dataportal.md5("1234")).commit();
        EncryptionManager.getInstance().loadCredentials();
        activity = Robolectric.buildActivity(HTDActivity.class).setup().get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
    }

    private void pick(String title) {
        ListView list = current().getView().findViewById(R.id.main_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.txt_title);
            if (text != null && text.getText().toString().equals(title)) {
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + title + " in " + current());
    }

    private String text(int id) {
        return ((TextView) current().getView().findViewById(id)).getText().toString();
    }

    /** The texts of the dialog shown last. */
    static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void wizardStepsInTheProductsOrderEndInThePriceOfTheSelection() throws Exception {
        activity.navigate(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
        assertTrue(current() instanceof ProductSelectionFragment);
        pick("Einzelfahrt");
        assertTrue(current() instanceof PvSelectionFragment);
        pick("Preisstufe 2");
        assertTrue(current() instanceof UserSelectionFragment);
        pick("Kind");
        assertTrue(current() instanceof ProductReadyFragment2);
        waitFor(() -> text(R.id.preis).contains("EUR"));
        // 4,10 EUR for an adult, 60 % for a child
        assertTrue(text(R.id.preis), text(R.id.preis).contains("2,46 EUR"));

        // back returns to the previous step
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(current() instanceof UserSelectionFragment);
    }

    @Test
    public void purchaseIsRefusedWhileUnpaidAndStoredOnceTheTestApprovesThePayment() throws Exception {
        activity.navigate(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
        pick("Einzelfahrt");
        pick("Preisstufe 1");
        pick("Erwachsener");
        RecyclerView methods = current().getView().findViewById(R.id.direct_payment_list);
        waitFor(() -> text(R.id.preis).contains("EUR") && methods.getAdapter() != null && methods.getAdapter().getItemCount() > 0);
        // mobile-operator billing, one of the region's direct methods
        methods.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        methods.layout(0, 0, 1000, methods.getMeasuredHeight());
        String mobileBilling = activity.getString(R.string.lbl_mobile_billing);
        for (int i = 0; i < methods.getChildCount(); i++) {
            View row = methods.getChildAt(i);
            if (((TextView) row.findViewById(R.id.direct_payment_button)).getText().toString().equals(mobileBilling)) row.performClick();
        }
        ShadowLooper.idleMainLooper();
        View buy = current().getView().findViewById(R.id.btn_Kaufen);

        buy.performClick();
        waitFor(() -> dialogText().contains("Zahlung"));
        // the billing stand-in answers unpaid: the purchase ends in the error dialog, no ticket
        assertTrue(dialogText(), dialogText().contains("Die Zahlung wurde nicht bestätigt"));
        assertTrue(account.tickets.isEmpty());
        assertEquals(0, DbHandler.getInstance(activity).getBerechtigungenWithBarcode().size());

        PurchaseProcesses.approvePaymentForTest(account.uid);
        Thread.sleep(1000); // the button drops a second click within one second
        buy.performClick();
        waitFor(() -> current() instanceof de.norlalin.htd.android.lib.PurchasedTicketsFragment);
        assertTrue(current() instanceof de.norlalin.htd.android.lib.PurchasedTicketsFragment);
        assertEquals(1, account.tickets.size());
        assertEquals(1, DbHandler.getInstance(activity).getBerechtigungenWithBarcode().size());
        assertTrue(account.tickets.values().iterator().next().xml.contains("2,80 EUR"));
    }
}
