/*
 * Runs on the UI thread, posted there by submitThreeDs, and starts a fresh ThreeDsAuthTask with
 * the ACS URL first and the post data second, as doRequest expects.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.util.AppLog;

class ThreeDsRunnable implements Runnable {
    final CreditCardPurchaseFragment fragment;
    final String acsUrl;
    final String postData;

    ThreeDsRunnable(CreditCardPurchaseFragment fragment, String acsUrl, String postData) {
        this.fragment = fragment;
        this.acsUrl = acsUrl;
        this.postData = postData;
    }

    public void run() {
        AppLog.info("UI thread", "I am the UI thread");
        new ThreeDsAuthTask(fragment).execute(acsUrl, postData);
    }
}
