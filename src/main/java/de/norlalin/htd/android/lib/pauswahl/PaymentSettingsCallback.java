/*
 * Callback that hands a chosen payment method to its receiver.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;

public interface PaymentSettingsCallback {
	void onResult(PaymentMethod pm);
}
