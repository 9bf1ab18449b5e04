package de.norlalin.htd.android.lib;

import static de.norlalin.htd.android.lib.HtdScreens.click;
import static de.norlalin.htd.android.lib.HtdScreens.dialogMessage;
import static de.norlalin.htd.android.lib.HtdScreens.screen;
import static de.norlalin.htd.android.lib.HtdScreens.type;
import static de.norlalin.htd.android.lib.HtdScreens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import replacement.Dataportal;

/** The library's account jobs, from its main menu, against the replacement dataportal. */
@RunWith(HttpClientTestRunner.class)
public class AccountJobsTest {

    private HTDActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = HtdScreens.start();
    }

    @After
    public void tearDown() {
        HtdScreens.closeDialog();
        GlobalSettings.logout();
    }

    private LoginFragment login(String mobile, String pin, boolean savePin) {
        activity.navigate(R.id.btn_login);
        LoginFragment login = screen(activity, LoginFragment.class);
        type(login, R.id.inputMob, mobile);
        type(login, R.id.inputPin, pin);
        ((CheckBox) login.getView().findViewById(R.id.htd_frag_loginregister_savepin)).setChecked(savePin);
        click(login, R.id.btn_login);
        return login;
    }

    @Test
    public void loginUnlocksTheAccountAndKeepsThePin() {
        Dataportal.Account account = Dataportal.account("01710000001", "4711");
        account.orgId = 44;

        login("01710000001", "4711", true);

        screen(activity, MainMenuFragment.class);
        DbHandler db = DbHandler.getInstance(activity);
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

        assertEquals("Rufnummer oder PIN falsch.", dialogMessage());
        assertEquals("", DbHandler.getInstance(activity).getConfigItem("uid"));
        assertEquals("", GlobalSettings.getPrefs().getString("STORED_PIN", ""));
        assertTrue(login.isResumed());
    }
}
