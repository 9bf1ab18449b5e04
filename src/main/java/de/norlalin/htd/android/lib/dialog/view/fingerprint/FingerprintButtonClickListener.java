/*
 * Handles the fragment's second button, whose meaning follows the fragment state: in state 0 it
 * switches to PIN entry, and in any other state it submits the PIN.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.view.View;

class FingerprintButtonClickListener implements View.OnClickListener
{
	final FingerprintConfirmFragment fragment;

	FingerprintButtonClickListener(FingerprintConfirmFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		if (fragment.state == 0)
		{
			fragment.showPinFallback();
		}
		else
		{
			fragment.confirmPin();
		}
	}
}
