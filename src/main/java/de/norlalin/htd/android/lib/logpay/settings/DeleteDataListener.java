/*
 * Confirmation listener for the delete-data dialog. A positive click makes the settings fragment
 * wipe all stored data, and the deletion is then logged under the fragment's tag.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.util.AppLog;

class DeleteDataListener extends DefaultDialogListener {

    final SettingsFragment settings;

    DeleteDataListener(SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onPositiveClick() {
        settings.clearAllData();
        AppLog.debug(settings.getTAG(), "Data has been deleted");
    }
}
