/*
 * Keeps the carousel's spinner on the same position as its pager by selecting the spinner entry
 * whenever a page is selected; scroll callbacks are ignored.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.support.v4.view.ViewPager;

class PagePageChangeListener implements ViewPager.OnPageChangeListener {

	final ValidityRegionCarouselFragment owner;

	PagePageChangeListener(ValidityRegionCarouselFragment fragment) {
		owner = fragment;
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Do nothing
	}

	public void onPageSelected(int position) {
		owner.spinner.setSelection(position);
	}

	public void onPageScrollStateChanged(int state) {
		// Do nothing
	}
}
