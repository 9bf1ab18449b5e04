/*
 * Serializable base tariff entry; id starts at 0, the sort key empty and the raw option vector
 * empty, and only id and sort key have getters.
 */
package de.norlalin.htd.android.lib.client.dao;

import java.io.Serializable;
import java.util.Vector;

/**
 * Base of a tariff entry: its id, the key it sorts by and its option items.
 */
public class TicketDao implements Serializable {

    protected String sortKey = "";

    protected int id = 0;

    protected Vector optionItems = new Vector();

    public int getId() {
        return id;
    }

    public String getSortKey() {
        return sortKey;
    }
}
