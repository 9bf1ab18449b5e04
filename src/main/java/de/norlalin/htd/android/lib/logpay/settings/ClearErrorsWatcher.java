/*
 * Hides all of the fragment's error views whenever the medium number text changes.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.ui.textwatcher.TextWatcherAdapter;

class ClearErrorsWatcher extends TextWatcherAdapter {

	final ChangeUserKmFragment FRAGMENT;
	
	ClearErrorsWatcher(ChangeUserKmFragment fragment) {
		FRAGMENT = fragment;
	}

	@Override
	public void onTextChanged(CharSequence s, int i, int i1, int i2) {
		FRAGMENT.clearErrors();
	}
}
