package de.norlalin.htd.android.lib.dialog.listener;

/**
 * No-op base listener, so callers override only the buttons they handle.
 */
public class DefaultDialogListener implements DialogListener {

    @Override
    public void onPositiveClick() {
        // Override only if neccessary
    }

    public void onNegativeClick() {
        // Override only if neccessary
    }
}
