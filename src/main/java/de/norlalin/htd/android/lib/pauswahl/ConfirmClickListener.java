/*
 * Click listener that forwards a tap on the confirm button to the owning carousel fragment's
 * confirmSelection, which applies the route on the visible page.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    private final SelectErmittelnCarouselFragment owner;


    ConfirmClickListener(SelectErmittelnCarouselFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.confirmSelection();
    }
}
