/*
 * parse walks the string once, index by index. Text characters go to the handler one at a time,
 * markup is recognised by its opening sequence, and each tag first closes the pending text run
 * with flushText. Helpers read attributes and entity references. Missing terminators and unknown
 * entities throw IllegalArgumentException.
 */
package de.norlalin.efm.client.common.xml;

import java.util.Hashtable;

/**
 * A small XML reader that reports elements and text to an {@link XmlHandler}. Skips the
 * declaration, processing instructions, comments and DOCTYPE; resolves the five predefined
 * entities and character references; reads CDATA as text. Leading and trailing white space of a
 * text run is not reported, so white space between elements gives no text.
 */
public final class XmlParser
{
    private XmlParser()
    {
    }

    public static void parse(XmlHandler handler, String xml)
    {
        int len = xml.length();
        int i = 0;
        // trailing counts the white space at the current end of the text run. inText stays false
        // until the run's first character that is not skipped.
        int trailing = 0;
        boolean inText = false;
        handler.startDocument();
        while (i < len)
        {
            char c = xml.charAt(i);
            if (c != '<')
            {
                if (c == '&')
                {
                    // An entity always counts as text, even when it is white space: "&#32;" is
                    // neither skipped as leading nor counted as trailing.
                    int end = xml.indexOf(';', i);
                    if (end < 0)
                    {
                        throw new IllegalArgumentException("unterminated entity at " + i);
                    }
                    c = entity(xml.substring(i + 1, end));
                    i = end + 1;
                    trailing = 0;
                } else
                {
                    i++;
                    // Example: "<a>  hi  </a>" skips the two leading spaces and reports h, i and
                    // two spaces. flushText(2) then lets the handler drop those two spaces.
                    if (Character.isWhitespace(c))
                    {
                        if (!inText)
                        {
                            continue;
                        }
                        trailing++;
                    } else
                    {
                        trailing = 0;
                    }
                }
                inText = true;
                handler.characters(c);
                continue;
            }
            // CDATA and comments are tested before the general "<!" case, which would otherwise
            // skip them only to their first ">".
            if (xml.startsWith("<![CDATA[", i))
            {
                int end = indexOrFail(xml, "]]>", i);
                // CDATA content is reported raw, white space included. trailing is reset
                // afterwards, so spaces at its end are kept.
                for (int k = i + 9; k < end; k++)
                {
                    handler.characters(xml.charAt(k));
                }
                inText = true;
                trailing = 0;
                i = end + 3;
                continue;
            }
            if (xml.startsWith("<!--", i))
            {
                // Comments and processing instructions neither flush nor end the text run:
                // "a<!--x-->b" yields the single run "ab".
                i = indexOrFail(xml, "-->", i) + 3;
                continue;
            }
            if (xml.startsWith("<?", i))
            {
                i = indexOrFail(xml, "?>", i) + 2;
                continue;
            }
            if (xml.startsWith("<!", i))
            {
                i = indexOrFail(xml, ">", i) + 1;
                continue;
            }
            // Any tag, start or end, closes the pending text run. After it, white space counts as
            // leading again.
            handler.flushText(trailing);
            inText = false;
            trailing = 0;
            int end = indexOrFail(xml, ">", i);
            if (xml.charAt(i + 1) == '/')
            {
                handler.endElement(xml.substring(i + 2, end).trim());
                i = end + 1;
                continue;
            }
            // Self-closing tag: "<stop id="5"/>" gives startElement("stop", {id=5}) and at once
            // endElement("stop"). The name ends at the first white space.
            boolean empty = xml.charAt(end - 1) == '/';
            String tag = xml.substring(i + 1, empty ? end - 1 : end);
            int k = 0;
            while (k < tag.length() && !Character.isWhitespace(tag.charAt(k)))
            {
                k++;
            }
            String name = tag.substring(0, k);
            handler.startElement(name, attributes(tag.substring(k)));
            if (empty)
            {
                handler.endElement(name);
            }
            i = end + 1;
        }
        // Text after the last tag is flushed here too. An empty string yields only startDocument,
        // flushText(0) and endDocument.
        handler.flushText(trailing);
        handler.endDocument();
    }

    private static int indexOrFail(String xml, String what, int from)
    {
        int idx = xml.indexOf(what, from);
        if (idx < 0)
        {
            throw new IllegalArgumentException("missing " + what + " after " + from);
        }
        return idx;
    }

    /** Reads name="value" / name='value' pairs; null when there are none. */
    private static Hashtable attributes(String s)
    {
        Hashtable result = null;
        int i = 0;
        int len = s.length();
        while (true)
        {
            // The key is the trimmed text before '='. The value runs from the first non-space
            // character after '=' to the next occurrence of that same character. A later duplicate
            // key overwrites the earlier one. Example: id="5" name='A &amp; B' gives id=5 and
            // name="A & B".
            int eq = s.indexOf('=', i);
            if (eq < 0)
            {
                return result;
            }
            String key = s.substring(i, eq).trim();
            int q = eq + 1;
            while (q < len && Character.isWhitespace(s.charAt(q)))
            {
                q++;
            }
            char quote = s.charAt(q);
            int close = s.indexOf(quote, q + 1);
            if (close < 0)
            {
                throw new IllegalArgumentException("unterminated attribute " + key);
            }
            if (result == null)
            {
                result = new Hashtable();
            }
            result.put(key, decode(s.substring(q + 1, close)));
            i = close + 1;
        }
    }

    private static String decode(String s)
    {
        // With no '&' the input string itself is returned. An '&' with no later ';' is kept as a
        // plain character, whereas parse throws for it.
        if (s.indexOf('&') < 0)
        {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            if (end > 0)
            {
                sb.append(entity(s.substring(i + 1, end)));
                i = end;
            } else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static char entity(String name)
    {
        // Names are case-sensitive: "#x41", "#X41" and "#65" all give 'A', while "LT" throws.
        // Numeric values are cast to a single char.
        if (name.startsWith("#x") || name.startsWith("#X"))
        {
            return (char) Integer.parseInt(name.substring(2), 16);
        }
        if (name.startsWith("#"))
        {
            return (char) Integer.parseInt(name.substring(1));
        }
        if (name.equals("lt"))
        {
            return '<';
        }
        if (name.equals("gt"))
        {
            return '>';
        }
        if (name.equals("amp"))
        {
            return '&';
        }
        if (name.equals("quot"))
        {
            return '"';
        }
        if (name.equals("apos"))
        {
            return '\'';
        }
        throw new IllegalArgumentException("unknown entity &" + name + ";");
    }
}
