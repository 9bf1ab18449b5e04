/*
 * Takes the text delivered by fingerprint authentication and has the settings fragment open
 * ChangeUserDataFragment with it.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.callback.StringCallback;

class PersonalDataCallback implements StringCallback {

    final SettingsFragment settings;

    PersonalDataCallback(SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onText(String text) {
        settings.switch2Next(ChangeUserDataFragment.newInstance(text));
    }
}
