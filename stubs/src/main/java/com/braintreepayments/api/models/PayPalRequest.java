// Stand-in for the Braintree SDK (PayPal billing service client): what PayPal is asked to approve.
package com.braintreepayments.api.models;

public class PayPalRequest {

    public static final String INTENT_AUTHORIZE = "authorize";
    public static final String USER_ACTION_COMMIT = "commit";

    private String amount;
    /**
     * Never read here, unlike the SDK, which sends these three to PayPal.
     */
    private String intent;
    private String userAction;
    private String currencyCode;

    public PayPalRequest() {
    }

    public PayPalRequest(String amount) {
        this.amount = amount;
    }

    public PayPalRequest intent(String intent) {
        this.intent = intent;
        return this;
    }

    public PayPalRequest userAction(String userAction) {
        this.userAction = userAction;
        return this;
    }

    public PayPalRequest currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public String getAmount() {
        return amount;
    }
}
