/*
 * Dialog listener that pops the fragment's back stack when the positive button is pressed, doing
 * nothing if getFragmentManager returns null.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class PopBackStackListener extends DefaultDialogListener {final ChangePersonalDataFragment fragment;PopBackStackListener(ChangePersonalDataFragment fragment) {
    this.fragment = fragment;
}@Override
public void onPositiveClick() {
    if (fragment.getFragmentManager() != null) {
        fragment.getFragmentManager().popBackStack();
    }
}

}
