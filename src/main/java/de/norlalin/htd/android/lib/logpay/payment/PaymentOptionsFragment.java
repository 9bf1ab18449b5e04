/*
 * Shows the ways to pay for a ticket as a list built from flags in the fragment arguments. Taps go
 * to PaymentOptionClickListener and row rendering to PaymentOptionAdapter, and both reach back
 * into this fragment for newLogPayEnabled, string resources and navigation. onCreate must read the
 * arguments before onCreateView builds the list, since buildOptions depends on those flags.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.model.NetworkIdentity;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundleBuilder;
import de.norlalin.htd.android.lib.ui.RequestPinFragment;

import java.util.ArrayList;

public class PaymentOptionsFragment extends BaseFragment {
    private NetworkIdentity networkInfo = null;
    private boolean mnoAllowed = true;
    private boolean ccdAllowed = true;
    /**
     * Package-visible because the adapter and click listener read it. When true, the card-direct
     * option is always offered and opens the new payment screen.
     */
    boolean newLogPayEnabled = true;
    private ListView listView;
    private boolean numberRegistered = false;
    private String servicefeeMno = "unknown";
    private String currencyCode = "EUR";

    /**
     * Option labels in display order, rebuilt by buildOptions each time the view is created.
     */
    private ArrayList paymentOptions = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Without arguments every flag keeps its default: all options allowed, new flow on, number
        // not registered.
        if (args != null) {
            if (args.getSerializable("networkInfo") != null)
                networkInfo = (NetworkIdentity) args.getSerializable("networkInfo");
            mnoAllowed = args.getBoolean("isMnoAllowed", true);
            ccdAllowed = args.getBoolean("isCcdAllowed", true);
            newLogPayEnabled = args.getBoolean("isNewLogPayEnabled", true);
            numberRegistered = args.getBoolean("isNumberRegistered", false);
            // Up to this version the defaults are filled in by hand after a plain getString; both
            // branches end with the same values.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                servicefeeMno = args.getString("servicefee_mno");
                currencyCode = args.getString("currency");
                if (servicefeeMno == null) {
                    servicefeeMno = "unknown";
                }
                if (currencyCode == null) {
                    currencyCode = "EUR";
                }
            } else {
                servicefeeMno = args.getString("servicefee_mno", "unknown");
                currencyCode = args.getString("currency", "EUR");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The header is set here, so it is set again each time the view is created.
        updateHeader(getString(R.string.frag_title_bez_waehlen));
        View root = inflater.inflate(R.layout.frag_list, container, false);
        this.listView = root.findViewById(R.id.main_listview);

        populateList();

        return root;
    }

    private void populateList() {
        buildOptions();
        // The adapter gets a fixed array copy, so changes to paymentOptions after this call do not
        // show in the list.
        String[] arrayContent = (String[]) paymentOptions.toArray(new String[paymentOptions.size()]);
        PaymentOptionAdapter adapter = new PaymentOptionAdapter(this, getContext(), R.layout.item_payment_option, R.id.txt_title, arrayContent);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new PaymentOptionClickListener(this));
    }

    private void buildOptions() {
        // Login and registration always come first. Card direct follows when the new flow is on or
        // card direct is allowed, and mobile billing comes last when allowed. Example: new flow
        // off, card not allowed and mobile allowed gives login, registration, mobile billing.
        paymentOptions = new ArrayList();
        paymentOptions.add(getString(R.string.btn_login));
        paymentOptions.add(getString(R.string.polish_command_registrieren));
        if (newLogPayEnabled) {
            paymentOptions.add(getString(R.string.lbl_kk_direct));
        } else if (ccdAllowed) {
            paymentOptions.add(getString(R.string.lbl_kk_direct));
        }
        if (mnoAllowed) {
            paymentOptions.add(getString(R.string.lbl_mobile_billing));
        }
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public String getTAG() {
        return "NewSelectPayment";
    }

    /**
     * Opens a PIN login prefilled with the given number, navigating back afterwards.
     */
    final void openLoginWithPin(String tel) {
        switch2Next(LoginFragment.newInstance(new LoginBundleBuilder()
                .withMsg(getString(R.string.msg_login_with_pin))
                .withTel(tel)
                .withNavTo("back")
                .build()), true);
    }

    /**
     * Opens the PIN request screen, passing the number under the key mobile_number.
     */
    final void openMobileNumber(String tel) {
        Bundle b = new Bundle();
        b.putString("mobile_number", tel);
        RequestPinFragment fragment = new RequestPinFragment();
        fragment.setArguments(b);
        switch2Next(fragment, true);
    }
}
