/*
 * Navigation callback contract: reset, and select a menu item by its resource id.
 */
package de.norlalin.htd.android.lib.ui.view.navigation;

import android.support.annotation.IdRes;

public interface NavigationCallback {
    void onReset();

    void selectMenuItem(@IdRes int itemId);
}
