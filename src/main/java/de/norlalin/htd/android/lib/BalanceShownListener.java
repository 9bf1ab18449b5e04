/*
 * When the balance dialog is confirmed with the positive button, logs a debug entry and asks the
 * owning SettingsFragment to refresh its menu.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.util.AppLog;

class BalanceShownListener extends DefaultDialogListener {
    final SettingsFragment activity;

    BalanceShownListener(SettingsFragment main) {
        this.activity = main;
    }

    @Override
    public void onPositiveClick() {
        //betrags-anzeige OK: Menu refresh
        AppLog.debug("Einstellungen", "Kontostand wurde angezeigt");
        activity.refreshMenu();
    }
}
