// Stand-in for the Braintree SDK (PayPal billing service client): a listener BraintreeFragment
// reports to.
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.BraintreePaymentResult;

public interface BraintreePaymentResultListener extends BraintreeListener {

    void onBraintreePaymentResult(BraintreePaymentResult result);
}
