/*
 * Lets the user view and change their control medium: an identification type, its number and, for
 * most types, a validity date. Once the view exists, a "web.RegisterProzess" request fetches the
 * offered medium types. Its response fills the spinner and then requests the user's data through
 * "generic.ChangeUserDataProcess" with the action getUserData. That second response selects the
 * user's current medium and fills the number and date. Separate listener classes in this package
 * drive the form through package-private fields and methods. closeOnSuccess makes the next
 * ChangeUserDataProcess response navigate back instead of refilling the form.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.logpay.settings.model.IdentityDocumentNames;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.MapUtils;
import de.norlalin.htd.android.lib.util.PersonalData;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeUserKmFragment extends BaseFragment implements DataListener {
    Spinner mediumSpinner = null;
    private TextView mediumErrorView;
    private TextView photoIdErrorView;
    private EditText mediumNumberField = null;
    private ImageView helpButton = null;
    TextView validityView;
    private TextView validityErrorView;
    Calendar validityDate;
    private String pin;
    /**
     * Last date dialog shown; showCalendarDialog opens a new one only when this is null or no
     * longer showing.
     */
    private AlertDialog dialog;
    /**
     * The user's data as loaded from the server, null until the getUserData response arrives;
     * collectFormData copies it and SubmitClickListener compares against it to detect changes.
     */
    PersonalData userData;
    /**
     * Parallel to mediumLabels, indexed by spinner position; index 0 holds the "-" placeholder
     * added by fillMediumSpinner.
     */
    List mediumKeys = new ArrayList<>();
    List mediumLabels = new ArrayList<>();
    /**
     * Set by SubmitClickListener before sending setUserData, so the following
     * ChangeUserDataProcess response closes the screen.
     */
    boolean closeOnSuccess = false;
    /**
     * True while the user's stored medium type has been appended to the lists because the config
     * did not offer it; SpinnerTouchListener removes it on the first touch.
     */
    boolean addedMedium = false;

    // Give the listeners of this package access to the private form methods
    static void selectMedium(ChangeUserKmFragment fragment, String medium) {
        fragment.showMediumFields(medium);
    }

    static boolean isInputValid(ChangeUserKmFragment fragment, PersonalData data) {
        return fragment.validateInput(data);
    }

    /**
     * Installs the fragment with the transferred parameters.
     *
     * @param pin user pin
     * @return instance of "ChangeUserKmFragment"
     */
    public static ChangeUserKmFragment newInstance(final String pin) {
        Bundle myBundle = new Bundle();
        // The pin travels in the arguments and is read lazily by getPin, which the session of both
        // user-data requests uses.
        myBundle.putString("pin", pin);

        ChangeUserKmFragment f = new ChangeUserKmFragment();
        f.setArguments(myBundle);

        return f;
    }

    /* (non-Javadoc)
    * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
    */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateHeader(getString(R.string.spinner_control_medium_header));
        // Defaults to now until a date is loaded from the user's data or picked in the dialog.
        validityDate = Calendar.getInstance();
    }

    /* (non-Javadoc)
     * @see de.norlalin.htd.android.lib.BaseFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View eview = inflater.inflate(R.layout.frag_change_user_km, container, false);
        return eview;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get references to UI elements

        photoIdErrorView = (TextView) view.findViewById(R.id.photoidentification_error);
        mediumSpinner = (Spinner) view.findViewById(R.id.spinner_control_medium);
        mediumErrorView = (TextView) view.findViewById(R.id.medium_error);
        mediumNumberField = (EditText) view.findViewById(R.id.edit_control_medium_number);
        final Button actionButton = (Button) view.findViewById(R.id.button_action);
        validityView = (TextView) view.findViewById(R.id.edit_validity);
        validityErrorView = (TextView) view.findViewById(R.id.validity_error);

        // Number and validity stay hidden until showMediumFields runs for a selected medium.
        mediumNumberField.setVisibility(View.GONE);
        validityView.setVisibility(View.GONE);

        // Any typing in the number field hides all three error views.
        mediumNumberField.addTextChangedListener(new ClearErrorsWatcher(this));
        helpButton = (ImageView) view.findViewById(R.id.button_help);
        helpButton.setOnClickListener(new HelpClickListener(this));
        helpButton.setVisibility(View.GONE);

        // Focus and click both open the date dialog; the isShowing guard in showCalendarDialog
        // keeps the two from stacking dialogs.
        validityView.setOnFocusChangeListener(new ValidityFocusListener(this));

        validityView.setOnClickListener(new ValidityClickListener(this));
        mediumSpinner.setOnTouchListener(new SpinnerTouchListener(this));

        mediumSpinner.setOnItemSelectedListener(new MediumSelectedListener(this));

        actionButton.setOnClickListener(new SubmitClickListener(this));

        // Fill spinner of control medium types with data from kvpconfig
        final SharedPreferences prefs = GlobalSettings.getPrefs();
        try {
            RegistrationData regData = new RegistrationData();

            // A missing or non-numeric "pkvp" config item makes Integer.parseInt throw
            // NumberFormatException, so no request is sent and a download error dialog is shown
            // instead.
            String kvpString = DbHandler.getInstance(getActivity()).getConfigItem("pkvp");

            int kvp = Integer.parseInt(kvpString);
            regData.kvp = kvp;
            regData.mode = 0;
            // Mode 0 and the stored "ANZ_BONI_PRUEF" count, or 0 when unset, go into the
            // registration payload.
            regData.count = prefs.getInt("ANZ_BONI_PRUEF", 0);

            NetworkTaskLauncher.launch(new RequestBuilder().withNetworkCallback(this)
                    .withProcess("web.RegisterProzess").withPayload(regData.toXml(true)).enableOffline().withIdlingResource(getIdlingHandler()).build());
        } catch (NumberFormatException e) {
            ErrorDialogs.showDefaultDownloadErrorDialog(getActivity());
        }
    }

    /* (non-Javadoc)
     * @see de.norlalin.htd.android.lib.BaseFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.spinner_control_medium_header));
    }

    /**
     * Receipt of data from the network layer.
     */
    @Override
    public void onDataAvailable(final String process) {

        // A non-empty error message bypasses both handlers and shows a dialog whose positive
        // button navigates back through ErrorDialogListener.
        String errorMessage = ProcessDataHandler.consumeErrorMessage();

        if (TextUtils.isEmpty(errorMessage)) {

            // Handle the initial query for the medium types, which also initializes the control medium spinner

            if (process.equals("web.RegisterProzess")) {

                KvpConfig data = ProcessDataHandler
                        .getRegisterData();

                // Without register data the spinner stays unfilled and the user data is never
                // requested.
                if (data != null) {

                    fillMediumSpinner(data.getPaymentTypes(), mediumKeys, mediumLabels);

                    // Fill data fields

                    NetworkTaskLauncher.launch(new RequestBuilder().withNetworkCallback(this).withProcess("generic.ChangeUserDataProcess")
                            .withPayload("").withAction("getUserData")
                            .withSession(getPin()).withIdlingResource(getIdlingHandler()).build());
				}

			} else if (process.equals("generic.ChangeUserDataProcess")) {
				// getUserData and setUserData responses share this process name; only this flag
				// tells a completed save apart from the initial load.
				if (closeOnSuccess) {
					SystemListener listener = getBackButtonHandler();
					if (listener != null) {
						listener.onBackPressed();
					}
					return;
				}

				// Handle one time call, which fills the userData fields
				userData = ProcessDataHandler.getDirectPayment();

				if (userData != null) {

					// Must run before initSpinner so the user's stored medium is in the arrays it
					// selects from.
					addMediumToSpinner();

					initSpinner(
							mediumSpinner,
							userData.getControlMediaType(),
							(String[]) mediumKeys.toArray(new String[mediumKeys
									.size()]),
							(String[]) mediumLabels
									.toArray(new String[mediumLabels.size()]),
							true);

					mediumNumberField.setText(userData.getControlMediaNumber());
					// This sets validityView's visibility, which the date check below depends on,
					// so it must come first.
					showMediumFields(userData.getControlMediaType());

					if (userData.getControlMediaDate() != null
							&& validityView.getVisibility() == View.VISIBLE) {
						validityDate = Calendar.getInstance();
						validityDate.setTime(userData.getControlMediaDate());
						// Credit card and EC dates show as month and year, all other media as a
						// full German date.
						if (isValidityMedium(userData.getControlMediaType())) {
							validityView.setText(DateUtil
									.formatMonthYear(validityDate));
						} else {
							validityView.setText(DateUtil.formatGermanDate(validityDate));
						}
					}
				}
			}
		} else {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity()).setTitle(process).setMessage(errorMessage).setListener(new ErrorDialogListener(this)).build());
		}
	}

	/* (non-Javadoc)
	 * @see de.norlalin.htd.android.lib.BaseFragment#reset()
	 */
	@Override
	public BaseFragment reset() {
		return null;
	}

	/* (non-Javadoc)
	 * @see de.norlalin.htd.android.lib.BaseFragment#getTAG()
	 */
	@Override
	public String getTAG() {
		return "ChangeUserKM";
	}

	final void clearErrors() {
		photoIdErrorView.setVisibility(View.GONE);
		mediumErrorView.setVisibility(View.GONE);
		validityErrorView.setVisibility(View.GONE);
	}

	/**
	 * Opens the date dialog in mode 1 for KM_KREDITKARTE or KM_EC and mode 2 otherwise, hiding any
	 * earlier validity error.
	 */
	final void updateMediumFields() {
		validityErrorView.setVisibility(View.GONE);
		showCalendarDialog(getMediumType((String) mediumKeys
				.get(mediumSpinner.getSelectedItemPosition())));
	}

	/**
	 * Starts from a copy of userData and overrides type and number from the form; the date is
	 * taken only while the validity view is visible, so photo identification keeps the copy's
	 * date.
	 */
	final PersonalData collectFormData() {
		PersonalData m = userData.copy();
		m.setControlMediaType((String) mediumKeys.get(mediumSpinner
				.getSelectedItemPosition()));
		m.setControlMediaNumber(mediumNumberField.getText().toString());
		if (validityView.getVisibility() == View.VISIBLE)
			m.setControlMediaDate(validityDate.getTime());
		return m;
	}

	private void showMediumFields(String medium) {
		// Photo identification needs no number or date; the help button explains the medium types
		// instead.
		if (medium.equals("KM_FOTOIDENTIFICATION")) {
			validityView.setVisibility(View.GONE);
			mediumNumberField.setVisibility(View.GONE);
			clearErrors();
			helpButton.setVisibility(View.VISIBLE);
		} else {
			String number = "";
			// Filters are cleared first so the stored number set below is not cut by the length
			// filter of the previously shown medium.
			mediumNumberField.setFilters(new InputFilter[0]);
			// Stored number and date are restored only when the chosen medium is the user's stored
			// one; otherwise both fields are emptied.
			if (userData != null && medium.equals(userData.getControlMediaType())) {
				number = userData.getControlMediaNumber();
                switch (medium) {
                    case "KM_KREDITKARTE":
                        // Only the last four digits of a card number are shown: "12345678" becomes
                        // "5678"; empty or shorter numbers are shown as they are.
                        mediumNumberField.setText(StringUtils.isEmpty(number) || number.length() < 4 ? number
								: number.subSequence(number.length() - 4, number.length()));
                        break;
                    default:
                        mediumNumberField.setText(number);
                        break;
                }
				if (userData.getControlMediaDate() != null) {
					validityDate = Calendar.getInstance();
					validityDate.setTime(userData.getControlMediaDate());
					if (isValidityMedium(userData.getControlMediaType())) {
						validityView.setText(DateUtil
								.formatMonthYear(validityDate));
					} else {
						validityView.setText(DateUtil.formatGermanDate(validityDate));
					}
				}
			} else {
				mediumNumberField.setText(number);
				validityView.setText("");
			}
			helpButton.setVisibility(View.GONE);
			mediumNumberField.setVisibility(View.VISIBLE);
            // These maximum lengths match the upper bounds in validateInput: credit card 4 digits,
            // EC 11 digits, DPA and passport 10, all others 32.
            switch (medium) {
                case "KM_KREDITKARTE":
                    mediumNumberField.setHint(R.string.hint_last_digits_cc_number);
                    mediumNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mediumNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    break;
                case "KM_EC":
                    mediumNumberField.setHint(R.string.lbl_km_nr);
                    mediumNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mediumNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    break;
                case "KM_DPA":
                case "KM_REISEPASS":
                    mediumNumberField.setHint(R.string.lbl_km_nr);
                    mediumNumberField.setInputType((InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS));
                    mediumNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    break;
                default:
                    mediumNumberField.setHint(R.string.lbl_km_nr);
                    mediumNumberField.setInputType((InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS));
                    mediumNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
                    break;
            }
			mediumNumberField.requestFocus();
			validityView.setVisibility(View.VISIBLE);
		}
	}

	private void fillMediumSpinner(
			Map data,
			List keys,
			List labels) {
		// Entries follow the key-set order of the translated map; keys and labels are added in
		// pairs, so their indices stay aligned.
		Map spinnerItems = MapUtils.translate(data,
				MapUtils.LANGUAGE);

		// Add the Medium types (in the order given by structure)

		keys.clear();
		labels.clear();

		keys.add("-"); // For the empty/0 element
		labels.add(getString(R.string.spinner_initial_emptyitem));

		Set keySet = spinnerItems.keySet();

		for (Object key : keySet) {
			keys.add(key);
			labels.add(spinnerItems.get(key));
		}
	}

	/**
	 * The "-" placeholder fails without showing any error; types match by prefix, and photo
	 * identification checks the passed personal data instead of the number field.
	 */
	private boolean validateInput(PersonalData data) {
		boolean ok = false;
		clearErrors();
		String medium = (String) mediumKeys
				.get(mediumSpinner.getSelectedItemPosition());
		if ("-".compareTo(medium) == 0) {
			return false;
		} else if (medium.startsWith("KM_DPA")
				|| medium.startsWith("KM_REISEPASS")) {
			// Ranges are inclusive, so DPA or passport numbers of 9 or 10 characters pass.
			ok = checkLength(mediumNumberField, 9, 10, R.string.lbl_info_DPA);
		} else if (medium.startsWith("KM_KREDITKARTE")) {
			ok = checkLength(mediumNumberField, 4, 4,
					R.string.hint_last_digits_cc_number);
		} else if (medium.startsWith("KM_EC")) {
			ok = checkLength(mediumNumberField, 10, 11,
					R.string.err_ec_karten_length);
		} else if (medium.startsWith("KM_FOTOIDENTIFICATION")) {
			ok = validatePersonalData(data);
		} else {
			ok = checkLength(mediumNumberField, 4, 32,
					R.string.err_km_length);
		}
		return ok;
	}

	/**
	 * Measures the trimmed text, so " 1234 " counts as 4 and passes the credit card range 4..4; a
	 * hidden field always passes, though an out-of-range value may still set the error text.
	 */
	private boolean checkLength(EditText field, int minLen, int maxLen,
			int errMsg) {
		boolean checkPassed = false;
		final String value = field.getText().toString().trim();
		checkPassed = value.length() >= minLen && value.length() <= maxLen;
		if (!checkPassed) {
			showError(errMsg);
		}

		return (checkPassed && field.getVisibility() == View.VISIBLE)
				|| field.getVisibility() == View.GONE;
	}

	private void showError(int errMsg) {
		// The error is shown only under a visible number field.
		if (mediumNumberField.getVisibility() == View.VISIBLE) {
			mediumErrorView.setVisibility(View.VISIBLE);
			mediumErrorView.setText(errMsg);
		}
	}

	/**
	 * Photo identification needs salutation, first name and name to be non-empty, plus a birth
	 * date.
	 */
	private boolean validatePersonalData(PersonalData data) {
		boolean completeData = !(StringUtils.isEmpty(data.getSalutation())
				|| StringUtils.isEmpty(data.getFirstName()) || StringUtils.isEmpty(data
				.getName()));

		completeData = completeData && data.getBirthDate() != null;

		if(!completeData) {
            showPersonalDataError();
        }

		return completeData;
	}

    private void showPersonalDataError() {
        photoIdErrorView.setText(R.string.err_fotoindetification_personal_data_incomplete);
        photoIdErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * The date must lie strictly after the current moment; a hidden validity view passes
     * regardless, and its error shows only when the view is visible.
     */
    final boolean validateValidity() {
		boolean ok = false;
		ok = validityDate.getTimeInMillis() > Calendar.getInstance()
				.getTimeInMillis();
		if (!ok) {
			showValidityError();
		}

		return (ok && validityView.getVisibility() == View.VISIBLE)
				|| validityView.getVisibility() == View.GONE;
	}

	final void showValidityError() {
		if (validityView.getVisibility() == View.VISIBLE) {
			validityErrorView.setVisibility(View.VISIBLE);
		}
	}

	private void showCalendarDialog(int medium) {
		if (dialog == null || !dialog.isShowing()) {
			dialog = DateDialogs.showDateDialog(getActivity(), medium,
					new DateSetCallback(this, medium));
		}
	}

	/**
	 * Mode 1 makes DateSetCallback format month and year; mode 2 gives a full date.
	 */
	private int getMediumType(String medium) {
		return isValidityMedium(medium) ? 1 : 2;
	}

	private boolean isValidityMedium(String medium) {
        return "KM_KREDITKARTE".equals(medium)
				|| "KM_EC".equals(medium);
	}

	/**
	 * Reads the pin from the arguments once and caches it; without arguments, the current field
	 * value, possibly null, is returned.
	 */
	final String getPin() {
		Bundle args = getArguments();
		if (args != null && StringUtils.isEmpty(pin)) {
			pin = args.getString("pin");
		}
		return pin;
	}

	/**
	 * If the user's stored medium type is not among the offered keys, it is appended with its
	 * display name and flagged so SpinnerTouchListener can take it out again; an empty type leaves
	 * the lists and flag unchanged.
	 */
	private void addMediumToSpinner() {
        if (!TextUtils.isEmpty(userData.getControlMediaType())) {
            addedMedium = !mediumKeys.contains(userData.getControlMediaType());
            if (addedMedium) {
                mediumKeys.add(userData.getControlMediaType());
                mediumLabels.add(IdentityDocumentNames.getDisplayName(userData
                        .getControlMediaType()));
            }
        }
	}
}
