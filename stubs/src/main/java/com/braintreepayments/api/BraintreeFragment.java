// Stand-in for the Braintree SDK (PayPal billing service client): holds the client token and
// reports the outcome of a PayPal flow to the listeners added to it, on the main thread.
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.ArrayList;
import java.util.List;

public class BraintreeFragment {

    /** Request code PayPal flows report a cancel with. */
    static final int PAYPAL_REQUEST_CODE = 13591;

    private final List<BraintreeListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    final String authorization;

    private BraintreeFragment(String authorization) {
        this.authorization = authorization;
    }

    /**
     * Any non-empty authorization string is accepted and the fragment is not added to the
     * activity, unlike the Braintree SDK, which parses it as a tokenization key or client token
     * and attaches the fragment.
     */
    public static BraintreeFragment newInstance(Activity activity, String authorization)
            throws InvalidArgumentException {
        if (activity == null) {
            throw new InvalidArgumentException("Activity is null");
        }
        if (TextUtils.isEmpty(authorization)) {
            throw new InvalidArgumentException("Authorization provided is invalid: " + authorization);
        }
        return new BraintreeFragment(authorization);
    }

    public void addListener(BraintreeListener listener) {
        listeners.add(listener);
    }

    void post(Runnable task) {
        handler.post(task);
    }

    void postConfiguration() {
        post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener l : new ArrayList<>(listeners)) {
                    if (l instanceof ConfigurationListener) {
                        ((ConfigurationListener) l).onConfigurationFetched(new Configuration());
                    }
                }
            }
        });
    }

    void postNonce(final PaymentMethodNonce nonce) {
        post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener l : new ArrayList<>(listeners)) {
                    if (l instanceof PaymentMethodNonceCreatedListener) {
                        ((PaymentMethodNonceCreatedListener) l).onPaymentMethodNonceCreated(nonce);
                    }
                }
            }
        });
    }

    void postCancel(final int requestCode) {
        post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener l : new ArrayList<>(listeners)) {
                    if (l instanceof BraintreeCancelListener) {
                        ((BraintreeCancelListener) l).onCancel(requestCode);
                    }
                }
            }
        });
    }

    void postError(final Exception error) {
        post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener l : new ArrayList<>(listeners)) {
                    if (l instanceof BraintreeErrorListener) {
                        ((BraintreeErrorListener) l).onError(error);
                    }
                }
            }
        });
    }
}
