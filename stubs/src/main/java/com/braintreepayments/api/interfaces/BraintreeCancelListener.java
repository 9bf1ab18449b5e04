// Stand-in for the Braintree SDK (PayPal billing service client): a listener BraintreeFragment
// reports to.
package com.braintreepayments.api.interfaces;


public interface BraintreeCancelListener extends BraintreeListener {

    void onCancel(int requestCode);
}
