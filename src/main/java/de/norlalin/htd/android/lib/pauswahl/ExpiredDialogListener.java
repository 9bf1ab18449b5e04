/*
 * Dialog callback for an expired entitlement: confirming replaces the owning tariff screen with an
 * upload screen. Only the positive button is overridden.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.UploadEntitlementFragment;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class ExpiredDialogListener extends DefaultDialogListener {

	final TariffSelectFragment fragment;

	ExpiredDialogListener(TariffSelectFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPositiveClick() {
		// False is passed here, while the missing-status path in the tariff screen passes true.
		fragment.switch2Next(new UploadEntitlementFragment(false));
	}
}
