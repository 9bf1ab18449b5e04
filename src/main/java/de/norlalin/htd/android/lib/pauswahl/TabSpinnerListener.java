/*
 * Moves the carousel's pager to the position chosen in its spinner; when nothing is selected the
 * pager stays where it is.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.view.View;
import android.widget.AdapterView;

class TabSpinnerListener implements AdapterView.OnItemSelectedListener {

	final ValidityRegionCarouselFragment owner;

	TabSpinnerListener(ValidityRegionCarouselFragment fragment) {
		owner = fragment;
	}

	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		owner.pager.setCurrentItem(position);
	}

	public void onNothingSelected(AdapterView parent) {
		// Do nothing.
	}
}
