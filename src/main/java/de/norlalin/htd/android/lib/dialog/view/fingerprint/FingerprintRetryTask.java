/*
 * Posted by FingerprintDialogs 1600 ms after an authentication error; when run, it asks the
 * listener to retry.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

class FingerprintRetryTask implements Runnable
{
	final FingerprintDialogs authenticator;

	FingerprintRetryTask(FingerprintDialogs authenticator)
	{
		this.authenticator = authenticator;
	}

	@Override
	public void run()
	{
		authenticator.dialogListener.onRetryRequested();
	}
}
