/*
 * Dialog callback for an expiring entitlement. Confirming continues to the selected ticket through
 * the tariff screen, and declining moves on to a fresh upload screen instead.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.UploadEntitlementFragment;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class ExpiringDialogListener extends DefaultDialogListener {

	final TariffSelectFragment fragment;

	ExpiringDialogListener(TariffSelectFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPositiveClick() {
		fragment.openSelectedTicket();
	}

	@Override
	public void onNegativeClick() {
		fragment.switch2Next(new UploadEntitlementFragment(false));
	}
}
