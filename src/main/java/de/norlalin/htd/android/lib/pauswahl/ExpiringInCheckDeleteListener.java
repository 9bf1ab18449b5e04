/*
 * Second-stage confirmation for the expiring-and-in-check dialog: confirming reaches the tariff
 * screen through the parent listener and has it send the delete request.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class ExpiringInCheckDeleteListener extends DefaultDialogListener {

	final ExpiringInCheckDialogListener parent;

	ExpiringInCheckDeleteListener(ExpiringInCheckDialogListener parent) {
		this.parent = parent;
	}

	@Override
	public void onPositiveClick() {
		parent.fragment.deleteEntitlement();
	}
}
