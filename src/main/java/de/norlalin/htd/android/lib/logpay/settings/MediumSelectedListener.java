/*
 * Passes the spinner's selected key to the fragment, which shows the number, validity and help
 * fields that suit that medium.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;
import android.widget.AdapterView;

class MediumSelectedListener implements AdapterView.OnItemSelectedListener {

	final ChangeUserKmFragment FRAGMENT;
	
	MediumSelectedListener(ChangeUserKmFragment fragment) {
		FRAGMENT = fragment;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i,
			long l) {
		// The position indexes mediumKeys, so selections are ignored until the lists have been
		// filled.
		if (FRAGMENT.mediumKeys != null
				&& FRAGMENT.mediumKeys.size() > 0) {
			String medium = (String) FRAGMENT.mediumKeys.get(i);
			ChangeUserKmFragment.selectMedium(FRAGMENT, medium);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

}
