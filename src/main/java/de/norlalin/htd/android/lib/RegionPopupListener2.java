/*
 * Passes a choice from the region long-press popup back to the region selection fragment. Only the
 * chosen item's title is forwarded, because handleMenuAction compares it with the menu strings;
 * the popup id is not used.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.ui.view.listpopup.PopupSelectListener;

class RegionPopupListener2 implements PopupSelectListener
{
    /**
     * The region selection fragment.
     */
    final RegionSelectionFragment regionFragment;

    RegionPopupListener2(RegionSelectionFragment setFragment)
    {
        regionFragment = setFragment;
    }

    /*
     * (non-Javadoc)
     * @see
     * de.norlalin.htd.android.lib.ui.view.listpopup.PopupSelectListener#onItemSelected
     * (java.lang.String, java.lang.String)
     */
    @Override
    public void onItemSelected(final String aChoosenPopupId,
            final String aChoosenPopupTitle)
    {
        regionFragment.handleMenuAction(aChoosenPopupTitle);
    }
}
