/*
 * Runs the final step of buying a ticket: it requests a price for the selection held by
 * FragmentFactory, shows the product, price and validity, and starts the purchase with the chosen
 * payment method. Every network result comes back through onDataAvailable, keyed by process code.
 * From there it goes to the price display, the parameter list, the ticket unlock, the
 * payment-method list or purchase handling. purchaseState is shared state: the payment-settings
 * callbacks set flags on it, and proceedWithPayment, processPurchase and the buy-button logic read
 * those flags to choose between a PIN ticket purchase, a direct payment, PayPal and LogPay.
 * sessionData holds the phone number and PIN across instance-state saves, and the ticket and
 * LogPay purchase paths clear its PIN once their request is launched.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.adapter.LocationTracker;
import de.norlalin.htd.android.lib.analytics.params.TravelParams;
import de.norlalin.htd.android.lib.analytics.params.TravelParamsBuilder;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsStrings;
import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.dialog.AgbDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogPresenter;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintDialogs;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.logpay.payment.PaymentOptionsFragment;
import de.norlalin.htd.android.lib.logpay.payment.paypal.PayPalManager;
import de.norlalin.htd.android.lib.logpay.settings.AddPaymentFragment;
import de.norlalin.htd.android.lib.logpay.settings.RegisterUserFragment;
import de.norlalin.htd.android.lib.logpay.settings.model.DirectPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PayPalPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethodsResponse;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.model.NetworkIdentity;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundleBuilder;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.ErrorInfo;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamDefinition;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceDetails;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.SetFilter;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.pauswahl.produktready.LoginCredentials;
import de.norlalin.htd.android.lib.pauswahl.produktready.PaymentStarter;
import de.norlalin.htd.android.lib.pauswahl.produktready.SelectionRules;
import de.norlalin.htd.android.lib.pauswahl.produktready.SelectionRulesBuilder;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.task.RegisterTask;
import de.norlalin.htd.android.lib.task.TaskListener;
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentActionListener;
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentView;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.PaymentSelectionListener;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.ProductReadyListener;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.ProduktReadyView;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TermsInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The fragment is its own listener for view clicks, payment-view actions, network results,
 * payment-settings results and task results, so all callbacks share the fields below.
 */
public class ProductReadyFragment2 extends BaseFragment implements AdapterView.OnItemClickListener, DataListener, PaymentSettingsCallback, TaskListener, PaymentActionListener, PaymentSelectionListener, ProductReadyListener {

