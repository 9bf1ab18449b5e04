/*
 * Works the same as the confirm listener: a positive click calls exitToNavigation on the held
 * fragment. The fragment uses it for the info dialog shown when a happy-hour message id is found.
 */
package de.norlalin.htd.android.lib.vba;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class FinishOnInfoConfirmListener extends DefaultDialogListener {
    final VbaConnectionFragment fragment;

    FinishOnInfoConfirmListener(final VbaConnectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositiveClick() {
        fragment.exitToNavigation();
    }
}
