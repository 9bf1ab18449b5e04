/*
 * Single-method callback; CheckUserCallback casts the untyped result to RegistrationState.
 */
package de.norlalin.htd.android.lib.logpay.settings;

public interface ResultCallback {
    void onResult(Object obj);
}
