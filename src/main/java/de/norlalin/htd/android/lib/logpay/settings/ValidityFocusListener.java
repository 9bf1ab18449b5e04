/*
 * Opens the validity date dialog when the validity field gains focus.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

class ValidityFocusListener implements View.OnFocusChangeListener {

	final ChangeUserKmFragment FRAGMENT;
	
	ValidityFocusListener(ChangeUserKmFragment fragment) {
		FRAGMENT = fragment;
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			FRAGMENT.updateMediumFields();
		}
	}
}
