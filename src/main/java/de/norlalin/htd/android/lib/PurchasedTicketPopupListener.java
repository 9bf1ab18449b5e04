/*
 * Passes the popup's selected label on to the purchased-tickets fragment's handlePopupAction. The
 * command argument is ignored.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.ui.view.listpopup.PopupSelectListener;

class PurchasedTicketPopupListener implements PopupSelectListener {

    final PurchasedTicketsFragment fragment;

    PurchasedTicketPopupListener(final PurchasedTicketsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(final String command, final String selection) {
        this.fragment.handlePopupAction(selection);
    }
}
