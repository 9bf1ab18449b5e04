package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.callback.TextCallback;

class CompletionCallback implements TextCallback {
    final SettingsFragment activity;

    CompletionCallback(SettingsFragment act) {
        this.activity = act;
    }

    @Override
    public void onText(String completeAddress) {
        activity.refreshMenu();
    }
}
