// Stand-in for the Braintree SDK (PayPal billing service client): receives a single response.
package com.braintreepayments.api.interfaces;

public interface BraintreeResponseListener<T> {

    void onResponse(T response);
}
