/*
 * Wraps android.util.Base64: encoding uses NO_WRAP, so the output is a single line, and both
 * decoders use DEFAULT flags.
 */
package de.norlalin.sys4.lib;

import android.util.Base64;

/**
 * Standard Base64 (RFC 4648) without line breaks; decoding skips whitespace.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Malformed input makes Android's decoder throw IllegalArgumentException.
     */
    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * Decodes only the length bytes that start at offset.
     */
    public static byte[] decode(byte[] data, int offset, int length) {
        return Base64.decode(data, offset, length, Base64.DEFAULT);
    }
}
