package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.callback.TextCallback;

class FailureCallback implements TextCallback {
    final SettingsFragment activity;

    FailureCallback(SettingsFragment act) {
        this.activity = act;
    }

    @Override
    public void onText(String responseXML) {
        activity.requestBalance(responseXML);
    }
}
