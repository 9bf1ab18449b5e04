/*
 * Opens the validity date dialog when the validity field is clicked.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

class ValidityClickListener implements View.OnClickListener {

	final ChangeUserKmFragment FRAGMENT;
	
	ValidityClickListener(ChangeUserKmFragment fragment) {
		FRAGMENT = fragment;
	}
	
	@Override
	public void onClick(View view) {
		FRAGMENT.updateMediumFields();
	}
}
