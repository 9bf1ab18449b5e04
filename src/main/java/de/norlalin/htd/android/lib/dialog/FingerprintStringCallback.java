/*
 * Wraps a StringCallback. For any fingerprint mode other than 1, the PIN held in PinStorage is
 * forwarded instead of the entered text; in mode 1 the entered PIN is passed through unchanged.
 */
package de.norlalin.htd.android.lib.dialog;

import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintKeyInfo;
import de.norlalin.htd.android.lib.util.PinStorage;

final class FingerprintStringCallback implements StringCallback {

    final FingerprintKeyInfo fingerprintStatus;
    final StringCallback callback;

    FingerprintStringCallback(final FingerprintKeyInfo fingerprintStatus, final StringCallback callback) {
        this.fingerprintStatus = fingerprintStatus;
        this.callback = callback;
    }

    @Override
    public void onText(final String pin) {
        final String s = fingerprintStatus.getMode() != 1 ? PinStorage.getStoredPin() : pin;
        callback.onText(s);
    }
}