    /**
     * Null until the user picks a method or handlePaymentMethodsResult preselects the first
     * fetched one, and reset in onDestroyView. proceedWithPayment, processPurchase and
     * updateBuyButton each treat null as its own case.
     */
    PaymentMethod selectedPaymentMethod;
    /**
     * Built in onViewCreated with getRequireAgb taken from isLoggedIn(), and that flag is read
     * throughout as the logged-in branch. onEmpty, onSuccess and onRedirect later apply the
     * SIM-related flags to the same instance.
     */
    SelectionRules purchaseState;
    PaymentView paymentView;
    private ProduktReadyView produktReadyView;
    /**
     * Created in onActivityCreated from resources; its toXml output heads the ticket and LogPay
     * purchase payloads.
     */
    private NetworkIdentity networkInfo;
    /**
     * Non-null when the latest price response asks the user to choose a further parameter, in
     * which case the filter list replaces the product view.
     */
    private ParamDefinition filterSelection;
    private ListView selectListView;
    /**
     * Replaced on every price response. updatePriceText accepts null, while the payment and label
     * methods read it directly once a response has arrived.
     */
    private PriceInfo priceInfo;
    /**
     * Set from showProductParams only when a price response carries a SetFilter. It is passed on
     * to the payment options screen and to PaymentStarter.
     */
    private String ticketId;
    /**
     * Restored in onCreate and written in onSaveInstanceState, so the phone number and PIN survive
     * recreation of the fragment.
     */
    private LoginCredentials sessionData = new LoginCredentials();
    /**
     * Last settings code passed to onSuccess. A value of "BEZ_MNO_BILLING" makes updatePriceText
     * add the service-fee marker.
     */
    private String paymentCode;
    /**
     * Raw list of HashMaps that backs the SimpleAdapter. Each map holds "title", "icon" and
     * "filterpos", and the list is rebuilt on each showFilterList call.
     */
    private ArrayList filterItems = new ArrayList();
    /**
     * Written by onRedirect. updateTicketView compares a price error against it and shows no
     * second dialog for a message that was already shown.
     */
    private String lastErrorMessage = "";
    /**
     * The dialog opened for the payment-method fetch; onProgress and hideProgress dismiss it
     * before anything else is shown.
     */
    private Dialog progressDialog;
    /**
     * Handed to the fingerprint login dialog in proceedWithPayment when a logged-in user has no
     * saved PIN.
     */
    private StringCallback fingerprintCallback = new StringResultCallback(this);
    /**
     * Keeps the notice to one showing per fragment instance. It is set only when a non-empty
     * notice is actually displayed.
     */
    private boolean vrrNoticeShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no bundle and the empty LoginCredentials from the field
        // initialiser is kept.
        if (savedInstanceState != null) {
            sessionData = LoginCredentials.fromBundle(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.screen_produkt_ready_new, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Must run before the view setup below, because setVisibilityFavoritBtn already reads
        // purchaseState.
        purchaseState = new SelectionRulesBuilder().setRequireAgb(isLoggedIn()).build();

        produktReadyView = (ProduktReadyView) findViewById(R.id.produkt_ready_view);
        produktReadyView.setVisibilityFavoritBtn(getActivity(), purchaseState);
        produktReadyView.setClickListener(this);
        produktReadyView.setOnTouchListener(new TouchOutsideListener(this));

        selectListView = (ListView) v.findViewById(R.id.select_listview);

        paymentView = (PaymentView) v.findViewById(R.id.payments_view);
        paymentView.setPaymentMethodsAdapters(this);
        // Stays hidden until dismissPaymentView slides it in, and is hidden again on back press or
        // when a method is chosen.
        paymentView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The selection is shared through FragmentFactory rather than fragment arguments. Later
        // steps read it again and write it back after changing filter bits.
        final TicketSelection ticket = FragmentFactory.getSelection();
        produktReadyView.showProductParams(ticket);
        networkInfo = new NetworkIdentity(getResources());

        // The default AGB id is stored before any purchase request, so a later checkAcceptedAgb
        // can see it.
        saveAcceptedAgb();
        updateFavoritState(ticket);

        // The answer arrives in onDataAvailable as "generic.PreisAuskunftProzess", which fills
        // priceInfo.
        requestPriceInfo();

        // The adapter name is an empty string for users who are not logged in; see getAdapterName.
        final String regMob = getAdapterName();
        // Passes this fragment together with a PaymentResultListener that holds the adapter name.
        LogPayManager.getInstance().isLogPayEnabled(getContext(), new PaymentResultListener(this, regMob), this);

        showVrrNotice();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the title on each resume, since showFilterList replaces the header with the
        // parameter title.
        updateHeader(getString(R.string.title_SieMoechten));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        sessionData.toBundle(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        SystemListener backListener = getBackButtonHandler();
        if (backListener != null) {
            backListener.refresh();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        selectedPaymentMethod = null;
    }

    @Override
    public void onBackPressed() {
        // Back is handled here only while the payment view is showing. It slides the view out and
        // refreshes the back handler so the next back press is no longer routed here.
        if (paymentView.getVisibility() == View.VISIBLE) {
            paymentView.slideOut();
            SystemListener backButtonHandler = getBackButtonHandler();
            if (backButtonHandler != null) {
                backButtonHandler.refresh();
            }
        }
    }

    /**
     * Positions from the product view: 0 buys, 1 toggles the favourite, 2 shows the payment view,
     * 3 opens the login screen and 4 opens add-payment. Any other value does nothing.
     */
    @Override
    public void onActionSelected(int position) {
        AppLog.info("ProduktReady", "onProduktReadyClick()");
        switch (position) {
            case 0:
                proceedWithPayment();
                break;

            case 1:
                DbHandler database = DbHandler.getInstance(getActivity());
                KvpInfo ticket = FragmentFactory.getSelection().toDbTicket();
                // storeFavorit returning false is treated as "already stored", so the same action
                // toggles the favourite off by looking up its id and deleting it.
                if (database.storeFavorit(ticket)) {
                    produktReadyView.setFavoritState(1);
                    Toast.makeText(getActivity(), getString(R.string.msg_TicketFavoritGespeichert), Toast.LENGTH_SHORT).show();
                } else {
                    produktReadyView.setFavoritState(0);
                    // The stored favourite is found again by its content, because deleting it
                    // needs its database id.
                    int dbTicketId = database.findFavoritId(ticket);
                    database.deleteFavoritById(dbTicketId);
                }
                break;
            case 2:
                // Despite its name, this slides the payment view in, and does so only when both
                // getRequireAgb and getCheckIpsi are true.
                dismissPaymentView();
                break;
            case 3:
                openLoginScreen();
                break;
            case 4:
                switch2Next(new AddPaymentFragment());
                break;
        }
    }

    @Override
    public void onAction(int position) {
        switch (position) {
            case 0:
                final PaymentMethodsResponse methods = ProcessDataHandler.getPaymentMethods();
                // Shows the limit dialog only when direct debit, the PP method and a credit card
                // all exist, and PayPal is either disabled for the organisation or already has
                // both agreement types. Example: all three methods exist and PayPal is enabled
                // with one agreement type, so the add-payment screen opens. A null response always
                // opens the add-payment screen.
                if (methods != null
                        && methods.getContainsDDMethod() && methods.getContainsPPMethod() && methods.hasCreditCard()
                        && (!ProcessDataHandler.getOrganisationFeatures().isPaypalEnabled() || methods.hasBothPaypalAgreementTypes())) {
                    ErrorDialogs.showOutOfLimitPaymentsDialog(getActivity());
                } else {
                    switch2Next(new AddPaymentFragment());
                }
                break;
            case 1:
                switch2Next(LoginFragment.newInstance(new LoginBundleBuilder()
                        .withMsg(getString(R.string.msg_login_with_pin))
                        .withNavTo("back")
                        .build()));
                break;
            case 2:
                switch2Next(new RegisterUserFragment());
                break;
        }
    }

    @Override
    public void onPaymentSelected(PaymentMethod paymentMethod) {
        // Routes list selections through onResult, so both entry points share the slide-out, label
        // and auto-purchase logic.
        onResult(paymentMethod);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The list position differs from the filter position, because only the '1' characters of
        // the mask become rows. With the mask "0101", rows 0 and 1 carry filterpos "1" and "3".
        final int paramPos = Integer.parseInt((String) ((HashMap) filterItems.get(position)).get("filterpos"));
        final TicketSelection ticket = FragmentFactory.getSelection();
        // The bit is written for the parameter the server asked about. The selection is stored
        // back and the price is requested again, and that response may ask for the next parameter
        // or show the final price.
        ticket.setFilterBit(filterSelection.getParam(), paramPos);
        FragmentFactory.setSelection(ticket);
        requestPriceInfo();
    }

    @Override
    public void onProgress(String processCode) {
        // The earlier progress UI is closed first, so only one progress dialog is open at a time.
        hideProgress();
        if ("web.FetchPaymentMethodsProcess".equals(processCode)) {
            progressDialog = ProgressDialogs.showUpdatingDialog(getContext());
            // The buy button is put into state 3 while payment methods or organisation features
            // are being fetched.
            produktReadyView.setBuyButtonState(3);
        } else if ("web.FetchOrganisationFeaturesProcess".equals(processCode)) {
            produktReadyView.setBuyButtonState(3);
        } else {
            super.onProgress(processCode);
        }
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDataAvailable(String processCode) {
        AppLog.debug("ProduktReady", "onDataAvailable(" + processCode + ")");
        // Each result first restores the product view and hides the filter list. updateTicketView
        // switches back when another parameter is still needed.
        produktReadyView.setVisibility(View.VISIBLE);
        selectListView.setVisibility(View.GONE);
        // The pending error is taken here once, and its message, or an empty string when there is
        // none, is passed on. unlockTicket and updateTicketView read an empty string as success.
        final ErrorInfo err = ProcessDataHandler.consumePendingError();
        String errorMsg = "";
        if (err != null) {
            errorMsg = err.getMessage();
        }
        switch (processCode) {
            case "generic.PreisAuskunftProzess":
                priceInfo = ProcessDataHandler.getPriceInquiry();
                filterSelection = priceInfo != null ? priceInfo.getSelection() : null;
                updateTicketView(filterSelection, priceInfo, errorMsg);
                if (priceInfo != null) {
                    // Stores the total price on the shared selection so later requests built from
                    // it carry the price.
                    FragmentFactory.getSelection().setPricingData(priceInfo.getTotalPrice());
                }
                break;
            case "generic.TicketErwerbsProzess":
            case "logpay.LogpayTicketPurchaseProcess":
            case "paypal.PaypalTicketPurchaseProcess":
                handlePurchaseResult(processCode, err);
                final PriceDetails priceDetails = ProcessDataHandler.getTicketPurchase();
                // Analytics are sent only when the purchase response holds at least one
                // permission; the first one is used as the ticket.
                if (priceDetails != null && priceDetails.getPermissions() != null && !priceDetails.getPermissions().isEmpty()) {
                    trackPurchaseAnalytics((Ticket2) priceDetails.getPermissions().iterator().next(), processCode, errorMsg);
                }
                break;

            case "generic.FreischaltenProzess":
                unlockTicket(errorMsg);
                break;

            case "web.FetchPaymentMethodsProcess":
                handlePaymentMethodsResult(err);
                break;

            case "web.FetchOrgDirectPaymentProcess":
            case "web.FetchUserDirectPaymentProcess":
                showDirectPaymentMethods();
                break;
        }
    }

    @Override
    public void onEmpty() {
        // With no payment settings, neither a ready SIM nor the SIM override applies.
        new SelectionRulesBuilder().setRequireSimReady(false).setSimOverride(false).applyTo(purchaseState);

    }

    @Override
    public void onSuccess(String paymentSettings) {
        paymentCode = paymentSettings;
        // The four negated checks are implied by the final equality, so the override is true
        // exactly when the code is "BEZ_MNO_BILLING". Example: "BEZ_PREPAID" gives false and
        // "BEZ_MNO_BILLING" gives true, while a ready SIM is always required on this path.
        new SelectionRulesBuilder()
                .setRequireSimReady(true)
                .setSimOverride(!"BEZ_PREPAID".equals(paymentSettings) && !"BEZ_CREDITCARD".equals(paymentSettings)
                        && !"PAY_PROCESS_NEW_LOGPAY".equals(paymentSettings) && !"BEZ_LEV".equals(paymentSettings)
                        && "BEZ_MNO_BILLING".equals(paymentSettings))
                .applyTo(purchaseState);
        // Refreshes the price so it shows the MNO service-fee marker and hint.
        if (purchaseState.getSimOverride() && paymentSettings.equals("BEZ_MNO_BILLING")) {
            updatePriceText(priceInfo);
        }
    }

    @Override
    public void onRedirect(String ticketId) {
        // The parameter shadows the field ticketId, which stays unchanged. Its text is shown as an
        // error and kept in lastErrorMessage so the same message is not shown twice.
        lastErrorMessage = ticketId;
        ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                .setContext(getActivity())
                .setTitle("web.RegisterProzess")
                .setMessage(ticketId)
                .build());
        new SelectionRulesBuilder()
                .setRequireSimReady(false)
                .setSimOverride(true)
                .applyTo(purchaseState);
    }

    /**
     * Logged-in users send their stored PIN as the session and use the user process. Others send
     * no session, use the organisation process and allow offline handling. Both results reach
     * onDataAvailable and fill the direct-payment list, and retries are disabled.
     */
    public void fetchDirectPaymentMethods() {
        final String pin = purchaseState.getRequireAgb() ? PinStorage.getStoredPin() : null;
        // The payload carries only the organisation id from Counters.kvpId.
        final String payload = new StringBuilder()
                .append("<orgId>").append(Counters.kvpId).append("</orgId>")
                .toString();
        final String process = purchaseState.getRequireAgb() ? "web.FetchUserDirectPaymentProcess" : "web.FetchOrgDirectPaymentProcess";
        final RequestBuilder builder = new RequestBuilder()
                .withNetworkCallback(this)
                .withProcess(process)
                .withPayload(payload)
                .withSession(pin)
                .disableRetry()
                .withIdlingResource(getIdlingHandler());

        if (!purchaseState.getRequireAgb()) {
            builder.enableOffline();
        }

        NetworkTaskLauncher.launch(builder.build());
    }

    @Override
    public void onResult(PaymentMethod paymentMethod) {
        // Closes the payment view and refreshes the back handler in the same way as onBackPressed.
        paymentView.slideOut();
        SystemListener backButtonHandler = getBackButtonHandler();
        if (backButtonHandler != null) {
            backButtonHandler.refresh();
        }
        selectedPaymentMethod = paymentMethod;
        updatePriceText(priceInfo);
        updateBuyButton(purchaseState.getCheckIpsi(), selectedPaymentMethod);
        // Expects a non-null method. && binds tighter than ||, so a credit card always starts the
        // purchase, while MNO does so only when not logged in. PayPal Express opens the checkout.
        // Other types, such as a logged-in MNO choice, only update the price and button and wait
        // for a buy tap.
        if (selectedPaymentMethod.getType().equals("DIRECT_PAYMENT_CREDIT_CARD") || !purchaseState.getRequireAgb() && selectedPaymentMethod.getType().equals("DIRECT_PAYMENT_MNO")) {
            proceedWithPayment();
        } else if (selectedPaymentMethod.getType().equals("DIRECT_PAYMENT_PAYPAL_EXPRESS")) {
            openPayPalCheckout();
        }
    }

    @Override
    public String getTAG() {
        return "ProduktReady";
    }

    @Override
    public BaseFragment reset() {
        // Returns null, so this fragment supplies no reset replacement.
        return null;
    }

    void startTask(String action) {
        // The working dialog is created here and handed to RegisterTask, with this fragment as the
        // task's listener.
        Dialog progress = ProgressDialogs.showWorkingDialog(getContext());
        new RegisterTask(this, action, progress).execute();
    }

    private String getAdapterName() {
        // The registration value is looked up only for logged-in users; otherwise an empty string
        // is returned.
        return purchaseState.getRequireAgb() ? LocationTracker.getInstance().getRegMob(getActivity()) : "";
    }

    private void unlockTicket(String errorMsg) {
        // An empty message means the unlock succeeded: the phone number and PIN are saved before
        // the purchase starts, and startTicketPurchase sends that PIN as its session.
        if (errorMsg.length() == 0) {
            PinStorage.savePin(sessionData.getPhoneNumber(), sessionData.getPin());
            startTicketPurchase();
        } else {
            // On failure the stored "uid" config item is cleared before the error is shown.
            DbHandler.getInstance(getActivity()).setConfigItem("uid", "");
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle("generic.FreischaltenProzess")
                    .setMessage(errorMsg)
                    .build());
        }
    }

    private void proceedWithPayment() {
        // Logged in: a saved PIN is used directly. Without one, a purchase with an empty PIN runs
        // when getCheckIpsi is set and no method is chosen; otherwise fingerprint login is asked
        // for. Not logged in: getCheckIpsi buys with an empty PIN, and if neither MNO nor data
        // payment is allowed for the price, login opens; otherwise the payment options screen
        // opens.
        if (purchaseState.getRequireAgb()) {
            final String pin = getSavedPin();

            if (StringUtils.isNotEmpty(getSavedPin())) {
                sessionData.setPin(pin);
                processPurchase(pin);
            } else if (purchaseState.getCheckIpsi() && selectedPaymentMethod == null) {
                purchaseWithoutPin();
            } else {
                FingerprintDialogs.showFingerprintLogin(getActivity(), fingerprintCallback);
            }
        } else if (purchaseState.getCheckIpsi()) {
            purchaseWithoutPin();
        } else if (!purchaseState.isSelectionAllowed(getActivity(), priceInfo.getPrice())
                && !purchaseState.isDataAllowed(getActivity(), priceInfo.getPrice())) {
            openLoginScreen();
        } else {
            openPaymentScreen();
        }
    }

    private void dismissPaymentView() {
        if (purchaseState.getRequireAgb() && purchaseState.getCheckIpsi()) {
            paymentView.slideIn();
            SystemListener backButtonHandler = getBackButtonHandler();
            if (backButtonHandler != null) {
                backButtonHandler.setItem(this);
            }
        }
    }

    private void purchaseWithoutPin() {
        processPurchase("");
    }

    final void processPurchase(String pin) {
        // Method-based routing applies only when getCheckIpsi is set and a method is chosen.
        // Otherwise the PIN is kept in sessionData for the ticket purchase.
        if (purchaseState.getCheckIpsi() && selectedPaymentMethod != null) {
            if (selectedPaymentMethod instanceof DirectPaymentMethod) {
                // For a logged-in MNO choice, startTicketPurchase sends sessionData's PIN, not the
                // pin argument.
                if (selectedPaymentMethod.getType().equals("DIRECT_PAYMENT_MNO")
                        && purchaseState.getRequireAgb()) {
                    startTicketPurchase();
                } else {
                    final PaymentStarter paymentStarter = new PaymentStarter(pin, purchaseState.getRequireAgb());
                    paymentStarter.startPayment(getActivity(), priceInfo, ticketId, selectedPaymentMethod.getType());
                }
            } else if (selectedPaymentMethod instanceof PayPalPaymentMethod) {
                // A zero price skips PayPal entirely and sends the purchase with an empty nonce,
                // device data and PIN.
                if (priceInfo.isZeroPrice()) {
                    sendPaypalPurchase(this, "", "", "");
                } else if (selectedPaymentMethod.getType().equals("PAYPAL_BILLING_AGREEMENT")) {
                    // NoClassDefFoundError is caught when the PayPal classes cannot be loaded at
                    // runtime, and a dialog is shown instead of crashing.
                    try {
                        PayPalManager.collectDeviceData((HTDActivity) getActivity(), new PaypalDataListener(this, pin));
                    } catch (NoClassDefFoundError e) {
                        ErrorDialogs.showPaypalMissingDialog(getContext());
                    }
                } else {
                    openPayPalCheckout();
                }
            } else {  // LogPay
                // LogPay needs the method's identifier and type. The PIN in sessionData is cleared
                // once the request is launched.
                sendLogpayPurchase(this, networkInfo, selectedPaymentMethod.getIdentifier(), pin, selectedPaymentMethod.getType());
                sessionData.setPin("");
            }
        } else {
            sessionData.setPin(pin);
            startTicketPurchase();
        }
    }

    private void openPaymentScreen() {
        final Bundle args = new Bundle();
        args.putSerializable("networkInfo", networkInfo);
        // Both allow-flags are computed for the current price, the same checks proceedWithPayment
        // used to choose this screen over login.
        args.putBoolean("isMnoAllowed", purchaseState.isSelectionAllowed(getActivity(), priceInfo.getPrice()));
        args.putBoolean("isCcdAllowed", purchaseState.isDataAllowed(getActivity(), priceInfo.getPrice()));
        args.putBoolean("isNewLogPayEnabled", purchaseState.getCheckIpsi());
        args.putBoolean("isNumberRegistered", purchaseState.getRequireSimReady());
        args.putString("servicefee_mno", priceInfo.getServiceFee());
        args.putString("currency", priceInfo.getCurrency());
        args.putString("price", priceInfo.getPrice());
        args.putString("ticket", ticketId);

        final PaymentOptionsFragment paymentFragment = new PaymentOptionsFragment();
        paymentFragment.setArguments(args);
        switch2Next(paymentFragment);
    }

    private void showDirectPaymentMethods() {
        produktReadyView.setDirectPaymentMethodsList(ProcessDataHandler.getDirectPaymentMethods(), this);
    }

    /**
     * The result returns as "web.FetchPaymentMethodsProcess": onProgress shows the updating
     * dialog, and handlePaymentMethodsResult fills the payment view.
     */
    final void sendPaymentRequest() {
        NetworkTaskLauncher.launch(RequestFactory.createFetchPaymentMethods(this, getIdlingHandler()).build());
    }

    private void handlePaymentMethodsResult(ErrorInfo err) {
        final PaymentMethodsResponse methods = ProcessDataHandler.getPaymentMethods();

        // When there is no error and no response, nothing changes. An empty list sets button state
        // 2 with no label; otherwise the first method is preselected and shown in state 1.
        if (err == null && methods != null) {
            final ArrayList paymentMethods = methods.getAllPaymentMethods();
            paymentView.showMethods(paymentMethods);

            if (paymentMethods.isEmpty()) {
                produktReadyView.setBuyButtonState(2, null);
            } else {
                selectedPaymentMethod = (PaymentMethod) paymentMethods.get(0);
                produktReadyView.setBuyButtonState(1, buildPaymentLabel(selectedPaymentMethod));
            }
        } else if (err != null) {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle("web.FetchPaymentMethodsProcess")
                    .setMessage(err.getMessage())
                    .setListener(new BackOnErrorListener(this, err))
                    .build());
        }
    }

    private void openPayPalCheckout() {
        // Logged-in users go through the Braintree PayPal checkout for the total price text, with
        // authorize intent and commit action; the nonce comes back through PayPalNonceCallback.
        // Others go to PaymentStarter with no PIN.
        if (purchaseState.getRequireAgb()) {
            try {
                final PayPalRequest request = new PayPalRequest(priceInfo.getTotalPriceText())
                        .intent("authorize")
                        .userAction("commit")
                        .currencyCode(priceInfo.getCurrency());
                final PayPalNonceCallback callback = new PayPalNonceCallback(this);
                PayPalManager.executePayPalRequest(getActivity(), request, callback, "CHECKOUT");
            } catch (NoClassDefFoundError e) {
                ErrorDialogs.showPaypalMissingDialog(getContext());
            }
        } else {
            final PaymentStarter paymentStarter = new PaymentStarter(null, false);
            paymentStarter.startPayment(getActivity(), priceInfo, ticketId, selectedPaymentMethod.getType());
        }
    }

    private void requestPriceInfo() {
        // buildRequest returns a pair: second is the selection XML used in payloads, and first is
        // the analytics builder used in buildAnalyticsParams.
        final String selection = FragmentFactory.getSelection().buildRequest().second;
        final String payload = new StringBuilder()
                .append("<fbe>")
                .append("<ausgabePortal><handyTicketPortal /></ausgabePortal>")
                .append(selection)
                .append("</fbe>")
                .toString();

        NetworkTaskLauncher.launch(new RequestBuilder()
                .withNetworkCallback(this)
                .withProcess("generic.PreisAuskunftProzess")
                .withPayload(payload)
                .withIdlingResource(getIdlingHandler())
                .build());
    }

    private void updateTicketView(ParamDefinition parameters, PriceInfo priceInfo, String errorMsg) {
        // An empty error means the response is usable. If a parameter is still open, the list is
        // shown; otherwise the set filter is applied, the ticket id taken, and the price and
        // validity displayed. If the ticket is unavailable, a dialog is shown and the tariff note
        // hidden.
        if (errorMsg.length() == 0) {
            if (priceInfo != null && priceInfo.isAvailable()) {
                if (parameters != null) {
                    produktReadyView.setVisibility(View.GONE);
                    selectListView.setVisibility(View.VISIBLE);

                    showFilterList(selectListView, parameters);
                } else {
                    if (priceInfo.getSet() != null) {
                        final SetFilter set = priceInfo.getSet();
                        final TicketSelection selection = applyFilterSelection(set);
                        ticketId = produktReadyView.showProductParams(selection);
                    }
                    updatePriceText(priceInfo);
                    produktReadyView.setValidityAndTariffNote(formatValidFrom(priceInfo.getVfdText()), priceInfo.getTariffInfo());
                }
            } else {
                ErrorDialogs.showTicketUnavailableDialog(getActivity());
                produktReadyView.hideTariffNote();
            }
        } else {
            // A message equal to the one onRedirect already showed is not shown again, but the
            // tariff note is still hidden.
            if (!lastErrorMessage.equals(errorMsg)) {
                ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                        .setContext(getActivity())
                        .setTitle("web.RegisterProzess")
                        .setMessage(errorMsg)
                        .setDetails(getString(R.string.msg_FehlerVerarb))
                        .build());
            }
            produktReadyView.hideTariffNote();
        }
    }

