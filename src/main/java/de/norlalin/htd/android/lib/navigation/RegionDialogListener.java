/*
 * Listener for the no-region dialog; confirming it navigates to region selection, the only target
 * navigateToWithArgs lets through while no tariffs exist and the container id is 0.
 */
package de.norlalin.htd.android.lib.navigation;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class RegionDialogListener extends DefaultDialogListener {
    final NavigationManager navigationManager;

    RegionDialogListener(NavigationManager manager) {
        super();
        navigationManager = manager;
    }

    @Override
    public void onPositiveClick() {
        navigationManager.navigateTo(R.id.btn_Regionen);
    }
}
