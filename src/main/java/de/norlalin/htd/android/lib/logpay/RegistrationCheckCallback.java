/*
 * Receives the result of the customer-registration request started by LogPayManager, forwards
 * progress events to an optional listener, and reports the registration state from
 * ProcessDataHandler to the caller.
 */
package de.norlalin.htd.android.lib.logpay;

import android.content.SharedPreferences;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.callback.ProgressListener;
import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationState;

class RegistrationCheckCallback implements DataListener {

    final LogPayManager manager;
    final SharedPreferences preferences;
    final ProgressListener progressCallback;
    final ResultCallback resultListener;

    RegistrationCheckCallback(LogPayManager manager, ProgressListener progressCallback, SharedPreferences preferences, ResultCallback callback) {
        this.manager = manager;
        this.progressCallback = progressCallback;
        this.preferences = preferences;
        this.resultListener = callback;
    }

    @Override
    public void onProgress(String value) {
        if (progressCallback != null)
            progressCallback.onProgress(value);
    }

    @Override
    public void hideProgress() {

        if (progressCallback != null)
            progressCallback.hideProgress();
    }


    @Override
    public void onDataAvailable(String data) {
        // The caller is notified only when the error message is empty and the state is not
        // UNKNOWN; in every other case onResult is not called at all.
        if (TextUtils.isEmpty(ProcessDataHandler.consumeErrorMessage()) && ProcessDataHandler.getCustomerRegistration() != RegistrationState.UNKNOWN) {
            boolean isRegistered = ProcessDataHandler.getCustomerRegistration() == RegistrationState.REGISTERED;
            // Only a registered result is saved, so LogPayManager.checkRegistered can later answer
            // from the preference without a request. Other states leave the flag as it is and are
            // asked again next time.
            if (isRegistered)
                preferences.edit().putBoolean("LOGPAY_REGISTERED", true).apply();

            resultListener.onResult(ProcessDataHandler.getCustomerRegistration());
        }
    }
}
