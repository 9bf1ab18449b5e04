/*
 * Opens the info dialog that explains the control medium types when the help button is clicked.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

import de.norlalin.htd.android.lib.dialog.InfoDialogs;

class HelpClickListener implements View.OnClickListener {

	final ChangeUserKmFragment FRAGMENT;
	
	HelpClickListener(ChangeUserKmFragment fragment) {
		FRAGMENT = fragment;
	}
	
	@Override
	public void onClick(View view) {
		InfoDialogs.showMediumTypesInfo(FRAGMENT.getContext());
	}
}
