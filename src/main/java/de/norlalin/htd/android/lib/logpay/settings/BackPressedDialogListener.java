/*
 * On a positive click, forwards a back press through the fragment's back button handler and does
 * nothing when none is set. PaymentMethodsFragment uses it after a method is deleted.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.system.SystemListener;

class BackPressedDialogListener extends DefaultDialogListener {
    final PaymentMethodsFragment fragment;
    BackPressedDialogListener (PaymentMethodsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositiveClick() {
        SystemListener systemListener = fragment.getBackButtonHandler();
        if (null != systemListener) {
            systemListener.onBackPressed();
        }
    }
}
