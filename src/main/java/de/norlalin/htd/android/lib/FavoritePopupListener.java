/*
 * Forwards a popup choice's value to FavoritesFragment.onPopupAction together with the type of
 * fragment.selectedItem, which must therefore be set before the popup opens.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.ui.view.listpopup.PopupSelectListener;

class FavoritePopupListener implements PopupSelectListener {
    final FavoritesFragment fragment;

    FavoritePopupListener(FavoritesFragment pauswahlListFragment) {
        this.fragment = pauswahlListFragment;
    }

    @Override
    public void onItemSelected(String label, String value) {
        fragment.onPopupAction(value, fragment.selectedItem.getType());
    }
}
