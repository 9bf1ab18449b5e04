/*
 * Shows payment methods in one of two modes, fixed in onCreate from the arguments. Without a
 * "payment" argument it is in "add" mode: it fetches all methods, lists them and opens an edit
 * instance for a tapped item, and its button adds a method. With one it is in "edit" mode for that
 * single method: the button removes it, and prepaid methods get a refill button. The click
 * listeners hold this fragment and read its mode and payment fields, and request results come back
 * through onDataAvailable.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.PaymentWebViewFragment;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethodsResponse;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

import java.util.ArrayList;

public class PaymentMethodsFragment extends BaseFragment implements DataListener {

    private ListView listView;
    /**
     * Method shown in edit mode; null in add mode.
     */
    PaymentMethod payment;
    /**
     * Either "add" or "edit". It is set in onCreate, so onCreateView and AddPaymentButtonListener
     * rely on onCreate having run first.
     */
    String mode;

    public PaymentMethodsFragment() {
    }

    /**
     * Passes the method as a Serializable argument; its presence is what puts the new fragment
     * into edit mode.
     */
    public static PaymentMethodsFragment newInstance(PaymentMethod pm) {
        final Bundle args = new Bundle();
        args.putSerializable("payment", pm);

        final PaymentMethodsFragment fragment = new PaymentMethodsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("payment")) {
            mode = "edit";
            payment = (PaymentMethod) getArguments().getSerializable("payment");
        } else {
            mode = "add";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.item_payment_methods));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        final View layout = inflater.inflate(R.layout.frag_payment_methods, container, false);

        Button addPayment = (Button) layout.findViewById(R.id.button_action);
        Button refill = (Button) layout.findViewById(R.id.button_refill);
        listView = (ListView) layout.findViewById(R.id.payment_list);

        // In add mode the list stays empty until the fetch result arrives in onDataAvailable.
        if (mode.equals("add")) {
            addPayment.setText(R.string.lbl_add_payment_method);
            listView.setOnItemClickListener(new PaymentItemClickListener(this));
            loadPaymentMethods();

        } else {
            // The refill button is made visible only for prepaid methods, and removal is blocked
            // for a prepaid method that holds a valid amount.
            if (payment.getType().equals("PREPAY")) {
                refill.setVisibility(View.VISIBLE);
                if (payment.hasValidAmount()) {
                    addPayment.setEnabled(false);
                }
            }

            addPayment.setText(R.string.lbl_remove_payment_method);
            // Combines with the earlier check so a disabled button stays disabled. A non-favourite
            // prepaid method with a valid amount stays disabled, and a favourite of any type is
            // disabled.
            addPayment.setEnabled(addPayment.isEnabled() && !payment.isFavorite());
            ArrayList<PaymentMethod> paymentList = new ArrayList<>();
            paymentList.add(payment);
            showPaymentMethods(paymentList);
        }

        addPayment.setOnClickListener(new AddPaymentButtonListener(this));
        refill.setOnClickListener(new PrepayRefillListener(this));

        return layout;
    }

    private void showPaymentMethods(ArrayList<PaymentMethod> paymentList) {
        final PaymentMethodAdapter adapter = new PaymentMethodAdapter(getContext(), paymentList);
        listView.setAdapter(adapter);
    }

    private void loadPaymentMethods() {
        NetworkTaskLauncher.launch(RequestFactory.createFetchPaymentMethods(this, getIdlingHandler()).build());
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public String getTAG() {
        return "PaymentMethodsFragment";
    }

    @Override
    public void onDataAvailable(String process) {

        String errorMessage = ProcessDataHandler.consumeErrorMessage();

        if (!TextUtils.isEmpty(errorMessage)) {
            // A failed fetch gets only a short toast; other failures open an error dialog titled
            // with the process name.
            if (process.equals("web.FetchPaymentMethodsProcess")) {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                        .setContext(getActivity())
                        .setTitle(process)
                        .setMessage(errorMessage)
                        .build());
            }

        } else if (process.equals("web.FetchPaymentMethodsProcess")) {
            PaymentMethodsResponse pmr = ProcessDataHandler.getPaymentMethods();
            if (pmr != null && pmr.getPaymentMethods() != null) {
                for (PaymentMethod pm : pmr.getPaymentMethods()) {
                    // Prepaid entries get the account balance value followed by a euro sign as
                    // their display amount.
                    if (pm.getType().equals("PREPAY")) {
                        pm.setAmount(pmr.getAccountBalanceValue() + "\u20ac");
                    }
                }
                // Regular methods come first, then PayPal methods, all in a new list.
                ArrayList<PaymentMethod> paymentList = new ArrayList<>(pmr.getPaymentMethods());
                paymentList.addAll(pmr.getPaypalPaymentMethods());
                showPaymentMethods(paymentList);
            }
        } else if (process.equals("web.DeletePaymentMethodProcess")) {
            // After a delete, confirming the dialog goes back through BackPressedDialogListener.
            InfoDialogs.showPaymentDeleted(getContext(), new BackPressedDialogListener(this));
        } else if (process.equals("logpay.SelectFavoritePaymentMethodProcess")) {
            // A favourite change triggers a refetch, so the list shows the new state.
            loadPaymentMethods();
        } else if (process.equals("web.AddPaymentMethodProcess")) {
            // Also receives the result of the refill request sent by PrepayRefillListener, opening
            // the payment web view at the returned redirect URL.
            switch2Next(PaymentWebViewFragment.newInstance(ProcessDataHandler.getRedirectUrl()), true);
        }
    }

}
