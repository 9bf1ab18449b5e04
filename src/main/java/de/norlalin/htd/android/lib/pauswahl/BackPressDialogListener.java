/*
 * Dialog listener whose positive button sends the carousel fragment's activity back, as a press of
 * the back button would, and does nothing once the fragment has no activity.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class BackPressDialogListener extends DefaultDialogListener {
    private final SelectErmittelnCarouselFragment owner;


    BackPressDialogListener(SelectErmittelnCarouselFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPositiveClick() {
        if(owner.getActivity()!= null) {
            owner.getActivity().onBackPressed();
        }
    }
}
