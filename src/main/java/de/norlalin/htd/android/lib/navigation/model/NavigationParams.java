/*
 * Groups what navigation needs: the hosting FragmentActivity, a NavigationCallback, an ads
 * Callback and a container id. Values are copied once from NavigationParamsBuilder, whose
 * package-private fields the constructor reads, and they never change afterwards. Unset references
 * are null and an unset containerId is 0.
 */
package de.norlalin.htd.android.lib.navigation.model;

import android.support.v4.app.FragmentActivity;

import de.norlalin.htd.android.lib.ui.view.navigation.NavigationCallback;
import de.norlalin.htd.android.lib.util.Callback;

public final class NavigationParams {

    private final FragmentActivity activity;
    private final NavigationCallback navigationView;
    private final Callback ads;
    private final int containerId;

    NavigationParams(NavigationParamsBuilder builder) {
        this.activity = builder.activity;
        this.navigationView = builder.navigationView;
        this.ads = builder.ads;
        this.containerId = builder.containerId;
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public NavigationCallback getNavigationView() {
        return navigationView;
    }

    public Callback getAds() {
        return ads;
    }

    public int getContainerId() {
        return containerId;
    }

}
