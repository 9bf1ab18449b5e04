/*
 * Builds NavigationParams by storing each with-method argument in a package-private field and
 * returning the same builder, so a later call for the same field overwrites the earlier one. build
 * performs no check, and missing values reach NavigationParams as null or 0.
 */
package de.norlalin.htd.android.lib.navigation.model;

import android.support.v4.app.FragmentActivity;

import de.norlalin.htd.android.lib.ui.view.navigation.NavigationCallback;
import de.norlalin.htd.android.lib.util.Callback;

/**
 * Builder for {@link NavigationParams}. The input data can be added independently of each other.
 */
public final class NavigationParamsBuilder {

    FragmentActivity activity;
    NavigationCallback navigationView;
    Callback ads;
    int containerId;

    public NavigationParamsBuilder withActivity(FragmentActivity activity) {
        this.activity = activity;
        return this;
    }

    public NavigationParamsBuilder withNavigationView(NavigationCallback navigationView) {
        this.navigationView = navigationView;
        return this;
    }

    public NavigationParamsBuilder withAds(Callback ads) {
        this.ads = ads;
        return this;
    }

    public NavigationParamsBuilder withContainerId(int containerId) {
        this.containerId = containerId;
        return this;
    }

    public NavigationParams build() {
        return new NavigationParams(this);
    }

}
