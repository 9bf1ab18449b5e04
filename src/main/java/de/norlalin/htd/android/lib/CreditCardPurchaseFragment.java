/*
 * Collects mobile number, card owner, card number, expiry, CVC and optional email, validates them
 * in a fixed order and sends a direct-payment request whose reply comes back through
 * onDataAvailable. Response codes 0 or 1 there, or code 3 from the 3DS path (submitThreeDs, then
 * ThreeDsRunnable, then ThreeDsAuthTask), lead to startPaymentTask. Its RegisterResultTask calls
 * onResult, which stores the uid and launches the activation and ticket-purchase requests under
 * the returned session. paymentData must be filled by a valid submit, and paymentResult set from a
 * payment reply, before startPaymentTask and onResult read them. Card number, email and phone can
 * be kept in shared preferences to prefill the form.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import de.norlalin.htd.android.lib.analytics.params.TravelParams;
import de.norlalin.htd.android.lib.analytics.params.TravelParamsBuilder;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.fragment.util.CardValidator;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.s3d.AuthorizationListener;
import de.norlalin.htd.android.lib.task.RegisterResultTask;
import de.norlalin.htd.android.lib.task.ResultListener;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DirectPaymentResponse;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.NumberUtil;
import de.norlalin.htd.android.lib.util.PersonalData;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.ResponseParser;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.ipsi.IpsiChecker;

/**
 * The fragment is its own listener for clicks, focus, the date dialog, network replies, 3DS
 * callbacks and registration results, so every step of the purchase flow calls back into this one
 * instance and shares its fields.
 */
