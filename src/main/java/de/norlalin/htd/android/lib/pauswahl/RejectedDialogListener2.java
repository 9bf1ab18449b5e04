/*
 * Listener for the rejected-entitlement dialog: a positive click moves on to a new
 * UploadEntitlementFragment constructed with false, and the negative button keeps the inherited
 * behaviour.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.UploadEntitlementFragment;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class RejectedDialogListener2 extends DefaultDialogListener {
    final ProductSelectionFragment fragment;

    RejectedDialogListener2(ProductSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositiveClick() {
        fragment.switch2Next(new UploadEntitlementFragment(false));
    }
}
