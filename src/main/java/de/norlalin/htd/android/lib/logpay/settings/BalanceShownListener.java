/*
 * Dialog listener that, on a positive click, only writes a debug log entry tagged with the owning
 * SettingsFragment's tag.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.util.AppLog;

class BalanceShownListener extends DefaultDialogListener {

    final SettingsFragment fragment;

    BalanceShownListener(SettingsFragment parent) {
        this.fragment = parent;
    }

    @Override
    public void onPositiveClick() {
        AppLog.debug(fragment.getTAG(), "Kontostand wurde angezeigt");
    }
}
