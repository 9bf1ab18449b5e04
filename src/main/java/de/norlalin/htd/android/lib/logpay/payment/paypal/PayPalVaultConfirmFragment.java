/*
 * Screen that adds PayPal as a payment method, with a switch choosing between a vaulted billing
 * agreement and a non-vaulted express type. Tapping the add button first checks the stored payment
 * methods. If one of the chosen type already exists, it shows an info dialog and stops. Otherwise
 * it posts an XML payload with a mode number to "web.AddPaymentMethodProcess". The vaulted path
 * first runs PayPalManager's billing-agreement flow and posts only once a nonce arrives. The
 * express path posts immediately with an empty nonce and email. A successful reply closes the
 * screen through the activity's back action.
 */
package de.norlalin.htd.android.lib.logpay.payment.paypal;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethodsResponse;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

public class PayPalVaultConfirmFragment extends BaseFragment implements DataListener {

    /**
     * Assigned in onViewCreated and read when the button is clicked, so the switch state is taken
     * at tap time.
     */
    SwitchCompat switchVault;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTAG() {
        return "PayPalVaultConfirm";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_paypal_vault_confirm, container, false);
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        switchVault = (SwitchCompat) view.findViewById(R.id.switch_vault);
        Button btnAdd = (Button) view.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isVaulted = switchVault.isChecked();
                // Check if there isn't already a paypal account added
                final PaymentMethodsResponse methods = ProcessDataHandler.getPaymentMethods();
                // The same type string drives both the duplicate check and the analytics event, so
                // the two always agree.
                final String paymentType = isVaulted ? "PAYPAL_BILLING_AGREEMENT" : "PAYPAL_USER_EXPRESS";
                if (methods.hasPaypalMethodOfType(paymentType)) {
                    InfoDialogs.showInfo(getContext(),
                            getString(R.string.msg_paypal_you_already_have_pm),
                            null
                    );
                    return;
                }
                if (isVaulted) {
                    // If the Braintree classes are absent at runtime, the call throws
                    // NoClassDefFoundError, and a PayPal-missing dialog is shown instead. This
                    // catch only covers work done synchronously inside the call.
                    try {
                        PayPalRequest payPalRequest = new PayPalRequest();
                        PayPalManager.executePayPalRequest(getActivity(), payPalRequest, new PayPalManager.NonceCreatedListener() {
                            @Override
                            public void onNonceCreated(PayPalAccountNonce nonce) {
                                // Mode 2 marks the vaulted method. The nonce's description is sent
                                // as the PayPal email. With nonce "n1", description "a@b" and
                                // kvpId 7, the payload is
                                // "<mode>2</mode><nonce>n1</nonce><paypal_email>a@b</paypal_email><selectedOrgId>7</selectedOrgId>".
                                int mode = 2;
                                String payload = String.format("<mode>%1$s</mode><nonce>%2$s</nonce><paypal_email>%3$s</paypal_email><selectedOrgId>%4$s</selectedOrgId>",
                                        mode,
                                        nonce.getNonce(),
                                        nonce.getDescription(),
                                        Counters.kvpId);
                                addPaymentMethod(payload);
                                AnalyticsEvents.sendAddPaymentInfoEvent(paymentType);
                            }
                        }, PayPalManager.RequestType.VAULTED);
                    } catch (NoClassDefFoundError e) {
                        ErrorDialogs.showPaypalMissingDialog(getContext());
                    }
                } else {
                    // Mode 1 marks the express method. No PayPal flow runs here, so the nonce and
                    // email are empty. With kvpId 7 the payload is
                    // "<mode>1</mode><nonce></nonce><paypal_email></paypal_email><selectedOrgId>7</selectedOrgId>".
                    int mode = 1;
                    String payload = String.format("<mode>%1$s</mode><nonce>%2$s</nonce><paypal_email>%3$s</paypal_email><selectedOrgId>%4$s</selectedOrgId>",
                            mode,
                            "",
                            "",
                            Counters.kvpId);
                    addPaymentMethod(payload);
                    AnalyticsEvents.sendAddPaymentInfoEvent(paymentType);
                }
            }
        });
    }

    /**
     * Posts the payload with this fragment as the network callback, so the reply reaches
     * onDataAvailable below. The stored PIN is used as the session.
     */
    final void addPaymentMethod(String payload) {
        NetworkTaskLauncher.launch(
                new RequestBuilder()
                        .withNetworkCallback(this)
                        .withProcess("web.AddPaymentMethodProcess")
                        .withPayload(payload)
                        .withSession(PinStorage.getStoredPin())
                        .withIdlingResource(getIdlingHandler())
                        .build());
    }

    @Override
    public void onDataAvailable(String data) {
        String errorMessage = ProcessDataHandler.consumeErrorMessage();
        // Only success is acted on here. On an error the screen stays open and nothing is shown by
        // this method.
        if (TextUtils.isEmpty(errorMessage)) {
            getActivity().onBackPressed();
        }
    }
}
