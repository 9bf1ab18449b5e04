/*
 * Posted with a delay by FingerprintDialogs after a successful scan; when run, it tells the
 * authenticator's listener to dismiss.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

class FingerprintDismissTask implements Runnable
{
	final FingerprintDialogs authenticator;

	FingerprintDismissTask(FingerprintDialogs authenticator)
	{
		this.authenticator = authenticator;
	}

	@Override
	public void run()
	{
		authenticator.dialogListener.onDismissRequested();
	}
}