    private void updatePriceText(PriceInfo priceInfo) {
        if (priceInfo != null) {
            final String multiTrack = getMultitrackLabel();
            // Example: with total "2.80", currency "EUR" and no multitrack label, the text is the
            // price label, then "2.80 EUR", with a trailing space.
            String price = getString(R.string.lbl_Preis) + " " + priceInfo.getTotalPrice() + " " + priceInfo.getCurrency() + " " + multiTrack;

            // && binds tighter than ||, so the fee marker appears for settings code
            // "BEZ_MNO_BILLING", or for a selected MNO method when the price has a service fee.
            if (StringUtils.isNotEmpty(paymentCode) && paymentCode.equals("BEZ_MNO_BILLING")
                    || selectedPaymentMethod != null && selectedPaymentMethod.getType().equals("DIRECT_PAYMENT_MNO") && priceInfo.hasServiceFee()) {
                price += " *";
                final String fee = priceInfo.getServiceFee() + " " + priceInfo.getCurrency();
                final String fullText = getString(R.string.hint_fee, fee);
                produktReadyView.setPriceWithFee(1, price, fullText);
            } else {
                produktReadyView.setPrice(0, price);
            }
        }
    }

    private TicketSelection applyFilterSelection(SetFilter set) {
        final TicketSelection selection = FragmentFactory.getSelection();
        // -1 marks a dimension the set leaves open. Each other value is written as a filter bit
        // for its parameter type, and the selection is stored back.
        if (set.area != -1) {
            selection.setFilterBit(ParamDefinition.parseParamType("area"), set.area);
        }
        if (set.time != -1) {
            selection.setFilterBit(ParamDefinition.parseParamType("time"), set.time);
        }
        if (set.user != -1) {
            selection.setFilterBit(ParamDefinition.parseParamType("user"), set.user);
        }
        if (set.quality != -1) {
            selection.setFilterBit(ParamDefinition.parseParamType("qual"), set.quality);
        }
        if (set.comfort != -1) {
            selection.setFilterBit(ParamDefinition.parseParamType("comf"), set.comfort);
        }
        FragmentFactory.setSelection(selection);
        return selection;
    }

