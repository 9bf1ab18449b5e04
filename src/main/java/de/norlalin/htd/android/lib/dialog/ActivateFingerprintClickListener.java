/*
 * Handles the confirm click of a fingerprint activation dialog. When the view accepts the entered
 * PIN, it stores the chosen fingerprint setting in GlobalSettings and hands the view to
 * FingerprintDialogs with the request code. It then closes the dialog, notifies the optional
 * listener and sends an analytics event. A rejected PIN makes the click do nothing, so the dialog
 * stays open.
 */
package de.norlalin.htd.android.lib.dialog;

import android.support.v7.app.AlertDialog;
import android.view.View;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.ActivateFingerprintView;
import de.norlalin.htd.android.lib.util.GlobalSettings;

final class ActivateFingerprintClickListener implements View.OnClickListener {

    final ActivateFingerprintView fingerprintView;
    final int requestCode;
    final AlertDialog dialog;
    final DefaultDialogListener listener;

    ActivateFingerprintClickListener(final ActivateFingerprintView fingerprintView, final int requestCode,
                                     final AlertDialog dialog, final DefaultDialogListener listener) {
        this.fingerprintView = fingerprintView;
        this.requestCode = requestCode;
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onClick(final View v) {
        // Every other step depends on this PIN check. The setting is saved before the dialog
        // closes, and the event name follows the value that was saved.
        if (fingerprintView.isPinValid(GlobalSettings.getVersionCallback())) {
            final boolean enabled = fingerprintView.isFingerprintEnabled();
            GlobalSettings.setFingerprintEnabled(enabled);
            FingerprintDialogs.handleFingerprintConfirm(requestCode, fingerprintView);
            dialog.dismiss();
            if (listener != null) {
                listener.onPositiveClick();
            }
            AnalyticsEvents.sendViewItemEvent(enabled ? "biometry_on" : "biometry_off");
        }
    }
}
