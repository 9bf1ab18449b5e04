/*
 * The two outcomes of an activation, each passing a message to show.
 */
package de.norlalin.htd.android.lib.abo;

/**
 * Result of a subscription activation request.
 */
public interface ActivationCallback {
    void onSuccess(String message);

    void onError(String message);
}