    private String getMultitrackLabel() {
        // Reads entries "21" and "22" from the first parameter map, so the map collection must not
        // be empty. The label appears only for logged-in users with both values present.
        final HashMap params = (HashMap) priceInfo.getParameterMap().iterator().next();
        final String validity = (String) params.get("21");
        final String validityAfter = (String) params.get("22");
        final boolean canShow = purchaseState.getRequireAgb() && !StringUtils.isEmpty(validity) && !StringUtils.isEmpty(validityAfter);
        return canShow ? getString(R.string.lbl_multitrack_ticket_left, validity, validityAfter) : "";
    }

    @NonNull
    private String formatValidFrom(String validDate) {
        final String noticeLabel = getText(R.string.msg_GueltigAb) + " ";
        // An empty date means the ticket is valid immediately. Otherwise the XML date is parsed,
        // and isStatusActive chooses between the date-time format and the date-only format.
        if (validDate.length() != 0) {
            final Calendar validFrom = DateUtil.parseXmlDate(validDate);
            return noticeLabel + (purchaseState.isStatusActive() ? DateUtil.formatDateTime(validFrom) : DateUtil.formatGermanDate(validFrom));
        } else {
            return noticeLabel + getText(R.string.msg_Sofort);
        }
    }

    private void saveAcceptedAgb() {
        // Stores the default AGB id under the "agbs" config item, only when purchaseState reports
        // that acceptance is needed.
        if (purchaseState.needsAgbAcceptance(getActivity())) {
            final int agbId = KvpConfig2.getInstance(getActivity()).getDefaultAgb();
            DbHandler.getInstance(getActivity()).setConfigItem("agbs", String.valueOf(agbId));
        }
    }

