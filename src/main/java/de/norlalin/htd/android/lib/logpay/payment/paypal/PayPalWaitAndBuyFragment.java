/*
 * Screen that runs a PayPal checkout and then buys a ticket with the resulting nonce. onCreate
 * reads price and currency from the fragment arguments. onViewCreated builds an authorize/commit
 * PayPalRequest and starts PayPalManager's checkout flow. When the nonce arrives,
 * startTicketerwerbPayPal posts it together with the current selection to
 * "paypal.PaypalTicketPurchaseProcess". onDataAvailable then either shows an error dialog, whose
 * positive button goes back, or handles the purchase reply.
 */
package de.norlalin.htd.android.lib.logpay.payment.paypal;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

public class PayPalWaitAndBuyFragment extends BaseFragment implements DataListener {

    private TextView statusText;
    /**
     * Both stay null when the fragment has no arguments. The null values are then passed straight
     * into the PayPal request.
     */
    private String price, currency;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            price = b.getString("price");
            currency = b.getString("currency");
        }
    }

    @Override
    public String getTAG() {
        return "PayPalVaultConfirm";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateHeader("");
        return inflater.inflate(R.layout.frag_paypal_wait_buy, container, false);
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusText = (TextView) view.findViewById(R.id.status_text);
        // The init message stays visible until startTicketerwerbPayPal switches it to the
        // in-progress text.
        statusText.setText(R.string.msg_paypal_init);

        try {
            // Authorize intent with commit user action, for the given price string and currency
            // code.
            PayPalRequest request = new PayPalRequest(price)
                    .intent(PayPalRequest.INTENT_AUTHORIZE)
                    .userAction(PayPalRequest.USER_ACTION_COMMIT)
                    .currencyCode(currency);
            PayPalManager.executePayPalRequest(getActivity(), request, new PayPalManager.NonceCreatedListener() {
                @Override
                public void onNonceCreated(PayPalAccountNonce nonce) {
                    // This fragment is the network callback, so the purchase reply arrives in
                    // onDataAvailable. The stored PIN is the session.
                    startTicketerwerbPayPal(PayPalWaitAndBuyFragment.this, nonce.getNonce(), PinStorage.getStoredPin());
                }
            }, PayPalManager.RequestType.CHECKOUT);
        } catch (NoClassDefFoundError e) {
            ErrorDialogs.showPaypalMissingDialog(getContext());
        }
    }

    @Override
    public void onDataAvailable(String data) {
        String errorMessage = ProcessDataHandler.consumeErrorMessage();
        // On an error the method returns after showing the dialog, so the purchase success steps
        // below never run.
        if (!TextUtils.isEmpty(errorMessage)) {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle(data)
                    .setMessage(errorMessage)
                    .setListener(new DefaultDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            SystemListener backHandler = getBackButtonHandler();
                            if (backHandler != null) {
                                backHandler.onBackPressed();
                            }
                        }
                    })
                    .build()
            );
            return;
        }

        // data is compared with the process name, so success handling runs only for the purchase
        // reply. Any other reply is ignored.
        if(data.equals("paypal.PaypalTicketPurchaseProcess")){
            // In clip mode the purchase result is reported before navigation changes.
            if(FragmentFactory.getSelection().isClipMode()){
                sendClipTicketPurchasedResult();
            }
            Navigator navigator = getNavigationHandler();
            // The navigator can be absent; in that case the back-stack mode is left unchanged.
            if(navigator != null) navigator.setBackStackMode(R.id.btn_GekaufteTickets);
        }
    }

    /**
     * Switches the status text and posts the purchase. statusText must already be set, so this
     * must be called after onViewCreated. The body is the portal element, then the second field of
     * the selection's buildRequest result, then the nonce, all wrapped in fbe. For nonce "abc" and
     * a second field of "<x/>", the payload is "<fbe><ausgabePortal><handyTicketPortal
     * /></ausgabePortal><x/><nonce>abc</nonce></fbe>".
     */
    public void startTicketerwerbPayPal(DataListener dataListener, String nonce, String pin) {
        statusText.setText(R.string.msg_purchase_in_progress);
        String handyPortal = "<ausgabePortal><handyTicketPortal /></ausgabePortal>";
        String fbe = FragmentFactory.getSelection().buildRequest().second;
        String payload = "<fbe>" +
                handyPortal +
                fbe +
                "<nonce>" + nonce + "</nonce>" +
                "</fbe>";

        // The reply goes to dataListener, which is this fragment when called from onNonceCreated.
        // The pin argument is used as the session.
        NetworkTaskLauncher.launch(
                new RequestBuilder()
                        .withNetworkCallback(dataListener)
                        .withProcess("paypal.PaypalTicketPurchaseProcess")
                        .withPayload(payload)
                        .withSession(pin)
                        .withIdlingResource(getIdlingHandler())
                        .build()
        );
    }
}
