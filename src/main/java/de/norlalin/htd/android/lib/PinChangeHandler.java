/*
 * Sends a PIN change request on receiving the old and new PIN. The new PIN is encoded with
 * EncodedPin and placed in the changePin payload, the old PIN serves as the session, and
 * SettingsFragment receives the network result as callback.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.callback.StringPairCallback;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.sys4.lib.EncodedPin;

class PinChangeHandler implements StringPairCallback {
    final SettingsFragment activity;

    PinChangeHandler(SettingsFragment main) {
        this.activity = main;
    }

    @Override
    public void onPair(String oldPin, String pin) {
        EncodedPin pinObj = new EncodedPin(pin);
        //store this temporarily until the change has been successful
        activity.pendingPin = pin;
        NetworkTaskLauncher.launch(new RequestBuilder()
            .withNetworkCallback(activity)
            .withProcess("generic.ChangePinProzess")
            .withPayload("<changePin>" + pinObj.getValue() + "</changePin>")
            .withSession(oldPin)
            .withIdlingResource(activity.getIdlingHandler())
            .build());
    }
}