    /**
     * Callers pass getCheckIpsi as isOfflineAllowed. Not logged in with the flag set gives state
     * 0. The flag set with no method gives state 2. Every other case gives state 1 with a label,
     * and that label is null when the method is null.
     */
    void updateBuyButton(boolean isOfflineAllowed, PaymentMethod paymentMethod) {
        if (!purchaseState.getRequireAgb() && isOfflineAllowed) {
            produktReadyView.setBuyButtonState(0);
        } else if (isOfflineAllowed && paymentMethod == null) {
            produktReadyView.setBuyButtonState(2);
        } else {
            produktReadyView.setBuyButtonState(1, buildPaymentLabel(paymentMethod));
        }
    }

    private String buildPaymentLabel(PaymentMethod paymentMethod) {
        if (paymentMethod == null) {
            return null;
        }

        final String paymentTitle = getString(R.string.title_payment);
        final String paymentName = getString(paymentMethod.getLabelRes());
        final String paymentInfo = paymentMethod.getDisplayAccount();
        // Example of the format: the payment title, a colon, then the method name and the account
        // text, separated by spaces.
        return String.format("%s: %s %s", paymentTitle, paymentName, paymentInfo);
    }

    private void updateFavoritState(TicketSelection ticket) {
        // Modified or YoungTicketPlus selections get state -1. Otherwise state 1 is set only for a
        // stored favourite, and the state is left as it is when there is none.
        if (ticket.isModified() || ticket.isYoungTicketPlus()) {
            produktReadyView.setFavoritState(-1);
        } else {
            final KvpInfo dbTicket = FragmentFactory.getSelection().toDbTicket();
            final DbHandler database = DbHandler.getInstance(getActivity());
            if (database.hasFavorit(dbTicket)) {
                produktReadyView.setFavoritState(1);
            }
        }
    }

