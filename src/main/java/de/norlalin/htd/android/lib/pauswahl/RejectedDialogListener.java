/*
 * Callback for the rejected-entitlement dialog: confirming replaces the tariff screen with a fresh
 * upload screen, passing false as the expired case does.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.UploadEntitlementFragment;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class RejectedDialogListener extends DefaultDialogListener {

	final TariffSelectFragment fragment;

	RejectedDialogListener(TariffSelectFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPositiveClick() {
		fragment.switch2Next(new UploadEntitlementFragment(false));
	}
}
