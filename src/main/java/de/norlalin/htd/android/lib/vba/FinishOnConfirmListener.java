/*
 * Dialog listener that, on a positive click, leaves the connection screen by calling
 * exitToNavigation on the held fragment; every other callback keeps the DefaultDialogListener
 * behavior.
 */
package de.norlalin.htd.android.lib.vba;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class FinishOnConfirmListener extends DefaultDialogListener {
    final VbaConnectionFragment fragment;

    FinishOnConfirmListener(final VbaConnectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositiveClick() {
        fragment.exitToNavigation();
    }
}
