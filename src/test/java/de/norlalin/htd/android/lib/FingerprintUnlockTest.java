/*
 * Drives the settings screens under Robolectric on a device whose fingerprint feature, permission,
 * detected hardware, one enrolled finger and secure keyguard are all set through shadows, with
 * SoftwareAndroidKeyStore installed before the test app is built. The test turns fingerprint use
 * on in the activation dialog and checks the global flag. It then opens the personal data screen,
 * waits until FingerprintConfirmFragment is resumed, reports a recognised finger and expects the
 * form to show the stored first name. tearDown undoes the key store install and closes the app, so
 * the next test starts without either.
 */
package de.norlalin.htd.android.lib;

import static de.norlalin.htd.android.lib.HtdScreens.clickEntry;
import static de.norlalin.htd.android.lib.HtdScreens.screen;
import static de.norlalin.htd.android.lib.HtdScreens.text;
import static de.norlalin.htd.android.lib.HtdScreens.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintConfirmFragment;
import de.norlalin.htd.android.lib.logpay.settings.ChangeUserDataFragment;
import de.norlalin.htd.android.lib.logpay.settings.SettingsFragment;
import de.norlalin.htd.android.lib.security.fingerprint.SoftwareAndroidKeyStore;
import de.norlalin.htd.android.lib.util.GlobalSettings;

/** On a device with an enrolled finger, fingerprint use is switched on in the settings and a finger then unlocks the stored PIN. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintUnlockTest {

    /**
     * Assigned only inside the test, so it is still null in tearDown when the test fails before
     * the app is built; the null check covers that.
     */
    private TicketingTestSupport app;

    @After
    public void tearDown() throws Exception {
        // Runs unconditionally, because install happens before the app is created and must be
        // undone even if building the app throws.
        SoftwareAndroidKeyStore.uninstall();
        if (app != null) app.close();
    }

    @Test
    public void activatedFingerprintUnlocksTheStoredPinForThePersonalData() throws Exception {
        android.app.Application device = RuntimeEnvironment.getApplication();
        // All the device conditions are in place before TicketingTestSupport is constructed: the
        // fingerprint system feature, the permission, detected hardware with one enrolled
        // fingerprint, and a secure keyguard.
        shadowOf(device.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(device).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(device.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(device.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // Installed before the app exists and removed again in tearDown.
        SoftwareAndroidKeyStore.install();
        // the app that carries the library offers fingerprint use
        shadowOf(device.getPackageManager()).getInternalMutablePackageInfo(device.getPackageName())
                .applicationInfo.metaData.putString("de.norlalin.FingerprintUse", "true");
        // The firstName put into the account data is the value the personal data form must show
        // once the finger has unlocked it.
        app = new TicketingTestSupport("01705554003");
        app.account.data.put("firstName", "Erika");
        HTDActivity activity = app.activity;

        // First pass: the account screen, then the safety entry, then the fingerprint activation
        // entry, each clicked as the first list row whose text starts with the given string.
        activity.navigate(R.id.btn_Konto);
        clickEntry(screen(activity, SettingsFragment.class), R.id.main_listview, activity.getString(R.string.item_safety));
        clickEntry(screen(activity, SettingsFragment.class), R.id.main_listview, activity.getString(R.string.lbl_activate_fingerprint));
        // The activation dialog is the latest dialog Robolectric recorded as shown; checking its
        // switch and pressing the positive button must leave GlobalSettings reporting fingerprint
        // use as enabled.
        Dialog activation = ShadowDialog.getLatestDialog();
        ((SwitchCompat) activation.findViewById(R.id.use_fingerprint)).setChecked(true);
        ((AlertDialog) activation).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(GlobalSettings.isFingerprintEnabled());

        // Second pass: opening personal data brings up FingerprintConfirmFragment, which is found
        // by its class name used as the fragment tag.
        activity.navigate(R.id.btn_Konto);
        clickEntry(screen(activity, SettingsFragment.class), R.id.main_listview, activity.getString(R.string.lbl_personal_data));
        // the sensor listens once the fingerprint dialog is up
        String dialog = FingerprintConfirmFragment.class.getName();
        // Both checks are needed: findFragmentByTag returns null until the dialog has been added,
        // and the success is reported only after the dialog is resumed.
        until(() -> activity.getSupportFragmentManager().findFragmentByTag(dialog) != null
                && activity.getSupportFragmentManager().findFragmentByTag(dialog).isResumed());
        // Reports the enrolled finger as recognised to whichever authentication callback is
        // currently registered.
        sensor.authenticationSucceeds();
        ChangeUserDataFragment form = screen(activity, ChangeUserDataFragment.class);
        // Polled with until, which keeps advancing the main looper, so replies delivered after the
        // callback are handled before the field is compared.
        until(() -> text(form, R.id.edit_firstname).equals("Erika"));
    }
}
