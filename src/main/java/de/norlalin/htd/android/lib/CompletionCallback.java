/*
 * String callback that ignores the received address text and only asks the owning SettingsFragment
 * to refresh its menu.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.callback.StringCallback;

class CompletionCallback implements StringCallback {
    final SettingsFragment activity;

    CompletionCallback(SettingsFragment act) {
        this.activity = act;
    }

    @Override
    public void onText(String completeAddress) {
        activity.refreshMenu();
    }
}
