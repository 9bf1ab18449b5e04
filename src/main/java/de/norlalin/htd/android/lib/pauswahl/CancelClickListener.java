/*
 * Dialog button listener that only cancels its own dialog; it is the negative button of the
 * GPS-disabled prompt in ProductSelectionFragment.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ProductSelectionFragment fragment;

    CancelClickListener(ProductSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
