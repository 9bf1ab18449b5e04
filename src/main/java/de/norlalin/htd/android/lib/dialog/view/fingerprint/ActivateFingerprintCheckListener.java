/*
 * Keeps the PIN field of an ActivateFingerprintView in step with its fingerprint switch: on every
 * switch change, the PIN view is shown only if the view requires a PIN and the switch is on.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.view.View;
import android.widget.CompoundButton;

class ActivateFingerprintCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final ActivateFingerprintView view;

	ActivateFingerprintCheckListener(ActivateFingerprintView view)
	{
		this.view = view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		view.pinView.setVisibility(view.pinRequired && isChecked ? View.VISIBLE : View.GONE);
	}
}
