/*
 * Runnable for the forgotten-PIN action of SettingsFragment. If the cached register response
 * offers a control question, it switches the navigator into back-stack mode for the forgotten-PIN
 * title. Otherwise it shows an error dialog titled with the given message.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

class ForgottenPinRunnable implements Runnable {
    final SettingsFragment fragment;
    final String message;
    ForgottenPinRunnable(SettingsFragment fragment, String message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public void run() {
        // Needs a register response to be cached before run is called.
        if (ProcessDataHandler.getRegisterResponse().isControlQuestionAvailable()) {
            Navigator navigationHandler = fragment.getNavigationHandler();
            // With no navigator, nothing happens and no dialog is shown.
            if (navigationHandler != null) {
                navigationHandler.setBackStackMode(R.string.title_PIN_vergessen);
            }
        } else {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(fragment.getActivity())
                    .setTitle(message)
                    .setMessage(fragment.getString(R.string.err_forgotten_pin_unavailable))
                    .build());
        }
    }
}
