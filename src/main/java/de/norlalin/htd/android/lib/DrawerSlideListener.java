/*
 * Drawer listener that calls the activity's onUpdate on every slide callback. The drawer view and
 * slide offset passed in are ignored.
 */
package de.norlalin.htd.android.lib;

import android.support.annotation.NonNull;
import android.view.View;

import de.norlalin.htd.android.lib.ui.listener.DrawerStateListener;

class DrawerSlideListener extends DrawerStateListener {

    final HTDActivity activity;

    DrawerSlideListener(final HTDActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerSlide(@NonNull final View drawerView, final float slideOffset) {
        this.activity.onUpdate();
    }
}
