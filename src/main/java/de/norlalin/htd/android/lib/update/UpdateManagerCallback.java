/*
 * Passes the result of the LogPay enabled check back to its UpdateManager, which notifies its
 * listener whether the Boolean is true or false.
 */
package de.norlalin.htd.android.lib.update;

import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;

class UpdateManagerCallback implements ResultCallback {

	final UpdateManager owner;

	UpdateManagerCallback(final UpdateManager owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(final Object result) {
		onSettingsChanged((Boolean) result);
	}

	public void onSettingsChanged(final Boolean result) {
		owner.notifyListener();
	}
}
