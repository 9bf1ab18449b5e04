/*
 * Passes the caption of the chosen popup entry to the region fragment's handlePopupCommand, which
 * acts on it; the command label is ignored.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.ui.view.listpopup.PopupSelectListener;

class RegionPopupListener implements PopupSelectListener {

    private final RegionSelectFragment fragment;

    RegionPopupListener(RegionSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(String labelCmd, String caption) {

        fragment.handlePopupCommand(caption);
    }
}
