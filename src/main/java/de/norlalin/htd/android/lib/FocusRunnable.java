/*
 * Delayed focus step posted by focusDelayed: it moves focus to the stored view only while the
 * fragment is still added.
 */
package de.norlalin.htd.android.lib;

import android.view.View;

class FocusRunnable implements Runnable {
    final CreditCardPurchaseFragment fragment;
    final View view;

    FocusRunnable(CreditCardPurchaseFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void run() {
        if (fragment.isAdded()) {
            view.requestFocus();
        }
    }
}
