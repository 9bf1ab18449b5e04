/*
 * Continues a payment option selection after the registration check. It records on
 * AddPaymentFragment whether the user is already registered, then launches
 * web.CheckUserCompletedProcess with the stored PIN as session, reporting back to that fragment.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.RegistrationState;

class CheckUserCallback implements ResultCallback {
    final PaymentTypeClickListener clickListener;

    CheckUserCallback(PaymentTypeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(Object result) {
        // The result must be a RegistrationState, or this cast throws.
        handleRegistrationStatus((RegistrationState) result);
    }

    public void handleRegistrationStatus(RegistrationState status) {
        // directAdd becomes true only for REGISTERED; the request below is launched whatever the
        // status.
        clickListener.fragment.directAdd = status == RegistrationState.REGISTERED;

        NetworkTaskLauncher.launch(new RequestBuilder()
                .withNetworkCallback(clickListener.fragment)
                .withProcess("web.CheckUserCompletedProcess")
                .withIdlingResource(clickListener.fragment.getIdlingHandler())
                .withSession(PinStorage.getStoredPin())
                .build());
    }
}
