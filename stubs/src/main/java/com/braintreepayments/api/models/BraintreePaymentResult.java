// Stand-in for the Braintree SDK (PayPal billing service client): a payment flow's result.
package com.braintreepayments.api.models;

public class BraintreePaymentResult {
}
