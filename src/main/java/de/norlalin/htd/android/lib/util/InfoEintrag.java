/*
 * Immutable holder of the menu entry's flag, text and link, set once in the constructor and read
 * back under the names isEnabled, getText and getUrl.
 */
package de.norlalin.htd.android.lib.util;

/**
 * The tariff's optional extra menu entry (addConfig.infoEintrag): whether to show it, its text
 * and the link it opens.
 */
public class InfoEintrag {

    private final boolean insert;
    private final String name;
    private final String link;

    public InfoEintrag(boolean insert, String name, String link) {
        this.insert = insert;
        this.name = name;
        this.link = link;
    }

    public boolean isEnabled() {
        return insert;
    }

    public String getText() {
        return name;
    }

    public String getUrl() {
        return link;
    }
}
