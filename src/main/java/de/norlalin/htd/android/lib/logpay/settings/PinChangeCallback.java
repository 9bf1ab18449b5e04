/*
 * Sends a PIN change request when the change-PIN dialog returns the old and new PIN. The payload
 * carries a Md5Digest of the new PIN, and the old PIN is passed as session. The settings fragment
 * is the network callback, so it receives the result in onDataAvailable.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.callback.StringPairCallback;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.sys4.lib.Md5Digest;

class PinChangeCallback implements StringPairCallback {

    final SettingsFragment settings;

    PinChangeCallback(SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onPair(String oldPin, String newPin) {
        Md5Digest digest = new Md5Digest(newPin);
        // Stored on the fragment before the launch so that onDataAvailable still has the new PIN
        // when the result arrives.
        settings.newPin = newPin;

        NetworkTaskLauncher.launch(new RequestBuilder()
                .withNetworkCallback(settings)
                .withProcess("generic.ChangePinProzess")
                .withPayload("<changePin>" + digest.getDigest() + "</changePin>")
                .withSession(oldPin)
                .withIdlingResource(settings.getIdlingHandler())
                .build());
    }
}
