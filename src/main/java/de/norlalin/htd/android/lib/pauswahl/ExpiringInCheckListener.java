/*
 * Listener for the expiring-and-in-check dialog: positive selects the YoungTicketPLUS row as in
 * the expiring case, while negative does not delete at once but opens a delete confirmation whose
 * ConfirmRetryListener reaches the fragment through this object.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class ExpiringInCheckListener extends DefaultDialogListener {
    final ProductSelectionFragment fragment;

    ExpiringInCheckListener(ProductSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositiveClick() {
        fragment.selectProduct(fragment.findYoungTicketIndex());
    }

    @Override
    public void onNegativeClick() {
        CommonDialogs.showDeleteConfirmDialog(fragment.getContext(), new ConfirmRetryListener(this));
    }
}
