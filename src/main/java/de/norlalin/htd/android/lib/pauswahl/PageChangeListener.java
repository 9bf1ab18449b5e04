/*
 * Keeps the fragment's spinner in step with its view pager: selecting a page writes that position
 * into the spinner, while scroll progress and scroll-state changes are ignored.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.support.v4.view.ViewPager;

class PageChangeListener implements ViewPager.OnPageChangeListener {
    private final SelectErmittelnCarouselFragment owner;


    PageChangeListener(SelectErmittelnCarouselFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        owner.spinner.setSelection(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
