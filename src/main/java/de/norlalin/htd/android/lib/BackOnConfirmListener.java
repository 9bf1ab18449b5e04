/*
 * Returns to the previous screen once the user confirms a dialog. On the positive button it asks
 * the upload fragment for its back handler and calls onBackPressed on it, and does nothing when no
 * handler is set.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.system.SystemListener;

class BackOnConfirmListener extends DefaultDialogListener {

    final UploadEntitlementFragment fragment;

    BackOnConfirmListener(UploadEntitlementFragment uploadEntitlementFragment) {
        this.fragment = uploadEntitlementFragment;
    }

    @Override
    public void onPositiveClick() {
        SystemListener listener = fragment.getBackButtonHandler();
        if (listener != null) {
            listener.onBackPressed();
        }
    }
}