    private void showFilterList(ListView listView, ParamDefinition paramDefinition) {
        buildFilterItems(paramDefinition);
        final SimpleAdapter menuAdapter = new SimpleAdapter(getActivity(), filterItems, R.layout.menu_row, new String[]{
                "title", "icon"
        }, new int[]{
                R.id.txt_title, R.id.img_user
        });
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(this);
        updateHeader(paramDefinition.getTitle());
        // The parameter's hint is shown as an info message each time the list appears.
        InfoDialogs.showInfoMessage(getActivity(), paramDefinition.getHint());
    }

    private void buildFilterItems(ParamDefinition parameters) {
        filterItems = new ArrayList();
        // The filter string is a mask with one row per '1'. Example: "101" yields rows for
        // positions 0 and 2, with names looked up by parameter and position.
        for (int i = 0; i < parameters.getFilter().length(); i++) {
            if (parameters.getFilter().charAt(i) == '1') {
                final HashMap filterItem = new HashMap();
                filterItem.put("icon", R.drawable.ic_eintrag);
                filterItem.put("filterpos", String.valueOf(i));
                filterItem.put("title", KvpConfig2.getInstance(getActivity()).getItem(parameters.getParam(), i).getName());
                filterItems.add(filterItem);
            }
        }
    }

    private void showVrrNotice() {
        // Shown only while the active config is valid, the notice has not yet been shown and its
        // text is not empty. The label key is passed to the dialog as well.
        if (KvpConfig2.isActiveKvpValid() && !vrrNoticeShown) {
            final String msg = KvpConfig2.getInstance(getContext()).getTextBeforeBuyFromInfo();
            if (StringUtils.isNotEmpty(msg)) {
                vrrNoticeShown = true;
                InfoDialogPresenter.showDialogWithLabel(getActivity(), getString(R.string.title_Informations), msg, "DO_NOT_SHOW_VRR_ADAPT_TICKET_VALIDITY");
            }
        }
    }

