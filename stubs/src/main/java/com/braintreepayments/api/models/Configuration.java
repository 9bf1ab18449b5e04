// Stand-in for the Braintree SDK (PayPal billing service client): the fetched merchant
// configuration.
package com.braintreepayments.api.models;

/**
 * Empty, unlike the SDK's Configuration, which carries the merchant's settings.
 */
public class Configuration {
}
