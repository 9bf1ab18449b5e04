/*
 * Shows a region's description in an alert dialog built with the adapter's context when a row's
 * info button is tapped. setCancelable(false) means back or outside taps do not dismiss it, so
 * only the OK button closes it.
 */
package de.norlalin.htd.android.lib;

import android.app.AlertDialog;
import android.view.View;

import de.norlalin.htd.android.lib.util.Ticket2;

class RegionInfoClickListener implements View.OnClickListener {
    final RegionListAdapter adapter;
    final Ticket2 region;

    RegionInfoClickListener(RegionListAdapter adapter, Ticket2 region) {
        this.adapter = adapter;
        this.region = region;
    }

    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.context);
        builder.setMessage(region.getDescription()).setCancelable(false).setPositiveButton("OK", new InfoDialogOkListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
