/*
 * Declares navigation operations that show screens by id or show fragments directly, with variants
 * for back stack handling and a call that clears the back stack.
 */
package de.norlalin.htd.android.lib.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public interface Navigator {

    void showScreen(int screenId, Bundle bundle);

    void showFragment(Fragment fragment);

    void showFragment(Fragment fragment, int note);

    void showFragmentWithBackStack(Fragment fragment, boolean flag);

    void switchToFragment(Fragment fragment);

    void navigate(int screenId);

    void cleanupBackstack(String simpleName);

    /**
     * Called with a screen id: navigates to that screen.
     */
    void setBackStackMode(int screenId);

}
