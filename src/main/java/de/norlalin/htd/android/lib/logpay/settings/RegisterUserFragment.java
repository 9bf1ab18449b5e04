/*
 * Shows a user registration form, validates it field by field and sends it to the server as an XML
 * payload. onViewCreated binds the views, hides the tariff row when no tariff URL exists and
 * starts the control question fetch. onDataAvailable receives both that fetch and the registration
 * response. The submit button runs validateForm, and only a fully valid form reaches
 * submitRegistration, which launches web.NewRegisterProcess with this fragment as callback.
 * BirthDateCallback and RegisterConfirmListener reach directly into the package-private fields
 * birthDate, birthDateText and registrationBundle.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationBundle;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.EmailValidator;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Acts as its own click, focus, touch and network listener, so each handler tells the views apart
 * by identity or by id.
 */
public class RegisterUserFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, DataListener {
    private ScrollView scrollView;

    private TextView salutationError, firstNameError, lastNameError, birthDateError, emailError, mobileError, controlQuestError, agbError, tariffText;
    private EditText firstNameEdit, lastNameEdit, emailEdit, mobileEdit, controlAnswerEdit;
    private AlertDialog birthDateDialog;
    private Spinner salutationSpinner, controlQuestSpinner;
    private CheckBox agbCheckBox, newsCheckBox, tariffCheckBox;
    private Button submitButton;
    /**
     * Salutation codes sent to the server, indexed by the salutation spinner position; position 0
     * pairs with the required-salutation prompt, which validateForm rejects, and position 2 for
     * example sends BF_ANREDE_FRAU.
     */
    private String[] paymentOptions = new String[]{"NONE", "BF_ANREDE_HERR", "BF_ANREDE_FRAU"};
    /**
     * Display labels, filled in onViewCreated in the same order as the codes above.
     */
    private String[] salutationLabels = new String[]{};
    private TextView agbTermsText;
    /**
     * Starts as the moment of creation and is replaced by BirthDateCallback; until a date is
     * picked, validateForm stops at the empty birthDateText, since this default alone would pass
     * the future-date check.
     */
    Calendar birthDate = Calendar.getInstance();
    /**
     * Package-private so BirthDateCallback can write the formatted date into it.
     */
    TextView birthDateText;
    /**
     * Parallel arrays, empty until the control question fetch returns questions; onDataAvailable
     * then sizes them one larger than the number of questions.
     */
    private String[] controlQuestionValues = new String[]{}, controlQuestionLabels = new String[]{};
    private LinearLayout tariffContainer;
    /**
     * Read from the arguments in onCreate; a null bundle or an empty start point makes
     * RegisterConfirmListener send the user home after login.
     */
    RegistrationBundle registrationBundle;

    /**
     * Packs the optional bundle into the fragment arguments, which Android restores when it
     * recreates the fragment; onCreate unpacks it again.
     */
    public static RegisterUserFragment newInstance(@Nullable RegistrationBundle registrationBundle) {
        Bundle payload = RegistrationBundle.toBundle(registrationBundle);

        RegisterUserFragment fragment = new RegisterUserFragment();
        fragment.setArguments(payload);

        return fragment;
    }

