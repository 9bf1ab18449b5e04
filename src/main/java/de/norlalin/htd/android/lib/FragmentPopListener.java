/*
 * Dialog listener that pops the top back stack entry when the positive button is pressed. It does
 * nothing when the fragment has no FragmentManager, as when it is not attached.
 */
package de.norlalin.htd.android.lib;

import android.support.v4.app.FragmentManager;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class FragmentPopListener extends DefaultDialogListener {final ChangePersonalDataFragment fragment;FragmentPopListener(ChangePersonalDataFragment fragment) {
    this.fragment = fragment;
}@Override
public void onPositiveClick() {
    FragmentManager fragmentManager = fragment.getFragmentManager();

    if (fragmentManager != null) {
        fragmentManager.popBackStack();
    }
}

}
