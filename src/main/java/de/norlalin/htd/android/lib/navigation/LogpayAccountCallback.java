/*
 * Handles the result of the LogPay availability check started for the account screen; whatever the
 * Boolean says, it asks the navigation manager for the account screen again.
 */
package de.norlalin.htd.android.lib.navigation;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;

class LogpayAccountCallback implements ResultCallback {
    final NavigationManager navigationManager;
    LogpayAccountCallback(NavigationManager navigationManager) {
        this.navigationManager = navigationManager;
    }

    @Override
    public void onResult(Object object) {
        onAccountResult((Boolean)object);
    }

    public void onAccountResult(Boolean haveAccount) {
        navigationManager.navigateTo(R.id.btn_Konto);
    }
}
