/*
 * Closes the FingerprintConfirmFragment from its cancel button; dismissing this way does not call
 * the result callback.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.view.View;

class FingerprintCancelClickListener implements View.OnClickListener
{
	final FingerprintConfirmFragment fragment;

	FingerprintCancelClickListener(FingerprintConfirmFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		fragment.dismiss();
	}
}
