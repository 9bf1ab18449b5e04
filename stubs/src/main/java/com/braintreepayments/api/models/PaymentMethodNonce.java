// Stand-in for the Braintree SDK (PayPal billing service client): the one-time reference to an
// approved payment that the server charges.
package com.braintreepayments.api.models;

public class PaymentMethodNonce {

    private final String nonce;
    private final String description;

    public PaymentMethodNonce(String nonce, String description) {
        this.nonce = nonce;
        this.description = description;
    }

    public String getNonce() {
        return nonce;
    }

    public String getDescription() {
        return description;
    }
}
