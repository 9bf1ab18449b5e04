/*
 * Holds four strings set by the constructor; with no getters, only subclasses and classes of this
 * package read them.
 */
package de.norlalin.htd.android.lib.client.dao;

/**
 * A document reference of the tariff data: its type (e.g. REFTYPE_SUPPORT) and URL.
 */
public class ReferenceDoc {

    protected String type;

    protected String url;

    protected String title;

    protected String description;

    public ReferenceDoc(String type, String url, String title, String description) {
        this.type = type;
        this.url = url;
        this.title = title;
        this.description = description;
    }
}
