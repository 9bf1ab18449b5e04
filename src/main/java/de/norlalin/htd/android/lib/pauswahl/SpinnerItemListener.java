/*
 * Counterpart to the page listener: choosing a spinner entry moves the fragment's view pager to
 * the same position, which works because updateUi fills spinner labels and pager pages in one
 * index order.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.view.View;
import android.widget.AdapterView;

class SpinnerItemListener implements AdapterView.OnItemSelectedListener {
    private final SelectErmittelnCarouselFragment owner;


    SpinnerItemListener(SelectErmittelnCarouselFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        owner.viewPager.setCurrentItem(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
