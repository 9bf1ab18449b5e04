/*
 * Closes a region description dialog when its OK button is pressed, by cancelling the dialog it
 * receives.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

class InfoDialogOkListener implements DialogInterface.OnClickListener {
    final RegionInfoClickListener owner;

    InfoDialogOkListener(RegionInfoClickListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
