/*
 * Runs the ticketing library's account functions through its own screens against Dataportal
 * account records. These cover login, registration, settings, logout, data deletion, PIN change
 * and recovery, personal data, payment methods, control medium, subscription, token assignment and
 * route-search preferences. Each test seeds an account, drives fragments with the HtdScreens
 * helpers, and checks both what the screens show and what was stored. Stored values are read from
 * the DbHandler config, from the GlobalSettings preferences and from the account record. setUp
 * starts HTDActivity for the region the test's name calls for, and tearDown leaves it and logs
 * out.
 */
package de.norlalin.htd.android.lib;

import static de.norlalin.htd.android.lib.HtdScreens.click;
import static de.norlalin.htd.android.lib.HtdScreens.clickEntry;
import static de.norlalin.htd.android.lib.HtdScreens.confirm;
import static de.norlalin.htd.android.lib.HtdScreens.dateDialog;
import static de.norlalin.htd.android.lib.HtdScreens.dialogMessage;
import static de.norlalin.htd.android.lib.HtdScreens.pinDialog;
import static de.norlalin.htd.android.lib.HtdScreens.popupEntry;
import static de.norlalin.htd.android.lib.HtdScreens.screen;
import static de.norlalin.htd.android.lib.HtdScreens.text;
import static de.norlalin.htd.android.lib.HtdScreens.type;
import static de.norlalin.htd.android.lib.HtdScreens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.settings.ChangeUserDataFragment;
import de.norlalin.htd.android.lib.logpay.settings.PaymentMethodsFragment;
import de.norlalin.htd.android.lib.logpay.settings.RegisterUserFragment;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethodsResponse;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.XmlUtil;
import replacement.AccountProcesses;
import replacement.Dataportal;

