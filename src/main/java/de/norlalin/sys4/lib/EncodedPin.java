/*
 * Hashes the PIN once, in the constructor, through Md5Digest and keeps only the resulting
 * lower-case hex string.
 */
package de.norlalin.sys4.lib;

/**
 * A PIN in the form the server takes it: the MD5 hex digest of the PIN.
 */
public class EncodedPin {

    private final String value;

    public EncodedPin(String pin) {
        value = new Md5Digest(pin).hexDigest();
    }

    public String getValue() {
        return value;
    }
}
