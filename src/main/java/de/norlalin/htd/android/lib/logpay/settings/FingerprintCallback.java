/*
 * Takes the text delivered by fingerprint authentication and has the settings fragment open
 * ChangeUserKmFragment with it.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.callback.StringCallback;

class FingerprintCallback implements StringCallback {

    final SettingsFragment settings;

    FingerprintCallback(SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onText(String text) {
        settings.switch2Next(ChangeUserKmFragment.newInstance(text));
    }
}
