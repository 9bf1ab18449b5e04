// Stand-in for the Braintree SDK (PayPal billing service client): device data for fraud checks,
// answered with a fresh correlation id.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;

import java.util.UUID;

public class DataCollector {

    public static void collectDeviceData(BraintreeFragment fragment, final BraintreeResponseListener<String> listener) {
        // Only a random correlation id is returned and the device is not inspected, unlike the
        // SDK.
        final String deviceData = "{\"correlation_id\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}";
        fragment.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(deviceData);
            }
        });
    }
}
