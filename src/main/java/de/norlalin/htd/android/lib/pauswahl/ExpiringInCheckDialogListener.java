/*
 * Callback for the expiring-and-in-check dialog. Confirming opens the selected ticket; declining
 * does not delete straight away but first shows a delete confirmation.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class ExpiringInCheckDialogListener extends DefaultDialogListener {

	/**
	 * Package-visible so the delete listener created below can reach the tariff screen through
	 * this listener.
	 */
	final TariffSelectFragment fragment;

	ExpiringInCheckDialogListener(TariffSelectFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPositiveClick() {
		fragment.openSelectedTicket();
	}

	@Override
	public void onNegativeClick() {
		CommonDialogs.showDeleteConfirmDialog(fragment.getContext(), new ExpiringInCheckDeleteListener(this));
	}
}
