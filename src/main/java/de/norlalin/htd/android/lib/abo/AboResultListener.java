/*
 * Callback contract reporting a result on success or a message.
 */
package de.norlalin.htd.android.lib.abo;

public interface AboResultListener {
    void onSuccess(AboResult result);

    void onMessage(String message);
}
