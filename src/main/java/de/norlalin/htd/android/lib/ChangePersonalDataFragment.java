/*
 * Shows an editable form of the user's personal, address, payment and control-medium data, fills
 * it from the server, checks it and sends changes back. Three requests run in order, and
 * requestData.mode tells onDataAvailable which one answered. Mode 0, sent from onActivityCreated,
 * loads the option lists, which become spinner value and label arrays. Mode 14 then loads the
 * user's record, which fills spinners, fields and check boxes before listeners are attached. Mode
 * 15 goes out when the action button passes validation, after collectInput has copied every widget
 * into personalData.
 */
package de.norlalin.htd.android.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.PersonalData;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.SortUtils;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.Ticket2;

/**
 * Fragment for changing the personal and payment data of the user.
 */
public class ChangePersonalDataFragment extends BaseFragment implements TextWatcher,
        View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemSelectedListener,
        DataListener {

	/**
	 * Log tag passed to AppLog and returned from getTAG.
	 */
	private static final String TAG = "ChangePersonalData";

	/**
	 * Session PIN read from the arguments in onCreate. It stays empty when none was given, and
	 * then onDataAvailable shows an error dialog instead of requesting the user's data.
	 */
	private String pin = "";
	/**
	 * The record the form edits. It is null until the mode 14 response arrives, and most handlers
	 * use it without a null check, so setListeners only runs once it is loaded.
	 */
	private PersonalData personalData = null;
	/**
	 * Carries request state across the request sequence. Its mode field decides how each response
	 * is read in onDataAvailable, so it must be set before each launch.
	 */
	private RegistrationData requestData = new RegistrationData();

	/**
	 * Option lists from the mode 0 response. validateInput fails at once while this is null.
	 */
	private KvpConfig paymentOptions = null;
	/**
	 * Values and Labels arrays come in parallel pairs: index i of a Values array is the key stored
	 * in personalData, and index i of its Labels array is the text the spinner shows. Index 0
	 * always holds "-" after fillSpinnerArraysFromOptions runs.
	 */
	private String[] paymentProcedureValues = new String[0];
	private String[] paymentProcedureLabels = new String[0];
	private String[] countryValues = new String[0];
	private String[] countryLabels = new String[0];
	String[] controlMediumValues = new String[0];
	private String[] controlMediumLabels = new String[0];
	/**
	 * Same order as salutationLabelIds, so a spinner position maps straight to a key in
	 * collectInput.
	 */
	private String[] salutationValues = new String[] { "BF_ANREDE_HERR",
	        "BF_ANREDE_FRAU", "BF_ANREDE_DR" };
	private int[] salutationLabelIds = new int[] { R.string.lbl_reg_anrede_herr,
	        R.string.lbl_reg_anrede_frau, R.string.lbl_reg_anrede_dr };

	/**
	 * Expiry kept alongside the card fields. It is reset to the current time whenever the card
	 * data is cleared or no expiry text is present.
	 */
	Calendar cardExpiryCalendar = Calendar.getInstance();
	TextView mediumValidityView;
	private TextView mediumValidityErrorView;
	/**
	 * Validity date of the control medium. It stays null until fillFieldsFromData finds a stored
	 * date, and validateMediumValidity treats null as invalid.
	 */
	Calendar mediumValidityDate;

	// widgets....
	private Spinner salutationSpinner = null;
	private Spinner countrySpinner = null;
	private Spinner paymentProcedureSpinner = null;
	Spinner controlMediumSpinner = null;
	private ImageView amexButton = null;
	private ImageView masterButton = null;
	private ImageView visaButton = null;
	private CheckBox autoDirectPaymentCheckBox = null;
	private CheckBox noSignatureDirectPaymentCheckBox = null;
	private CheckBox emailInfoCheckBox = null;
	private Button actionButton = null;
	private Button cancelButton = null;
	private EditText lastNameEdit = null;
	private EditText firstNameEdit = null;
	EditText birthDateEdit = null;
	private EditText streetEdit = null;
	private EditText houseNumberEdit = null;
	private EditText zipCodeEdit = null;
	private EditText cityEdit = null;
	private EditText emailEdit = null;
	private EditText cardOwnerEdit = null;
	private CreditCardEditText cardNumberEdit = null;
	EditText cardExpiryEdit = null;
	private EditText cvcEdit = null;
	private EditText accountOwnerEdit = null;
	private EditText ibanEdit = null;
	private EditText bicEdit = null;
	private EditText controlMediumNumberEdit = null;

	private TextView emailErrorView = null;
	private TextView cardErrorView = null;
	private TextView autoDirectPaymentErrorView = null;
	private TextView signatureDirectPaymentErrorView = null;
	private TextView controlMediumErrorView = null;
	private TextView directPaymentErrorView = null;

	/**
	 * Icon set for the AMEX button when the stored issuer matches none of the three known types.
	 */
	private final static int defaultCardIcon = R.drawable.amex;

	/**
	 * The formatting watcher now attached to the card number field, kept so that
	 * setCardNumberWatcher can detach it before adding another.
	 */
	private TextWatcher cardNumberWatcher = null;

	/**
	 * Puts the PIN in the arguments bundle, so it survives fragment recreation and onCreate can
	 * read it back.
	 */
	public static ChangePersonalDataFragment newInstance(final String pin) {
		Bundle args = new Bundle();
		args.putString("pin", pin);
		ChangePersonalDataFragment frag = new ChangePersonalDataFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			// Defaulting to "" keeps pin non-null, so later code only has to test for emptiness.
			this.pin = args.getString("pin", "");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onActivityCreated has set requestData.kvp, which buildSepaAcceptText uses to
		// look up the tariff name.
		updateHeader(getString(R.string.title_Daten_aendern));
		autoDirectPaymentCheckBox.setText(buildSepaAcceptText());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
	        final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view is inflated without attaching it to the container, because the fragment manager
		// attaches the returned view itself.
		final View view = inflater.inflate(R.layout.frag_change_personal_data,
		        container, false);

		salutationSpinner = (Spinner) view.findViewById(R.id.spinner_anrede);
		countrySpinner = (Spinner) view.findViewById(R.id.spinner_country);
		paymentProcedureSpinner = (Spinner) view
		        .findViewById(R.id.spinner_payment_procedure);
		controlMediumSpinner = (Spinner) view
		        .findViewById(R.id.spinner_control_medium);

		amexButton = (ImageView) view.findViewById(R.id.btn_amex);
		masterButton = (ImageView) view.findViewById(R.id.btn_master);
		visaButton = (ImageView) view.findViewById(R.id.btn_visa);

		autoDirectPaymentCheckBox = (CheckBox) view
		        .findViewById(R.id.checkbox_allow_automatic_direct_payment);
		noSignatureDirectPaymentCheckBox = (CheckBox) view
		        .findViewById(R.id.checkbox_allow_direct_payment_without_signature);
		emailInfoCheckBox = (CheckBox) view
		        .findViewById(R.id.checkbox_enable_email_info);

		actionButton = (Button) view.findViewById(R.id.button_action);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		lastNameEdit = (EditText) view.findViewById(R.id.edit_lastname);
		firstNameEdit = (EditText) view.findViewById(R.id.edit_firstname);
		birthDateEdit = (EditText) view.findViewById(R.id.edit_birth_date);
		streetEdit = (EditText) view.findViewById(R.id.edit_street);
		houseNumberEdit = (EditText) view.findViewById(R.id.edit_number);
		zipCodeEdit = (EditText) view.findViewById(R.id.edit_zipcode);
		cityEdit = (EditText) view.findViewById(R.id.edit_city);
		emailEdit = (EditText) view.findViewById(R.id.edit_email);
		cardOwnerEdit = (EditText) view.findViewById(R.id.edit_card_owner);
		cardNumberEdit = (CreditCardEditText) view
		        .findViewById(R.id.edit_card_number);
		cardExpiryEdit = (EditText) view.findViewById(R.id.edit_expiry_date);
		cvcEdit = (EditText) view.findViewById(R.id.edit_cvc);

		accountOwnerEdit = (EditText) view.findViewById(R.id.edit_owner);
		ibanEdit = (EditText) view.findViewById(R.id.edit_iban);
		bicEdit = (EditText) view.findViewById(R.id.edit_bic);
		controlMediumNumberEdit = (EditText) view
		        .findViewById(R.id.edit_control_medium_number);
		// The expiry field gets one fixed formatting watcher here. The card number watcher is
		// chosen later by issuer.
		cardExpiryEdit.addTextChangedListener(new ExpiryDateTextWatcher(
		        cardExpiryEdit));

		cardErrorView = (TextView) view.findViewById(R.id.card_error);
		emailErrorView = (TextView) view.findViewById(R.id.email_error);
		controlMediumErrorView = (TextView) view.findViewById(R.id.medium_error);
		autoDirectPaymentErrorView = (TextView) view
		        .findViewById(R.id.check_direct_payment_automatic_error);
		signatureDirectPaymentErrorView = (TextView) view
		        .findViewById(R.id.check_direct_payment_signature_error);
		directPaymentErrorView = (TextView) view
		        .findViewById(R.id.direct_payment_error);
		mediumValidityView = (TextView) view
		        .findViewById(R.id.edit_control_medium_validity);
		// The validity row has no keyboard input. Focus and click go to helper listeners that
		// receive this fragment.
		mediumValidityView
		        .setOnFocusChangeListener(new FocusChangeHandler(this));
		mediumValidityView.setOnClickListener(new ClickActionListener(this));
		mediumValidityErrorView = (TextView) view
		        .findViewById(R.id.medium_validity_error);

		// hide errors initially
		emailErrorView.setVisibility(View.GONE);
		// All error views start hidden. showFieldError later shows at most one of the first six at
		// a time.
		cardErrorView.setVisibility(View.GONE);
		autoDirectPaymentErrorView.setVisibility(View.GONE);
		signatureDirectPaymentErrorView.setVisibility(View.GONE);
		controlMediumErrorView.setVisibility(View.GONE);
		directPaymentErrorView.setVisibility(View.GONE);
		mediumValidityErrorView.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SharedPreferences prefs = GlobalSettings.getPrefs();

		try {

			// The tariff key comes from the local config item "pkvp". A missing or non-numeric
			// value makes Integer.parseInt throw NumberFormatException, which shows the download
			// error and sends no request.
			requestData.kvp = Integer.parseInt(DbHandler.getInstance(
			        getActivity()).getConfigItem("pkvp"));

			// mode 0: loading the registration configuration
			requestData.mode = 0;
			// Count stored under "ANZ_BONI_PRUEF", defaulting to 0 when absent.
			requestData.count = prefs.getInt("ANZ_BONI_PRUEF", 0);

			// The response comes back through onDataAvailable while mode is still 0.
			NetworkTaskLauncher.launch(new RequestBuilder()
			        .withNetworkCallback(this)
			        .withProcess("web.RegisterProzess")
			        .withPayload(requestData.toXml(true)).enableOffline()
			        .withIdlingResource(getIdlingHandler()).build());

		} catch (NumberFormatException e) {
			ErrorDialogs.showDefaultDownloadErrorDialog(getActivity());
		}
	}

	/**
	 * Sets the card logo images
	 */
	protected void updateCardTypeIcons() {
		// reset icons to "disabled"
		amexButton.setImageResource(R.drawable.amex_dis);
		// Icons are set only when they are loaded or when the issuer buttons are clicked. They do
		// not follow typing in the card number.
		masterButton.setImageResource(R.drawable.mastercard_dis);
		visaButton.setImageResource(R.drawable.visa_dis);

		// All three icons were first reset to their disabled images, so afterwards only the
		// matching issuer shows as active. AMEX pairs with SpacedDigitsWatcher, and MASTER and
		// VISA pair with CardNumberTextWatcher.
		if (personalData.getCardIssuer().equals("CARDTYPE_AMEX")) {
			amexButton.setImageResource(R.drawable.amex);
			// Each call replaces the watcher on the card number field. The earlier watcher is
			// removed.
			setCardNumberWatcher(new SpacedDigitsWatcher(
			                cardNumberEdit));
		} else if (personalData.getCardIssuer().equals("CARDTYPE_MASTER")) {
			masterButton.setImageResource(R.drawable.mastercard);
			setCardNumberWatcher(new CardNumberTextWatcher(
			        cardNumberEdit));

		} else if (personalData.getCardIssuer().equals("CARDTYPE_VISA")) {
			visaButton.setImageResource(R.drawable.visa);
			setCardNumberWatcher(new CardNumberTextWatcher(
			        cardNumberEdit));
		} else {
			// set default
			amexButton.setImageResource(defaultCardIcon);
			// An unknown issuer is rewritten to AMEX in personalData, so the stored issuer matches
			// the icon that is shown.
			personalData.setCardIssuer("CARDTYPE_AMEX");
			setCardNumberWatcher(new SpacedDigitsWatcher(
			                cardNumberEdit));
		}
	}

	private void setCardNumberWatcher(final TextWatcher watcher) {
		// Nothing is stored on the first call, so there is nothing to detach.
		if (cardNumberWatcher != null) {
			cardNumberEdit.removeTextChangedListener(cardNumberWatcher);
		}
		cardNumberWatcher = watcher;
		cardNumberEdit.addTextChangedListener(watcher);
	}

	/**
	 * Saves the input to the {@link #personalData} object
	 */
	private void collectInput() {
		if (personalData == null) {
			AppLog.warn(TAG,
			        "ChangePersonalDataObject should be initialisated before saving data.");
			// Falls back to whatever ProcessDataHandler.getDirectPayment returns, so this method
			// can still fill an object.
			personalData = ProcessDataHandler.getDirectPayment();
		}
		// fill the personalData object with values
		personalData.setSalutation(salutationValues[salutationSpinner
		        .getSelectedItemPosition()]);
		// The spinner positions above index the value arrays. A spinner left on its first entry
		// stores "-" for country, payment type or control medium.
		personalData.setName(lastNameEdit.getText().toString());
		personalData.setFirstName(firstNameEdit.getText().toString());
		// The text is read as a German-format date through DateUtil. This field is filled only by
		// the date picker and fillFieldsFromData.
		personalData.setBirthDate(DateUtil.parseGermanDate(birthDateEdit
		        .getText().toString()));
		personalData.setStreet(streetEdit.getText().toString());
		personalData.setHouseNr(houseNumberEdit.getText().toString());
		personalData.setPostalCode(zipCodeEdit.getText().toString());
		personalData.setCity(cityEdit.getText().toString());
		personalData.setCountry(countryValues[countrySpinner
		        .getSelectedItemPosition()]);
		personalData.setEmail(emailEdit.getText().toString());
		personalData.setPaymentType(paymentProcedureValues[paymentProcedureSpinner
		        .getSelectedItemPosition()]);
		personalData
		        .setControlMediaType(controlMediumValues[controlMediumSpinner
		                .getSelectedItemPosition()]);
		personalData.setControlMediaNumber(controlMediumNumberEdit.getText()
		        .toString());
		// The validity date is written only while its row is visible. Otherwise the value already
		// in personalData is kept.
		if (mediumValidityView.getVisibility() == View.VISIBLE) {
			personalData
			        .setControlMediaDate(mediumValidityDate.getTime());
		}

		// bank Transfer option values
		if (personalData.getPaymentType().equals("BEZ_LEV")) {
			// Card data is wiped from both model and widgets before the direct debit values are
			// read, so only one payment method's data is sent. This also resets the card issuer to
			// AMEX.
			clearCreditCardFields();
			personalData.setAccountOwner(accountOwnerEdit.getText().toString());
			personalData.setIban(ibanEdit.getText().toString());
			personalData.setBic(bicEdit.getText().toString());

			// The check boxes are stored as the strings "true" or "false".
			personalData.setSepaMandate(Boolean.toString(autoDirectPaymentCheckBox
			        .isChecked()));
			personalData.setNote(Boolean.toString(noSignatureDirectPaymentCheckBox
			        .isChecked()));
			// This flag is inverted: a checked email info box stores noEmail as "false".
			personalData.setNoEmail(Boolean
			        .toString(!emailInfoCheckBox.isChecked()));

			// credit card option values
		} else if (personalData.getPaymentType().equals(
		        "BEZ_CREDITCARD")) {
			clearDirectDebitFields();
			personalData.setHolder(cardOwnerEdit.getText().toString());
			// Spaces inserted by the formatting watcher are stripped, so only the digits are
			// stored.
			personalData.setCardNumber(cardNumberEdit.getText().toString()
			        .replace(" ", ""));
			personalData.setValidUntil(DateUtil
			        .parseExpiryEndOfMonth(cardExpiryEdit.getText().toString()));

			// fillFieldsFromData shows "****" when the stored CVC is "-1", so an unedited field
			// maps back to "-1".
			if (cvcEdit.getText().toString().equals("****")) {
				// the masked placeholder is sent as "-1"
				personalData.setCvc("-1");
			} else {
				personalData.setCvc(cvcEdit.getText().toString());
			}
		} else {
			// other payment types
			clearDirectDebitFields();
			// For every other payment type, including "-", both payment sections are cleared.
			clearCreditCardFields();
		}
	}

	/**
	 * click handler for buttons
	 * 
	 */
	@Override
	public void onClick(final View view) {
		// Input is checked first. Collecting and sending happen only when every check passes.
		if (view == actionButton) {
			if (validateInput()) {
				collectInput();
				// mode 15: sending the changed data
				requestData.mode = 15;
				// The mode is set to 15 before launching so the reply is read as an upload result.
				// The payload is the XML of personalData, sent with the same process and action as
				// the download, under the PIN session.
				NetworkTaskLauncher.launch(new RequestBuilder()
				        .withNetworkCallback(this)
				        .withProcess(
				                "generic.ChangeUserDataProcess")
				        .withPayload(personalData.toXml(true))
				        .withAction(
				                "getUserData")
				        .withSession(pin).withIdlingResource(getIdlingHandler())
				        .build());
			}
		} else if (view == cancelButton) {
			// cancel
			getActivity().getSupportFragmentManager().popBackStack();
		} else if (view == amexButton) {
			// updateCardTypeIcons attaches a watcher for the new issuer again, replacing the one
			// set just before. The end state is the same watcher, and the icons are refreshed.
			personalData.setCardIssuer("CARDTYPE_AMEX");
			setCardNumberWatcher(new SpacedDigitsWatcher(
			                cardNumberEdit));
			updateCardTypeIcons();
		} else if (view == masterButton) {
			personalData.setCardIssuer("CARDTYPE_MASTER");
			setCardNumberWatcher(new CardNumberTextWatcher(
			        cardNumberEdit));
			updateCardTypeIcons();
		} else if (view == visaButton) {
			// Same as the other issuers, only in a different order. The result is unchanged
			// because the issuer is set before updateCardTypeIcons reads it.
			setCardNumberWatcher(new CardNumberTextWatcher(
			        cardNumberEdit));
			personalData.setCardIssuer("CARDTYPE_VISA");
			updateCardTypeIcons();
		} else if (view == birthDateEdit) {
			// Picker type 0 goes to DateSelectCallback through showDatePicker.
			showDatePicker(0);
		} else {
			// The three check boxes also have this fragment as their click listener and match no
			// branch, so clicking them lands here and refreshes the card icons.
			AppLog.warn(TAG, "onClick() without control match");
			updateCardTypeIcons();
		}
	}

	/**
	 * Checks if all inputs are valid, sets the display for the error messages
	 * 
	 * @return true if all data is valid
	 */
	protected boolean validateInput() {
		// The checks short-circuit left to right, so the first failure shows its message and stops
		// the rest. For "BEZ_LEV" the direct debit fields and both check boxes must pass. For
		// "BEZ_CREDITCARD" the card fields must pass. Any other payment type skips this part. The
		// payment type comes from personalData, which onItemSelected keeps in step with the
		// spinner.
		return paymentOptions != null
		        && validateEmail()
		        && (personalData.getPaymentType().equals(
		                "BEZ_LEV") ? validateDirectDebit()
		                && validateSepaCheckBox() && validateSignatureCheckBox()
		                : !personalData.getPaymentType().equals(
		                        "BEZ_CREDITCARD") || validateCreditCard())
		        && validateControlMedium() && validateMediumValidity();
	}

	/**
	 * test if the payment without signature check box is checked
	 * 
	 * @return true if the check box is checked
	 */
	private boolean validateSignatureCheckBox() {
		// The message goes to autoDirectPaymentErrorView, because showFieldError maps both SEPA
		// check boxes to that view.
		if (!noSignatureDirectPaymentCheckBox.isChecked()) {
			showFieldError(noSignatureDirectPaymentCheckBox,
			        getString(R.string.err_reg_SEPA_sig));
		}
		return noSignatureDirectPaymentCheckBox.isChecked();
	}

	/**
	 * test if the automatic sepa check box is checked
	 * 
	 * @return true if the check box is checked
	 */
	private boolean validateSepaCheckBox() {
		if (!autoDirectPaymentCheckBox.isChecked()) {
			showFieldError(autoDirectPaymentCheckBox,
			        getString(R.string.err_reg_sepa));
		}
		// The acceptance is stored whether or not it is checked, so a later unchecked box clears
		// an earlier acceptance.
		requestData.acceptSepaMandate = autoDirectPaymentCheckBox.isChecked();
		return autoDirectPaymentCheckBox.isChecked();
	}

	/**
	 * Checks that a control medium is selected and its number is filled
	 * 
	 * @return true if the control medium input is valid
	 */
	private boolean validateControlMedium() {
		// "-" is the entry at index 0, so leaving the spinner there fails this check.
		if ("-".compareTo(controlMediumValues[controlMediumSpinner.getSelectedItemPosition()]) == 0) {
			// no medium selected
			return false;
		} else {
			// With a real medium selected, only an empty number fails.
			return validateNotEmpty(controlMediumNumberEdit,
			        R.string.err_feld_leer);
		}

	}

	/**
	 * Checks if email has a valid format and is not empty
	 * 
	 * @return true if email input is valid
	 */
	private boolean validateEmail() {
		boolean emailValid = false;
		// The empty branch leaves emailValid false, and validateNotEmpty has already shown the
		// error.
		if (!validateNotEmpty(emailEdit, R.string.err_feld_leer)) {
		} else {
			// check if it is a valid email address
			EmailValidator validator = new EmailValidator();
			emailValid = validator.isValid(emailEdit.getText().toString());
			if (!emailValid) {
				showFieldError(emailEdit, getString(R.string.err_email_invalid));
			}
		}
		return emailValid;
	}

	/**
	 * Checks the credit card expiry date for format and it is a valid credit
	 * card expiry date
	 */
	private boolean validateExpiryDate() {

		String expiryValue = cardExpiryEdit.getText().toString();
		Calendar date = null;
		if (!validateNotEmpty(cardExpiryEdit, R.string.err_feld_leer)) {
			return false;
		} else {
			// check valid MM/yy char length
			String format;
			// Only two lengths are accepted: five characters read as two-digit month, slash,
			// two-digit year, and seven characters as the same with a four-digit year. Any other
			// length fails before parsing.
			if (expiryValue.length() == 5) {
				format = "MM/yy";
			} else if (expiryValue.length() == 7) {
				format = "MM/yyyy";
			} else {
				showFieldError(cardExpiryEdit, getString(R.string.invalid_data));
				return false;
			}
			// check valid date
			SimpleDateFormat sdf = new SimpleDateFormat(format,
			        Locale.getDefault());

			date = Calendar.getInstance();
			try {
				date.setTime(sdf.parse(expiryValue));
				// The parsed date is written to the billing data even when the distance check
				// below then rejects it.
				requestData.billing.validUntil = date.getTime();
				Calendar now = Calendar.getInstance();
				// Parsing a month and year gives the first day of that month at midnight. A
				// difference below the fixed millisecond margin fails, and so does any date before
				// now, since its difference is negative.
				if (date.getTimeInMillis() - now.getTimeInMillis() < 7100308341L) {
					// expiry date lies too close to today
					showFieldError(cardExpiryEdit,
					        getString(R.string.err_reg_kk_datum));

					return false;
				}
			} catch (ParseException e) {
				showFieldError(cardExpiryEdit, getString(R.string.invalid_data));
				return false;
			}
		}
		return true;
	}

	/**
	 * validates the length of a text input edit field.
	 * 
	 * @param editText
	 *            string to be queried
	 * @param min
	 *            minimum length
	 * @param max
	 *            maximum length
	 * @param errText
	 *            error message to be shown if not in range
	 * @return true if string in range
	 */
	private boolean validateLength(final EditText editText, final int min,
	        final int max, final int errText) {
		boolean condition = true;
		// Spaces are removed before counting. A card number typed as four groups of four with
		// three spaces is 19 characters, counts as 16, and passes the 15 to 16 range.
		String tmp = editText.getText().toString().replace(" ", "");
		if (tmp.length() < min || tmp.length() > max) {
			condition = false;
		}
		if (!condition)
			showFieldError(editText, getString(errText));
		return condition;
	}

	/**
	 * validates the length of a text input edit field.
	 * 
	 * @param editText
	 *            string to be queried
	 * @param validLengths
	 *            array with accaptable lengths
	 * @param errText
	 *            error message to be shown if not in range
	 * @return true if string in range
	 */
	private boolean validateLengthIn(final EditText editText,
	        final int[] validLengths, final int errText) {
		boolean condition = false;

		for (final int length : validLengths) {
			// Unlike validateLength, spaces are not stripped, so the raw length must equal one of
			// the listed values. An empty array always fails.
			if (editText.getText().length() == length) {
				condition = true;
				break;
			}
		}
		if (!condition)
			showFieldError(editText, getString(errText));
		return condition;
	}

	private boolean validateNotEmpty(final EditText editText, final int errText) {
		// Only zero length fails. A field holding only spaces passes.
		boolean condition = (editText.getText().toString().length() != 0) ? true
		        : false;
		if (!condition)
			showFieldError(editText, getString(errText));
		return condition;
	}

	private boolean validateCreditCard() {
		// Checked in order: owner, number of 15 or 16 digits, expiry, then CVC of 3 or 4 digits.
		return validateNotEmpty(cardOwnerEdit, R.string.err_feld_leer)
		        && validateLength(cardNumberEdit, 15, 16,
		                R.string.lbl_info_KKNr) && validateExpiryDate()
		        && validateLength(cvcEdit, 3, 4, R.string.err_invalid_cvc);

	}

	private boolean validateDirectDebit() {
		// The IBAN must be exactly 22 characters. The BIC must be 8 or 11, so a 9-character BIC
		// shows err_lev_BIC.
		return validateNotEmpty(accountOwnerEdit, R.string.err_feld_leer)
		        && validateLengthIn(ibanEdit, new int[] { 22 },
		                R.string.err_lev_IBAN)
		        && validateLengthIn(bicEdit, new int[] { 8, 11 },
		                R.string.err_lev_BIC);
	}

	@Override
	public BaseFragment reset() {
		// Returns this instance with all loaded and typed state kept.
		return this;
	}

	@Override
	protected String getTAG() {
		return TAG;
	}

	@Override
	public void onDataAvailable(final String title) {
		// Read once at the top. A null or empty message counts as success in every mode.
		String errorMessage = ProcessDataHandler.consumeErrorMessage();
		AppLog.debug(TAG, "onDataAvailable(" + title + ") = "
		        + (TextUtils.isEmpty(errorMessage) ? "OK" : errorMessage));

		// Mode 0: the option lists arrive. The mode moves to 14 even when getRegisterData returns
		// null, and then the spinner arrays keep their previous contents.
		if (requestData.mode == 0) {
			// mode for downloading configuration data
			if (TextUtils.isEmpty(errorMessage)) {
				paymentOptions = ProcessDataHandler.getRegisterData();
				if (paymentOptions != null) {
					fillSpinnerArraysFromOptions();
				}
				// mode 14: downloading the personal data
				requestData.mode = 14;

				// Without a PIN, no user data can be requested. The dialog's listener pops this
				// fragment when it is dismissed.
				if (!TextUtils.isEmpty(pin)) {
					NetworkTaskLauncher.launch(new RequestBuilder()
					        .withNetworkCallback(this)
					        .withProcess(
					                "generic.ChangeUserDataProcess")
					        .withPayload("") // no payload needed
					        .withAction(
					                "getUserData")
					        .withSession(pin)
					        .withIdlingResource(getIdlingHandler()).build());
				} else {
					ErrorDialogs
					        .showErrorModelDialog(new ErrorDialogModelBuilder()
					                .setContext(getActivity())
					                .setTitle(title)
					                .setMessage(getString(R.string.err_pin_empty))
					                .setListener(new PopBackStackListener(this))
					                .build());
				}
			} else {
				ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
				        .setContext(getActivity()).setTitle(title)
				        .setMessage(errorMessage).build());
			}

		} else if (requestData.mode == 14) {
			// mode for downloading personal data
			if (TextUtils.isEmpty(errorMessage)) {
				// Mode 14: the user's record arrives. Spinners and fields are filled first and
				// listeners attached after, and only when the record is non-null, because the
				// handlers dereference it.
				personalData = ProcessDataHandler.getDirectPayment();
				if (personalData == null) {
					ErrorDialogs.showDownloadErrorDialog(getActivity(),
					        errorMessage);
				} else {
					populateSpinners();
					setListeners();
				}
			} else {
				// A failed download closes the fragment through FragmentPopListener once the
				// dialog is dismissed.
				ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
				        .setContext(getActivity()).setTitle(title)
				        .setMessage(errorMessage)
				        .setListener(new FragmentPopListener(this)).build());
			}

		} else if (requestData.mode == 15) {
			// mode for uploading personal data
			if (TextUtils.isEmpty(errorMessage)) {
				// Mode 15: the upload succeeded. personalData takes the returned record and the
				// screen leaves through the back handler, when there is one.
				personalData = ProcessDataHandler.getDirectPayment();
				SystemListener handler = getBackButtonHandler();
				if (handler != null) {
					handler.onBackPressed();
				}
			} else {
				ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
				        .setContext(getActivity()).setTitle(title)
				        .setMessage(errorMessage).build());

			}
		}
	}

	private void setListeners() {
		// Country and control medium are matched in onItemSelected by view id, and the payment
		// spinner by reference.
		countrySpinner.setOnItemSelectedListener(this);
		paymentProcedureSpinner.setOnItemSelectedListener(this);
		controlMediumSpinner.setOnItemSelectedListener(this);

		amexButton.setOnClickListener(this);
		masterButton.setOnClickListener(this);
		visaButton.setOnClickListener(this);

		autoDirectPaymentCheckBox.setOnClickListener(this);
		noSignatureDirectPaymentCheckBox
		        .setOnClickListener(this);
		emailInfoCheckBox.setOnClickListener(this);

		actionButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		birthDateEdit.setOnFocusChangeListener(this);
		birthDateEdit.setOnClickListener(this);

	}

	private void populateSpinners() {
		// set adapters...
		setupSpinner(salutationSpinner, personalData.getSalutation(),
		        salutationValues, salutationLabelIds);

		// The salutation spinner uses setupSpinner with resource ids, and the three server-driven
		// spinners use their string label arrays.
		initSpinner(controlMediumSpinner,
		        personalData.getControlMediaType(), controlMediumValues,
		        controlMediumLabels, true);
		initSpinner(countrySpinner, personalData.getCountry(),
		        countryValues, countryLabels, true);
		initSpinner(paymentProcedureSpinner,
		        personalData.getPaymentType(), paymentProcedureValues,
		        paymentProcedureLabels, true);

		if (personalData != null) {
			// Runs before fillFieldsFromData, so the card number watcher for the stored issuer is
			// attached before the stored number is written in.
			updateCardTypeIcons();
			fillFieldsFromData();
			restoreCheckBoxes();
		}

	}

	/**
	 * This method fills the String Arraies Labels and holding the corresponding
	 * value. These are fill from the option pojo of the last server respond to
	 * local service call
	 */
	private void fillSpinnerArraysFromOptions() {
		// Every array gets one slot more than its source list for the initial entry at index 0.
		// For example, ticket types BEZ_LEV and an unknown key X give values "-", "BEZ_LEV", "X".
		paymentProcedureValues = new String[paymentOptions
		        .getTicketTypes().size() + 1]; // + initial entry
		int[] paymentProcedureIds = new int[paymentOptions
		        .getTicketTypes().size() + 1];
		paymentProcedureLabels = new String[paymentOptions
		        .getTicketTypes().size() + 1];

		controlMediumValues = new String[paymentOptions.getPaymentTypes()
		        .size() + 1];
		controlMediumLabels = new String[paymentOptions.getPaymentTypes()
		        .size() + 1];
		// Control media get the generic empty-item label at index 0, while countries get the
		// country label, chosen by the last argument.
		fillSpinnerArrays(paymentOptions.getPaymentTypes(),
		        controlMediumValues, controlMediumLabels, false);
		countryValues = new String[paymentOptions.getCountries().size() + 1];
		countryLabels = new String[paymentOptions.getCountries().size() + 1];
		fillSpinnerArrays(paymentOptions.getCountries(), countryValues,
		        countryLabels, true);

		int i = 0;

		paymentProcedureValues[i] = "-";
		paymentProcedureIds[i] = R.string.spinner_initial_emptyitem;
		paymentProcedureLabels[i] = getString(paymentProcedureIds[i]);
		i++;
		for (String key : paymentOptions.getTicketTypes()) {
			paymentProcedureValues[i] = key;
			// set the lables
			switch (paymentProcedureValues[i]) {
				case "BEZ_LEV":
					paymentProcedureIds[i] = R.string.lbl_bez_lev;
					break;
				case "BEZ_CREDITCARD":
					paymentProcedureIds[i] = R.string.lbl_bez_kk;
					break;
				case "BEZ_PREPAID":
					paymentProcedureIds[i] = R.string.lbl_bez_prepaid;
					break;
				default:
					break;
			}
			// Keys matching no case keep the int array's default of 0, so their label falls back
			// to the raw key, as with X in the example above.
			paymentProcedureLabels[i] = paymentProcedureIds[i] != 0 ? getString(paymentProcedureIds[i])
			        : key;
			i++;
		}
	}

	private void fillSpinnerArrays(final Map<String, String> list,
	        final String[] values, final String[] labels, boolean preventNoEntry) {
		// counties and control Mediums list
		Map<String, String> sortedList = SortUtils.sortMap(list,
		        SortUtils.SORT_ORDER);

		// first entry is the placeholder
		values[0] = "-";
		// The caller must size both arrays to the map size plus one, because entries start at
		// index 1 after the "-" entry.
		labels[0] = preventNoEntry ? getString(R.string.lbl_adr_Land)
		        : getString(R.string.spinner_initial_emptyitem);
		int i = 1;
		// set keys for control mediums or countries
		for (String key : sortedList.keySet()) {
			// Entries follow the order of the sorted map, so the keys and labels line up index by
			// index.
			values[i] = key;
			// set the lables
			labels[i] = sortedList.get(key);
			i++;
		}
	}

	private String buildSepaAcceptText() {
		String acceptText = getResources()
		        .getString(R.string.lbl_accept_SEPA);
		DbHandler dbHandler = DbHandler.getInstance(getActivity());
		// The "$KVP$" token is replaced by the name of the tariff stored under requestData.kvp.
		// With no tariff found, the text keeps the token.
		Ticket2 tic = dbHandler.getTarifItem(requestData.kvp);
		if (tic != null) {
			acceptText = acceptText.replace("$KVP$", tic.getName());
		}
		return acceptText;
	}

	private void restoreCheckBoxes() {

		// Boolean.parseBoolean returns true only for "true" in any case. null and any other text
		// give false.
		autoDirectPaymentCheckBox.setChecked(Boolean.parseBoolean(personalData
		        .getSepaMandate()));
		noSignatureDirectPaymentCheckBox
		        .setChecked(Boolean.parseBoolean(personalData
		                .getSepaMandate()));
		// Inverse of noEmail, matching the inversion in collectInput.
		emailInfoCheckBox.setChecked(!Boolean.parseBoolean(personalData
		        .getNoEmail()));

	}

	private void fillFieldsFromData() {
		lastNameEdit.setText(personalData.getName());
		firstNameEdit.setText(personalData.getFirstName());

		// lock fields that are already filled
		if (lastNameEdit.getText().length() > 0) {
			// A filled last name also locks the salutation, so both stay as loaded. The birth date
			// locks the same way below.
			lastNameEdit.setEnabled(false);
			salutationSpinner.setEnabled(false);
		}

		if (firstNameEdit.getText().length() > 0) {
			firstNameEdit.setEnabled(false);
		}

		if (personalData.getBirthDate() != null) {
			Calendar tmpDate = Calendar.getInstance();
			tmpDate.setTime(personalData.getBirthDate());
			birthDateEdit.setText(DateUtil.formatGermanDate(tmpDate));
			birthDateEdit.setEnabled(false);
		}

		if (StringUtils.isNotEmpty(cardExpiryEdit.getText().toString())) {
			cardExpiryCalendar.setTime(personalData.getValidUntil());
		} else {
			Calendar today = Calendar.getInstance();
			cardExpiryCalendar.setTime(today.getTime());
		}
		streetEdit.setText(personalData.getStreet());
		houseNumberEdit.setText(personalData.getHouseNr());
		zipCodeEdit.setText(personalData.getPostalCode());
		cityEdit.setText(personalData.getCity());

		// bank Transfer option values
		if (personalData.getPaymentType().equals("BEZ_LEV")) {
			clearCreditCardFields();
			accountOwnerEdit.setText(personalData.getAccountOwner());
			ibanEdit.setText(personalData.getIban());
			bicEdit.setText(personalData.getBic());

			// credit card option values
		} else if (personalData.getPaymentType().equals(
		        "BEZ_CREDITCARD")) {
			clearDirectDebitFields();
			cardOwnerEdit.setText(personalData.getHolder());
			cardNumberEdit.setCopyPastedText(personalData.getCardNumber());
			cardExpiryEdit.setText(DateUtil.formatExpiry(personalData
			        .getValidUntil()));
			if (StringUtils.isNotEmpty(cardExpiryEdit.getText().toString())) {
				cardExpiryCalendar.setTime(personalData.getValidUntil());
			} else {
				Calendar today = Calendar.getInstance();
				cardExpiryCalendar.setTime(today.getTime());
			}
			// A stored CVC of "-1" is shown masked as "****", which collectInput maps back to
			// "-1".
			if (personalData.getCvc().equals("-1")) {
				cvcEdit.setText("****");
			} else {
				cvcEdit.setText(personalData.getCvc());
			}
		} else {
			clearCreditCardFields();
			clearDirectDebitFields();
		}

		emailEdit.setText(personalData.getEmail());
		controlMediumNumberEdit.setText(personalData.getControlMediaNumber());
		if (personalData.getControlMediaDate() != null) {
			mediumValidityDate = Calendar.getInstance();
			mediumValidityDate.setTime(personalData
			        .getControlMediaDate());
			// Picker type 1 media show month and year. Every other medium shows a full German
			// date.
			if (getValidityFormat(personalData.getControlMediaType()) == 1) {
				mediumValidityView.setText(DateUtil
				        .formatMonthYear(mediumValidityDate));
			} else {
				mediumValidityView.setText(DateUtil
						  .formatGermanDate(mediumValidityDate));

			}
		}
	}

	/**
	 * Populate the salutation spinner
	 * 
	 * @param initSelectionKey
	 * @param array
	 * @param ids
	 */
	private void setupSpinner(final Spinner atv, final String initSelectionKey,
	        final String[] array, final int[] ids) {
		// Labels are resolved from string resources in the same order as the keys array, so a
		// position maps to the same key in both.
		String[] labels = new String[ids.length];

		for (int i = 0; i < ids.length; i++) {
			labels[i] = getString(ids[i]);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
		        android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		atv.setAdapter(adapter);
		if (personalData != null) {
			// A key not found among the values gives a negative index. That case is only logged,
			// and the spinner stays on its first entry.
			final int initSelection = getInitIndex(array, initSelectionKey);
			if (initSelection >= 0) {
				atv.setSelection(initSelection);
			} else {
				AppLog.error(TAG, "Init spinner for " + initSelectionKey);
			}
		}
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view,
	        final int position, final long id) {
		// Writes the key at the chosen position into personalData at once, so validateInput sees
		// the current choice.
		if (parent.getId() == controlMediumSpinner.getId()) {
			personalData.setControlMediaType(controlMediumValues[position]);
		} else if (parent.getId() == countrySpinner.getId()) {
			personalData.setCountry(countryValues[position]);
		} else if (parent == paymentProcedureSpinner) {
			// All three payment layouts are hidden first and then at most one is shown, so "-" or
			// an unknown type leaves every section hidden.
			final LinearLayout creditCardOptions = (LinearLayout) findViewById(R.id.linear_layout_creditcard_option);
			creditCardOptions.setVisibility(View.GONE);
			// prepaid Layout
			final LinearLayout prepaidOptions = (LinearLayout) findViewById(R.id.linear_layout_prepaid_option);
			prepaidOptions.setVisibility(View.GONE);
			// direct debit Layout
			final LinearLayout directDebitOptions = (LinearLayout) findViewById(R.id.linear_layout_directDebitProcedure_option);
			directDebitOptions.setVisibility(View.GONE);

			personalData.setPaymentType(paymentProcedureValues[position]);
			switch (paymentProcedureValues[position]) {
				case "BEZ_LEV":
					directDebitOptions.setVisibility(View.VISIBLE);
					break;
				case "BEZ_CREDITCARD":
					creditCardOptions.setVisibility(View.VISIBLE);
					// Switching to credit card refreshes the icons, which also attaches the
					// matching number watcher.
					updateCardTypeIcons();
					break;
				case "BEZ_PREPAID":
					// The info dialog appears every time prepaid is selected.
					prepaidOptions.setVisibility(View.VISIBLE);

					// inform user about prepaid method
					InfoDialogs.showInfoDialog(
					        getActivity(),
					        getString(R.string.lbl_bez_prepaid),
					        getString(R.string.lbl_Prepaid),
					        null);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}

	private void clearCreditCardFields() {
		// Clears both the model and the widgets, resets the issuer to AMEX and sets the expiry
		// calendar to now.
		personalData.setHolder("");
		personalData.setCardNumber("");
		personalData.setValidUntilFromString(null);
		cardExpiryCalendar.setTime(Calendar.getInstance().getTime());
		personalData.setCvc("");
		personalData.setCardIssuer("CARDTYPE_AMEX");
		cardOwnerEdit.setText("");
		cardNumberEdit.setText("");
		cardExpiryEdit.setText("");
		cvcEdit.setText("");
	}

	private void clearDirectDebitFields() {
		personalData.setAccountOwner("");
		personalData.setIban("");
		personalData.setBic("");
		// The defaults match unchecked boxes: noEmail "true" agrees with the email info box being
		// unchecked.
		personalData.setSepaMandate("false");
		personalData.setNote("false");
		personalData.setNoEmail("true");

		accountOwnerEdit.setText("");
		ibanEdit.setText("");
		bicEdit.setText("");
		autoDirectPaymentCheckBox.setChecked(false);
		noSignatureDirectPaymentCheckBox.setChecked(false);
		emailInfoCheckBox.setChecked(false);
	}

	private void showFieldError(final View view, final String error) {
		// The six grouped error views are hidden first so only one message shows at a time. The
		// medium validity error is handled separately and is not reset here.
		emailErrorView.setVisibility(View.GONE);
		cardErrorView.setVisibility(View.GONE);
		autoDirectPaymentErrorView.setVisibility(View.GONE);
		signatureDirectPaymentErrorView.setVisibility(View.GONE);
		controlMediumErrorView.setVisibility(View.GONE);
		directPaymentErrorView.setVisibility(View.GONE);
		// A null view keeps id -1, which matches no group, so no message is shown.
		int viewId = -1;
		if (view != null) {
			viewId = view.getId();
		}

		if (viewId == R.id.edit_email) {
			emailErrorView.setVisibility(View.VISIBLE);
			emailErrorView.setText(error);
			focusView(emailErrorView);
		} else if (viewId == R.id.edit_card_number
		        || viewId == R.id.edit_card_owner
		        || viewId == R.id.edit_expiry_date
		        || viewId == R.id.edit_cvc) {
			cardErrorView.setVisibility(View.VISIBLE);
			cardErrorView.setText(error);
			focusView(cardErrorView);
		} else if (viewId == R.id.checkbox_allow_automatic_direct_payment
		        || viewId == R.id.checkbox_allow_direct_payment_without_signature) {
			autoDirectPaymentErrorView.setVisibility(View.VISIBLE);
			autoDirectPaymentErrorView.setText(error);
			focusView(autoDirectPaymentErrorView);
		} else if (viewId == R.id.edit_control_medium_number) {
			controlMediumErrorView.setVisibility(View.VISIBLE);
			controlMediumErrorView.setText(error);
			focusView(controlMediumErrorView);
		} else if (viewId == R.id.edit_bic
		        || viewId == R.id.edit_iban
		        || viewId == R.id.edit_owner) {
			directPaymentErrorView.setVisibility(View.VISIBLE);
			directPaymentErrorView.setText(error);
			focusView(directPaymentErrorView);
		}
		if (view != null) {
			// The offending field asks for focus again after 1000 ms through RequestFocusTask,
			// once the error view has taken focus.
			view.postDelayed(new RequestFocusTask(this, view), 1000);
		}
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		if (v == birthDateEdit) {
			if (hasFocus == true) {
				showDatePicker(0);
			}
		}
	}

	private void showDatePicker(final int pickerId) {
		// Type 1 uses LastDayCallback. Every other type uses DateSelectCallback with the id. The
		// same number is passed as the dialog type: 0 for the birth date, 1 or 2 for the medium
		// validity.
		final CalendarCallback callback = (pickerId == 1) ? new LastDayCallback(this)
				: new DateSelectCallback(this, pickerId);
		final int type = pickerId;
		DateDialogs.showDateDialog(getActivity(), type, callback);
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start,
	        final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
		// Every text change reruns the whole check chain, which may show an error for a different
		// field than the one edited.
		validateInput(); // we validate after every change
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
	        final int count, final int after) {
	}

	private void focusView(final View view) {
		view.requestFocus();
		// Asking the parent to focus the child as well lets the container move to the error view.
		view.getParent().requestChildFocus(view, view);
	}

	final void updateMediumValidity()
	{
		mediumValidityErrorView.setVisibility(View.GONE);
		// The picker type follows the selected medium: 1 for month and year, 2 for a full date.
		showDatePicker(getValidityFormat(controlMediumValues[controlMediumSpinner.getSelectedItemPosition()]));
	}

	private boolean validateMediumValidity()
	{
		// Valid only when a date is set and lies after the current time.
		boolean valid = mediumValidityDate != null
		        && mediumValidityDate.getTimeInMillis() > Calendar
		                .getInstance().getTimeInMillis();

		if (!valid)
		{
			showMediumValidityError();
		}

		// A GONE validity row always passes, even with a null date, and an error shows only when
		// the row is visible. An INVISIBLE row makes the method return false.
		return valid && mediumValidityView.getVisibility() == View.VISIBLE
		        || (mediumValidityView.getVisibility() == View.GONE);
	}

	final void showMediumValidityError()
	{
		// The error view appears only while the validity row is visible.
		if (mediumValidityView.getVisibility() == View.VISIBLE)
		{
			mediumValidityErrorView
			        .setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the date picker type used for the validity of a control medium
	 * 
	 * @return 1 (month and year) for credit and EC cards, 2 otherwise
	 */

	final int getValidityFormat(final String control_medium)
	{
		// "KM_KREDITKARTE" must match exactly, while any value containing "KM_EC" also counts.
		if ("KM_KREDITKARTE".equals(control_medium)
		        || control_medium.contains("KM_EC"))
		{
			return 1;
		}
		return 2;

	}

}
