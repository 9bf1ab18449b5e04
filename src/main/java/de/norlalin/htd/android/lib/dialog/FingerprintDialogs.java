/*
 * Offers fingerprint activation and fingerprint login. Activation shows a non-cancellable dialog
 * around an ActivateFingerprintView, and ActivateFingerprintClickListener handles its OK button.
 * handleFingerprintConfirm turns the view's choices into the "fingerprint_confirmation" flag in
 * GlobalSettings, and that flag in turn suppresses confirm type 0. Login builds a crypto prompt
 * for a stored key and shows it in a FingerprintConfirmFragment that reports through a
 * StringCallback.
 */
package de.norlalin.htd.android.lib.dialog;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.util.DialogBuilderUtils;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.ActivateFingerprintView;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintConfirmFragment;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintKeyInfo;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintAvailability;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintKeyManager;
import de.norlalin.htd.android.lib.util.GlobalSettings;

public final class FingerprintDialogs {

  public static void showFingerprintActivation(FragmentActivity activity) {
    // Both public entry points pass confirm type 1; this one has no reason text and no listener.
    showFingerprintConfirm(activity,
                           null,
                           1,
                           null);
  }

  public static void showFingerprintActivationWithListener(
      FragmentActivity activity,
      String reason,
      DefaultDialogListener listener) {
    showFingerprintConfirm(activity,
                           reason,
                           1,
                           listener);
  }

  @SuppressLint("RestrictedApi")
  private static void showFingerprintConfirm(FragmentActivity activity,
                                             String reason,
                                             int confirmType,
                                             DefaultDialogListener listener) {
    // Without fingerprint support nothing is shown and the listener is not called.
    if (!FingerprintAvailability.isAvailable(activity)) {
      return;
    }
    // Type 0 is skipped once the confirmation flag has been stored through
    // handleFingerprintConfirm.
    if (confirmType == 0 &&
        GlobalSettings.isFlagSet("fingerprint_confirmation")) {
      return;
    }

    // The view starts from the user's current fingerprint setting, so the dialog reflects it.
    boolean userWantFingerprint = GlobalSettings.isFingerprintEnabled();
    ActivateFingerprintView view = new ActivateFingerprintView(activity);
    view.setUserWantUseFingerprint(userWantFingerprint);
    view.setFingerprintConfirmType(confirmType);
    int padding = activity.getResources()
                          .getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
    // Left, top and right padding use the dialog margin, and the bottom gets none. With
    // setCancelable(false), back and outside taps do not close the dialog. The OK handler is
    // attached after create() because its constructor takes the created dialog.
    AlertDialog dialog =
        new AlertDialog.Builder(activity).setTitle(R.string.lbl_activate_fingerprint)
                                         .setView(view,
                                                  padding,
                                                  padding,
                                                  padding,
                                                  0)
                                         .setCancelable(false)
                                         .setPositiveButton(android.R.string.ok,
                                                            null)
                                         .create();
    DialogBuilderUtils.setPositiveClickListener(dialog, new ActivateFingerprintClickListener(view,
                                                                      confirmType,
                                                                      dialog,
                                                                      listener));
    dialog.show();
  }

  public static void showFingerprintLogin(FragmentActivity activity,
                                          StringCallback callback) {
    FingerprintKeyManager manager = new FingerprintKeyManager();
    // The key info supplies both the crypto object and the mode the fragment starts in. It is also
    // kept by FingerprintStringCallback, which wraps the caller's callback.
    FingerprintKeyInfo keyInfo = manager.createPrompt("default_key");
    FingerprintConfirmFragment fragment = new FingerprintConfirmFragment();
    fragment.setCryptoObject(keyInfo.getCryptoObject());
    fragment.setState(keyInfo.getMode());
    fragment.setResultCallback(new FingerprintStringCallback(keyInfo, callback));
    fragment.show(activity.getSupportFragmentManager(),
                  fragment.getClass().getName());
  }

  /**
   * Type 0: a checked "don't show again" sets the flag, while a null or unchecked value leaves it
   * unchanged. Type 1: if the view reports fingerprint enabled, the flag is cleared; otherwise
   * nothing changes. Other types are ignored.
   */
  static void handleFingerprintConfirm(int type, ActivateFingerprintView view) {
    switch (type) {
      case 0:
        Boolean confirm = view.getDontShowAgain();
        storeFingerprintConfirmed(confirm);
        break;
      case 1:
        boolean rejected = !view.isFingerprintEnabled();
        storeFingerprintRejected(rejected);
        break;
      default:
        break;
    }
  }

  private static void storeFingerprintConfirmed(Boolean confirm) {
    if (confirm != null && confirm) {
      GlobalSettings.enableFlag("fingerprint_confirmation");
    }
  }

  private static void storeFingerprintRejected(boolean isRejected) {
    if (!isRejected) {
      GlobalSettings.clearFlag("fingerprint_confirmation");
    }
  }

}
