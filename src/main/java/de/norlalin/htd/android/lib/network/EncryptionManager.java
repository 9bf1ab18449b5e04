/*
 * Keeps the process-wide key and uid used to encrypt requests and decrypt responses with the RC4
 * cipher. getInstance lazily creates one shared instance, whose constructor loads both values from
 * the config store through DbHandler. clearCredentials and loadCredentials let callers drop and
 * reload them. encrypt and decrypt throw EncryptionException when no key is loaded, and otherwise
 * return an empty string if the cipher or encoding step fails.
 */
package de.norlalin.htd.android.lib.network;

import android.text.TextUtils;
import android.util.Log;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.sys4.lib.Base64Codec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionManager {

    private        byte[]            key;
    private        String             uid;
    private        boolean            initialized = false;
    private static EncryptionManager instance;

    private EncryptionManager() {
        loadCredentials();
    }

    public static EncryptionManager getInstance() {
        if (instance == null) {
            instance = new EncryptionManager();
        }
        return instance;
    }

    /**
     * The key is the raw bytes of the stored string in the platform default charset. initialized
     * becomes true only for a non-empty key and is not reset here, so a reload that finds no key
     * leaves the previous key and flag in place while uid is still overwritten.
     */
    public void loadCredentials() {
        final String keyString = DbHandler.getInstance(FragmentFactory.getAppContext()).getConfigItem("key");
        uid = DbHandler.getInstance(FragmentFactory.getAppContext()).getConfigItem("uid");
        if (!TextUtils.isEmpty(keyString)) {
            key = keyString.getBytes();
            initialized = true;
        }
    }

    public void clearCredentials() {
        uid = null;
        key = null;
        initialized = false;
    }

    /**
     * Encrypts the string with RC4, prefixes the result with the uid and encodes the combined bytes.
     *
     * @param input
     *         The string to encrypt
     */
    String encrypt(final String input) throws EncryptionException {
        AppLog.debug("EncMgr", "to enc");
        if (!initialized) {
            // sneakyThrow throws the checked exception itself; the outer throw is never reached
            // and only gives the expression a place to end.
            throw sneakyThrow(new EncryptionException(this));
        }
        byte[] digestedBytes = null;
        String encryptedUid = "";
        try {
            final Cipher cipher = Cipher.getInstance("RC4");
            final SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            // Input is converted to bytes as ISO-8859-1, so characters outside that set become '?'
            // before encryption.
            digestedBytes = cipher.doFinal(input.getBytes("ISO-8859-1"));
            final byte[] uidBytes = uid.getBytes();
            // The uid bytes are followed directly by the ciphertext, with no separator, and the
            // whole array is encoded. For example, a 3-byte uid and a 5-byte ciphertext form one
            // 8-byte array.
            final byte[] bytes = new byte[uidBytes.length + digestedBytes.length];
            System.arraycopy(uidBytes, 0, bytes, 0, uidBytes.length);
            System.arraycopy(digestedBytes, 0, bytes, uidBytes.length, digestedBytes.length);
            encryptedUid = Base64Codec.encode(bytes);

        } catch (final Exception e) {
            // Any failure, including a null uid, is only logged and leaves the empty string as the
            // result.
            Log.i("", "Failed encryption of string due to following reasons: " + e.getMessage());
        }
        return encryptedUid;
    }

    /**
     * Decodes the response and decrypts it with RC4. Used to read encrypted content
     *
     * @param response
     *         encoded, RC4 encrypted response
     */
    String decrypt(final String response) {
        AppLog.debug("EncMgr", "to dec: " + response);
        if (!initialized) {
            throw sneakyThrow(new EncryptionException(this));
        }
        String decryptedResponse = "";
        try {
            final SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
            final Cipher dcipher = Cipher.getInstance("RC4");
            dcipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // The full response is decoded and decrypted without removing any prefix. update is
            // enough here because RC4 is a stream cipher and returns output for every input byte.
            final byte[] decodedResponse = Base64Codec.decode(response);
            final byte[] digestedResponse = dcipher.update(decodedResponse);
            // ISO-8859-1 maps each byte to one character, matching the charset encrypt uses for
            // its input.
            decryptedResponse = new String(digestedResponse, "ISO-8859-1");
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return decryptedResponse;
    }

    // Throws the checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // T is inferred as RuntimeException at the call sites, so the cast is not checked at run
        // time and the original checked exception propagates unchanged.
        throw (T) throwable;
    }
}
