package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.dialog.listener.DialogListener;
import de.norlalin.htd.android.lib.util.GlobalSettings;

class ConfirmDialogListener extends DialogListener {
    final SettingsFragment activity;

    ConfirmDialogListener(SettingsFragment main) {
        this.activity = main;
    }

    @Override
    public void onPositiveClick() {
        // we have to reset the loginData (remove the PIN for login)

        GlobalSettings.storePin("");
        activity.refreshMenu();
    }
}
