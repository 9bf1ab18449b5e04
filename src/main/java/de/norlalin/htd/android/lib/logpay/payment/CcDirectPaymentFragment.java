/*
 * Collects personal data for a direct card payment, or for a PayPal registration when mode is not
 * 0. It chains server processes whose results all come back to onDataAvailable, keyed by process
 * name. onCreate reads mode, currency and PIN; onViewCreated binds the views; onActivityCreated
 * loads stored user data for logged-in users or prefills a passed number for guests. The action
 * button validates the form, saves changed customer data if needed, then checks out. In mode 0 a
 * redirect opens a payment web view, and its result, kept in flowState, makes the rebuilt view
 * submit the ticket purchase.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.PaymentWebViewFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.adapter.LocationTracker;
import de.norlalin.htd.android.lib.analytics.params.TravelParams;
import de.norlalin.htd.android.lib.analytics.params.TravelParamsBuilder;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundleBuilder;
import de.norlalin.htd.android.lib.navigation.model.NavigationInfo;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.PersonalData;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Calendar;
import java.util.Date;

public class CcDirectPaymentFragment extends BaseFragment implements View.OnClickListener, DataListener {
    /**
     * Server values for the salutation spinner, matched by index to the label array built in
     * onViewCreated. Index 0 is the placeholder that validateForm rejects.
     */
    final private String[] salutationValues = new String[]{"NONE", "BF_ANREDE_HERR", "BF_ANREDE_FRAU"};
    private String ticketName, price, enteredNumber;
    private TextView salutationError;
    private Spinner salutationSpinner;
    private TextView firstNameError;
    private EditText firstNameField;
    private TextView lastNameError;
    private EditText lastNameField;
    private TextView birthDayError;
    /**
     * Package-visible so DateSetListener can write the picked date into it.
     */
    TextView birthDateField;
    private TextView numberError;
    private EditText numberField, emailField;
    private TextView emailError;
    private Button actionButton;
    /**
     * Customer data as loaded from the server. It stays null until user data arrives, and while it
     * is null the form always counts as modified.
     */
    private PersonalData savedCustomer;
    /**
     * Form state sent to the server. validateForm writes the salutation and names into it, and
     * DateSetListener writes the birth date. After user data loads it starts as a copy of
     * savedCustomer, so the two can be compared.
     */
    PersonalData formCustomer = new PersonalData();
    private int mode;    // 1 - register PayPal
    private TextView termsText, termsError, tariffText;
    private CheckBox termsCheckBox, tariffCheckBox, newsCheckBox;
    private String pin;
    private TravelParams analyticsParams;
    private LinearLayout tariffContainer;
    private AlertDialog dialog;
    private String currency;
    private String number;
    /**
     * Web-view payment result: -1 before any result, 1 after SettingsResultListener reports
     * success, and 0 after a failure or once submitTicketPurchase has started. A rebuilt view
     * therefore submits the purchase at most once per success.
     */
    int flowState = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt("mode", 0);
            currency = args.getString("currency");
        }
        // The PIN argument is only taken for a logged-in user; onActivityCreated falls back to it
        // when no PIN is saved.
        if (isLoggedIn() && args != null && args.containsKey("pin")) {
            pin = getArguments().getString("pin");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_ccd_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        salutationError = root.findViewById(R.id.anrede_error);
        salutationSpinner = root.findViewById(R.id.spinner_anrede);
        firstNameError = root.findViewById(R.id.firstname_error);
        firstNameField = root.findViewById(R.id.edit_firstname);
        lastNameError = root.findViewById(R.id.lastname_error);
        lastNameField = root.findViewById(R.id.edit_lastname);
        birthDayError = root.findViewById(R.id.birthday_error);
        birthDateField = root.findViewById(R.id.edit_birth_date);
        numberError = root.findViewById(R.id.number_error);
        numberField = root.findViewById(R.id.edit_number);
        emailField = root.findViewById(R.id.edit_email);
        emailError = root.findViewById(R.id.email_error);
        termsError = root.findViewById(R.id.agb_error);
        termsCheckBox = root.findViewById(R.id.agb_accept_terms);
        termsText = root.findViewById(R.id.agb_terms_text);
        termsText.setOnClickListener(this);
        tariffContainer = root.findViewById(R.id.tariff_check_container);
        tariffCheckBox = root.findViewById(R.id.accept_tariff);
        tariffText = root.findViewById(R.id.tariff_text);
        // The tariff checkbox is shown only when a tariff-conditions URL exists. validateForm and
        // submitCheckout read this visibility to decide whether the tariff box must be ticked.
        if (TextUtils.isEmpty(getUrlTarifbestimmung())) {
            tariffContainer.setVisibility(View.GONE);
        } else {
            tariffContainer.setVisibility(View.VISIBLE);
            tariffText.setOnClickListener(this);
        }
        newsCheckBox = root.findViewById(R.id.accept_news);
        actionButton = root.findViewById(R.id.button_action);

        TextView hintText = root.findViewById(R.id.header_msg);
        String lblText;
        // Mode 0 is the card checkout; any other mode gets the PayPal texts and a button that
        // requests a PIN.
        if (mode == 0) {
            hintText.setText(R.string.hint_ccdirect);
            actionButton.setText(R.string.mi_Weiter);
            lblText = getString(R.string.lbl_ccdirect_title);
        } else {
            hintText.setText(R.string.msg_register_paypal);
            actionButton.setText(R.string.request_pin);
            lblText = getString(R.string.checkout_paypal) + getString(R.string.lbl_paypal);
        }
        updateHeader(lblText);

        String[] anredeLabels = {getString(R.string.lbl_Anrede_Required), getString(R.string.lbl_reg_anrede_herr), getString(R.string.lbl_reg_anrede_frau)};
        initSpinner(salutationSpinner, "", salutationValues, anredeLabels, true);

        birthDateField.setOnFocusChangeListener(new DatePickerFocusListener(this));
        birthDateField.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        // Coming back from the payment web view rebuilds this view, so a reported success
        // (flowState 1) goes straight on to the ticket purchase.
        if (flowState == 1) {
            submitTicketPurchase();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isLoggedIn()) {
            String sessionToUse;
            // A saved PIN wins over the PIN from the arguments. With neither, no user data is
            // requested and the form stays empty.
            if (StringUtils.isEmpty(getSavedPin())) {
                sessionToUse = pin;
            } else {
                sessionToUse = getSavedPin();
            }
            if (!TextUtils.isEmpty(sessionToUse)) {
                NetworkTaskLauncher.launch(new RequestBuilder()
                        .withNetworkCallback(this)
                        .withProcess("generic.ChangeUserDataProcess")
                        .withPayload("")
                        .withAction("getUserData")
                        .withSession(sessionToUse)
                        .withIdlingResource(getIdlingHandler())
                        .build());
            }
        } else {
            // For guests, a number passed in the arguments is shown and locked so it cannot be
            // edited.
            String number = getNumber();
            if (!StringUtils.isEmpty(number)) {
                numberField.setText(number);
                disableView(numberField);
            }
        }
    }

    @Override
    public void onDataAvailable(String taskKey) {
        // Fetched once before branching; each branch treats a non-empty message as a failure of
        // its process.
        String erroMsg = ProcessDataHandler.consumeErrorMessage();
        if (taskKey.equals("logpay.CheckoutLogpayDirectPaymentProcess")) {
            //Checkout

            if (StringUtils.isNotEmpty(erroMsg)) {
                ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                        .setContext(getActivity())
                        .setTitle(taskKey)
                        .setMessage(erroMsg)
                        .setDetails(getString(R.string.msg_FehlerVerarb))
                        .build());

            } else {
                if (mode == 0) {
                    CheckoutPaymentResponse checkoutPayment = ProcessDataHandler.getCheckoutPayment();
                    // The checkout response decides the next step. A redirect URL opens the
                    // payment web view, whose result comes back through SettingsResultListener;
                    // otherwise the purchase is submitted at once.
                    if (checkoutPayment.isNeedToCheckout()) {
                        PaymentWebViewFragment fragment = PaymentWebViewFragment.newInstance(checkoutPayment.getRedirectUrl());
                        fragment.setPaymentSettingsListener(new SettingsResultListener(this));
                        switch2Next(fragment);
                    } else {
                        submitTicketPurchase();
                    }
                } else {
                    // Outside mode 0 the checkout is followed by a PIN login for the entered
                    // number, which carries currency and price on to the next screen.
                    switch2Next(LoginFragment.newInstance(new LoginBundleBuilder()
                            .withMsg(getString(R.string.lbl_pin_eingeben_gesendet))
                            .withTel(enteredNumber)
                            .withNeedShowRegButton(false)
                            .withNavTo("waitscreen")
                            .withCcd(new NavigationInfo(currency, price, null, null))
                            .build()));
                }
            }
        } else if (taskKey.compareTo("logpay.LogpayTicketPurchaseProcess") == 0) {
//ticket purchased
            if (StringUtils.isNotEmpty(erroMsg)) {
                ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                        .setContext(getActivity())
                        .setTitle(taskKey)
                        .setMessage(erroMsg)
                        .setDetails(getString(R.string.msg_FehlerVerarb))
                        .build());
            } else {
                // On success, clip mode also reports the result, and the back stack moves to the
                // purchased-tickets screen.
                if (FragmentFactory.getSelection().isClipMode()) {
                    sendClipTicketPurchasedResult();
                }
                Navigator handler = getNavigationHandler();
                if (handler != null)
                    handler.setBackStackMode(R.id.btn_GekaufteTickets);
            }
            // Sent for success and failure alike. The params are then reset so the next purchase
            // starts from empty analytics data.
            AnalyticsEvents.sendPurchaseEvent(taskKey, erroMsg, analyticsParams);
            analyticsParams = new TravelParamsBuilder().build();
        } else if (taskKey.compareTo("generic.FreischaltenProzess") == 0) {
            // save PIN
            if (erroMsg.length() != 0) {
// PIN activation failed
                DbHandler.getInstance(getActivity()).setConfigItem("uid", "");
                ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                        .setContext(getActivity())
                        .setTitle(taskKey)
                        .setMessage(erroMsg)
                        .build());
            } else {
                // On success the PIN is stored under the entered number, together with the account
                // value from the checkout response.
                String accountMd5 = ProcessDataHandler.getCheckoutPayment().getAccountMd5();
                PinStorage.savePin(enteredNumber, accountMd5);
            }
        } else if (taskKey.compareTo("generic.ChangeUserDataProcess") == 0) {
            if (StringUtils.isNotEmpty(erroMsg)) {
                // A failed user-data load offers a back press through BackPressDialogListener, so
                // the user can leave the unfilled form.
                ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                        .setContext(getActivity())
                        .setTitle(taskKey)
                        .setMessage(erroMsg)
                        .setDetails(getString(R.string.msg_FehlerVerarb))
                        .setListener(new BackPressDialogListener(this))
                        .build());
            } else {
                savedCustomer = ProcessDataHandler.getDirectPayment();
                // A copy rather than the same object, so later edits to formCustomer can be told
                // apart from savedCustomer in onClick. With no data, a blank customer is used.
                formCustomer = savedCustomer != null ? savedCustomer.copy() : new PersonalData();
                fillFields(savedCustomer);
            }
        } else if ("web.SetCustomerProcess".compareTo(taskKey) == 0) {
            // Saving customer data is only the first step; the checkout is sent once this process
            // returns.
            submitCheckout();
        }
    }

    private void fillFields(PersonalData customer) {
        // Only logged-in users get prefilled fields. Each value that is present is also locked,
        // while empty ones stay editable.
        if (customer != null && isLoggedIn()) {
            firstNameField.setText(customer.getFirstName());
            lastNameField.setText(customer.getName());

            Date customerBirthDate = customer.getBirthDate();
            String date = null;
            if (customerBirthDate != null) {
                Calendar birthDate = Calendar.getInstance();
                birthDate.setTime(customerBirthDate);
                date = DateUtil.formatGermanDate(birthDate);
            }
            if (!StringUtils.isEmpty(date)) {
                birthDateField.setText(date);
                disableView(birthDateField);
            }

            String email = customer.getEmail();
            if (!StringUtils.isEmpty(email)) {
                emailField.setText(email);
                disableView(emailField);
            }

            // The number comes from the locally registered mobile number, not from the loaded
            // customer data.
            String number = LocationTracker.getInstance().getRegMob(getContext());
            if (!StringUtils.isEmpty(number)) {
                numberField.setText(number);
                disableView(numberField);
            }

// find and select salutation
            for (int i = 0; i < salutationValues.length; i++) {
                // When no server value matches, the spinner keeps its current choice.
                if (salutationValues[i].equals(customer.getSalutation()))
                    salutationSpinner.setSelection(i);
            }

        }
    }

    /**
     * Also clearing focusability keeps the birth-date focus listener from opening the picker on a
     * locked field.
     */
    private void disableView(View v) {
        if (v != null) {
            v.setEnabled(false);
            v.setFocusable(false);
        }
    }

    // user input is embedded into an XML payload
    private static String escapeXml(Object value) {
        // String.valueOf turns null into the text null, and htmlEncode then escapes markup
        // characters such as < and &.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == birthDateField.getId()) {
            showDatePicker();
        } else if (v.getId() == termsText.getId()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAGBUrl())));
        } else if (v.getId() == tariffText.getId()) {
            if (!TextUtils.isEmpty(getUrlTarifbestimmung()))
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getUrlTarifbestimmung())));
            else
                Toast.makeText(getContext(), "No Tariff conditions url", Toast.LENGTH_SHORT).show();
        } else if (v.getId() == actionButton.getId()) {
            // The action runs only on a valid form. enteredNumber is kept for the PIN login and
            // the PIN storage that follow.
            if (validateForm()) {
                enteredNumber = numberField.getText().toString();
                // equals against a null savedCustomer is false, so a logged-in user whose data
                // never loaded always saves it first.
                boolean formModified = !formCustomer.equals(savedCustomer);
                if (formModified && isLoggedIn()) {
                    String userDataXml = "<name>" + escapeXml(formCustomer.getFirstName()) +
                            "</name><surname>" + escapeXml(formCustomer.getName()) +
                            "</surname><salutation>" + formCustomer.getSalutation() +
                            "</salutation>";
                    // The same PIN choice as in onActivityCreated: the saved PIN, else the
                    // argument PIN.
                    final String storedPin = StringUtils.isEmpty(getSavedPin()) ? pin : getSavedPin();
                    NetworkTaskLauncher.launch(new RequestBuilder()
                            .withNetworkCallback(this)
                            .withProcess("web.SetCustomerProcess")
                            .withPayload(userDataXml)
                            .withSession(storedPin)
                            .withIdlingResource(getIdlingHandler())
                            .build());
                } else {
                    // Guests, and users with unchanged data, go straight to checkout.
                    submitCheckout();
                }
            }
        }
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public String getTAG() {
        return "CCDirectPayment";
    }

    private boolean validateForm() {
        // Errors are cleared first. The checks then run in a fixed order and stop at the first
        // failure, so at most one message shows per press. Example: with both number and email
        // empty, only the number error appears.
        boolean isValid = false;
        salutationError.setVisibility(View.GONE);
        firstNameError.setVisibility(View.GONE);
        lastNameError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);
        numberError.setVisibility(View.GONE);
        birthDayError.setVisibility(View.GONE);
        // The form values are copied into formCustomer before any check, so even a rejected form
        // updates it.
        formCustomer.setSalutation(salutationValues[salutationSpinner.getSelectedItemPosition()]);
        formCustomer.setName(lastNameField.getText().toString());
        formCustomer.setFirstName(firstNameField.getText().toString());
        if (numberField.getText().length() == 0) {
            numberError.setText(R.string.err_feld_leer);
            numberError.setVisibility(View.VISIBLE);

        } else if (salutationSpinner.getSelectedItemPosition() == 0) {
            salutationError.setText(R.string.select_salutation);
            salutationError.setVisibility(View.VISIBLE);

        } else if (firstNameField.getText().length() == 0) {
            firstNameError.setText(R.string.err_feld_leer);
            firstNameError.setVisibility(View.VISIBLE);

        } else if (lastNameField.getText().length() == 0) {
            lastNameError.setText(R.string.err_feld_leer);
            lastNameError.setVisibility(View.VISIBLE);

        } else if (birthDateField.getText().length() == 0) {
            birthDayError.setText(R.string.err_feld_leer);
            birthDayError.setVisibility(View.VISIBLE);

        } else if (!termsCheckBox.isChecked()) {
            termsError.setText(R.string.err_accept_agb);
            termsError.setVisibility(View.VISIBLE);
        } else if (tariffContainer.getVisibility() == View.VISIBLE && !tariffCheckBox.isChecked()) {
            // The tariff message reuses the terms error view.
            termsError.setText(R.string.err_accept_tariff);
            termsError.setVisibility(View.VISIBLE);
        } else if (emailField.getText().length() == 0) {
            emailError.setText(R.string.err_feld_leer);
            emailError.setVisibility(View.VISIBLE);
        } else {
            // Only this last step can make the form valid, and only if the email address passes
            // the validator.
            isValid = new EmailValidator().isValid(emailField.getText().toString());
            if (!isValid) {
                emailError.setText(R.string.err_email_invalid);
                emailError.setVisibility(View.VISIBLE);
            }
        }
        return isValid;
    }

    private void submitTicketPurchase() {
        // Reset first, so a later rebuild of the view does not submit the purchase again.
        flowState = 0;
        CheckoutPaymentResponse checkoutPayment = ProcessDataHandler.getCheckoutPayment();
        String accountMd5 = checkoutPayment.getAccountMd5();
        // Logged-in users send the stored uid as token, while guests use the alias from the
        // checkout response. In both cases the checkout's account value is the session.
        String alias = isLoggedIn() ? DbHandler.getInstance(getContext()).getConfigItem("uid") : checkoutPayment.getAccountAlias();
        Pair<TravelParamsBuilder, String> pair = FragmentFactory.getSelection().buildRequest();
        TravelParamsBuilder builder = pair.first == null ? new TravelParamsBuilder() : pair.first;
        String directPaymentId = !TextUtils.isEmpty(checkoutPayment.getPaymentId()) ? checkoutPayment.getPaymentId() : "";
        // The payment-id element is left out entirely when the response has no id. An empty id
        // gives just the fbe wrapper, the selection request and the payment type.
        String directPaymentIdXml = TextUtils.isEmpty(checkoutPayment.getPaymentId()) ? "" : "<logpayCreditCardDirectPaymentId>" + directPaymentId + "</logpayCreditCardDirectPaymentId>";
        String ticketPurchaseData = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                + pair.second
                + directPaymentIdXml + "<logpayPaymentType>POSTCC</logpayPaymentType></fbe>";
        NetworkTaskLauncher.launch(new RequestBuilder()
                .withNetworkCallback(this)
                .withProcess("logpay.LogpayTicketPurchaseProcess")
                .withPayload(ticketPurchaseData)
                .withSession(accountMd5)
                .withToken(alias)
                .withIdlingResource(getIdlingHandler())
                .build());
        // Kept until the purchase result arrives, where it goes out with the analytics event.
        analyticsParams = builder.build();
    }

    final void showDatePicker() {
        // Both the focus listener and the click listener call this; the check keeps a second
        // dialog from opening while one is showing.
        if (dialog == null || !dialog.isShowing()) {
            dialog = DateDialogs.showDateDialog(getActivity(), 0, new DateSetListener(this));
        }
    }

    private void submitCheckout() {

        String orgId = DbHandler.getInstance(getContext()).getConfigItem("pkvp");
        // Without a configured value, Counters.kvpId is used as the organisation id.
        if (StringUtils.isEmpty(orgId)) {
            orgId = String.valueOf(Counters.kvpId);
        }
        Calendar birthDate = Calendar.getInstance();
        Date savedBirthDate = formCustomer.getBirthDate();
        // With no birth date picked, the current date is sent.
        if (savedBirthDate != null) {
            birthDate.setTime(savedBirthDate);
        }
        // Logged-in users send no acceptance flags. For guests, agbAccepted is true only when the
        // terms box is ticked and the tariff box is either ticked or hidden. Example: terms ticked
        // with the tariff shown but unticked gives false.
        String checkoutData = "<orgId>" + orgId +
                "</orgId><name>" + escapeXml(formCustomer.getFirstName()) +
                "</name><surname>" + escapeXml(formCustomer.getName()) +
                "</surname><salutation>" + formCustomer.getSalutation() +
                "</salutation><birthDate>" + DateUtil.formatIsoDate(birthDate, false) +
                "</birthDate><mobilePhone>" + escapeXml(numberField.getText()) +
                "</mobilePhone><email>" + escapeXml(emailField.getText()) +
                "</email><ticket>" + getTicketName() +
                "</ticket><price>" + getPrice() + "</price>" +
                (isLoggedIn() ? "" :
                        "<agbAccepted>" +
                                (termsCheckBox.isChecked()
                                        && ((tariffContainer.getVisibility() == View.VISIBLE && tariffCheckBox.isChecked())
                                        || tariffContainer.getVisibility() == View.GONE) ? "true" : "false") + "</agbAccepted>" +
                                "<newsAccepted>" + newsCheckBox.isChecked() + "</newsAccepted>");
        // Mode 1 is marked by an extra mode element at the end of the payload.
        String finalCheckoutData = mode == 1 ? checkoutData + "<mode>1</mode>" : checkoutData;

        // The result comes back to onDataAvailable under the checkout process name.
        NetworkTaskLauncher.launch(new RequestBuilder()
                .withNetworkCallback(this)
                .withProcess("logpay.CheckoutLogpayDirectPaymentProcess")
                .withPayload(finalCheckoutData)
                .enableOffline()
                .withIdlingResource(getIdlingHandler())
                .build());
    }

    private String getTicketName() {
        Bundle arguments = getArguments();
        // Read once from the arguments and cached; with no arguments the text ticket name is used.
        if (StringUtils.isEmpty(ticketName)) {
            ticketName = arguments != null ? arguments.getString("ticket", "ticket name") : "ticket name";
        }
        return ticketName;
    }

    private String getPrice() {
        Bundle arguments = getArguments();
        if (StringUtils.isEmpty(price)) {
            // Commas become dots, so a price of 2,50 is sent as 2.50. With no arguments the price
            // is -1.
            price = arguments != null ? arguments.getString("price", "-1").replace(",", ".") : "-1";
        }
        return price;
    }

    private String getNumber() {
        Bundle arguments = getArguments();
        if (StringUtils.isEmpty(number)) {
            // Cached like the other getters; it stays null when there are no arguments or no
            // number.
            number = arguments == null ? null : arguments.getString("number");
        }
        return number;
    }
}
