/*
 * Second step of the expiring-and-in-check dialog: confirming the delete prompt asks the fragment
 * held by the parent listener to delete the entitlement.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class ConfirmRetryListener extends DefaultDialogListener {
    final ExpiringInCheckListener parent;

    ConfirmRetryListener(ExpiringInCheckListener parent) {
        this.parent = parent;
    }

    @Override
    public void onPositiveClick() {
        parent.fragment.deleteEntitlement();
    }
}