/** The library's account jobs, from its main menu, against the replacement dataportal. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private HTDActivity activity;

    @Rule
    public final TestName test = new TestName();

    @Before
    public void setUp() throws Exception {
        // The TestName rule already holds the method name when @Before runs: names containing the
        // marker checked here start region 57, and all others start region 44.
        activity = HtdScreens.start(test.getMethodName().contains("WithoutLogPay") ? 57 : 44, 10);
    }

    @After
    public void tearDown() {
        HtdScreens.leave(activity);
        // Logging out here keeps a session from reaching the next test.
        GlobalSettings.logout();
    }

    /**
     * Returns the login fragment so that a caller can check it is still shown after a refusal;
     * savePin sets the checkbox that decides whether the PIN is kept.
     */
    private LoginFragment login(String mobile, String pin, boolean savePin) {
        activity.navigate(R.id.btn_login);
        LoginFragment login = screen(activity, LoginFragment.class);
        type(login, R.id.inputMob, mobile);
        type(login, R.id.inputPin, pin);
        ((CheckBox) login.getView().findViewById(R.id.htd_frag_loginregister_savepin)).setChecked(savePin);
        click(login, R.id.btn_login);
        return login;
    }

    private de.norlalin.htd.android.lib.logpay.settings.SettingsFragment settings() {
        activity.navigate(R.id.btn_Konto);
        return screen(activity, de.norlalin.htd.android.lib.logpay.settings.SettingsFragment.class);
    }

    /**
     * Logs in with the PIN saved and then expects the main menu, which is where most tests below
     * begin.
     */
    private void loginAs(String mobile, String pin) {
        login(mobile, pin, true);
        screen(activity, MainMenuFragment.class);
    }

    private RegisterUserFragment openRegistration() {
        // Registration is reached from the settings list by way of the login screen.
        clickEntry(settings(), R.id.main_listview, activity.getString(R.string.menu_Login_Reg));
        click(screen(activity, LoginFragment.class), R.id.btn_to_reg);
        RegisterUserFragment form = screen(activity, RegisterUserFragment.class);
        Spinner questions = form.getView().findViewById(R.id.spinner_control_quest);
        // The control-question spinner is filled after the form appears, so the helper waits for
        // more than one entry before a question can be selected.
        until(() -> questions.getCount() > 1);
        return form;
    }

    /**
     * Only the mobile number and email come from the caller, so a test can make just the email
     * invalid.
     */
    private void fillRegistration(RegisterUserFragment form, String mobile, String email) {
        ((Spinner) form.getView().findViewById(R.id.spinner_anrede)).setSelection(2);
        type(form, R.id.edit_firstname, "Erika");
        type(form, R.id.edit_lastname, "Musterfrau");
        click(form, R.id.edit_birth_date);
        // The month passed to dateDialog counts from zero, so 2 is stored as month 03 of the birth
        // date.
        dateDialog(1985, 2, 2);
        type(form, R.id.edit_email, email);
        type(form, R.id.inputMob, mobile);
        ((Spinner) form.getView().findViewById(R.id.spinner_control_quest)).setSelection(1);
        type(form, R.id.answer, "Bello");
        ((CheckBox) form.getView().findViewById(R.id.agb_accept_terms)).setChecked(true);
        ((CheckBox) form.getView().findViewById(R.id.accept_tariff)).setChecked(true);
    }

    @Test
    public void loginUnlocksTheAccountAndKeepsThePin() {
        Dataportal.Account account = Dataportal.account("01710000001", "4711");
        // The account's orgId reappears as the pkvp config item after login.
        account.orgId = 44;

        login("01710000001", "4711", true);

        screen(activity, MainMenuFragment.class);
        DbHandler db = DbHandler.getInstance(activity);
        // uid and key are copied from the account record into the DbHandler config; because
        // savePin was checked, the PIN and mobile number are kept in the preferences.
        assertEquals(account.uid, db.getConfigItem("uid"));
        assertEquals(account.key, db.getConfigItem("key"));
        assertEquals("44", db.getConfigItem("pkvp"));
        assertEquals("4711", GlobalSettings.getPrefs().getString("STORED_PIN", ""));
        assertEquals("01710000001", GlobalSettings.getPrefs().getString("REG_MOB", ""));
    }

    @Test
    public void wrongPinIsRefused() {
        Dataportal.account("01710000002", "4711");

        LoginFragment login = login("01710000002", "1111", true);

        // The refusal appears as a dialog, nothing is stored even though savePin was checked, and
        // the login screen stays resumed.
        assertEquals("Rufnummer oder PIN falsch.", dialogMessage());
        assertEquals("", DbHandler.getInstance(activity).getConfigItem("uid"));
        assertEquals("", GlobalSettings.getPrefs().getString("STORED_PIN", ""));
        assertTrue(login.isResumed());
    }

    @Test
    public void registrationCreatesTheAccountWhosePinComesBySms() {
        RegisterUserFragment form = openRegistration();
        fillRegistration(form, "01720000001", "erika@example.org");
        click(form, R.id.button_action);

        // After the success message, the login screen opens with the new number already filled in.
        confirm(activity.getString(R.string.msg_register_success));
        LoginFragment login = screen(activity, LoginFragment.class);
        assertEquals("01720000001", text(login, R.id.inputMob));
        Dataportal.Account account = Dataportal.accountByMobile("01720000001");
        assertEquals("Musterfrau", account.data.get("name"));
        assertEquals("1985-03-02", account.data.get("birthDate"));

        // The new account is entered with the PIN that the account process sent by SMS.
        type(login, R.id.inputPin, AccountProcesses.sentPin("01720000001"));
        click(login, R.id.btn_login);
        screen(activity, MainMenuFragment.class);
        assertEquals(account.uid, DbHandler.getInstance(activity).getConfigItem("uid"));
    }

    @Test
    public void registrationWithAnInvalidEmailIsRefusedBeforeItIsSent() {
        RegisterUserFragment form = openRegistration();
        fillRegistration(form, "01720000002", "erika@example");
        click(form, R.id.button_action);

        View error = form.getView().findViewById(R.id.email_error);
        // The form itself rejects the email and shows its error field.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.err_email_invalid), text(form, R.id.email_error));
        HtdScreens.until(() -> true);
        // No account exists for the number, so nothing reached the dataportal.
        assertNull(Dataportal.accountByMobile("01720000002"));
    }

    @Test
    public void settingsShowTheAccountAndLogoutEndsTheSession() {
        Dataportal.account("01730000001", "2468");
        loginAs("01730000001", "2468");

        de.norlalin.htd.android.lib.logpay.settings.SettingsFragment settings = settings();
        assertTrue(text(settings, R.id.text_version).endsWith(KvpConfig2.getInstance(activity).getKvpVersion()));
        ListView list = settings.getView().findViewById(R.id.main_listview);
        // The settings list fills after the screen opens, so the test waits for entries.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The first entry is the logout action followed by the logged-in number; the fourth entry
        // opens subscription management.
        assertEquals(activity.getString(R.string.menu_Logout) + " 01730000001", list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.title_abo_management), list.getAdapter().getItem(3));

        clickEntry(settings, R.id.main_listview, activity.getString(R.string.menu_Logout));
        screen(activity, MainMenuFragment.class);
        // Logout clears the session uid and the remembered mobile number and returns to the main
        // menu.
        assertEquals("", DbHandler.getInstance(activity).getConfigItem("uid"));
        assertEquals("", GlobalSettings.getPrefs().getString("REG_MOB", ""));
    }

    @Test
    public void deletingAllDataKeepsOnlyTheTariffStructureVersion() {
        Dataportal.account("01730000002", "2468");
        loginAs("01730000002", "2468");
        // After login the tariff structure version is present, and it must survive the deletion
        // unchanged.
        String structure = GlobalSettings.getPrefs().getString("TARIF_STRUKTUR_VERSION", "");
        assertFalse(structure.isEmpty());

        clickEntry(settings(), R.id.main_listview, activity.getString(R.string.item_other_settings));
        de.norlalin.htd.android.lib.logpay.settings.SettingsFragment more =
                screen(activity, de.norlalin.htd.android.lib.logpay.settings.SettingsFragment.class);
        clickEntry(more, R.id.main_listview, activity.getString(R.string.menu_DatenLoeschen));
        // The confirmation is accepted using its own message, so the test does not depend on the
        // wording.
        confirm(dialogMessage());

        // Deleting is finished once the tariff table is empty. The stored PIN and the session are
        // gone by then, and getInt returns its default of -1 for ACTIVE_KVP.
        until(() -> DbHandler.getInstance(activity).countTarife() == 0);
        assertEquals(structure, GlobalSettings.getPrefs().getString("TARIF_STRUKTUR_VERSION", ""));
        assertEquals("", GlobalSettings.getPrefs().getString("STORED_PIN", ""));
        assertEquals(-1, GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1));
        assertEquals("", DbHandler.getInstance(activity).getConfigItem("uid"));
    }

    private void openSecurity() {
        clickEntry(settings(), R.id.main_listview, activity.getString(R.string.item_safety));
    }

    @Test
    public void pinChangeSendsTheNewPinAfterTheOldOneIsChecked() {
        Dataportal.Account account = Dataportal.account("01740000001", "1357");
        loginAs("01740000001", "1357");
        openSecurity();
        clickEntry(screen(activity, de.norlalin.htd.android.lib.logpay.settings.SettingsFragment.class), R.id.main_listview,
                activity.getString(R.string.menu_PinAendern));

        // a wrong old PIN keeps the dialog open and sends nothing
        pinDialog("9999", "2468", "2468");
        // The stored hash still belongs to the old PIN.
        assertEquals(Dataportal.md5("1357"), account.pinMd5);

        // The same dialog now gets the correct old PIN and the new one twice.
        pinDialog("1357", "2468", "2468");
        assertEquals(activity.getString(R.string.msg_PinGeaendert), dialogMessage());
        assertEquals(Dataportal.md5("2468"), account.pinMd5);
        // loginAs saved the PIN, so the saved copy follows the change.
        assertEquals("2468", GlobalSettings.getPrefs().getString("STORED_PIN", ""));
    }

    @Test
    public void forgottenPinIsReplacedAfterTheControlQuestion() {
        Dataportal.Account account = Dataportal.account("01750000001", "1357");
        // These are the stored control question and answer that the recovery form has to match.
        account.data.put("question", "1");
        account.data.put("answer", "Bello");
        loginAs("01750000001", "1357");
        openSecurity();
        clickEntry(screen(activity, de.norlalin.htd.android.lib.logpay.settings.SettingsFragment.class), R.id.main_listview,
                activity.getString(R.string.title_PIN_vergessen));

        PinForgottenFragment form = screen(activity, PinForgottenFragment.class);
        type(form, R.id.inputMob, "01750000001");
        click(form, R.id.tvFrage);
        // The question is picked from a popup by its text.
        popupEntry("Name Ihres ersten Haustiers?");
        type(form, R.id.inputAntwort, "Bello");
        click(form, R.id.btn_Submit);

        confirm(activity.getString(R.string.info_pin_per_sms));
        // The account now holds the hash of the PIN sent by SMS, and the session has ended, so the
        // next login needs that PIN.
        assertEquals(Dataportal.md5(AccountProcesses.sentPin("01750000001")), account.pinMd5);
        assertEquals("", DbHandler.getInstance(activity).getConfigItem("uid"));
    }

    @Test
    public void personalDataAreReadEditedAndSaved() {
        Dataportal.Account account = Dataportal.account("01760000001", "1357");
        account.data.put("salutation", "BF_ANREDE_FRAU");
        account.data.put("firstName", "Erika");
        account.data.put("name", "Musterfrau");
        account.data.put("birthDate", "1985-03-02");
        account.data.put("email", "erika@example.org");
        loginAs("01760000001", "1357");
        clickEntry(settings(), R.id.main_listview, activity.getString(R.string.lbl_personal_data));
        // Personal data open only after the PIN is entered again.
        pinDialog("1357");

        ChangeUserDataFragment form = screen(activity, ChangeUserDataFragment.class);
        // The form loads the data after it opens, so the test waits for the first name before
        // reading other fields.
        until(() -> text(form, R.id.edit_firstname).equals("Erika"));
        assertEquals("Musterfrau", text(form, R.id.edit_lastname));

        type(form, R.id.edit_lastname, "");
        click(form, R.id.button_action);
        // An empty last name makes the form show its error field.
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.lastname_error).getVisibility());

        type(form, R.id.edit_lastname, "Beispiel");
        click(form, R.id.button_action);
        // Saving updates the account record and then closes the form; the first name stays as it
        // was.
        until(() -> "Beispiel".equals(account.data.get("name")));
        until(() -> !form.isResumed());
        assertEquals("Erika", account.data.get("firstName"));
    }

    @Test
    public void paymentMethodsShowTheBalanceAndOneIsDeleted() {
        Dataportal.Account account = Dataportal.account("01770000001", "1357");
        account.data.put("balance", "7,50");
        // The two methods seeded here become the two rows of the payment list.
        account.data.put("methods", "PREPAY*,POSTDD");
        loginAs("01770000001", "1357");
        clickEntry(settings(), R.id.main_listview, activity.getString(R.string.item_payment_methods));

        PaymentMethodsFragment methods = screen(activity, PaymentMethodsFragment.class);
        ListView list = methods.getView().findViewById(R.id.payment_list);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View prepaid = list.getAdapter().getView(0, null, list);
        // The prepaid row shows the seeded balance followed by the euro sign.
        assertTrue(((android.widget.TextView) prepaid.findViewById(R.id.method_name)).getText().toString().endsWith("7,50\u20ac"));

        // Position 1 opens the second method.
        list.performItemClick(null, 1, 1);
        PaymentMethodsFragment edit = screen(activity, PaymentMethodsFragment.class);
        // The edit screen is another PaymentMethodsFragment instance, so the wait is for an object
        // different from the list screen.
        until(() -> edit != methods);
        click(edit, R.id.button_action);
        confirm(activity.getString(R.string.msg_delete_payment_confirm));
        assertEquals(activity.getString(R.string.msg_payment_deleted), dialogMessage());
        // After the deletion only the first method is left, and it is now stored with its id.
        assertEquals("PM1:PREPAY*", account.data.get("methods"));
    }

    @Test
    public void paymentMethodsOfAnIndentedReplyAreReadWithoutEmptyEntries() {
        // Indentation puts whitespace-only text between the elements. The reply must still yield
        // exactly three methods: one at the top level and one in each nested group.
        PaymentMethodsResponse reply = new PaymentMethodsResponse(XmlUtil.parse("<fetchPaymentMethodsResponse>\n"
                + "  <paymentMethod><id>PM1</id><type>PREPAY</type></paymentMethod>\n"
                + "  <RecentPaymentMethods>\n    <paymentMethod><id>PM2</id><type>POSTCC</type></paymentMethod>\n  </RecentPaymentMethods>\n"
                + "  <paypalPaymentMethods>\n    <paymentMethod><id>PM3</id><billingAgreement>true</billingAgreement></paymentMethod>\n  </paypalPaymentMethods>\n"
                + "</fetchPaymentMethodsResponse>"));
        assertEquals(3, reply.getAllPaymentMethods().size());
        // The method whose billingAgreement is true counts as the billing-agreement type asked for
        // here.
        assertTrue(reply.hasPaypalMethodOfType("PAYPAL_BILLING_AGREEMENT"));
    }

    @Test
    public void addingAPaymentMethodEndsCancelledWhenTheFormIsNotPaid() throws Exception {
        Dataportal.Account account = Dataportal.account("01770000002", "1357");
        account.data.put("email", "erika@example.org");
        account.data.put("birthDate", "1985-03-02");
        account.data.put("address", "<city>Nordtal</city><street>Hauptstr.</street>");
        account.data.put("methods", "PREPAY*");
        loginAs("01770000002", "1357");
        clickEntry(settings(), R.id.main_listview, activity.getString(R.string.item_payment_methods));
        PaymentMethodsFragment methods = screen(activity, PaymentMethodsFragment.class);
        // list() looks the list up again each time the condition is checked.
        until(() -> list(methods, R.id.payment_list).getAdapter() != null && list(methods, R.id.payment_list).getAdapter().getCount() == 1);
        click(methods, R.id.button_action);
        clickEntry(screen(activity, de.norlalin.htd.android.lib.logpay.settings.AddPaymentFragment.class), R.id.payment_list,
                activity.getString(R.string.lbl_bez_kk));

        // the payment form of the billing service, as the web view shows it
        PaymentWebViewFragment form = screen(activity, PaymentWebViewFragment.class);
        android.webkit.WebView web = form.getView().findViewById(R.id.webView1);
        // The page the web view loaded last is fetched over HTTP to read where its form leads.
        String page = shadowOf(web).getLastLoadedUrl();
        // (?s) lets . span line breaks, so the whole page is replaced by the text after url= up to
        // the next double quote. A page without that pattern would come back unchanged and fail
        // the next check.
        String next = fetch(page).replaceAll("(?s).*url=([^\"]*)\".*", "$1");
        assertTrue(next.contains("/cancel?kundeId"));
        // The address is handed to the web view client as if the page had navigated there; the
        // cancel address ends the flow, and the methods stay as seeded.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);

        until(() -> !form.isResumed());
        assertEquals("PREPAY*", account.data.get("methods"));
    }

    private static String fetch(String url) throws Exception {
        // try-with-resources closes the stream; the page is read whole and decoded as UTF-8.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static ListView list(android.support.v4.app.Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    @Test
    public void controlMediumIsCheckedAndSaved() {
        Dataportal.Account account = Dataportal.account("01780000001", "1357");
        // The form first shows this stored control medium, a passport entry.
        account.data.put("controlMedia", "<cmNumber>X98765432</cmNumber><cmType>KM_REISEPASS</cmType><cmDate>2030-01-31</cmDate>");
        loginAs("01780000001", "1357");
        openSecurity();
        clickEntry(screen(activity, de.norlalin.htd.android.lib.logpay.settings.SettingsFragment.class), R.id.main_listview,
                activity.getString(R.string.spinner_control_medium_header));
        pinDialog("1357");

        de.norlalin.htd.android.lib.logpay.settings.ChangeUserKmFragment form =
                screen(activity, de.norlalin.htd.android.lib.logpay.settings.ChangeUserKmFragment.class);
        Spinner media = form.getView().findViewById(R.id.spinner_control_medium);
        until(() -> text(form, R.id.edit_control_medium_number).equals("X98765432"));
        String card = de.norlalin.htd.android.lib.logpay.settings.model.IdentityDocumentNames.getDisplayName("KM_KREDITKARTE");
        // Every entry whose text equals the card's display name is selected, so the last such
        // entry wins.
        for (int i = 0; i < media.getCount(); i++) {
            if (String.valueOf(media.getItemAtPosition(i)).equals(card)) {
                media.setSelection(i);
            }
        }
        // the spinner reports the choice; the form then asks for the card's last digits
        until(() -> activity.getString(R.string.hint_last_digits_cc_number).equals(
                String.valueOf(((android.widget.EditText) form.getView().findViewById(R.id.edit_control_medium_number)).getHint())));
        click(form, R.id.button_action);
        // The passport number still in the field is refused for the card.
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.medium_error).getVisibility());

        type(form, R.id.edit_control_medium_number, "4821");
        click(form, R.id.edit_validity);
        // A validity three years ahead, with month 5 counted from zero, keeps the date in the
        // future whenever the test runs.
        dateDialog(Calendar.getInstance().get(Calendar.YEAR) + 3, 5, 1);
        click(form, R.id.button_action);
        until(() -> !form.isResumed());
        // The stored record is passed as the assertion message, so a failure shows what was saved.
        assertTrue(account.data.get("controlMedia"), account.data.get("controlMedia").startsWith("<cmNumber>4821</cmNumber>"));
        assertEquals("KM_KREDITKARTE", account.data.get("kmType"));
    }

    @Test
    public void subscriptionIsActivatedWithCardNumberAndBirthDate() {
        Dataportal.account("01790000001", "1357");
        loginAs("01790000001", "1357");
        clickEntry(settings(), R.id.main_listview, activity.getString(R.string.title_abo_management));
        click(screen(activity, de.norlalin.htd.android.lib.abo.AboFragment.class), R.id.btn_activate_abo);

        de.norlalin.htd.android.lib.abo.AboRegisterFragment form = screen(activity, de.norlalin.htd.android.lib.abo.AboRegisterFragment.class);
        until(() -> text(form, R.id.text_intro).equals("Verbinden Sie Ihr Abonnement mit der App."));

        // the camera scanner finds nothing: the card number stays to be typed
        click(form, R.id.scan_btn);
        android.content.Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(de.norlalin.htd.android.lib.abo.scanner.BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner activity is run from the very intent the form started, and whatever result
        // code and intent it set are fed back to the library.
        org.robolectric.android.controller.ActivityController<de.norlalin.htd.android.lib.abo.scanner.BarcodeCaptureActivity> scanner =
                org.robolectric.Robolectric.buildActivity(de.norlalin.htd.android.lib.abo.scanner.BarcodeCaptureActivity.class, scan).setup();
        shadowOf(activity).receiveResult(scan, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        assertEquals("", text(form, R.id.edit_card_number));

        type(form, R.id.edit_card_number, "6001234567");
        type(form, R.id.edit_iban, "DE89370400440532013000");
        click(form, R.id.edit_birth_date);
        dateDialog(1980, 4, 17);
        ((CheckBox) form.getView().findViewById(R.id.htd_frag_request_pin_accept_tariff)).setChecked(true);
        click(form, R.id.button_action);

        // A dialog confirms the activation.
        assertEquals("Abonnement aktiviert", dialogMessage());
    }

    @Test
    public void tokenAssignmentCancelledByTheCardServiceKeepsNoToken() {
        // navigate is given a string resource here rather than a view id.
        activity.navigate(R.string.title_assign_token);
        AssignTokenFragment assign = screen(activity, AssignTokenFragment.class);
        click(assign, R.id.btn_Assign_Token);

        android.content.Intent gst = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(de.norlalin.htd.android.lib.gst.GSTActivity.class.getName(), gst.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<de.norlalin.htd.android.lib.gst.GSTActivity> service =
                org.robolectric.Robolectric.buildActivity(de.norlalin.htd.android.lib.gst.GSTActivity.class, gst).setup();
        // The card service's result is handed back the same way; it cancelled, so no token may be
        // stored.
        shadowOf(activity).receiveResult(gst, shadowOf(service.get()).getResultCode(), shadowOf(service.get()).getResultIntent());

        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(service.get()).getResultCode());
        assertFalse(GlobalSettings.getPrefs().contains("ASSIGNED_TOKEN"));
    }

    @Test
    public void appConfigurationStoresTheRouteSearchPreferences() {
        clickEntry(settings(), R.id.main_listview, activity.getString(R.string.title_app_cfg));
        AppConfigFragment config = screen(activity, AppConfigFragment.class);
        click(config, R.id.chkKeineTreppe);
        click(config, R.id.btn_fahrrad);
        activity.onBackPressed();
        // leaving asks whether to keep the changes
        confirm(dialogMessage());

        // The choices are read back as the route-search options string, which also serves as the
        // assertion message.
        String options = de.norlalin.htd.android.lib.hsm.RouteSearchState.buildOptionsString(activity);
        assertTrue(options, options.contains("<keineTreppe"));
        assertTrue(options, options.contains("<fahrradmitnahme"));
    }

    @Test
    public void settingsWithoutLogPayKeepThePinAndShowTheBalance() {
        // a region without LogPay (57, see setUp) has the plain settings screen
        Dataportal.Account account = Dataportal.account("01790000002", "1357");
        account.orgId = 57;
        account.data.put("balance", "3,20");
        // Logging in without saving the PIN leaves STORED_PIN empty for the checks below.
        login("01790000002", "1357", false);
        screen(activity, MainMenuFragment.class);

        activity.navigate(R.id.btn_Konto);
        // The unqualified SettingsFragment is the library package's own, not the one from the
        // settings subpackage used in the other tests.
        SettingsFragment settings = screen(activity, SettingsFragment.class);
        clickEntry(settings, R.id.main_listview, activity.getString(R.string.menu_PinSpeichern));
        // The store-PIN dialog comes up after the click, so the test waits for its checkbox.
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.store_pin) != null);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.store_pin)).setChecked(true);
        // A wrong PIN stores nothing; the correct one entered next is stored.
        pinDialog("9999");
        assertEquals("", GlobalSettings.getPrefs().getString("STORED_PIN", ""));
        pinDialog("1357");
        assertEquals("1357", GlobalSettings.getPrefs().getString("STORED_PIN", ""));
        clickEntry(settings, R.id.main_listview, activity.getString(R.string.menu_PinSpeichernBeenden));
        // closeDialog dismisses the dialog left open after PIN storage is ended.
        HtdScreens.closeDialog();

        clickEntry(settings, R.id.main_listview, activity.getString(R.string.menu_Kontostand));
        // The balance appears in a dialog as the seeded value followed by EUR.
        HtdScreens.awaitDialog("3,20 EUR");
    }

    @Test
    public void personalDataWithoutLogPayAreSaved() {
        Dataportal.Account account = Dataportal.account("01790000003", "1357");
        account.orgId = 57;
        account.data.put("firstName", "Erika");
        account.data.put("email", "erika@example.org");
        account.data.put("controlMedia", "<cmNumber>X98765432</cmNumber><cmType>KM_REISEPASS</cmType><cmDate>2030-01-31</cmDate>");
        loginAs("01790000003", "1357");
        activity.navigate(R.id.btn_Konto);
        clickEntry(screen(activity, SettingsFragment.class), R.id.main_listview, activity.getString(R.string.title_Daten_aendern));
        pinDialog("1357");

        ChangePersonalDataFragment form = screen(activity, ChangePersonalDataFragment.class);
        // Editing starts only after the email field shows the loaded data.
        until(() -> text(form, R.id.edit_email).equals("erika@example.org"));
        type(form, R.id.edit_lastname, "Beispiel");
        type(form, R.id.edit_email, "erika.beispiel@example.org");
        click(form, R.id.button_action);

        until(() -> !form.isResumed());
        // Both the new last name and the new email reach the account record.
        assertEquals("Beispiel", account.data.get("name"));
        assertEquals("erika.beispiel@example.org", account.data.get("email"));
    }

}
