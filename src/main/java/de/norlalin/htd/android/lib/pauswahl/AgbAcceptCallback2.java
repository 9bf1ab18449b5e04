/*
 * Dialog callback holding the purchase fragment; a declined dialog calls nothing on it, while
 * acceptance records the terms and then restarts the purchase, in that order.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.callback.BooleanCallback;

/**
 * Called with the result of the terms dialog on the purchase screen; on acceptance it marks the
 * terms as accepted and starts the purchase again.
 */
class AgbAcceptCallback2 implements BooleanCallback {
    final ProductReadyFragment2 fragment;

    AgbAcceptCallback2(ProductReadyFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            fragment.setAgbAsAccepted();
            fragment.startTicketPurchase();
        }
    }
}
