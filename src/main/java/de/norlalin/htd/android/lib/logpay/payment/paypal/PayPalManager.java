/*
 * Runs Braintree PayPal flows that depend on a client token issued by the server. Both public
 * entry points first call getClientToken, which launches the "paypal.GenerateClientTokenProcess"
 * request. When its DataListener receives data, the error message is read from ProcessDataHandler.
 * If it is empty, the client token stored there, not the callback's data argument, is used to
 * create a BraintreeFragment. executePayPalRequest then starts a one-time payment or a billing
 * agreement and passes the resulting PayPal nonce to the caller. collectDeviceData instead returns
 * Braintree's device-data string.
 */
package de.norlalin.htd.android.lib.logpay.payment.paypal;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringDef;
import android.text.TextUtils;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreePaymentResultListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.idling.IdlingProvider;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

public class PayPalManager {

    /**
     * Receives the PayPal nonce from executePayPalRequest after its working dialog has been
     * cancelled.
     */
    public interface NonceCreatedListener {
        void onNonceCreated(PayPalAccountNonce nonce);
    }

    /**
     * Receives the device-data string produced by Braintree's DataCollector.
     */
    public interface DataCollectListener {
        void onDataCollected(String deviceData);
    }

    /**
     * Source-retained string constants, so lint can check the requestType argument against these
     * three values. CHECKOUT and NOT_VAULTED both lead to a one-time payment, and VAULTED leads to
     * a billing agreement.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            RequestType.CHECKOUT,
            RequestType.VAULTED,
            RequestType.NOT_VAULTED
    })
    public @interface RequestType {
        String CHECKOUT = "CHECKOUT";
        String VAULTED = "VAULTED";
        String NOT_VAULTED = "NOT_VAULTED";
    }

    /**
     * Fetches a client token, builds a BraintreeFragment from it, and starts the PayPal flow
     * chosen by requestType. The nonce is delivered asynchronously through listener. If the token
     * request reports an error, an error dialog is shown and listener is never called. A
     * requestType outside the three constants matches no case, so no PayPal request is made.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static void executePayPalRequest(final Activity activity, final PayPalRequest request, final NonceCreatedListener listener, @RequestType final String requestType) {
        getClientToken(activity, new DataListener() {
            // Holds the dialog opened by onProgress so that the no-argument hideProgress can
            // dismiss it. It stays null if onProgress never ran.
            private Dialog progress;

            @Override
            public void onProgress(String message) {
                progress = ProgressDialogs.showWorkingDialog(activity);
            }

            @Override
            public void hideProgress() {
                if (progress != null)
                    progress.dismiss();
            }

            @Override
            public void onDataAvailable(String data) {
                String errorMessage = ProcessDataHandler.consumeErrorMessage();
                // TextUtils.isEmpty treats both null and "" as no error, which means the token
                // request succeeded.
                if (TextUtils.isEmpty(errorMessage)) {
                    String clientToken = ProcessDataHandler.getClientToken();
                    try {
                        // newInstance throws InvalidArgumentException when it cannot use the
                        // token. The catch below only prints the stack trace, so in that case
                        // listener is never called.
                        BraintreeFragment braintreeFragment = BraintreeFragment.newInstance(activity, clientToken);
                        // This second dialog covers the Braintree flow itself. Each of the five
                        // listeners below cancels it, so whichever event arrives first closes it.
                        // These events are configuration fetched, error, cancel, payment result or
                        // nonce. The isShowing check in hideProgress(Dialog) makes later calls do
                        // nothing.
                        final Dialog dialog = ProgressDialogs.showWorkingDialog(activity);
                        braintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                            @Override
                            public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                                hideProgress(dialog);
                                // The cast relies on this nonce coming from a PayPal request,
                                // which is the only kind started on this fragment.
                                listener.onNonceCreated((PayPalAccountNonce) paymentMethodNonce);
                            }
                        });
                        braintreeFragment.addListener(new ConfigurationListener() {
                            @Override
                            public void onConfigurationFetched(Configuration configuration) {
                                hideProgress(dialog);
                            }
                        });
                        braintreeFragment.addListener(new BraintreeErrorListener() {
                            @Override
                            public void onError(Exception e) {
                                hideProgress(dialog);
                            }
                        });
                        braintreeFragment.addListener(new BraintreeCancelListener() {
                            @Override
                            public void onCancel(int i) {
                                hideProgress(dialog);
                            }
                        });
                        braintreeFragment.addListener(new BraintreePaymentResultListener() {
                            @Override
                            public void onBraintreePaymentResult(BraintreePaymentResult braintreePaymentResult) {
                                hideProgress(dialog);
                            }
                        });
                        // CHECKOUT has no break, so it falls through to the same one-time payment
                        // call as NOT_VAULTED.
                        switch (requestType) {
                            case RequestType.CHECKOUT:

                            case RequestType.NOT_VAULTED:
                                PayPal.requestOneTimePayment(braintreeFragment, request);
                                break;
                            case RequestType.VAULTED:
                                PayPal.requestBillingAgreement(braintreeFragment, request);
                                break;
                        }
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On a server error, the callback's data becomes the dialog title and the
                    // consumed error text becomes the message.
                    ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                            .setContext(activity)
                            .setTitle(data)
                            .setMessage(errorMessage)
                            .build());
                }
            }

            // Overload that takes the Braintree working dialog. It is separate from the
            // no-argument hideProgress, which dismisses the token-request dialog.
            final void hideProgress(Dialog dialog) {
                if (dialog != null && dialog.isShowing())
                    dialog.cancel();
            }
        });
    }

    /**
     * Uses the same token step as executePayPalRequest, then asks DataCollector for device data
     * and forwards the string to listener. Unlike executePayPalRequest, a server error here shows
     * no dialog, and listener is simply not called. The same happens when the token is rejected.
     */
    public static void collectDeviceData(final HTDActivity activity, final DataCollectListener listener) {
        getClientToken(activity, new DataListener() {
            private Dialog progress;

            @Override
            public void onProgress(String message) {
                progress = ProgressDialogs.showWorkingDialog(activity);
            }

            @Override
            public void hideProgress() {
                if (progress != null)
                    progress.dismiss();
            }

            @Override
            public void onDataAvailable(String data) {
                String errorMessage = ProcessDataHandler.consumeErrorMessage();
                if (TextUtils.isEmpty(errorMessage)) {
                    String clientToken = ProcessDataHandler.getClientToken();
                    try {
                        BraintreeFragment braintreeFragment = BraintreeFragment.newInstance(activity, clientToken);
                        DataCollector.collectDeviceData(braintreeFragment, new BraintreeResponseListener<String>() {
                            @Override
                            public void onResponse(String s) {
                                listener.onDataCollected(s);
                            }
                        });
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Launches the token request. The activity is passed as the idling resource only when it
     * implements IdlingProvider; otherwise null is passed. The session is the stored PIN. For
     * example, if kvpId is 42, the payload is "<orgId>42</orgId>".
     */
    private static void getClientToken(Activity activity, DataListener dataListener) {
        IdlingProvider provider = activity instanceof IdlingProvider ? (IdlingProvider) activity : null;
        // Send orgID to get client token
        String orgID = "<orgId>" + Counters.kvpId + "</orgId>";
        NetworkTaskLauncher.launch(new RequestBuilder()
                .withNetworkCallback(dataListener)
                .withProcess("paypal.GenerateClientTokenProcess")
                .withPayload(orgID)
                .withSession(PinStorage.getStoredPin())
                .withIdlingResource(provider)
                .build());
    }

}
