/*
 * Runs fingerprint authentication for FingerprintConfirmFragment and passes on its outcome.
 * startListening and stopListening open and cancel one authentication through a
 * CancellationSignal. The resulting callbacks draw feedback on a FingerprintInputCallback and,
 * after short delays on the main thread, ask the FingerprintDialogListener to dismiss on success
 * or retry on error. The cancelled flag, set only by stopListening, keeps an error from that
 * cancellation from causing a retry.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.dialog.PinDialogs;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintAvailability;
import de.norlalin.htd.android.lib.util.AppContext;

public class FingerprintDialogs extends FingerprintManagerCompat.AuthenticationCallback
{
	final FingerprintDialogListener dialogListener;
	private final FingerprintManagerCompat fingerprintManager;
	private FingerprintInputCallback inputCallback;

	private boolean cancelled;

	private CancellationSignal cancellationSignal;

	/**
	 * Main-looper handler, so the delayed dismiss and retry tasks run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	// --------------------
	// === Construction ===
	// --------------------

	public static void requestAuthentication(FragmentActivity activity, StringCallback callback)
	{
		// Falls back to the PIN explanation dialog, while showFingerprintLogin falls back to plain
		// PIN entry; both hand fingerprint display to the dialog package's class of the same name.
		if (FingerprintAvailability.isAvailable(activity))
		{
			de.norlalin.htd.android.lib.dialog.FingerprintDialogs.showFingerprintLogin(activity, callback);
		}
		else
		{
			PinDialogs.showPinExplanationDialog(activity, callback);
		}
	}

	public static void showFingerprintLogin(FragmentActivity activity, StringCallback callback)
	{
		if (FingerprintAvailability.isAvailable(activity))
		{
			de.norlalin.htd.android.lib.dialog.FingerprintDialogs.showFingerprintLogin(activity, callback);
		}
		else
		{
			PinDialogs.showEnterPinDialog(activity, callback);
		}
	}

	FingerprintDialogs(FingerprintManagerCompat fingerprintManager, FingerprintInputCallback inputCallback, FingerprintDialogListener dialogListener)
	{
		this.fingerprintManager = fingerprintManager;
		this.inputCallback = inputCallback;
		this.dialogListener = dialogListener;
	}

	/**
	 * Returns whether the fingerprint device is available or not.
	 */
	@SuppressLint("MissingPermission")
	public boolean isFingerprintAvailable()
	{
		// Both checks must pass; hardware without enrolled fingerprints counts as unavailable.
		return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
	}

	/**
	 * Starts listening for fingerprint events.
	 */
	@SuppressLint("MissingPermission")
	public void startListening(FingerprintManagerCompat.CryptoObject cryptoObject)
	{
		// When unavailable, no signal is created and no authentication callbacks follow.
		if (isFingerprintAvailable())
		{
			// A fresh signal on each call, since a cancelled one stays cancelled; clearing
			// cancelled lets errors from this attempt be shown.
			cancellationSignal = new CancellationSignal();
			cancelled = false;
			fingerprintManager.authenticate(cryptoObject, 0 /* flags */, cancellationSignal, this, null);
		}
	}

	/**
	 * Stops listening for fingerprint events.
	 */
	public void stopListening()
	{
		if (cancellationSignal != null)
		{
			// The flag is set before cancel so an error reported for this cancellation is ignored;
			// nulling the signal makes a second call do nothing.
			cancelled = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}

	// ------------------------------
	// === AuthenticationCallback ===
	// ------------------------------

	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString)
	{
		// Errors after stopListening are dropped; others are shown and, 1600 ms later, the
		// listener is asked to retry, which in the fragment switches to PIN entry.
		if (!cancelled)
		{
			showMessage(errString);
			handler.postDelayed(new FingerprintRetryTask(this), 1600);
		}
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
	{
		// Help text is only shown; the authentication stays open.
		showMessage(helpString);
	}

	@Override
	public void onAuthenticationFailed()
	{
		// A finger that is not recognised only produces a message; no retry or dismiss is
		// scheduled.
		showMessage(AppContext.getContext().getString(R.string.fingerprint_not_recognized));
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
	{
		if (inputCallback != null)
		{
			inputCallback.showSuccess();
		}

		// The 1300 ms delay keeps the success state visible before FingerprintDismissTask asks the
		// listener to close.
		handler.postDelayed(new FingerprintDismissTask(this), 1300);
	}

	// ----------------------
	// === Util functions ===
	// ----------------------

	private void showMessage(CharSequence message)
	{
		if (inputCallback != null)
		{
			inputCallback.showError(message);
		}
	}
}
