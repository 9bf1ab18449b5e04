/*
 * Turns a click into an ACTION_VIEW intent for the URL that getAGBUrl returns, started through the
 * fragment, so the fragment must be attached when the click arrives.
 */
package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the terms (AGB) page of the active tariff in the browser.
 */
class AgbClickListener implements View.OnClickListener {
    final CreditCardPurchaseFragment fragment;

    AgbClickListener(CreditCardPurchaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getAGBUrl())));
    }
}
