/*
 * Callbacks from FingerprintDialogs to its host: close after a successful scan, or move on after
 * an authentication error.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

public interface FingerprintDialogListener
{
	void onDismissRequested();

	void onRetryRequested();
}
