/*
 * Dialog fragment that asks for fingerprint confirmation and falls back to PIN entry. The state
 * field switches between two modes: 0 shows FingerprintInputView and listens through
 * FingerprintDialogs, while 1 shows PinDialogView and turns the second button into a confirm
 * button. FingerprintDialogs reports back through FingerprintDialogListener: success leads to a
 * null result, an error to the PIN fallback. Callers set the state, crypto object and result
 * callback before showing the fragment; listening starts in onResume and stops in onPause.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.dialog.view.pin.PinDialogView;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintKeyManager;
import de.norlalin.htd.android.lib.util.GlobalSettings;

/**
 * A class where a fragment is displayed for user authentication.
 * Depending on the fingerPrintMode it can also be used to make a user confirmation with the fingerprint device.
 */
public class FingerprintConfirmFragment extends DialogFragment implements FingerprintDialogListener
{
	private FingerprintManagerCompat.CryptoObject cryptoObject;
	private FingerprintDialogs authenticator;
	private StringCallback resultCallback = null;

	// 0: fingerprint authentication, 1: PIN input
	int state = 0;

	private Button cancelButton;
	private Button secondaryButton;

	private FingerprintInputView fingerprintView;
	private PinDialogView pinView;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps state, crypto object and callback across configuration
		// changes; not cancelable means back presses and outside touches do not close it, only the
		// buttons or a result do.
		setRetainInstance(true);
		setCancelable(false);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.FingerprintDialog);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(getString(R.string.sign_in));
		return inflater.inflate(R.layout.dialog_fingerprint_authentication, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		cancelButton = view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new FingerprintCancelClickListener(this));

		secondaryButton = view.findViewById(R.id.second_dialog_button);
		secondaryButton.setOnClickListener(new FingerprintButtonClickListener(this));

		pinView = view.findViewById(R.id.pin_input_view);
		pinView.hideStorePinBox();
		fingerprintView = view.findViewById(R.id.fingerprint_input_view);
		// The fingerprint view doubles as the input callback, so authentication feedback is drawn
		// into it.
		authenticator = new FingerprintDialogs(FingerprintManagerCompat.from(view.getContext()), fingerprintView, this);
		// Runs after all four views are bound, since it sets both buttons and both input views.
		updateButtons();

		Context context = getContext();
		if (context != null)
		{
			KeyguardManager kgm = context.getSystemService(KeyguardManager.class);
			// Without a secure lock screen, a message is put on the PIN view and the method
			// returns before the availability check, so the state stays as the caller set it.
			if (kgm != null && !kgm.isKeyguardSecure())
			{
				pinView.setPinMessage(getString(R.string.msg_fingerprint_scure_lock_hasnt_set_up));
				return;
			}
		}

		// Missing hardware or no enrolled fingerprint switches straight to PIN entry.
		if (!authenticator.isFingerprintAvailable())
		{
			showPinFallback();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Listening resumes only in fingerprint mode; after the PIN fallback, coming back to the
		// screen does not restart the sensor.
		if (state == 0)
		{
			authenticator.startListening(cryptoObject);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with onResume so the sensor is released whenever the fragment leaves the
		// foreground; stopListening does nothing if no listening was started.
		authenticator.stopListening();
	}

	@Override
	public void onDismissRequested()
	{
		// Reached after a successful fingerprint via FingerprintDismissTask; the result is null
		// because no PIN was typed.
		notifyResult(null);
		dismiss();
	}

	@Override
	public void onRetryRequested()
	{
		// Reached when FingerprintDialogs reports an authentication error, about 1600 ms after it
		// was shown.
		showPinFallback();
	}

	/**
	 * Does not refresh the views; set it before the view is created, where updateButtons reads it.
	 */
	public void setState(int state)
	{
		this.state = state;
	}

	/**
	 * Passed to authenticate on each onResume in state 0; notifyResult skips the cipher test when
	 * this or its cipher is null.
	 */
	public void setCryptoObject(FingerprintManagerCompat.CryptoObject cryptoObject)
	{
		this.cryptoObject = cryptoObject;
	}

	public void setResultCallback(StringCallback resultCallback)
	{
		this.resultCallback = resultCallback;
	}

	final void showPinFallback()
	{
		// State is set first so updateButtons draws the PIN layout; the new state also keeps
		// onResume from starting the sensor again.
		state = 1;
		updateButtons();
		authenticator.stopListening();
	}

	final void confirmPin()
	{
		// An invalid PIN leaves the dialog open, and nothing is reported from here.
		if (pinView.isPinValid(GlobalSettings.getVersionCallback()))
		{
			// Sends the typed PIN, or an empty string if the PIN view is hidden.
			notifyResult(pinView.getVisibility() == View.VISIBLE ? pinView.getPin() : "");
			dismiss();
		}
	}

	private void updateButtons()
	{
		// Values other than 0 and 1 leave all four views as they are.
		switch (state)
		{
			case 0:
				cancelButton.setText(android.R.string.cancel);
				secondaryButton.setText(R.string.lbl_use_pin);
				fingerprintView.setVisibility(View.VISIBLE);
				pinView.setVisibility(View.GONE);
				break;
			case 1:
				cancelButton.setText(android.R.string.cancel);
				secondaryButton.setText(android.R.string.ok);
				fingerprintView.setVisibility(View.GONE);
				pinView.setVisibility(View.VISIBLE);
				break;
		}
	}

	private void notifyResult(String result)
	{
		// The cipher is tested only in fingerprint mode, and only when a crypto object with a
		// cipher was set.
		if (state == 0 && cryptoObject != null
				&& cryptoObject.getCipher() != null)
		{
			FingerprintKeyManager.testCipher(cryptoObject.getCipher());
		}

		if (resultCallback != null)
		{
			// With no callback set, the result is dropped.
			resultCallback.onText(result);
		}
	}
}
