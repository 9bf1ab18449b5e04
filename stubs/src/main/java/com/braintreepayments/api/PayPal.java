// Stand-in for the Braintree SDK (PayPal billing service client). No PayPal approval happens
// here: a request is reported as cancelled by the user (or as an error for a request without an
// amount), unless a test has handed in the nonce of an approval with setApprovalForTest.
package com.braintreepayments.api;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

public class PayPal {

    private static PayPalAccountNonce approval;

    /** Test hook: the next PayPal request is approved with this nonce (once). */
    public static void setApprovalForTest(PayPalAccountNonce nonce) {
        approval = nonce;
    }

    public static void requestOneTimePayment(BraintreeFragment fragment, PayPalRequest request) {
        if (request.getAmount() == null) {
            fragment.postError(new IllegalArgumentException("An amount must be specified for the Single Payment flow."));
            return;
        }
        finish(fragment);
    }

    public static void requestBillingAgreement(BraintreeFragment fragment, PayPalRequest request) {
        finish(fragment);
    }

    /**
     * No switch to a browser or the PayPal app happens, unlike the SDK; the flow ends at once with
     * the test nonce or a cancel.
     */
    private static void finish(BraintreeFragment fragment) {
        fragment.postConfiguration();
        PayPalAccountNonce nonce = approval;
        approval = null;
        if (nonce != null) {
            fragment.postNonce(nonce);
        } else {
            fragment.postCancel(BraintreeFragment.PAYPAL_REQUEST_CODE);
        }
    }
}
