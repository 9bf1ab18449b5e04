/*
 * Carries a KVP's colour styling between the stylingInfo XML, the style table and the colors map
 * inherited from ColorLookup. load and readCursor fill that map, from the XML reply or from a
 * cursor over getSelectSql; getInsertStatements and getDeleteSql write it back to the table.
 * Neither fill clears the map first, so a name read again replaces its value and other names stay.
 */
package de.norlalin.htd.android.lib.util;

import android.database.Cursor;

import de.norlalin.htd.android.lib.client.dao.ColorLookup;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The styling of a KVP (the stylingInfo reply): colour names and their values, kept in the
 * table style(id_kvp, name, value).
 */
public class ServiceConfig extends ColorLookup {

    /** Reads each child element of stylingInfo as name (its tag) and value (its text). */
    @SuppressWarnings("unchecked")
    public void load(Node node) {
        // Only element children count; text and comment nodes between them are skipped.
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE)
                colors.put(child.getNodeName(), XmlUtil.getNodeText(child));
        }
    }

    public String getSelectSql(int kvp) {
        // Column order matters: readCursor takes name from column 0 and value from column 1.
        return "SELECT name, value FROM style WHERE id_kvp = " + kvp;
    }

    public String getDeleteSql(int kvp) {
        return "DELETE FROM style WHERE id_kvp = " + kvp;
    }

    @SuppressWarnings("unchecked")
    public void readCursor(Cursor cursor) {
        // Reads from the cursor's current position to its end; the cursor is not closed here.
        while (cursor.moveToNext()) {
            colors.put(cursor.getString(0), cursor.getString(1));
        }
    }

    /**
     * One insert template (with ##kvp##, ##name##, ##value##) and the name/value pairs to fill
     * in; the pairs come as SQL string literal content (quotes doubled).
     */
    public HashMap<String, Vector<String[]>> getInsertStatements(int kvp) {
        Vector<String[]> rows = new Vector<>();
        for (Iterator<?> it = colors.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
            // Each entry becomes one row with its quotes doubled, e.g. the value it's becomes
            // it''s so it fits inside the template's quotes.
            rows.add(new String[]{quote(String.valueOf(e.getKey())), quote(String.valueOf(e.getValue()))});
        }
        HashMap<String, Vector<String[]>> map = new HashMap<>();
        // The ##...## placeholders are not filled here; the single key is the template and its
        // value holds the rows for it.
        map.put("INSERT INTO style(id_kvp, name, value) VALUES (##kvp##, '##name##', '##value##')", rows);
        return map;
    }

    private static String quote(String s) {
        return s.replace("'", "''");
    }
}
