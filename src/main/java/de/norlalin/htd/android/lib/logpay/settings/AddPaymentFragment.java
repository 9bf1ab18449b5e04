/*
 * Lets the user pick a payment method type to add, then drives the server calls that follow.
 * onCreateView lists only types the cached PaymentMethodsResponse doesn't already hold. If a
 * customer id is left under ID_TO_SEND in the shared prefs, it first sends a cancel request for
 * it. onDataAvailable reacts to results by process name: a completion check leads either to a
 * checkout or add request or to ChangeUserDataFragment, and a checkout or add result opens
 * PaymentWebViewFragment with the returned redirect URL. ID_TO_SEND is written after a checkout
 * and removed once the cancel answers, with or without an error.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.PaymentWebViewFragment;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethodsResponse;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.CompletionStatus;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;

public class AddPaymentFragment extends BaseFragment implements DataListener {

    /**
     * Stored PIN, sent as the session of the checkout and add requests built in onDataAvailable.
     */
    private String requestId;
    /**
     * Chosen type; it is package-private so other classes of this package can set it. It is put
     * into the request payload and passed on to PaymentWebViewFragment.
     */
    String paymentMethodId;
    /**
     * Picks the request after a successful completion check: false sends
     * logpay.CheckoutCustomerMethodProcess with the device id, true sends
     * web.AddPaymentMethodProcess without it.
     */
    boolean directAdd = false;

    public AddPaymentFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        final View layout = inflater.inflate(R.layout.frag_choose_payment, container, false);
        final ListView paymentList = (ListView) layout.findViewById(R.id.payment_list);
        requestId = PinStorage.getStoredPin();

        ArrayList<String> items = new ArrayList<>();
        addPaymentOptions(items);
        PaymentOptionAdapter adapter = new PaymentOptionAdapter(this, items);
        paymentList.setAdapter(adapter);
        paymentList.setOnItemClickListener(new PaymentTypeClickListener(this));

        // A non-empty ID_TO_SEND means an earlier checkout stored a customer id. A cancel for it
        // is sent each time the view is created, until its result removes the key.
        SharedPreferences p = GlobalSettings.getPrefs();
        if (p.contains("ID_TO_SEND")) {
            String id = p.getString("ID_TO_SEND", "");
            if (StringUtils.isNotEmpty(id)) {
                sendSelectedPayment(id);
            }
        }

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.item_payment_methods));
    }

    /**
     * Fills the list in a fixed order: direct debit, credit card, prepaid, PayPal. With no cached
     * response every type is offered, PayPal only when the organisation enables it.
     */
    private void addPaymentOptions(ArrayList<String> l) {
        PaymentMethodsResponse pmr = ProcessDataHandler.getPaymentMethods();

        if (pmr != null) {
            if (!pmr.getContainsDDMethod()) {
                l.add(getString(R.string.lbl_bez_lev));
            }
            if (!pmr.hasCreditCard()) {
                l.add(getString(R.string.lbl_bez_kk));
            }
            if (!pmr.hasPrepaid()) {
                l.add(getString(R.string.lbl_bez_prepaid));
            }
            // PayPal stays offered while either PayPal type is missing; a user with
            // PAYPAL_USER_EXPRESS but no PAYPAL_BILLING_AGREEMENT still sees it. It drops out only
            // once both are held.
            if (ProcessDataHandler.getOrganisationFeatures().isPaypalEnabled() &&
                    (!pmr.hasPaymentType("PAYPAL_USER_EXPRESS") || !pmr.hasPaymentType("PAYPAL_BILLING_AGREEMENT"))) {
                l.add(getString(R.string.lbl_paypal));
            }
        } else {
            l.add(getString(R.string.lbl_bez_lev));
            l.add(getString(R.string.lbl_bez_kk));
            l.add(getString(R.string.lbl_bez_prepaid));
            if (ProcessDataHandler.getOrganisationFeatures().isPaypalEnabled()) {
                l.add(getString(R.string.lbl_paypal));
            }
        }
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public String getTAG() {
        return "AddPaymentFragment";
    }

    @Override
    public void onDataAvailable(String process) {

        // Read first, so each error is consumed once and a failed process never reaches its
        // success branch below.
        String errorMessage = ProcessDataHandler.consumeErrorMessage();

        if (!TextUtils.isEmpty(errorMessage)) {
            // A failed cancel also clears ID_TO_SEND, so the same id is not sent again on the next
            // view.
            if (process.equals("logpay.CancelCustomerProcess")) {
                GlobalSettings.getPrefs().edit().remove("ID_TO_SEND").apply();
            }
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle(process)
                    .setMessage(errorMessage)
                    .build());
        } else if (process.equals("web.CheckUserCompletedProcess")) {
            // Only both OK moves on to payment. Otherwise the user is sent to fill in data, and
            // the number given to ChangeUserDataFragment is 1 when only user data is
            // NOT_COMPLETED, 2 when only the address is, and 3 when both are. Any other status
            // pair does nothing.
            if (ProcessDataHandler.getUserCompleted() == CompletionStatus.OK
                    && ProcessDataHandler.getAddressCompleted() == CompletionStatus.OK) {
                // With paymentMethodId X and directAdd false, the payload becomes
                // <logpayPaymentMethod>X</logpayPaymentMethod> followed by a deviceId element.
                String data = "<logpayPaymentMethod>" + paymentMethodId + "</logpayPaymentMethod>";
                String process2;

                if (!directAdd) {
                    DeviceInfo info = DeviceInfo.getInstance(getContext());
                    data += "<deviceId>" +info.getDeviceId() +"</deviceId>";
                    process2 = "logpay.CheckoutCustomerMethodProcess";
                } else {
                    process2 = "web.AddPaymentMethodProcess";
                }

                final RequestBuilder request = new RequestBuilder()
                        .withNetworkCallback(this)
                        .withProcess(process2)
                        .withPayload(data)
                        .withSession(requestId)
                        .withIdlingResource(getIdlingHandler());

                NetworkTaskLauncher.launch(request.build());

            } else if (ProcessDataHandler.getAddressCompleted() == CompletionStatus.NOT_COMPLETED
                    && ProcessDataHandler.getUserCompleted() == CompletionStatus.OK) {
                BaseFragment changeUserDataFragment = ChangeUserDataFragment.newInstance(2, requestId);
                switch2Next(changeUserDataFragment);

            } else if (ProcessDataHandler.getUserCompleted() == CompletionStatus.NOT_COMPLETED
                    && ProcessDataHandler.getAddressCompleted() == CompletionStatus.OK) {
                BaseFragment changeUserDataFragment = ChangeUserDataFragment.newInstance(1, requestId);
                switch2Next(changeUserDataFragment);
            } else if (ProcessDataHandler.getUserCompleted() == CompletionStatus.NOT_COMPLETED
                    && ProcessDataHandler.getAddressCompleted() == CompletionStatus.NOT_COMPLETED) {
                BaseFragment changeUserDataFragment = ChangeUserDataFragment.newInstance(3, requestId);
                switch2Next(changeUserDataFragment);
            }
        }
        else if (process.equals("web.AddPaymentMethodProcess") || process.equals("logpay.CheckoutCustomerMethodProcess")) {
            if (process.equals("logpay.CheckoutCustomerMethodProcess")) {
                // Keeps the checkout's customer id so that the next onCreateView sends a cancel
                // for it; the add route stores nothing.
                GlobalSettings.getPrefs().edit().putString("ID_TO_SEND", ProcessDataHandler.getCustomerId()).apply();
            }

            switch2Next(PaymentWebViewFragment.newInstance(ProcessDataHandler.getRedirectUrl(), paymentMethodId));
        }
        else if (process.equals("logpay.CancelCustomerProcess")) {
            GlobalSettings.getPrefs().edit().remove("ID_TO_SEND").apply();
        }
    }

    /**
     * token is the stored ID_TO_SEND value. The result returns to onDataAvailable, where
     * logpay.CancelCustomerProcess removes the key.
     */
    private void sendSelectedPayment(String token) {
        NetworkTaskLauncher.launch(RequestFactory.createCancelCustomer(this, getIdlingHandler(), token).build());
    }
}
