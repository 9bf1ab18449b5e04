/*
 * Forwards a purchase option delivered as text to the fragment, which processes the purchase with
 * it.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.callback.StringCallback;

class StringResultCallback implements StringCallback {
    final ProductReadyFragment2 fragment;

    StringResultCallback(ProductReadyFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onText(String purchaseOption) {
        fragment.processPurchase(purchaseOption);
    }
}
