package de.norlalin.htd.android.lib.pauswahl.obj;

/**
 * A topseller product of the app configuration: its number, name and the filter masks of
 * parameters 0..5 (as in TicketSelection) that define it.
 */
public class Product {

    private final int id;
    private final String name;
    private final long[] masks;

    public Product(int id, String name, long[] masks) {
        this.id = id;
        this.name = name;
        this.masks = masks;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long[] getMasks() {
        return masks;
    }
}
