/*
 * Computes the MD5 of the text's UTF-8 bytes once, at construction. The result is given out as a
 * copied byte array or as hex; getDigest and getHash return the same hex as hexDigest.
 */
package de.norlalin.sys4.lib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string's UTF-8 bytes, as raw bytes or as 32 lower-case hex digits.
 */
public class Md5Digest {

    private final byte[] digest;

    public Md5Digest(String text) {
        try {
            digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this checked exception is rethrown
            // unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
    }

    public byte[] getBytes() {
        // The array is cloned so callers cannot change the stored digest.
        return digest.clone();
    }

    public String hexDigest() {
        StringBuilder sb = new StringBuilder(32);
        // Masking with 0xff turns the signed byte into 0–255 before formatting; byte -1 prints as
        // "ff", and every byte gives two digits, 32 in total.
        for (byte b : digest)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public String getDigest() {
        return hexDigest();
    }

    public String getHash() {
        return hexDigest();
    }
}
