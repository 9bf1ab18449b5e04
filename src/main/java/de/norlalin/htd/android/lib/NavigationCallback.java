/*
 * Takes the response text and, if the owning SettingsFragment currently has a navigator, shows a
 * ChangePersonalDataFragment built from that text; without a navigator the response is dropped.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.navigation.Navigator;

class NavigationCallback implements StringCallback {
    final SettingsFragment activity;

    NavigationCallback(SettingsFragment act) {
        this.activity = act;
    }

    @Override
    public void onText(String responseXML) {
        Navigator navigationHandler =
            activity.getNavigationHandler();
        if (navigationHandler != null) {
            navigationHandler.showFragment(ChangePersonalDataFragment.newInstance(responseXML));
        }
    }
}
