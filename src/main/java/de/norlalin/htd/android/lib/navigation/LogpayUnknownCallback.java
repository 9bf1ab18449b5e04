/*
 * Handles the result of the LogPay availability check started for registration; it ignores the
 * Boolean and navigates to position 880 again, without arguments.
 */
package de.norlalin.htd.android.lib.navigation;

import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;

class LogpayUnknownCallback implements ResultCallback {
    final NavigationManager navigationManager;
    LogpayUnknownCallback(NavigationManager navigationManager) {
        this.navigationManager = navigationManager;
    }
    @Override
    public void onResult(Object object) {
        onUnknownLogpay((Boolean)object);
    }

    public void onUnknownLogpay(Boolean flag) {
        navigationManager.navigateTo(880);
    }
}
