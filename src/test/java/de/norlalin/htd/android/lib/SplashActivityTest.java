/*
 * Checks the start-up splash that runs the data update steps before the main menu. The update runs
 * against the replacement server, and each test finishes once the splash finishes with result code
 * 1. The tests cover a clean run that loads region 44 in five steps and an error reply whose
 * dialog has to be confirmed. They also cover an offline start, where failed steps are counted as
 * done without a dialog.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.database.DbHandler;
import replacement.Dataportal;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        // The process is reset first so the server start below serves a clean account store.
        HtdHost.newProcess();
        ReplacementServer.start();
    }

    /**
     * Starts the host activity with a launch intent for the given region and returns the splash it
     * starts.
     */
    static SplashActivity startSplash(int kvp) {
        return HtdHost.splashOf(Robolectric.buildActivity(HTDActivity.class, HtdHost.launchIntent(kvp, 10)).setup().get());
    }

    @Test
    public void fiveUpdateStepsLoadTheRegionThenReturnToTheMainMenu() throws Exception {
        SplashActivity splash = startSplash(44);
        HtdHost.idleUntil(splash::isFinishing);

        assertTrue(splash.isFinishing());
        // Result code 1 is what the splash sets when it hands back to the main menu; each test
        // expects it on the way out.
        assertEquals(1, shadowOf(splash).getResultCode());
        ProgressBar progress = splash.findViewById(R.id.progressLoading);
        // One progress unit per update step, so five means every step reported completion.
        assertEquals(5, progress.getProgress());
        assertEquals(44, GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1));
        assertEquals("Verkehrsverbund Nordtal", KvpConfig2.getInstance(splash).getKvpName());
    }

    /** An error reply to a step shows its dialog, and OK goes on to the main menu. */
    @Test
    public void errorReplyShowsItsDialog() throws Exception {
        // The account's PIN is 1111 but 2222 is stored, so the server answers the first
        // authenticated step with its wrong-PIN error.
        Dataportal.Account account = Dataportal.account("01700000009", "1111");
        GlobalSettings.getPrefs().edit().putString("REG_MOB", account.mobile).putString("STORED_PIN", "2222").commit();
        DbHandler.getInstance(RuntimeEnvironment.getApplication()).setConfigItem("uid", account.uid);

        SplashActivity splash = startSplash(44);
        HtdHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Die PIN ist falsch.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // While the error dialog is showing, the splash stays open; only the positive button lets
        // it go on.
        assertFalse(splash.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HtdHost.idleUntil(splash::isFinishing);
        assertTrue(splash.isFinishing());
        assertEquals(1, shadowOf(splash).getResultCode());
    }

    /** Offline, a failed step counts as done and the start goes on. */
    @Test
    public void failedStepCountsAsDoneOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a failed step is treated as done instead of raising an error
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity offline = startSplash(44);
        // Five failures, one per update step, are needed before the splash counts all steps done
        // and finishes.
        for (int step = 0; step < 5; step++) {
            offline.onDataUpdateFailed("Keine Verbindung zum Server");
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(offline.isFinishing());
        assertEquals(1, shadowOf(offline).getResultCode());
    }
}
