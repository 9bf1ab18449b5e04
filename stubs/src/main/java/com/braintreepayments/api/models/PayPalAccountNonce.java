// Stand-in for the Braintree SDK (PayPal billing service client): a nonce from a PayPal approval.
package com.braintreepayments.api.models;

public class PayPalAccountNonce extends PaymentMethodNonce {

    public PayPalAccountNonce(String nonce, String description) {
        super(nonce, description);
    }
}
