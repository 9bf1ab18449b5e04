/*
 * Listener for the expiring-entitlement dialog with two ways out: positive continues the purchase
 * by selecting the row that findYoungTicketIndex returns, negative moves on to a new
 * UploadEntitlementFragment constructed with false.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.UploadEntitlementFragment;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class ExpiringDialogListener2 extends DefaultDialogListener {
    final ProductSelectionFragment fragment;

    ExpiringDialogListener2(ProductSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositiveClick() {
        fragment.selectProduct(fragment.findYoungTicketIndex());
    }

    @Override
    public void onNegativeClick() {
        fragment.switch2Next(new UploadEntitlementFragment(false));
    }
}
