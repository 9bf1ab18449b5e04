/*
 * String callback that passes the received response text unchanged to requestBalance on the owning
 * SettingsFragment.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.callback.StringCallback;

class FailureCallback implements StringCallback {
    final SettingsFragment activity;

    FailureCallback(SettingsFragment act) {
        this.activity = act;
    }

    @Override
    public void onText(String responseXML) {
        activity.requestBalance(responseXML);
    }
}
