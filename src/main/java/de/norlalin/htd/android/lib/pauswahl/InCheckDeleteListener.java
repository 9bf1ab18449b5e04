/*
 * Confirmation callback for deleting an entitlement from the in-check dialog; confirming makes the
 * tariff screen send the delete request.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class InCheckDeleteListener extends DefaultDialogListener {

	final InCheckDialogListener parent;

	InCheckDeleteListener(InCheckDialogListener parent) {
		this.parent = parent;
	}

	@Override
	public void onPositiveClick() {
		parent.fragment.deleteEntitlement();
	}
}
