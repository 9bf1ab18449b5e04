/*
 * Immutable pair of selection key and display text; a row built from one label returns that same
 * text as its key.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

/**
 * One row of a list popup: the key handed back on selection and the text shown. A row made from
 * a label alone uses the label as both.
 */
public class PopupItem {

    private final String key;
    private final String value;

    /**
     * Passes the label to both fields, so getKey and getValue return the same string.
     */
    public PopupItem(String label) {
        this(label, label);
    }

    public PopupItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
