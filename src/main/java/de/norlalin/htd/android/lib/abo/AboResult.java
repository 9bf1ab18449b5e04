/*
 * Holds the subscription service's status and message together, both fixed once built and readable
 * within the abo package.
 */
package de.norlalin.htd.android.lib.abo;

/**
 * Reply of the subscription service: status (success or in_work) and its message.
 */
public class AboResult {
    final String status;
    final String message;

    public AboResult(String status, String message) {
        this.status = status;
        this.message = message;
    }
}
