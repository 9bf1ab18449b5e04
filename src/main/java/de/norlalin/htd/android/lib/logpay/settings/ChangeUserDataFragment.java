/*
 * Edits the user's personal data (salutation, names, birth date, email) and private address in two
 * form sections that share one action button. Once the activity exists, it loads the current
 * profile over the network using the pin as session. The response fills the form from a copy of
 * that profile. A click on the action button validates the visible section, copies the form into
 * the copy and compares it with the loaded original. If they differ, it sends only the changed
 * groups as XML. Opening the address section requests the country list, which fills the country
 * spinner. The screen type argument decides which section, button and warning are visible.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.Address;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.PersonalData;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class ChangeUserDataFragment extends BaseFragment implements View.OnClickListener, DataListener {

    /**
     * Each index matches a salutation spinner position, and salutationNames is built in the same
     * order. Position 0 is the placeholder that validateInput rejects.
     */
    private static final String[] SALUTATION_CODES = {"NONE",
            "BF_ANREDE_HERR", "BF_ANREDE_FRAU"};

    private String[] salutationNames = new String[0];
    /**
     * These two stay null until the country list arrives. They are parallel arrays, with the "-"
     * placeholder at index 0.
     */
    private String[] countryCodes;
    private String[] countryNames;
    private View userDataView;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private Button addressButton;
    private View addressData;
    TextView birthDateView;

    private TextView salutationError;
    private TextView firstNameError;
    private TextView lastNameError;
    private TextView birthDateError;
    private TextView emailError;
    private TextView countryError;
    private TextView streetError;
    private TextView cityError;

    private EditText cityInput = null;
    private EditText numberInput = null;
    private EditText zipInput = null;
    private EditText streetInput = null;
    private PersonalData profile;
    private Spinner salutationSpinner;
    private Spinner countrySpinner = null;
    private Button actionButton;
    private TextView warningText;
    /**
     * Holds the profile as loaded. The edited copy in profile is compared with it to decide
     * whether anything is sent.
     */
    private PersonalData originalProfile;
    /**
     * Set once a save request is launched. It changes how a ChangeUserDataProcess response and the
     * error dialog's positive button behave.
     */
    boolean saving = false;
    Calendar birthDate = Calendar.getInstance();
    private static final String EXTRA_SCREEN_TYPE = "screenType";
    /**
     * Cache of the argument, refreshed on every getScreenType call.
     */
    private int screenType = 0;
    private String pin;

    public static ChangeUserDataFragment newInstance(String pin) {
        return newInstance(0, pin);
    }
    /**
     * An empty pin falls back to the stored pin when the fragment is created, so the argument
     * always holds the pin to use as session.
     */
    public static ChangeUserDataFragment newInstance(int screenType, String pin) {
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_SCREEN_TYPE, screenType);
        arguments.putString("pin", StringUtils.isEmpty(pin) ? PinStorage.getStoredPin() : pin);
        ChangeUserDataFragment fragment = new ChangeUserDataFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_change_user_data, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userDataView = view.findViewById(R.id.user_data);
        // Type 2 hides the personal section and shows the address section at once.
        userDataView.setVisibility(getScreenType() == 2 ? View.GONE : View.VISIBLE);
        salutationError = (TextView)view.findViewById(R.id.anrede_error);
        salutationSpinner = (Spinner) view.findViewById(R.id.spinner_anrede);
        firstNameInput = (EditText)view.findViewById(R.id.edit_firstname);
        firstNameError = (TextView)view.findViewById(R.id.firstname_error);
        lastNameInput = (EditText)view.findViewById(R.id.edit_lastname);
        lastNameError = (TextView)view.findViewById(R.id.lastname_error);
        birthDateView = (TextView)view.findViewById(R.id.edit_birth_date);
        birthDateError = (TextView)view.findViewById(R.id.birthday_error);
        countryError = (TextView)view.findViewById(R.id.country_error);
        streetError = (TextView)view.findViewById(R.id.street_error);
        cityError = (TextView)view.findViewById(R.id.city_error);
        emailInput = (EditText) view.findViewById(R.id.edit_email);
        emailError = (TextView)view.findViewById(R.id.email_error);
        addressButton = (Button) view.findViewById(R.id.button_address);
        // Type 1 hides the address button, type 3 hides the action button, and only type 0 hides
        // the warning text.
        addressButton.setVisibility(getScreenType() == 1 ? View.GONE : View.VISIBLE);
        addressButton.setOnClickListener(this);
        addressData = view.findViewById(R.id.address_data);
        addressData.setVisibility(getScreenType() == 2 ? View.VISIBLE : View.GONE);
        cityInput = (EditText)view.findViewById(R.id.edit_city);
        numberInput = (EditText) view.findViewById(R.id.edit_number);
        zipInput = (EditText) view.findViewById(R.id.edit_zipcode);
        streetInput = (EditText) view.findViewById(R.id.edit_street);
        countrySpinner = (Spinner) view.findViewById(R.id.spinner_country);
        actionButton = (Button) view.findViewById(R.id.button_action);
        actionButton.setOnClickListener(this);
        actionButton.setVisibility(getScreenType() == 3 ? View.GONE : View.VISIBLE);
        warningText = (TextView) view.findViewById(R.id.text_msg_warning);
        warningText.setVisibility(getScreenType() == 0 ? View.GONE : View.VISIBLE);
        // For type 0 the message id is -1, so the text is left as laid out.
        setMessageText(getMissingDataMessage(), warningText);
        lastNameError.setVisibility(View.GONE);
        firstNameError.setVisibility(View.GONE);
        birthDateError.setVisibility(View.GONE);
        countryError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The response comes back through onDataAvailable under "generic.ChangeUserDataProcess",
        // where it fills the form.
        NetworkTaskLauncher.launch(new RequestBuilder()
                .withNetworkCallback(this)
                .withProcess("generic.ChangeUserDataProcess")
                .withPayload("")
                .withAction("getUserData")
                .withSession(getPin())
                .withIdlingResource(getIdlingHandler())
                .build());
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.lbl_personal_data));
        // The fragment is registered with the back button handler while resumed, and onPause
        // refreshes the handler again.
        SystemListener systemListener = getBackButtonHandler();
        if (systemListener != null) {
            systemListener.setItem(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SystemListener systemListener = getBackButtonHandler();
        if (systemListener != null) {
            systemListener.refresh();
        }
    }

    @Override
    public void onClick(View view) {
        if(view == actionButton) {
            if(validateInput()) {
                saveFormToProfile();
                // An unchanged profile needs no request, so the form is simply left.
                if(!profile.equals(originalProfile)) {
                    saving = true;
                    String data = "";
                    // If the profile has no birth date, tempCal keeps the current time, and that
                    // value is formatted into the payload.
                    Calendar tempCal = Calendar.getInstance();
                    Date profileBirthDate = profile.getBirthDate();
                    if(profileBirthDate != null) {
                        tempCal.setTime(profileBirthDate);
                    }
                    Address address = profile.getAddress();
                    PersonalData originalData = originalProfile;
                    // Only changed groups are sent. For example, editing just the zip code sends
                    // the five address elements and no name elements.
                    if(!originalData.getPersonalInfo().equals(profile.getPersonalInfo())) {
                        data += "<name>"+encodeXmlText(profile.getFirstName())+"</name>";
                        data += "<surname>"+encodeXmlText(profile.getName())+"</surname>";
                        data += "<salutation>"+encodeXmlText(profile.getSalutation())+"</salutation>";
                        data += "<birthDate>"+DateUtil.formatIsoDate(tempCal, false)+"</birthDate>";
                    }
                    if(!originalData.getAddress().equals(address)) {
                        // The address field extra holds the city input (see saveAddressToProfile)
                        // and is sent as place.
                        data += "<place>"+encodeXmlText(address.extra)+"</place>";
                        data += "<street>"+encodeXmlText(address.street)+"</street>";
                        data += "<houseNumber>"+encodeXmlText(address.houseNr)+"</houseNumber>";
                        data += "<postCode>"+encodeXmlText(address.zip)+"</postCode>";
                        // The "-" placeholder country is sent as an empty element.
                        data += "<country>"+(address.country.equals("-") ? "" : encodeXmlText(address.country)) +"</country>";
                    }
                    // Email is appended whenever the field is enabled and the profile has an
                    // email, even if the email did not change.
                    if(emailInput.isEnabled() && !StringUtils.isEmpty(profile.getEmail()))
                        data += "<email>"+encodeXmlText(profile.getEmail())+"</email>";
                    // The result arrives in onDataAvailable under "web.SetCustomerProcess".
                    NetworkTaskLauncher.launch(new RequestBuilder()
                            .withNetworkCallback(this)
                            .withProcess("web.SetCustomerProcess")
                            .withPayload(data)
                            .withSession(getPin())
                            .withIdlingResource(getIdlingHandler())
                            .build());
                } else {
                    goBack();
                }
            }

        } else if(view == addressButton) {
            showAddressForm();

        }else if(view == birthDateView) {
          // birthDateView has this fragment as click listener only after enableBirthDatePicker,
          // that is, when the loaded profile had no birth date.
          showDatePicker();
        }
    }

    @Override
    public void onDataAvailable(String processName) {
        // Any error message turns the response into an error dialog titled with the process name,
        // whatever the process was.
        String errorMessage = ProcessDataHandler.consumeErrorMessage();
        if (TextUtils.isEmpty(errorMessage)) {
            switch (processName) {
                case "generic.ChangeUserDataProcess":{
                    // While a save is in progress, a response of this process navigates back
                    // instead of refilling the form.
                    if(saving) {
                        goBack();
                    } else {
                        // Form edits go into the copy, which onClick compares with
                        // originalProfile. A null result leaves the form empty.
                        originalProfile = ProcessDataHandler.getDirectPayment();
                        if (originalProfile != null) {
                            profile = originalProfile.copy();
                            populateForm(profile);
                        }
                    }
                    break;

                }
                case "web.SetCustomerProcess":{
                    // Navigates back only when the customer is reported as set; otherwise the form
                    // stays open.
                    if (ProcessDataHandler.isCustomerSet())
                        goBack();
                    break;

                }
                case "web.RegisterProzess": {
                    KvpConfig config = ProcessDataHandler.getRegisterData();
                    if (config != null) {
                        // Each array is one longer than the country map to hold the "-"
                        // placeholder. For example, three countries give arrays of length 4.
                        countryCodes = new String[config.getCountries().size() + 1];
                        countryNames = new String[config.getCountries().size() + 1];
                        Address address = profile == null ? null : profile.getAddress();
                        if(address != null) {
                            fillCountryLists(config.getCountries(), countryCodes, countryNames);
                            // Preselects the profile's current country in the spinner.
                            initSpinner(countrySpinner, address.country, countryCodes, countryNames, true);
                            profile.setAddress(address);
                        } else if (profile == null) {
                            fillCountryLists(config.getCountries(), countryCodes, countryNames);
                            initSpinner(countrySpinner, "", countryCodes, countryNames, true);
                        } else {
                            initSpinner(countrySpinner, "", countryCodes, countryNames, true);
                        }
                    }
                }
            }
        } else {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle(processName)
                    .setMessage(errorMessage)
                    .setListener(new ChangeUserDataDialogListener(this))
                    .build());
        }
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public String getTAG() {
        return "ChangeUserDataFragment";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back from the address section returns to the personal section, except for type 2, where
        // the address is the only form; in all other cases the screen is left.
        if(addressData.getVisibility() == View.VISIBLE && getScreenType() != 2) {
            showPersonalForm();
        } else {
            goBack();
        }
    }

    /**
     * Refreshes the back button handler and then lets it perform the back navigation. Without a
     * handler nothing happens.
     */
    final void goBack() {
        SystemListener item = getBackButtonHandler();
        if (item != null) {
            item.refresh();
            item.onBackPressed();
        }
    }

    /**
     * Checks only the visible section and stops at the first failure, so only one error is shown
     * at a time. It returns true when every check passes.
     */
    private boolean validateInput() {
        if(userDataView.getVisibility() == View.VISIBLE) {
            lastNameError.setVisibility(View.GONE);
            firstNameError.setVisibility(View.GONE);
            birthDateError.setVisibility(View.GONE);
            emailError.setVisibility(View.GONE);
            if(salutationSpinner.getSelectedItemPosition() == 0) {
                salutationError.setText(R.string.select_salutation);
                salutationError.setVisibility(View.VISIBLE);
                return false;
            }
            if(firstNameInput.getText().length() == 0) {
                firstNameError.setText(R.string.err_feld_leer);
                firstNameError.setVisibility(View.VISIBLE);
                return false;
            }
            if(lastNameInput.getText().length() == 0) {
                lastNameError.setText(R.string.err_feld_leer);
                lastNameError.setVisibility(View.VISIBLE);
                return false;
            }
            if(birthDateView.getText().length() == 0) {
                birthDateError.setText(R.string.err_feld_leer);
                birthDateError.setVisibility(View.VISIBLE);
                return false;
            }
            // Rejects a birth date later than the current moment.
            if(birthDate == null || birthDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                birthDateError.setText(R.string.err_date_incorrect);
                birthDateError.setVisibility(View.VISIBLE);
                return false;
            }
            // validateEmail returns 0 when the email is acceptable, or the string resource of the
            // error. The error is ignored while the field is disabled.
            int emailErrorRes = validateEmail();
            if(emailInput.isEnabled() && emailErrorRes != 0) {
                emailError.setText(emailErrorRes);
                emailError.setVisibility(View.VISIBLE);
                return false;
            }
        } else {
            countryError.setVisibility(View.GONE);
            streetError.setVisibility(View.GONE);
            cityError.setVisibility(View.GONE);
            // Street and house number share one error label, as do city and zip code.
            if (streetInput.getText().length() == 0 || numberInput.getText().length() == 0) {
                streetError.setText(R.string.err_feld_leer);
                streetError.setVisibility(View.VISIBLE);
                return false;
            }
            if (cityInput.getText().length() == 0 || zipInput.getText().length() == 0) {
                cityError.setVisibility(View.VISIBLE);
                cityError.setText(R.string.err_feld_leer);
                return false;
            }
            // With no selection (INVALID_POSITION) the country check is skipped. Index 0, the "-"
            // placeholder, counts as no country chosen.
            if (countrySpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION && countryCodes[countrySpinner.getSelectedItemPosition()].equals("-")) {
                countryError.setText(R.string.err_enter_country);
                countryError.setVisibility(View.VISIBLE);
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps null, and otherwise escapes markup characters such as < and & so a value cannot break
     * the XML payload built in onClick.
     */
    private static String encodeXmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Empty input gives the empty-field error, and text the EmailValidator rejects gives the
     * invalid-email error.
     */
    private int validateEmail() {
        if(emailInput.getText().length() > 0) {
            if(!new EmailValidator().isValid(emailInput.getText().toString()))
                return R.string.err_email_invalid;
        } else {
            return R.string.err_feld_leer;
        }
        return 0;
    }

    private void saveFormToProfile() {
        // For type 0 only the visible section is copied into the profile; types 1 to 3 copy both
        // sections.
        if((addressData.getVisibility() == View.GONE && getScreenType() == 0) || getScreenType() != 0) {
            if(SALUTATION_CODES.length > 0)
                profile.setSalutation(SALUTATION_CODES[salutationSpinner.getSelectedItemPosition()]);
            profile.setName(lastNameInput.getText().toString());
            profile.setFirstName(firstNameInput.getText().toString());
            // The German-format date is parsed only when the field has text, so an empty field
            // keeps the profile's date.
            if(birthDateView.getText().length() > 0)
                profile.setBirthDate(DateUtil.parseGermanDate(birthDateView.getText().toString()));
            // Email is copied only when the field is enabled and not empty.
            if(emailInput.isEnabled() && emailInput.getText().length() > 0)
                profile.setEmail(emailInput.getText().toString());
        }
        if((addressData.getVisibility() == View.VISIBLE && getScreenType() == 0) || getScreenType() != 0) {
            saveAddressToProfile();
        }
    }

    /**
     * Writes the address fields into the profile's address object and sets it back on the profile.
     */
    private void saveAddressToProfile() {
        Address address = profile.getAddress();
        address.street = streetInput.getText().toString();
        address.houseNr = numberInput.getText().toString();
        address.zip = zipInput.getText().toString();
        address.extra = cityInput.getText().toString();
        // Keeps the old country while the list is not loaded. With no selection (-1) it falls back
        // to index 1, the first real country, not the placeholder.
        address.country = countryCodes == null ? address.country : countryCodes[countrySpinner.getSelectedItemPosition() == -1 ? 1 : countrySpinner.getSelectedItemPosition()];
        profile.setAddress(address);
    }

    private void populateForm(PersonalData data) {
        lastNameInput.setText(data.getName());
        firstNameInput.setText(data.getFirstName());
        // A known birth date is shown as a German date and the picker stays off. Without one, the
        // picker is enabled so the user can choose a date.
        if (data.getBirthDate() != null) {
            birthDate.setTime(data.getBirthDate());
            birthDateView.setText(DateUtil.formatGermanDate(birthDate));
        } else {
            enableBirthDatePicker();
        }
        // Email can be entered only when the profile has none. An existing email is only
        // displayed.
        if(StringUtils.isEmpty(data.getEmail())) {
            emailInput.setEnabled(true);
            emailInput.setFocusableInTouchMode(true);
        } else {
            emailInput.setText(data.getEmail());
        }
        salutationNames = new String[] {
                getString(R.string.lbl_Anrede),
                getString(R.string.lbl_reg_anrede_herr),
                getString(R.string.lbl_reg_anrede_frau)
        };
        initSpinner(salutationSpinner, data.getSalutation(), SALUTATION_CODES, salutationNames, true);
        Address address = data.getAddress();
        zipInput.setText(address.zip);
        cityInput.setText(address.extra);
        streetInput.setText(address.street);
        numberInput.setText(address.houseNr);
        // The button reads "add" for an empty address and "edit" otherwise.
        addressButton.setText(address.isEmpty() ? R.string.lbl_add_address : R.string.lbl_edit_address);
        // Type 2 goes straight to the address section, which also starts loading the country list.
        if(getScreenType() == 2) {
            showAddressForm();
        }
    }

    /**
     * Requests the country list only while the lists are not loaded yet, so reopening the address
     * section does not fetch it again. The request carries no session and is enabled for offline
     * use.
     */
    private void requestRegisterProcess() {
        SharedPreferences sharedPreference = GlobalSettings.getPrefs();
        try {
            RegistrationData registrationData = new RegistrationData();
            // A non-numeric "pkvp" config value throws NumberFormatException, which shows the
            // download error dialog instead of sending the request.
            registrationData.kvp = Integer.parseInt(DbHandler.getInstance(getActivity())
                    .getConfigItem("pkvp"));
            registrationData.mode = 0;
            registrationData.count = sharedPreference.getInt("ANZ_BONI_PRUEF", 0);
            if (countryNames == null || countryCodes == null) {
                NetworkTaskLauncher.launch(new RequestBuilder()
                        .withNetworkCallback(this)
                        .withProcess("web.RegisterProzess")
                        .withPayload(registrationData.toXml(true))
                        .enableOffline()
                        .withIdlingResource(getIdlingHandler())
                        .build());
            }
        } catch (NumberFormatException e) {
            ErrorDialogs.showDefaultDownloadErrorDialog(getActivity());
        }
    }

    /**
     * Index 0 gets the placeholder, and map entries follow from index 1 in the map's iteration
     * order. Both arrays must have length countryMap.size() + 1.
     */
    private void fillCountryLists(Map<String, String> countryMap, String[] countryCodes, String []countryNames) {
        countryCodes[0] = "-";
        countryNames[0] = getString(R.string.lbl_adr_Land);
        Iterator it = countryMap.keySet().iterator();
        String code;
        int index = 1;
        while(it.hasNext()) {
            code = (String)it.next();
            countryCodes[index] = code;
            countryNames[index++] = countryMap.get(code);
        }
    }

    /**
     * Both a click and gaining focus open the date picker, so either way of touching the field
     * reaches it.
     */
    private void enableBirthDatePicker() {
        birthDateView.setEnabled(true);
        birthDateView.setFocusableInTouchMode(true);
        birthDateView.setOnClickListener(this);
        birthDateView.setOnFocusChangeListener(new BirthDateFocusListener(this));
    }

    final void showDatePicker() {
        DateDialogs.showDateDialog(getActivity(), 0, new BirthDateCallback2(this));
    }

    /**
     * Starts the country request before swapping sections. The action button is shown here even
     * for type 3, where the personal section hides it.
     */
    private void showAddressForm() {
        requestRegisterProcess();
        addressData.setVisibility(View.VISIBLE);
        userDataView.setVisibility(View.GONE);
        actionButton.setVisibility(View.VISIBLE);
        setMessageText(getMissingDataMessage(), warningText);
        updateHeader(getString(R.string.lbl_private_address));
    }

    /**
     * Hides the action button again for type 3.
     */
    private void showPersonalForm() {
        addressData.setVisibility(View.GONE);
        userDataView.setVisibility(View.VISIBLE);
        actionButton.setVisibility(getScreenType() == 3 ? View.GONE : View.VISIBLE);
        setMessageText(getMissingDataMessage(), warningText);
        updateHeader(getString(R.string.lbl_personal_data));
    }

    /**
     * A resource id of -1 means no message, and the current text is kept.
     */
    private void setMessageText(int resourceId, TextView textView) {
        if(resourceId != -1) {
            textView.setText(resourceId);
        }
    }

    /**
     * Type 3 picks the message by which section is visible. Type 0 and unknown types give -1.
     */
    private int getMissingDataMessage(){
        switch (getScreenType()) {
            case 1:
                return R.string.msg_missing_personal;
            case 2:
                return R.string.msg_missing_address;
            case 3:
                return addressData.getVisibility() == View.VISIBLE ? R.string.msg_missing_address : R.string.msg_missing_personal;
            default:
                return -1;
        }
    }

    /**
     * The pin is read from the arguments once and cached after it is non-empty.
     */
    private String getPin() {
        if (StringUtils.isEmpty(pin) && getArguments() != null) {
            pin = getArguments().getString("pin");
        }
        return pin;
    }

    // Screen type 0 shows no warning; 1 asks for personal data, 2 for the address, 3 for both.
    public int getScreenType() {
        // A missing key gives 0 from Bundle.getInt, so type 0 is the default.
        if(getArguments() != null) {
            screenType = getArguments().getInt(EXTRA_SCREEN_TYPE);
        }
        return screenType;
    }

}
