/*
 * Holds one disruption message, filled either from an XML element of a download reply or from a
 * database row, and afterwards only read. The fields start with usable defaults, the current time
 * and empty strings. An XML element that lacks a child therefore still yields non-null values.
 */
package de.norlalin.htd.android.lib.ausk;

import android.database.Cursor;

import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.XmlUtil;

import java.util.Calendar;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A disruption message of a KVP (table stoer): time, text, and an optional URL or HTML page.
 */
public class AuskunftMessage {

    private int kvp;
    /**
     * Defaults to the moment of construction; a dt that is missing or cannot be parsed keeps this
     * value.
     */
    private Calendar date = Calendar.getInstance();
    private String text = "";
    private String url = "";
    private String htmlContent = "";

    /**
     * Reads a message element of the download reply: children kvp, dt (yyyy-MM-ddTHH:mm:ss), msg,
     * url, html_content. Without a kvp child it belongs to the active KVP.
     */
    public AuskunftMessage(Node node) {
        // The stored active KVP is the default, or -1 when none is stored. A kvp child overrides
        // it wherever it sits among the children.
        kvp = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            String name = child.getNodeName();
            String value = XmlUtil.getNodeText(child);
            if (name.equals("kvp")) {
                // Whitespace is trimmed first, so " 12 " gives 12; non-numeric text throws
                // NumberFormatException out of the constructor.
                kvp = Integer.parseInt(value.trim());
            } else if (name.equals("dt")) {
                Calendar parsed = DateUtil.parseXmlDate(value.trim());
                if (parsed != null) {
                    date = parsed;
                }
            } else if (name.equals("msg")) {
                // msg, url and html_content are stored untrimmed. Other children, such as
                // whitespace text nodes, are skipped, and a repeated child overwrites the earlier
                // one.
                text = value;
            } else if (name.equals("url")) {
                url = value;
            } else if (name.equals("html_content")) {
                htmlContent = value;
            }
        }
    }

    /** Reads a row of the stoer table. */
    public AuskunftMessage(Cursor cursor) {
        // Expects the columns kvp, dt in epoch milliseconds, msg, url and html_content. Unlike
        // after XML parsing, the strings are null when the column holds NULL.
        kvp = cursor.getInt(cursor.getColumnIndex("kvp"));
        date.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("dt")));
        text = cursor.getString(cursor.getColumnIndex("msg"));
        url = cursor.getString(cursor.getColumnIndex("url"));
        htmlContent = cursor.getString(cursor.getColumnIndex("html_content"));
    }

    public int getKvp() {
        return kvp;
    }

    public Calendar getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getHtmlContent() {
        return htmlContent;
    }
}
