/*
 * Base class that leaves only onDrawerSlide abstract and gives the opened, closed and state-change
 * callbacks empty bodies.
 */
package de.norlalin.htd.android.lib.ui.listener;

import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Drawer listener for subclasses that only follow the slide; the other drawer events are ignored.
 */
public abstract class DrawerStateListener implements DrawerLayout.DrawerListener {

    @Override
    public abstract void onDrawerSlide(@NonNull View drawerView, float slideOffset);

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
