/*
 * Feedback target that FingerprintDialogs calls on success and on errors, help messages or failed
 * matches.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

public interface FingerprintInputCallback
{
	void showSuccess();

	void showError(CharSequence error);
}
