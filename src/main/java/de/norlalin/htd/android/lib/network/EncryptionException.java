/*
 * Checked exception holding the EncryptionManager that threw it because no key was loaded.
 */
package de.norlalin.htd.android.lib.network;

class EncryptionException extends Exception {
    final EncryptionManager manager;
    EncryptionException(EncryptionManager encryptionManager) {
        super();
        manager = encryptionManager;
    }
}
