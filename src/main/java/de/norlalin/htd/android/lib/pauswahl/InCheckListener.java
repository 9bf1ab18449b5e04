/*
 * Listener for the in-check entitlement dialog that overrides only the negative button: it opens a
 * delete confirmation, and the entitlement is deleted only if InCheckRetryListener gets that
 * dialog's positive click.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class InCheckListener extends DefaultDialogListener {
    final ProductSelectionFragment fragment;

    InCheckListener(ProductSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNegativeClick() {
        CommonDialogs.showDeleteConfirmDialog(fragment.getContext(), new InCheckRetryListener(this));
    }
}
