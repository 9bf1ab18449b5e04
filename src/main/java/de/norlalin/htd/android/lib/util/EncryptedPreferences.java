/*
 * Wraps one named SharedPreferences file. Reads of the keys in encryptedKeys take the stored
 * Base64 text and decrypt it, while other keys, and boolean and string-set reads of any key, go
 * straight to the file. The AES key comes from the package name and a random salt kept in a second
 * file, so the same key is rebuilt after a restart. Instances are cached per file name, and writes
 * go through the editor returned by edit, which gets this instance.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values under {@link #encryptedKeys} are stored AES-encrypted (a key
 * made from the package name and a random value kept per installation); all other values are
 * stored plain. Writing goes through {@link PreferencesEditor}.
 */
public class EncryptedPreferences implements SharedPreferences {

    /** Keys whose values are stored encrypted: the PIN, its check code and the mobile number. */
    public static final Set<String> encryptedKeys = new HashSet<>(Arrays.asList("STORED_PIN", "SVERSION_CODE", "REG_MOB"));

    /**
     * Its value is 16 random bytes as Base64; the key depends on it, so if it is lost, every
     * stored encrypted value becomes unreadable.
     */
    private static final String SALT_KEY = "__ep_salt";
    /**
     * One instance per file name for the process, filled only inside the synchronized getInstance.
     */
    private static final Map<String, EncryptedPreferences> instances = new HashMap<>();

    /**
     * The underlying file; package-visible, unlike the key.
     */
    final SharedPreferences prefs;
    private final SecretKeySpec key;

    private EncryptedPreferences(Context context, String name, int mode) {
        prefs = context.getSharedPreferences(name, mode);
        // kept apart so that clearing the preferences leaves the key as it is
        SharedPreferences keyStore = context.getSharedPreferences(name + "_key", Context.MODE_PRIVATE);
        String salt = keyStore.getString(SALT_KEY, null);
        if (salt == null) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            salt = Base64.encodeToString(random, Base64.NO_WRAP);
            // commit writes synchronously, so the salt is stored before any value is encrypted
            // with the key built from it.
            keyStore.edit().putString(SALT_KEY, salt).commit();
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((context.getPackageName() + ":" + salt).getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes; keeping the first 16 makes an AES-128 key.
            key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (Exception e) {
            // A missing algorithm becomes an unchecked error, so construction fails rather than
            // leaving the instance without a key.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The mode and context count only on the first call for a name; later calls get the cached
     * instance whatever they pass.
     */
    public static synchronized EncryptedPreferences getInstance(Context context, String name, int mode) {
        EncryptedPreferences p = instances.get(name);
        if (p == null) {
            p = new EncryptedPreferences(context, name, mode);
            instances.put(name, p);
        }
        return p;
    }

    /** Base64 of a random IV followed by the AES/CBC cipher text of the value. */
    public String encrypt(String value) {
        // Null in gives null out, with no cipher work.
        if (value == null)
            return null;
        try {
            byte[] iv = new byte[16];
            // A new random IV on each call means the same value encrypts to different text each
            // time, so equal values can't be spotted in the stored text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] ct = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // For "1234", 4 bytes pad to 16 cipher bytes; with the 16-byte IV that is 32 bytes, or
            // 44 Base64 characters.
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV written by encrypt, and the rest is the cipher text.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as bad Base64, input shorter than the IV, a different key or a
            // padding error, is logged and gives null, which callers treat as an absent value.
            AppLog.warn("EncryptedPreferences", "value can't be decrypted");
            return null;
        }
    }

    /** The decrypted string of an encrypted key, or null when absent or unreadable. */
    private String readEncrypted(String k) {
        // Read through getAll rather than getString, so a value that is not a string under the key
        // gives null instead of a ClassCastException.
        Object stored = prefs.getAll().get(k);
        return stored instanceof String ? decrypt((String) stored) : null;
    }

    @Override
    public Map<String, ?> getAll() {
        // A copy, so decrypted values replace the stored text only in the returned map; an
        // unreadable value appears there as null.
        Map<String, Object> all = new HashMap<>(prefs.getAll());
        for (String k : encryptedKeys) {
            // Only keys that are present are touched, so absent encrypted keys don't appear as
            // null entries.
            if (all.containsKey(k))
                all.put(k, readEncrypted(k));
        }
        return all;
    }

    @Override
    public String getString(String k, String defValue) {
        if (encryptedKeys.contains(k)) {
            String v = readEncrypted(k);
            // An absent or unreadable value falls back to defValue.
            return v != null ? v : defValue;
        }
        return prefs.getString(k, defValue);
    }

    @Override
    public Set<String> getStringSet(String k, Set<String> defValues) {
        return prefs.getStringSet(k, defValues);
    }

    @Override
    public int getInt(String k, int defValue) {
        if (encryptedKeys.contains(k)) {
            String v = readEncrypted(k);
            // Encrypted numbers are stored as text, and the decrypted string is parsed; "42" gives
            // 42.
            return v != null ? Integer.parseInt(v) : defValue;
        }
        return prefs.getInt(k, defValue);
    }

    @Override
    public long getLong(String k, long defValue) {
        if (encryptedKeys.contains(k)) {
            String v = readEncrypted(k);
            return v != null ? Long.parseLong(v) : defValue;
        }
        return prefs.getLong(k, defValue);
    }

    @Override
    public float getFloat(String k, float defValue) {
        if (encryptedKeys.contains(k)) {
            String v = readEncrypted(k);
            return v != null ? Float.parseFloat(v) : defValue;
        }
        return prefs.getFloat(k, defValue);
    }

    @Override
    public boolean getBoolean(String k, boolean defValue) {
        // Booleans are never decrypted, even under a key in encryptedKeys.
        return prefs.getBoolean(k, defValue);
    }

    @Override
    public boolean contains(String k) {
        // Looks only at the stored file, so it returns true even when the value can't be
        // decrypted.
        return prefs.contains(k);
    }

    @Override
    public PreferencesEditor edit() {
        // A new editor on every call, holding this instance.
        return new PreferencesEditor(this);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Listeners attach to the underlying file and get its change events; read the changed key
        // back through this instance to get its decrypted value.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