    @Override
    public String getTAG() {
        return "RegisterUserFragment";
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateHeader(getString(R.string.btn_to_reg));
        registrationBundle = RegistrationBundle.fromBundle(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.frag_register_user, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = view.findViewById(R.id.reg_scroll_container);

        salutationError = view.findViewById(R.id.anrede_error);
        salutationSpinner = view.findViewById(R.id.spinner_anrede);
        salutationSpinner.setOnFocusChangeListener(this);
        salutationSpinner.setOnTouchListener(this);

        firstNameError = view.findViewById(R.id.firstname_error);
        firstNameEdit = view.findViewById(R.id.edit_firstname);
        firstNameEdit.setOnFocusChangeListener(this);

        lastNameError = view.findViewById(R.id.lastname_error);
        lastNameEdit = view.findViewById(R.id.edit_lastname);
        lastNameEdit.setOnFocusChangeListener(this);

        birthDateError = view.findViewById(R.id.birthday_error);
        birthDateText = view.findViewById(R.id.edit_birth_date);
        birthDateText.setOnClickListener(this);
        birthDateText.setOnFocusChangeListener(this);

        emailError = view.findViewById(R.id.email_error);
        emailEdit = view.findViewById(R.id.edit_email);
        emailEdit.setOnFocusChangeListener(this);

        mobileError = view.findViewById(R.id.mobile_error);
        mobileEdit = view.findViewById(R.id.inputMob);
        mobileEdit.setOnFocusChangeListener(this);

        controlQuestError = view.findViewById(R.id.control_quest_error);
        controlQuestSpinner = view.findViewById(R.id.spinner_control_quest);
        controlQuestSpinner.setOnTouchListener(this);
        controlQuestSpinner.setOnFocusChangeListener(this);
        controlAnswerEdit = view.findViewById(R.id.answer);

        agbError = view.findViewById(R.id.agb_error);

        agbCheckBox = view.findViewById(R.id.agb_accept_terms);
        agbCheckBox.setOnTouchListener(this);
        agbCheckBox.setOnFocusChangeListener(this);

        agbTermsText = view.findViewById(R.id.agb_terms_text);
        agbTermsText.setOnClickListener(this);

        tariffContainer = view.findViewById(R.id.tariff_check_container);

        tariffCheckBox = view.findViewById(R.id.accept_tariff);
        tariffCheckBox.setOnTouchListener(this);
        tariffCheckBox.setOnFocusChangeListener(this);

        tariffText = view.findViewById(R.id.tariff_text);

        // The tariff row is shown only when a tariff URL exists; its visibility later decides
        // whether validateForm demands the tariff checkbox and how agbAccepted is computed, and
        // tariffText gets no click listener while hidden.
        if (TextUtils.isEmpty(getUrlTarifbestimmung())) {
            tariffContainer.setVisibility(View.GONE);
        } else {
            tariffContainer.setVisibility(View.VISIBLE);
            tariffText.setOnClickListener(this);
        }

        newsCheckBox = view.findViewById(R.id.accept_news);
        newsCheckBox.setOnTouchListener(this);
        newsCheckBox.setOnFocusChangeListener(this);

        submitButton = view.findViewById(R.id.button_action);
        submitButton.setOnClickListener(this);

        // The response is handled asynchronously in onDataAvailable, which fills the control
        // question spinner.
        NetworkTaskLauncher.launch(RequestFactory.createFetchControlQuestion(this, getIdlingHandler()).build());

        // Labels line up index for index with the codes in paymentOptions, the first being the
        // prompt that validateForm treats as no choice.
        salutationLabels = new String[]{getString(R.string.lbl_Anrede_Required), getString(R.string.lbl_reg_anrede_herr),
                getString(R.string.lbl_reg_anrede_frau)};

        initSpinner(salutationSpinner, "", paymentOptions, salutationLabels, true);
    }

    @Override
    public void onClick(View v) {
        // validateForm runs only for the submit button because of the short-circuit; an invalid
        // form shows its error and the remaining branches do not match the button, so nothing else
        // happens.
        if (v == submitButton && validateForm()) {
            submitRegistration();
        } else if (v == birthDateText) {
            showBirthDatePicker();
        } else if (v == agbTermsText) {
            // Opens the terms URL in whichever app handles ACTION_VIEW for it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAGBUrl())));
        } else if (v == tariffText) {
            // The URL is read again on each click; an empty value shows a short toast instead of
            // starting an activity.
            if (!TextUtils.isEmpty(getUrlTarifbestimmung())) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getUrlTarifbestimmung())));
            } else {
                Toast.makeText(getContext(), "No Tariff conditions url", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showBirthDatePicker() {
        // Both onClick and onFocusChange call this, so the isShowing check stops a second dialog
        // opening while one is already on screen.
        if (birthDateDialog == null || !birthDateDialog.isShowing()) {
            birthDateDialog = DateDialogs.showDateDialog(getActivity(), 0, new BirthDateCallback(this));
        }
    }

    /**
     * Scrolls a focused view to an appropriate top position; focusing the birth date field
     * also opens the date picker.
     *
     * @param v        item view from the layout
     * @param hasFocus true if any item gains focus, false otherwise
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (v.getId() == birthDateText.getId()) {
                showBirthDatePicker();
            }

            // Leaves two view heights of space above the focused view; for example top 800 and
            // bottom 900 give a height of 100 and a target y of 800 - 200 = 600.
            scrollView.smoothScrollTo(0,
                    v.getTop() - (v.getBottom() - v.getTop()) * 2);
        }
    }

    /**
     * Hides the soft keyboard when one of the spinners or checkboxes is touched.
     *
     * @param v     item view
     * @param event event data for motion
     * @return false so the view still handles the event
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP counts, so one tap hides the keyboard once rather than on every move
        // event; the ids cover the two spinners and three checkboxes that registered this
        // listener.
        if (event.getAction() == MotionEvent.ACTION_UP &&
                (v.getId() == salutationSpinner.getId() || v.getId() == controlQuestSpinner.getId() ||
                        v.getId() == agbCheckBox.getId() || v.getId() == newsCheckBox.getId() || v.getId() == tariffCheckBox.getId())) {
            hideKeyboard();
        }

        return false;
    }

    @Override
    public void onDataAvailable(String process) {
        // Read once before branching; any non-empty message, for either process, goes to the error
        // dialog instead of the success path.
        String errorMessage = ProcessDataHandler.consumeErrorMessage();

        if (TextUtils.isEmpty(errorMessage)) {
            if (process.equals("generic.FetchControlQuestionProcess")) {
                HashMap<String, String> controlAnswers = ProcessDataHandler.getControlAnswers();
                // A null or empty map leaves the spinner and both arrays untouched.
                if (controlAnswers != null && controlAnswers.size() > 0) {
                    // One slot more than there are questions, for the prompt passed to
                    // fillDropDown; for example 3 questions give arrays of length 4, and position
                    // 0 is the entry validateForm rejects as nothing chosen.
                    controlQuestionLabels = new String[controlAnswers.size() + 1];
                    controlQuestionValues = new String[controlAnswers.size() + 1];

                    fillDropDown(controlAnswers, controlQuestionLabels, controlQuestionValues, getString(R.string.lbl_frage_waehlen_required));

                    initSpinner(controlQuestSpinner, "-", controlQuestionLabels, controlQuestionValues, true);
                }
            } else if (process.equals("web.NewRegisterProcess") && ProcessDataHandler.isNewRegister()) {
                // The number is read from the field when the response arrives and becomes the
                // login phone number used by RegisterConfirmListener.
                String mobileNumber = mobileEdit.getText().toString();

                InfoDialogs.showRegisterSuccess(getContext(), new RegisterConfirmListener(this, mobileNumber));

                // errorMessage is always empty in this branch.
                AnalyticsEvents.sendSignUpEvent(process, errorMessage, mobileNumber);
            }
        } else {
            // The dialog title is the raw process name, such as web.NewRegisterProcess.
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle(process)
                    .setMessage(errorMessage).build());
        }
    }

    /**
     * Clears every error label, then checks the fields in a fixed order and stops at the first
     * failure, so at most one error shows at a time; returns true only when every check passes.
     */
    private boolean validateForm() {
        boolean isValid = false;

        salutationError.setVisibility(View.GONE);
        firstNameError.setVisibility(View.GONE);
        lastNameError.setVisibility(View.GONE);
        birthDateError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);
        mobileError.setVisibility(View.GONE);
        controlQuestError.setVisibility(View.GONE);
        agbError.setVisibility(View.GONE);

        if (salutationSpinner.getSelectedItemPosition() == 0) {
            salutationError.setText(R.string.select_salutation);
            salutationError.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(firstNameEdit.getText().toString().trim())) {
            // A whitespace-only entry is cleared so the field visibly reads as empty.
            firstNameEdit.setText("");
            firstNameError.setText(R.string.err_feld_leer);
            firstNameError.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(lastNameEdit.getText().toString().trim())) {
            lastNameEdit.setText("");
            lastNameError.setText(R.string.err_feld_leer);
            lastNameError.setVisibility(View.VISIBLE);
        } else if (birthDateText.getText().length() == 0) {
            birthDateError.setText(R.string.err_feld_leer);
            birthDateError.setVisibility(View.VISIBLE);
        } else if (birthDate == null || birthDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
            // Rejects a picked date later than the current moment.
            birthDateError.setText(R.string.err_date_incorrect);
            birthDateError.setVisibility(View.VISIBLE);
        } else if (validateEmail() != 0) {
            // validateEmail is called again to get the same resource id for the message; it
            // returns 0 only for a valid address.
            emailError.setText(validateEmail());
            emailError.setVisibility(View.VISIBLE);
        } else if (mobileEdit.getText().length() == 0) {
            mobileError.setText(R.string.err_feld_leer);
            mobileError.setVisibility(View.VISIBLE);
        } else if (controlQuestSpinner.getSelectedItemPosition() == 0) {
            // Position 0 is the prompt entry, meaning no question was chosen.
            controlQuestError.setText(R.string.lbl_frage_waehlen);
            controlQuestError.setVisibility(View.VISIBLE);

        } else if (controlAnswerEdit.getText().length() == 0) {
            // An empty answer reuses the control question error label, which has no separate
            // answer label.
            controlQuestError.setText(R.string.err_feld_leer);
            controlQuestError.setVisibility(View.VISIBLE);

        } else if (!agbCheckBox.isChecked()) {
            agbError.setText(R.string.err_accept_agb);
            agbError.setVisibility(View.VISIBLE);
        } else if (tariffContainer.getVisibility() == View.VISIBLE && !tariffCheckBox.isChecked()) {
            // The tariff error shares agbError, and this check applies only while the tariff row
            // is visible.
            agbError.setText(R.string.err_accept_tariff);
            agbError.setVisibility(View.VISIBLE);
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Validate email input by user
     *
     * @return if something invalid will return appropriate resource id, 0 otherwise
     */
    private int validateEmail() {
        int validate = 0;

        if (emailEdit.getText().length() > 0) {
            boolean isValid = new EmailValidator().isValid(emailEdit.getText().toString());
            if (!isValid) {
                validate = R.string.err_email_invalid;
            }
        } else {
            // An empty field reports err_feld_leer; otherwise EmailValidator decides between 0 and
            // err_email_invalid.
            validate = R.string.err_feld_leer;
        }

        return validate;
    }

    /**
     * Called only after validateForm returned true, so both spinners are past their prompt
     * position and the array lookups below get real entries.
     */
    private void submitRegistration() {

        // Salutation goes out as the code from paymentOptions and the control question as the
        // entry of controlQuestionLabels at the selected position; for example salutation position
        // 1 sends BF_ANREDE_HERR.
        StringBuilder builder = new StringBuilder("<regData>");

        // && binds tighter than ||, so this is true when the tariff row is hidden, whatever the
        // checkbox says, or when it is visible and ticked; agbAccepted below is sent true only if
        // the terms are ticked as well.
        boolean isAllTariffAccepted = tariffContainer.getVisibility() == View.VISIBLE && tariffCheckBox.isChecked() || tariffContainer.getVisibility() == View.GONE;

        // user input is escaped so it cannot break the XML payload
        builder.append("<orgId>").append(Counters.kvpId).append("</orgId><name>")
                .append(TextUtils.htmlEncode(firstNameEdit.getText().toString().trim()))
                .append("</name><surname>")
                .append(TextUtils.htmlEncode(lastNameEdit.getText().toString().trim()))
                .append("</surname><birthDate>").append(DateUtil.formatIsoFromMillis(birthDate.getTimeInMillis()))
                .append("</birthDate><email>").append(TextUtils.htmlEncode(emailEdit.getText().toString().trim()))
                .append("</email><salutation>").append(paymentOptions[salutationSpinner.getSelectedItemPosition()])
                .append("</salutation><mobilePhone>").append(TextUtils.htmlEncode(mobileEdit.getText().toString().trim()))
                .append("</mobilePhone><controlQuestion>")
                .append(controlQuestionLabels[controlQuestSpinner.getSelectedItemPosition()])
                .append("</controlQuestion><controlAnswer>").append(TextUtils.htmlEncode(controlAnswerEdit.getText().toString().trim()))
                .append("</controlAnswer><agbAccepted>").append(agbCheckBox.isChecked() && isAllTariffAccepted)
                .append("</agbAccepted><newsAccepted>").append(newsCheckBox.isChecked())
                .append("</newsAccepted>")
                .append("</regData>");

        // This fragment is the network callback, so the server's answer reaches onDataAvailable
        // under web.NewRegisterProcess.
        RequestBuilder requestBuilder = new RequestBuilder()
                .withNetworkCallback(this)
                .withProcess("web.NewRegisterProcess")
                .withPayload(builder.toString())
                .enableOffline()
                .withIdlingResource(getIdlingHandler());

        NetworkTaskLauncher.launch(requestBuilder.build());
    }
}
