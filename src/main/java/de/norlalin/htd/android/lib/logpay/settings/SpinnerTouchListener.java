/*
 * On a touch of the medium spinner, removes the user's stored medium that was appended because the
 * config did not offer it, then rebuilds the spinner from the shortened lists.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.MotionEvent;
import android.view.View;

class SpinnerTouchListener implements View.OnTouchListener {

	final ChangeUserKmFragment FRAGMENT;
	
	SpinnerTouchListener(ChangeUserKmFragment fragment) {
		FRAGMENT = fragment;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (FRAGMENT.addedMedium) {
			// Remove the newly added element
			FRAGMENT.mediumKeys.remove(FRAGMENT.mediumKeys.size() - 1);
			FRAGMENT.mediumLabels.remove(FRAGMENT.mediumLabels.size() - 1);
			FRAGMENT.addedMedium = false;
			FRAGMENT.initSpinner(
					FRAGMENT.mediumSpinner,
					"",
					(String[]) FRAGMENT.mediumKeys
							.toArray(new String[FRAGMENT.mediumKeys
									.size()]),
					(String[]) FRAGMENT.mediumLabels
							.toArray(new String[FRAGMENT.mediumLabels
									.size()]),
					true);
		}
		// Returning false lets the spinner handle the touch normally and open its list.
		return false;
	}
}
