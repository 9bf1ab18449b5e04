/*
 * Checks two table mappings on an in-memory SQLite database. `KvpRecord` is built from a row of
 * the tarife table, and a `ServiceConfig`'s styling is written into the style table with its own
 * insert templates, then read back and deleted for one region.
 */
package de.norlalin.htd.android.lib.dbobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import de.norlalin.htd.android.lib.util.ServiceConfig;
import de.norlalin.htd.android.lib.util.XmlUtil;

import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** KvpRecord over the tarife table and the styling kept in the style table, on real SQLite. */
@RunWith(RobolectricTestRunner.class)
public class TariffTablesTest {

    @Test
    public void kvpRecordReadsATarifeRow() {
        // A null path gives an in-memory database, so each test starts with empty tables.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE tarife(id_kvp integer primary key, name varchar(50), ver varchar(20), reg_url varchar(200), "
                + "is_external varchar(10), assortmentDescr varchar(200), xml_data text, lists varchar(200))");
        db.execSQL("INSERT INTO tarife VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{44, "Verbund Nord", "1.2.3", "https://www.tickets.example/portals/web/x/44/", "true", "Bus", "{\"id\":44}", "A#B"});
        Cursor c = db.rawQuery("SELECT * FROM tarife WHERE id_kvp = ?", new String[]{"44"});
        assertTrue(c.moveToFirst());
        KvpRecord r = new KvpRecord(c);
        c.close();
        assertEquals(44, r.getId());
        // Both the sort key and the region come from the name column, while `getName` returns the
        // reg_url column.
        assertEquals("Verbund Nord", r.getSortKey());
        assertEquals("Verbund Nord", r.getRegion());
        assertEquals("https://www.tickets.example/portals/web/x/44/", r.getBaseUrl());
        assertEquals(r.getBaseUrl(), r.getName());
        assertEquals("1.2.3", r.getCode());
        assertEquals("{\"id\":44}", r.getJson());
        assertEquals("A#B", r.getOptionList());
        // `is_external` is returned unchanged as the string "true".
        assertEquals("true", r.getEnabled());
        assertEquals("Bus", r.getDescription());
    }

    @Test
    public void stylingSurvivesTheStyleTable() {
        ServiceConfig loaded = new ServiceConfig();
        loaded.load(XmlUtil.parse("<stylingInfo><headerColor>#FF0000</headerColor><btn>#00FF00</btn></stylingInfo>"));
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE IF NOT EXISTS style(id_kvp integer,name varchar(50),value varchar(50000))");
        // as DbHandler.saveStyling fills the template
        HashMap<String, Vector<String[]>> map = loaded.getInsertStatements(7);
        String template = map.keySet().iterator().next();
        for (String[] nv : map.get(template))
            db.execSQL(template.replace("##kvp##", "7").replace("##name##", nv[0]).replace("##value##", nv[1]));
        // A row for region 8 checks that both the select and the delete filter on the region id.
        db.execSQL(template.replace("##kvp##", "8").replace("##name##", "headerColor").replace("##value##", "#0000FF"));

        ServiceConfig read = new ServiceConfig();
        Cursor c = db.rawQuery(read.getSelectSql(7), null);
        read.readCursor(c);
        c.close();
        // "#FF0000" must come back as `Color.RED`, and a missing name returns the given default.
        assertEquals(Color.RED, read.getColor("headerColor", 0));
        assertEquals(Color.GREEN, read.getColor("btn", 0));
        assertEquals(5, read.getColor("missing", 5));

        db.execSQL(read.getDeleteSql(7));
        Cursor left = db.rawQuery("SELECT id_kvp FROM style", null);
        // After deleting region 7 only the region-8 row may remain.
        assertEquals(1, left.getCount());
        left.close();
    }
}
