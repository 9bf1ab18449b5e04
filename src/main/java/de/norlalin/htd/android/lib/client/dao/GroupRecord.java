package de.norlalin.htd.android.lib.client.dao;

import de.norlalin.htd.android.lib.dbobj.Place2;

import java.util.Vector;

/**
 * DAO holding a title, two places and a list of items.
 */
public class GroupRecord {

    protected String title = "";

    protected Place2 primary = new Place2();

    protected Place2 secondary = new Place2();

    protected String subtitle = "";

    /**
     * Unlike the other fields, this starts as null.
     */
    protected Vector items = null;

    /**
     * Returns the title.
     *
     * @return title string, may be empty
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the items.
     *
     * @return vector of items; may be null
     */
    @Deprecated
    public Vector getItems() {
        return this.items;
    }
}