    private void handlePurchaseResult(String processCode, ErrorInfo err) {
        // Only an error with a non-empty message counts as failure. It shows a dialog and restores
        // the buy button; a null error or one with an empty message takes the success path.
        if (err != null && StringUtils.isNotEmpty(err.getMessage())) {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle(processCode)
                    .setMessage(err.getMessage())
                    .setDetails(getString(R.string.msg_FehlerVerarb))
                    .setListener(new BackOnErrorListener(this, err))
                    .build());
            updateBuyButton(purchaseState.getCheckIpsi(), selectedPaymentMethod);
        } else {
            // Modified selections report their purchase before navigating to the purchased tickets
            // screen.
            if (FragmentFactory.getSelection().isModified()) {
                sendClipTicketPurchasedResult();
            }
            final Navigator navigator = getNavigationHandler();
            if (navigator != null) {
                navigator.navigate(R.id.btn_GekaufteTickets);
            }
        }
    }

    final void startTicketPurchase() {
        // Without accepted AGB, the AGB dialog for the passenger value is shown with
        // AgbAcceptCallback2, and no request is sent.
        if (checkAcceptedAgb()) {
            final String position = networkInfo.toXml();
            final String ticket = FragmentFactory.getSelection().buildRequest().second;
            // The acceptedAgb element carries the selection's getPassengers() value.
            final String agb = String.valueOf(FragmentFactory.getSelection().getPassengers());

            final StringBuilder builder = new StringBuilder();
            builder.append(position);
            builder.append("<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>");
            builder.append(ticket);
            builder.append("<acceptedAgb>").append(agb).append("</acceptedAgb>");
            builder.append("</fbe>");

            NetworkTaskLauncher.launch(new RequestBuilder()
                    .withNetworkCallback(this)
                    .withProcess("generic.TicketErwerbsProzess")
                    .withPayload(builder.toString())
                    .withSession(sessionData.getPin())
                    .withIdlingResource(getIdlingHandler())
                    .build());
            // The PIN is cleared right after the launch so a later request does not reuse it.
            sessionData.setPin("");
        } else {
            final TermsInfo agbs = KvpConfig2.getInstance(getActivity()).getAgb(FragmentFactory.getSelection().getPassengers());
            AgbDialogs.showAgbDialog(getActivity(), agbs, new AgbAcceptCallback2(this));
        }
    }

    /**
     * Builds its payload from the given position and the shared selection, and sends the PIN as
     * the session with the given listener as callback.
     */
    public void sendLogpayPurchase(DataListener listener, NetworkIdentity position, String methodId, String pin, String methodType) {
        final String userPosition = position.toXml();
        final String selection = FragmentFactory.getSelection().buildRequest().second;

        final StringBuilder builder = new StringBuilder();
        builder.append(userPosition);
        builder.append("<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>");
        builder.append(selection);
        builder.append("<logpayPaymethodId>").append(methodId).append("</logpayPaymethodId>");
        builder.append("<logpayPaymentType>").append(methodType).append("</logpayPaymentType>");
        builder.append("</fbe>");

        NetworkTaskLauncher.launch(new RequestBuilder()
                .withNetworkCallback(listener)
                .withProcess("logpay.LogpayTicketPurchaseProcess")
                .withPayload(builder.toString())
                .withSession(pin)
                .withIdlingResource(getIdlingHandler())
                .build());
    }

    public void sendPaypalPurchase(DataListener listener, String nonce, String deviceData, String pin) {
        // Null values become empty strings, because String.format would otherwise write the text
        // "null" into the XML.
        nonce = nonce == null ? "" : nonce;
        deviceData = deviceData == null ? "" : deviceData;
        final String paypalData = String.format("<nonce>%1$s</nonce><device_data>%2$s</device_data>", nonce, deviceData);

        final String selection = FragmentFactory.getSelection().buildRequest().second;

        final StringBuilder builder = new StringBuilder();
        builder.append("<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>");
        builder.append(selection);
        builder.append(paypalData);
        builder.append("</fbe>");

        NetworkTaskLauncher.launch(new RequestBuilder()
                .withNetworkCallback(listener)
                .withProcess("paypal.PaypalTicketPurchaseProcess")
                .withPayload(builder.toString())
                .withSession(pin)
                .withIdlingResource(getIdlingHandler())
                .build());
    }

    private void openLoginScreen() {
        // Login is told where to come back to by passing this class name as its start point.
        switch2Next(LoginFragment.newInstance(new LoginBundleBuilder()
                .withMsg(getString(R.string.msg_login_with))
                .withNavTo("byname")
                .withStartPoint(ProductReadyFragment2.class.getName())
                .build()));
    }

    private void trackPurchaseAnalytics(Ticket2 ticket, String processCode, String error) {
        final TravelParams params = buildAnalyticsParams(ticket);
        AnalyticsEvents.sendPurchaseEvent(processCode, error, params);
    }

    @NonNull
    private TravelParams buildAnalyticsParams(Ticket2 ticket) {
        // Without an analytics builder, empty parameters are returned. The value uses the total
        // price, or the base price when the total is empty, and validity dates are added only when
        // a ticket is given.
        final TravelParamsBuilder data = FragmentFactory.getSelection().buildRequest().first;
        if (data == null) {
            return new TravelParamsBuilder().build();
        }
        if (priceInfo != null) {
            final String price = priceInfo.getTotalPrice();
            data.withValue(AnalyticsStrings.parsePrice(TextUtils.isEmpty(price) ? priceInfo.getPrice() : price));
        }
        data.withFavorite(produktReadyView.isFavoritSelected());
        if (ticket != null) {
            data.withStartDate(ticket.getGueltigBeginn())
                    .withEndDate(ticket.getGueltigEnde());
        }

        return data.build();
    }
}
