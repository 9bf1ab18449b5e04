/*
 * Positive button of the GPS-disabled prompt: starts the system location source settings screen
 * from the fragment so the user can switch location on.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenSettingsListener implements DialogInterface.OnClickListener {
    final ProductSelectionFragment fragment;

    OpenSettingsListener(ProductSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        fragment.startActivity(intent);
    }
}
