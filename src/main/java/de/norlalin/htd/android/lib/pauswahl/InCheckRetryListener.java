/*
 * Positive button of the in-check delete confirmation; it reaches the fragment through its parent
 * InCheckListener and asks it to delete the entitlement.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class InCheckRetryListener extends DefaultDialogListener {
    final InCheckListener parent;

    InCheckRetryListener(InCheckListener parent) {
        this.parent = parent;
    }

    @Override
    public void onPositiveClick() {
        parent.fragment.deleteEntitlement();
    }
}
