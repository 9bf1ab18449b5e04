// Stand-in for the Braintree SDK (PayPal billing service client): thrown for a missing
// authorization.
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
