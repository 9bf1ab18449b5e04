/*
 * Login screen taking a mobile number and a numeric PIN. LoginTextWatcher enables the login button
 * once both inputs are long enough. A button click or Enter in the PIN field runs login(), which
 * stores the number as config item "uid" and launches the unlock request with the PIN as session.
 * The reply arrives in onDataAvailable. On an error message the uid is cleared and an error dialog
 * is shown. On success the PIN is stored and navigation follows the navTo argument through
 * handleResult, either directly or after the fingerprint dialog via PinConfirmListener.
 * loginArguments is set in onCreate and is read by onViewCreated.
 */
package de.norlalin.htd.android.lib.login;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.FingerprintDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.logpay.payment.CcDirectPaymentFragment;
import de.norlalin.htd.android.lib.logpay.payment.paypal.PayPalWaitAndBuyFragment;
import de.norlalin.htd.android.lib.messages.PushManager;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle;
import de.norlalin.htd.android.lib.navigation.model.NavigationInfo;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintAvailability;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.system.UpdateListener;
import de.norlalin.htd.android.lib.ui.textwatcher.TextWatcherAdapter;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.LogPayStatus;
import de.norlalin.htd.android.lib.util.NumberUtil;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * Screen to login the application with user pin and mobile number.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener, DataListener {

    private CheckBox savePinCheckBox;
    private LoginBundle loginArguments;
    private String mobileNumber;

    public static LoginFragment newInstance(LoginBundle loginBundle) {
        LoginFragment fragment = new LoginFragment();
        // The arguments are read back into loginArguments in onCreate.
        fragment.setArguments(LoginBundle.toBundle(loginBundle));
        return fragment;
    }

    /** Mobile phone number edit field */
    EditText mobileInput = null;

    /** PIN editfield */
    TextView pinInput = null;

    /** Trigger opening registration screen */
    private Button registerButton = null;

    /** Start NW requests to check user data and pin */
    private Button loginButton = null;

    /** Link to the PIN forgotten screen */
    private TextView forgotPinLink;

    /** Used to detect changes in user input and enables login button. This text watcher is only used here! */
    private final TextWatcherAdapter textWatcher = new LoginTextWatcher(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before onViewCreated, which reads the register flag, navTo, msg and tel
        // from it.
        this.loginArguments = LoginBundle.fromBundle(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.screen_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Mobile number edit field
        mobileInput = (EditText) view.findViewById(R.id.inputMob);
        // Both fields get this key listener, so onKey can treat Enter differently per field.
        mobileInput.setOnKeyListener(this);
        mobileInput.addTextChangedListener(textWatcher);

        // PIN editfield
        savePinCheckBox = (CheckBox) view.findViewById(R.id.htd_frag_loginregister_savepin);
        pinInput = (TextView) view.findViewById(R.id.inputPin);
        // Digits-only keyboard, with masked display of the typed PIN.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setTransformationMethod(new PasswordTransformationMethod());
        pinInput.setOnKeyListener(this);
        pinInput.addTextChangedListener(textWatcher);

        // Link to the PIN forgotten screen
        forgotPinLink = (TextView) view.findViewById(R.id.btn_pin_forgotten);
        forgotPinLink.setOnClickListener(this);

        // Trigger opening registration screen
        registerButton = (Button) view.findViewById(R.id.btn_to_reg);
        registerButton.setVisibility(loginArguments.getNeedShowRegButton() ? View.VISIBLE : View.GONE);
        registerButton.setOnClickListener(this);

        View detectMobileNumber = view.findViewById(R.id.icon_detect);
        detectMobileNumber.setOnClickListener(this);

        // Start NW requests to check user data and pin
        loginButton = (Button) view.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        // The button stays disabled until the text watcher sees enough input.
        setLoginButtonEnabled(false);

        // The label is btn_login when navTo is empty or "home". Any other value, for example
        // "abo", shows the go-on text.
        boolean navToHome = true;
        String navTo = loginArguments.getNavTo();
        if (!StringUtils.isEmpty(navTo)) {
            navToHome = "home".equals(navTo);
        }

        loginButton.setText(navToHome ? R.string.btn_login : R.string.polish_command_goOn);

        // Check, if an additional message is added and show the additional text view if needed.
        if (loginArguments.getMsg() != null)  {
            TextView loginExplText = (TextView) view.findViewById(R.id.login_expl_ext);
            loginExplText.setText(loginArguments.getMsg());
            loginExplText.setVisibility(View.VISIBLE);
        }

        // The watcher is already attached, so this prefill also re-evaluates the button state.
        if (StringUtils.isNotEmpty(loginArguments.getTel())) {
            mobileInput.setText(loginArguments.getTel());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.btn_login));
    }

    @Override
    public boolean onKey(final View view, final int i, final KeyEvent event) {
        boolean ret = true;
        // Only Enter on key release is consumed. Every other event returns false so normal typing
        // goes on. In the mobile field Enter moves focus to the PIN. In the PIN field it logs in
        // only when the button is clickable, that is when the watcher thresholds are met.
        if (event.getAction() == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_ENTER) {
            if (view == mobileInput)
                pinInput.requestFocus();
            else if (view == pinInput && loginButton.isClickable()) {
                // Applied to the mobile field before login() reads its text.
                NumberUtil.unifyNumberInput(mobileInput);
                login();
            }
        } else
            ret = false;
        return ret;
    }

    @Override
    public void onClick(View v) {
        Navigator navigationHandler = getNavigationHandler();
        // Clicks are ignored when no navigation handler is available.
        if (navigationHandler != null) {
            if (v.getId() == registerButton.getId()) {
                // Passes this fragment's own arguments on to the registration screen.
                navigationHandler.showScreen(880, getArguments());
            } else if (v.getId() == loginButton.getId()) {
                NumberUtil.unifyNumberInput(mobileInput);
                login();
            } else if (v.getId() == forgotPinLink.getId()) {
                navigationHandler.setBackStackMode(R.string.title_PIN_vergessen);
            } else if (v.getId() == R.id.icon_detect) {
                String mobileNumber = detectMobileNumber();
                // Only a non-empty detected number replaces the field content.
                if (StringUtils.isNotEmpty(mobileNumber))
                    mobileInput.setText(mobileNumber);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 2 is handled. On grant the field is set from detectMobileNumber
        // without an emptiness check.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mobileInput.setText(detectMobileNumber());
            }
        }
    }

    @Override
    public void onDataAvailable(final String result) {
        String navTo = loginArguments.getNavTo();
        String errorMessage = ProcessDataHandler.consumeErrorMessage();
        // A non-empty consumed error message marks the login as failed. Consuming it means a later
        // reply will not see the same message.
        if (errorMessage.length() != 0) {
            // Undoes the uid that login() stored before the request.
            DbHandler.getInstance(getActivity())
                    .setConfigItem("uid", "");

            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle(result)
                    .setMessage(errorMessage)
                    .build());
        } else {
            // Store the pin on SharedPrefs only if the checkbox is active.
            if (savePinCheckBox.isChecked()) {
                SharedPreferences.Editor editor = GlobalSettings.getPrefs().edit();
                editor.putString("STORED_PIN", pinInput.getText().toString());
                // apply() writes the preferences asynchronously.
                editor.apply();
            }

            // Store the validated PIN for the mobile number
            PinStorage.savePin(mobileInput.getText().toString(), pinInput.getText().toString());

            /* delete authorizations if already logged in */
            if (isLoggedIn()) {
                // Existing Berechtigungen are removed before navigating on.
                DbHandler.getInstance(getActivity()).deleteAllBerechtigungen();
            }

            /* Offer fingerprint activation if available, otherwise navigate directly */
            if (FingerprintAvailability.isAvailable(getActivity())) {
                // With a fingerprint sensor, navigation waits for the dialog's positive button.
                // Without one, it happens immediately.
                FingerprintDialogs.showFingerprintActivationWithListener(getActivity(), pinInput.getText().toString(), new PinConfirmListener(this, navTo));
            } else {
                handleResult(navTo);
            }

            // Topics are subscribed on every successful login, whether or not the fingerprint
            // dialog is confirmed.
            PushManager.getInstance().subscribeTopics();

            // Uses the number captured in login(), which is cleared just below.
            AnalyticsEvents.sendLoginEvent(result, errorMessage, mobileNumber);
        }

        // Cleared after both success and failure.
        mobileNumber = "";
        AppLog.debug("Login", "onDataAvailable()");
    }

    /**
     * Handles navigation regarding the specified outcome.
     *
     * @param outcome defines the navigation decision
     */
    void handleResult(final String outcome) {
        Navigator navigationHandler = getNavigationHandler();
        SystemListener backButtonHandler = getBackButtonHandler();

        // Outcomes not listed here do nothing.
        switch (outcome) {
            case "byname":
                goBack();
                break;
            case "abo":
                // The login fragment is popped first, so going back from the abo screen does not
                // return to it.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // remove LoginFragment
                fragmentManager.popBackStack();

                AboFragment aboFragment = new AboFragment();
                Bundle aboFragmentArgs = new Bundle();
                aboFragmentArgs.putBoolean("check_abo_feature", true);
                aboFragment.setArguments(aboFragmentArgs);
                switch2Next(aboFragment);
                break;
            case "ccd":
                // Leaves the current screen before opening direct payment. The payment screen gets
                // the entered PIN plus currency, price and ticket from the ccd navigation info,
                // when present.
                if (backButtonHandler != null) {
                    backButtonHandler.onBackPressed();
                }

                CcDirectPaymentFragment directPaymentFragment = new CcDirectPaymentFragment();
                Bundle requestBundle = new Bundle();
                requestBundle.putString("pin", pinInput.getText().toString());

                if (loginArguments != null) {
                    NavigationInfo navInfo = loginArguments.getCcd();
                    if (navInfo != null) {
                        requestBundle.putString("currency", navInfo.getHeadline());
                        requestBundle.putString("price", navInfo.getSubline());
                        requestBundle.putString("ticket", navInfo.getCode());
                    }
                }
                directPaymentFragment.setArguments(requestBundle);
                switch2Next(directPaymentFragment);
                break;
            case "waitscreen":
                // Unlike "ccd", this path does not press back first and passes no ticket or PIN.
                Bundle requestBundleWaitScreen = new Bundle();

                if (loginArguments != null) {
                    NavigationInfo navInfo = loginArguments.getCcd();
                    if (navInfo != null) {
                        requestBundleWaitScreen.putString("currency", navInfo.getHeadline());
                        requestBundleWaitScreen.putString("price", navInfo.getSubline());
                    }
                }
                PayPalWaitAndBuyFragment paypalFragment = new PayPalWaitAndBuyFragment();
                paypalFragment.setArguments(requestBundleWaitScreen);
                switch2Next(paypalFragment);
                break;
            case "back":
                if (backButtonHandler != null) {
                    backButtonHandler.onBackPressed();
                }
                break;
            case "home":
                // Clears the process data before switching the back stack to the home button.
                ProcessDataHandler.reset();

                if (navigationHandler != null) {
                    navigationHandler.setBackStackMode(R.id.btn_Home);
                }
                break;
             default:
                 break;
        }
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tells the keypad handler on stop, when one is available.
        UpdateListener keypadVisibilityHandler = getKeypadVisibilityHandler();
        if (keypadVisibilityHandler != null) {
            keypadVisibilityHandler.onUpdate();
        }
    }

    @Override
    public String getTAG() {
        return "Login";
    }

    /**
     * Gets user data and pin and starts the network request to unlock the user.
     */
    private void login() {
        // Kept in a field for the analytics event sent in onDataAvailable.
        mobileNumber = mobileInput.getText().toString();

        String pin = pinInput.getText().toString();

        /* Set current LogPay status to "unknown" (before processing) */
        ProcessDataHandler.setLogpayState(LogPayStatus.UNKNOWN);

        /* clear cache */
        LogPayManager.getInstance().clearCache();

        final DbHandler handler = DbHandler.getInstance(getActivity());
        // Set before the request and cleared again in onDataAvailable if the unlock fails.
        handler.setConfigItem("uid", mobileNumber);

        /*
         * start the unlock request
         */
        NetworkTaskLauncher.launch(new RequestBuilder()
                .withNetworkCallback(this)
                .withProcess("generic.FreischaltenProzess")
                .withAction("nutzerFreischalten")
                .withSession(pin)
                .disableRetry()
                .withIdlingResource(getIdlingHandler())
                .build());
    }

    /**
     * Replays the decision made when a user switched to the current login fragment. Useful when a user made an initiative and only
     * login/signup to proceed with it.
     */
    private void goBack() {
        String startPoint = loginArguments.getStartPoint();
        FragmentActivity currentActivity = getActivity();
        if (currentActivity != null) {
            // With no start point, this behaves like pressing back.
            if (StringUtils.isEmpty(startPoint)) {
                SystemListener backButtonHandler = getBackButtonHandler();

                if (backButtonHandler != null) {
                    backButtonHandler.onBackPressed();
                }
            } else {
                // Flags 0 pops down to the back-stack entry named startPoint and keeps that entry.
                currentActivity.getSupportFragmentManager().popBackStack(startPoint, 0);
            }
        }
    }

    /**
     * Changes the appearance and the onClickListener of the login button in status enabled/disabled.
     * @param enabled true if we want to enable the login button, false otherwise
     */
    void setLoginButtonEnabled(final boolean enabled) {
        // A disabled button is half transparent, has no listener and is not clickable. onKey
        // checks the clickable state before logging in.
        loginButton.setAlpha(enabled ? 1.0f : 0.5f);
        loginButton.setOnClickListener(enabled ? this : null);
        loginButton.setClickable(enabled);
    }
}