public class CreditCardPurchaseFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, CalendarCallback,
        DataListener, AuthorizationListener,
        ResultListener {
    /**
     * ThreeDsAuthTask logs under the same text written as a literal, so both classes share one log
     * tag only while the two strings stay equal.
     */
    private static final String TAG = "DirektKaufKKDaten";
    /**
     * Built at the end of onResult and passed to the purchase analytics event when the
     * ticket-purchase reply arrives; null until onResult has run.
     */
    private TravelParams analyticsParams;
    /**
     * Overwritten by fillPaymentData on each valid submit; startPaymentTask reads it only after
     * the payment reply, so a new submit in between changes what gets registered.
     */
    private PersonalData paymentData = new PersonalData();
    private Calendar expiryCalendar = Calendar.getInstance();
    private EditText ownerEdit = null;
    private CreditCardEditText cardNumberEdit = null;
    private EditText expiryEdit = null;
    private EditText cvcEdit = null;
    private EditText mobileEdit = null;
    private EditText emailEdit = null;
    private CheckBox saveCheckBox = null;
    private CheckBox agbCheckBox = null;
    private TextView phoneError = null;
    private TextView cardError = null;
    private TextView emailError = null;
    private TextView termsError = null;
    /**
     * Set in onResult to the normalized mobile number; later used as the purchase request token
     * and as the key for the saved PIN.
     */
    private String userId = "";
    /**
     * Package-private so ThreeDsAuthTask can replace it with the 3DS reply. Also written by
     * onDataAvailable for the direct-payment process; startPaymentTask and onResult dereference
     * it, so it must be set before either runs.
     */
    DirectPaymentResponse paymentResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.frag_cc_direkt, container, false);

        ownerEdit = (EditText) v.findViewById(R.id.edit_card_owner);
        cardNumberEdit = (CreditCardEditText) v.findViewById(R.id.edit_card_number);
        // Every later read of this field strips spaces with replace(" ", "") before the number is
        // validated, stored or sent.
        cardNumberEdit.addTextChangedListener(new SpacedDigitsWatcher(cardNumberEdit));
        expiryEdit = (EditText) v.findViewById(R.id.edit_expiry_date);
        expiryEdit.addTextChangedListener(new ExpiryDateTextWatcher(expiryEdit));
        cvcEdit = (EditText) v.findViewById(R.id.edit_cvc);
        mobileEdit = (EditText) v.findViewById(R.id.inputMob);
        emailEdit = (EditText) v.findViewById(R.id.inputEMail);
        saveCheckBox = (CheckBox) v.findViewById(R.id.chk_SaveOnDevice);
        agbCheckBox = (CheckBox) v.findViewById(R.id.chkAGBDS);

        Button btnSubmit = (Button) v.findViewById(R.id.btn_Submit);
        btnSubmit.setOnClickListener(this);
        phoneError = (TextView) v.findViewById(R.id.phone_error);
        cardError = (TextView) v.findViewById(R.id.card_error);
        emailError = (TextView) v.findViewById(R.id.email_error);
        termsError = (TextView) v.findViewById(R.id.terms_error);
        // The detect icon shares onClick with the submit button; onClick tells them apart by view
        // ID.
        View detect = v.findViewById(R.id.icon_detect);
        detect.setOnClickListener(this);
        hideErrors();

        // set agb listener
        ImageButton agbBtn = (ImageButton) v.findViewById(R.id.btn_open_agb);
        agbBtn.setOnClickListener(new AgbClickListener(this));

        SharedPreferences pref = GlobalSettings.getPrefs();
        String creditCardNumber = pref.getString("DIRPAY_CREDITCARD_NUMBER", "");
        String email = pref.getString("DIRPAY_EMAIL_ADRESS", "");
        String mobile = pref.getString("DIRPAY_PHONE", "");
        emailEdit.setText(email);
        cardNumberEdit.setCopyPastedText(creditCardNumber);
        // The box starts checked when any of the three stored values is non-empty. Missing keys
        // default to empty strings, so with nothing stored the sum is 0 and the box starts
        // unchecked. Example: only a stored 10-character email gives 0 + 10 + 0 = 10 > 0, so it
        // starts checked.
        this.saveCheckBox.setChecked(creditCardNumber.length() + email.length() + mobile.length() > 0);

        return v;
    }

    /**
     * Called before each validation run, so only the error from the latest attempt stays visible.
     */
    private void hideErrors() {
        phoneError.setVisibility(View.GONE);
        cardError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);
        termsError.setVisibility(View.GONE);
    }

    @Override
    public BaseFragment reset() {
        return null;
    }


    @Override
    protected String getTAG() {
        return TAG;
    }

    /**
     * Dispatches on view ID. The detect icon only fills the mobile field. Any other registered
     * view (the submit button) runs validation and, on success, saves or clears preferences and
     * launches the direct-payment request.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.icon_detect) {
            String number = detectMobileNumber();
            // An empty or null detected number leaves whatever the user typed in place.
            if (StringUtils.isNotEmpty(number)) {
                mobileEdit.setText(number);
            }
        } else if (validateForm()) {
            // Must run before the request, because startPaymentTask later reads paymentData rather
            // than the fields.
            fillPaymentData();

            SharedPreferences.Editor prefs = GlobalSettings.getPrefs().edit();
            // When checked, this stores the normalized phone and the space-free card number. When
            // unchecked, it removes all three keys, so the next onCreateView shows empty fields
            // and an unchecked box.
            if (this.saveCheckBox.isChecked()) {
                prefs.putString("DIRPAY_EMAIL_ADRESS", emailEdit.getText().toString());
                prefs.putString("DIRPAY_PHONE", NumberUtil.normalizePhoneNumber(mobileEdit.getText().toString()));
                prefs.putString("DIRPAY_CREDITCARD_NUMBER", cardNumberEdit.getText().toString().replace(" ", ""));
            } else {
                prefs.remove("DIRPAY_EMAIL_ADRESS");
                prefs.remove("DIRPAY_PHONE");
                prefs.remove("DIRPAY_CREDITCARD_NUMBER");
            }
            // commit writes synchronously, before the network request starts.
            prefs.commit();

            PriceInfo zahlBetrag = ProcessDataHandler.getPriceInquiry();
            // server-data
            RequestBuilder builder = new RequestBuilder();
            // The payload is built by string concatenation: the normalized mobile number as
            // aliasname, then paymentData as XML, then the amount from the stored price inquiry.
            String inhalt = "<aliasname>" + NumberUtil.normalizePhoneNumber(mobileEdit.getText().toString()) + "</aliasname><userData>"
                    + paymentData.toXml(true) + "</userData>";
            inhalt += "<amount>" + zahlBetrag.getPrice() + "</amount>";

            // The reply arrives in onDataAvailable under the process name
            // "generic.DirektPaymentProcess".
            NetworkTaskLauncher.launch(builder.withNetworkCallback(this)
                    .withProcess("generic.DirektPaymentProcess").withPayload(inhalt).withAction("direktPayment")
                    .enableOffline().withIdlingResource(getIdlingHandler()).build());
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        // Only request code 2 is handled. Unlike the click path, a granted permission writes the
        // detected number even when it is empty.
        if (requestCode == 2) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mobileEdit.setText(detectMobileNumber());
            }
        }
    }

    /**
     * Copies the validated form into paymentData; the space-free card number serves as both card
     * number and control media number. setValidUntil runs after the string setter and uses
     * parseExpiryDate, which depends on validateForm having accepted the expiry text.
     */
    private void fillPaymentData() {
        paymentData.setPaymentType("BEZ_CREDITCARD");
        paymentData.setHolder(ownerEdit.getText().toString());
        paymentData.setCardNumber(cardNumberEdit.getText().toString().replace(" ", ""));
        paymentData.setValidUntilFromString(expiryEdit.getText().toString());
        paymentData.setCvc(cvcEdit.getText().toString());
        paymentData.setControlMediaType("KM_KREDITKARTE");
        paymentData.setControlMediaNumber(cardNumberEdit.getText().toString().replace(" ", ""));
        paymentData.setValidUntil(parseExpiryDate());
    }

    /**
     * Checks mobile, owner, card number, expiry, CVC, email and the terms box in that order and
     * stops at the first failure. It shows one error and delays focus to the failing field. Owner,
     * card, expiry and CVC failures share the cardError label. Returns true only when every check
     * passes.
     */
    private boolean validateForm() {
        boolean success = false;

        String number;

        hideErrors();

        number = NumberUtil.normalizePhoneNumber(mobileEdit.getText().toString());
        // Writes the normalized number back, so the field shows exactly the form that is validated
        // and sent.
        mobileEdit.setText(number);

        // Needs 11 to 15 characters inclusive with a leading 0. Example: an 11-character number
        // starting with 0 passes; a 10-character one, or one not starting with 0, shows
        // phoneError.
        if (number.length() < 11 || number.length() > 15 || !number.startsWith("0")) {
            phoneError.setVisibility(View.VISIBLE);
            phoneError.setText(R.string.err_reg_mob);
            // The error label is brought into view at once; focus moves to the field 500 ms later
            // through focusDelayed.
            focusView(phoneError);
            focusDelayed(mobileEdit);
        } else if (StringUtils.isEmpty(ownerEdit.getText().toString())) {
            cardError.setVisibility(View.VISIBLE);
            cardError.setText(R.string.err_feld_leer);
            focusDelayed(ownerEdit);
        } else if (!CardValidator.isValid(cardNumberEdit.getText().toString().replace(" ", ""))) {
            cardError.setVisibility(View.VISIBLE);
            cardError.setText(R.string.lbl_info_KKNr);
            focusDelayed(cardNumberEdit);
        } else if (!validateExpiry()) {
            // error is shown in validateExpiry()
            focusDelayed(expiryEdit);
        } else if (StringUtils.isEmpty(cvcEdit.getText().toString())) {
            cardError.setVisibility(View.VISIBLE);
            cardError.setText(R.string.err_feld_leer);
            focusDelayed(cvcEdit);
        } else {
            // The variable now holds the email. An empty email is allowed; a non-empty one must
            // pass EmailValidator.
            number = emailEdit.getText().toString();
            if (StringUtils.isNotEmpty(number)) {
                EmailValidator checker = new EmailValidator();
                if (!checker.isValid(number)) {
                    emailError.setVisibility(View.VISIBLE);
                    emailError.setText(R.string.pay_quitt_per_email);
                    focusDelayed(emailEdit);
                } else {
                    success = true;
                }
            } else {
                success = true;
            }

            // The terms box is checked only after every field has passed; this error moves no
            // focus.
            if (success && !this.agbCheckBox.isChecked()) {
                success = false;
                termsError.setVisibility(View.VISIBLE);
                termsError.setText(R.string.err_reg_agb);
            }
        }

        return success;
    }

    /**
     * Accepts MM/yy (5 characters) or MM/yyyy (7) with the slash at index 2, parses with the
     * default locale and rejects dates before now. Every failure sets a message on cardError and
     * returns false.
     */
    private boolean validateExpiry() {
        boolean result = true;
        String str = expiryEdit.getText().toString();
        String format = "";

        // Length is tested before substring(2, 3), so the substring call only ever sees 5 or 7
        // characters.
        if (StringUtils.isEmpty(str) || (str.length() != 5 && str.length() != 7) || !str.substring(2, 3).equals("/")) {
            result = false;
            cardError.setVisibility(View.VISIBLE);
            cardError.setText(R.string.invalid_data);
        } else {
            if (str.length() == 5) {
                format = "MM/yy";
            } else if (str.length() == 7) {
                format = "MM/yyyy";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            Calendar dd = Calendar.getInstance();
            try {
                // With only month and year given, the parsed date is the first of that month at
                // midnight local time. An expiry is therefore accepted only while that instant is
                // still ahead of the current time.
                dd.setTime(sdf.parse(str));

                Calendar curDate = Calendar.getInstance();
                long differenz = dd.getTimeInMillis() - curDate.getTimeInMillis();

                if (differenz < 0) {
                    result = false;
                    cardError.setVisibility(View.VISIBLE);
                    cardError.setText(R.string.err_reg_kk_datum);
                }
            } catch (ParseException e) {
                result = false;
                cardError.setVisibility(View.VISIBLE);
                cardError.setText(R.string.invalid_data);
            }
        }
        return result;
    }

    /**
     * Repeats validateExpiry's choice of format and returns the parsed date, or null when the text
     * no longer parses.
     */
    private Date parseExpiryDate() {
        String str = expiryEdit.getText().toString();
        String format = "";
        Date date = null;

        if (str.length() == 5) {
            format = "MM/yy";
        } else if (str.length() == 7) {
            format = "MM/yyyy";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        Calendar dd = Calendar.getInstance();
        try {
            dd.setTime(sdf.parse(str));
            date = dd.getTime();
        } catch (ParseException e) {
            // will not happen
        }
        return date;
    }

    /**
     * Also notifies the parent through requestChildFocus, so an enclosing scrolling parent can
     * bring the label into view.
     */
    private void focusView(View view) {
        view.requestFocus();
        view.getParent().requestChildFocus(view, view);
    }

    /**
     * Null views are ignored. FocusRunnable runs after 500 ms and does nothing once the fragment
     * is no longer added.
     */
    private void focusDelayed(View view) {
        if (view != null) {
            view.postDelayed(new FocusRunnable(this, view), 500);
        }
    }

    /**
     * Called by RegisterResultTask after startPaymentTask. Stores the normalized mobile number as
     * uid and launches activation and ticket purchase with the session ID from the registration
     * reply. paymentResult's response data and payment reference become ccRef and payRef. Both
     * replies return through onDataAvailable.
     */
    @Override
    public void onResult(final ResponseParser result) {
        AppLog.debug(TAG, "user registered");
        final String sessionId = result.getProcRef();
        // save uid on success
        userId = NumberUtil.normalizePhoneNumber(mobileEdit.getText().toString());
        // Stored before activation; onDataAvailable clears it again if activation reports an
        // error.
        DbHandler.getInstance(getActivity()).setConfigItem("uid", userId);
        // activate user
        final RequestBuilder builder = new RequestBuilder();
        NetworkTaskLauncher.launch(
                builder.withNetworkCallback(this).withProcess("generic.FreischaltenProzess").withAction("nutzerFreischalten")
                        .withSession(sessionId).withIdlingResource(getIdlingHandler()).build());
        final String ccRef = paymentResult.getResponseData();
        final String payRef = paymentResult.getPaymentRef();
        final String ipsiNr = IpsiChecker.getIpsiData(getActivity());
        final Pair<TravelParamsBuilder, String> selData = FragmentFactory.getSelection().buildRequest();
        // A null builder from the selection is replaced by an empty one, so analyticsParams is
        // never null after this method.
        final TravelParamsBuilder paramsBuilder = selData.first == null ? new TravelParamsBuilder() : selData.first;
        // Concatenates the IPSI data, payRef, ccRef, a fixed output-portal element and the
        // selection XML into one fbe element.
        String finalRequest = "<fbe>" + ipsiNr + "<payRef>" + payRef + "</payRef><ccRef>" + ccRef
                + "</ccRef>" + "<ausgabePortal><handyTicketPortal /></ausgabePortal>" + selData.second + "</fbe>";
        // send auswahl
        NetworkTaskLauncher.launch(
                new RequestBuilder().withNetworkCallback(this).withProcess("generic.TicketErwerbsProzess").withPayload(finalRequest)
                        .withSession(sessionId).withToken(userId).withIdlingResource(getIdlingHandler()).build());
        analyticsParams = paramsBuilder.build();
    }


    /**
     * Shows the message in a dialog titled "web.RegisterProzess", whichever request failed.
     */
    @Override
    public void onError(String message) {
        // inform the user
        ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity())
                .setTitle("web.RegisterProzess").setMessage(message).build());
    }

    /**
     * Callback from NetworkTask when data is available
     *
     * @param process the process of the request
     */
    @Override
    public void onDataAvailable(final String process) {
        // The error message is consumed, so it can be read only once per reply.
        final String error = ProcessDataHandler.consumeErrorMessage();
        // Errors of every process except activation end here, so the direct-payment and purchase
        // branches below run only when no error was reported. Activation errors go to their own
        // branch so the uid can be reset.
        if (StringUtils.isNotEmpty(error) && process.compareTo("generic.FreischaltenProzess") != 0) {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity()).setTitle(process)
                    .setMessage(error).setDetails(getString(R.string.msg_FehlerVerarb)).build());
        } else if (process.compareTo("generic.DirektPaymentProcess") == 0) {
            paymentResult = ProcessDataHandler.getDirectPaymentResponse();
            // Response codes 0 and 1 both continue with startPaymentTask; any other code shows a
            // toast and ends the flow.
            switch (paymentResult.getResponseCode()) {
                case 0:
                    startPaymentTask();
                    break;
                case 1:
                    startPaymentTask();
                    break;
                default:
                    Toast.makeText(getActivity(), getString(R.string.err_kk_validation_failed), Toast.LENGTH_SHORT)
                            .show();
            }
        } else if (process.compareTo("generic.FreischaltenProzess") == 0) {
            if (StringUtils.isNotEmpty(error)) {
                // reset the uid
                DbHandler.getInstance(getActivity()).setConfigItem("uid", "");

                // inform the user
                ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity())
                        .setTitle(process).setMessage(error).build());
            } else {
                // Activation succeeded, so a PIN entry is saved for the uid with a null value.
                PinStorage.savePin(userId, null);
            }
        } else if (process.compareTo("generic.TicketErwerbsProzess") == 0) {
            AppLog.debug(TAG, "ticketerwerbsprocess wurde durchgeführt");
            if (StringUtils.isNotEmpty(error)) {
                ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity()).setTitle(process)
                        .setMessage(error).setDetails(getString(R.string.msg_FehlerVerarb)).build());
            } else {
                // On success, clip mode also reports the purchase, and the navigator's back stack
                // is set to the purchased-tickets button ID.
                if (FragmentFactory.getSelection().isClipMode()) {
                    sendClipTicketPurchasedResult();
                }
                Navigator navHandler = getNavigationHandler();
                if (navHandler != null) {
                    navHandler.setBackStackMode(R.id.btn_GekaufteTickets);
                }
            }
            AnalyticsEvents.sendPurchaseEvent(process, error, analyticsParams);
        }
    }

    /**
     * Called from onDataAvailable and from ThreeDsAuthTask. Builds RegistrationData from
     * paymentData, the mobile and email fields and paymentResult's response data, then shows a
     * working dialog and runs RegisterResultTask, which reports back to onResult. Needs
     * paymentData and paymentResult to have been set first.
     */
    final void startPaymentTask() {
        Toast.makeText(getActivity(), "Karte ohne 3DS", Toast.LENGTH_SHORT).show();
        RegistrationData regData = new RegistrationData();
        regData.mode = 10;
        regData.mobile = NumberUtil.normalizePhoneNumber(mobileEdit.getText().toString());
        regData.kvp = Counters.kvpId;
        regData.info = true;
        regData.billing.type = "BEZ_CREDITCARDDIREKT";
        regData.billing.holder = paymentData.getHolder();
        regData.billing.cardNumber = paymentData.getCardNumber();
        regData.billing.validUntil = paymentData.getValidUntil();
        regData.billing.note = paymentResult.getResponseData();
        regData.email = emailEdit.getText().toString();
        regData.kmNumber = paymentData.getCardNumber();
        regData.kmType = "KM_KREDITKARTE";
        regData.date = paymentData.getValidUntil();
        Dialog dialog = ProgressDialogs.showWorkingDialog(getActivity());
        RegisterResultTask task = new RegisterResultTask(getActivity(), this, regData, dialog);
        task.execute();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == expiryEdit && hasFocus) {
            // The chosen date returns through onDateSelected, which writes the field text.
            DateDialogs.showDateDialog(getActivity(), 1, this);
        }
    }

    @Override
    public void onDateSelected(Calendar calendar) {
        // validateExpiry parses this text later, so the formatter's output passes only if it has 5
        // or 7 characters with a slash at index 2.
        expiryEdit.setText(DateUtil.formatMonthYear(calendar));
        expiryCalendar = calendar;
    }

    @Override
    public void onAuthorizationCompleted(String md, String paRes, String acsUrl) {
        AppLog.error(TAG, "onAuthorizationCompleted");
        AppLog.error(TAG, acsUrl);
        // Only completed authorizations continue the flow; progress and page-loading errors below
        // are just logged.
        submitThreeDs(md, paRes, acsUrl);
    }

    @Override
    public void onAuthorizationWebPageLoadingProgressChanged(int progress) {
        AppLog.error(TAG, "onAuthorizationWebPageLoadingProgressChanged");
    }

    @Override
    public void onAuthorizationWebPageLoadingError(int errorCode, String description, String failingUrl) {
        AppLog.error(TAG, "onAuthorizationWebPageLoadingError");
    }

    /**
     * Form-encodes MD and PaRes as UTF-8 into a buffer and hands the ACS URL and body to
     * ThreeDsRunnable. If encoding throws, the buffer holds whatever was written, and that text is
     * still sent.
     */
    private void submitThreeDs(String md, String paRes, String acsUrl) {
        AppLog.error(TAG, "### validate");

        List<NameValuePair> nameValuePairs = new LinkedList<>();
        nameValuePairs.add(new BasicNameValuePair("MD", md));
        nameValuePairs.add(new BasicNameValuePair("PaRes", paRes));

        HttpEntity entity;
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        try {
            entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            entity.writeTo(outstream);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // URL-encoded form data is plain ASCII, so the default-charset toString yields the same
        // text.
        String postData = outstream.toString();

        AppLog.error(TAG, "### call V3dsTask do request...: " + acsUrl);

        // runOnUiThread is used because ThreeDsAuthTask, an AsyncTask, has to be created and
        // executed on the UI thread.
        getActivity().runOnUiThread(new ThreeDsRunnable(this, acsUrl, postData));
    }
}
