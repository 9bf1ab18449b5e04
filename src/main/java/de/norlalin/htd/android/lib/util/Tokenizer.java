/*
 * Walks a length-prefixed string token by token, keeping the read position between calls.
 */
package de.norlalin.htd.android.lib.util;

/**
 * Reads back strings written one after another with a two-digit length prefix
 * ({@link GlobalSettings#toLengthPrefixed}), e.g. "03abc02de" gives "abc", then "de".
 */
public class Tokenizer {

    private final String text;
    private int pos = 0;

    public Tokenizer(String text) {
        this.text = text;
    }

    /** The next string, or null when the text is used up. */
    public String nextToken() {
        // Fewer than two characters left ends the text, e.g. once "03abc02de" is read up to
        // position 9; with a two-digit prefix no token can be longer than 99 characters.
        if (pos + 2 > text.length())
            return null;
        int len = Integer.parseInt(text.substring(pos, pos + 2));
        String token = text.substring(pos + 2, pos + 2 + len);
        pos += 2 + len;
        return token;
    }
}
