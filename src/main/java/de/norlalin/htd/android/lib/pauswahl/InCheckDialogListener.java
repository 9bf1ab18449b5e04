/*
 * Callback for the in-check dialog. Only declining is handled here, by opening a delete
 * confirmation whose listener reaches back to the tariff screen.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class InCheckDialogListener extends DefaultDialogListener {

	final TariffSelectFragment fragment;

	InCheckDialogListener(TariffSelectFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onNegativeClick() {
		CommonDialogs.showDeleteConfirmDialog(fragment.getContext(), new InCheckDeleteListener(this));
	}
}
