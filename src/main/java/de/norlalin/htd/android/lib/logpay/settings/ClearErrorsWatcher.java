package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.ui.textwatcher.BaseTextWatcher;

/**
 * Hides all error labels as soon as the medium number is edited.
 */
class ClearErrorsWatcher extends BaseTextWatcher {

	final ChangeUserKmFragment FRAGMENT;
	
	ClearErrorsWatcher(ChangeUserKmFragment fragment) {
		FRAGMENT = fragment;
	}

	@Override
	public void onTextChanged(CharSequence s, int i, int i1, int i2) {
		FRAGMENT.clearErrors();
	}
}
