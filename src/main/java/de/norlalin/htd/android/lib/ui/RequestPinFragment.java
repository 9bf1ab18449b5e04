/*
 * Shows the PIN request form: a mobile number field, a terms checkbox and, when a tariff
 * conditions URL exists, a second tariff checkbox. The submit button stays disabled until
 * isFormValid holds, and text changes and both checkboxes re-evaluate it. The click goes to
 * RequestPinClickListener, and the server reply comes back through onDataAvailable. There the
 * result code of the PIN request leads either to the login screen or to an error dialog. The two
 * link texts open the terms and tariff URLs in a browser.
 */
package de.norlalin.htd.android.lib.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundleBuilder;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

public class RequestPinFragment extends BaseFragment implements View.OnClickListener, DataListener {

    /**
     * Prefill for the number field, taken from the mobile_number argument; stays null when absent.
     */
    private String mobileNumber;

    EditText mobileInput;

    Button submitButton;

    private CheckBox termsCheck;

    private CheckBox tariffCheck;

    private LinearLayout tariffContainer;

    /**
     * Optional listener; every call site checks it for null first.
     */
    private RequestPinCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("mobile_number")) {
            mobileNumber = args.getString("mobile_number");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        updateHeader(getString(R.string.request_pin));
        final View view = inflater.inflate(R.layout.htd_frag_request_pin, container, false);

        mobileInput = (EditText) view.findViewById(R.id.htd_frag_request_pin_telefonnummer);

        // Set before the watcher is attached, so prefilling does not run isFormValid, which would
        // touch submitButton while it is still unassigned.
        if (mobileNumber != null) {
            mobileInput.setText(mobileNumber);
        }

        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                submitButton.setEnabled(isFormValid());
            }
        });

        termsCheck = (CheckBox) view.findViewById(R.id.htd_frag_request_pin_accept_terms);
        tariffCheck = (CheckBox) view.findViewById(R.id.htd_frag_request_pin_accept_tariff);

        // Hidden unless a tariff URL exists; its visibility decides which checkboxes isFormValid
        // requires.
        tariffContainer = (LinearLayout) view.findViewById(R.id.vrr_check_container);

        // One listener instance serves both checkboxes, since each change just re-runs the same
        // validation.
        CompoundButton.OnCheckedChangeListener termsListener = new TermsCheckListener(this);
        termsCheck.setOnCheckedChangeListener(termsListener);
        tariffCheck.setOnCheckedChangeListener(termsListener);

        submitButton = (Button) view.findViewById(R.id.htd_frag_request_pin_btn);
        // Starts disabled even if the number was prefilled, because no checkbox is checked yet.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new RequestPinClickListener(this));

        TextView link = (TextView) view.findViewById(R.id.htd_frag_request_pin_terms_text);
        TextView tariffLink = (TextView) view.findViewById(R.id.htd_frag_request_pin_tariff_text);

        link.setOnClickListener(this);
        // Only with a tariff URL does the tariff link react and the tariff checkbox become
        // required.
        if (StringUtils.isNotEmpty(getUrlTarifbestimmung())) {
            tariffLink.setOnClickListener(this);
            tariffContainer.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public String getTAG() {
        return "RequestPin";
    }

    /**
     * Check if the required checkboxes are checked and the phone number field has a text
     * @return whether the form data complies with the requirements
     */
    final boolean isFormValid() {
        // Example: with the tariff container visible, terms checked, tariff unchecked and a number
        // typed, the result is false; with the container hidden the same state gives true.
        return tariffContainer.getVisibility() == View.VISIBLE
                ? termsCheck.isChecked() && tariffCheck.isChecked() && !TextUtils.isEmpty(mobileInput.getText())
                : termsCheck.isChecked() && !TextUtils.isEmpty(mobileInput.getText());
    }

    @Override
    public void onDataAvailable(String processName) {
       // Replies for other processes are ignored.
       if (processName.equals("web.RequestPINProcess")) {

           // Reports what the field holds now, which may differ from what was sent if it was
           // edited during the request.
           String number = mobileInput.getText().toString();

           if (callback != null)
               callback.onMobileSubmitted(number);

           String result = ProcessDataHandler.getPinRequestId();

           LoginFragment previewFragment = null;

           // -1 means no error dialog; PIN_SENT and unknown result codes leave it there.
           int messageResId = -1;

           // The result code must not be null, since a String switch dereferences it.
           switch (result) {
               case "PIN_SENT":

                   if (this.callback != null)
                       callback.onPinSent();

                   // Pops the top back stack entry before the login screen is shown.
                   FragmentManager fm = getActivity().getSupportFragmentManager();
                   fm.popBackStack();

                   // The login screen gets the number and a message asking the user to log in with
                   // the PIN.
                   previewFragment = LoginFragment.newInstance(new LoginBundleBuilder().withMsg(getString(R.string.msg_login_with_pin))
                           .withTel(number)
                           .withNavTo("back")
                           .build());

                   break;
               case "INVALID_MOBILE_NUMBER":
                   messageResId = R.string.pin_code_invalid_number;
                   break;
               case "USER_REGISTERED_NON_MNO":
                   messageResId = R.string.mno_user_has_different_method;
                   break;
               case "SYSTEM_ERROR":
                   messageResId = R.string.htapi_err_technical;
                   break;
               case "SMS_LIMIT":
                   messageResId = R.string.sms_limit_error;
                   break;
               // SMS_NOT_SEND shows the same message as SMS_LIMIT.
               case "SMS_NOT_SEND":
                   messageResId = R.string.sms_limit_error;
                   break;
               case "UNSUPPORTED_MNO_BILLING_ORGANIZATION":
                   messageResId = R.string.pin_code_wrong_tariff;
                   break;
           }

           if (messageResId != -1) {
               // The process name serves as the dialog title.
               ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity())
                       .setTitle(processName)
                       .setMessage(getString(messageResId)).build());
           }

           // Set only in the PIN_SENT case, so on errors the user stays on this screen.
           if (previewFragment != null)
               switch2Next(previewFragment);
       }
    }

    @Override
    public void onClick(View v) {
        // The terms link always opens; the tariff link opens only with a non-empty URL, otherwise
        // a toast is shown.
        if (v.getId() == R.id.htd_frag_request_pin_terms_text) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getAGBUrl())));
        } else if (v.getId() == R.id.htd_frag_request_pin_tariff_text) {
            if (!TextUtils.isEmpty(getUrlTarifbestimmung())) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getUrlTarifbestimmung())));
            } else {
                Toast.makeText(getContext(), "No Tariff conditions url", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
