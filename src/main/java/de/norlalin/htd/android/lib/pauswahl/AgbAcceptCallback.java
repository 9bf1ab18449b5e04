/*
 * Passes the result of the AGB dialog back to ProductReadyFragment. On acceptance it records the
 * AGBs as accepted and then retries the purchase; a refusal does nothing.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.callback.BooleanCallback;

class AgbAcceptCallback implements BooleanCallback {
    final ProductReadyFragment fragment;

    AgbAcceptCallback(ProductReadyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            // Setze Agbs entsprechend in den Einstellungen
            fragment.setAgbAsAccepted();
            fragment.purchase();
        }
    }
}
