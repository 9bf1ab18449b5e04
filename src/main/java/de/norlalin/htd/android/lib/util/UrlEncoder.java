/*
 * Wraps URLEncoder with UTF-8 for place names in URLs; it uses form encoding, so "Bad Homburg"
 * gives "Bad+Homburg".
 */
package de.norlalin.htd.android.lib.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding (UTF-8) of place names in requests; null gives "".
 */
public final class UrlEncoder {

    private UrlEncoder() {
    }

    public static String encode(String s) {
        if (s == null)
            return "";
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
