/*
 * Dialog listener for the delete-data confirmation: on a positive click it makes the owning
 * SettingsFragment wipe stored data, rebuild its menu, and log a debug message.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.util.AppLog;

class DeleteDataListener extends DefaultDialogListener {

  final SettingsFragment fragment;

  DeleteDataListener(SettingsFragment fragment) {
    super();
    this.fragment = fragment;
  }

  @Override
  public void onPositiveClick() {
    fragment.clearAllData();
    fragment.refreshMenu();
    AppLog.debug(fragment.getTAG(), "Data has been deleted");
  }
}
