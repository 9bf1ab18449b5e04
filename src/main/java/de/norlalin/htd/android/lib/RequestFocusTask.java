/*
 * Runnable that moves focus to the given view, but only while the fragment is still added to its
 * activity.
 */
package de.norlalin.htd.android.lib;

import android.view.View;

class RequestFocusTask implements Runnable {final ChangePersonalDataFragment fragment;final View view;RequestFocusTask(ChangePersonalDataFragment fragment, View view) {
    this.fragment = fragment;
    this.view = view;
}@Override
public void run() {
    if (fragment.isAdded()) {
        view.requestFocus();
    }
}
}
